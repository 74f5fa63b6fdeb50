/*
 * Screen for writing a new topic or a reply to an existing one, backed by a Draft that holds the
 * title, content, category, images and video. The constructor takes a draft from params or builds
 * one from the intent's page-params list. onViewCreated either asks for login or calls initViews,
 * which wires the toolbar, the text fields, the character counter, the keyboard-resize listener
 * and the publish button's enabled state. Toolbar taps push emoji, image, video or category
 * sub-pages into pageFlipper, all sharing the same draft object. collectDraft copies the edit
 * fields back into the draft; publish saves and submits it, and initialize saves or deletes it and
 * detaches listeners.
 */
package com.elmetia.topic.create;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elmetia.common.AppUtils;
import com.elmetia.common.EmojiHelper;
import com.elmetia.context.SdkCore;
import com.elmetia.context.FeatureFlags.VideoSupport;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.EmojiInputPanel;
import com.elmetia.i.page.ItemListAdapter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.i.page.TabAdapter.TabItem;
import com.elmetia.form.FormValidator;
import com.elmetia.form.VisibilityCondition;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.SdkConfig.CategoryItem;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.draft.Draft;
import com.elmetia.draft.DraftManager;
import com.elmetia.draft.ChatTextWatcher;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.FlipperController;
import com.elmetia.widget.KTTabView;

import com.elmetia.i.page.ListEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is the page for creating and replying topics
 */
@TargetApi(value = Build.VERSION_CODES.ECLAIR)
public class CreateTopicPage extends BasePage {
	public EditText contentEdit;
	public EditText titleEdit;
	public View titleLayout;
	public KTTabView toolbar;
	public View toolsLayout;
	/**
	 * Edit field that last gained focus; emoji input goes into it, starting with contentEdit.
	 */
	public EditText focusedEdit;
	public TextWatcher textWatcher;
	public FormValidator inputHelper;
	public VisibilityCondition inputChecker;
	public ViewGroup contentContainer;
	public FlipperController pageFlipper;

	/**
	 * Forwarded to ImageSelectPage as hasPreviewImageAnimation; cleared when the page has to ask
	 * for login first.
	 */
	public boolean previewAnimation = true;

	public Draft draft;
	public String source;
	public boolean lockCategory;
	/**
	 * Configuration orientation read in initViews; it picks the emoji panel width and the reserved
	 * height dimension for the content field.
	 */
	public int orientation = 0;
	/**
	 * Content height saved before the keyboard resize; 0 means the field has not been shrunk, so
	 * it doubles as the shrunk/restored flag.
	 */
	int keyboardHeight;
	/**
	 * Reset to false in initViews; while false, onGlobalLayout computes a threshold that the
	 * keyboard size must exceed.
	 */
	public boolean keyboardShown;

	/**
	 * Set when publish saves the draft, so initialize does not save it again or show the
	 * saved-draft toast.
	 */
	public boolean published = false;

	/**
	 * Created lazily on the first emoji tap; both focus listeners retarget its editText.
	 */
	public EmojiInputPanel emojiPanel = null;

	/**
	 * A draft passed in params wins; otherwise the intent's type extra picks a new topic (0) or a
	 * reply (anything else), and page-params supplies the fields.
	 */
	public CreateTopicPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		draft = (Draft) params.get("draft");

		if (draft == null) {
			if (intent.getIntExtra("type", 0) == 0) {
				// posting a new topic
				draft = DraftManager.createDraft(SdkCore.getCurrentContext());

				// For a new topic, page-params is read as [category, title, content], each
				// optional: e.g. ["3", "Hi"] gives category 3 and title Hi with no content.
				ArrayList<String> stack = intent.getStringArrayListExtra("page-params");
				if (stack.size() > 2) {
					draft.content = stack.get(2);
				}

				if (stack.size() > 1) {
					draft.title = stack.get(1);
				}

				// An empty category string leaves the draft's category untouched; a non-numeric
				// one makes parseInt throw.
				if (stack.size() > 0 && !TextUtils.isEmpty(stack.get(0))) {
					draft.category = Integer.parseInt(stack.get(0));
				}
			} else {

				// replying to an existing topic
				ArrayList<String> stack = intent.getStringArrayListExtra("page-params");

				TopicInfo topic = new TopicInfo();
				// For a reply, element 0 must be the topic id, and element 1, if present, is
				// prefilled content.
				topic.id = Long.parseLong(stack.get(0));

				draft = DraftManager.createTopicDraft(SdkCore.getCurrentContext(), topic);
				if (stack.size() > 1) {
					draft.content = stack.get(1);
				}
			}
		}

		source = (String) params.get("source");

		// lockCategory only matters when draft.type is 0; see canChooseTopic in initViews.
		if (intent != null) {
			lockCategory = intent.getBooleanExtra("lock_category", false);
		}

		switch (draft.type) {
		case 0:
			HashMap<String, Object> _params = new HashMap<String, Object>();
			_params.put("draft", draft);
			break;
		}
	}

	@Override
	public void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		if (LoginManager.isLoggedIn() == false) {
			previewAnimation = false;
			LoginRequest request = new LoginRequest();
			request.cancelable = !mFromDeepLink;
			request.flow = 1;

			PageUtils.requireLoginWithSettings(this, request, null);
		} else {
			initViews(context, contentView);
		}
	}

	/**
	 * Builds all views from scratch, clearing contentContainer first, so it can run again on
	 * notification 4000.
	 */
	public void initViews(Context context, View contentView) {
		contentContainer = (ViewGroup) contentView.findViewById(R.id.kt_sub_controller_content);
		contentContainer.removeAllViews();

		pageFlipper = new FlipperController(context, (ViewFlipper) contentContainer);
		super.attachController(pageFlipper);

		toolbar = (KTTabView) contentView.findViewById(R.id.kt_tab);
		final ArrayList<TabItem> toolbarItems = new ArrayList<TabItem>();
		// The category picker is shown only for a new topic, and only when the category is not
		// locked or is still 0: locked with category 5 hides it, locked with 0 shows it.
		boolean canChooseTopic = (draft.type == 0 && ((lockCategory && draft.category == 0) || !lockCategory));

		if (canChooseTopic) {
			// for creating topic, there is topic picker
			toolbarItems.add(new TabItem(1, null, R.drawable.kryptanium_topic_icon_tag_selecter));
		}

		TabItem imageItem = new TabItem(2, null, R.drawable.kryptanium_topic_icon_image_selecter);
		toolbarItems.add(imageItem);
		toolbarItems.add(new TabItem(3, null, R.drawable.kryptanium_topic_icon_emoji_selecter));
		TabItem videoItem = null;
		// The video tab is offered only for new topics, and only when VideoSupport reports
		// support.
		if (draft.type == 0 && VideoSupport.isSupported()) {
			videoItem = new TabItem(4, null, R.drawable.kt_topic_icon_video_selecter);
			toolbarItems.add(videoItem);
		}
		toolbar.setAdapter(new ItemListAdapter(new ArrayList<ListEntry>(toolbarItems), R.layout.kt_createtopic_toolbar_item));

		// Images and video are mutually exclusive: the video tab is refused while images exist and
		// the image tab while a video is set, with a toast explaining why.
		toolbar.setOnIsAvailableListener(new KTTabView.OnIsAvailableListener() {
			@Override
			public boolean isAvailable(int position) {
				TabItem item = toolbarItems.get(position);
				switch (item.id) {
				case 4:
					if ((draft.images != null) && (draft.images.isEmpty() == false))
						return false;
					else
						return true;
				case 2:
					if (draft.video != null)
						return false;
					else
						return true;
				}
				return true;
			}

			@Override
			public void onUnavailable() {
				AppUtils.showToastById(R.string.kt_video_and_images);
			}
		});

		toolbar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TabItem item = toolbarItems.get(position);
				switch (item.id) {
				case 3:
					// switchTo returns false when no emoji panel is in the flipper yet; only then
					// is one built, with 14 columns in landscape and 9 otherwise, and attached to
					// the focused field.
					if (!pageFlipper.switchTo(CreateTopicPage.this.context, EmojiInputPanel.class, null, null)) {
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							int mColumnCount = 14;
							emojiPanel = new EmojiInputPanel(CreateTopicPage.this.context, focusedEdit, 2,
									mColumnCount);
						} else {
							int mColumnCount = 9;
							emojiPanel = new EmojiInputPanel(CreateTopicPage.this.context, focusedEdit,
									3, mColumnCount);
						}
						pageFlipper.pushPage(CreateTopicPage.this.context, emojiPanel, null, null);

					}

					break;
				case 2:
					openImagePage();
					break;
				case 1:
					// The keyboard is hidden before the category page opens; that page edits the
					// shared draft directly.
					ViewUtils.hideKeyboard(rootView);
					if (!pageFlipper.switchTo(CreateTopicPage.this.context, TopicCategoryPage.class, null, null)) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("draft", draft);
						TopicCategoryPage page = new TopicCategoryPage(CreateTopicPage.this.context, null, params);

						pageFlipper.pushPage(CreateTopicPage.this.context, page, null, null);

					}
					break;
				case 4:
					openVideoPage();
					break;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Initial tab: the image tab if the draft already has images, else the video tab if it has
		// a video, else the first item.
		int selectedTab = 0;

		if (!draft.images.isEmpty()) {
			selectedTab = toolbarItems.indexOf(imageItem);
		} else if (draft.video != null) {
			selectedTab = toolbarItems.indexOf(videoItem);
		}
		toolbar.setSelection(selectedTab);

		titleLayout = contentView.findViewById(R.id.kryptanium_createtopic_title_layout);
		titleEdit = (EditText) contentView.findViewById(R.id.kryptanium_createtopic_title);
		if (titleEdit != null) {
			titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						focusedEdit = titleEdit;
						if (emojiPanel != null) {
							emojiPanel.editText = focusedEdit;
						}
					}

				}
			});
		}

		// The title row is made visible only for new topics; for replies it keeps its layout
		// default.
		if (draft.type == 0) {
			titleLayout.setVisibility(View.VISIBLE);
		}

		contentEdit = (EditText) contentView.findViewById(R.id.kryptanium_createtopic_content);

		if (contentEdit != null) {
			// The content field is the default emoji target until another field takes focus.
			focusedEdit = contentEdit;

			contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						focusedEdit = contentEdit;
						if (emojiPanel != null) {
							emojiPanel.editText = focusedEdit;
						}
					}
				}
			});
		}

		String hint = context.getString(R.string.kt_publish_content_placeholder);
		contentEdit.setHint(hint);

		contentEdit.setMaxLines(1000);

		toolsLayout = contentView.findViewById(R.id.kryptanium_createtopic_content_tools_layout);

		orientation = this.context.getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The dimension is rounded to the nearest pixel with +0.5f; the field height is the
			// window height minus that reserved space and the tools bar height.
			int contentEditHeight = (int) (this.context.getResources().getDimension(R.dimen.kryptanium_topic_content_h_landspace) + 0.5f);
			contentEdit.setHeight(ScreenInfo.windowFrame.height() - contentEditHeight
					- toolsLayout.getHeight());
		} else {
			int contentEditHeight = (int) (this.context.getResources().getDimension(R.dimen.kryptanium_topic_content_h) + 0.5f);
			contentEdit.setHeight(ScreenInfo.windowFrame.height() - contentEditHeight
					- toolsLayout.getHeight());
		}

		final TextView countView = (TextView) contentView.findViewById(R.id.s_kt_input_surplus_characters);
		countView.setText("1000");

		// Content is capped at 1000 characters, matching the counter below, so remain never drops
		// below 0.
		InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(1000);
		InputFilter[] arrayOfFilters = { lengthFilter };
		contentEdit.setFilters(arrayOfFilters);

		contentEdit.addTextChangedListener(new ChatTextWatcher() {
			@Override
			public void afterTextChanged(Editable text) {
				Resources resource = CreateTopicPage.this.context.getResources();
				// Each edit posts notification 3006 before the counter is updated.
				NotificationCenter.postNotificationWithId(3006);

				// Counter colour: hint colour at the limit, gray when empty (remain 1000), theme
				// colour otherwise; e.g. 250 characters show 750 in the theme colour.
				int remain = 1000 - text.length();
				if (remain <= 0) {
					countView.setTextColor(resource.getColor(R.color.kt_theme_hint_textcolor));
				} else if (remain == 1000) {
					countView.setTextColor(Color.GRAY);
				} else {
					countView.setTextColor(resource.getColor(R.color.kt_theme_color));
				}

				countView.setText(Integer.toString(remain));
			}
		});

		// Prefill runs before the validation watcher is attached, with emoji codes turned into
		// spans by EmojiHelper; the cursor is then placed at the end of the content.
		if (!TextUtils.isEmpty(draft.title) && draft.type == 0) {
			CharSequence text = EmojiHelper.replaceEmojis(this.context, (CharSequence) draft.title);
			titleEdit.getText().insert(0, text);
		}

		if (!TextUtils.isEmpty(draft.content)) {
			CharSequence text = EmojiHelper.replaceEmojis(this.context, (CharSequence) draft.content);
			contentEdit.getText().insert(0, text);
			contentEdit.setSelection(contentEdit.getText().length());
			contentEdit.requestFocus();
		}

		keyboardShown = false;

		((Activity) this.context).getWindow().findViewById(android.R.id.content).getViewTreeObserver()
				.addOnGlobalLayoutListener(layoutListener);

		textWatcher = new ChatTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// inputHelper is created below and nulled in initialize, so this guard skips
				// refreshes whenever there is no validator.
				if (inputHelper != null) {
					inputChecker.refresh();
				}
			}
		};

		titleEdit.addTextChangedListener(textWatcher);
		contentEdit.addTextChangedListener(textWatcher);

		inputHelper = new FormValidator(contentView.findViewById(R.id.kt_btn_title));
		// Publish-button rule: a new topic needs a non-blank title or non-blank content, and a
		// reply needs non-blank content; whitespace-only text counts as empty.
		inputChecker = new VisibilityCondition() {
			@Override
			public boolean isSatisfied() {
				boolean result = false;
				if (draft.type == 0) {
					result = !TextUtils.isEmpty(titleEdit.getText().toString().trim())
							|| !TextUtils.isEmpty(contentEdit.getText().toString().trim());
				} else {
					result = !TextUtils.isEmpty(contentEdit.getText().toString().trim());
				}

				return result;
			}
		};

		inputHelper.addCondition(inputChecker);
		// Sets the button's initial state from the prefilled text.
		inputHelper.refreshState();

		super.show();
	}

	/**
	 * Resizes contentEdit when the soft keyboard appears or disappears, judged from the visible
	 * display frame on every global layout pass.
	 */
	public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
			Rect rect = new Rect();

			((Activity) context).getWindow().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(rect);

			// Height hidden below the visible frame; e.g. screen 1920 with visible bottom 1100
			// gives 820.
			int heightDifference = screenHeight - (rect.bottom);

			android.view.ViewGroup.LayoutParams params = toolsLayout.getLayoutParams();

			// When keyboardShown is false, the threshold is the space left over after the title
			// bar, the tools bar and the content field.
			int viewSensitiveValue = 0;
			if (!keyboardShown) {
				viewSensitiveValue = (ScreenInfo.windowFrame.height() - ScreenInfo.titleBarFrame.height() - params.height - contentEdit
						.getHeight());
			}

			// Twice the window's top offset is subtracted: e.g. a difference of 820 and a top of
			// 50 give a keyboard size of 720.
			int keyboardSize = heightDifference - (ScreenInfo.windowFrame.top << 1);

			// Shrinks only when the keyboard is larger than the threshold and the field has not
			// already been shrunk; the old height is stored so it can be restored.
			if (keyboardSize > viewSensitiveValue && keyboardHeight == 0) {
				// show soft keyboard
				int contentH = ScreenInfo.windowFrame.height() - keyboardSize - params.height;
				keyboardHeight = contentEdit.getHeight();
				contentEdit.setHeight(contentH);
				return;
			}

			// hide soft keyboard
			if (rect.bottom == screenHeight && keyboardHeight != 0) {
				contentEdit.setHeight(keyboardHeight);
				keyboardHeight = 0;
			}
		}
	};

	/**
	 * Copies the edit fields into this.draft and returns it. When neither field exists, e.g. while
	 * waiting for login, it clears content, images and title and returns null.
	 */
	public Draft collectDraft() {
		Draft draft = null;
		if (contentEdit == null && titleEdit == null) {
			this.draft.content = null;
			this.draft.images = null;
			this.draft.title = null;
		} else {
			Editable content = contentEdit.getEditableText();
			String title = titleEdit.getEditableText().toString().trim();

			this.draft.content = content.toString();
			if (this.draft.content != null) {
				this.draft.content = this.draft.content.trim();

				// Splitting on CRLF and joining the pieces with no separator removes every CRLF
				// pair: "a\r\nb" becomes "ab", while a lone \n is kept.
				String[] strings = this.draft.content.split("(\r\n)");
				if (strings != null && strings.length > 0) {
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < strings.length; i++) {
						if (i == 0 || i == strings.length - 1) {
							strings[i] = strings[i].replaceAll("(\r\n)", " ");
						}
						builder.append(strings[i]);
					}

					this.draft.content = builder.toString();
				}

			}

			// Line breaks in the title (CRLF or LF) become spaces: "Hi\nthere" becomes "Hi there".
			title = title.replaceAll("(\r\n|\n)", " ");

			this.draft.title = title;
			draft = this.draft;
		}
		return draft;
	}

	/**
	 * Order matters: the video check and the login check come first, then the keyboard is hidden
	 * and the draft is collected, saved and submitted. published is set before saving so a later
	 * initialize skips its own save and toast.
	 */
	public void publish() {
		if (draft.video != null && !VideoSupport.isSupported()) {
			AppUtils.showToastById(R.string.kt_can_not_video);
			return;
		}

		// If a login is required, the loading indicator is dismissed and nothing is published.
		if (!PageUtils.requireLoginWithIntent(this, null)) {
			super.hideLoading();
			return;
		}
		super.showProgress(false, false);
		ViewUtils.hideKeyboard(rootView);
		Draft draft = collectDraft();
		if (draft != null) {
			published = true;
			DraftManager.saveDraft(context, draft);

			ContentBinder.submit(this.draft);
			// Deep-link launches finish the activity with code 1001; otherwise animateIn runs on
			// this page.
			if (mFromDeepLink) {
				ActivityStarter.finish(1001, pageId);
			} else {
				super.animateIn(context);
			}
		}
	}

	public void openVideoPage() {
		ViewUtils.hideKeyboard(rootView);
		// Reuses a video page already in the flipper when switchTo finds one; otherwise it builds
		// one that shares the draft and source.
		if (!pageFlipper.switchTo(context, VideoSelectPage.class, null, null)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("draft", draft);
			params.put("source", source);
			VideoSelectPage page = new VideoSelectPage(context, null, params);

			pageFlipper.pushPage(context, page, null, null);
		}
	}

	/**
	 * Passes the draft's image list as images (when not null), the draft itself, and the preview
	 * animation flag.
	 */
	public ImageSelectPage createImagePage() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("hasPreviewImageAnimation", previewAnimation);

		if (this.draft.images != null) {
			params.put("images", draft.images);
		}

		params.put("draft", draft);

		return new ImageSelectPage(context, null, params);
	}

	public void openImagePage() {
		ViewUtils.hideKeyboard(rootView);
		if (!pageFlipper.switchTo(context, ImageSelectPage.class, null, null)) {
			ImageSelectPage page = createImagePage();
			pageFlipper.pushPage(context, page, null, null);
		}
	}

	/**
	 * Returns early once the page is destroyed. Otherwise it collects the fields, deletes an empty
	 * draft or saves a changed, unsent one, and then detaches the layout listener, the text
	 * watchers and the validator.
	 */
	@Override
	public void initialize(Context context) {
		if (super.isDestroyed()) {
			return;
		}

		collectDraft();

		if (draft.isEmpty()) {
			DraftManager.removeDraft(this.context, draft.draftId);
		} else {
			// Saves only when status is 0, updateContentHash() returns true and the draft was not
			// published; the toast is skipped when source is "draft".
			if (draft.status == 0 && draft.updateContentHash() && !published) {
				DraftManager.saveDraft(this.context, draft);
				if ("draft".equals(source) == false) {
					String tip = SdkCore.getCurrentContext().getString(R.string.kt_save_draft);
					AppUtils.showToast(tip);
				}
			}
		}

		((Activity) this.context).getWindow().findViewById(android.R.id.content).getViewTreeObserver()
				.removeGlobalOnLayoutListener(layoutListener);

		if (contentEdit != null) {
			contentEdit.removeTextChangedListener(textWatcher);
		}

		if (titleEdit != null) {
			titleEdit.removeTextChangedListener(textWatcher);
		}

		textWatcher = null;

		if (inputHelper != null) {
			inputHelper.release();
			inputHelper = null;
		}

		super.initialize(context);
	}

	@Override
	public void configurePage(BasePage.PageConfig cfg) {
		super.configurePage(cfg);

		cfg.layoutResId = R.layout.kryptanium_create_or_reply_topic_layout;
		cfg.noBottomMargin = true;
		// The page id distinguishes new topics from replies.
		cfg.pageId = draft.type == 0 ? "topic_create" : "topic_reply_create";

		TitleBarHelper.TitleBarConfig tbc = new TitleBarHelper.TitleBarConfig();
		cfg.titleBarConfig = tbc;
		tbc.showBack = true;
		tbc.hasLeftButton = true;

		// Publish button: throttled taps check the network first, and when offline they show a
		// connection-failed toast instead of publishing.
		ThrottledClickListener clickListener = new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if (!DeviceUtils.isNetworkAvailable(SdkCore.getCurrentContext())) {
					AppUtils.showToastById(R.string.kt_connection_failed);
				} else {
					publish();
				}
			};
		};

		tbc.addButton(R.drawable.kryptanium_btn_title_selecter, clickListener, R.id.kt_btn_title, false);

		// Events handled in onNotification: 2014 revalidates, 2015 sets the chosen category, and
		// 4000 builds the views.
		cfg.eventIds = new int[] { 2014, 2015, 4000 };
	}

	@Override
	public void onNotification(Notification notification) {

		switch (notification.notificationId) {
		case 2014:
			inputChecker.refresh();
			break;
		case 2015:
			// The chosen category arrives as a CategoryItem in firstObject, and only its id is
			// kept.
			draft.category = ((CategoryItem) notification.firstObject).id;
			break;
		case 4000:
			initViews(context, rootView);
			break;
		}
	}

}

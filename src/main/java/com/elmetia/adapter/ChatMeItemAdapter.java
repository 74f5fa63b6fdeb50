/*
 * Binds one chat row for a message sent by the current user. The row shows a text bubble, an image
 * or a deeplink card depending on the message type. createTag looks up the row's views once into a
 * ChatMeHolder and sets widths to two thirds of the screen. onBound fills them from the ChatInfo
 * model, then updateStatusViews sets the progress and retry indicators from the send status. Taps
 * and long presses go out through notifyListener as numeric codes with the model, and onEvent
 * merges updated message data, toggles date display through flagged, or rebinds a given row.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.avatar.AvatarLoader;
import com.elmetia.chat.ImageContent;
import com.elmetia.chat.ChatInfo;
import com.elmetia.chat.MessageContent;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.ViewUtils;
import com.elmetia.af.image.ImageUtil;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTRoundRectImageView;
import com.elmetia.widget.TouchListener;

import java.io.File;

@SuppressLint("NewApi")
public class ChatMeItemAdapter extends ThumbnailSizer
{
	/**
	 * When true, onBound copies the width of whichever content box it shows (text, image or
	 * deeplink) into the container's layout params and applies them after the type branches.
	 */
	boolean fitWidth = false;

	/**
	 * Sets the layout, listener, date flag and model on inherited fields. The image loader is
	 * created only if the inherited lifecycle field is still null; it receives this adapter and is
	 * backed by the thumbnail cache.
	 */
	public ChatMeItemAdapter(ItemActionListener listener, ChatInfo model, boolean flaged)
	{
		layoutRes = R.layout.kryptanium_adapter_item_chat_me;
		super.setListener(listener);
		this.flagged = flaged;
		this.model = model;
		if (lifecycle == null) {
			lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
		}

		// on RTL devices running API 17 the container is sized to its content
		if (!fitWidth) {
			fitWidth = DeviceUtils.isRtl(SdkCore.getCurrentContext()) && Build.VERSION.SDK_INT == 17;
		}
	}

	/**
	 * Called with an inflated row; the holder keeps every view lookup so onBound does not search
	 * the tree again. The message image view must be a KTRoundRectImageView, because it is cast to
	 * set a 5 dp corner radius.
	 */
	@Override
	public Object createTag(View rootView)
	{
		ChatMeHolder tag = new ChatMeHolder();

		tag.dateText = (TextView) rootView.findViewById(R.id.kryptanium_chat_me_msg_date);

		tag.msgText = (KTEmojiText) rootView.findViewById(R.id.kryptanium_chat_me_msg_text);
		tag.avatar = (ImageView) rootView.findViewById(R.id.kt_item_avatar);
		tag.msgImage = (ImageView) rootView.findViewById(R.id.kryptanium_chat_me_msg_imageview);
		
		((KTRoundRectImageView)tag.msgImage).setRadius(ViewUtils.dpToPx(SdkCore.getCurrentContext(), 5));

		tag.retryButton = (ImageView) rootView.findViewById(R.id.kryptanium_chat_me_msg_again);
		tag.imageLoadingBar = (LinearLayout) rootView.findViewById(R.id.kryptanium_chat_me_imageview_loading_bar);
		tag.msgLoadingBar = (ProgressBar) rootView.findViewById(R.id.kryptanium_chat_me_msg_loading_bar);
		tag.msgImageLayout = (RelativeLayout) rootView.findViewById(R.id.kryptanium_chat_me_msg_imageview_layout);
		tag.msgBoxText = (LinearLayout) rootView.findViewById(R.id.kryptanium_chat_me_msg_box_text);

		tag.containerLayout = (RelativeLayout) rootView.findViewById(R.id.kt_chat_message_container);

		tag.deeplinkTitle = (KTEmojiText) rootView.findViewById(R.id.kryptanium_chat_me_deeplink_title);
		tag.deeplinkContent = (KTEmojiText) rootView.findViewById(R.id.kryptanium_chat_me_deeplink_content);
		tag.deeplinkImage = (ImageView) rootView.findViewById(R.id.kryptanium_chat_me_deeplink_imageview);
		tag.deeplinkImageDisplay = (ImageView) rootView.findViewById(R.id.kryptanium_chat_me_deeplink_imageview_display);
		tag.deeplinkLayout = (RelativeLayout) rootView.findViewById(R.id.kryptanium_chat_me_deeplink_layout);

		// The text bubble's maximum width and the deeplink card's width are both two thirds of the
		// screen width, with the division done last: a screen 1080 px wide gives 720.
		int deeplinkWidth = ScreenInfo.bounds.width() * 2 / 3;
		int deeplinkTextWidth = deeplinkWidth;

		tag.msgText.setMaxWidth(deeplinkTextWidth);

		ViewGroup.LayoutParams lp = tag.deeplinkLayout.getLayoutParams();
		lp.width = ScreenInfo.bounds.width() * 2 / 3;
		tag.deeplinkLayout.setLayoutParams(lp);

		return tag;
	}

	@Override
	public void onBound(Object tag, boolean is_fling)
	{
		// Visibility and listeners are set on every call because the holder may come from a row
		// that showed another message. The image loader always receives the negation of is_fling.
		ChatMeHolder holder = (ChatMeHolder) tag;
		ViewGroup.LayoutParams lp = holder.containerLayout.getLayoutParams();
		String avatarUrl = null;
		ChatInfo chatInfo = (ChatInfo) model;
		// With no avatar URL, avatarUrl stays null and the cached-bitmap lookup is given null;
		// otherwise the URL is rewritten to the small icon size.
		if (!TextUtils.isEmpty(chatInfo.avatar.getUrl())) {
			avatarUrl = AppUtils.buildImageUrl(chatInfo.avatar.getUrl(), AppConfig.smallIconSize, AppConfig.smallIconSize);
		}

		holder.avatar.setVisibility(View.VISIBLE);
		holder.avatar.setImageBitmap(AvatarLoader.getCachedBitmap(SdkCore.getCurrentContext(), avatarUrl, true, false));

		// The date shows only while flagged is set (events 4 and 5 toggle it) and the message time
		// is positive; its text is cleared whenever it is hidden.
		boolean showDate = flagged && chatInfo.time > 0;
		holder.dateText.setVisibility(showDate ? View.VISIBLE : View.GONE);
		holder.dateText.setText(showDate ? Tools.formatRelativeTime(SdkCore.getCurrentContext(), chatInfo.time, true) : "");

		// Type 1 shows the text bubble and hides the image, image loading bar and deeplink card.
		if (chatInfo.type == 1)
		{
			holder.msgBoxText.setVisibility(View.VISIBLE);
			holder.msgText.setVisibility(View.VISIBLE);
			holder.msgImageLayout.setVisibility(View.GONE);
			holder.imageLoadingBar.setVisibility(View.GONE);
			holder.deeplinkLayout.setVisibility(View.GONE);

			holder.msgText.setImageText(chatInfo.text);
			if (fitWidth) {
				lp.width = holder.msgBoxText.getLayoutParams().width;
			}
		}
		else if (chatInfo.type == 2)
		{

			holder.deeplinkLayout.setVisibility(View.GONE);
			holder.msgImageLayout.setVisibility(View.VISIBLE);
			holder.msgBoxText.setVisibility(View.GONE);
			holder.msgLoadingBar.setVisibility(View.GONE);
			ChatInfo info = (ChatInfo) model;
			ImageContent imageContent = (ImageContent) info.content;
			// a locally stored image (being sent or to be resent) is shown from its file
			if (!TextUtils.isEmpty(info.localPath) && new File(info.localPath).exists()) {
				// The local file is loaded at topic image size, then sizeImageView sizes the view
				// from the file's decoded bounds and EXIF rotation.
				lifecycle.loadScaled(info.localPath, AppConfig.topicImageWidth, AppConfig.topicImageHeight,holder.msgImage, !is_fling);
				sizeImageView(holder, 0, 0);
			} else if (info.content != null) {
				// Without a usable local file, the view is sized from the dimensions stored in the
				// ImageContent, and the remote URL is rewritten to topic image size; with no URL,
				// loadScaled gets an empty path.
				int contentWidth = imageContent.width;
				int contentHeight = imageContent.height;
				super.fitToBounds(holder.msgImage, contentHeight, contentWidth);
				if (!TextUtils.isEmpty(imageContent.url)) {
					lifecycle.load(AppUtils.buildImageUrl(imageContent.url, AppConfig.topicImageWidth, AppConfig.topicImageHeight), holder.msgImage, !is_fling);
				} else {
					lifecycle.loadScaled("", AppConfig.topicImageWidth, AppConfig.topicImageHeight, holder.msgImage, !is_fling);
				}
			}

			// An image tap reports code 2 with the model.
			holder.msgImage.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					notifyListener(2, model);
				}
			});
			if (fitWidth) {
				lp.width = holder.msgImageLayout.getLayoutParams().width;
			}
		}
		else if (chatInfo.type == 10)
		{
			// Type 10 hides every text, image and status view and shows only the deeplink card.
			// The card's fields are filled only when the model has content, which must then be a
			// MessageContent; displayFlag 1 shows the extra display image, and any other value
			// hides it.
			holder.imageLoadingBar.setVisibility(View.GONE);
			holder.retryButton.setVisibility(View.GONE);
			holder.msgLoadingBar.setVisibility(View.GONE);
			holder.msgBoxText.setVisibility(View.GONE);
			holder.msgImageLayout.setVisibility(View.GONE);
			holder.msgBoxText.setVisibility(View.GONE);
			holder.msgText.setVisibility(View.GONE);

			holder.deeplinkLayout.setVisibility(View.VISIBLE);
			if (chatInfo != null && chatInfo.content != null) {
				MessageContent content = (MessageContent) chatInfo.content;
				if (!TextUtils.isEmpty(content.title)) {
					holder.deeplinkTitle.setVisibility(View.VISIBLE);
					holder.deeplinkTitle.setImageText(content.title);
				} else {
					holder.deeplinkTitle.setVisibility(View.GONE);
				}

				holder.deeplinkContent.setImageText(content.text);
				if (!TextUtils.isEmpty(content.imageUrl)) {
					holder.deeplinkImage.setVisibility(View.VISIBLE);
					lifecycle.load(AppUtils.buildImageUrl(content.imageUrl, AppConfig.topicImageWidth, AppConfig.topicImageHeight), holder.deeplinkImage, !is_fling);
				} else {
					PageUtils.loadAvatar(null, lifecycle, holder.deeplinkImage, is_fling);
				}

				if (content.displayFlag == 1) {
					holder.deeplinkImageDisplay.setVisibility(View.VISIBLE);
				} else {
					holder.deeplinkImageDisplay.setVisibility(View.GONE);
				}
			}

			if (fitWidth) {
				lp.width = holder.deeplinkLayout.getLayoutParams().width;
			}
		}

		// Applied once after the branches so whichever width was chosen above reaches the
		// container; for other types, lp still holds the container's own width.
		if (fitWidth) {
			holder.containerLayout.setLayoutParams(lp);
		}

		// Runs after the type branches so the send status has the last word on the loading bars
		// and retry button.
		updateStatusViews(holder, chatInfo);

		// Each anonymous listener reads this adapter's model field, so setting them on every bind
		// makes a reused view report the message now bound to it.
		holder.msgBoxText.setOnTouchListener(new TouchListener());
		holder.msgImageLayout.setOnTouchListener(new TouchListener());

		holder.msgImage.setOnLongClickListener(longClickListener);
		holder.msgImageLayout.setOnLongClickListener(longClickListener);
		holder.msgBoxText.setOnLongClickListener(longClickListener);
		holder.deeplinkLayout.setOnLongClickListener(longClickListener);

		// The retry button reports code 7, and the deeplink card reports code 9.
		holder.retryButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				notifyListener(7, model);
			}
		});

		holder.deeplinkLayout.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				notifyListener(9, model);
			}
		});
	}

	/**
	 * One long-press listener is shared by the image, both boxes and the card. It reports code 3
	 * and returns true, so the press is consumed and no click follows it.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			notifyListener(3, model);
			return true;
		}
	};

	/**
	 * Sizes msgImage and imageLoadingBar to the same params from the local file's pixel bounds,
	 * and returns early when there is no local path. Example, with dpToPx(160) returning 480: a
	 * 4000×3000 image gives ratio 1.333 and 480×360; a 3000×4000 image gives 360×480; a square
	 * with sides above 160 gives 480×480. When the longer side is 160 or less, each side is passed
	 * through dpToPx on its own.
	 */
	public void sizeImageView(ChatMeHolder chatMeHolder, int imageWidth, int imageHeight) {

		String path = ((ChatInfo)model).localPath;

		if (model == null || TextUtils.isEmpty(path)) {
			return;
		}

		int option = ImageUtil.readExifRotation(path);
		int width = 0;
		int height = 0;
		int dstWidth = 0;
		int dstHeight = 0;
		float cropratio = 0f;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inJustDecodeBounds makes decodeFile fill only outWidth and outHeight, without allocating
		// the bitmap's pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(((ChatInfo)model).localPath, opts);
		width = opts.outWidth;
		height = opts.outHeight;
		// swap the dimensions of images rotated by EXIF
		if (option == 90 || option == 270) {
			int temp = width;
			width = height;
			height = temp;
		}
		int maxwidth = 160;

		dstWidth = ViewUtils.dpToPx(SdkCore.getCurrentContext(), maxwidth);

		// The cast requires msgImage to sit in a FrameLayout; the same params object is also set
		// on the loading bar so both share one size.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chatMeHolder.msgImage.getLayoutParams();

		// long images are scaled to fit the box along their longer side
		if (width > height) {
			if (width > maxwidth) {
				cropratio = (float) width / height;
				params.width = dstWidth;
				params.height = (int) (dstWidth / cropratio);
				chatMeHolder.msgImage.setLayoutParams(params);
				chatMeHolder.imageLoadingBar.setLayoutParams(params);
				return;
			}
		} else if (width < height) {
			if (height > maxwidth) {
				cropratio = (float) height / width;
				params.width = (int) (dstWidth / cropratio);
				params.height = dstWidth;

				chatMeHolder.msgImage.setLayoutParams(params);
				chatMeHolder.imageLoadingBar.setLayoutParams(params);
				return;
			}
		}

		// Reached when the sides are equal or the longer side is at most maxwidth.
		if (width > maxwidth) {
			if (height > maxwidth) {
				cropratio = (float) width > height ? (float) width / height : (float) height / width;
				params.width = (int) (dstWidth / cropratio);
				params.height = dstWidth;
			} else {
				params.width = dstWidth;
				params.height = dstWidth;
			}
		} else {
			params.width = ViewUtils.dpToPx(SdkCore.getCurrentContext(), width);
			params.height = ViewUtils.dpToPx(SdkCore.getCurrentContext(), height);
		}

		chatMeHolder.msgImage.setLayoutParams(params);
		chatMeHolder.imageLoadingBar.setLayoutParams(params);
	}

	/**
	 * The superclass handles the event first. Events 0 and 1 merge the received ChatInfo into the
	 * model, and event 1 also turns the code in type into a toast, with 403 and 810 sharing one
	 * message. Event 202 rebinds the row view passed as data, with is_fling false, but only when
	 * that view's tag is a ChatMeHolder.
	 */
	@Override
	public void onEvent(int eventID, int type, Object data)
	{
		super.onEvent(eventID, type, data);
		ChatInfo chatInfo = (ChatInfo) model;
		switch (eventID) {
			case 0:
				chatInfo.update((ChatInfo) data);
				break;
			case 1:
				chatInfo.update((ChatInfo) data);

				// error codes reported for the sent message
				switch (type) {
					case 403:
					case 810:
						AppUtils.showToastById(R.string.kt_not_in_group);
						break;

					case 805:
						AppUtils.showToastById(R.string.kt_tip_message_blocked);
						break;

					default:
						break;
				}
				break;
			case 4:
				flagged = true;
				break;
			case 5:
				flagged = false;
				break;
			case 202:
				View v = (View) data;
				if (v != null && v.getTag() instanceof ChatMeHolder) {
					ChatMeHolder holder = (ChatMeHolder) v.getTag();
					if (holder != null) {
						onBound(holder, false);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Status 2 and 4 hide all three indicators. Status 3 shows the image loading bar for type 2
	 * messages and the small spinner for any other type. Status 5 shows only the retry button, and
	 * any other status hides all three.
	 */
	public void updateStatusViews(ChatMeHolder holder, ChatInfo chatInfo) {
		switch (chatInfo.status) {
			case 2:
			case 4:
				holder.msgLoadingBar.setVisibility(View.GONE);
				holder.imageLoadingBar.setVisibility(View.GONE);
				holder.retryButton.setVisibility(View.GONE);
				break;
			case 3:
				if (chatInfo.type == 2) {
					holder.msgLoadingBar.setVisibility(View.GONE);
					holder.imageLoadingBar.setVisibility(View.VISIBLE);
				} else {
					holder.msgLoadingBar.setVisibility(View.VISIBLE);
					holder.imageLoadingBar.setVisibility(View.GONE);
				}
				holder.retryButton.setVisibility(View.GONE);
				break;
			case 5:
				holder.msgLoadingBar.setVisibility(View.GONE);
				holder.imageLoadingBar.setVisibility(View.GONE);
				holder.retryButton.setVisibility(View.VISIBLE);
				break;
			default:
				holder.msgLoadingBar.setVisibility(View.GONE);
				holder.imageLoadingBar.setVisibility(View.GONE);
				holder.retryButton.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Accepts only a ChatMeHolder, the holder type that createTag builds.
	 */
	@Override
	public boolean isValidTag(Object tag) {
		if (tag == null || !(tag instanceof ChatMeHolder)) {
			return false;
		}

		return true;
	}

	/**
	 * View references found once in createTag and reused on every bind of the row.
	 */
	static class ChatMeHolder {
		TextView dateText;
		KTEmojiText msgText;
		ImageView avatar;
		ImageView msgImage;

		ImageView retryButton;
		LinearLayout imageLoadingBar;
		ProgressBar msgLoadingBar;
		RelativeLayout msgImageLayout;
		RelativeLayout containerLayout;
		LinearLayout msgBoxText;
		KTEmojiText deeplinkTitle;
		KTEmojiText deeplinkContent;
		ImageView deeplinkImage;
		ImageView deeplinkImageDisplay;
		RelativeLayout deeplinkLayout;
	}
}

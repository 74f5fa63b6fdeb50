/*
 * Shows in-game popups for pushed inbox messages and for template-driven notifications, and tracks
 * whether the community screen is open. The single instance subscribes to notification ids 4005,
 * 3008 and 3004, and its update method reacts to them. On a login change it uploads startup data;
 * on new inbox data it fills the notice stack and shows the first message while the community is
 * closed; on 3004 it resyncs the inbox. Only one popup is tracked at a time, in the static
 * popupWindow, and each show method dismisses it before building a new one. The SDK start chain
 * runs initSdk, then syncInbox, then uploadStartup, and starts the notification listeners only if
 * the upload succeeds.
 */
package com.elmetia.context;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.cache.NetLog;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.common.SoundManager;
import com.elmetia.ui.api.MessageApi;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.pagination.GameInformPagination;
import com.elmetia.interstitial.InterstitialManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.DeeplinkItem;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.NotificationMessage;
import com.elmetia.model.Paginator;
import com.elmetia.model.PushMessage;
import com.elmetia.model.SdkConfig;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.stats.Analytics;
import com.elmetia.ad.TaggingManager;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.util.CountdownTimer;
import com.elmetia.util.Logger;
import com.elmetia.util.ViewUtils;
import com.elmetia.af.image.BitmapCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("NewApi")
public class GameInformManager implements Observer {

	/**
	 * Set to false by the constructor and toggled by setCommunityOpen. While it is true, update
	 * does not pop up new inbox messages, and openCommunity and resetCommunity log their events.
	 */
	public static boolean isOpened = false;

	public static boolean isReady = false;

	/**
	 * update replaces pendingMessages with the notice stack's own queue list, so clearing it in
	 * showInform, showNotification or update also empties that queue.
	 */
	public static ArrayList<JsonParsable> pendingNotifications = new ArrayList<>();
	public static ArrayList<JsonParsable> pendingMessages = new ArrayList<>();
	/**
	 * resetCommunity empties this cache.
	 */
	public static HashMap<String, JsonParsable> cache = new HashMap<>();
	/**
	 * The listener fields below are assigned from outside this class. Each dispatch method checks
	 * its listener for null before calling it.
	 */
	public static ElmeTia.OnDispatchRewardsListener rewardsListener;
	public static ElmeTia.OnAppearListener appearListener;
	public static ElmeTia.OnDisappearListener disappearListener;
	public static ElmeTia.OnActivityStatusChangedListener activityStatusListener;

	public FrameLayout container;

	public static ElmeTia.OnDeepLinkListener deepLinkListener;
	public static ElmeTia.OnSoundStartListener soundStartListener;
	public static ElmeTia.OnSoundStopListener soundStopListener;
	/**
	 * This is the one popup being tracked, shared by both show methods and by dismissPopup.
	 * dismissPopup sets it back to null only when it is showing.
	 */
	public static PopupWindow popupWindow = null;

	public static String pendingLink;

	/**
	 * Every new instance resets both flags and registers itself for the three ids handled in
	 * update. getInstance makes sure this happens only once for the shared instance.
	 */
	public GameInformManager() {
		isOpened = false;
		isReady = false;

		NotificationCenter.addObserver(this, 4005);
		NotificationCenter.addObserver(this, 3008);
		NotificationCenter.addObserver(this, 3004);
	}

	/**
	 * Asks for the deeplinks of the topic and passes the first item whose topicId equals the
	 * argument to PagesManager.handleAction. A failed request, a null paginator or no matching
	 * item does nothing. Each item is cast to DeeplinkItem, so an item of any other type throws.
	 */
	public void openTopic(String topicId) {
		MessageApi.requestDeeplinks(topicId, new RequestListenerAdapter() {
			@Override
			public void onResult(Request request, boolean isSuccess, Object result, Object tag) {
				if (isSuccess) {
					Paginator paginator = (Paginator) (result);
					if (paginator != null) {
						ArrayList<JsonParsable> items = paginator.getItems();
						for (int i = 0; i < items.size(); i++) {
							DeeplinkItem item = (DeeplinkItem) items.get(i);
							// topicId must not be null, or this line throws.
							if (topicId.equals(item.topicId)) {
								PagesManager.handleAction(item);
								break;
							}
						}
						return;
					}
				}
			}
		});
	}

	/**
	 * Stores the link for later use and also sets it as the analytics channel, using the current
	 * context.
	 */
	public static void saveLink(String m) {
		pendingLink = m;

		Analytics.setChannel(SdkCore.getCurrentContext(), m);
	}

	/** 保存对象到内存 */
	public static GameInformManager instance;

	/**
	 * Creates the instance lazily on the first call. The method is synchronized, so two threads
	 * making the first call at once still share one instance.
	 */
	public static synchronized GameInformManager getInstance() {
		if (instance == null)
			instance = new GameInformManager();
		return instance;
	}

	/**
	 * Tries the preferred language first and the fallback only when that fails. On either match it
	 * posts notification 3021 and reruns initSdk with no listener, and it returns whether a match
	 * was made.
	 */
	public static boolean showIfMatched(String showOnLanguage, String fallback) {
		boolean bMatched = LocaleManager.setLanguage(showOnLanguage);

		if (!bMatched) {
			bMatched = LocaleManager.setLanguage(fallback);
		}

		if (bMatched) {
			NotificationCenter.postNotification(new Notification(3021));

			initSdk(SdkCore.getCurrentContext(), null);
		}

		return bMatched;
	}

	/**
	 * A performAction of false (close button or outer area) only dismisses the popup. True also
	 * removes the item from the notice stack and acts on the message type.
	 */
	public void handleInformAction(final View informView, final PushMessage message, final JsonParsable fromItem, final PopupWindow popup,
			final boolean performAction) {
		// new Handler() binds to the calling thread's looper, so the dismissal runs after the
		// current click callback returns and not in the middle of it.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				popup.dismiss();
			}
		});
		if (performAction) {
			NoticeArrayStack.getInstance().remove(fromItem);
			switch (message.type) {
			case "gotopic":
				// clickValue must parse as a long. A non-numeric value throws here, before the
				// click is reported or rewards are requested.
				ContentBinder.openTopic(Long.parseLong(message.clickValue), 0, false);
				// The click is reported with an empty listener, so its result is ignored, and the
				// reward request passes no listener at all.
				MessageApi.clickMessage(message.msgId, new RequestListenerAdapter() {
					@Override
					public void onResult(Request request, boolean isSuccess, Object result, Object tag) {
					}
				});
				MessageApi.requestRewardsByIds(message.msgId, null);
				break;
			case "gocollection":
				ContentBinder.openCollection(Long.parseLong(message.clickValue), 0, false);
				MessageApi.clickMessage(message.msgId, new RequestListenerAdapter() {
					@Override
					public void onResult(Request request, boolean isSuccess, Object result, Object tag) {
					}
				});
				MessageApi.requestRewardsByIds(message.msgId, null);
				break;
			default:
				PageUtils.showMidNotification();
				break;
			}
		}
	}

	public void tryShowNotification(NotificationMessage message) {
		// Shows nothing while ElmeTia itself is showing or another popup is visible, so a
		// notification never replaces a visible popup.
		if (!ElmeTia.isShowing() && (popupWindow == null || !popupWindow.isShowing())) {
			// Even when nothing else is showing, the notification appears only while
			// NotificationStore reports it as enabled.
			if (NotificationStore.isEnabled())
				showNotification(message);
		}
	}

	/**
	 * Casts the item to PushMessage and shows it as a bottom-centred popup. Before that it
	 * replaces any tracked popup and wires three click targets. During an interstitial it drops
	 * every pending message instead of showing anything.
	 */
	public void showInform(final JsonParsable item) {
		final PushMessage message = (PushMessage) item;

		if (FeatureFlags.sdkEnabled && InterstitialManager.inProgress) {
			if (pendingMessages != null)
				pendingMessages.clear();
			return;
		} else {
			if (container == null) {
			}
		}

		dismissPopup();

		// The current context must be an Activity here, or the cast fails.
		Activity activity = (Activity) SdkCore.getCurrentContext();
		final View informView = activity.getLayoutInflater().inflate(R.layout.kryptanium_frame_game_inform_layout, null);

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		boolean isLandscape = SdkCore.getCurrentContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		final PopupWindow popup = new PopupWindow(informView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow = popup;
		// The popup is 90% of the shorter screen side. For example, a 1080x2340 screen gives 972
		// px in portrait (from the width) and 972 px in landscape (from the height).
		popupWindow.setWidth((int) ((isLandscape ? screenHeight : screenWidth) * 0.9));
		final View view = informView.findViewById(R.id.kryptanium_frame_game_inform);
		final TextView tvWatermark = (TextView) informView.findViewById(R.id.kryptanium_frame_game_inform_action_tag);
		// Only "gotopic" and "gocollection" get the "go" label, because these are the two types
		// that handleInformAction opens directly. Every other type gets "read more".
		if (!((message.type.equals("gotopic")) || (message.type.equals("gocollection")))) {
			tvWatermark.setText(R.string.kt_read_more);
		} else {
			tvWatermark.setText(R.string.kt_go);
		}
		TextView title = (TextView) informView.findViewById(R.id.kryptanium_frame_game_inform_title);
		title.setText(((PushMessage) item).title);

		TextView content = (TextView) informView.findViewById(R.id.kryptanium_frame_game_inform_content);
		content.setText(((PushMessage) item).content);

		ImageView closeButton = (ImageView) informView.findViewById(R.id.kryptanium_frame_game_inform_close);
		closeButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				handleInformAction(informView, message, item, popup, false);
			}
		});

		final ImageView iconView = (ImageView) informView.findViewById(R.id.kryptanium_frame_game_inform_icon);
		if (!TextUtils.isEmpty(((PushMessage) item).iconUrl)) {
			iconView.setVisibility(View.VISIBLE);

			// The icon URL is requested as a square of largeIconSize. If the bitmap comes back
			// null, the icon stays visible but empty.
			ImageCacheManager.getInstance().getThumbnailCache()
					.loadAsync(AppUtils.buildImageUrl(((PushMessage) item).iconUrl, AppConfig.largeIconSize, AppConfig.largeIconSize), new BitmapCallback() {
						@Override
						public void onBitmapLoaded(String path, Bitmap bitmap) {
							if (bitmap != null) {
								iconView.setImageBitmap(bitmap);
							}
						}
					});
		} else
			iconView.setVisibility(View.GONE);

		// A click on the root layout, meaning the area around the inner frame, dismisses the popup
		// just like the close button does.
		informView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				handleInformAction(informView, message, item, popup, false);
			}
		});

		// Only a click on the inner frame runs the message's action and removes the message from
		// the notice stack.
		view.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				handleInformAction(informView, message, item, popup, true);
			}
		});

		// init popup
		popupWindow
				.setBackgroundDrawable(new ColorDrawable(SdkCore.getCurrentContext().getResources().getColor(android.R.color.transparent)));
		// Together with the background drawable set above, this lets a touch outside the popup
		// dismiss it.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);

		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		popupWindow.setAnimationStyle(R.style.kryptanium_previewimage_animation);
		// The popup starts 40dp above the bottom. In landscape it moves left by half the
		// navigation bar height. In portrait it moves up by the full height. For example, a 126 px
		// bar at density 3 gives a y offset of 120 + 126 = 246 px.
		int navHeight = getNavigationBarHeight(activity);
		int offset_y = ViewUtils.dpToPx(SdkCore.getCurrentContext(), 40.0F);
		int offset_x = 0;

		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			offset_x = 0 - navHeight / 2;
		} else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			offset_y += navHeight;
		}

		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, offset_x, offset_y);

		Analytics.reportUsage(activity);

		AppUtils.notifyIntegrateTaskComplete("message");
	}

	/**
	 * Builds a notification popup from a named template. A timer running for the template's
	 * displayTime dismisses it, and a click on it stops the timer and runs the notification's
	 * action. An unknown template removes the message from the store and shows nothing.
	 */
	public void showNotification(final NotificationMessage xmessage) {
		NotificationStore.NotificationTemplate template = NotificationStore.getTemplate(xmessage.templateName);
		if (template == null) {
			NotificationStore.removeMessage("", xmessage);
			return;
		}

		if (FeatureFlags.sdkEnabled && InterstitialManager.inProgress) {
			if (pendingMessages != null)
				pendingMessages.clear();
			return;
		}

		// Unlike showInform, this method returns quietly when there is no current context, though
		// the context must still be an Activity.
		Context currentContext = SdkCore.getCurrentContext();
		if (currentContext == null)
			return;

		if (container == null) {
		}

		dismissPopup();

		Activity activity = (Activity) SdkCore.getCurrentContext();
		final View informView = activity.getLayoutInflater().inflate(R.layout.kryptanium_frame_game_notification_layout, null);

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		boolean isLandscape = SdkCore.getCurrentContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The new popup goes straight into the shared static field. So the timer's onFinished acts
		// on whatever popup is current when the timer ends.
		popupWindow = new PopupWindow(informView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth((int) ((isLandscape ? screenHeight : screenWidth) * 0.9));

		final CountdownTimer timer = new CountdownTimer(template.displayTime, 1);
		timer.setListener(new CountdownTimer.Listener() {
			@Override
			public void onStarted(CountdownTimer half) {
			}

			@Override
			public void onTick(CountdownTimer half, int m) {
			}

			@Override
			public void onFinished(CountdownTimer half) {
				if (popupWindow != null && popupWindow.isShowing()) {
					GameInformManager.dismissPopup();
				}
			}
		});

		// Stops the timer first, so it cannot dismiss some later popup, then dismisses this one,
		// runs the action and reports the click.
		informView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if (timer != null && timer.isRunning())
					timer.stop();
				dismissPopup();

				PagesManager.handleNotificationAction(xmessage);

				NotificationStore.reportEvent(activity, "community_notification_click", xmessage.messageId);
			}
		});

		TextView content = (TextView) informView.findViewById(R.id.kryptanium_frame_game_notification_content);
		// The template caps how many lines of text are shown.
		content.setMaxLines(template.lines);
		content.setText(xmessage.text);

		boolean isShowSocialKit = SdkConfig.isFeatureEnabled(6);
		if (!isShowSocialKit) {
			informView.findViewById(R.id.kryptanium_frame_game_notification_logo).setVisibility(View.GONE);
		} else {
			informView.findViewById(R.id.kryptanium_frame_game_notification_logo).setVisibility(View.VISIBLE);
		}

		final ImageView avatarView = (ImageView) informView.findViewById(R.id.kryptanium_frame_game_notification_avatar);

		// The avatar is only made visible once a non-null bitmap arrives. Without an avatar URL
		// its visibility stays as the layout defines it.
		if (!TextUtils.isEmpty(xmessage.avatarUrl)) {
			ImageCacheManager.getInstance().getThumbnailCache().loadAsync(AppUtils.buildImageUrl(xmessage.avatarUrl,
							AppConfig.largeIconSize, AppConfig.largeIconSize),
					new BitmapCallback() {
						@Override
						public void onBitmapLoaded(String path, Bitmap bitmap) {
							if (bitmap != null) {
								avatarView.setVisibility(View.VISIBLE);
								avatarView.setImageBitmap(bitmap);
							}
						}
					});
		}

		// init popup
		popupWindow
				.setBackgroundDrawable(new ColorDrawable(SdkCore.getCurrentContext().getResources().getColor(android.R.color.transparent)));
		// Unlike the inform popup, outside touches are not set up to dismiss this one, so it
		// normally ends through a click or the timer.
		popupWindow.setTouchable(true);

		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		popupWindow.setAnimationStyle(R.style.kryptanium_previewimage_animation);

		int navHeight = getNavigationBarHeight(activity);
		int offset_y = 0;
		int offset_x = 0;

		// In landscape the popup moves left by half the bar height, and a bottom popup sits 20dp
		// above the edge. In portrait a top popup (position 1) moves down by the bar height, and a
		// bottom popup sits 20dp up without adding the bar height.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			offset_x = 0 - navHeight / 2;
			if (template.position != 1)
				offset_y = ViewUtils.dpToPx(SdkCore.getCurrentContext(), 20.0F);
		} else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (template.position == 1)
				// TOP
				offset_y += navHeight;
			else
				offset_y = ViewUtils.dpToPx(SdkCore.getCurrentContext(), 20.0F);
		}

		// position 1 shows the notification at the top, anything else at the bottom
		if (template.position == 1)
			popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, offset_x, offset_y);
		else
			popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, offset_x, offset_y);

		// The counter and the show event are recorded only after the popup is displayed. The timer
		// starts last, so the display time counts from the moment the popup appears.
		NotificationStore.bumpCounter(xmessage);
		NotificationStore.reportEvent(activity, "community_notification_show", xmessage.messageId);

		timer.start();

		Analytics.reportUsage(activity);

		AppUtils.notifyIntegrateTaskComplete("message");
	}

	/**
	 * Returns true only when the device reports neither a permanent menu key nor a back key.
	 * hasSoftwareKeys actually holds the permanent-menu-key result, so a true value there means
	 * hardware keys are present.
	 */
	public boolean hasSoftNavigationBar(Context ctx) {
		boolean hasSoftwareKeys = false;
		if (Build.VERSION.SDK_INT >= 14) {
			ViewConfiguration vc = ViewConfiguration.get(ctx);
			hasSoftwareKeys = vc.hasPermanentMenuKey();
		}
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		if (!hasSoftwareKeys && !hasBackKey)
			return true;
		else
			return false;
	}

	/**
	 * Returns 0 when hardware keys are detected. Otherwise it returns the platform's
	 * navigation_bar_height dimension in pixels, which the show methods use to offset their
	 * popups.
	 */
	public int getNavigationBarHeight(Activity activity) {
		if (!hasSoftNavigationBar(activity))
			return 0;

		Resources resources = activity.getResources();
		int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelSize(id);
		return height;
	}

	/**
	 * Clears the cache and stops the notification listeners. Then, on the UI thread, it logs a
	 * legacy event if the community is open.
	 */
	public static void resetCommunity(final Context context) {
		cache.clear();

		NotificationManager.stopListeners();

		if (SdkCore.getCurrentContext() != null) {
			((Activity) SdkCore.getCurrentContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isOpened) {
						Analytics.logLegacyEvent(context, "elmetia_community_open");
					}

				}
			});
		}
	}

	/**
	 * The listeners restart only when the startup upload succeeds. A null context or a failed
	 * upload leaves them stopped.
	 */
	public static void syncInbox() {
		uploadStartup(SdkCore.getCurrentContext(), new RequestListenerAdapter() {
			@Override
			public void onResult(Request req, boolean isSuccess, Object result, Object tag) {
				if (isSuccess) {
					NotificationManager.startListeners();
				}
			}
		});
	}

	/**
	 * Runs initSdk and, whatever its result, follows with syncInbox, reporting SDK info only on
	 * success. initSdk calls back only when a game key is set, so without one no sync happens. The
	 * UI-thread block runs independently of the request.
	 */
	public static void openCommunity(final Context context) {
		initSdk(context, new RequestListenerAdapter() {
			@Override
			public void onResult(Request request, boolean isSuccess, Object result, Object tag) {
				if (isSuccess) {
					SdkCore.reportSdkInfo(context, true);
				}
				syncInbox();
			}
		});

		if (SdkCore.getCurrentContext() != null) {
			((Activity) SdkCore.getCurrentContext()).runOnUiThread(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					if (isOpened) {
						Analytics.logEvent(context, "elmetia_community_open", null);
						dismissPopup();

					}
				}
			});
		}

	}

	/**
	 * Does nothing when the state is unchanged. Each branch tests the old value of isOpened.
	 * Opening turns sound on, notifies the appear listener, clears messages under "view" and posts
	 * 3017. Closing turns sound off, releases images, saves settings, stops network logging, posts
	 * 3018 and restarts the notification store timer.
	 */
	public void setCommunityOpen(boolean open) {
		if (open != isOpened) {
			Context context = SdkCore.getCurrentContext();
			dismissPopup();

			if (!isOpened) {
				SoundManager.setSoundEnabled(true);

				Analytics.logEvent(context, "elmetia_community_open", null);
				if (appearListener != null)
					appearListener.onAppear();

				NotificationStore.removeMessage("view", null);
				NotificationCenter.postNotificationWithId(3017);
			} else {
				SoundManager.setSoundEnabled(false);
				TaggingManager.onCommunityClose(SdkCore.getCurrentContext());

				ImageCacheManager.releaseAll();
				// release all image cache for every close
				AppSettings.saveToDatabaseAsync(SdkCore.getCurrentContext());

				NetLog.disableLogging();

				Analytics.logLegacyEvent(context, "elmetia_community_open");
				if (disappearListener != null)
					disappearListener.onDisappear();
				NotificationCenter.postNotificationWithId(3018);

				CountdownTimer timer = NotificationStore.getTimer();
				if (timer != null)
					timer.start();
			}

			// The flip comes last, so the branches above and the listeners they call still see the
			// previous state.
			isOpened = !isOpened;
		}
	}

	// for property listeners
	public ElmeTia.OnActivityStatusChangedListener getActivityStatusListener() {
		return activityStatusListener;
	}

	/**
	 * The "gift" task is reported complete only when a listener actually received the reward.
	 */
	public void dispatchReward(ElmeTia.Reward reward) {
		if (rewardsListener != null) {
			rewardsListener.onDispatchRewards(reward);
			AppUtils.notifyIntegrateTaskComplete("gift");
		}
	}

	/**
	 * A popup that exists but is not showing keeps its reference here.
	 */
	public static void dismissPopup() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	/**
	 * A null context returns without calling the listener. An empty device id, or a retryCount of
	 * zero or below, reports failure to the listener right away, with all arguments null.
	 */
	public static void uploadStartup(Context context, final RequestListenerAdapter listener) {
		if (context == null) {
			return;
		}

		if (!TextUtils.isEmpty(AppUtils.getDeviceId(context)) && SdkConfig.retryCount > 0) {
			MessageApi.uploadStartup(listener);
		} else {
			if (listener != null) {
				listener.onResult(null, false, null, null);
			}
		}
	}

	/**
	 * Loads the stored config and applies tagging only while configLoaded is false, then fetches
	 * base info when a game key is set. With no game key, nothing is requested and the listener is
	 * never called. On success it applies and saves the info before calling the listener.
	 */
	public static void initSdk(final Context context, final RequestListenerAdapter listener) {
		if (!SdkConfig.configLoaded) {
			SdkConfig.loadConfig(context);

			if (SdkConfig.taggingConfig != null)
				TaggingManager.applyConfig(context, SdkConfig.taggingConfig, null, AppUtils.getDeviceId(context));
		}

		if (!TextUtils.isEmpty(SdkCore.getGameKey())) {
			MessageApi.getBaseInfo(new RequestListenerAdapter() {

				@Override
				public void onResult(Request request, boolean isSuccess, Object result, Object tag) {
					if (isSuccess) {
						// On success, result must be non-null, because its string form is parsed
						// as the base info.
						SdkConfig.applyBaseInfo(result.toString(), 1);
						SdkConfig.saveConfig(context);

						if (listener != null)
							listener.onResult(request, isSuccess, result, tag);

						SdkCore.reportSdkInfo(context, false);

						if (SdkConfig.taggingConfig != null)
							TaggingManager.applyConfig(context, SdkConfig.taggingConfig, null, AppUtils.getDeviceId(context));
					} else {
						// Retries once. On the first failure, retried and retrying are both false,
						// so retrying is set and initSdk runs again. On the second failure
						// retrying is true, so the listener gets configLoaded as its success flag.
						if (!SdkConfig.retried && !SdkConfig.retrying) {
							SdkConfig.retrying = true;

							GameInformManager.initSdk(context, listener);
						} else {
							if (listener != null)
								listener.onResult(request, SdkConfig.configLoaded, result, tag);
						}
					}
				}
			});
		}
	}

	public static void dispatchDeepLink(String msg) {
		if (deepLinkListener != null) {
			deepLinkListener.onDeepLink(msg);
			AppUtils.notifyIntegrateTaskComplete("handle_deeplink");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable observable, Object data) {
		if (data != null && data instanceof Notification) {
			Notification notification = (Notification) data;

			if (4005 == notification.notificationId) {
				// Stores a copy of the logged-in user, or null when logged out. Startup data is
				// uploaded only when logged in.
				LoginManager.setLoginUser(LoginManager.isLoggedIn() ? LoginManager.getLoginUser().copy() : null);

				if (LoginManager.isLoggedIn()) {
					uploadStartup(SdkCore.getCurrentContext(), null);
				}
			} else if (notification.matchesId(3008)) {
				GameInformPagination newInfo = (GameInformPagination) notification.firstObject;

				Logger.verbose("KTCommunity", "onMessagesStateChanged");

				if (newInfo != null) {
					AppSettings.newestInboxInfo.clear();
					// The pagination must hold at least one item, because the first one is read
					// unconditionally and becomes the only newest inbox entry.
					AppSettings.newestInboxInfo.add((PushMessage) newInfo.getItems().get(0));

					NoticeArrayStack.getInstance().push(newInfo.getItems());

					// Only the first queued message is shown. The clear() below then drops the
					// rest from the stack's queue, because pendingMessages is that same list.
					pendingMessages = NoticeArrayStack.getInstance().noticeQueue;
					// Interstitial notices are exposed only when the SDK feature flag is on.
					if (FeatureFlags.sdkEnabled)
						pendingNotifications = NoticeArrayStack.getInstance().interstitialNotices;

					if (!isOpened && pendingMessages.size() > 0) {
						showInform(pendingMessages.get(0));

						pendingMessages.clear();
					}
				}
			} else if (notification.matchesId(3004)) {
				syncInbox();
			}
		}
	}

	/**
	 * The "handle_sound" task is marked complete only when a start listener exists.
	 * dispatchSoundStop below follows the same rule.
	 */
	public void dispatchSoundStart() {
		if (soundStartListener != null) {
			soundStartListener.onSoundStart();
			AppUtils.notifyIntegrateTaskComplete("handle_sound");
		}
	}

	public void dispatchSoundStop() {
		if (soundStopListener != null) {
			soundStopListener.onSoundStop();
			AppUtils.notifyIntegrateTaskComplete("handle_sound");
		}
	}
}

/*
 * Fetches interstitial settings for a named point from the server, keeps them in an in-memory
 * cache, and shows the interstitial in a full-screen dialog. fetchInterstitial caches the GameInfo
 * and can hand off to showInterstitial. That either waits for notification 3018 or calls
 * checkAndShow, which checks expiry, the SDK switch and the show history stored in SQLite.
 * checkAndShow then sets the static gameInfo and listener, which loadImageAndShow and showDialog
 * read, so that order matters. showDialog runs on the main thread through a Handler message once
 * the image loads, and reset clears the shared static state and closes the store.
 */
package com.elmetia.interstitial;

import static com.elmetia.open.ElmeTia.KTInterstialNotificationEvent.KTInterstialNotificationDidCancel;
import static com.elmetia.open.ElmeTia.KTInterstialNotificationEvent.KTInterstialNotificationDidFinish;
import static com.elmetia.open.ElmeTia.KTInterstialNotificationEvent.KTInterstialNotificationWillAppear;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.context.GameInformManager;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.interstitial2.InterstitialApi;
import com.elmetia.af.image.BitmapCallback;
import com.elmetia.model.GameInfo;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.SdkConfig;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTAccountManager.KTLoginListener;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.stats.Analytics;
import com.elmetia.widget.FlipperController;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

@TargetApi(Build.VERSION_CODES.FROYO)
public class InterstitialManager {
	/**
	 * Set true by checkAndShow before the image starts loading; the close paths then set it from
	 * the callback argument or to false, and reset clears it.
	 */
	public static boolean inProgress = false;
	public static FlipperController contentView;
	/**
	 * A non-null, showing dialog makes checkAndShow return at once, so only one interstitial is up
	 * at a time.
	 */
	static InterstitialDialog dialog;
	/**
	 * The interstitial being loaded or shown; loadImageAndShow and showDialog read it, so
	 * checkAndShow must assign it first.
	 */
	public static GameInfo gameInfo;
	static Observer observer;
	static boolean loaded = false;
	static long lastTime = 0;
	public static InterstitialStore store;
	/**
	 * Replaced on each checkAndShow; the close callbacks read this field when they fire, not when
	 * they were created, and reset leaves it as is.
	 */
	public static ElmeTia.OnInterstialNotificationEventListener listener;
	/**
	 * Guards onGameLaunch so the GameLaunch fetch is sent once; reset does not clear it.
	 */
	public static boolean launchSent;

	/**
	 * Keyed by point; once a key is present, showInterstitial goes to checkAndShow instead of
	 * fetching again.
	 */
	public static HashMap<String, JsonParsable> gameInfoCache = new HashMap<String, JsonParsable>();

	// Fetches the game launch interstitial once notification 3003 arrives with
	// value 1
	public static void registerGameLaunchListener(Context c) {
		Observer ob = new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				Notification noti = (Notification) (arg);
				if (noti.matchesId(3003)) {
					if (noti.firstInt == 1) {
						InterstitialManager.onGameLaunch();
					}
				}
			}

		};
		NotificationCenter.addObserver(ob, 3003);
	}

	/**
	 * Asynchronous; a failed request or a null interstitialId leaves the cache untouched and shows
	 * nothing.
	 */
	public static void fetchInterstitial(final String point,
			final boolean show,
			final ElmeTia.OnInterstialNotificationEventListener listener) {
		InterstitialApi.queryInterstitial(point, new RequestListenerAdapter() {
			@Override
			public void onResult(Request request, boolean result,
					Object responseObject, Object userData) {
				if (result) {
					final GameInfo info = (GameInfo) responseObject;
					// no interstitial message is configured for this point
					// when the id is null
					if (info.interstitialId != null) {
						info.point = point;
						// Cached before showing, so the showInterstitial call below finds the
						// entry and does not fetch again in a loop.
						gameInfoCache.put(point, info);
						if (show) {
							// displayDelay is in seconds, so a value of 3 posts a message due in
							// 3000 ms on the main looper, and showInterstitial runs then.
							if (info.displayDelay > 0) {
								Handler h = new Handler(
										Looper.getMainLooper(),
										new Handler.Callback() {
											@Override
											public boolean handleMessage(Message msg) {
												showInterstitial(point,
														listener);
												return false;
											}

										});
								h.sendEmptyMessageDelayed(0,
										info.displayDelay * 1000);
							} else {
								showInterstitial(point, listener);
							}
						}
					}
				}
			}

		});
	}

	public static boolean isCached(String point) {
		return gameInfoCache.containsKey(point);
	}

	/**
	 * Takes one of three paths: fetch and show if the point is not cached, defer to notification
	 * 3018 while GameInformManager.isReady is set, or run the checks in checkAndShow.
	 */
	public static void showInterstitial(final String point,
			final ElmeTia.OnInterstialNotificationEventListener listener) {
		if (isCached(point)) {
			if (GameInformManager.isReady) {
				// retry once notification 3018 arrives
				Observer ob = new Observer() {
					@Override
					public void update(Observable o, Object arg) {
						// The observer removes itself before retrying, so it fires once, and the
						// retry checks isReady again.
						NotificationCenter.removeObserverFromAll(this);
						showInterstitial(point, listener);
					}
				};
				NotificationCenter.addObserver(ob, 3018);
			} else {
				GameInformManager.dismissPopup();// dismiss popup
				// Request code 0 and no login listener, so the disabled-SDK branch of checkAndShow
				// reports to nobody.
				checkAndShow(0, null, (GameInfo) gameInfoCache.get(point), point, listener);
			}
		} else {
			fetchInterstitial(point, true, listener);
		}
	}

	/**
	 * synchronized so two launch notifications cannot both pass the launchSent check.
	 */
	public static synchronized void onGameLaunch() {
		if (!launchSent) {
			launchSent = true;
			InterstitialManager.fetchInterstitial("GameLaunch",
					true, null);
		}
	}

	/**
	 * Message what 0 carries a LoginRequest; bound to the main looper, so showDialog runs on the
	 * UI thread whatever thread posts the message.
	 */
	public static Handler createMessageHandler() {
		Handler handler = new Handler(Looper.getMainLooper(),
				new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
							case 0: {
								showDialog((LoginRequest) msg.obj);
							}
							break;
						}
						return false;
					}
				});
		return handler;
	}

	/**
	 * Lazily built from the current context; reset nulls it, so the next show builds a new one.
	 */
	public synchronized static FlipperController getContentView() {
		if (contentView == null) {
			contentView = new FlipperController(SdkCore.getCurrentContext(), null);
		}

		return contentView;
	}

	/**
	 * Returns without showing if a dialog is already up, if expireTime (compared with epoch
	 * milliseconds) has passed, or if the SDK is disabled; then it applies the stored show history
	 * for the point.
	 */
	public static void checkAndShow(int requestCode, KTLoginListener listener,
			GameInfo ginfo, String point,
			final ElmeTia.OnInterstialNotificationEventListener lstner) {
		// already in showing state
		if (dialog != null && dialog.isShowing()) {
			return;
		}

		// expire
		if (System.currentTimeMillis() >= ginfo.expireTime) {
			return;
		}

		if (!SdkConfig.isEnabled()) {
			if (listener != null) {
				listener.onLoginResult(
						false,
						null,
						new KTError(
								"ElmeTia Feature is disabled in portal side",
								"ElmeTia Feature is disabled in portal side",
								"ElmeTia Feature is disabled in portal side"));
			}
			return;
		}

		// Replaces the static store and keeps it open, because the click path in showDialog writes
		// to it later; reset closes it.
		store = new InterstitialStore(SdkCore.getCurrentContext());
		store.open();
		// Returns a blank GameInfo with a null interstitialId when no row exists for the point.
		GameInfo info = store.findByPoint(point);
		String interstitialId = info.interstitialId;
		ginfo.point = point;
		// a record was stored for this point before
		if (interstitialId != null) {
			int showLimit = info.showLimit;
			int stopOnClick = info.stopOnClick;
			long showDelay = info.showDelay;
			int clicked = info.isClicked;
			long lastshow = info.lastShowTime;
			int showAmount = info.showAmount;
			// History applies only when the id, showLimit, stopOnClick and showDelay all match the
			// stored row; any change skips the checks and keeps the fetched counters.
			if (ginfo.interstitialId.equals(interstitialId)) {
				int limit = ginfo.showLimit;
				int tmpStopOnClick = ginfo.stopOnClick;
				long tmpShowDelay = ginfo.showDelay;
				if (limit == showLimit && tmpStopOnClick == stopOnClick
						&& showDelay == tmpShowDelay) {
					// Example: limit 1 with a stored showAmount of 1 returns. Limit 0 with delay
					// 60000 and a last show 30000 ms ago also returns, since 30000 < 60000. Any
					// other limit passes with no check.
					if (limit == 1) {
						// shown at most once
						if (showAmount >= limit) {
							return;
						}
					} else if (limit == 0) {
						// repeated: stop after a click when configured, and
						// wait for the delay between shows
						if ((tmpStopOnClick == 1 && clicked == 1)
								|| System.currentTimeMillis() - lastshow < tmpShowDelay) {
							return;
						}
					}
					// Carry the stored counters into ginfo so a later update writes them back
					// rather than zeros.
					ginfo.showAmount = showAmount;
					ginfo.lastShowTime = lastshow;
					ginfo.isClicked = clicked;
				}
			}
		}

		inProgress = true;

		gameInfo = ginfo;
		InterstitialManager.listener = lstner;
		loadImageAndShow(requestCode, listener);
	}

	public static void loadImageAndShow(int requestCode,
			final KTLoginListener listener) {
		// Built per show; showDialog uses showCloseButton to wire the close button and listener to
		// report cancellation.
		final LoginRequest request = new LoginRequest();
		request.showCloseButton = true;
		request.listener = listener;
		request.cancelable = false;
		request.listener = listener;
		request.requestCode = requestCode;

		final Handler handler = createMessageHandler();
		if (!TextUtils.isEmpty(gameInfo.imageUrl)) {
			// Requests the image scaled to 720 by 1280 for the full-screen layout.
			final String url = AppUtils.buildImageUrl(gameInfo.imageUrl, 720, 1280);

			ImageCacheManager.getLargeImageCache().loadAsync(url, new BitmapCallback() {
				@Override
				public void onBitmapLoaded(String url, Bitmap bitmap) {
					// A null bitmap posts nothing, so the dialog never opens; an empty imageUrl
					// likewise skips loading and showing.
					if (bitmap != null) {
						gameInfo.image = bitmap;
						handler.sendMessage(handler.obtainMessage(
								0, request));
					}
					return;
				}
			});
		}

		return;
	}

	/**
	 * Shows an InterstitialPage in the shared FlipperController, fires WillAppear, reports the
	 * show, then opens a full-screen dialog and moves the controller's view into the dialog body.
	 */
	public static void showDialog(final LoginRequest request) {
		Context c = SdkCore.getCurrentContext();
		FlipperController content = getContentView();
		// On cancel, fires DidCancel, restores inProgress and returns without resetting. On a
		// click, it marks the row clicked, stores it and reports the click, then resets, fires
		// DidFinish and gives the login listener a Cancelled error.
		InterstitialCloseListener closeListener = new InterstitialCloseListener() {
			@Override
			public void onClosed(boolean isInProgress, GameInfo ginfo,
					boolean cancel) {
				if (ginfo != null) {
					if (cancel) {
						if (listener != null) {
							listener.onIntersitialNotificationEvent(
									ginfo.point,
									KTInterstialNotificationDidCancel);
						}
						inProgress = isInProgress;
						return;
					} else {
						ginfo.isClicked = 1;
						// Must run before unregisterAndReset, which closes and nulls the store.
						store.update(ginfo, ginfo.point);
						InterstitialApi.clickInterstitial(ginfo.interstitialId, ginfo.point, new RequestListenerAdapter());
					}
				}
				unregisterAndReset();
				// Only a default branch exists, so every type takes the same finish path.
				switch (ginfo.type) {
					default: {
						if (listener != null) {
							listener.onIntersitialNotificationEvent(ginfo.point,
									KTInterstialNotificationDidFinish);
						}
						inProgress = isInProgress;
						if (request.listener != null) {
							KTError reason = new KTError("Cancelled",
									"Cancelled", "Cancelled");
							request.listener.onLoginResult(false, null, reason);
						}
						break;
					}
				}
			}
		};

		// The page receives the close callback and current GameInfo under these keys.
		HashMap<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("closelistener", closeListener);
		mapParams.put("gameinfo", gameInfo);
		Intent intent = new Intent();
		intent.putExtra("pageSource",
				"interstitial_notification");
		InterstitialPage page = new InterstitialPage(
				SdkCore.getCurrentContext(), intent, mapParams);
		content.showPage(c, page, null, null);
		if (listener != null) {
			listener.onIntersitialNotificationEvent(gameInfo.point,
					KTInterstialNotificationWillAppear);
		}
		// The show report's response is ignored.
		InterstitialApi.showInterstitial(gameInfo.interstitialId,
				gameInfo.point, new RequestListenerAdapter() {

					@Override
					public void onResult(Request request, boolean result,
							Object responseObject, Object userData) {
					}

				});
		InterstitialDialog newDialog = new InterstitialDialog(c, content);
		newDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		request.closeListener = newDialog;
		// Casts the current context to Activity, so a non-Activity context throws
		// ClassCastException here.
		ViewGroup body = (ViewGroup) ((Activity) c).getLayoutInflater()
				.inflate(R.layout.kryptanium_notice_dialog, null);

		// Show dialog with a dummy content
		dialog = newDialog;
		newDialog.setContent(body);

		final Window window = newDialog.getWindow();
		// Construct a FullScreen dialog
		window.setWindowAnimations(R.style.kt_fade_animation);
		Display display = window.getWindowManager().getDefaultDisplay();
		// Sizes the window to the whole display for a full-screen look.
		window.setLayout(display.getWidth(), display.getHeight());
		WindowManager.LayoutParams params = newDialog.getWindow()
				.getAttributes();

		params.width = display.getWidth();
		newDialog.getWindow().setAttributes(params);
		newDialog.show();

		// Move the content view into the dialog body
		ViewGroup payloadView = (ViewGroup) body
				.findViewById(R.id.kryptanium_notice_dialog_content);

		// The content view is reused across shows and a View can have only one parent, so it is
		// detached first; addView would otherwise throw IllegalStateException.
		ViewGroup payloadViewOrigParent = (ViewGroup) (content.getView().getParent());
		if (payloadViewOrigParent != null &&
				payloadViewOrigParent.indexOfChild(content.getView()) != -1) {
			payloadViewOrigParent.removeView(content.getView());
		}
		payloadView.addView(content.getView());
		// Looked up inside the page after showPage; without this view, the close handling below is
		// skipped.
		View btnClose = (View) content.getView().findViewById(R.id.kt_close);
		if (btnClose != null) {
			if (request.showCloseButton) {
				btnClose.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onThrottledClick(View v) {
						// Reads gameInfo.point before unregisterAndReset nulls gameInfo.
						if (listener != null) {
							listener.onIntersitialNotificationEvent(
									gameInfo.point,
									KTInterstialNotificationDidCancel);
						}
						inProgress = false;
						unregisterAndReset();

						if (request.listener != null) {
							KTError reason = new KTError("Cancelled",
									"Cancelled", "Cancelled");
							request.listener.onLoginResult(false, null, reason);
						}
					}

				});
			} else {
				// Hidden when the request does not ask for a close button.
				btnClose.setVisibility(View.GONE);
			}
		}

		Analytics.reportUsage(SdkCore.getCurrentContext());
		AppUtils.notifyIntegrateTaskComplete("interstitial_message");
	}

	/**
	 * Closes the controller's pages, clears the dialog, current GameInfo, flags and content view,
	 * and closes the store; the cache, listener and launchSent stay.
	 */
	public static void reset() {
		if (contentView != null) {
			contentView.closeAll(SdkCore.getCurrentContext(), null, null);
		}

		if (dialog != null) {
			dialog.onAttach(SdkCore.getCurrentContext());
		}
		dialog = null;
		gameInfo = null;
		inProgress = false;
		contentView = null;
		observer = null;
		loaded = false;
		lastTime = 0;
		if (store != null) {
			store.close();
			store = null;
		}
	}

	public static void unregisterAndReset() {
		// Must run before reset, which nulls observer.
		NotificationCenter.removeObserverFromAll(observer);
		reset();
	}

	/**
	 * Keeps per-point show history in SQLite; open must be called before any query, since database
	 * is null until then.
	 */
	public static class InterstitialStore {
		InterstitialDbHelper dbHelper;
		SQLiteDatabase database;

		public class InterstitialDbHelper extends SQLiteOpenHelper {
			public InterstitialDbHelper(Context context) {
				// Version 1 of the interstial.db file.
				super(context, "interstial.db", null, 1);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				createTable(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				// Creates the table only when upgrading to version 1; other versions do nothing.
				switch (newVersion) {
					case 1:
						createTable(db);
						break;
				}
			}

			public void createTable(SQLiteDatabase db) {
				// Columns are declared varchar, but numbers are written into them and read back
				// with getInt and getLong.
				db.execSQL("create table interstial("

						+ "point varchar(20) not null, "

						+ "intersitial_id varchar(20) not null, "

						+ "intersitial_show_limit varchar(20) not null, "

						+ "intersitial_stop_on_click varchar(20) not null, "

						+ "intersitial_show_delay varchar(20) not null, "

						+ "intersitial_is_clicked varchar(10) not null, "

						+ "intersitial_last_show_time varchar(20) not null, "

						+ "intersitial_show_amount varchar(20) not null );");
			}
		}

		public InterstitialStore(Context context) {
			dbHelper = new InterstitialDbHelper(context);
		}

		public boolean insert(GameInfo info, String point) {
			String interstitialId = info.interstitialId;
			int limit = info.showLimit;
			int clickLimit = info.stopOnClick;
			long displayDelay = info.showDelay;
			long lastShowTime = info.lastShowTime;
			int isClicked = info.isClicked;
			int showAmount = info.showAmount;
			ContentValues values = new ContentValues();
			values.put("point", point);
			values.put("intersitial_id", interstitialId);
			values.put("intersitial_show_limit", limit);
			values.put("intersitial_stop_on_click", clickLimit);
			values.put("intersitial_show_delay", displayDelay);
			values.put("intersitial_is_clicked", isClicked);
			values.put("intersitial_last_show_time", lastShowTime);
			values.put("intersitial_show_amount", showAmount);
			long row = database.insert("interstial", null, values);
			// SQLiteDatabase.insert returns -1 on failure, so a failure gives false.
			return row > 0;
		}

		/**
		 * Writes only when a row for the point already exists, overwriting every column from info;
		 * returns whether any row changed.
		 */
		public boolean update(GameInfo info, String point) {
			boolean row = false;
			GameInfo ginfo = findByPoint(point);
			if (ginfo.interstitialId != null) {
				// the same interstitialId
				String interstitialId = info.interstitialId;
				int limit = info.showLimit;
				int showAmount = info.showAmount;
				long displayDelay = info.showDelay;
				long lastShowTime = info.lastShowTime;
				int isClicked = info.isClicked;
				int clickLimit = info.stopOnClick;

				ContentValues values = new ContentValues();
				values.put("point", point);
				values.put("intersitial_id", interstitialId);
				values.put("intersitial_show_limit", limit);
				values.put("intersitial_stop_on_click", clickLimit);
				values.put("intersitial_show_delay", displayDelay);
				values.put("intersitial_is_clicked", isClicked);
				values.put("intersitial_last_show_time", lastShowTime);
				values.put("intersitial_show_amount", showAmount);
				String[] whereArgs = new String[] { point };
				long rowNum = database.update("interstial", values,
						"point=?", whereArgs);
				row = rowNum > 0;
			}

			return row;
		}

		/**
		 * Reads only the first matching row; with none, the returned GameInfo keeps its default
		 * field values.
		 */
		public GameInfo findByPoint(String point) {
			Cursor cursor = null;
			GameInfo info = new GameInfo();
			String selection = "point=?";
			String[] selectionArgs = new String[] { point };
			cursor = database.rawQuery("select * from interstial where "
					+ selection, selectionArgs);
			if (cursor.moveToFirst()) {
				String pointId = cursor.getString(cursor
						.getColumnIndex("intersitial_id"));
				int limit = cursor.getInt(cursor
						.getColumnIndex("intersitial_show_limit"));
				int showAmount = cursor.getInt(cursor
						.getColumnIndex("intersitial_show_amount"));
				long showDelay = cursor.getLong(cursor
						.getColumnIndex("intersitial_show_delay"));
				long lastShowTime = cursor.getLong(cursor
						.getColumnIndex("intersitial_last_show_time"));
				int isClicked = cursor.getInt(cursor
						.getColumnIndex("intersitial_is_clicked"));
				int stopOnClick = cursor.getInt(cursor
						.getColumnIndex("intersitial_stop_on_click"));
				info.interstitialId = pointId;
				info.showLimit = limit;
				info.showAmount = showAmount;
				info.showDelay = showDelay;
				info.lastShowTime = lastShowTime;
				info.isClicked = isClicked;
				info.stopOnClick = stopOnClick;
			}
			cursor.close();
			return info;
		}

		/**
		 * Closes this store's previous handle first, so calling open again does not leak one.
		 */
		public void open() {
			if (database != null && database.isOpen()) {
				database.close();
			}
			database = dbHelper.getWritableDatabase();
		}

		public void close() {
			database.close();
		}
	}

	public static interface InterstitialCloseListener {
		public void onClosed(boolean isInProgress, GameInfo ginfo, boolean cancel);
	}
}

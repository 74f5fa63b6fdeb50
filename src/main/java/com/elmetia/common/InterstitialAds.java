/*
 * Links the pages to the ad layer. registerObservers passes the ad positions from the cached base
 * info to PromotionManager, now and on every 3003 notification. The other methods each take the
 * PromoteManager of one position: lists fill slots through showAdWithCallback, and
 * showInterstitial checks the strategies before a pop-up and applies them after it. startCountdown
 * delays a close control. The only state is one static observer, so registration happens once per
 * process.
 */
package com.elmetia.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.ads.PromoteManager;
import com.elmetia.ads.PromoteUnit;
import com.elmetia.ads.PromotionManager;
import com.elmetia.ads.Strategy;
import com.elmetia.context.SdkCore;
import com.elmetia.model.SdkConfig;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.util.CountdownTimer;
import com.elmetia.util.Logger;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

/**
 * What the pages do with ad positions (PromotionManager): fill a list's slots, show a position's ad
 * in a pop-up (the video pause), count down before the close button comes, release a page's
 * units. registerObservers takes the positions from each base info (notification 3003).
 */
public class InterstitialAds {
	/**
	 * Non-null once registered; the guard in registerObservers keys on it, and nothing here
	 * removes it.
	 */
	static Observer configObserver;

	/** From the SDK's start: each base info (3003) brings the ad positions ("ad_spaces"). */
	public static synchronized void registerObservers(final Context context) {
		if (configObserver != null) {
			return;
		}
		configObserver = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				loadPositions(context);
			}
		};
		NotificationCenter.addObserver(configObserver, 3003);
		// Also loads at once, since base info may already be there before any 3003 arrives.
		loadPositions(context);
	}

	static void loadPositions(Context context) {
		// With no base info there is nothing to load; the next 3003 tries again.
		if (TextUtils.isEmpty(SdkConfig.baseInfoJson)) {
			return;
		}
		try {
			PromotionManager.loadConfig(context, new JSONObject(SdkConfig.baseInfoJson).optJSONArray("ad_spaces"));
		} catch (Exception e) {
			Logger.error("Ads-ElmeTia", "ad positions", e);
		}
	}

	/**
	 * Fills the slots of the list items [offset, offset + count) with the position's units; the
	 * listener gets the slot on the main thread. Nothing happens for a missing, switched off or
	 * not ready position. A slot with units counts as a show for the position's strategies.
	 */
	public static void showAdWithCallback(final PromoteManager pm, int offset, int count, int width,
			final PromoteManager.SlotListener listener) {
		if (pm == null || !pm.switches.enabled || !pm.isPromoteEnabled()) {
			return;
		}
		// The wrapper applies strategies only for slots with units, then passes any non-null slot
		// on, so an empty slot still reaches the listener.
		pm.fillGroup(SdkCore.getCurrentContext(), offset, count, width, new PromoteManager.SlotListener() {
			@Override
			public void onSlotReady(PromoteManager.PromoteSlot slot) {
				if (slot != null && slot.hasUnits()) {
					pm.applyStrategies();
				}
				if (listener != null && slot != null) {
					listener.onSlotReady(slot);
				}
			}
		});
	}

	/** A page that showed the position's units goes: they are reset and only the first is kept. */
	public static void releaseAd(PromoteManager pm) {
		if (pm != null) {
			pm.refresh();
		}
	}

	/**
	 * Shows the position's cached unit in a pop-up under the title, when the strategies allow; false
	 * (and a load for the next time) when there is none. Clicking the ad or cancelling closes the
	 * pop-up; then the handler, if any, gets message 0.
	 */
	public static boolean showInterstitial(final PromoteManager pm, String title, boolean fullscreen,
			boolean cancelable, final Handler handler) {
		Context context = SdkCore.getCurrentContext();
		if (pm == null || context == null || !pm.checkStrategies()) {
			return false;
		}
		PromoteUnit unit = pm.getFirstUnit();
		// No unit and a unit without a view both count as nothing cached.
		View adView = unit == null ? null : unit.createView(context, null);
		if (adView == null) {
			// Preloads by the position's code so a later call can find a unit.
			PromotionManager.preload(context, pm.config.code);
			return false;
		}
		// A view can't be added under a second parent, so it is detached from any earlier one
		// first.
		if (adView.getParent() != null) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
		final Dialog dialog = fullscreen ? new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
				: new Dialog(context);
		// requestWindowFeature has to come before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		if (!TextUtils.isEmpty(title)) {
			TextView titleView = new TextView(context);
			titleView.setText(title);
			body.addView(titleView);
		}
		body.addView(adView);
		dialog.setContentView(body);
		dialog.setCancelable(cancelable);
		// A click on the ad (notification 200) closes the pop-up.
		final Observer clickObserver = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				dialog.dismiss();
			}
		};
		// The click observer is added for each pop-up and removed in the dismiss listener, so any
		// dismissal, whether by click, back or code, unregisters it.
		NotificationCenter.addObserver(clickObserver, 200);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				NotificationCenter.removeObserver(clickObserver, 200);
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			}
		});
		dialog.show();
		// The impression and the strategy update come after show, so only pop-ups that opened are
		// counted.
		unit.reportImpression();
		pm.applyStrategies();
		return true;
	}

	/**
	 * Counts the strategy's time down on the text; the close view shows when it is over. A time that
	 * is not above 0 shows the close view at once.
	 */
	public static CountdownTimer startCountdown(Strategy.DurationStrategy duration, final TextView text,
			final View close) {
		// Rounds millis up to whole seconds: 1500 gives 2, 1000 gives 1, and 0 or negative gives
		// 0.
		int seconds = Math.max(0, (duration.millis + 999) / 1000);
		if (close != null) {
			// The close view stays hidden while the count runs.
			close.setVisibility(seconds > 0 ? View.GONE : View.VISIBLE);
		}
		if (seconds == 0) {
			return null;
		}
		CountdownTimer timer = new CountdownTimer(seconds, 1);
		timer.setListener(new CountdownTimer.Listener() {
			@Override
			public void onStarted(CountdownTimer timer) {
				// Shows the full count first; each tick then shows the seconds left.
				if (text != null) text.setText(String.valueOf(seconds));
			}

			@Override
			public void onTick(CountdownTimer timer, int left) {
				if (text != null) text.setText(String.valueOf(left));
			}

			@Override
			public void onFinished(CountdownTimer timer) {
				if (text != null) text.setVisibility(View.GONE);
				if (close != null) close.setVisibility(View.VISIBLE);
			}
		});
		timer.start();
		return timer;
	}
}

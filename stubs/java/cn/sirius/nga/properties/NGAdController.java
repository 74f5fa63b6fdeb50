/*
 * Stand-in for the UC NGA ad SDK (ad service; not part of this project): only the members the game
 * calls. attach() hands the ad's controller to the listener; showing it puts a plain "ad" view on
 * the activity, and a video plays through at once (onShowAd, onCompletedAd, onCloseAd).
 */
package cn.sirius.nga.properties;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NGAdController {
	final NGAProperties properties;
	TextView view;

	NGAdController(NGAProperties properties) {
		this.properties = properties;
	}

	/** Puts the ad's plain view on the activity (at the gravity given) and tells the listener. */
	void show(int gravity) {
		if (view == null) {
			view = new TextView(properties.activity);
			view.setText("Ad (" + properties.posId + ")");
			view.setTextColor(Color.BLACK);
			view.setBackgroundColor(Color.rgb(255, 214, 102));
			view.setGravity(Gravity.CENTER);
			properties.activity.addContentView(view, new FrameLayout.LayoutParams(-1, gravity == Gravity.CENTER ? -1 : 120, gravity));
		}
		properties.listener.onShowAd();
	}

	public void closeAd() {
		if (view != null) {
			((ViewGroup) view.getParent()).removeView(view);
			view = null;
			properties.listener.onCloseAd();
		}
	}
}

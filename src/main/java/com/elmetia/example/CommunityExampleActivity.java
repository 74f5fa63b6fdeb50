/*
 * Shows what a host game does to use the community SDK: it builds a status line and a disabled
 * button in code, starts the SDK with its app key and secret, and then registers listeners. These
 * listeners enable the button on availability and show open, close, new-activity and reward events
 * as text. onResume and onPause are forwarded so the SDK follows the activity's life.
 */
package com.elmetia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.open.ElmeTia;

/**
 * Does a host game's part for the community SDK: starts it with the game's app key and secret,
 * forwards onResume/onPause, registers the listeners and opens the community with its button once
 * the SDK reports it available.
 */
public class CommunityExampleActivity extends Activity {
	public static final String APP_KEY = "example-app-key";
	public static final String APP_SECRET = "example-app-secret";

	TextView status;
	Button community;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		status.setText("community starting");
		community = new Button(this);
		community.setText("Community");
		// The button stays disabled until the availability listener reports true, so ElmeTia.show
		// is not called before the community can open.
		community.setEnabled(false);
		community.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ElmeTia.show();
			}
		});
		root.addView(status);
		root.addView(community);
		setContentView(root);

		ElmeTia.start(this, APP_KEY, APP_SECRET);
		ElmeTia.setOnAvailabilityChangedListener(new ElmeTia.OnAvailabilityChangedListener() {
			@Override
			public void onAvailabilityChanged(boolean available) {
				community.setEnabled(available);
				status.setText(available ? "community available" : "community unavailable");
			}
		});
		ElmeTia.setOnAppearListener(new ElmeTia.OnAppearListener() {
			@Override
			public void onAppear() {
				status.setText("community open");
			}
		});
		ElmeTia.setOnDisappearListener(new ElmeTia.OnDisappearListener() {
			@Override
			public void onDisappear() {
				status.setText("community closed");
			}
		});
		ElmeTia.setOnActivityStatusChangedListener(new ElmeTia.OnActivityStatusChangedListener() {
			@Override
			public void onActivityChanged(boolean hasNew) {
				// The button label marks new activity for the player.
				community.setText(hasNew ? "Community (new)" : "Community");
			}
		});
		ElmeTia.setOnDispatchRewardsListener(new ElmeTia.OnDispatchRewardsListener() {
			@Override
			public void onDispatchRewards(ElmeTia.Reward reward) {
				// Only the reward's message id and item count are shown here; handing out the
				// items is left to the game.
				status.setText("reward for message " + reward.messageId + ": " + reward.items.size() + " items");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The SDK hears of the resume after the activity has resumed, and of the pause before it
		// pauses, so the activity is active during both calls.
		ElmeTia.onResume(this);
	}

	@Override
	protected void onPause() {
		ElmeTia.onPause(this);
		super.onPause();
	}
}

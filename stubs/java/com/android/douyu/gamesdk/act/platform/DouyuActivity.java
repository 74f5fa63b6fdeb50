/*
 * Stand-in for the DouYu game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Its log-in and pay pages are DouyuActivity, which answers the game
 * through onActivityResult: log-in with a user session, a payment unpaid unless a test set
 * standin.StandIn.paid.
 */
package com.android.douyu.gamesdk.act.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import standin.StandIn;

public class DouyuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("pay".equals(getIntent().getStringExtra("page"))) {
			setResult(DouyuPlatform.PLAY_RESULT_CODE, new Intent().putExtra(DouyuPlatform.PLAY_RESULT_STATUS, StandIn.paid ? "0" : "1"));
		} else {
			setResult(RESULT_OK, new Intent().putExtra("session", StandIn.issueToken())
					.putExtra("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
		}
		finish();
	}
}

/*
 * Stand-in for the China Telecom egame user SDK (sign-in service; not part of this project): only
 * the members the game calls. Log-in answers with a user.
 */
package egame.terminal.usersdk;

import android.app.Activity;

import standin.StandIn;

public class EgameUser {

	public static void start(Activity activity, int clientId, final CallBackListener listener) {
		// Always succeeds: this stub never calls onFailed or onCancel, unlike the real sign-in,
		// which can fail or be cancelled.
		StandIn.post(() -> listener.onSuccess(StandIn.USER_ID));
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}

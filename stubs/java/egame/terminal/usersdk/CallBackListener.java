/*
 * Stand-in for the China Telecom egame user SDK (sign-in service; not part of this project): only
 * the members the game calls. Log-in answers with a user.
 */
package egame.terminal.usersdk;

public interface CallBackListener {
	void onSuccess(String telephone);

	void onFailed(int error);

	void onCancel();
}

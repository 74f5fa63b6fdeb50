/*
 * Stand-in for the UC single-game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Init succeeds, the exit page asks the player (code 10 exits), a
 * payment answers unpaid (order status 01) unless a test set standin.StandIn.paid.
 */
package cn.uc.paysdk.face.commons;

public interface SDKCallbackListener {
	void onSuccessful(int statusCode, Response response);

	void onErrorResponse(SDKError error);
}

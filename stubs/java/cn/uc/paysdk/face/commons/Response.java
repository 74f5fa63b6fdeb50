/*
 * Stand-in for the UC single-game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Init succeeds, the exit page asks the player (code 10 exits), a
 * payment answers unpaid (order status 01) unless a test set standin.StandIn.paid.
 */
package cn.uc.paysdk.face.commons;

public class Response {
	private final int type;
	private final String data;
	private String message;

	public Response(int type, String data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}

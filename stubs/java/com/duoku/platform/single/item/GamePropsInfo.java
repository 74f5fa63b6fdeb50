/*
 * Stand-in for the Baidu (Duoku) single-game SDK (sign-in and billing service; not part of this
 * project): only the members the game calls. Init and log-in answer with a user, the exit page asks
 * the player, the pay centre answers unpaid unless a test set standin.StandIn.paid.
 */
package com.duoku.platform.single.item;

public class GamePropsInfo {
	private final String propsId, price, title, userData;
	private String thirdPay;

	public GamePropsInfo(String propsId, String price, String title, String userData) {
		this.propsId = propsId;
		this.price = price;
		this.title = title;
		this.userData = userData;
	}

	public String getPropsId() {
		return propsId;
	}

	public void setThirdPay(String thirdPay) {
		this.thirdPay = thirdPay;
	}
}

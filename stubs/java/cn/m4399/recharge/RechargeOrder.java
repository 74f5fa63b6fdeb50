/*
 * Stand-in for the 4399 single-game operation SDK (billing service; not part of this project): only
 * the members the game calls. A recharge answers unpaid unless a test set standin.StandIn.paid,
 * when the goods are delivered first.
 */
package cn.m4399.recharge;

public class RechargeOrder {
	private final String orderId, je, goods;

	public RechargeOrder(String orderId, String je, String goods) {
		this.orderId = orderId;
		this.je = je;
		this.goods = goods;
	}

	public String getOrderId() { return orderId; }
	public String getJe() { return je; }
	public String getGoods() { return goods; }

	@Override
	public String toString() {
		return orderId + " " + je + " " + goods;
	}
}

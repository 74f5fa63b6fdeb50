/*
 * Holds one product's id, price, name and description; its package-private constructor means only
 * pay-package code builds it.
 */
package com.zenrezo.game.pay;

public class PayBaseInfo {
	
	public String productId = "";
	public int    price     = 0;
	public String goodsName = "200个宝石";
	public String goodsDes  = "道具描述";
	
	PayBaseInfo(String proId, int p, String gName, String gDes)
	{
		this.productId = proId;
		this.price     = p;
		this.goodsName = gName;
		this.goodsDes  = gDes;
	}
	
}

/*
 * Each channel's purchase entry point, keyed by product type.
 */
package com.zenrezo.game.pay;

/**
 * A channel's payment: buys the product type (50001..50006) and answers through
 * MyIapUtil.callBuyIAPSuccess or callBuyIAPCallBack.
 */
public interface PayInterface {
	void buyIAP(int productType);
}

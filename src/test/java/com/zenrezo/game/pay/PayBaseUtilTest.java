/*
 * Checks the payment catalogue from both directions: each product type from 50001 to 50006 gives a
 * price, and that price leads back to the type, to 50 units of in-game currency per price unit and
 * to an "iap_crystals_" product id. Unknown types and prices give null, an empty string or zero,
 * and the result JSON drops empty fields.
 */
package com.zenrezo.game.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The product catalogue that every channel's payment reads, and the result JSON they send back. */
public class PayBaseUtilTest {

    @Test
    public void catalogueAgreesWithItself() {
        // Prices are listed in type order, so index i pairs with type 50001 + i; for example i = 2
        // is type 50003 at 30, worth 1500 in currency and named "iap_crystals_30".
        int[] prices = {6, 18, 30, 68, 128, 328};
        for (int i = 0; i < prices.length; i++) {
            int type = 50001 + i;
            PayBaseInfo info = PayBaseUtil.getPayInfo(type);
            assertEquals(prices[i], info.price);
            assertEquals(String.valueOf(type), info.productId);
            assertEquals(String.valueOf(type), PayBaseUtil.getProductTypeFromPrice(info.price));
            assertEquals(50 * info.price, PayBaseUtil.getInGameCurrencyFromPrice(info.price));
            assertEquals("iap_crystals_" + info.price, PayBaseUtil.getPayProductId(type));
        }
    }

    @Test
    public void unknownProductsAndPrices() {
        assertNull(PayBaseUtil.getPayInfo(50007));
        assertEquals("", PayBaseUtil.getPayProductId(50000));
        assertNull(PayBaseUtil.getProductTypeFromPrice(7));
        assertEquals(0, PayBaseUtil.getInGameCurrencyFromPrice(7));
    }

    @Test
    public void backJsonLeavesOutEmptyValues() {
        // The null receipt and the empty transaction id are both left out of the JSON, while the
        // restore flag is always written, as 0 or 1.
        assertEquals("{\"platformRestore\":0,\"transactionIndetifier\":\"T1\"}", PayBaseUtil.makeBackJson(false, "T1", null));
        assertEquals("{\"platformRestore\":1,\"receiveData\":\"R\"}", PayBaseUtil.makeBackJson(true, "", "R"));
    }
}

/*
 * Maps the six crystal products between type codes 50001 to 50006, prices, crystal counts and
 * product id strings using parallel switch tables, and reports successful payments to TalkingData.
 * The tables must stay in step: a new product needs matching cases in getPayInfo,
 * getProductTypeFromPrice, getInGameCurrencyFromPrice and getPayProductId. makeBackJson packs a
 * restore flag, a transaction id and receive data into a JSON string.
 */
package com.zenrezo.game.pay;

import com.alibaba.fastjson.JSON;
import com.zenrezo.game.tools.KeyUtil;
import com.tendcloud.appcpa.TalkingDataAppCpa;

import java.util.HashMap;
import java.util.Map;

public class PayBaseUtil {
	
	/**
	 * 得到商品各类信息，未知类型返回null
	 * @param productType
	 * @return
	 */
	public static PayBaseInfo getPayInfo(int productType) {
		PayBaseInfo payInfo=null;
		String productId="";
		int    price=6;
		String goodsName="200个宝石";
		String goodsDes="道具描述";
		switch (productType) {
		case 50001:
			// productId here is the type code as text, so 50001 gives "50001"; the iap_ string
			// comes from getPayProductId instead.
			productId=String.valueOf(50001);
			price=6;
			goodsName="小堆水晶";
			goodsDes="获得300水晶";
			break;
		case 50002:
			productId=String.valueOf(50002);
			price=18;
			goodsName="小盒水晶";
			goodsDes="获得900水晶";
			break;
		case 50003:
			productId=String.valueOf(50003);
			price=30;
			goodsName="小袋水晶";
			goodsDes="获得1500水晶";
			break;
		case 50004:
			productId=String.valueOf(50004);
			price=68;
			goodsName="大袋水晶";
			goodsDes="获得3400水晶";
			break;
		case 50005:
			productId=String.valueOf(50005);
			price=128;
			goodsName="小箱水晶";
			goodsDes="获得6400水晶";
			break;
		case 50006:
			productId=String.valueOf(50006);
			price=328;
			goodsName="大箱水晶";
			goodsDes="获得16400水晶";
			break;
		default:
			// Unknown types yield null, which callers must check for, as handleSuccessNotify does.
			return null;
		}
		payInfo=new PayBaseInfo(productId, price, goodsName, goodsDes);
		return payInfo;
	}

	/**
	 * 根据价格获得商品类型
	 * @param price
	 * @return
	 */
	public static String getProductTypeFromPrice(int price){
		// This is the inverse of the price column in getPayInfo: 68 gives "50004", and any other
		// price, 0 included, gives null.
		String productType = null;
		switch (price) {
		case 6:
			productType = String.valueOf(50001);
			break;
		case 18:
			productType = String.valueOf(50002);
			break;
		case 30:
			productType = String.valueOf(50003);
			break;
		case 68:
			productType = String.valueOf(50004);
			break;
		case 128:
			productType = String.valueOf(50005);
			break;
		case 328:
			productType = String.valueOf(50006);
			break;
		default:
			break;
		}
	
		return productType;
	}

	/**
	 * 获得商品对应的水晶个数
	 * @param price
	 * @return
	 */
	public static int getInGameCurrencyFromPrice(int price){
		// Every listed price gives 50 crystals per unit (68 gives 3400, 328 gives 16400), and an
		// unknown price gives 0 rather than an error.
		int currency = 0;
		switch (price) {
		case 6:
			currency = 300;
			break;
		case 18:
			currency = 900;
			break;
		case 30:
			currency = 1500;
			break;
		case 68:
			currency = 3400;
			break;
		case 128:
			currency = 6400;
			break;
		case 328:
			currency = 16400;
			break;
		default:
			break;
		}

		return currency;
	}
	
	/**
	 * 根据type获得商品id
	 * @param mPayProductType
	 * @return
	 */
	public static String getPayProductId(int mPayProductType) {
		// The suffix is the price, so 50004 gives "iap_crystals_68"; unknown types give an empty
		// string, not null, unlike the other lookups.
		String productId = "";
		switch (mPayProductType) {
		case 50001:
			productId="iap_crystals_6";
			break;
		case 50002:
			productId="iap_crystals_18";
			break;
		case 50003:
			productId="iap_crystals_30";
			break;
		case 50004:
			productId="iap_crystals_68";
			break;
		case 50005:
			productId="iap_crystals_128";
			break;
		case 50006:
			productId="iap_crystals_328";
			break;
		default:
			break;
		}
		return productId;
	}
	
	/**
	 * 发送支付成功的通知给TalkingData,支付价格(单位:分)，币种，支付方式，
	 * @param wayType
	 * @param productType
	 */
	public static void handleSuccessNotify(String wayType, int productType, String transactionId) {
		// An unknown productType still reports the payment, with amount 0.
		String userId = KeyUtil.getKtUserId();
		int amount=0;
		PayBaseInfo payBaseInfo = getPayInfo(productType);
		if (payBaseInfo != null) {
			amount=payBaseInfo.price;
		}
		System.out.println(wayType+" buySuccessNotify  productType="+productType+" transactionId="+transactionId+"  amount="+amount);
		String currencyType="CNY";
		// The price is multiplied by 100 to give fen, so 68 is sent as 6800, with the currency
		// fixed to CNY.
		TalkingDataAppCpa.onPay(userId, transactionId, amount * 100, currencyType, wayType);
	}

	/**
	 * 根据参数组成字符串*
	 * */
	public static String makeBackJson(boolean platformRestore,String transactionIndetifier,String receiveData){
		Map<String,Object> map = new HashMap<String,Object>();
		// The flag is stored as the number 1 or 0, not as a JSON boolean.
		map.put("platformRestore", platformRestore?1:0);

		// A null or empty string leaves its key out entirely; for example, (true, null, "") gives
		// {"platformRestore":1}.
		if(receiveData!=null&&!receiveData.equals(""))
			map.put("receiveData", receiveData);

		if(transactionIndetifier!=null&&!transactionIndetifier.equals(""))
			map.put("transactionIndetifier", transactionIndetifier);


		String back = JSON.toJSONString(map);
		return back;
	}
}

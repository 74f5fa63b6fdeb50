/*
 * Holds compile-time string constants: one app-id value per distribution channel and six in-app
 * purchase product IDs. Because they are static final literals, Java inlines them into every class
 * that reads them, so changing a value needs those classes recompiled too.
 */
package com.zenrezo.game.util;

public class Constants {
	/**
	 * Names follow WX_APP_ID_ plus a channel tag; adding a channel means adding a field here under
	 * that pattern.
	 */
	public static final String WX_APP_ID_GUAIMAO = "";
	public static final String WX_APP_ID_KUPAI = "YOUR_WX_APP_ID_KUPAI";
	public static final String WX_APP_ID_BAIDU = "YOUR_WX_APP_ID_BAIDU";
	public static final String WX_APP_ID_360 = "YOUR_WX_APP_ID_360";
	public static final String WX_APP_ID_4399 = "YOUR_WX_APP_ID_4399";
	public static final String WX_APP_ID_UC = "YOUR_WX_APP_ID_UC";
	public static final String WX_APP_ID_PRITATIX = "";
	public static final String WX_APP_ID_PPTV = "";
	public static final String WX_APP_ID_XINLANG = "";
	public static final String WX_APP_ID_AIQIYI = "";
	public static final String WX_APP_ID_HUAWEI = "";
	public static final String WX_APP_ID_OGP = "";
	public static final String WX_APP_ID_LIANXIANG = "";
	public static final String WX_APP_ID_MEIZU = "";

	public static final String WX_APP_ID_ANZHI = "";
	public static final String WX_APP_ID_DIANXIN = "";
	public static final String WX_APP_ID_QIK = "";
	public static final String WX_APP_ID_SOUGOU = "";
	public static final String WX_APP_ID_YUEYOU = "";
	public static final String WX_APP_ID_DOUYU = "";
	public static final String WX_APP_ID_TT = "";
	public static final String WX_APP_ID_NUBIA = "";
	public static final String WX_APP_ID_GUOPAN = "";
	public static final String WX_APP_ID_VIVO = "";

	public static final String WX_APP_ID_XIAOMI = "YOUR_WX_APP_ID_XIAOMI";
	public static final String WX_APP_ID_QIANBAO = "YOUR_WX_APP_ID_QIANBAO";
	public static final String WX_APP_ID_JINLI = "YOUR_WX_APP_ID_JINLI";
	public static final String WX_APP_ID_DANGYUE = "YOUR_WX_APP_ID_DANGYUE";
	public static final String WX_APP_ID_WANDOUJIA = "YOUR_WX_APP_ID_WANDOUJIA";
	public static final String WX_APP_ID_MUZHIWAN = "YOUR_WX_APP_ID_MUZHIWAN";
	

	/**
	 * Numbered 1 to 6 in the same order as their numeric suffixes rise, from 6 to 328; the suffix
	 * is part of the id string itself.
	 */
	public static final String GP_IAP_PRODUCT_ID1 = "iap_crystals_6";
	public static final String GP_IAP_PRODUCT_ID2 = "iap_crystals_18";
	public static final String GP_IAP_PRODUCT_ID3 = "iap_crystals_30";
	public static final String GP_IAP_PRODUCT_ID4 = "iap_crystals_68";
	public static final String GP_IAP_PRODUCT_ID5 = "iap_crystals_128";
	public static final String GP_IAP_PRODUCT_ID6 = "iap_crystals_328";

}

/*
 * Holds the two build switches that AppActivity reads in every lifecycle callback to choose which
 * SDKs it drives.
 */
package org.cocos2dx.cpp;

/**
 * Which build of the game this is: the target market and the store channel whose SDK it uses.
 * Not final, so that a test can switch the build.
 */
public class CaveConfig {

	public enum CaveTarget {
		CN, GLOBAL
	}

	public enum CaveChannel {
		CHANNEL_PRITATIX, CHANNEL_QIANBAO, CHANNEL_TAPTAP, CHANNEL_TENCENT, CHANNEL_TENCENTCARNIVAL,
		CHANNEL_360, CHANNEL_UC, CHANNEL_BAIDU, CHANNEL_DANGYUE, CHANNEL_XIAOMI, CHANNEL_MUZHIWAN,
		CHANNEL_HUAWEI, CHANNEL_KUPAI, CHANNEL_4399, CHANNEL_JINLI, CHANNEL_OPPO, CHANNEL_WANDOUJIA,
		CHANNEL_PPTV, CHANNEL_AIQIYI, CHANNEL_LIANXIANG, CHANNEL_VIVO, CHANNEL_MEIZU, CHANNEL_ANZHI,
		CHANNEL_XINLANG, CHANNEL_SOUGOU, CHANNEL_NUBIA, CHANNEL_DOUYU, CHANNEL_GUOPAN, CHANNEL_YUEYOU,
		CHANNEL_GUAIMAO, CHANNEL_TT, CHANNEL_DIANXIN
	}

	// The CN build hands log-in and payment to the Pritatix aggregator SDK (MyIapUtil.JNI_buyIAP).
	public static CaveTarget CAVE_TARGET = CaveTarget.CN;
	/**
	 * With these defaults, AppActivity starts the Pritatix SDK and, because the target is CN, also
	 * runs its CN switches, which have no Pritatix case and fall to default.
	 */
	public static CaveChannel CAVE_CHANNEL = CaveChannel.CHANNEL_PRITATIX;
}

/*
 * Wraps a result flag and a data map as JSON and hands it to the native callback, always on the GL
 * thread.
 */
package com.zenrezo.game.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Reports the end of a rewarded video (AppLovin or Chartboost) to the native game, on the GL
 * thread, as json {"result": bool, "json": "<data as json>"} like AVCloudManager's callbacks.
 */
public class RewardVideoUtil {

	public static native void callbackResult(final String resultJson);

	public static void makeNativeCallbackCall(final boolean result, final Map<String, Object> data) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("result", result);
				// The data map is nested as a JSON string, and null data becomes "". For example,
				// true with {"a":1} gives result true and json "{\"a\":1}".
				map.put("json", data != null ? JSON.toJSONString(data) : "");
				callbackResult(JSON.toJSONString(map));
			}
		});
	}
}

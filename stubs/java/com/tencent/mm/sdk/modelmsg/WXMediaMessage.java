/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), outside code that can't be had here. It
 * plays the WeChat app: a sent request is recorded (WXApi.sent) and answered as WeChat answers, by
 * starting the app's <package>.wxapi.WXEntryActivity with the response.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}

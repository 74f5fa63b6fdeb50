/*
 * Parses a reward response into reward items plus msgId, signature and redeemCode, using the same
 * reflective item rebuild as the other paginators. verifySignature must run after fromJSON, since
 * it reads the parsed items and signature.
 */
package com.elmetia.pagination;

import com.elmetia.context.SdkCore;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.open.KTRewardItem;
import com.elmetia.util.Logger;
import com.elmetia.util.Md5Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRewardsPagination extends Paginator {
	public String msgId;
	public String signature;
	public String redeemCode;

	public GameRewardsPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}

	@Override
	public void fromJSON(JSONObject json, String rawData) {
		super.fromJSON(json, rawData);

		// optString gives an empty string for a missing key, so these three fields are never null
		// after parsing.
		msgId = json.optString("msg_id");
		signature = json.optString("signature");
		redeemCode = json.optString("redeem_code");

		JSONArray jsonList = json.optJSONArray(listKey);
		int count = (jsonList == null ? 0 : jsonList.length());
		items = new ArrayList<JsonParsable>();
		for (int i = 0; i < count; i++) {
			if (itemClass != null && JsonParsable.class.isAssignableFrom(itemClass)) {
				try {
					JsonParsable obj = (JsonParsable) itemClass.newInstance();
					obj.fromJSON(jsonList.optJSONObject(i), rawData);
					items.add(obj);
				} catch (InstantiationException e) {
					Logger.error("KTGameRewardsPagination", "", e);
				} catch (IllegalAccessException e) {
					Logger.error("KTGameRewardsPagination", "", e);
				}
			}
		}
	}

	// Signature is md5(signatureKey + msgId + "type=value" pairs joined by url-encoded '&')
	public boolean verifySignature(String msgId) {
		String str = "";
		boolean isFirst = true;
		for (JsonParsable obj : getItems()) {
			// Items are joined in the order they were parsed. For example, items (type 1, value 5)
			// and (type 2, value 10) build 1%3D5%262%3D10.
			str += (isFirst ? "" : "%26") + ((KTRewardItem) obj).getTypeId() + "%3D" + ((KTRewardItem) obj).getValue();
			isFirst = false;
		}
		// The prefix is the msgId argument, not the msgId field parsed from the response.
		str = msgId + str;
		String sign = Md5Utils.md5(SdkCore.getSignature() + str);
		// The comparison ignores case, so the stored signature matches in either letter case.
		return sign.equalsIgnoreCase(signature);
	}
}

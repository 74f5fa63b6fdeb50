/*
 * Keeps one shared holder for incoming push messages and sorts them by alertLevel into a strong
 * list, a queue and a single interstitial slot. push sorts a batch, puts it at the front, saves
 * the interstitial slot through save, and updates NotificationManager flags 64 and 128. remove and
 * clearByType shrink the queue and recompute flag 64. load reads back the preference entry that
 * save writes, and both do nothing unless FeatureFlags.sdkEnabled is on. state is 0 until the
 * first push, is then fixed to 1 or 2, and clearByType(1) moves it to 3.
 */
package com.elmetia.notice;

import android.content.SharedPreferences;

import com.elmetia.context.FeatureFlags;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.SdkCore;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.PushMessage;
import com.elmetia.util.Logger;
import com.elmetia.util.Persistence;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeArrayStack {
	public ArrayList<JsonParsable> interstitialNotices = new ArrayList<JsonParsable>();
	public ArrayList<JsonParsable> noticeQueue = new ArrayList<JsonParsable>();
	ArrayList<JsonParsable> strongNotices = new ArrayList<JsonParsable>();
	ArrayList<String> noticeIds = new ArrayList<String>();
	public boolean hasPendingNotice = false;
	/**
	 * While state is 1, flag 64 stays true even with an empty queue, because every recompute ORs
	 * state == 1 with a non-empty queue.
	 */
	public int state = 0;
	static NoticeArrayStack instance;

	/**
	 * Creates the shared instance on first call; all the lists live in it, in a static field, for
	 * as long as the class stays loaded.
	 */
	public static NoticeArrayStack getInstance() {
		if (instance == null) {
			instance = new NoticeArrayStack();
		}
		return instance;
	}

	/**
	 * A null batch is ignored entirely, leaving state and flags untouched. Every id goes into
	 * noticeIds whatever its level. Levels other than 0, 1 and 3 are otherwise dropped, and level
	 * 3 is also dropped when sdkEnabled is off. Each element must be a PushMessage or the cast
	 * throws.
	 */
	public void push(ArrayList<JsonParsable> notices) {
		if (notices != null) {
			if (state == 0) {
				state = NotificationManager.isFlagEnabled(64) ? 1 : 2;
			}
			ArrayList<JsonParsable> queueNotices = new ArrayList<JsonParsable>();
			ArrayList<JsonParsable> kingNotices = new ArrayList<JsonParsable>();
			boolean hasStrongNotice = false;
			for (JsonParsable notice : notices) {
				PushMessage pushMessage = (PushMessage) notice;
				noticeIds.add(pushMessage.msgId);
				switch (pushMessage.alertLevel) {
				case 0:
					strongNotices.add(notice);
					hasStrongNotice = true;
					break;
				case 1:
					queueNotices.add(notice);
					break;
				case 3:
					if(FeatureFlags.sdkEnabled){
						kingNotices.add(notice);
					}
					break;
				}
			}

			if (!queueNotices.isEmpty()) {
				// Prepending puts the newest batch in front, in its incoming order: queue [A] plus
				// batch [B, C] gives [B, C, A].
				noticeQueue.addAll(0, queueNotices);
			}
			
			if(FeatureFlags.sdkEnabled && !kingNotices.isEmpty()){
				interstitialNotices.addAll(0, kingNotices);
				// Keep only the newest interstitial notice
				int n = interstitialNotices.size() - 1;
				for (int i = 0; i < n; i++) {
					interstitialNotices.remove(interstitialNotices.size() - 1);
				}
			}
			// Runs on every non-null push, even when only the queue changed, and rewrites the
			// stored interstitial entry each time.
			save();
			if (hasStrongNotice) {
				// Flag 128 is only ever set to true in this class and is never cleared here.
				NotificationManager.setFlag(128, true);
			}
			NotificationManager.setFlag(64, (state == 1 || !noticeQueue.isEmpty()));
		}
	}

	/**
	 * Stores the interstitial list under kt_strong_notice_info as an object with an
	 * interstitial_notifications array, or removes the key when the list is empty. If building the
	 * JSON throws, the error is logged and the editor is still committed without a new value.
	 */
	public void save() {
		if(FeatureFlags.sdkEnabled){
			SharedPreferences.Editor editor = Persistence.getEditor(SdkCore.getCurrentContext());
			if (interstitialNotices.isEmpty()) {
				editor.remove("kt_strong_notice_info");
			} else {
				try {
					JSONObject json = new JSONObject();
					JSONArray array = new JSONArray();
					for (JsonParsable object : interstitialNotices) {
						JSONObject jsonItem = ((PushMessage) object).toJson();
						array.put(jsonItem);
					}
					json.put("interstitial_notifications", array);
					editor.putString("kt_strong_notice_info", json.toString());
				} catch (Exception e) {
					Logger.error("KTNoticeArrayStack", "", e);
				}
	
			}
			Persistence.commitAsync(editor);
		}
		
	}

	/**
	 * Appends to interstitialNotices without clearing it first. A stored object with no
	 * interstitial_notifications array makes array null; the resulting exception is caught and
	 * logged. Notices added before a failure stay in the list.
	 */
	public void load() {
		if(FeatureFlags.sdkEnabled){
			SharedPreferences sp = Persistence.getPreferences(SdkCore.getCurrentContext());
			String raw = sp.getString("kt_strong_notice_info", null);
			if (raw != null) {
				try {
					JSONObject rawData = new JSONObject(raw);
					JSONArray array = rawData.optJSONArray("interstitial_notifications");
					int n = array.length();
					for (int i = 0; i < n; i++) {
						PushMessage notice = new PushMessage();
						JSONObject item = array.optJSONObject(i);
						notice.fromJSON(item, null);
						interstitialNotices.add(notice);
					}
				} catch (Exception e) {
					Logger.error("KTNoticeArrayStack", "", e);
				}
	
			}
		}
	}

	/**
	 * Only level-1 notices live in noticeQueue, so other levels are ignored. Removal matches by
	 * equals, and flag 64 is recomputed the same way push does it.
	 */
	public void remove(JsonParsable notice) {
		if (notice != null && (((PushMessage) notice).alertLevel == 1)) {
			noticeQueue.remove(notice);
			NotificationManager.setFlag(64, (state == 1 || !noticeQueue.isEmpty()));
		}
	}
	
	/**
	 * Only type 1 has an effect. It empties the queue, sets state 3, which later pushes keep
	 * because push reassigns state only while it is 0, and turns flag 64 off.
	 */
	public void clearByType(int type) {
		switch (type) {
		case 1:
			noticeQueue.clear();
			state = 3;
			NotificationManager.setFlag(64, false);
			break;

		default:
			break;
		}
	}

}

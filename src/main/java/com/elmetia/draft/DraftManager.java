/*
 * Keeps the in-memory draft list, most recently saved first, and mirrors it to the private file
 * "elmetia_drafts". Every save rewrites the whole file on the work executor from a snapshot: a
 * version int, a count, then one UTF string of JSON per draft. pendingDrafts gains each draft
 * whose id was not yet listed and drives flag 512 through updatePendingState. A static observer
 * saves on notification 3000 and can clear the pending list on 3007.
 */
package com.elmetia.draft;

import android.content.Context;
import android.os.Handler;

import com.elmetia.common.AppUtils;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.SdkCore;
import com.elmetia.model.TopicInfo;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DraftManager {
	public static List<Draft>	drafts	= Collections.synchronizedList(new ArrayList<Draft>());
	public static List<Draft>	pendingDrafts	= Collections.synchronizedList(new ArrayList<Draft>());

	public static List<Draft> getDrafts() {
		return drafts;
	}

	public static void loadDrafts(final Context context, final Handler handler) {
		AppUtils.getWorkExecutor().execute(new Runnable() {
			@Override
			public void run() {
				drafts = readDrafts(context);
				if (handler != null) {
					// The handler receives the shared list itself as the message object, under
					// what 99000.
					handler.obtainMessage(99000, drafts).sendToTarget();
				}
			}
		});
	}

	public static synchronized List<Draft> readDrafts(Context context) {
		try {
			drafts.clear();
			DataInputStream dis = new DataInputStream(context.openFileInput("elmetia_drafts"));
			// Only version 1 is read, so any other version yields an empty list; a missing file or
			// bad record is logged and keeps the drafts read so far.
			int version = dis.readInt();
			if (version == 1) {
				int countDrafts = dis.readInt();
				for (int i = 0; i < countDrafts; ++i) {
					Draft draft = new Draft();
					draft.fromJSON(null, dis.readUTF());
					drafts.add(draft);
				}
			}
			dis.close();
		} catch (Exception e) {
			Logger.error("KTDraftManager", "", e);
		}
		return drafts;
	}

	public static synchronized void saveDrafts(final Context context) {
		if (context != null) {
			AppUtils.getWorkExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						final List<Draft> snapshot = new ArrayList<Draft>(drafts);
						for (Draft draft : snapshot) {
							// Images are prepared before the file is opened, so a failure here
							// leaves the previous file as it was.
							draft.prepareImages();
						}
						final int VERSION_DRAFT = 1;
						DataOutputStream dos = new DataOutputStream(context.openFileOutput("elmetia_drafts", Context.MODE_PRIVATE));
						dos.writeInt(VERSION_DRAFT);
						dos.writeInt(snapshot.size());
						for (Draft draft : snapshot) {
							dos.writeUTF(draft.toJSON());
						}
						dos.flush();
						dos.close();
					} catch (Exception e) {
						Logger.error("KTDraftManager", "", e);
					}
				}
			});
		}
	}

	public static synchronized void removeDraft(Context context, long draftId) {
		Draft matched = null;
		for (Draft draft : drafts) {
			if (draft.draftId == draftId) {
				matched = draft;
				break;
			}
		}
		if (matched != null) {
			drafts.remove(matched);
			saveDrafts(context);
		}
	}

	/**
	 * A new draft is empty, so saveDraft sends it to removeDraft; it joins drafts only when a
	 * later saveDraft sees a title, content or an image.
	 */
	public static synchronized Draft createDraft(Context context) {
		Draft draft = new Draft();
		draft.type = 0;
		saveDraft(context, draft);
		return draft;
	}

	/**
	 * Like createDraft but type 1; originalTopic alone does not make the draft non-empty.
	 */
	public static synchronized Draft createTopicDraft(Context context, TopicInfo topic) {
		Draft draft = new Draft();
		draft.type = 1;
		draft.originalTopic = topic;
		saveDraft(context, draft);
		return draft;
	}

	/**
	 * An empty draft is removed by id instead of stored. Otherwise this instance is taken out if
	 * listed and reinserted at index 0, keeping the list in save order. An id not yet listed is
	 * also added to pendingDrafts.
	 */
	public static synchronized void saveDraft(Context context, Draft draft) {
		if (draft != null) {
			if (!draft.isEmpty()) {
				boolean isModifying = false;
				for (Draft cachedDraft : drafts) {
					if (cachedDraft.draftId == draft.draftId) {
						isModifying = true;
						break;
					}
				}
				if (isModifying) {
					drafts.remove(draft);
				}else{
					pendingDrafts.add(draft);
				}
				drafts.add(0, draft);
				saveDrafts(context);
			} else {
				DraftManager.removeDraft(context, draft.draftId);
			}
			updatePendingState(true);
		}
	}

	static {
		// Registered once, at class initialization, and inert while FeatureFlags.communityEnabled
		// is false.
		Observer draftNotifier = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (FeatureFlags.communityEnabled && data != null && (data instanceof Notification)) {
					Notification notification = (Notification) data;
					if (notification.matchesId(3000)) {
						Context context = SdkCore.getCurrentContext();
						DraftManager.saveDrafts(context);
					} else if (notification.matchesId(3017)) {
						// nothing to do for this notification
					} else if (notification.matchesId(3007)) {
						int state = notification.firstInt;
						int code = notification.secondInt;
						if (state == 512) {
							if (code <= 0) {
								// Only a 3007 whose firstInt is 512 and whose secondInt is zero or
								// less empties the pending list.
								pendingDrafts.clear();
							}
						}
					}

				}
			}

		};

		NotificationCenter.addObserver(draftNotifier, 3000);
		NotificationCenter.addObserver(draftNotifier, 3017);
		NotificationCenter.addObserver(draftNotifier, 3007);
	}
	
	/**
	 * With stop true only pending drafts with status 0 count; with stop false any pending draft
	 * does. The first match sets flag 512 and returns true, else the flag is cleared; statuses [2,
	 * 0] with stop true return true at the second draft.
	 */
	public static boolean updatePendingState(boolean stop){
		boolean hasPending=false;
		for(Draft draft:pendingDrafts){
			if (!stop || (stop && draft.status == 0)) {
			    hasPending=true;
				NotificationManager.setFlag(512, true);
				return hasPending;
			}
		}
		NotificationManager.setFlag(512, false);
		return hasPending;
	}
}

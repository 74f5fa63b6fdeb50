/*
 * Polling task that asks MessageApi for messages newer than the last id it stored, then raises
 * status flag 1 and broadcasts the page when anything arrived. It runs as a lazily created
 * singleton that NotificationManager.init places in its listener list, and it reports ready only
 * while feature bit 8192 is on.
 */
package com.elmetia.context;

import android.content.SharedPreferences;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.ui.api.MessageApi;
import com.elmetia.pagination.GameInformPagination;
import com.elmetia.model.MessageAction;
import com.elmetia.model.PushMessage;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTError;
import com.elmetia.util.Logger;
import com.elmetia.util.Persistence;

public class NotificationPuller extends PollingTask {
	public static NotificationPuller instance;
	public static NotificationPuller getInstance()
	{
		// Lazy creation is not synchronized, and the tag is set only when the instance is first
		// created.
		if(null==instance)
		{
			instance = new NotificationPuller();
            instance.tag = "Notification Puller";
		}
		return instance;
	}
	@Override
	public void doQuery()
	{
		SharedPreferences preferences = Persistence.getPreferences(SdkCore.getCurrentContext());
        // Starts from "0" until a pull returns another id.
        final String lastMsgId = preferences.getString("kt_query_last_msgid", "0");
        MessageApi.queryLatestMessages(lastMsgId, new RequestListenerAdapter(){
			@Override
			public void onResult(Request request, boolean success, Object result,
					Object error) {
				// The next query is scheduled before the result is handled, so it is already
				// scheduled even if handling the result throws.
				scheduleNext();
				onPullResult(success, result, error);
			}
        });
	}
	public void onPullResult(boolean success, Object result, Object error)
	{
		if(success)
		{
			GameInformPagination pagination = ((GameInformPagination)result);
            /** 本次拉取消息回来后，重新设置最新的消息ID. */
            String lastMsgId = pagination.lastMsgId;
            final SharedPreferences.Editor editor = Persistence.getEditor(SdkCore.getCurrentContext());
            // An id of "0" keeps the previously stored id.
            if(!"0".equals(lastMsgId))
            {
                editor.putString("kt_query_last_msgid", lastMsgId);
            }
            Persistence.commitAsync(editor);

            if(pagination.getItems().size()>0)
            {
            	// Setting bit 1 also raises its group bit 2048 through NotificationManager's flag
            	// tree.
            	NotificationManager.setFlag(1, true);
        		Notification notification = new Notification(3008);
        		notification.firstObject = pagination;
        		NotificationCenter.postNotification(notification);
            }
            // Only the first item with actionType 1 triggers MessageAction.execute(); later ones
            // are skipped.
            for(int i = 0; i < pagination.getItems().size(); i++)
            {
            	if(((PushMessage)pagination.getItems().get(i)).actionType==1)
            	{
            		MessageAction.execute();
            		break;
            	}
            }
		}
		else
		{
			// On failure, error is cast to KTError and only its code is logged.
			KTError ktError = ((KTError)error);
            Logger.debug(tag, "postGetGameInform failed, errorCode = "+ktError.code);
		}
	}
	@Override
	public boolean isReady()
	{
		return FeatureFlags2.isEnabled(8192L);
	}
}

/*
 * Runs the message-centre requests for the signed-in user and keeps read state per message type in
 * shared preferences. fetchMessageList asks for the messages of the stored types and passes them
 * to Dorrevik.setAllMsgToHint. It then broadcasts ACTION_BROADCAST_MESSAGE, which any registered
 * MessageReceiver turns into an onRefresh call. checkMessageRead saves a message's type and status
 * once the server answers, and syncMessageStatus later clears the unread flag of messages whose
 * status matches it. Each request method returns at once when Util.getUserTO gives null, and
 * request errors are ignored.
 */
package com.dorrevik.fragment.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.Dorrevik;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.CenterMessageListTO;
import com.dorrevik.data.to.CenterMessageTO;
import com.dorrevik.data.to.CheckReadMessageTO;
import com.dorrevik.data.to.MsgTypeTo;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.util.AccountIdHelper;
import com.dorrevik.util.Util;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class MessageManager {
	public static final String ACTION_BROADCAST_MESSAGE = "com.dorrevik.sdk.BROADCAST_MESSAGE";

	/**
	 * Sends a POST (Volley method 1) whose response goes to ReportReadListener; failures are
	 * dropped. A msgId of 113 returns before any request is built.
	 */
	public static void reportMessageRead(final Context context, long msgId) {
		UserTO userTO = Util.getUserTO(context);
		if (userTO == null) {
			return;
		}
		if (msgId == 113) {
			return;
		}
		Uri uri = UrlBuilder.buildReportReadUrl(context,
				userTO.getUserId(), msgId, userTO.getToken());

		StringRequest request = new StringRequest(1,
				uri.toString(), new ReportReadListener(context),
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		RequestDispatcher.enqueue(context, request);
	}

	/**
	 * Sends a GET for centerMessage's read state. Nothing is saved when the request fails, and
	 * only with notifyChange true does success go on to fetchMessageList and so to a refresh
	 * broadcast.
	 */
	public static void checkMessageRead(final Context context, final CenterMessageTO centerMessage,
			final boolean notifyChange) {
		UserTO userTO = Util.getUserTO(context);
		if (userTO == null) {
			return;
		}
		Uri uri = UrlBuilder.buildCheckReadUrl(context, userTO.getUserId(), userTO.getToken(),
				centerMessage.getId(), centerMessage.getTag(), userTO.getToken());
		JsonRequest<CheckReadMessageTO> jsonRequest = new JsonRequest<CheckReadMessageTO>(
				0, uri.toString(), new Response.Listener<CheckReadMessageTO>() {
					@Override
					public void onResponse(CheckReadMessageTO response) {
						// Remembers the status that was read, so syncMessageStatus treats this type's
						// message with that status as read.
						saveMessageStatus(context, centerMessage.getType(), centerMessage.getStatus());
						fetchMessages();
					}

					private void fetchMessages() {
						if (notifyChange) {
							MessageManager.fetchMessageList(context);
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, null, CheckReadMessageTO.class);
		RequestDispatcher.enqueue(context, jsonRequest);
	}

	public static void fetchMessageList(final Context context) {
		UserTO userTO = Util.getUserTO(context);
		if (userTO == null) {
			return;
		}
		// The TypeToken keeps the generic List<MsgTypeTo> type so Util.getObject can rebuild the
		// stored list; a missing entry is treated as an empty list.
		Type type = new TypeToken<List<MsgTypeTo>>() {
		}.getType();
		List<MsgTypeTo> types = (List<MsgTypeTo>) Util.getObject(context,
				"dj_KEY_MSG_TYPES", type);
		if (types == null) {
			types = new ArrayList<MsgTypeTo>();
		}
		// Joins the stored types into a comma list: types 3 and 7 give "3,7," and the trailing
		// comma is cut below to "3,7". With no stored types the parameter stays empty.
		String array = "";
		if (types.size() != 0) {
			for (int i = 0; i < types.size(); i++) {
				array += types.get(i).getType() + ",";
			}
		}

		array = (array.length() > 0) ? array.substring(0, array.length() - 1)
				: array;

		String url = UrlBuilder.buildMessageListUrl(context, userTO.getUserId(), array);
		JsonRequest<CenterMessageListTO> jsonRequest = new JsonRequest<CenterMessageListTO>(
				0, url,
				new Response.Listener<CenterMessageListTO>() {
					@Override
					public void onResponse(CenterMessageListTO response) {
						showHints(response);
					}

					// Only response code 2000 replaces the hint messages and broadcasts; any other
					// code leaves things as they were.
					private void showHints(CenterMessageListTO response) {
						if (response.getCode() == 2000) {
							List<CenterMessageTO> hintMessages = response.getMessages();
							Dorrevik.getInstance().setAllMsgToHint(
									hintMessages, false);
							// The member centre's badge follows the new count.
							MessageReceiver.sendBroadcast(context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, null, CenterMessageListTO.class);
		RequestDispatcher.enqueue(context, jsonRequest);
	}

	/**
	 * Returns a new list in input order without the messages whose type has its
	 * dj_KEY_SETTING_PREFIX_ setting switched off. A type with no saved setting counts as enabled,
	 * and the input list is left unchanged.
	 */
	public static List<CenterMessageTO> filterEnabledMessages(Context context,
			List<CenterMessageTO> list) {
		ArrayList<CenterMessageTO> arrayList = new ArrayList<CenterMessageTO>();
		for (int i = 0; i < list.size(); i++) {
			if (Util.getFromSharedPreferences(context,
					"dj_KEY_SETTING_PREFIX_" + list.get(i).getType(), true)) {
				arrayList.add(list.get(i));
			}
		}
		return arrayList;
	}

	/**
	 * Changes the given list in place and returns it. A type-8888 message is removed when its time
	 * is at or before the value saved under dj_MESSAGE_SP_KEY plus its id, which is 0 when unset.
	 * Every message, removed or not, also goes through syncMessageStatus.
	 */
	public static List<CenterMessageTO> removeReadMessages(Context context,
			List<CenterMessageTO> list) {
		List<CenterMessageTO> listToRemove = new ArrayList<CenterMessageTO>();
		for (int i = 0; i < list.size(); i++) {
			CenterMessageTO messageTO = list.get(i);
			
			if (list.get(i).getType() == 8888L) {
				long cancelTime = Util.getFromSharedPreferences(
						"dj_MESSAGE_SP_KEY" + messageTO.getId(), context, 0L);
				if (messageTO.getTime() <= cancelTime) {
					listToRemove.add(messageTO);
				}
			}
			syncMessageStatus(context, messageTO);
		}

		// Removal waits until after the loop, because removing inside the index loop would skip
		// the element that follows.
		list.removeAll(listToRemove);
		return list;
	}
	
	/**
	 * Clears the unread flag only when it holds something other than empty or "0" and the status
	 * saved for this type and account equals the message's status, ignoring case. An empty status
	 * never matches.
	 */
	public static void syncMessageStatus(Context context, CenterMessageTO messageTO) {
		if (TextUtils.isEmpty(messageTO.getUnreadFlag()) || messageTO.getUnreadFlag().equalsIgnoreCase("0")) {
			return;
		}
		long type = messageTO.getType();
		String status = messageTO.getStatus();

		boolean isReport = false;
		UserTO userTO = Util.getUserTO(context);
		if (userTO != null) {
			isReport = isMessageStatusSaved(context, type, status);
		}
		
		if (isReport) {
			messageTO.setUnreadFlag("0");
		}
	}

	/**
	 * The key joins the prefix, the type and AccountIdHelper's account key, so each account keeps
	 * one status per type, and a new status overwrites the old.
	 */
	private static void saveMessageStatus(Context context, long type,
			String status) {
		UserTO userTO = Util.getUserTO(context);
		if (userTO == null) {
			return;
		}
		Util.sharedPreferencesSave("dcn_message_type_status_pre"
				+ type + AccountIdHelper.getAccountKey(userTO), status, context);
	}

	/**
	 * 判断当前用户对指定类型的消息保存的状态是否与给定状态相同
	 * @param context context
	 * @param type 消息类型
	 * @param status 消息状态
	 * @return true表示保存的状态与给定状态相同
	 */
	private static boolean isMessageStatusSaved(Context context, long type, String status) {
			UserTO userTO = Util.getUserTO(context);
			if (userTO != null) {
				String savedStatus = Util.getFromSharedPreferences(
						"dcn_message_type_status_pre"
								+ type + AccountIdHelper.getAccountKey(userTO), context);
				if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase(savedStatus)) {
					return true;
				}
			}
		
		return false;
	}

	/**
	 * Holds at most one receiver. register does nothing while one is held, so a second call keeps
	 * the first listener, and unregister clears the field so register works again.
	 */
	public final static class MessageReceiver {
		private BroadcastReceiver receiver = null;

		public void register(final Context context,
				final MessageRefreshListener listener) {
			if (receiver != null) {
				return;
			}
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (listener != null) {
						listener.onRefresh();
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(MessageManager.ACTION_BROADCAST_MESSAGE);
			context.registerReceiver(receiver, filter);
		}

		public void unregister(Context context) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(MessageManager.ACTION_BROADCAST_MESSAGE);
			if (receiver != null) {
				context.unregisterReceiver(receiver);
				receiver = null;
			}
		}

		/**
		 * Being private, it can only be called from MessageManager's own code; the intent carries
		 * only the action.
		 */
		private static void sendBroadcast(Context context) {
			Intent intent = new Intent();
			intent.setAction(MessageManager.ACTION_BROADCAST_MESSAGE);
			context.sendBroadcast(intent);
		}
	}

	public interface MessageRefreshListener {
		void onRefresh();
	}
}

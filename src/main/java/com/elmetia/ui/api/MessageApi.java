/*
 * Builds requests for game-related server endpoints and sends them through RequestManager,
 * returning the int that sendRequest yields. Each method follows one pattern: create a request for
 * a RegionConfig API path with a listener, add parameters, optionally set a post type and a
 * response class or pagination holder, then send. The methods differ only in path, parameters and
 * parser, and none keeps state between calls.
 */
package com.elmetia.ui.api;

import android.text.TextUtils;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager;
import com.elmetia.context.RegionConfig;
import com.elmetia.pagination.ForumHomeData;
import com.elmetia.pagination.GameInformPagination;
import com.elmetia.pagination.GameRewardsPagination;
import com.elmetia.model.BaseResult;
import com.elmetia.model.DeeplinkItem;
import com.elmetia.model.InfluenceText;
import com.elmetia.model.MessageState;
import com.elmetia.model.Paginator;
import com.elmetia.model.PushMessage;
import com.elmetia.model.ShareResult;
import com.elmetia.open.KTRewardItem;

import java.util.Map;

import org.json.JSONArray;

/**
 * 游戏相关的API请求
 */
public class MessageApi {

	/**
	 * 获取游戏基本信息的请求接口
	 * @param listener 请求监听对象
	 */
	public static int getBaseInfo(RequestListenerAdapter listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/general/baseinfo"), false, listener);
		// Stored with putExtra, this flag is kept apart from the parameters added with putParam.
		request.putExtra("skip-ktenabled-check", true);
		request.putParam("ad_version", 1);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 查询系统消息
	 * @param dynamic_info store_data参数，可为空
	 * @param listener 请求监听对象
	 */
	public static int querySystemMessages(String dynamic_info, RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("query/state/messages", 3), false, listener);
		// TextUtils.isEmpty covers both null and "", so store_data is left out entirely rather
		// than sent empty.
		if (!TextUtils.isEmpty(dynamic_info)) {
			request.putParam("store_data", dynamic_info);
		}
		request.setResponseClass(MessageState.class);
		// getBaseInfo, getMainPageFeature, queryMessages, queryLatestMessages and
		// requestInfluenceNotes leave the post type unset; the other methods set this same value.
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 获取游戏主页的feature信息
	 * @param options 请求选项
	 * @param listener 请求监听对象
	 */
	public static int getMainPageFeature(RequestManager.RequestOptions options, RequestListener listener) {
		// This is the only method that passes caller-supplied RequestOptions on to createRequest.
		final Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/mainpage/feature", 3), false,
				options, listener);
		request.setResponseClass(ForumHomeData.class);

		return RequestManager.sendRequest(request);
	}

	/**
	 * 分享游戏接口
	 * @param type 分享类型
	 * @param title type_id参数
	 * @param listener 请求监听对象
	 */
	public static int shareGame(int type, String title, String text, RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/share/shared", 3), false, listener);
		request.putParam("type", type);
		request.putParam("type_id", title);
		request.setPostType(1);
		request.setResponseClass(ShareResult.class);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 请求推广信息
	 * @param lastId msg_id参数
	 * @param listener 请求监听对象
	 */
	public static int requestPromotion(String lastId, RequestListenerAdapter listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/message/promotion"), false, listener);
		request.putParam("msg_id", lastId);
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 消息盒子信息的获取
	 * @param last_msg_id 上一页中最后一条消息的id
	 * @param pageSize 分页长度
	 * @param listener 请求监听对象
	 */
	public static int queryMessages(int last_msg_id, int pageSize, RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl(""), false, listener);
		// Both ints are sent as strings, so a page size of 20 becomes "20", whereas shareGame
		// passes its type as an int.
		request.putParam("last_msg_id", ("" + last_msg_id));
		request.putParam("pagesize", ("" + pageSize));
		// A GameInformPagination holder of PushMessage items receives the response;
		// queryLatestMessages uses the same holder.
		request.setResponseHolder(new GameInformPagination("", PushMessage.class));
		return RequestManager.sendRequest(request);
	}

	
	/**
	 * 获取最新的消息盒子信息
	 * @param metaData last_msg_id参数
	 * @param listener 请求监听对象
	 */
	public static int queryLatestMessages(String metaData, RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/msgbox/latest"), false, listener);
		// String concatenation turns a null metaData into the text "null" instead of leaving the
		// parameter out.
		request.putParam("last_msg_id", ("" + metaData));
		request.setResponseHolder(new GameInformPagination("", PushMessage.class));
		return RequestManager.sendRequest(request);
	}

	/**
	 * 获取奖励
	 * @param msg_id 消息id
	 * @param listener 请求监听对象
	 */
	public static int requestRewards(String msg_id, RequestListenerAdapter listener) {
		// Unlike every other request here, this one passes true as createRequest's second
		// argument.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/rewards/request"), true, listener);
		request.putParam("msg_id", msg_id);
		request.setPostType(1);
		// The holder is built with the key "contents" and the item class KTRewardItem, the same as
		// in requestRewardsByIds.
		request.setResponseHolder(new GameRewardsPagination("contents", KTRewardItem.class));
		return RequestManager.sendRequest(request);
	}
	
	public static int requestRewardsByIds(String msg_ids, RequestListenerAdapter listener){
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl(""), false, listener);
		// Several ids travel in this single string parameter, so any joining happens before the
		// call.
		request.putParam("msg_ids", msg_ids);
		request.setPostType(1);
		request.setResponseHolder(new GameRewardsPagination("contents", KTRewardItem.class));
		return RequestManager.sendRequest(request);
	}

	/**
	 * 上传启动信息
	 * @param listener 请求监听对象
	 */
	public static int uploadStartup(RequestListenerAdapter listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/startup/upload"), false, listener);
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 上传统计信息
	 * @param data 需要上传的统计信息
	 * @param listener 请求监听对象
	 */
	public static int uploadStatistics(int gameId, String version, String data, RequestListenerAdapter listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/statistics/upload"), false, listener);
		request.putParam("game_id", gameId);
		request.putParam("app_version", version);
		request.putParam("data", data);
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 点击消息
	 * @param metaData 消息id
	 * @param listener 请求监听对象
	 */
	public static int clickMessage(String metaData, RequestListenerAdapter listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/msgbox/click"), false, listener);
		request.putParam("msg_id", metaData);
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 完成项目集成
	 */
	public static int submitIntegration(String key, RequestListenerAdapter listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/integration/submit"), false, listener);

		// The single key is wrapped in a JSON array, so a key abc is sent as
		// integrate_keys=["abc"].
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(key);

		request.putParam("integrate_keys", jsonArray.toString());
		request.setPostType(1);
		request.setResponseClass(BaseResult.class);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 请求系统alert信息
	 */
	public static int showAlert(Map params, RequestListenerAdapter listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/alert"), false, listener);
		// Each map entry becomes a parameter; a key that is not a String throws
		// ClassCastException, and a null map throws NullPointerException.
		for (Object key : params.keySet()) {
			request.putParam((String) key, params.get(key));
		}
		request.setPostType(1);
		request.setResponseClass(BaseResult.class);
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * request deeplink info
	 */
	public static int requestDeeplinks(String linkIds,RequestListenerAdapter listener){
		final Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/deeplink/request", 3), false, listener);
		request.putParam("link_ids", linkIds);
		// Deeplink items are read with a Paginator keyed "deeplinks"; requestInfluenceNotes below
		// uses the key "texts" with InfluenceText.
		request.setResponseHolder(new Paginator("deeplinks", DeeplinkItem.class));
		request.setPostType(1);

		return RequestManager.sendRequest(request);
	}
	
	/**
	 * request influence content
	 */
	public static int requestInfluenceNotes(RequestListener listener){
		final Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("assets/influencenote", 3), false, listener);
		// No parameters or post type are set; only the response holder is configured.
		request.setResponseHolder(new Paginator("texts", InfluenceText.class));
		
		return RequestManager.sendRequest(request);
	}
	

}

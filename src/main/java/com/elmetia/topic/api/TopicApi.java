/*
 * Wraps each topic-community server call as one static method that builds a Request, fills in its
 * parameters and hands it to RequestManager.sendRequest, returning whatever int that call gives
 * back. Every method gets its URL from RegionConfig.buildApiUrl, sometimes with an extra argument
 * of 3, and passes the caller's listener into RequestManager.createRequest. Responses are shaped
 * in one of two ways: a Paginator or TopicReplyPagination listener is added for a named JSON key
 * and element class, or a single response class is set. The methods share no state, so no call
 * depends on another having run first. The only local computation is packing image sizes into JSON
 * for the two upload methods.
 */
package com.elmetia.topic.api;

import android.text.TextUtils;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager;
import com.elmetia.context.RegionConfig;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.model.Answer;
import com.elmetia.model.Author;
import com.elmetia.model.BaseJsonModel;
import com.elmetia.model.BaseResult;
import com.elmetia.model.CollectionInfo;
import com.elmetia.model.HotKeyword;
import com.elmetia.model.KeywordTips;
import com.elmetia.model.ListResult;
import com.elmetia.model.MessageAction;
import com.elmetia.model.ReplyNotification;
import com.elmetia.model.Paginator;
import com.elmetia.model.QuestionnaireResult;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.TopicItem;
import com.elmetia.model.TopicResult;
import com.elmetia.model.UserInfo2;
import com.elmetia.model.VoteResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static request builders; the caller keeps the returned int and the listener
 * it passed in.
 */
public class TopicApi {

	/**
	 * 获取话题列表
	 */
	public static int listTopics(int category,int cursor, int count,RequestManager.RequestOptions request_option, RequestListenerAdapter listener) {		
		// Builds the same URL that topicListPath returns, so a path change must be made in both
		// places.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/topic/list",3),false, request_option, listener);
		request.putParam("cursor", String.valueOf(cursor));
		request.putParam("count", String.valueOf(count));
		request.putParam("category",""+category);
		// Only this list call sends exclude_topped, fixed at "0"; listHighlightTopics builds a
		// similar request without it.
		request.putParam("exclude_topped",String.valueOf(0));
		// A Paginator keyed on "topics" with TopicItem as the element class is registered beside
		// the caller's listener; the same pairing recurs in listHighlightTopics, listTopicVideos
		// and listFollowedTopics.
		request.addListener(new Paginator("topics", TopicItem.class));

		return RequestManager.sendRequest(request);
	}
	
	/**
	 * Returns the exact URL listTopics requests, for callers that need to recognise or look up
	 * that request by path.
	 */
	public static String topicListPath()
	{
		return RegionConfig.buildApiUrl("game/topic/list",3);
	}

	/**
	 * 搜索话题
	 */
	public static int searchTopics(int category, String keyword, int page_index, int page_size,long time, RequestListenerAdapter listener) {		
		// Unlike the cursor/count lists, search pages by pageindex and pagesize, and this builder
		// takes no RequestOptions.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/topic/search"),false, listener);
		request.putParam("category", ""+category);
		request.putParam("pageindex", String.valueOf(page_index));
		request.putParam("pagesize", String.valueOf(page_size));
		// ""+time and String.valueOf give the same decimal text; both styles appear throughout
		// this class.
		request.putParam("time", ""+time);
		// The keyword goes in unchanged, with no trimming or empty check here.
		request.putParam("keyword", keyword);
		request.addListener(new Paginator("topics", TopicItem.class));

		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 话题播放
	 */
	public static int playTopic(int game_id ,int topic_id, RequestListenerAdapter listener) {		
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("topic/play"),false, listener);
		request.putParam("game_id", game_id);
		request.putParam("topic_id", topic_id);
		// Post type 1 is set here as in most write calls; the read calls either set 0 explicitly
		// or leave it unset.
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 获取跟帖列表
	 */
	public static int listReplies(long topicId,int cursor,  long count,int order, RequestListener listener) {
		// The count argument is a long here, unlike the int counts elsewhere, and is sent as its
		// decimal text.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("topic/reply/list",3),false, listener);

		request.putParam("topic_id", ""+topicId);
		request.putParam("cursor", String.valueOf(cursor));
		request.putParam("count",String.valueOf(count));
		// The order argument is sent under the name need_answer.
		request.putParam("need_answer",String.valueOf(order));
		// Replies are handed to TopicReplyPagination as raw BaseJsonModel elements under
		// "replies"; createReply attaches the same listener.
		request.addListener(new TopicReplyPagination("replies", BaseJsonModel.class));
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 列出历史影响力榜单
	 */
	public static int listAllInfluence(RequestManager.RequestOptions request_option, int size, RequestListener listener) {
		// listAllInfluence and listTodayInfluence differ only in path; both read the whole
		// response as one ListResult rather than through a Paginator.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("user/influence/all",3),false, request_option, listener);
		// The size is put as an int, not pre-converted to a String as in most list calls.
		request.putParam("count", size);
		request.setResponseClass(ListResult.class);
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 列出今日影响力榜单
	 */
	public static int listTodayInfluence(RequestManager.RequestOptions request_option, int size, RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("user/influence/today",3),false, request_option, listener);
		request.putParam("count", size);
		request.setResponseClass(ListResult.class);
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 列出推荐列表
	 */
	public static int listRecommendedUsers(RequestManager.RequestOptions request_option, RequestListener listener) {
		// Sends no parameters beyond what createRequest adds; the reply is read as a list of
		// UserInfo2 under "users".
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("user/follow/recommended",3),false, request_option, listener);
		request.addListener(new Paginator("users", UserInfo2.class));
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 发布话题
	 * @param title 可选
	 */
	public static int createTopic(String title, String content,int category,ArrayList<byte[]> imagesData,List<Integer> image_sizes, RequestListenerAdapter listener) {		

		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/topic/create"),true, listener);
		request.putParam("category", category);
		// TextUtils.isEmpty is true for both null and "", so a missing title is left out of the
		// request rather than sent empty.
		if (!TextUtils.isEmpty(title)) {
			request.putParam("title",title);
		}
		request.putParam("content",content);

		// Each image goes in as images0, images1 and so on, in list order, so the index in the
		// name matches its place in image_sizes; a null list sends no images.
		if (imagesData != null) {
			for (int i = 0, size = imagesData.size(); i < size; ++i) {
				request.putParam("images" + i, imagesData.get(i));
			}
		}
		
		// A null or empty size list encodes to null, which isEmpty also treats as empty, so
		// origin_opts is then omitted.
		String image_sizes_encode = encodeImageSizes(image_sizes);
		if(!TextUtils.isEmpty(image_sizes_encode))
			request.putParam("origin_opts",image_sizes_encode);
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}	
	
	/**
	 * 将图片尺寸（高16位为宽，低16位为高）编码为 JSON，失败或为空时返回 null
	 */
	public static String encodeImageSizes(List<Integer> image_sizes) {
		// Null and empty input both skip straight to the final return null.
		if(image_sizes != null && !image_sizes.isEmpty()){
			try{
				JSONObject meta = new JSONObject();
				JSONObject image_size = new JSONObject();
				image_size.put("meta_version",1);
				JSONArray array = new JSONArray();
				// Each int carries width in its upper 16 bits and height in the lower 16; for
				// 640x480 the caller passes (640<<16)|480 = 41943520, giving w "640" and h "480".
				for(int combined_size : image_sizes){
					JSONObject size = new JSONObject();
					// The mask after the shift is needed because >> is signed: a width of 40000
					// (0x9C40) sets the int's sign bit, the shift gives 0xFFFF9C40, and & 0xffff
					// brings it back to 40000.
					size.put("w", String.valueOf((combined_size >> 16) & 0xffff));
					size.put("h", String.valueOf(combined_size & 0xffff));
					array.put(size);
				}
				// The result nests as
				// {"meta":{"meta_version":1,"image_size":[{"w":"640","h":"480"},...]}}, with w and
				// h as strings, not numbers.
				image_size.put("image_size", array);
				meta.put("meta", image_size);
				return meta.toString();
			}catch(Exception e){}
		}
		return null;
	}
	
	
	
	/**
	 * 举报
	 */
	public static int reportMessage(long type_id, int type, String external_id, RequestListenerAdapter listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("message/report/create"),true, listener);

		request.putParam("type", type);
		request.putParam("type_id", type_id);
		// The external_id argument is sent under the name rtype.
		request.putParam("rtype", external_id);
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 删除回帖
	 */
	public static int deleteReply(long repostId, long replyId,RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("topic/reply/delete"),true, listener);
		// The first argument is sent as topic_id, so the reply is addressed by its topic and its
		// own id together.
		request.putParam("topic_id", String.valueOf(repostId));
		request.putParam("reply_id", String.valueOf(replyId));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 跟帖点赞
	 */
	public static int likeReply(long reply_id, long topic_id, RequestListenerAdapter listener) {
		// likeReply and unlikeReply build identical requests apart from the path.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("topic/reply/like"),true, listener);
		request.putParam("reply_id", String.valueOf(reply_id));
		request.putParam("topic_id", String.valueOf(topic_id));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 放弃跟帖点赞
	 */
	public static int unlikeReply(long reply_id, long topic_id, RequestListenerAdapter listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("topic/reply/like/delete"),true, listener);
		request.putParam("reply_id", String.valueOf(reply_id));
		request.putParam("topic_id", String.valueOf(topic_id));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	
	/**
	 * 收藏话题
	 */
	public static int favoriteTopic(long topic_id,RequestListenerAdapter listener) {
		// favoriteTopic and unfavoriteTopic differ only in path; both send just topic_id.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/topic/favorite"),true, listener);
		request.putParam("topic_id", String.valueOf(topic_id));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 放弃收藏话题
	 */
	public static int unfavoriteTopic(long topic_id, RequestListenerAdapter listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/topic/favorite/delete"),true, listener);
		request.putParam("topic_id", String.valueOf(topic_id));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 获取主贴内容
	 */
	public static int getTopicDetail(long statusId, RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/topic/detail"),false, listener);
		request.putParam("topic_id", String.valueOf(statusId));
		// Post type 0 is set explicitly here; the response is read as one TopicInfo.
		request.setPostType(0);
		request.setResponseClass(TopicInfo.class);
		return RequestManager.sendRequest(request);
	}
	   
    /**
     * 热门关键字
     */
    public static int listHotKeywords(int count, RequestListenerAdapter listener) {   	
        Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/keyword/hots"),false, listener);
        // The setPostType call comes before the parameters here; order among these setters makes
        // no difference in this class's use of them.
        request.setPostType(0);
        request.putParam("count", String.valueOf(count));
        request.addListener(new Paginator("hots", HotKeyword.class));
        return RequestManager.sendRequest(request);
    }
    
    /**
     * 搜索提示
     */
    public static int getKeywordTips(String keyword, int count, RequestListener listener) {
        Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/keyword/tips"),false, listener);
        request.putParam("keyword", keyword);
        request.setPostType(0);
        request.putParam("count", count);
        // The whole response is read as one KeywordTips object, not paged.
        request.setResponseClass(KeywordTips.class);
        return RequestManager.sendRequest(request);
    }
   
    /**
     * 用户所有话题
     */
    public static int listUserTopics(String userId,int lastCursor,int count,long time, RequestListener listener) {   	
        // Topics and videos for a user both come back as TopicInfo, but under "topics" here and
        // under "videos" in listUserVideos.
        Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("user/topic/list",3),false, listener);
        request.putParam("user_id", userId);
        request.putParam("time",""+time);
        request.putParam("cursor", String.valueOf(lastCursor));
        request.putParam("count", String.valueOf(count));
        request.addListener(new Paginator("topics", TopicInfo.class));
        return RequestManager.sendRequest(request);
    }
    
    /**
     * 获取某人的视频（剧情）列表
     */
    public static int listUserVideos(String user_id,int cursor,int count,long time, RequestListener listener) {   	
        Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/video/list",3),false, listener);
        request.putParam("user_id", user_id);
        request.putParam("time", ""+time);
        request.putParam("cursor", cursor);
        request.putParam("count", count);
        request.addListener(new Paginator("videos", TopicInfo.class));
        // This list sets post type 1 while listUserTopics leaves it unset.
        request.setPostType(1);
        return RequestManager.sendRequest(request);
    }
    
    /**
     * 话题点赞
     */
    public static int likeTopic(String topicId, RequestListenerAdapter listener) {
        Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/topic/like"),true, listener);
        // String.valueOf on a String returns it unchanged, and a null reference becomes the text
        // "null".
        request.putParam("topic_id", String.valueOf(topicId));
        request.setPostType(1);
        // likeTopic, unlikeTopic and deleteTopic each attach a Paginator of TopicResult under
        // "topics".
        request.addListener(new Paginator("topics", TopicResult.class));
        return RequestManager.sendRequest(request);
    }
    
    /**
     * 话题取消点赞
     */
    public static int unlikeTopic(String topicId, RequestListenerAdapter listener) {
        Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/topic/like/delete"),true, listener);
        request.putParam("topic_id", String.valueOf(topicId));
        request.setPostType(1);
        request.addListener(new Paginator("topics", TopicResult.class));
        return RequestManager.sendRequest(request);
    }
    
    /**
     * 删除话题
     */
    public static int deleteTopic(long topicId, RequestListenerAdapter listener) {
        Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/topic/delete"),true, listener);
        request.putParam("topic_id", String.valueOf(topicId));
        request.setPostType(1);
        request.addListener(new Paginator("topics", TopicResult.class));
        return RequestManager.sendRequest(request);
    }
    
    /**
     * 回帖
     */
    public static int createReply(String content,ArrayList<byte[]> imagesData,long topicId,List<Integer> image_sizes, RequestListenerAdapter listener) {
        // Mirrors createTopic's image and origin_opts handling, but without a title or category.
        Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("topic/reply/create"),true, listener);
        request.putParam("content", content);
        request.putParam("topic_id", topicId);

        if (imagesData != null) {
            for (int i = 0, size = imagesData.size(); i < size; ++i) {
                request.putParam("images" + i, imagesData.get(i));
            }
        }
        String image_sizes_encode = encodeImageSizes(image_sizes);
		if(!TextUtils.isEmpty(image_sizes_encode))
			request.putParam("origin_opts",image_sizes_encode);
        request.setPostType(1);
        // Reuses the reply paginator from listReplies for the response.
        request.addListener(new TopicReplyPagination("replies", BaseJsonModel.class));
        return RequestManager.sendRequest(request);
    }

    
    /**
     * 批量获取话题的摘要信息
     */
    public static int getTopicSummaries(String topicIds,RequestManager.RequestOptions request_option,RequestListener listener) {   	
        // The URL comes from topicSummariesPath so the request and any lookup by path stay
        // identical.
        Request request = RequestManager.createRequest(topicSummariesPath(),false,request_option, listener);
        // All ids travel as one string, passed through unchanged.
        request.putParam("topic_ids", topicIds);
        request.setPostType(0);
        request.addListener(new Paginator("summaries", TopicInfo.Summary.class));
        return RequestManager.sendRequest(request);
    }
    
    /**
     * The single source of the summaries URL; getTopicSummaries builds its request from it.
     */
    public static String topicSummariesPath()
    {
    	return RegionConfig.buildApiUrl("game/topic/summaries");
    }
    
    
   
    
	/**
	 * 参与投票
	 */
	public static int voteTopic(String game_id, String options, RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("topic/vote"), true, listener);
		// The first argument is sent as topic_id despite its name, and the chosen options go as
		// one string under ids.
		request.putParam("topic_id", game_id);
		request.putParam("ids", options);
		request.setPostType(1);
		request.setResponseClass(VoteResult.class);
		return RequestManager.sendRequest(request);
	}
	
    
    /**
     * 发布剧情
     * @param duration 毫秒，发送时换算为秒
     */
    public static int createVideo(long duration, long length, int category, int width, int height,
            String title, String content, String signData,RequestListenerAdapter listener) {
    	// Integer division truncates: 2500 ms is sent as 2, and anything under 1000 ms is sent as
    	// 0.
    	duration = duration/1000;
        Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/video/create/qiniu"),true, listener);
        request.putParam("duration", duration);
        request.putParam("length", length);
        if (!TextUtils.isEmpty(title)) {
            request.putParam("title",title);
        }
        request.putParam("content",content);
        request.putParam("category", category);
        // The caller's signData is passed through unchanged under signdata.
        request.putParam("signdata", signData);
        request.putParam("width", width);
        request.putParam("height", height);
        request.setPostType(1);
        // The reply to a video upload is read as an Author object.
        request.setResponseClass(Author.class);
        return RequestManager.sendRequest(request);
    } 
    
    
    /**
     * 确认剧情
     * @param data 附加参数，逐项加入请求
     */
    public static int confirmVideo(int video_id, int confirm,
            Map data, RequestListener listener) {
        Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/video/confirm"),true, listener);
        request.putParam("video_id", video_id);
        request.putParam("confirm", confirm);
        // Precondition: every key in data must be a String, since the raw key set is cast to
        // Set<String> and each key becomes a parameter name; entries go in after video_id and
        // confirm.
        if(data != null){
            for(String key:(Set<String>) data.keySet()){
                request.putParam(key, data.get(key));
            }
        }
        request.setPostType(1);
        // The response is read as a plain BaseResult.
        request.setResponseClass(BaseResult.class);
        return RequestManager.sendRequest(request);
    }
    
    /**
	 * 获取话题列表 - highlight 
	 */
	public static int listHighlightTopics(int category,int cursor, int count,RequestManager.RequestOptions request_option, RequestListenerAdapter listener) {		
		// Same parameters as listTopics except that exclude_topped is not sent.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/topic/highlight/list",3),false, request_option, listener);
		request.putParam("cursor", String.valueOf(cursor));
		request.putParam("count", String.valueOf(count));
		request.putParam("category",""+category);
		request.addListener(new Paginator("topics", TopicItem.class));

		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 列出特辑
	 */
	public static int listCollections(RequestListener listener) {
		// Takes no paging parameters; collections come back as CollectionInfo under "collections".
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/collection/list",3),false, listener);
		request.addListener(new Paginator("collections", CollectionInfo.class));
		return RequestManager.sendRequest(request);		
	}
	
	/**
	 * 获取特辑信息
	 */
	public static int getCollectionDetail(String collection_id, RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/collection/detail",3),false, listener);
		request.putParam("collection_id", collection_id);
		// The detail reply uses the same CollectionInfo class as each list element.
		request.setResponseClass(CollectionInfo.class);
		return RequestManager.sendRequest(request);		
	}
	
	/**
	 * /manage/permission 获取管理权限
	 */
	public static int getManagePermission(String repostId, RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/manage/permission",3),false, listener);
		// The argument is sent as community_id; as with the management calls below, String.valueOf
		// turns a null into the text "null".
		request.putParam("community_id", String.valueOf(repostId));
		request.setPostType(1);
		// The permission reply is read as a MessageAction.
		request.setResponseClass(MessageAction.class);
		return RequestManager.sendRequest(request);
	}
	/**
	* 锁定话题
	*/
	public static int lockTopic(String game_id,String topic_id,RequestListener listener) {
		// The management calls from here through reportTopic all pass false to createRequest, set
		// post type 1 and send the first argument as community_id.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/manage/topic/lock"),false, listener);
		request.putParam("community_id", String.valueOf(game_id));
		request.putParam("topic_id", String.valueOf(topic_id));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	/**
	* 解锁话题
	*/
	public static int unlockTopic(String game_id,String topic_id,RequestListener listener) {
		// unlockTopic is lockTopic with only the path changed.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/manage/topic/unlock"),false, listener);
		request.putParam("community_id", String.valueOf(game_id));
		request.putParam("topic_id", String.valueOf(topic_id));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	/**
	* 设置故事分类
	*/
	public static int setTopicCategory(String game_id,String topic_id,int category,RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/manage/topic/category"),false, listener);
		request.putParam("community_id", String.valueOf(game_id));
		request.putParam("topic_id", String.valueOf(topic_id));
		// The category int is converted to its decimal text before sending.
		request.putParam("category", String.valueOf(category));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	/**
	* 全局精华故事
	*/
	public static int highlightTopic(String game_id,String topic_id,RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/manage/topic/highlight"),false, listener);
		request.putParam("community_id", String.valueOf(game_id));
		request.putParam("topic_id", String.valueOf(topic_id));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	
	/**
	* 全局取消精华故事
	*/
	public static int unhighlightTopic(String game_id,String topic_id,RequestListener listener) {
		// Same parameters as highlightTopic; only the path differs.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/manage/topic/unhighlight"),false, listener);
		request.putParam("community_id", String.valueOf(game_id));
		request.putParam("topic_id", String.valueOf(topic_id));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	/**
	* 插入热门话题
	*/
	public static int insertHotTopic(String game_id,String topic_id,int type,RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/manage/topic/hot/insert"),false, listener);
		request.putParam("community_id", String.valueOf(game_id));
		request.putParam("topic_id", String.valueOf(topic_id));
		// The type int is sent as text alongside community and topic ids.
		request.putParam("type", String.valueOf(type));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 管理员举报
	 */
	public static int reportTopic(String game_id,String type_id,int type,RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/manage/topic/report"),false, listener);
		request.putParam("community_id", String.valueOf(game_id));
		// type_id is already a String, so String.valueOf only changes a null into "null".
		request.putParam("type_id", String.valueOf(type_id));
		request.putParam("type",String.valueOf(type));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	
	/**
	 * 回复跟帖
	 */
	public static int createReplyAnswer(long reply_id,String content,long target_reply_answer_id,RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("topic/reply/answer/create",3),true, listener);
		request.putParam("reply_id", reply_id);
		// A null content is sent as the text "null" rather than being left out; the two ids are
		// put as longs.
		request.putParam("content", String.valueOf(content));
		request.putParam("target_reply_answer_id", target_reply_answer_id);
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 删除跟帖回复
	 */
	public static int deleteReplyAnswer(long reply_answer_id,RequestListener listener) {
		// Sends only the answer's own id; no reply or topic id is included.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("topic/reply/answer/delete",3),true, listener);
		request.putParam("reply_answer_id", String.valueOf(reply_answer_id));
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}
	
	
	/**
	 * 跟帖回复列表
	 */
	public static int listReplyAnswers(long reply_id,int cursor,int count,RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("topic/reply/answer/list",3),false, listener);
		request.putParam("reply_id", String.valueOf(reply_id));
		request.putParam("cursor", String.valueOf(cursor));
		request.putParam("count", String.valueOf(count));
		// Answers come back as a list of Answer under "answers".
		request.addListener(new Paginator("answers", Answer.class));
		return RequestManager.sendRequest(request);
	}
	
	
	/**
	 * 根据ID获取跟帖回复详情
	 */
	public static int getReplyAnswerDetail(long reply_answer_id,RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("topic/reply/answer/detail",3),false, listener);
		request.putParam("reply_answer_id", String.valueOf(reply_answer_id));
		// A single answer's detail is read as a QuestionnaireResult.
		request.setResponseClass(QuestionnaireResult.class);
		return RequestManager.sendRequest(request);
	}

	/**
	 * 获取我的个人消息列表
	 */
	public static int listNotifications(String user_id, int cursor,int count,RequestListener listener) {
		// The received list and the sent list differ only in path and share ReplyNotification
		// parsing.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("user/notification/list",3),false, listener);
		request.putParam("user_id", user_id);
		request.putParam("cursor", String.valueOf(cursor));
		request.putParam("count", String.valueOf(count));
		request.addListener(new Paginator("notifications", ReplyNotification.class));
		return RequestManager.sendRequest(request);
	}
	
	
	/**
	 * 获取已发送的消息列表
	 */
	public static int listSentNotifications(String user_id, int cursor,int count,RequestListener listener) {
		// Identical to listNotifications apart from the /send path.
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("user/notification/list/send",3),false, listener);
		request.putParam("user_id", user_id);
		request.putParam("cursor", String.valueOf(cursor));
		request.putParam("count", String.valueOf(count));
		request.addListener(new Paginator("notifications", ReplyNotification.class));
		return RequestManager.sendRequest(request);
	}
	
	
	/**
	 * Pages topic videos with int cursor, count and otype put directly, reading TopicItem elements
	 * under "topics".
	 */
	public static int listTopicVideos(RequestManager.RequestOptions request_option, int cursor,int count,int otype, RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("game/topic/video/list",3),false, request_option, listener);
		request.putParam("cursor", cursor);
		request.putParam("count", count);
		request.putParam("otype", otype);
		request.addListener(new Paginator("topics", TopicItem.class));
		return RequestManager.sendRequest(request);
	}
	
	/**
	 * 获取我的关注的话题列表
	 */
	public static int listFollowedTopics(int cursor,int count,RequestListenerAdapter listener) {
		 // Explicit post type 0, like getTopicDetail; cursor and count go in as ints.
		 Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("user/follow/topics",3),false, listener);
		 request.putParam("cursor", cursor);
		 request.putParam("count", count);
		 request.addListener(new Paginator("topics", TopicItem.class));
	     request.setPostType(0);
		 return RequestManager.sendRequest(request);

	}
		
}

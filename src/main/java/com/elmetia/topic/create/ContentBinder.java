/*
 * Static helpers shared by topic pages, in two halves: submit drives a draft through TopicApi and
 * ends in sent or failed, and the topic and reply actions check login, send a TopicApi request
 * and, through then, update the model in place before posting its notification. The static queue
 * is the only state held across calls, and it keeps at most one unfinished task per draft. Many
 * public methods only forward to one implementation under another name, so behaviour changes
 * belong in the target method.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PagesManager;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.draft.Draft;
import com.elmetia.draft.DraftManager;
import com.elmetia.draft.DraftTask;
import com.elmetia.i.page.PageUtils;
import com.elmetia.model.Author;
import com.elmetia.model.BaseJsonModel;
import com.elmetia.model.ImageItem;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic.item.Displayable;
import com.elmetia.topicview.DialogHelper;
import com.elmetia.util.TaskManager;
import com.elmetia.widget.KTEmojiText;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The topic actions the pages share (like, favourite, report, delete, moderation, image preview),
 * the texts they bind, and the post queue: a published draft is sent from here (topic, reply or
 * video), its progress posted as 2016 (firstObject the DraftTask, firstInt the part sent); a sent
 * draft is removed and 3007 (state 512) tells that nothing is pending; a sent reply posts 2001 with
 * the server's answer. A draft that fails goes back to the draft list with its reason.
 */
public class ContentBinder {
	/** The queue of drafts being sent, in the order they were published. */
	static class PostQueue extends TaskManager {
		synchronized void add(DraftTask task) {
			tasks.add(task);
		}

		synchronized void remove(DraftTask task) {
			tasks.remove(task);
		}

		/**
		 * Matches by identity, so callers must pass the same Draft object that was submitted, not
		 * an equal copy.
		 */
		synchronized DraftTask find(Draft draft) {
			for (Object t : tasks) {
				if (((DraftTask) t).draft == draft) return (DraftTask) t;
			}
			return null;
		}
	}

	/**
	 * One queue for the whole process; getInstance exposes it so other code can see the tasks in
	 * flight.
	 */
	static final PostQueue queue = new PostQueue();

	public static TaskManager getInstance() {
		return queue;
	}

	// ---- the post queue

	/** Sends the draft (a new topic, a reply, or a video). */
	public static void submit(final Draft draft) {
		if (draft == null) return;
		// An unfinished task for this draft means it is already being sent, so a second submit
		// does nothing; a finished one is dropped, keeping one task per draft in the queue.
		DraftTask old = queue.find(draft);
		if (old != null && !old.isFinished()) return;
		if (old != null) queue.remove(old);
		final DraftTask task = new DraftTask(draft);
		queue.add(task);
		// Status 1 and a cleared failureReason mark the draft as sending, and the first progress
		// notification carries part 0.
		draft.status = 1;
		draft.failureReason = null;
		progress(task, 2, 0);
		// Shared by the reply and topic paths; the failure reason is the KTError description, or
		// null when the tag is anything else.
		RequestListenerAdapter listener = new RequestListenerAdapter() {
			@Override
			public void onResult(Request request, boolean success, Object result, Object tag) {
				if (success) {
					sent(task, result);
				} else {
					failed(task, tag instanceof KTError ? ((KTError) tag).description : null);
				}
			}
		};
		// Any exception while reading images or building a request, such as an unreadable image
		// file, fails the task with the exception's message instead of leaving it sending.
		try {
			ArrayList<byte[]> images = new ArrayList<byte[]>();
			ArrayList<Integer> sizes = new ArrayList<Integer>();
			// Images are read on every path, video included, so one unreadable image also fails a
			// video post.
			readImages(draft, images, sizes);
			// A video is posted in two requests: createVideo returns the created record, progress
			// moves to 50, then confirmVideo is sent with its id; a failure of either request
			// fails the task.
			if (draft.video != null) {
				Author v = draft.video;
				TopicApi.createVideo(v.duration, v.size, draft.category, 0, 0, draft.title, draft.content, v.getCacheKey(),
						new RequestListenerAdapter() {
							@Override
							public void onResult(Request request, boolean success, Object result, Object tag) {
								if (!success || !(result instanceof Author)) {
									failed(task, tag instanceof KTError ? ((KTError) tag).description : null);
									return;
								}
								progress(task, 2, 50);
								// An id that is not a number leaves 0, and confirmVideo is still
								// sent with it.
								int id = 0;
								try {
									id = Integer.parseInt(((Author) result).id);
								} catch (Exception e) {
								}
								TopicApi.confirmVideo(id, 1, null, new RequestListenerAdapter() {
									@Override
									public void onResult(Request request, boolean success, Object result, Object tag) {
										if (success) sent(task, result);
										else failed(task, tag instanceof KTError ? ((KTError) tag).description : null);
									}
								});
							}
						});
			} else if (draft.type == 1 && draft.originalTopic != null) {
				TopicInfo t = draft.originalTopic;
				TopicApi.createReply(draft.content, images, t.topicId != 0 ? t.topicId : t.id, sizes, listener);
			} else {
				TopicApi.createTopic(draft.title, draft.content, draft.category, images, sizes, listener);
			}
		} catch (Exception e) {
			failed(task, e.getMessage());
		}
	}

	/** Sends a draft again (resend from the draft list); false when it is being sent already. */
	public static boolean resubmit(Draft draft) {
		// Same guard as submit, but the refusal is reported to the caller.
		DraftTask t = queue.find(draft);
		if (t != null && !t.isFinished()) return false;
		submit(draft);
		return true;
	}

	static void readImages(Draft draft, List<byte[]> data, List<Integer> sizes) throws Exception {
		// Iterates a copy of draft.images, so a change to that list while images are prepared does
		// not disturb the loop.
		for (ImageItem image : new ArrayList<ImageItem>(draft.images)) {
			image.prepare();
			byte[] bytes = image.data;
			// Bytes come from image.data after prepare, else from the file at path.
			if (bytes == null && image.path != null) {
				InputStream in = new FileInputStream(image.path);
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
					bytes = out.toByteArray();
				} finally {
					in.close();
				}
			}
			// An image with neither is skipped, so data and sizes can be shorter than draft.images
			// yet stay parallel.
			if (bytes == null) continue;
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Only the bounds are decoded; bytes that do not decode leave outWidth and outHeight
			// at -1, which become 0 below.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
			data.add(bytes);
			// Width goes in the high 16 bits and height in the low 16: a 1080 by 1920 image gives
			// 1080*65536 + 1920 = 70780800; sides over 65535 lose their upper bits.
			sizes.add(((Math.max(o.outWidth, 0) & 0xffff) << 16) | (Math.max(o.outHeight, 0) & 0xffff));
		}
	}

	/**
	 * Stores state and part on the task and posts them. submit uses state 2 while sending (parts 0
	 * and 50), sent uses 0 with 100, and failed uses 4 with 0.
	 */
	static void progress(DraftTask task, int state, int part) {
		task.state = state;
		task.progress = part;
		Notification n = new Notification(2016);
		n.firstObject = task;
		n.firstInt = part;
		NotificationCenter.postNotification(n);
	}

	static void sent(DraftTask task, Object result) {
		Context context = SdkCore.getCurrentContext();
		// Progress 100 is posted before the task leaves the queue, then the draft is dropped from
		// the pending list and from storage by its draftId.
		progress(task, 0, 100);
		queue.remove(task);
		DraftManager.pendingDrafts.remove(task.draft);
		DraftManager.removeDraft(context, task.draft.draftId);
		// Only a type 1 draft with a non-null result posts 2001; every other success posts 2002
		// with no object.
		if (task.draft.type == 1 && result != null) {
			Notification reply = new Notification(2001);
			reply.firstObject = result;
			NotificationCenter.postNotification(reply);
		} else {
			NotificationCenter.postNotificationWithId(2002);
		}
		if (!DraftManager.updatePendingState(true)) {
			Notification n = new Notification(3007);
			n.firstInt = 512;
			NotificationCenter.postNotification(n);
		}
	}

	static void failed(DraftTask task, String reason) {
		// The draft is kept: status 0 and the reason mark it failed, and saving the drafts keeps
		// the reason for the draft list.
		task.draft.status = 0;
		task.draft.failureReason = reason;
		progress(task, 4, 0);
		DraftManager.saveDrafts(SdkCore.getCurrentContext());
		AppUtils.showToastById(R.string.kt_post_failed);
	}

	// ---- topic actions

	interface Done {
		void run();
	}

	/**
	 * Builds the listener behind every topic and reply action. A failure shows the KTError
	 * description as a toast (nothing for other tags) and leaves the model alone. On success, done
	 * updates the model first, so receivers of the notification see the new state.
	 */
	static RequestListenerAdapter then(final int notificationId, final Object model, final Done done) {
		return new RequestListenerAdapter() {
			@Override
			public void onResult(Request request, boolean success, Object result, Object tag) {
				if (!success) {
					if (tag instanceof KTError) AppUtils.showToast(((KTError) tag).description);
					return;
				}
				if (done != null) done.run();
				Notification n = new Notification(notificationId);
				n.firstObject = model;
				NotificationCenter.postNotification(n);
			}
		};
	}

	public static void like(Context context, final TopicInfo topic, BasePage page) {
		// Nothing is sent for a null topic, a topic already liked, or when requireLoginWithIntent
		// returns false; like and unlike send getId() while the favourite calls send topicId.
		if (topic == null || topic.liked || !PageUtils.requireLoginWithIntent(page, null)) return;
		page.addRequestTag(TopicApi.likeTopic(topic.getId(), then(2007, topic, new Done() {
			public void run() {
				topic.liked = true;
				topic.likeCount++;
			}
		})));
	}

	/**
	 * Forwards to like; likeTopic, unlikeTopic, reportTopic, deleteTopic and the other
	 * same-signature wrappers in this class only forward.
	 */
	public static void likeTopic(Context context, TopicInfo topic, BasePage page) {
		like(context, topic, page);
	}

	public static void unlike(Context context, final TopicInfo topic, BasePage page) {
		if (topic == null || !topic.liked || !PageUtils.requireLoginWithIntent(page, null)) return;
		page.addRequestTag(TopicApi.unlikeTopic(topic.getId(), then(2008, topic, new Done() {
			public void run() {
				topic.liked = false;
				// The local count never drops below 0, even if it was already 0 when the unlike
				// succeeded.
				topic.likeCount = Math.max(0, topic.likeCount - 1);
			}
		})));
	}

	public static void unlikeTopic(Context context, TopicInfo topic, BasePage page) {
		unlike(context, topic, page);
	}

	public static void favorite(Context context, final TopicInfo topic, BasePage page) {
		if (topic == null || topic.favorited || !PageUtils.requireLoginWithIntent(page, null)) return;
		page.addRequestTag(TopicApi.favoriteTopic(topic.topicId, then(2012, topic, new Done() {
			public void run() {
				topic.favorited = true;
				topic.favoriteCount++;
			}
		})));
	}

	public static void unfavorite(Context context, final TopicInfo topic, BasePage page) {
		if (topic == null || !topic.favorited || !PageUtils.requireLoginWithIntent(page, null)) return;
		page.addRequestTag(TopicApi.unfavoriteTopic(topic.topicId, then(2013, topic, new Done() {
			public void run() {
				topic.favorited = false;
				topic.favoriteCount = Math.max(0, topic.favoriteCount - 1);
			}
		})));
	}

	/** Likes a reply (1 liked). */
	public static void like(Context context, final BaseJsonModel reply, BasePage page) {
		// Any likeStatus other than 1 counts as not liked, and a successful unlike stores 0.
		if (reply == null || reply.likeStatus == 1 || !PageUtils.requireLoginWithIntent(page, null)) return;
		page.addRequestTag(TopicApi.likeReply(reply.replyId, reply.topicId, then(2006, reply, new Done() {
			public void run() {
				reply.likeStatus = 1;
				reply.likeCount++;
			}
		})));
	}

	public static void unlike(Context context, final BaseJsonModel reply, BasePage page) {
		if (reply == null || reply.likeStatus != 1 || !PageUtils.requireLoginWithIntent(page, null)) return;
		page.addRequestTag(TopicApi.unlikeReply(reply.replyId, reply.topicId, then(2017, reply, new Done() {
			public void run() {
				reply.likeStatus = 0;
				reply.likeCount = Math.max(0, reply.likeCount - 1);
			}
		})));
	}

	/**
	 * Login is checked before the report page is built; reportId and type reach TopicReportPage
	 * through the map.
	 */
	static void openReport(BasePage page, long id, int type) {
		if (!PageUtils.requireLoginWithIntent(page, null)) return;
		HashMap<String, Object> pair = new HashMap<String, Object>();
		pair.put("reportId", id);
		pair.put("type", type);
		page.openPage(page.context, new TopicReportPage(page.context, null, pair));
	}

	/** Reports the topic (type 1). */
	public static void report(Context context, TopicInfo topic, BasePage page) {
		openReport(page, topic.topicId, 1);
	}

	public static void reportTopic(Context context, TopicInfo topic, BasePage page) {
		report(context, topic, page);
	}

	/** Reports the reply (type 3, as the reply menu does). */
	public static void reportReply(Context context, BaseJsonModel reply, BasePage page) {
		openReport(page, reply.replyId, 3);
	}

	/** Reports the user (type 2). */
	public static void bind(Context context, UserInfo2 user, BasePage page) {
		// A missing user or a userId that is not a number reports id 0, as the exception is
		// swallowed.
		long id = 0;
		try {
			id = Long.parseLong(user.userId);
		} catch (Exception e) {
		}
		openReport(page, id, 2);
	}

	/** Deletes the topic after the user confirms; 2002 tells the lists and the topic's page. */
	public static void delete(final Context context, final TopicInfo topic, final BasePage page) {
		// Login is checked before the dialog; the request goes out only from the confirm button,
		// and the topic is flagged deleted only after the server succeeds.
		if (!PageUtils.requireLoginWithIntent(page, null)) return;
		DialogHelper.showDialog(context, null, context.getString(R.string.kt_warning_delete_content),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						page.addRequestTag(TopicApi.deleteTopic(topic.topicId, then(2002, topic, new Done() {
							public void run() {
								topic.deleted = true;
							}
						})));
					}
				}, true);
	}

	public static void deleteTopic(Context context, TopicInfo topic, BasePage page) {
		delete(context, topic, page);
	}

	/** Deletes the reply after the user confirms; 2003 tells the pages that list it. */
	public static void deleteReply(final Context context, final BaseJsonModel reply, final BasePage page) {
		if (!PageUtils.requireLoginWithIntent(page, null)) return;
		DialogHelper.showDialog(context, null, context.getString(R.string.kt_warning_delete_content),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// deleteReply takes topicId first, the reverse of likeReply and
						// unlikeReply.
						page.addRequestTag(TopicApi.deleteReply(reply.topicId, reply.replyId, then(2003, reply, new Done() {
							public void run() {
								reply.deleted = true;
							}
						})));
					}
				}, true);
	}

	/** Opens moderation for the topic. */
	public static void manageTopic(Context context, TopicInfo topic, BasePage page) {
		// Unlike the other actions, no login check is made before opening the page.
		HashMap<String, Object> pair = new HashMap<String, Object>();
		pair.put("model", topic);
		pair.put("type", 1);
		page.openPage(context, new UserManagePage(context, null, pair));
	}

	/** Shares the topic to claim its campaign's reward. */
	public static void rewardTopic(Context context, TopicInfo topic, BasePage page) {
		// The page is opened by the key "topic" with the id as its only parameter and "reward" as
		// the source.
		PagesManager.openPage("topic", idParams(topic.topicId), "reward");
	}

	/** A topic's menu action picked on a list of the user's topics: opens it. */
	public static void handleTopicAction(Context context, TopicInfo topic, BasePage page) {
		PageUtils.openTopicDetail(context, page, topic);
	}

	/** The quick "create" button of a topic list: opens the editor for a new topic. */
	public static void openTopicEditor(Context context, BasePage page) {
		if (PageUtils.requireLoginWithIntent(page, null)) PagesManager.openPage("topic_create", null, "topic_list");
	}

	static ArrayList<String> idParams(long id) {
		ArrayList<String> p = new ArrayList<String>();
		p.add(String.valueOf(id));
		return p;
	}

	public static void openTopic(long id, int from, boolean standalone) {
		// standalone chooses the "deeplink" source, otherwise "inform".
		PagesManager.openPage("topic", idParams(id), standalone ? "deeplink" : "inform");
	}

	public static void openCollection(long id, int from, boolean standalone) {
		PagesManager.openPage("collection", idParams(id), standalone ? "deeplink" : "inform");
	}

	// ---- images

	/** Shows the picture tapped in a list, with the others of its row to swipe through. */
	public static void openImage(String url, AbsListView listView, BasePage page, boolean all) {
		ArrayList<ImageItem> images = new ArrayList<ImageItem>();
		// Without a list view, or when no row shows url, index is -1 and only the tapped picture
		// is shown.
		int index = listView == null ? -1 : indexOfImage(PostListAdapter.fromView(listView), url, images);
		HashMap<String, Object> data = new HashMap<String, Object>();
		// With all set and a match, the whole row's pictures are passed with the tapped one as the
		// selection.
		if (all && index >= 0) {
			data.put("image_urls", images);
			ArrayList<ImageItem> selected = new ArrayList<ImageItem>();
			selected.add(images.get(index));
			data.put("selected_image_urls", selected);
		} else {
			ImageItem one = new ImageItem();
			one.url = url;
			data.put("image_single_url", one);
		}
		PageUtils.showImagePreview(null, data, page);
	}

	public static void showContent(String url, AbsListView listView, BasePage page, boolean all) {
		openImage(url, listView, page, all);
	}

	public static void bind(String url, AbsListView listView, BasePage page, boolean all) {
		openImage(url, listView, page, all);
	}

	/** Fills images with the pictures of the row that shows url, and gives url's place among them (-1: none). */
	public static int indexOfImage(PostListAdapter adapter, String url, ArrayList<ImageItem> images) {
		// images is appended to, never cleared, so pass an empty list. Rows are searched in order
		// and the first row whose Displayable model lists url wins, with indexOf giving url's
		// first place in it.
		if (adapter == null || adapter.items == null || url == null) return -1;
		for (AbstractItem item : adapter.items) {
			Object model = item.getModel();
			List<String> urls = model instanceof Displayable ? ((Displayable) model).getImageUrls() : null;
			if (urls == null || !urls.contains(url)) continue;
			for (String u : urls) {
				ImageItem i = new ImageItem();
				i.url = u;
				images.add(i);
			}
			return urls.indexOf(url);
		}
		return -1;
	}

	public static int findImagePosition(PostListAdapter adapter, String url, ArrayList<ImageItem> images) {
		return indexOfImage(adapter, url, images);
	}

	// ---- texts

	/** The topic's title (or, without one, its content), marked when the topic is topped or highlighted. */
	public static void bindText(KTEmojiText view, TopicInfo topic, boolean summary) {
		Context c = view.getContext();
		SpannableStringBuilder b = new SpannableStringBuilder();
		// A topped and highlighted topic without a title reads "[" kt_topic_top "] ["
		// kt_topic_highlight "] ", then its summary (summary true) or its content; null text
		// becomes empty.
		if (topic.topped) b.append('[').append(c.getString(R.string.kt_topic_top)).append("] ");
		if (topic.highlighted) b.append('[').append(c.getString(R.string.kt_topic_highlight)).append("] ");
		String text = TextUtils.isEmpty(topic.title) ? (summary ? topic.getSummary() : topic.getContent()) : topic.title;
		b.append(text == null ? "" : text);
		view.setImageText(b);
	}

	public static void setDecoratedText(KTEmojiText view, TopicInfo topic, boolean summary) {
		bindText(view, topic, summary);
	}

	/** One line for a row: the item's title, else its content. */
	public static String buildDisplayText(Displayable item, boolean withTitle) {
		String title = item.getTitleText();
		CharSequence content = item.getContentText();
		// The title wins only when withTitle is true and the title is non-empty; otherwise content
		// is used even when empty, and null gives "".
		if (withTitle && !TextUtils.isEmpty(title)) return title;
		return content == null ? "" : content.toString();
	}

	/** "name reply target: content" for a reply to someone. */
	public static CharSequence buildReplyText(String name, String target, String content) {
		Context c = SdkCore.getCurrentContext();
		StringBuilder b = new StringBuilder(name == null ? "" : name);
		// With name A, target B and content hi, the result is A, the kt_reply_to string, B, then
		// ": hi"; an empty target gives "A: hi", and a null name or content becomes empty.
		if (!TextUtils.isEmpty(target)) b.append(' ').append(c.getString(R.string.kt_reply_to)).append(' ').append(target);
		return b.append(": ").append(content == null ? "" : content).toString();
	}

	public static CharSequence buildSubReplyText(String name, String target, String content) {
		return buildReplyText(name, target, content);
	}

	// ---- user tags

	/** Marks the row of the logged-in user's own post (selected state). */
	public static void bindUserTags(Context context, View root, UserInfo2 user, boolean large, int style) {
		// The selected state is also cleared for other users, so a reused row view does not keep
		// the previous row's mark.
		if (root != null) root.setSelected(user != null && user.isCurrentUser());
	}

	public static void bindHeader(Context context, View root, UserInfo2 user, boolean large, int style) {
		bindUserTags(context, root, user, large, style);
	}

	public static void bindAuthorLayout(Context context, View root, UserInfo2 user, boolean large, int style) {
		bindUserTags(context, root, user, large, style);
	}

	public static void bindLevel(Context context, View root, UserInfo2 user, boolean large, int style) {
		bindUserTags(context, root, user, large, style);
	}
}

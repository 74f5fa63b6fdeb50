/*
 * Shows one reply at the top of a list, its answers below it, and an input bar for posting new
 * answers. There are two modes. When the page is opened with replyAnswerId, it first fetches the
 * reply's detail, then builds the headers and scrolls to that answer. Otherwise it uses the reply
 * model passed in and loads answers page by page through pull-refresh. Every server call stores
 * its request id, and onResult picks a branch by matching request.tag against those ids. The
 * reply's replyToAnswerId and replyToUser fields hold the current reply target: clicks write them
 * and onReplySubmitted reads them. menuMessage and confirmMessage carry the choice from a popup
 * menu, through handler messages, to the confirm dialog.
 */
package com.elmetia.pages;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.adapter.TopicReplyAdapter2;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.cache.Request;
import com.elmetia.image.ImageLoader;
import com.elmetia.draft.SizedImageLoader;
import com.elmetia.page.BasePage;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.ReplyInputPage;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Answer;
import com.elmetia.model.BaseJsonModel;
import com.elmetia.model.ImageItem;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.QuestionnaireResult;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.topic.create.TopicReportPage;
import com.elmetia.topic.create.UserManagePage;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.FlipperController;
import com.elmetia.widget.IconButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.menu.ActionMenuBuilder;
import com.elmetia.widget.menu.MenuDialog;
import com.elmetia.topicview.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.json.JSONObject;

/**
 * The page acts as the listener for its own clicks, touches, menu picks, dialog buttons, list item
 * actions and submitted replies, so all user input comes back into the methods below.
 */
public class SubReplyPage extends BaseListPage implements DialogInterface.OnClickListener,
        View.OnClickListener, View.OnTouchListener, ItemActionListener,
        ReplyInputPage.ReplyListener, MenuDialog.OnItemSelectedListener, Observer {
    /**
     * The reply shown in the header. It comes from the "mode" param, or from the detail result in
     * detail mode, where it stays null until that result arrives.
     */
    public BaseJsonModel reply;
    /**
     * While this is non-null the page is in detail mode. onClick clears it when the user switches
     * to the full answer list.
     */
    public Long replyAnswerId;
    public IconButton likeButton;
    /**
     * Index of the targeted answer among the detail answers; showReplies uses it to scroll the
     * list.
     */
    public int selectedIndex;
    /**
     * Whether the keyboard should open for the targeted reply. It is only honoured when the reply
     * can be replied to.
     */
    public boolean showSoftInput;
    public View replyHeaderView;
    public View profileHeaderView;
    public ReplyInputPage inputController;
    public FlipperController inputBar;

    /**
     * Ids returned by the TopicApi calls. onResult compares each against request.tag to tell the
     * responses apart.
     */
    int detailRequestId;
    int listRequestId;
    int replyRequestId;
    int subReplyDeleteRequestId;
    int topicDeleteRequestId;

    /**
     * Set in handleMessage just before a confirm dialog opens, and read when a dialog button is
     * pressed.
     */
    Message confirmMessage;
    /**
     * Records which popup menu is open and, for an answer menu, the Answer it belongs to.
     */
    Message menuMessage;

    /**
     * Expects either a Long under "replyAnswerId" or, when that is missing, a BaseJsonModel under
     * "mode". reply.canReply() is called on the latter, so it must be present in that case.
     */
    public SubReplyPage(Context context, Intent viewIntent,
            HashMap<String, Object> params) {
        super(context, viewIntent, params);

        // A missing key gives null, which selects list mode.
        replyAnswerId = (Long) params.get("replyAnswerId");
        if (params.containsKey("isShowSoftInput")) {
            showSoftInput = (Boolean) params.get("isShowSoftInput");
        }
        if (replyAnswerId == null) {
            reply = (BaseJsonModel) params.get("mode");
            if (params.containsKey("isShowSoftInput")) {
                showSoftInput = (Boolean) params.get("isShowSoftInput");
            }
            // Keeps the keyboard from being requested for a reply that cannot take answers. In
            // detail mode the same check happens later, in showReplies.
            showSoftInput &= reply.canReply();

        }
    }

    @Override
    public void configurePage(BasePage.PageConfig config) {
        super.configurePage(config);

        // The layout must contain kt_sub_reply_listview and kt_input_container, which
        // onViewCreated looks up.
        config.layoutResId = R.layout.kryptanium_reply_details;
        config.pageId = "reply";
        config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        config.titleBarConfig.showBack = true;
        config.titleBarConfig.title = SdkCore.getCurrentContext().getResources().getString(R.string.kt_create_reply);
        // These are the notification ids handled in onNotification. Both refresh the like button.
        config.eventIds = new int[] {
                2006,
                2017,

        };
    }

    /**
     * Puts a single ReplyInputPage, capped at 200 characters, into the input flipper. It then
     * starts either the detail request or the first page of answers.
     */
    @Override
    public void onViewCreated(Context context, View container) {
        super.onViewCreated(context, container);

        this.listView = (ListView) container.findViewById(R.id.kt_sub_reply_listview);
        ViewGroup inputBarLayout = (ViewGroup) container.findViewById(R.id.kt_input_container);
        inputBar = new FlipperController(context, (ViewFlipper) inputBarLayout);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("maxLength", 200);
        inputController = new ReplyInputPage(this.context, params, this);
        inputBar.pushPage(this.context, inputController, null, null);

        super.setNavigator(inputBar);

        // In detail mode the headers cannot be built yet, because reply is null until the detail
        // result sets it in onResult.
        if (replyAnswerId != null) {
            super.showLoading();
            detailRequestId = TopicApi.getReplyAnswerDetail(replyAnswerId, this);
            super.addRequestTag(detailRequestId);
            super.show();
        } else {
            // The order matters here: headers are added before loadData, and bindClickListeners
            // needs the header views that addHeaderViews creates.
            super.bindPullRefresh(listView);
            addHeaderViews();
            bindClickListeners();
            loadData();
        }
    }

    /**
     * Turns the page index into an item offset. For example, page 2 with a page size of 20 asks
     * for answers 40 to 59 of reply.replyId.
     */
    @Override
    public void loadData() {
        int pageIndex = super.getRefreshOffsetTop();
        int pageSize = super.getPageSize();
        listRequestId = TopicApi.listReplyAnswers(reply.replyId, pageIndex * pageSize, pageSize, this);
        super.addRequestTag(listRequestId);
    }

    /**
     * Hides the keyboard on any touch of the header or list. It returns false so scrolling and
     * clicks still work.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewUtils.hideKeyboard(rootView);
        return false;
    }

    /**
     * Must run after addHeaderViews, since it looks up views in both header views.
     */
    public void bindClickListeners() {
        replyHeaderView.findViewById(R.id.kt_item_menu).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_like).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_sub_replay).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_avatar).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_title).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_time).setOnClickListener(this);
        replyHeaderView.findViewById(R.id.kt_item_content).setOnClickListener(this);
        replyHeaderView.setOnTouchListener(this);
        listView.setOnTouchListener(this);

        View replyDetailBtn = profileHeaderView.findViewById(R.id.kt_user_profile_to_replay_detail);
        // The "to reply detail" button only makes sense in detail mode, where clicking it switches
        // to the full list. In list mode it is hidden.
        if (replyAnswerId != null) {
            replyDetailBtn.setOnClickListener(this);
        } else {
            replyDetailBtn.setVisibility(View.GONE);
        }
        profileHeaderView.findViewById(R.id.kt_user_profile_to_topic_detail).setOnClickListener(this);
    }

    /**
     * Both headers are always added to the list, but their content is filled in only when reply is
     * known.
     */
    public void addHeaderViews() {
        replyHeaderView = View.inflate(SdkCore.getCurrentContext(),
                R.layout.kt_topic_sub_replay_list_header, null);
        profileHeaderView = View.inflate(SdkCore.getCurrentContext(),
                R.layout.kt_user_profile_sub_reply_header2, null);
        listView.addHeaderView(replyHeaderView);
        listView.addHeaderView(profileHeaderView);

        if (reply != null) {
            ImageView logoView = (ImageView) replyHeaderView.findViewById(R.id.kt_item_avatar);
            // For a deleted reply a null avatar URL is passed and the nickname is replaced by
            // "...".
            PageUtils.loadAvatar(reply.isDeleted() ? null : reply.getUser().avatarUrl,
                    new ImageLoader(logoView, ImageCacheManager.getThumbnailCache()),
                            logoView, false);

            TextView titleView = (TextView) replyHeaderView
                    .findViewById(R.id.kt_item_title);
            titleView.setText(reply.isDeleted() ? "..." : reply.getUser().nickname);

            TextView timeView = (TextView) replyHeaderView
                    .findViewById(R.id.kt_item_time);
            // createTime is in seconds, so it is multiplied by 1000 to get the milliseconds that
            // formatRelativeTime receives.
            timeView.setText(reply.isDeleted() ? ""
                    : Tools.formatRelativeTime(context, reply.getCreateTime() * 1000L, false) + "");

            KTEmojiText contentView = (KTEmojiText) replyHeaderView
                    .findViewById(R.id.kt_item_content);
            if (reply.isDeleted()) {
                contentView.setText(R.string.kt_content_already_removed);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setImageText(reply.getContent().trim());
            }

            List<String> imageUrls = reply.getImageUrls();
            ImageView imageView = (ImageView) replyHeaderView
                    .findViewById(R.id.kt_item_image);
            View imageContainer = replyHeaderView
                    .findViewById(R.id.kt_item_images);
            // The image section is shown only when the reply has at least one URL; otherwise both
            // the image and its container are hidden.
            if (imageUrls != null && !imageUrls.isEmpty()) {
                SizedImageLoader loader = new SizedImageLoader(imageView, ImageCacheManager
                        .getNormalImageCache(), ScreenInfo.imageSize);
                loader.maxWidth = -1;
                PageUtils.bindImageSection(imageUrls, imageView,
                        imageContainer, false, ScreenInfo.imageSize, loader, this);
            } else {
                imageView.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
            }

            View btnLike = replyHeaderView.findViewById(R.id.kt_like);
            likeButton = new IconButton(this.context, btnLike);
            likeButton.setIcon(R.drawable.kt_icon_like);
            likeButton.setUser(reply.likeCount);
            // Any likeStatus above 0 shows as liked. Here the last argument is false, while
            // onNotification passes true for the same update.
            likeButton.setState(this.context, reply.likeStatus > 0, false);
            likeButton.getView().setVisibility(View.VISIBLE);

            // Only the icon is set on this button; its click is wired in bindClickListeners to
            // open the input.
            View btnReply = replyHeaderView.findViewById(R.id.kt_sub_replay);
            IconButton replyButton = new IconButton(this.context, btnReply);
            replyButton.setIcon(R.drawable.kryptanium_icon_reply);
        }
    }

    /**
     * With isReset the list gets a new adapter and is scrolled to the answer the reply targets.
     * Without it, the items are added to the existing adapter's. That adapter is wrapped in a
     * HeaderViewListAdapter because headers exist. A null list counts as empty.
     */
    public void showReplies(ArrayList<Answer> replies, boolean isReset) {
        // Each Answer is wrapped as a TopicReplyAdapter2 item, the same wrapping that
        // createListItem uses.
        int size = replies == null ? 0 : replies.size();
        ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
        for (int i = 0; i < size; i++) {
            Answer replyAnswer = replies.get(i);
            AbstractItem item = new TopicReplyAdapter2(this, replyAnswer);
            items.add(item);
            // On a reset, the answer whose id equals reply.replyToAnswerId becomes the selected
            // row. Its author becomes the reply target and input hint, and the keyboard opens if
            // requested and allowed.
            if (isReset && replyAnswer.answerId == reply.replyToAnswerId) {
                selectedIndex = i;
                reply.replyToUser = replyAnswer.user;
                inputController.setHint(reply.replyToUser.nickname);
                if (showSoftInput && reply.canReply()) {
                    inputController.showInput();
                }
            }
        }

        // The append path expects an adapter to be set already. Because the list has headers,
        // getAdapter returns a HeaderViewListAdapter and the PostListAdapter sits inside it.
        if (!isReset) {
            PostListAdapter adapter = (PostListAdapter) ((HeaderViewListAdapter) listView
                    .getAdapter()).getWrappedAdapter();
            adapter.addItems(items);
            adapter.notifyDataSetChanged();
        } else {
            PostListAdapter adapter = new PostListAdapter(this.context, listView, items);
            listView.setAdapter(adapter);
            // Scrolls so the targeted answer sits 50 dp below the top of the list.
            listView.setSelectionFromTop(selectedIndex, ViewUtils
                    .dpToPx(this.context, 50.0F));
            // Ids are looked up as strings, so the long id is joined with "" first. A matching
            // item gets the event (0, 1) and the list is redrawn.
            AbstractItem item = adapter.findById(reply.replyToAnswerId + "");
            if (item != null) {
                item.onEvent(0, 1, null);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * In detail mode this only calls refresh on the pull-refresh view. Otherwise the base class
     * schedules and the page reloads from the server.
     */
    @Override
    public void scheduleNext() {
        if (this.replyAnswerId != null) {
            super.getPullRefreshView().refresh();
        } else {
            super.scheduleNext();
            super.reload();
        }
    }

    /**
     * The base list page calls this for each parsed item from setItems, so every item here must be
     * an Answer.
     */
    @Override
    public AbstractItem createListItem(JsonParsable item) {
        return new TopicReplyAdapter2(this, (Answer) item);
    }

    /**
     * Results that arrive after the page is destroyed are dropped so no views are touched. The
     * loading indicator is then hidden whatever request finished.
     */
    @Override
    public void onResult(Request request, boolean result, Object dataObject, Object error) {
        if (super.isDestroyed()) {
            return;
        }
        super.hideLoading();

        // detailed
        if (detailRequestId == request.tag) {
            if (result) {
                QuestionnaireResult questionnaire = (QuestionnaireResult) dataObject;
                ArrayList<Answer> answers = questionnaire.answers;
                // The detail result replaces the header model. replyToAnswerId is set to the
                // requested answer id so showReplies can find and scroll to it.
                reply = questionnaire;
                reply.replyToAnswerId = replyAnswerId;
                // The order is required: headers need reply, listeners need the headers, and
                // showReplies needs the list and inputController.
                addHeaderViews();
                bindClickListeners();
                showReplies(answers, true);
                super.show();
            } else {
                KTError ktError = (KTError) error;
                AppUtils.showToast(ktError.description);
                // A failed detail load shows the error text and hides the page.
                super.hide();
            }
        }

        else if (listRequestId == request.tag) {
            // On failure paging stays null, and setLoadResult gets the failure flag from !result.
            Paginator paging = null;
            if (result) {
                paging = (Paginator) dataObject;
                ArrayList<JsonParsable> items = paging.getItems();
                // The items are placed at the current refresh offset, the same page index that
                // loadData used.
                super.setItems(items, getRefreshOffsetTop());
                show();
            } else {
                KTError ktError = (KTError) error;
                AppUtils.showToast(ktError.description);
                hide();
            }

            super.getPullRefreshView().refresh();
            setLoadResult(paging, !result, getPageSize());
            super.show();
        }

        else if (subReplyDeleteRequestId == request.tag) {
            if (result) {
                PostListAdapter adapter = (PostListAdapter) ((HeaderViewListAdapter) listView
                        .getAdapter()).getWrappedAdapter();
                // The deleted answer's id is taken back from the request's own parameter, so the
                // right row is removed without relying on the response body.
                String id = (String) request.getParam("reply_answer_id");
                adapter.removeById(id);
                adapter.notifyDataSetChanged();
                // Notification 2025 tells other observers that an answer was deleted.
                NotificationCenter.postNotificationWithId(2025);
            } else {
                PageUtils.showKTError(error);
            }
        }

        else if (topicDeleteRequestId == request.tag) {
            if (result) {
                // A successful delete of the shown reply posts notification 2003 with the reply
                // attached, then animates the page.
                Notification notification = new Notification(2003);
                notification.firstObject = reply;
                NotificationCenter.postNotification(notification);
                super.animateIn(this.context);
            } else {
                KTError ktError = (KTError) error;
                AppUtils.showToast(ktError.description);
            }
        }

        else if (replyRequestId == request.tag) {
            // Instead of reloading, the new answer is built locally from the id in the response
            // and the text that was sent, then appended with showReplies.
            if (result) {
                // this is a reply to an Answer
                JSONObject resultObj = (JSONObject) dataObject;
                ArrayList<Answer> answers = new ArrayList<Answer>(1);
                Answer answer = new Answer();
                // Stored in seconds, matching the createTime convention that addHeaderViews
                // multiplies by 1000.
                answer.createTime = System.currentTimeMillis() / 1000L;
                answer.user = LoginManager.getLoginUser();
                answer.replyToUser = reply.replyToUser;
                answer.answerId = resultObj
                        .optLong("reply_answer_id");
                String content = (String) request.getParam("content");
                answer.content = content;
                answers.add(answer);
                showReplies(answers, false);
                // Notification 2027 signals that a new answer was posted.
                NotificationCenter.postNotificationWithId(2027);
                if (inputController.isInputShown()) {
                    inputController.hideInput();
                }
            } else {
                // A failed reply shows an error only when one is given.
                if (error != null) {
                    PageUtils.showKTError(error);
                }
            }
        }
    }

    /**
     * Both registered event ids refresh the like count and state from reply. likeButton exists
     * only after addHeaderViews has run with a non-null reply.
     */
    @Override
    public void onNotification(Notification notification) {
        super.onNotification(notification);
        if (notification.notificationId == 2006) {
            likeButton.setUser(reply.likeCount);
            likeButton.setState(this.context, reply.likeStatus > 0, true);
        } else if (notification.notificationId == 2017) {
            likeButton.setUser(reply.likeCount);
            likeButton.setState(this.context, reply.likeStatus > 0, true);
        }
    }

    /**
     * Dispatches item actions. Codes 0, 1 and 3 expect an Answer in data; code 50 carries an image
     * URL string, so answer stays null in that case.
     */
    @Override
    public void onItemAction(AbstractItem item, int action, Object data) {
        Answer answer = null;
        if (data instanceof Answer) {
            answer = (Answer) data;
        }
        switch (action) {
            case 1:
                // A tap while the input is open only closes it and does not change the target.
                if (inputController.isInputShown()) {
                    inputController.hideInput();
                } else {
                    if (reply.canReply()) {
                        // Targets the tapped answer. The hint becomes the kt_create_reply text
                        // followed by a space, the nickname and a colon.
                        reply.replyToAnswerId = answer.answerId;
                        reply.replyToUser = answer.user;
                        String hint = SdkCore.getCurrentContext().getString(
                                R.string.kt_create_reply)
                                + " " + answer.user.nickname + ":";
                        inputController.showInput();
                        inputController.setHint(hint);
                    } else {
                        AppUtils.showToastById(R.string.kt_locked);
                    }
                }
                break;
            case 0:
                PageUtils.openUser(this, answer.user);
                break;
            case 3:
                // User ids are strings, so both are parsed to longs. The menu opens only for the
                // logged-in user's own answers.
                long authorId = Long.parseLong(answer.user.userId);
                if (LoginManager.getLoginUser() != null &&
                        authorId == Long.valueOf(LoginManager.getLoginUser().userId))
                    showReplyMenu(item, answer);
                break;
            case 50: {
                ImageItem image = new ImageItem();
                String imageUrl = (String) data;
                ArrayList<ImageItem> images = new ArrayList<ImageItem>();
                // The preview list is built from the header reply's image URLs.
                // ContentBinder.findImagePosition receives the list adapter, the clicked URL and
                // this list, and returns the start position.
                if (reply.getImageUrls() != null) {
                    for (String url : reply.getImageUrls()) {
                        image = new ImageItem();
                        image.url = url;
                        images.add(image);
                    }
                }
                int position = ContentBinder.findImagePosition(
                        PostListAdapter.fromView(listView), imageUrl, images);
                Intent intent = new Intent();

                HashMap<String, Object> params = new HashMap<String, Object>();
                // The preview flag and position go into the intent extras, while the image list
                // goes into params.
                intent.putExtra("image_isPreview", true);
                intent.putExtra("image_postion", position);
                params.put("image_urls", images);
                PageUtils.showImagePreview(intent, params, this);
            }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.kt_like) {
            // Only a likeStatus of exactly 1 leads to unlike; every other value leads to like.
            if (reply.likeStatus == 1) {
                ContentBinder.unlike(this.context, reply, this);
            } else {
                ContentBinder.like(this.context, reply, this);
            }
        } else if (id == R.id.kt_item_avatar) {
            PageUtils.openUser(this, reply.author);
        } else if (id == R.id.kt_item_title || id == R.id.kt_item_time
                || id == R.id.kt_item_content || id == R.id.kt_sub_replay) {
            // Tapping the header body targets the reply itself: replyToAnswerId 0 and no
            // replyToUser, which onReplySubmitted then sends.
            if (reply.canReply()) {
                inputController.showInput();
                reply.replyToAnswerId = 0L;
                reply.replyToUser = null;
            } else {
                AppUtils.showToastById(R.string.kt_locked);
            }
        } else if (id == R.id.kt_item_menu) {
            // menuMessage records which menu is open, so onItemSelected knows how to read the
            // selection.
            menuMessage = new Message();
            menuMessage.what = MENU_ID_CONTENT;
            PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();
            params.anchorView = v;
            params.gravity = Gravity.RIGHT | Gravity.TOP;

            // The shared topic menu is inflated and then trimmed. Delete stays only for the
            // reply's author, and manage stays only for a logged-in user whose adminLevel is not
            // 0.
            params.menu = new ActionMenuBuilder(this.context);
            ((Activity) this.context).getMenuInflater().inflate(
                    R.menu.kryptanium_menu_topic,
                    params.menu);
            if (!reply.author.isMe()) {
                params.menu.removeItem(R.id.kt_menu_delete);
            }
            if(LoginManager.getLoginUser() == null ||
                    LoginManager.getLoginUser().adminLevel == 0){
                params.menu.removeItem(R.id.kt_menu_manage);
            }
            params.styleConfig = this;
            super.showPopupMenu(params);
        } else if (id == R.id.kt_user_profile_to_replay_detail) {
            // Clearing replyAnswerId sends scheduleNext down its reload path, which loads the full
            // list instead of the detail.
            replyAnswerId = null;
            v.setVisibility(View.GONE);
            scheduleNext();
        } else if (id == R.id.kt_user_profile_to_topic_detail) {
            // topicId is converted with Long.valueOf before the topic detail page opens.
            PageUtils.openTopicDetail(this.context, this, Long.valueOf(reply.topicId));
        }
    }

    /**
     * Values for menuMessage.what. MENU_ID_REPORT marks an answer menu opened by showReplyMenu,
     * and MENU_ID_CONTENT marks the header reply's menu.
     */
    static final int MENU_ID_REPORT = 1;
    static final int MENU_ID_CONTENT = 2;

    /**
     * Selections are ignored unless a menu was opened through this page and menuMessage was
     * recorded.
     */
    @Override
    public void onItemSelected(MenuDialog parent, MenuItem item) {
        if (menuMessage == null)
            return;
        switch (menuMessage.what) {
            case MENU_ID_REPORT: {
                // For an answer menu only delete is handled. The Answer stored in menuMessage.obj
                // is passed to the handler.
                if (item.getItemId() == R.id.kt_menu_delete) {
                    super.getHandler()
                            .obtainMessage(MESSAGE_DELETE_REPLY,
                                    menuMessage.obj).sendToTarget();
                }
            }
                break;
            case MENU_ID_CONTENT: {
                if (item.getItemId() == R.id.kt_menu_report) {
                    // For the header menu, report and delete go through the handler, while manage
                    // opens UserManagePage for the reply with type 3.
                    super.getHandler().sendEmptyMessage(MESSAGE_REPORT);
                } else if (item.getItemId() == R.id.kt_menu_delete) {
                    super.getHandler().sendEmptyMessage(MESSAGE_DELETE_SELF_REPLY);
                } else if(item.getItemId() == R.id.kt_menu_manage){
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("model", reply);
                    params.put("type", 3);
                    UserManagePage page = new UserManagePage(this.context, null, params);
                    super.openPage(this.context, page);
                }
            }
                break;
        }
    }

    /**
     * Anchors the menu at the avatar of the answer's row and removes manage and report. The Answer
     * is kept in menuMessage for onItemSelected.
     */
    public void showReplyMenu(AbstractItem item, Answer answer) {
        PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();
        params.anchorView = PageUtils.findViewForItem(listView, item)
                .findViewById(R.id.kt_item_avatar);
        params.menu = new ActionMenuBuilder(this.context);
        ((Activity) this.context).getMenuInflater().inflate(R.menu.kryptanium_menu_topic,
                params.menu);
        params.menu.removeItem(R.id.kt_menu_manage);
        params.menu.removeItem(R.id.kt_menu_report);
        params.styleConfig = this;
        menuMessage = new Message();
        menuMessage.what = MENU_ID_REPORT;
        menuMessage.obj = answer;
        super.showPopupMenu(params);
    }

    /**
     * Handler message codes. They are matched in handleMessage and kept apart from the menu ids
     * even though the values overlap.
     */
    static final int MESSAGE_REPORT = 1;
    static final int MESSAGE_DELETE_SELF_REPLY = 2;
    static final int MESSAGE_DELETE_REPLY = 3;

    /**
     * Each action first requires a login. The delete cases only open a confirm dialog; the request
     * itself is sent from the dialog's onClick.
     */
    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MESSAGE_REPORT: {
                if (PageUtils.requireLoginWithIntent(this, null)) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // Reports the shown reply by its replyId, with type 3.
                    params.put("reportId", reply.replyId);
                    params.put("type", 3);
                    TopicReportPage topicReportPage = new TopicReportPage(this.context, null,
                            params);
                    super.openPage(this.context, topicReportPage);

                }
            }
                break;
            case MESSAGE_DELETE_SELF_REPLY: {
                if (PageUtils.requireLoginWithIntent(this, null)) {
                    this.confirmMessage = new Message();
                    this.confirmMessage.what = MESSAGE_DELETE_SELF_REPLY;
                    // This message comes from sendEmptyMessage, so obj is null. The self-delete
                    // path later uses reply instead.
                    this.confirmMessage.obj = msg.obj;
                    String warning = this.context
                            .getString(R.string.kt_warning_delete_content);
                    DialogHelper.showDialog(this.context, null, warning, this, true);
                }
            }
                break;
            case MESSAGE_DELETE_REPLY: {
                if (PageUtils.requireLoginWithIntent(this, null)) {
                    String warning = this.context
                            .getString(R.string.kt_warning_delete_content);
                    this.confirmMessage = new Message();
                    this.confirmMessage.what = MESSAGE_DELETE_REPLY;
                    this.confirmMessage.obj = msg.obj;
                    DialogHelper.showDialog(this.context, null, warning, this, true);
                }
            }
                break;
        }
        return false;
    }

    /**
     * Only the positive button continues, and only after handleMessage has set confirmMessage.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (confirmMessage == null || which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        switch (confirmMessage.what) {
            case MESSAGE_DELETE_SELF_REPLY: {
                super.showLoading();
                // Deletes the header reply by topic and reply id. The result is handled in
                // onResult's topicDeleteRequestId branch.
                topicDeleteRequestId = TopicApi.deleteReply(reply.topicId, reply.replyId, this);
                super.addRequestTag(topicDeleteRequestId);
            }
                break;
            case MESSAGE_DELETE_REPLY: {
                Answer item = (Answer) confirmMessage.obj;
                super.showLoading();
                // Deletes the answer chosen in the answer menu; onResult then removes its row by
                // id.
                subReplyDeleteRequestId = TopicApi.deleteReplyAnswer(item.answerId, this);
                super.addRequestTag(subReplyDeleteRequestId);
            }
                break;
        }
    }

    /**
     * The parameter is the submitted text and hides the reply field, hence this.reply. The target
     * is this.reply.replyToAnswerId, which is 0 when replying to the reply itself.
     */
    @Override
    public void onReplySubmitted(String reply) {
        replyRequestId = TopicApi.createReplyAnswer(this.reply.replyId, reply,
                this.reply.replyToAnswerId, this);
        super.addRequestTag(replyRequestId);
    }

}

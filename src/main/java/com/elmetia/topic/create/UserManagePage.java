/*
 * Shows a moderation page for either a topic or a user, chosen by the "type" extra, and turns each
 * confirmed action into a TopicApi request. On view creation it binds its views and asks for the
 * manage permissions. The reply, whether it succeeds or not, builds the category and main-page
 * option lists, sets which rows are visible and only then shows the page. Each row click or list
 * item click opens a confirm dialog whose positive action calls one of the request methods, which
 * stores the returned id in its own field. onResult matches replies against those ids, updates the
 * local topic flags, refreshes the rows and, for most actions, posts a notification carrying the
 * changed model.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.cache.Request;
import com.elmetia.common.AppUtils;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.model.BaseJsonModel;
import com.elmetia.model.MessageAction;
import com.elmetia.model.SdkConfig;
import com.elmetia.model.TopicInfo;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topicview.DialogHelper;
import com.elmetia.widget.KTLineWrapLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 管理帖子 页面
 */
public class UserManagePage extends BasePage {

    /**
     * Ids returned by TopicApi for the latest request of each kind. onResult compares a reply's
     * tag with these to decide which branch handles it.
     */
    public int loadRequest;
    public int reportRequest;
    public int lockRequest;
    public int unlockRequest;
    public int moveRequest;
    public int highlightRequest;
    public int unhighlightRequest;
    public int insertRequest;
    /**
     * Rows and titles bound in bindViews. refreshControls toggles their visibility and, for the
     * lock and highlight rows, swaps the title text to match the topic's current state.
     */
    public LinearLayout reportLayout;
    public LinearLayout lockLayout;
    public TextView lockTitle;
    public LinearLayout categoryLayout;
    public LinearLayout highlightLayout;
    public TextView highlightTitle;
    public LinearLayout mainPageInsertLayout;

    /**
     * Wrapping label lists filled by initCategoryViews: one holds the configured categories, the
     * other the main-page insert options.
     */
    public KTLineWrapLayout categoryView;
    public KTLineWrapLayout mainPageInsertView;
    /**
     * Shown by refreshControls only when the topic has a top, highlight or insert permission that
     * applies to it.
     */
    public TextView sublineText;
    /**
     * Target category id of the latest move request, kept so a successful reply can copy it into
     * topic.categoryId.
     */
    public int selectedCategory = 0;
    /**
     * Read from the "type" extra. The value 1 means the model is a TopicInfo, and any other value
     * means a BaseJsonModel user.
     */
    public int modelType;

    /**
     * The constructor sets exactly one of these two, matching modelType; the other stays null, so
     * code that reads topic must only run when modelType is 1.
     */
    public TopicInfo topic = null;
    public BaseJsonModel user = null;

    public UserManagePage(Context context, Intent attachedIntent, HashMap<String, Object> extrasMap) {
        super(context, attachedIntent, extrasMap);
        // Unboxing throws a NullPointerException if the "type" extra is missing, so callers must
        // always supply it together with "model".
        modelType = (Integer) extrasMap.get("type");
        if (modelType == 1) {
            topic = (TopicInfo) extrasMap.get("model");
        } else {
            user = (BaseJsonModel) extrasMap.get("model");
        }
    }

    @Override
    public void configurePage(PageConfig out_config) {
        super.configurePage(out_config);
        out_config.layoutResId = R.layout.kryptanium_user_manage_layout;
        out_config.pageId = "user_manage";
        out_config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        out_config.titleBarConfig.showBack = true;
        out_config.titleBarConfig.title = context.getResources().getString(R.string.kt_manage_title_manage);
        // Only these three rows reach onViewClick. The category and insert lists handle their own
        // item clicks through listeners set in initCategoryViews.
        out_config.clickIds = new int[]{R.id.kryptanium_user_manage_report_layout,
                R.id.kryptanium_user_manage_lock_layout,
                R.id.kryptanium_user_manage_highlight_layout};
    }

    /**
     * 若权限列表未获取到，此界面不会显示，直到收到获取权限结果
     */
    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Views must be bound before initCategoryViews (run once the permissions are in), which
        // writes to categoryView and mainPageInsertView.
        bindViews(view);
        // 获取管理权限
        loadRequest = TopicApi.getManagePermission(String.valueOf(SdkConfig.appId), this);
    }

    /**
     * Caches every view that the click handlers and refreshControls touch. Each cast assumes the
     * layout declares that view type under the given id.
     */
    public void bindViews(View rootView) {
        reportLayout = (LinearLayout) rootView.findViewById(R.id.kryptanium_user_manage_report_layout);
        lockLayout = (LinearLayout) rootView.findViewById(R.id.kryptanium_user_manage_lock_layout);
        lockTitle = (TextView) rootView.findViewById(R.id.kryptanium_user_manage_lock_title);
        categoryLayout = (LinearLayout) rootView.findViewById(R.id.kryptanium_user_manage_category_layout);
        highlightLayout = (LinearLayout) rootView.findViewById(R.id.kryptanium_user_manage_highlight_layout);
        highlightTitle = (TextView) rootView.findViewById(R.id.kryptanium_user_manage_highlight_title);
        mainPageInsertLayout = (LinearLayout) rootView.findViewById(R.id.kryptanium_user_manage_main_page_insert_layout);
        categoryView = (KTLineWrapLayout) rootView.findViewById(R.id.kryptanium_user_manage_category);
        mainPageInsertView = (KTLineWrapLayout) rootView.findViewById(R.id.kryptanium_user_manage_main_page_insert);
        sublineText = (TextView) rootView.findViewById(R.id.kryptanium_user_manage_subline);
    }

    @Override
    public void onViewClick(View view) {
        int vId = view.getId();
        // The quarantine request is sent only from the dialog's listener, never from the row click
        // itself.
        if (vId == R.id.kryptanium_user_manage_report_layout) {
            DialogInterface.OnClickListener onRemoveClicked = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    quarantine();
                }
            };

            String title = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_quarantine_title);
            String message = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_quarantine_text);
            DialogHelper.showDialog(SdkCore.getCurrentContext(), title, message, onRemoveClicked, true);

        } else if (vId == R.id.kryptanium_user_manage_lock_layout) {

            // The listener reads topic.locked again when pressed, so it toggles whatever state the
            // topic holds at that moment. This branch relies on refreshControls hiding the lock
            // row for user models, because topic is null then.
            DialogInterface.OnClickListener onRemoveClicked = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (topic.locked) {
                        unlock();
                    } else {
                        lock();
                    }
                }
            };

            // The dialog wording is picked from the lock state at click time: a locked topic gets
            // the unlock title and text.
            String title;
            String message;
            // 锁定
            if (topic.locked) {
                title = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_unlock_title);
                message = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_unlock_text);
            } else {
                title = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_lock_title);
                message = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_lock_text);
            }
            DialogHelper.showDialog(SdkCore.getCurrentContext(), title, message, onRemoveClicked, true);

        } else if (vId == R.id.kryptanium_user_manage_highlight_layout) {
            // Works like the lock branch: the listener reads topic.highlighted when pressed and
            // calls unhighlight or highlight to match.
            DialogInterface.OnClickListener onRemoveClicked = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (topic.highlighted) {
                        unhighlight();
                    } else {
                        highlight();
                    }
                }
            };

            String title;
            String message;

            if (topic.highlighted) {
                title = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_unhighlight_title);
                message = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_unhighlight_text);
            } else {
                title = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_highlight_title);
                message = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_highlight_text);
            }
            DialogHelper.showDialog(SdkCore.getCurrentContext(), title, message, onRemoveClicked, true);

        }
    }

    @Override
    public void onResult(Request request, boolean success, Object result, Object tag) {
        // Replies are told apart by comparing the tag with the id stored when each request was
        // sent. The permission load builds the option lists from the permissions, refreshes the
        // rows and shows the page even when it fails.
        if (request.tag == loadRequest) {
            // 初始化给帖子加分类控件
            initCategoryViews();
            refreshControls();
            super.show();
        } else if (request.tag == reportRequest) {
            // Every action branch first calls hideLoading. On failure the tag argument is cast to
            // KTError and its description is shown; the tag is only read on failure.
            super.hideLoading();
            if (success) {
                AppUtils.showToastById(R.string.kt_update_success);
                Notification notification;
                // The notification code depends on which kind of model was quarantined, and the
                // model itself travels as firstObject.
                if (modelType == 1) {
                    notification = new Notification(2004);
                    notification.firstObject = topic;
                } else {
                    notification = new Notification(2005);
                    notification.firstObject = user;

                }
                NotificationCenter.postNotification(notification);
                // animateIn runs only while the page still exists, since the reply can arrive
                // after the page was destroyed.
                if (!super.isDestroyed()) {
                    super.animateIn(context);
                }
            } else {
                KTError error = (KTError) tag;
                AppUtils.showToast(error.description);
            }
        } else if (request.tag == lockRequest) {
            super.hideLoading();
            if (success) {
                AppUtils.showToastById(R.string.kt_update_success);
                // The local flag changes only after the server confirms. refreshControls then
                // shows the row with the unlock title if topic_unlock is granted.
                topic.locked = true;
                refreshControls();
                Notification notification = new Notification(2020);
                notification.firstObject = topic;
                NotificationCenter.postNotification(notification);
            } else {
                KTError error = (KTError) tag;
                AppUtils.showToast(error.description);
            }
        } else if (request.tag == unlockRequest) {
            super.hideLoading();
            if (success) {
                AppUtils.showToastById(R.string.kt_update_success);
                // Lock and unlock post the same notification code; listeners read the new state
                // from the topic itself.
                topic.locked = false;
                refreshControls();
                Notification notification = new Notification(2020);
                notification.firstObject = topic;
                NotificationCenter.postNotification(notification);
            } else {
                KTError error = (KTError) tag;
                AppUtils.showToast(error.description);
            }
        } else if (request.tag == moveRequest) {
            super.hideLoading();
            if (success) {
                // selectedCategory was set by moveToCategory when the request was sent. For
                // example, moving to category 5 leaves topic.categoryId at 5 once the reply
                // succeeds.
                topic.categoryId = selectedCategory;
                AppUtils.showToastById(R.string.kt_update_success);
                refreshControls();
                // fire move category
                Notification notification = new Notification(2021);
                notification.firstObject = topic;
                NotificationCenter.postNotification(notification);
            } else {
                KTError error = (KTError) tag;
                AppUtils.showToast(error.description);
            }
        } else if (request.tag == highlightRequest) {
            super.hideLoading();
            if (success) {
                AppUtils.showToastById(R.string.kt_update_success);
                // Highlighting also hides the report row for topics, because refreshControls shows
                // that row only for topics that are neither highlighted nor topped.
                topic.highlighted = true;
                refreshControls();
                Notification notification = new Notification(2023);
                notification.firstObject = topic;
                NotificationCenter.postNotification(notification);
            } else {
                KTError error = (KTError) tag;
                AppUtils.showToast(error.description);
            }
        } else if (request.tag == unhighlightRequest) {
            super.hideLoading();
            if (success) {
                AppUtils.showToastById(R.string.kt_update_success);
                // Unlike lock and unlock, highlight and unhighlight post different notification
                // codes.
                topic.highlighted = false;
                refreshControls();
                Notification notification = new Notification(2024);
                notification.firstObject = topic;
                NotificationCenter.postNotification(notification);
            } else {
                KTError error = (KTError) tag;
                AppUtils.showToast(error.description);
            }
        } else if (request.tag == insertRequest) {
            super.hideLoading();
            if (success) {
                // Inserting changes no local field and posts no notification; it only refreshes
                // the rows.
                AppUtils.showToastById(R.string.kt_update_success);
                refreshControls();
            } else {
                KTError error = (KTError) tag;
                AppUtils.showToast(error.description);
            }
        }
    }

    /**
     * 帖子移入小黑屋
     */
    public void quarantine() {
        // The id sent is the topic id for topics and the user id for users. modelType is passed
        // along so the request carries which kind of model it is.
        String userName;
        if (modelType == 1) {
            userName = String.valueOf(topic.topicId);
        } else {
            userName = String.valueOf(user.id);
        }
        reportRequest = TopicApi.reportTopic(String.valueOf(SdkConfig.appId), userName, modelType, this);
        super.addRequestTag(reportRequest);
    }

    /**
     * Each request method overwrites its id field before registering it, so onResult routes only
     * the latest request of that kind.
     */
    public void lock() {
        lockRequest = TopicApi.lockTopic(String.valueOf(SdkConfig.appId), String.valueOf(topic.topicId), this);
        super.addRequestTag(lockRequest);
    }

    public void unlock() {
        unlockRequest = TopicApi.unlockTopic(String.valueOf(SdkConfig.appId), String.valueOf(topic.topicId), this);
        super.addRequestTag(unlockRequest);
    }

    /**
     * Stores the target before sending so onResult can apply it to the topic on success.
     */
    public void moveToCategory(int target) {
        selectedCategory = target;
        moveRequest = TopicApi.setTopicCategory(String.valueOf(SdkConfig.appId), String.valueOf(topic.topicId), target, this);
        super.addRequestTag(moveRequest);
    }

    public void highlight() {
        highlightRequest = TopicApi.highlightTopic(String.valueOf(SdkConfig.appId), String.valueOf(topic.topicId), this);
        super.addRequestTag(highlightRequest);
    }

    public void unhighlight() {
        unhighlightRequest = TopicApi.unhighlightTopic(String.valueOf(SdkConfig.appId), String.valueOf(topic.topicId), this);
        super.addRequestTag(unhighlightRequest);
    }

    /**
     * pos is the chosen insert option's id, which is 0 for the hot-topics option.
     */
    public void insertToMainPage(int pos) {
        insertRequest = TopicApi.insertHotTopic(String.valueOf(SdkConfig.appId), String.valueOf(topic.topicId), pos, this);
        super.addRequestTag(insertRequest);
    }

    public void initCategoryViews() {
        // Only topics get option lists. For users both lists stay unfilled, and refreshControls
        // hides their rows.
        if (modelType == 1) {
            final ArrayList<SdkConfig.CategoryItem> categories = SdkConfig.categories;
            ArrayList<String> list = new ArrayList<String>();
            if (categories.size() > 0) {
                int count = 0;
                for (SdkConfig.CategoryItem item : categories) {
                    list.add(item.name);
                    // Selects the label whose category id equals the topic's current one. For
                    // example, with categories [A id 3, B id 7] and categoryId 7, index 1 is
                    // selected. If none match, nothing is selected here.
                    if (item.id == topic.categoryId) {
                        categoryView.setSelectIndex(count);
                    }
                    count++;
                }
            }
            categoryView.setData(list);
            categoryView.onItemClickListener = new KTLineWrapLayout.OnItemClickListener() {

                @Override
                public void onItemClick(View child, String value) {

                    // The value argument is not used. The label text is read from the clicked
                    // child and matched against category names, so if two categories share a name,
                    // the first one wins.
                    TextView textView = (TextView) child;
                    String checkedText = textView.getText().toString();
                    for (int count = 0; count < categories.size(); count++) {
                        // A label matches the category of the same name.
                        if (!checkedText.equals(categories.get(count).name)) {
                            continue;
                        }
                        categoryView.setSelectIndex(count);
                        // Clicking the current category only reselects it. A different category
                        // asks for confirmation, and its captured id is sent when the user
                        // confirms.
                        if (categories.get(count).id != topic.categoryId) {
                            final int categoryId = categories.get(count).id;
                            DialogInterface.OnClickListener onRemoveClicked = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    moveToCategory(categoryId);
                                }
                            };

                            String title = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_move_title);
                            String message = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_move_text);
                            DialogHelper.showDialog(SdkCore.getCurrentContext(), title, message, onRemoveClicked, true);
                        }
                        break;
                    }
                }
            };

            // 插入首页选项
            final ArrayList<SdkConfig.CategoryItem> items = new ArrayList<SdkConfig.CategoryItem>();
            SdkConfig.CategoryItem defaultItem = new SdkConfig.CategoryItem();
            defaultItem.name = SdkCore.getCurrentContext().getString(R.string.kt_manage_option_hot_topics);
            defaultItem.id = 0;

            SdkConfig.CategoryItem defaultItem1 = new SdkConfig.CategoryItem();
            defaultItem1.name = SdkCore.getCurrentContext().getString(R.string.kt_manage_option_recommended_photos);
            defaultItem1.id = 1;

            SdkConfig.CategoryItem defaultItem3 = new SdkConfig.CategoryItem();
            defaultItem3.name = SdkCore.getCurrentContext().getString(R.string.kt_manage_option_game_video);
            defaultItem3.id = 3;
            ArrayList<String> labels = new ArrayList<String>();

            // The hot-topics option is offered only with the insert permission. labels and items
            // grow together so that a label's index is its item's index, which the click handler
            // relies on.
            if (MessageAction.hasPermission("topic_insert_topic")) {
                labels.add(SdkCore.getCurrentContext().getString(R.string.kt_manage_option_hot_topics));
                items.add(defaultItem);
            }
            // An index of -1 starts the list with no option selected.
            mainPageInsertView.setSelectIndex(-1);
            mainPageInsertView.setData(labels);
            mainPageInsertView.onItemClickListener = new KTLineWrapLayout.OnItemClickListener() {

                @Override
                public void onItemClick(View child, String value) {
                    TextView textView = (TextView) child;
                    String checkedText = textView.getText().toString();
                    for (int count = 0; count < items.size(); count++) {
                        // Matching uses endsWith, so any label ending in an option's name selects
                        // that option. The option's id then becomes the insert position passed to
                        // insertToMainPage.
                        if (!checkedText.endsWith(items.get(count).name)) {
                            continue;
                        }
                        mainPageInsertView.setSelectIndex(count);
                        final int categoryId = items.get(count).id;
                        DialogInterface.OnClickListener onRemoveClicked = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                insertToMainPage(categoryId);
                            }
                        };

                        String title = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_insert_mainpage_title);
                        String message = SdkCore.getCurrentContext().getString(R.string.kt_manage_alert_insert_mainpage_text);
                        DialogHelper.showDialog(SdkCore.getCurrentContext(), title, message, onRemoveClicked, true);
                        break;
                    }
                }
            };
        }
    }

    public void refreshControls() {
        // Recomputes every row's visibility from the topic flags and the granted permissions. It
        // runs after the permissions load and after each successful action, so the rows reflect
        // the new state.
        if (modelType == 1) {
            if ((topic.topped && MessageAction.hasPermission("topic_untop")) || (!topic.topped && MessageAction.hasPermission("topic_top"))
                    || (topic.highlighted && MessageAction.hasPermission("topic_unhighlight")) || (!topic.highlighted && MessageAction.hasPermission("topic_highlight"))
                    || MessageAction.hasPermission("topic_insert_topic")) {
                sublineText.setVisibility(View.VISIBLE);
            } else {
                sublineText.setVisibility(View.GONE);
            }
        } else {
            sublineText.setVisibility(View.GONE);
        }
        if (modelType == 1) {
            // For topics, the report row needs topic_report and a topic that is neither
            // highlighted nor topped; a highlighted topic hides the row even when the permission
            // is granted. Users need only topic_report.
            if (!topic.highlighted && !topic.topped && MessageAction.hasPermission("topic_report")) {
                reportLayout.setVisibility(View.VISIBLE);
            } else {
                reportLayout.setVisibility(View.GONE);
            }
        } else {
            if (MessageAction.hasPermission("topic_report")) {
                reportLayout.setVisibility(View.VISIBLE);
            } else {
                reportLayout.setVisibility(View.GONE);
            }
        }
        // lock
        if (modelType == 1) {
            // A locked topic shows the row as unlock only with topic_unlock, and an unlocked topic
            // shows it as lock only with topic_lock. Users never see this row.
            if (topic.locked) {
                if (MessageAction.hasPermission("topic_unlock")) {
                    lockTitle.setText(R.string.kt_manage_button_unlock);
                    lockLayout.setVisibility(View.VISIBLE);

                } else {
                    lockLayout.setVisibility(View.GONE);
                }
            } else if (MessageAction.hasPermission("topic_lock")) {
                lockTitle.setText(R.string.kt_manage_button_lock);
                lockLayout.setVisibility(View.VISIBLE);
            } else {
                lockLayout.setVisibility(View.GONE);
            }
        } else {
            lockLayout.setVisibility(View.GONE);
        }
        // category
        if (modelType == 1 && MessageAction.hasPermission("topic_category")) {
            categoryLayout.setVisibility(View.VISIBLE);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }
        // highlight
        if (modelType == 1) {
            // Mirrors the lock logic: the title and required permission follow topic.highlighted,
            // and users never see this row.
            if (topic.highlighted) {
                if (MessageAction.hasPermission("topic_unhighlight")) {
                    highlightTitle.setText(R.string.kt_manage_button_unhighlight);
                    highlightLayout.setVisibility(View.VISIBLE);
                } else {
                    highlightLayout.setVisibility(View.GONE);
                }
            } else if (MessageAction.hasPermission("topic_highlight")) {
                highlightTitle.setText(R.string.kt_manage_button_highlight);
                highlightLayout.setVisibility(View.VISIBLE);
            } else {
                highlightLayout.setVisibility(View.GONE);
            }
        } else {
            highlightLayout.setVisibility(View.GONE);
        }
        // main page
        if (modelType == 1 && MessageAction.hasPermission("topic_insert_topic")) {
            mainPageInsertLayout.setVisibility(View.VISIBLE);
        } else {
            mainPageInsertLayout.setVisibility(View.GONE);
        }
    }
}

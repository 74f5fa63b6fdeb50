/*
 * Keeps a static registry of named in-app pages and opens them by name for notification actions,
 * deep links and other callers. registerPages must run before openPage can resolve any name;
 * unknown names make openPage return false. openPage maps a name to the page to build, gates it on
 * login (parking the request in pendingPage/pendingParams and reopening it after a successful
 * login), checks parameters and a few page-specific rules, then builds the page by reflection. The
 * built page is pushed onto the active page, opened in a tab, or started as a standalone page,
 * depending on whether a live page exists and whether the entry has a request code.
 */
package com.elmetia.context;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.elmetia.user.api.UserApi;
import com.elmetia.account.flow.CompleteProfilePage;
import com.elmetia.album.ImageCropper;
import com.elmetia.album.PhotoSelector;
import com.elmetia.ad.TaggingManager;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.chat.controller.ChatController;
import com.elmetia.chat.controller.ChatListPage;
import com.elmetia.common.AppUtils;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.SearchPage;
import com.elmetia.hot.HotPage;
import com.elmetia.inbox.InboxController;
import com.elmetia.influencers.InfluencersPage;
import com.elmetia.influencers.UserSearchPage;
import com.elmetia.influencers.UsersSearchPage;
import com.elmetia.login.LoginManager;
import com.elmetia.model.DeeplinkItem;
import com.elmetia.model.ImageItem;
import com.elmetia.model.NotificationMessage;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.pages.ChangeUserInfoPage;
import com.elmetia.pages.FollowersFragment;
import com.elmetia.pages.LikesFragment;
import com.elmetia.pages.MyProfilePage;
import com.elmetia.pages.PhoneNumberInputPage;
import com.elmetia.pages.ProfileSettingsPage;
import com.elmetia.pages.UserProfileFragment;
import com.elmetia.topic.create.CategoryTopicListPage;
import com.elmetia.topic.create.CollectionsDetailController;
import com.elmetia.topic.create.CollectionsListController;
import com.elmetia.topic.create.CreateTopicPage;
import com.elmetia.topic.create.DraftListPage;
import com.elmetia.topic.create.FollowingPage;
import com.elmetia.topic.create.MineFollowPage;
import com.elmetia.topic.create.RecommendTopicPage;
import com.elmetia.topic.create.TopicListPage3;
import com.elmetia.topic.create.TopicReplyPage;
import com.elmetia.topic.create.TopicSearchPage;
import com.elmetia.topic.create.TopicSearchPage2;
import com.elmetia.topic.create.UserTopicListController;
import com.elmetia.topic.create.VideoListController;
import com.elmetia.util.Logger;
import com.elmetia.af.image.ImageUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

@TargetApi(8)
public class PagesManager {

    /**
     * Registry entry describing how to build and where to show one page; entries are shared and
     * read by every openPage call for that name.
     */
    public static class PageInfo {
        /**
         * Same string as the registry key; openPage compares it to pick the chat and binding
         * rules, and unnamed parent entries never match them.
         */
        public String pageName;
        public Class pageClass;
        /**
         * -1 pushes the page onto the active page; any other value opens it through
         * ActivityStarter.openInTab and forces "standalone-mode" to false.
         */
        public int requestCode = -1;
        public boolean requiresLogin;
        public boolean requiresParams;  // the page needs parameters to be opened
        public int selectedTab;         // for tabbed layout
        /**
         * When set, openPage builds this parent instead and passes only this entry's selectedTab,
         * so the child's own class, intent, params and flags are not used for that open.
         */
        public PageInfo parentPage;
        /**
         * Template whose extras are merged into the intent built on each open; when present, its
         * "standalone-mode" extra decides that flag, with true if the key is absent.
         */
        Intent intent;
        /**
         * Passed as-is to the page constructor; created lazily by openPage when null, so the same
         * map instance goes to every page opened from this entry.
         */
        HashMap<String, Object> params;
    }

    /**
     * Keyed by page name; static and filled by registerPages, so it is empty until that has run.
     */
    public static HashMap<String, PageInfo> pages = new HashMap<String, PageInfo>();

    /**
     * Fills the registry with fresh entries. Running it again replaces every entry.
     */
    public static void registerPages() {
        PageInfo page = null;
        page = new PageInfo();
        page.pageName = "home";
        page.pageClass = HotPage.class;
        page.intent = new Intent();
        // Because a template exists, this false wins over the visibility-based default, so home
        // never opens standalone.
        page.intent.putExtra("standalone-mode", false);
        pages.put("home", page);

        page = new PageInfo();
        page.pageName = "inbox";
        page.pageClass = InboxController.class;
        pages.put("inbox", page);

        page = new PageInfo();
        page.pageName = "collections";
        page.pageClass = CollectionsListController.class;
        pages.put("collections", page);

        page = new PageInfo();
        page.pageName = "collection";
        page.pageClass = CollectionsDetailController.class;
        page.requiresParams = true;
        pages.put("collection", page);

        // Unregistered parent shared by topics, topics_following and topics_video; opening any of
        // them builds TopicListPage3 in tab 1001 with selectedTab 0, 1 or 2.
        PageInfo topicsTab = new PageInfo();
        topicsTab.pageClass = TopicListPage3.class;
        topicsTab.requestCode = 1001;
        topicsTab.intent = new Intent();
        topicsTab.intent.putExtra("standalone-mode", false);
        // These extras on the parent are what the built TopicListPage3 receives; the matching
        // extras on the child entry below are not read by openPage.
        topicsTab.intent.putExtra("tabview_position", true);
        page = new PageInfo();
        page.pageName = "topics";
        page.pageClass = CategoryTopicListPage.class;
        page.intent = new Intent();
        page.intent.putExtra("standalone-mode", false);
        page.intent.putExtra("tabview_position", true);
        page.selectedTab = 0;
        page.parentPage = topicsTab;
        pages.put("topics", page);

        page = new PageInfo();
        page.pageName = "topics_recommended";
        page.pageClass = RecommendTopicPage.class;
        page.intent = new Intent();
        pages.put("topics_recommended", page);

        page = new PageInfo();
        page.pageName = "topics_following";
        page.pageClass = FollowingPage.class;
        page.intent = new Intent();
        page.intent.putExtra("standalone-mode", false);
        page.requiresLogin = true;
        page.selectedTab = 1;
        page.parentPage = topicsTab;
        pages.put("topics_following", page);

        page = new PageInfo();
        page.pageName = "topics_video";
        page.pageClass = VideoListController.class;
        page.intent = new Intent();
        page.intent.putExtra("standalone-mode", false);
        page.selectedTab = 2;
        page.parentPage = topicsTab;
        pages.put("topics_video", page);

        page = new PageInfo();
        page.pageName = "topic_search_result";
        page.pageClass = TopicSearchPage2.class;
        page.requiresParams = true;
        pages.put("topic_search_result", page);

        page = new PageInfo();
        page.pageName = "users_search_result";
        page.pageClass = UserSearchPage.class;
        page.requiresParams = true;
        pages.put("users_search_result", page);

        page = new PageInfo();
        page.pageName = "topic";
        page.pageClass = TopicReplyPage.class;
        page.requiresParams = true;
        pages.put("topic", page);

        page = new PageInfo();
        page.pageName = "top_influencers";
        page.pageClass = InfluencersPage.class;
        page.intent = new Intent();
        page.intent.putExtra("standalone-mode", false);
        // Both influencer entries build the same class and tab 1002 and differ only in this extra:
        // 1 here, 0 for the today list.
        page.intent.putExtra("influence_type", 1);
        page.requestCode = 1002;
        pages.put("top_influencers", page);

        page = new PageInfo();
        page.pageName = "top_influencers_today";
        page.pageClass = InfluencersPage.class;
        page.intent = new Intent();
        page.intent.putExtra("standalone-mode", false);
        page.intent.putExtra("influence_type", 0);
        page.requestCode = 1002;
        pages.put("top_influencers_today", page);

        page = new PageInfo();
        page.pageName = "user_profile";
        page.pageClass = UserProfileFragment.class;
        page.requiresParams = true;
        page.intent = new Intent();
        page.intent.putExtra("is_myprofile", false);
        pages.put("user_profile", page);

        page = new PageInfo();
        page.pageName = "my_profile";
        page.pageClass = MyProfilePage.class;
        page.requiresLogin = true;
        page.intent = new Intent();
        page.intent.putExtra("standalone-mode", false);
        page.intent.putExtra("is_myprofile", true);
        page.requestCode = 1003;
        pages.put("my_profile", page);

        page = new PageInfo();
        page.pageName = "my_notifacations";
        page.pageClass = UserTopicListController.class;
        page.requiresLogin = true;
        page.intent = new Intent();
        page.intent.putExtra("is_myprofile", true);
        page.intent.putExtra("type", 3);
        pages.put("my_notifacations", page);

        page = new PageInfo();
        page.pageName = "my_received_likes";
        page.pageClass = LikesFragment.class;
        page.requiresLogin = true;
        page.intent = new Intent();
        page.intent.putExtra("is_myprofile", true);
        pages.put("my_received_likes", page);

        page = new PageInfo();
        page.pageName = "chat_conversations";
        page.pageClass = ChatListPage.class;
        page.intent = new Intent();
        page.intent.putExtra("standalone-mode", false);
        page.requestCode = 1005;
        pages.put("chat_conversations", page);

        page = new PageInfo();
        page.pageName = "chat";
        page.pageClass = ChatController.class;
        // Seeds the constructor map so ChatController receives chatType 1 on every open of this
        // entry.
        page.params = new HashMap<String, Object>();
        page.params.put("chatType", 1);
        page.requiresLogin = true;
        page.requiresParams = true;
        pages.put("chat", page);

        page = new PageInfo();
        page.pageName = "topic_create";
        page.pageClass = CreateTopicPage.class;
        page.requiresLogin = true;
        page.intent = new Intent();
        page.intent.putExtra("type", 0);
        page.intent.putExtra("lock_category", true);
        pages.put("topic_create", page);

        page = new PageInfo();
        page.pageName = "topic_reply_create";
        page.pageClass = CreateTopicPage.class;
        page.requiresParams = true;
        page.requiresLogin = true;
        page.intent = new Intent();
        page.intent.putExtra("type", 1);
        pages.put("topic_reply_create", page);

        // Second unregistered parent, reusing request code 1001; topic_search selects tab 0 and
        // users_search tab 1 of SearchPage.
        PageInfo searchTab = new PageInfo();
        searchTab.pageClass = SearchPage.class;
        searchTab.requestCode = 1001;

        page = new PageInfo();
        page.pageName = "topic_search";
        page.selectedTab = 0;
        page.parentPage = searchTab;
        page.pageClass = TopicSearchPage.class;
        pages.put("topic_search", page);

        page = new PageInfo();
        page.pageName = "users_search";
        page.pageClass = UsersSearchPage.class;
        page.selectedTab = 1;
        page.parentPage = searchTab;
        pages.put("users_search", page);

        page = new PageInfo();
        page.pageName = "change_nickname";
        page.pageClass = ChangeUserInfoPage.class;
        page.requiresLogin = true;
        page.intent = new Intent();
        page.intent.putExtra("type", 1);
        pages.put("change_nickname", page);

        page = new PageInfo();
        page.pageName = "change_avatar";
        page.pageClass = PhotoSelector.class;
        page.requiresLogin = true;
        page.params = new HashMap<String, Object>();
        // Main-looper handler that PhotoSelector reads from the params map; it uploads the picked
        // image as the new avatar.
        page.params.put("photoRequestListener", new android.os.Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The message object is cast unchecked to a list of picked images; a null object
                // skips the upload.
                ArrayList<ImageItem> photoItem = (ArrayList<ImageItem>)msg.obj;
                if(photoItem != null) {
                    // Only the first picked image is used, converted to JPEG bytes and sent with
                    // the logged-in user to modifyProfile.
                    UserApi.modifyProfile(LoginManager.getLoginUser(), ImageUtil.toJpegBytes(photoItem.get(0).bitmap), null, new RequestListenerAdapter() {
                        @Override
                        public void onResult(Request request, boolean result, Object data, Object tag) {
                            if(!result) {
                                // On failure the request tag is handed to showKTError to display
                                // the error.
                                PageUtils.showKTError(tag);
                            }
                        }
                    });
                }
                // Returning false tells the handler the message was not fully consumed here.
                return false;
            }
        }));
        // Crop options passed with the selector; sampleSize 1 is set explicitly on the new options
        // object.
        ImageCropper.CropOptions options = new ImageCropper.CropOptions();
        options.sampleSize = 1;
        page.params.put("options", options);
        pages.put("change_avatar", page);

        page = new PageInfo();
        page.pageName = "bind_email";
        page.pageClass = ChangeUserInfoPage.class;
        page.requiresLogin = true;
        page.intent = new Intent();
        page.intent.putExtra("type", 2);
        pages.put("bind_email", page);

        page = new PageInfo();
        page.pageName = "bind_phone";
        page.pageClass = PhoneNumberInputPage.class;
        page.requiresLogin = true;
        pages.put("bind_phone", page);

        page = new PageInfo();
        page.pageName = "user_replies";
        page.pageClass = UserTopicListController.class;
        page.requiresParams = true;
        page.intent = new Intent();
        page.intent.putExtra("type", 2);
        page.intent.putExtra("is_myprofile", false);
        pages.put("user_replies", page);

        page = new PageInfo();
        page.pageName = "user_receied_likes";
        page.pageClass = LikesFragment.class;
        page.requiresParams = true;
        page.intent = new Intent();
        page.intent.putExtra("is_myprofile", false);
        pages.put("user_receied_likes", page);

        page = new PageInfo();
        page.pageName = "drafts";
        page.pageClass = DraftListPage.class;
        page.requiresLogin = true;
        pages.put("drafts", page);

        page = new PageInfo();
        page.pageName = "settings";
        page.pageClass = ProfileSettingsPage.class;
        page.requiresLogin = true;
        pages.put("settings", page);

        page = new PageInfo();
        page.pageName = "my_following";
        page.pageClass = MineFollowPage.class;
        page.requiresLogin = true;
        page.intent = new Intent();
        page.intent.putExtra("is_myprofile", true);
        pages.put("my_following", page);

        page = new PageInfo();
        page.pageName = "my_followers";
        page.pageClass = FollowersFragment.class;
        page.requiresLogin = true;
        page.intent = new Intent();
        page.intent.putExtra("is_myprofile", true);
        pages.put("my_followers", page);

        page = new PageInfo();
        page.pageName = "user_following";
        page.pageClass = MineFollowPage.class;
        page.requiresParams = true;
        page.intent = new Intent();
        page.intent.putExtra("is_myprofile", false);
        pages.put("user_following", page);

        page = new PageInfo();
        page.pageName = "user_followers";
        page.pageClass = FollowersFragment.class;
        page.requiresParams = true;
        page.intent = new Intent();
        page.intent.putExtra("is_myprofile", false);
        pages.put("user_followers", page);

        page = new PageInfo();
        page.pageName = "complete_profile";
        page.pageClass = CompleteProfilePage.class;
        page.requiresLogin = true;
        pages.put("complete_profile", page);
    }

    /**
     * Handle the action attached to a notification message.
     *
     * @param message   the notification message
     */
    public static void handleNotificationAction(NotificationMessage message) {
        // Does nothing unless the message, its action and the action type are present; unknown
        // types fall through the switch silently.
        if(message != null && message.action != null && !TextUtils.isEmpty(message.action.type)) {
            switch(message.action.type) {
                case "view":
                    // A "view" action leaves the message in NotificationStore, while url and
                    // deeplink actions below remove it once dispatched.
                    openPage(message.action.target, message.action.params, "community_notification");
                    break;

                case "url":
                    if(!TextUtils.isEmpty(message.action.target)) {
                        AppUtils.openUrl(message.action.target);
                        // Removal only happens when the target was non-empty and the URL was
                        // handed off.
                        NotificationStore.removeMessage(message.action.type, message);
                    }
                    break;
                case "deeplink":
                    if(!TextUtils.isEmpty(message.action.target)) {
                        GameInformManager gm = GameInformManager.getInstance();
                        gm.dispatchDeepLink(message.action.target);
                        NotificationStore.removeMessage(message.action.type, message);
                    }
                    break;
            }
        }
    }

    /**
     * Handle action from deep link. It uses the same format as push notification message
     * @param item  the deep link action
     */
    public static void handleAction(DeeplinkItem item) {
        // Same dispatch as handleNotificationAction but with source "open_deeplink" and nothing
        // removed from NotificationStore.
        if(item != null && !TextUtils.isEmpty(item.type)) {
            switch(item.type) {
                case "view":
                    openPage(item.target, item.params, "open_deeplink");
                    break;

                case "url":
                    if(!TextUtils.isEmpty(item.target)) {
                        AppUtils.openUrl(item.target);
                    }
                    break;
                case "deeplink":
                    if(!TextUtils.isEmpty(item.target)) {
                        GameInformManager gm = GameInformManager.getInstance();
                        gm.dispatchDeepLink(item.target);
                    }
                    break;
            }
        }
    }

    /**
     * One login-gated request at a time: a second gated open before login finishes overwrites
     * these, and only the latest is reopened.
     */
    public static String pendingPage;
    public static ArrayList<String> pendingParams;
    @SuppressWarnings("unchecked")
	public static boolean openPage(String pageName, ArrayList<String> params, final String source) {
        PageInfo info = pages.get(pageName);
        if(info != null) {
            // For a tab child the parent is built and the child supplies only the tab index; e.g.
            // topics_video builds TopicListPage3 with request code 1001 and selected_tab 2.
            PageInfo realPage = info.parentPage != null ? info.parentPage : info;
            PageInfo tempPage = info.parentPage != null ? info : null;

            boolean isVisible = false;
            // A live, undestroyed active page means the new page can be pushed into it; otherwise
            // it must start standalone.
            BasePage activeChild = ActivityStarter.getActivePage();
            if(activeChild != null && !activeChild.isDestroyed()) {
                isVisible = true;
            }

            // 1. Login check; the page is reopened after a successful login
            if(realPage.requiresLogin && !LoginManager.isLoggedIn()) {
                pendingPage = pageName;
                pendingParams = params;
                if(isVisible) {
                    // One-shot observer: it detaches from every id on the first notification it
                    // receives, then reopens the parked page on 4002 or drops it on 4021.
                    Observer observer = new Observer() {
                        @Override
                        public void update(Observable observable, Object data) {
                            NotificationCenter.removeObserverFromAll(this);
                            Notification notification = (Notification) data;
                            if(notification.matchesId(4002)) {
                                if(!TextUtils.isEmpty(PagesManager.pendingPage)) {
                                    String savedPage = PagesManager.pendingPage;
                                    ArrayList<String> savedParams = PagesManager.pendingParams;
                                    PagesManager.pendingPage = null;
                                    PagesManager.pendingParams = null;
                                    // Calling openPage again re-runs every check with the saved
                                    // name and params; the pending fields are cleared first so the
                                    // call cannot be parked twice.
                                    PagesManager.openPage(savedPage, savedParams, source);
                                }
                            } else if(notification.matchesId(4021)) {
                                PagesManager.pendingPage = null;
                                PagesManager.pendingParams = null;
                            }
                        }
                    };
                    NotificationCenter.addObserver(observer, 4021);
                    NotificationCenter.addObserver(observer, 4002);
                    // The login page is launched from the active page with an empty intent; the
                    // observer above must be registered before this so no result is missed.
                    PageUtils.startLoginPage(activeChild, new Intent());
                } else {
                    // With no live page the login flow is started directly and its listener
                    // handles the result instead of notifications.
                    LoginManager.startLogin(true, 0x00, new KTAccountManager.KTLoginListener() {
                        @Override
                        public void onLoginResult(boolean success, KTUser result, KTError error) {
                            if (success) {
                                final  String savedPage = PagesManager.pendingPage;
                                final ArrayList<String> savedParams = PagesManager.pendingParams;
                                PagesManager.pendingPage = null;
                                PagesManager.pendingParams = null;
                                Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        PagesManager.openPage(savedPage, savedParams, source);
                                        return false;
                                    }
                                });
                                // The reopen is posted 300 ms later on the main looper rather than
                                // run inside the login callback.
                                handler.sendEmptyMessageDelayed(0, 300);
                            } else {
                                PagesManager.pendingPage = null;
                                PagesManager.pendingParams = null;
                            }
                        }
                    });
                }
                // False here means "deferred", not "failed"; the page may still open after login.
                return false;
            }

            // 2. Validate Parameters
            if(realPage.requiresParams && (params == null || params.size() == 0)) {
                return false;
            }

            // 3. Page specific checks: chat may be disabled, binding pages may redirect to home

            if("chat".equals(realPage.pageName) && !FeatureFlags.ready) {

                return false;
            }else if("bind_phone".equals(realPage.pageName)) {
                UserInfo2 user = LoginManager.getLoginUser();
                // The phone page is kept only in China (not the international region), when the
                // user has no phone yet and email binding is enabled. Otherwise this open goes to
                // HotPage through an entry of its own, so the registered one stays for later opens.
                if(!RegionSettings.isInternational() && TextUtils.isEmpty(user.phone) && FeatureFlags.emailBindingEnabled) {
                    // do nothing
                }else {
                    realPage = new PageInfo();
                    realPage.pageClass = HotPage.class;
                    realPage.intent = new Intent();
                    realPage.intent.putExtra("standalone-mode", false);
                }
            }else if("bind_email".equals(realPage.pageName)) {
                UserInfo2 user = LoginManager.getLoginUser();
                // The email page is kept only in the international region, when the user has no
                // email yet and email binding is enabled. Otherwise this open is redirected as for
                // bind_phone.
                if(RegionSettings.isInternational() && TextUtils.isEmpty(user.email) && FeatureFlags.emailBindingEnabled) {
                    // do nothing
                }else {
                    realPage = new PageInfo();
                    realPage.pageClass = HotPage.class;
                    realPage.intent = new Intent();
                    realPage.intent.putExtra("standalone-mode", false);
                }
            }

            // 4. Open the page
            if(realPage.pageClass != null && BasePage.class.isAssignableFrom(realPage.pageClass)) {
                try {
                    // Every registered page class must declare a (Context, Intent, HashMap)
                    // constructor; a missing one throws and is caught below.
                    Constructor con = realPage.pageClass.getDeclaredConstructor(Context.class, Intent.class, HashMap.class);
                    con.setAccessible(true);
                    Intent intent = new Intent();
                    intent.putExtra("pageSource", source);
                    // Default standalone flag from visibility; e.g. "topic" has no template, so it
                    // is standalone only when no active page is live.
                    intent.putExtra("standalone-mode", !isVisible);
                    intent.putStringArrayListExtra("page-params", params != null ? params : new ArrayList<String>());
                    if(realPage.intent != null) {
                        intent.fillIn(realPage.intent, Intent.FILL_IN_DATA);
                        // Any template overrides the visibility default; e.g. user_profile's
                        // template lacks the key, so it always gets true here.
                        intent.putExtra("standalone-mode", realPage.intent.getBooleanExtra("standalone-mode", true));
                    }

                    if(tempPage != null) {
                        // selected_tab comes from the child entry only when a parent was
                        // substituted.
                        intent.putExtra("selected_tab", tempPage.selectedTab);
                    }

                    if(realPage.requestCode != -1) {
                        // Pages opened by request code are never standalone, whatever the template
                        // or visibility said.
                        intent.putExtra("standalone-mode", false);
                    }
                    if (realPage.params == null) {
                        // The map is stored back on the entry, so later opens reuse and share it.
                        realPage.params = new HashMap<String, Object>();
                    }
                    BasePage page = (BasePage)con.newInstance(SdkCore.getCurrentContext(), intent, realPage.params);
                    if(isVisible) {
                        if(realPage.requestCode == -1) {
                            activeChild.pushWithoutAnimation(page);
                        } else {
                            // Tabbed pages go through ActivityStarter with their request code,
                            // e.g. 1005 for chat_conversations.
                            ActivityStarter.openInTab(realPage.requestCode, page, source);
                        }
                    } else {
                        // Without a live page the new page is started on its own and the community
                        // open is tagged with source and login state.
                        ActivityStarter.startPage(page);
                        TaggingManager.onCommunityOpen(SdkCore.getCurrentContext(), source, LoginManager.isLoggedIn());
                        if(realPage.requestCode != -1) {
                            // For tabbed pages started standalone, notification 3022 carries the
                            // request code in firstInt and the source in firstObject.
                            Notification notification = new Notification(3022);
                            notification.firstInt = realPage.requestCode;
                            notification.firstObject = source;
                            NotificationCenter.postNotification(notification);
                        }
                    }
                    return true;
                } catch (Exception e) {
                    // Reflection or construction errors are logged and openPage reports false.
                    Logger.error("KTPagesManager", "", e);
                }
            }
        }
        return false;
    }

}

/*
 * Static helpers shared by the SDK's pages. They cover login gating and choosing a login page,
 * account binding, full-screen image preview and video dialogs, image grid and video card binding
 * for list rows, the user profile header, avatar and cover uploads, search suggestion popups,
 * follow toggling and the hot players strip. Two groups of static state tie calls together.
 * floatingPanel and fullscreenDialog describe the one full-screen panel: both show methods return
 * early while it is set, and its close() clears both fields. searchInProgress and pendingSearch
 * keep search requests to one at a time, parking the newest input and replaying it when the
 * running request answers. Most methods take their Context from SdkCore.getCurrentContext() rather
 * than from a parameter.
 */
package com.elmetia.i.page;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.user.api.UserApi;
import com.elmetia.account.flow.LandingLoginPage;
import com.elmetia.account.flow.LocalLoginPage;
import com.elmetia.adapter.NumbersAdapter;
import com.elmetia.adapter.TopicImageAdapter;
import com.elmetia.ads.PromoteManager;
import com.elmetia.ads.PromotionManager;
import com.elmetia.album.PhotoSelector;
import com.elmetia.album.ImageCropper;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.common.TimeFormat;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.FeatureGate;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.PhoneAreaCodes;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.RegionSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.inbox.InboxController;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.login.SsoManager;
import com.elmetia.model.Account;
import com.elmetia.model.Author;
import com.elmetia.model.CountItem;
import com.elmetia.model.GameInfo;
import com.elmetia.model.ImageItem;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.KeywordTip;
import com.elmetia.model.KeywordTips;
import com.elmetia.model.Paginator;
import com.elmetia.model.PrivacyPolicy;
import com.elmetia.model.SdkConfig;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.page.BasePage;
import com.elmetia.pages.ChangeUserInfoPage;
import com.elmetia.pages.EmailSentPage;
import com.elmetia.pages.PhoneNumberInputPage;
import com.elmetia.pages.ProfileSettingsPage;
import com.elmetia.pages.UserProfileFragment;
import com.elmetia.sdk.R;
import com.elmetia.stats.Analytics;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.topic.create.TopicListPage3;
import com.elmetia.topic.create.TopicReplyPage;
import com.elmetia.ad.TaggingManager;
import com.elmetia.usersearch.UserSearchApi;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;
import com.elmetia.util.ViewUtils;
import com.elmetia.af.image.BitmapCallback;
import com.elmetia.af.image.ImageUtil;
import com.elmetia.form.FieldValidator;
import com.elmetia.form.LengthRule;
import com.elmetia.form.RuleFactory;
import com.elmetia.video.ui.TopicVideoLayer;
import com.elmetia.video.ui.VideoLayerState;
import com.elmetia.video.ui.VideoPlayerPage;
import com.elmetia.video.ui.VideoSelectLayer;
import com.elmetia.widget.ConfirmDialog;
import com.elmetia.widget.FlipperController;
import com.elmetia.widget.KTCircleImageView;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.PageContent;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.menu.ActionMenuBuilder;
import com.elmetia.widget.menu.ImageMenu;
import com.elmetia.widget.menu.MenuDialog;
import com.elmetia.widget.menu.PhotoMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static members and a nested state type; nothing here is instantiated, and every
 * helper works on the pages, views and models passed in plus the static fields below.
 */
@TargetApi(4)
public class PageUtils {
    /**
     * Snapshot of the arguments of the latest handleSearchInput call that arrived while a request
     * was in flight. The result callback replays it when its text no longer matches the keyword
     * just searched. There is a single slot, so later input overwrites earlier parked input.
     */
    public static class SearchState {
        /**
         * Held by reference, so a replay reads whatever the field contains at replay time, not
         * what it held when parked.
         */
        Editable                             text;
        BasePage                             page;
        /**
         * Carries the search type handed to runSearch (0 for keyword tips, 1 for users), not a
         * list position.
         */
        int                                  position;
        View                                 view;
        MenuDialog.OnItemSelectedListener    listener;

        /**
         * True only while a page is recorded and neither its destroyed field nor isDestroyed()
         * reports it gone; the result callback checks this before replaying, so input parked for a
         * closed page is dropped.
         */
        public boolean isActive() {
            return page != null && !page.destroyed && !page.isDestroyed();
        }

    }

    /**
     * Non-null while a full-screen preview or video panel is open. showImagePreview and
     * showTopicsDialog return immediately while it is set. The anonymous close() overrides reset
     * it to null, which is what allows the next panel to open.
     */
    public static FlipperController floatingPanel;
    /**
     * Dialog whose content view is floatingPanel's root view; it is dismissed and nulled in the
     * same close() override that clears floatingPanel.
     */
    public static Dialog fullscreenDialog = null;
    /**
     * Set just before runSearch sends a request and cleared first thing in that request's
     * callback; while it is true, new input goes to pendingSearch instead of starting a second
     * request.
     */
    static boolean searchInProgress;
    /**
     * Latest input parked during a running search, or null; cleared once the result has been
     * handled, or on failure.
     */
    static SearchState pendingSearch;

    /**
     * Reacts to a missing or expired login according to type. 1 shows the expired toast and closes
     * every page of the page's default navigator. 2 shows the toast and replaces the page with a
     * login page marked dismissing. 3 replaces the page with a login page and no toast. Any other
     * value does nothing, and a null page returns at once.
     */
    public static void handleUserTokenExpired(BasePage page, int type, final LoginRequest settings, Intent intent) {
        if (page == null) {
            return;
        }

        Context context = SdkCore.getCurrentContext();
        Logger.verbose("YpPageUtils", "processUserTokenExpired " + page.getClass().getName());
        switch (type) {
            case 1:
                AppUtils.showToastById(R.string.kt_login_expired);
                page.getDefaultNavigator().closeAll(context, null, null);
                break;
            case 2:
                AppUtils.showToastById(R.string.kt_login_expired);
                // When settings is non-null this is the caller's own object, so dismissing is set
                // on it directly; only a null settings gets a fresh LoginRequest.
                LoginRequest copy = settings != null ? settings : new LoginRequest();
                copy.dismissing = true;
                startLoginPageWithSettings(page, copy, intent);
                break;
            case 3:
                startLoginPageWithSettings(page, settings, intent);
                break;
            default:
                break;
        }
    }

    /**
     * Starts binding only when a user is logged in, but the analytics event is sent either way.
     * The type recorded matches the branch startAccountBinding takes: email for the international
     * region, phone otherwise.
     */
    public static void showAccountBinding(BasePage page, int bindingOrigin) {
        Context context = SdkCore.getCurrentContext();

        LoginRequest settings = new LoginRequest();
        settings.dismissing = true;
        if (LoginManager.isLoggedIn()) {
            startAccountBinding(page, context, bindingOrigin);
        }

        // Cast to HashMap because the cached analytics payload for "account_binding" is filled in
        // with the binding type before it is tracked.
        HashMap<String, Object> data = (HashMap<String, Object>) Analytics.getCache("account_binding", false);
        data.put("type", RegionSettings.isInternational() ? "email" : "phone");
        Analytics.trackEvent(context, "account_binding_request", data);
    }

    /**
     * Does nothing unless FeatureFlags.emailBindingEnabled is set. For the international region it
     * checks the logged-in user's email. An unverified email pushes EmailSentPage without
     * animation. A verified email opens nothing. No email opens ChangeUserInfoPage with the "type"
     * extra 2. Other regions go to PhoneNumberInputPage.
     */
    public static void startAccountBinding(BasePage page, Context context, int bindingOrigin) {
        boolean open_email = RegionSettings.isInternational();
        if (FeatureFlags.emailBindingEnabled) {
            UserInfo2 cur_user = LoginManager.getLoginUser();
            HashMap<String, Object> data = new HashMap<String, Object>();
            // Every target page receives the binding origin and the calling page under these two
            // keys, so it can report back to where the flow started.
            data.put("bindingType", bindingOrigin);
            data.put("originController", page);
            if (open_email) {
                if (!TextUtils.isEmpty(cur_user.email)) {
                    // an email is set but not verified yet
                    if (!cur_user.emailVerified) {
                        data.put("email", cur_user.email);
                        page.pushWithoutAnimation(new EmailSentPage(context, null, data));
                    }
                } else {
                    // no email set yet
                    Intent intent = new Intent();
                    intent.putExtra("type", 2);
                    page.openPage(context, new ChangeUserInfoPage(context, intent, data));
                }

            } else {
                page.openPage(context, new PhoneNumberInputPage(context, null, data));
            }
        }
    }

    /**
     * Returns true when logged in, so callers can write "if (requireLogin(...))". Otherwise it
     * hands actionType to handleUserTokenExpired as its type and returns false, so the caller
     * stops its action while the login flow takes over.
     */
    public static boolean requireLogin(BasePage page, int actionType, LoginRequest settings, Intent intent) {
        if (!LoginManager.isLoggedIn()) {
            handleUserTokenExpired(page, actionType, settings, intent);

            return false;
        } else {
            return true;
        }
    }

    public static boolean requireLoginWithSettings(BasePage page, LoginRequest settings, Intent intent) {
        // Type 3 opens the login page without the expired-login toast.
        return requireLogin(page, 3, settings, intent);
    }

    public static boolean requireLoginWithIntent(BasePage page, Intent intent) {
        // Uses default settings, so the login page is created without the dismissing flag; the
        // intent only carries extras such as pageSource through to it.
        LoginRequest settings = new LoginRequest();
        return requireLoginWithSettings(page, settings, intent);
    }

    /**
     * Opens a full-screen ImagePreviewPage. data may hold "image_single_url" (one ImageItem),
     * "image_urls" (a list) and "selected_image_urls". It returns without opening anything while a
     * panel is already up, or when there is neither a single image nor a non-empty list.
     */
    public static void showImagePreview(final Intent intent, HashMap<String, Object> data, final BasePage page) {
        if (floatingPanel != null)
            return;

        final ImageItem selectImageItem = (ImageItem) data.get("image_single_url");
        final List<ImageItem> imageModels = (List<ImageItem>) data.get("image_urls");
        final List<ImageItem> selectImagaModels = (List<ImageItem>) data.get("selected_image_urls");
        if (selectImageItem == null && (imageModels == null || imageModels.size() <= 0)) {
            return;
        }

        // If only the single item was given, the list becomes a one-element list holding it. When
        // a list is given, it is used as is and the single item is not added to it.
        final List<ImageItem> imageModels_ = imageModels == null ? new ArrayList<ImageItem>() : imageModels;
        if (imageModels == null) {
            imageModels_.add(selectImageItem);
        }

        // A new map replaces the parameter, so the caller's map is not modified. Only the two list
        // keys reach the preview page; every other key the caller put in is dropped.
        data = new HashMap<String, Object>();
        data.put("image_urls", imageModels_);
        data.put("selected_image_urls", selectImagaModels);

        final HashMap<String, Object> finalData = data;
        // The dialog is built inside a main-looper Handler callback, so the View and Dialog work
        // runs on the UI thread whichever thread calls this method.
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message tMessage) {
                Context context = SdkCore.getCurrentContext();

                // The back-press override does not call super, so back does not trigger the
                // dialog's default cancel. It is forwarded to the panel's current page through
                // loadMessages instead, and that page's handling decides whether the panel closes.
                // Detaching the window reports onHidden to the calling page.
                fullscreenDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                    @Override
                    public void onDetachedFromWindow() {
                        if (page != null) {
                            page.onHidden(SdkCore.getCurrentContext());
                        }
                    }

                    @Override
                    public void onBackPressed() {
                        if (floatingPanel != null) {
                            PageContent topPage = floatingPanel.getCurrentPage();
                            if (topPage != null) {
                                topPage.loadMessages(SdkCore.getCurrentContext());
                            }
                        }
                    }
                };

                // Writes pageSource into the caller's intent. Calls from updateContentImage pass a
                // null page, and those get "topic_create".
                if (page == null || TextUtils.isEmpty(page.getPageSource())) {
                    intent.putExtra("pageSource", "topic_create");
                } else {
                    intent.putExtra("pageSource", page.getPageSource());
                }

                ImagePreviewPage topPage = new ImagePreviewPage(context, intent, finalData);

                // Overriding close() is how the static pair is cleared: after the normal close,
                // the dialog is dismissed and both fields are reset, which lets the early-return
                // guards admit the next preview.
                floatingPanel = new FlipperController(context, null) {
                    @Override
                    public void close(Context context) {
                        super.close(context);
                        ViewUtils.dismissDialog(fullscreenDialog);
                        fullscreenDialog = null;
                        floatingPanel = null;
                    }
                };

                View root = floatingPanel.getView();
                fullscreenDialog.setContentView(root);
                // The preview page is shown in the new panel and then given onPause before the
                // dialog becomes visible.
                floatingPanel.showPage(context, topPage, null, null);
                if (topPage != null) {
                    topPage.onPause(context);
                }
                fullscreenDialog.show();
                // The fade animation is applied after show() here; showTopicsDialog sets it before
                // show().
                fullscreenDialog.getWindow().setWindowAnimations(R.style.kt_fade_animation);
                return false;
            }

        });
        // The message contents are ignored; the empty message only triggers the callback on the
        // main thread.
        handler.sendEmptyMessage(0);
    }

    /**
     * Opens a VideoPlayerPage in the same kind of full-screen panel, guarded by floatingPanel like
     * showImagePreview. The dialog and panel are only built when fullscreenDialog is null;
     * otherwise the existing dialog is shown again. Afterwards the calling page receives onPause.
     * page is used for its page source whenever the dialog is built.
     */
    public static void showTopicsDialog(final Intent intent, HashMap<String, Object> data, final BasePage page) {
        if (floatingPanel != null) {
            return;
        }

        final HashMap<String, Object> data2 = data;
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message tMessage) {
                final Context context = SdkCore.getCurrentContext();

                // as a fullscreen card window
                if (fullscreenDialog == null) {
                    fullscreenDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

                        @Override
                        public void onDetachedFromWindow() {
                            // Unlike the preview dialog, detaching notifies the current page of
                            // the main navigator, not the page that opened the video, with both
                            // onHidden and onDetached.
                            FlipperController c = ActivityStarter.getMainNavigator();
                            if (c != null) {
                                PageContent topPage = c.getCurrentPage();
                                if (topPage != null) {
                                    topPage.onHidden(context);
                                    topPage.onDetached(context);
                                }
                            }

                        }

                        @Override
                        public void onBackPressed() {

                            // Back is forwarded to the panel's current page through loadMessages
                            // instead of the default cancel, the same way as in showImagePreview.
                            PageContent topPage = floatingPanel.getCurrentPage();

                            if (topPage != null) {
                                topPage.loadMessages(context);
                            }
                        }
                    };

                    floatingPanel = new FlipperController(context, null) {
                        @Override
                        public void close(Context context) {
                            super.close(context);
                            ViewUtils.dismissDialog(fullscreenDialog);
                            fullscreenDialog = null;
                            floatingPanel = null;
                        }
                    };
                    // Sets the window background to the theme background color.
                    fullscreenDialog.getWindow().setBackgroundDrawableResource(R.color.kt_theme_background);

                    // pageSource falls back to "topics" when the opening page has none and is
                    // written into the caller's intent.
                    if (TextUtils.isEmpty(page.getPageSource())) {
                        intent.putExtra("pageSource", "topics");
                    } else {
                        intent.putExtra("pageSource", page.getPageSource());
                    }
                    PageContent topPage = new VideoPlayerPage(context, intent, data2);

                    View root = floatingPanel.getView();
                    fullscreenDialog.setContentView(root);
                    floatingPanel.showPage(context, topPage, null, null);
                }

                if (page != null) {
                    page.onPause(context);
                }
                fullscreenDialog.getWindow().setWindowAnimations(R.style.kt_fade_animation);
                fullscreenDialog.show();
                return false;
            }
        });
        handler.sendEmptyMessage(0);
    }

    /**
     * Shows a toast with the error's description only when the error is a KTError. Null and every
     * other type are ignored without any message.
     */
    public static void showKTError(Object error) {
        if (error instanceof KTError) {
            AppUtils.showToast(((KTError) error).description);
        }
    }

    public static void openUserById(BasePage page, String userID) {
        // Builds a UserInfo2 with only userId set and opens the profile page for it.
        UserInfo2 user = new UserInfo2();
        user.userId = userID;
        PageUtils.openUser(page, user);
    }

    public static void openUser(BasePage page, Object tmode) {
        openUserWithSource(page, tmode, null);
    }

    /**
     * Opens UserProfileFragment for a UserInfo2 passed as mode. A null or non-UserInfo2 mode, or a
     * null page, does nothing. An explicit pageSource wins; an empty one falls back to the opening
     * page's source.
     */
    public static void openUserWithSource(BasePage page, Object mode, String pageSource) {
        if (mode == null || !(mode instanceof UserInfo2) || page == null) {
            return;
        }

        Context context = SdkCore.getCurrentContext();
        UserInfo2 user = (UserInfo2) mode;
        HashMap<String, Object> tData = new HashMap<String, Object>();
        tData.put("mode", user);
        Intent intent = new Intent();
        if (TextUtils.isEmpty(pageSource)) {
            intent.putExtra("pageSource", page.getPageSource());
        } else {
            intent.putExtra("pageSource", pageSource);
        }

        page.openPage(context, new UserProfileFragment(context, intent, tData));
    }

    public static void startLoginPage(BasePage host, Intent intent) {
        LoginRequest settings = new LoginRequest();
        startLoginPageWithSettings(host, settings, intent);
    }

    /**
     * The login page replaces the host page through replacePage instead of being pushed on top of
     * it.
     */
    public static void startLoginPageWithSettings(BasePage host, LoginRequest settings, Intent intent) {
        BasePage page = createLoginPage(settings, intent);

        host.replacePage(SdkCore.getCurrentContext(), page);
    }

    /**
     * Chooses LocalLoginPage when SsoManager returns a non-null account list, no login type is
     * stored and SSO is disabled. Otherwise it chooses LandingLoginPage. Both receive the settings
     * under "login_settings", and only the local page also receives the accounts under
     * "userModels".
     */
    public static BasePage createLoginPage(LoginRequest settings, Intent intent) {
        if (settings == null) {
            // After this line settings is never null, so the page always receives a LoginRequest
            // and the host back-reference below is always set.
            settings = new LoginRequest();
        }

        ArrayList<Account> userModels = SsoManager.loadAccounts(SdkCore.getCurrentContext(), true);
        HashMap<String, Object> tData = new HashMap<String, Object>();
        tData.put("login_settings", settings);

        BasePage page;
        if (userModels != null && TextUtils.isEmpty(Tools.getLoginType()) &&
            !LoginManager.isSsoEnabled()) {
            tData.put("userModels", userModels);
            page = new LocalLoginPage(SdkCore.getCurrentContext(), intent, tData);
        } else {
            page = new LandingLoginPage(SdkCore.getCurrentContext(), intent, tData);
        }

        if (settings != null) {
            // The request object keeps a reference to the page built for it.
            settings.host = page;
        }

        return page;
    }

    /**
     * Starts the inbox as a standalone page through ActivityStarter with pageSource
     * "mid_notification", then reports a community-open event carrying that same source and
     * whether a user is logged in.
     */
    public static void showMidNotification() {

        Intent intent = new Intent();
        intent.putExtra("standalone-mode", true);
        intent.putExtra("pageSource", "mid_notification");

        InboxController page = new InboxController(SdkCore.getCurrentContext(), intent, null);

        ActivityStarter.startPage(page);

        TaggingManager.onCommunityOpen(SdkCore.getCurrentContext(),
                                       "mid_notification",
                                       LoginManager.isLoggedIn());

    }

    /**
     * Adds the password checks in order: first the not-empty rule, then a length rule with the
     * bounds 6 and 18.
     */
    public static void addPasswordRules(FieldValidator v) {
        v.addRule(RuleFactory.notEmptyRule());
        v.addRule(new LengthRule(6, 18));
    }

    /**
     * Shows the page's loading state, fetches the privacy policy, and on success opens a TermsPage
     * with the fetched content and the agreement link string. Returns the int that
     * UserApi.getPrivacyPolicy returns for the request.
     */
    public static int showTermsAgreement(final Context context, final BasePage page) {
        page.showLoading();
        // fetch the terms before opening the page
        return UserApi.getPrivacyPolicy(new RequestListenerAdapter() {
            @Override
            public void onResult(Request caller, boolean success, Object data, Object error) {
                // Loading is hidden before the destroyed check, so the spinner is cleared even
                // when the result is then dropped for a page that is gone.
                page.hideLoading();

                if (page.isDestroyed()) {
                    return;
                }

                if (success) {
                    PrivacyPolicy mModel = (PrivacyPolicy) data;
                    TermsPage termsPage = new TermsPage(SdkCore.getCurrentContext(),
                                                        mModel.content,
                                                        context.getString(R.string.kt_terms_agreement_link));
                    page.openPage(context, termsPage);
                } else {
                    PageUtils.showKTError(error);
                }
            }
        });
    }

    /**
     * Clears focus on direct children only; deeper descendants are not visited. A null parent is
     * ignored.
     */
    public static void clearChildFocus(ViewGroup parent) {
        if (parent != null) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                child.clearFocus();
            }
        }
    }

    /**
     * Replaces any scroll listener already on the list, since AbsListView holds a single one.
     * Focus is cleared only when the user starts dragging (SCROLL_STATE_TOUCH_SCROLL), not on
     * fling or idle.
     */
    public static void attachScrollFocusClear(AbsListView list) {
        if (list != null) {
            list.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        clearChildFocus((ViewGroup) view);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
    }

    /**
     * Scans only the visible positions and matches by reference (==), not equals(). The child
     * index is the position minus the first visible position. For example, with first visible 10
     * and the item at 12, getChildAt(2) is returned. Returns null for a null view or an item that
     * is not on screen.
     */
    public static View findViewForItem(AdapterView view, Object item) {
        if (view != null) {
            int firstVisibleItemPosition = view.getFirstVisiblePosition();
            int lastVisibleItemPosition = view.getLastVisiblePosition();
            for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                boolean sameItem = view.getItemAtPosition(i) == item;
                if (sameItem) {
                    return view.getChildAt(i - firstVisibleItemPosition);
                }
            }
        }

        return null;
    }

    /**
     * Looks the id up in the PostListAdapter attached to the view and returns the item only if it
     * exists and reports itself visible; otherwise null.
     */
    public static AbstractItem findVisibleItem(AdapterView view, String id) {
        PostListAdapter adapter = PostListAdapter.fromView(view);

        AbstractItem item = adapter.findById(id);

        return item == null || !item.isVisible() ? null : item;
    }

    /**
     * Shows a popup of every country from PhoneAreaCodes. When no country is given, the one
     * matching the device locale's country code is preselected. Each menu item's id is its index
     * in the country list and its data is the GameInfo, so the listener in params can recover the
     * chosen country. context must be an Activity because of the cast when showing.
     */
    public static void showCountryPicker(final Context context, GameInfo selectedCountry, PopupMenuHelper.MenuParams params) {
        if (selectedCountry == null) {
            Configuration config = context.getResources().getConfiguration();
            String countryCode = config.locale.getCountry();
            selectedCountry = PhoneAreaCodes.findByCountryCode(context, countryCode);
        }

        // get all countries
        ArrayList<GameInfo> countries = PhoneAreaCodes.getCountries(context);

        // put country names and codes into the menu items
        ActionMenuBuilder menu = new ActionMenuBuilder(context);
        // Item ids are list indexes, so checkedItemId becomes the index of the matching country;
        // if two entries share a country code, the later one wins.
        int index = 0;
        PhotoMenuItem menuItem;
        for (GameInfo country : countries) {
            menuItem = new PhotoMenuItem(context);
            // no icons for these items
            menuItem.setTitle(country.name + "( +" + country.areaCode + " )");
            menuItem.setItemId(index);
            menuItem.setData(country);

            // selectedCountry must not be null after the lookup. If no country matches,
            // params.checkedItemId keeps its previous value.
            if (country.countryCode.equalsIgnoreCase(selectedCountry.countryCode)) {
                params.checkedItemId = index;
            }

            menu.addItem(menuItem);

            index++;
        }

        // show popup menu
        params.menu = menu;

        PopupMenuHelper.showPopupMenu((Activity) context, params);
    }

    /**
     * Chooses how a post's images are shown. No URLs hides both views. Exactly one URL shows
     * imageView (which must be an ImageView) through updateContentImage. Two or more show gridView
     * (which must be a GridView, and a KTNoScrollGridView for bindImageGrid) through
     * bindImageGrid, with one ImageItem per URL.
     */
    public static void bindImageSection(List<String> imageUrls,
                                        View imageView,
                                        View gridView,
                                        boolean scrolling,
                                        int limitWidth,
                                        ImageLoader imageLoader,
                                        ItemActionListener contentListener) {

        if (imageUrls == null || imageUrls.isEmpty()) {
            imageView.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            return;
        }

        ArrayList<ImageItem> models = new ArrayList<ImageItem>();
        ImageItem tImageModel;
        ImageItem model;
        for (int i = 0; i < imageUrls.size(); i++) {

            model = new ImageItem();
            model.url = imageUrls.get(i);
            models.add(model);
        }

        tImageModel = new ImageItem();
        tImageModel.url = imageUrls.get(0);

        if (imageUrls.size() == 1) {
            ImageView imageItemView = (ImageView) imageView;
            imageItemView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            // update image for item view
            updateContentImage(imageUrls.get(0),
                               imageItemView,
                               scrolling,
                               limitWidth,
                               tImageModel,
                               imageLoader,
                               contentListener);
        } else {
            // multiple images
            GridView gridImages = (GridView) gridView;
            gridImages.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            bindImageGrid(imageUrls,
                          gridImages,
                          scrolling,
                          limitWidth,
                          null,
                          models,
                          contentListener);
        }
    }

    /**
     * Binds one image into a possibly recycled view. The view's R.id.kt_tag holds the URL last
     * bound to it. When the URL changes, the old bitmap is cleared at once so a stale picture
     * never shows. While scrolling, nothing is loaded, and a later non-scrolling bind does the
     * work. The same URL with a bitmap already present is only redrawn. limitWidth is only logged.
     */
    public static void updateContentImage(
                                          final String url,
                                          final ImageView imageView,
                                          boolean scrolling,
                                          int limitWidth,
                                          ImageItem tImageModel_,
                                          ImageLoader imageLoader_,
                                          final ItemActionListener contentListener_) {
        Logger.verbose("YpPageUtils", "updateContentImage,limitWidth=" + limitWidth);

        int keyObject = R.id.kt_tag;

        String tag = (String) imageView.getTag(keyObject);

        // A different URL means the view was recycled for another row, so its current bitmap
        // belongs to someone else.
        if (!url.equals(tag)) {
            imageView.setImageBitmap(null);
        }

        if (!scrolling) {
            if (url.equals(tag) && imageView.getDrawable() != null &&
                imageView.getDrawable() instanceof BitmapDrawable &&
                ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
                imageView.invalidate();
            } else {
                // Recording the URL before loading is what lets the next bind of the same row skip
                // a reload.
                imageView.setTag(keyObject, url);

                final ImageItem tImageModel = tImageModel_;
                final ImageLoader imageLoader = imageLoader_;
                final ItemActionListener contentListener = contentListener_;

                imageView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {

                        // With a listener, taps become onItemAction with action code 50 and the
                        // image URL, and the built-in preview is skipped. Without one, a
                        // single-image preview opens with a null page, so its pageSource becomes
                        // "topic_create".
                        boolean handled = false;

                        if (contentListener != null) {
                            contentListener.onItemAction(null, 50, tImageModel.url);
                            handled = true;
                        }

                        if (handled) {
                            return;
                        }

                        HashMap<String, Object> tData = new HashMap<String, Object>();
                        Intent intent = new Intent();
                        intent.putExtra("image_isPreview", true);
                        tData.put("image_single_url", tImageModel);
                        showImagePreview(intent, tData, null);

                    }

                });
                // The URL is rewritten to the configured topic image size. The last argument is
                // !scrolling, which is always true inside this branch.
                imageLoader.load(AppUtils.buildImageUrl(url,
                                                        AppConfig.topicImageWidth,
                                                        AppConfig.topicImageHeight),
                                 imageView,
                                 !scrolling);
            }
        }
    }

    /**
     * Builds or refreshes a grid of up to AppConfig.maxTopicImages thumbnails. An existing adapter
     * is kept when the new list matches it. The layout size is derived from the image count, the
     * column count is 2 for four images and 3 otherwise, and each cell gets a TopicImageAdapter
     * wrapped in a PostListAdapter.
     */
    public static void bindImageGrid(List<String> imageUrls,
                                     GridView gridView,
                                     boolean scrolling,
                                     int limitWidth,
                                     ImageItem tImageModel,
                                     ArrayList<ImageItem> tImageModel1,
                                     ItemActionListener actionListener) {
        PostListAdapter oldAdapter = (PostListAdapter) gridView.getAdapter();

        if (oldAdapter != null) {
            int count = oldAdapter.getCount();

            // for scrolling, reuse old adapter
            boolean reuse = false;
            int countNew = imageUrls.size();
            // The old adapter is reused when the counts are equal, or when the new list is longer
            // and the old grid already holds the cap. In both cases the first count URLs must
            // match in order. For example, with a cap of 9, an old grid of 9 and 12 new URLs whose
            // first 9 match, the grid is kept as is.
            if (countNew == count || (countNew > count && count == AppConfig.maxTopicImages)) {
                reuse = true;
                for (int i = 0; i < count; i++) {
                    // Every item of the old adapter is a TopicImageAdapter wrapping an ImageItem,
                    // as built below, so these casts hold for grids made by this method.
                    TopicImageAdapter adapter = (TopicImageAdapter) oldAdapter.getItem(i);
                    ImageItem model = (ImageItem) adapter.getModel();
                    if (!model.url.equals(imageUrls.get(i))) {
                        reuse = false;
                        break;
                    }
                }
            }

            // On reuse only the scrolling flag is updated and the adapter refreshed; sizes and
            // items are left unchanged.
            if (reuse) {
                oldAdapter.scrolling = scrolling;
                oldAdapter.notifyDataSetChanged();
                return;
            }
        }

        ArrayList<AbstractItem> adapters = new ArrayList<AbstractItem>();

        Context context = SdkCore.getCurrentContext();

        // fix column width
        int columnWidth = limitWidth / 3 - ViewUtils.dpToPx(context, 2.0F);
        int defaultColWidth = context.getResources().getDimensionPixelSize(R.dimen.kt_image_grid_item_width);
        int gridSize = Math.min(columnWidth, defaultColWidth);
        gridView.setColumnWidth(gridSize);

        // caculate the size of grid-view
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        int horizontalSpacing = ViewUtils.dpToPx(context, 2.0F);
        int verticalSpacing = ViewUtils.dpToPx(context, 2.0F);
        int gridWidth = 0;
        int gridHeight = 0;

        // The grid's pixel size follows the image count, adding 2dp between cells. Two images give
        // 2x1, three give 3x1, four give 2x2, five or six give 3x2, and any other count gives 3x3.
        // For example, four images with 240px cells and 6px spacing give 486x486.
        switch (imageUrls.size()) {
            case 2:
                gridWidth = gridSize * 2 + horizontalSpacing * 1;
                gridHeight = gridSize * 1;
                break;
            case 3:
                gridWidth = gridSize * 3 + horizontalSpacing * 2;
                gridHeight = gridSize * 1;
                break;

            case 4:
                gridWidth = gridSize * 2 + horizontalSpacing * 1;
                gridHeight = gridSize * 2 + verticalSpacing * 1;
                break;
            case 5:
            case 6:
                gridWidth = gridSize * 3 + horizontalSpacing * 2;
                gridHeight = gridSize * 2 + verticalSpacing * 1;
                break;

            default:
                gridWidth = gridSize * 3 + horizontalSpacing * 2;
                gridHeight = gridSize * 3 + verticalSpacing * 2;
                break;

        }

        if (params == null) {
            params = new ViewGroup.LayoutParams(gridWidth, gridHeight);
        } else {
            params.width = gridWidth;
            params.height = gridHeight;
        }

        gridView.setLayoutParams(params);

        // Cells are capped at maxTopicImages even when more URLs exist; the size switch above
        // already treats counts over six as a 3x3 grid.
        int imageCount = Math.min(imageUrls.size(), AppConfig.maxTopicImages);
        TopicImageAdapter itemAdapter;
        for (int i = 0; i < imageCount; i++) {
            ImageItem itemModel = new ImageItem();
            itemModel.url = imageUrls.get(i);

            itemAdapter = new TopicImageAdapter(itemModel,
                                                gridSize,
                                                tImageModel,
                                                tImageModel1);
            itemAdapter.setListener(actionListener);
            adapters.add(itemAdapter);
        }

        // Only four images use two columns, matching the 2x2 size computed above; every other
        // count uses three.
        gridView.setNumColumns(imageUrls.size() == 4 ? 2 : 3);
        KTNoScrollGridView noScrollGrid = (KTNoScrollGridView) gridView;
        // The listener always returns false.
        noScrollGrid.setOnTouchInvalidPositionListener(new KTNoScrollGridView.OnTouchInvalidPositionListener() {
            @Override
            public boolean onTouchInvalidPosition(int motionEvent) {
                return false;
            }
        });

        PostListAdapter tAdapter = new PostListAdapter(SdkCore.getCurrentContext(),
                gridView,
                adapters, true);
        tAdapter.scrolling = scrolling;
        gridView.setAdapter(tAdapter);
    }

    /**
     * Opens the video dialog. With a topic, it reports a view for the topic id (cast to int),
     * passes the summary (or the full content when the summary is empty), the creator and a
     * TopicVideoLayer. Without a topic, the logged-in user becomes the creator and a
     * VideoSelectLayer is added. The data then goes to showTopicsDialog with a fresh Intent.
     */
    public static void openVideoTopic(Author tVideoModel, TopicInfo tModel, final BasePage page) {

        HashMap<String, Object> tData = new HashMap<String, Object>();

        if (tModel != null) {
            int topicId = (int) tModel.topicId;

            reportTopicView(topicId);

            tData.put("topicId", topicId);
            tData.put("topicContent", TextUtils.isEmpty(tModel.summary) ? tModel.getContent() : tModel.summary);
            tData.put("creator", tModel.creator);
        } else {
            tData.put("creator", LoginManager.getLoginUser());
        }

        tData.put("KTVideo", tVideoModel);

        if (tModel != null) {
            ArrayList<Object> layers = new ArrayList<Object>();
            layers.add(new TopicVideoLayer(tModel));

            tData.put("layers", layers);
        } else {
            ArrayList<Object> layers = new ArrayList<Object>();
            layers.add(new VideoSelectLayer());

            tData.put("layers", layers);
        }

        showTopicsDialog(new Intent(), tData, page);
    }

    /**
     * Binds a video card. If video playback is unsupported, it shows a size-fixed placeholder with
     * a reason. Otherwise it sets the play count, duration, click handling and card size, then
     * loads the cover through state.adData using the same URL-tag scheme as updateContentImage.
     * state.index serves as the card width in pixels and is computed only while it is -1.
     */
    public static void bindVideoCard(final VideoLayerState state) {

        final int tag = R.id.kt_tag;

        Context context = SdkCore.getCurrentContext();

        // The width is cached in state.index: 5/10 of the window width when the screen bounds are
        // wider than tall, 6/10 otherwise. For example, a portrait window 1080 wide gives 648.
        if (state.index == -1) {

            boolean oriention = (ScreenInfo.bounds.width() > ScreenInfo.bounds
                                 .height()) ? true : false;
            int grid = oriention ? 5 : 6;
            state.index = grid * ScreenInfo.windowFrame.width() / 10;
        }

        final View videoView = state.layerView.findViewById(R.id.kryptanium_video_layout);
        final View incompatiblePlaceHolder = state.layerView.findViewById(R.id.kt_video_incompatible_placeholder);
        final View placeHolder = state.layerView.findViewById(R.id.kt_video_placeholder);
        // All three views start hidden, so each branch below shows exactly the ones it needs, even
        // when a recycled layer was showing something else.
        videoView.setVisibility(View.GONE);
        placeHolder.setVisibility(View.GONE);
        incompatiblePlaceHolder.setVisibility(View.GONE);

        // check whether video playback is supported
        final FeatureGate.Result result = FeatureFlags.osFlags.evaluate();
        if (!result.enabled) {
            //no play, show placeholder
            incompatiblePlaceHolder.setVisibility(View.VISIBLE);

            int width = 0;
            int height = 0;
            ViewGroup.LayoutParams layoutParams = state.layerView.getLayoutParams();
            Resources r = context.getResources();
            // Fullscreen cards keep their width and only get the placeholder height.
            if (!state.fullscreen) {
                width = r.getDimensionPixelSize(R.dimen.kt_video_placeholder_width);
                layoutParams.width = width;
            }
            height = r.getDimensionPixelSize(R.dimen.kt_video_placeholder_height);
            layoutParams.height = height;
            TextView tips = (TextView)incompatiblePlaceHolder.findViewById(R.id.kt_video_placeholder_text);
            // The message depends on which gate failed: "osVersion" or "plugin". Any other flag
            // name leaves the layout's text unchanged.
            if ("osVersion".equalsIgnoreCase(result.flagName)) {
                tips.setText(R.string.kt_system_support);
            } else if ("plugin".equalsIgnoreCase(result.flagName)) {
                tips.setText(R.string.kt_app_version_support);
            }
        } else {
            TextView videoPlayNumber = (TextView) state.layerView
                                       .findViewById(R.id.kryptanium_video_play_number);
            View video_play_v = state.layerView.findViewById(R.id.kryptanium_video_play);

            // The play count is shown only for cards tied to a topic; without a topic both the
            // count and the play icon are hidden.
            if (state.topicInfo != null) {
                videoPlayNumber.setText(Tools.formatCount((int) state.info.playCount));

                videoPlayNumber.setVisibility(View.VISIBLE);
            } else {
                videoPlayNumber.setVisibility(View.GONE);
                video_play_v.setVisibility(View.GONE);
            }

            TextView videoPlayTime = (TextView) state.layerView
                                     .findViewById(R.id.kryptanium_video_play_time);

            // An empty source means the duration is in seconds and is scaled to milliseconds;
            // otherwise it is used as given. For example, 75 with no source becomes 75000 ms
            // before formatting.
            long timeStamp = TextUtils.isEmpty(state.info.source) ? state.info.duration * 1000L :
                             state.info.duration;
            videoPlayTime
                .setText(TimeFormat.formatDuration(timeStamp));

            final ImageView videoImage = (ImageView) state.layerView
                                         .findViewById(R.id.kryptanium_video_image);

            videoView.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {

                    ArrayList<Author.Definition> defins = state.info.definitions;
                    String source = state.info.source;
                    // If definitions exist but there is no network, nothing opens. The toast
                    // appears only while the ElmeTia UI is showing.
                    if (defins != null && defins.size() > 0 && !DeviceUtils.isNetworkAvailable(SdkCore.getCurrentContext())) {
                        if (ElmeTia.isShowing()) {
                            AppUtils.showToastById(R.string.kt_network_unavailable);
                        }

                        return;
                    }

                    // Without definitions, a card with a null source is not opened; with
                    // definitions, the network check above has already passed.
                    if (defins == null || defins.size() <= 0) {
                        if (source == null) {
                            return;
                        }
                    }

                    // The target page is the main navigator's current page. For a TopicListPage3
                    // it is the current page of that page's tab navigator, so the video dialog
                    // pauses the visible tab.
                    BasePage page = (BasePage) ActivityStarter.getMainNavigator().getCurrentPage();

                    if (page instanceof TopicListPage3) {
                        FlipperController containerController = ((TopicListPage3) page).getTabNavigator();

                        if (containerController != null) {
                            page = (BasePage) containerController.getCurrentPage();
                        }
                    }

                    PageUtils.openVideoTopic(state.info, state.topicInfo, page);
                }

            });

            ViewGroup.LayoutParams layoutParams = state.layerView
                                                  .getLayoutParams();

            int width = state.index;
            // The height follows the aspect ratio. For example, a width of 648 with a 16:9 ratio
            // (about 1.78) gives 364 after the int cast.
            int height = (int) (state.index / state.aspectRatio);
            layoutParams.width = width;
            layoutParams.height = height;

            state.layerView.setLayoutParams(layoutParams);

            String imageUrl = state.info.getCoverUrl();

            if (!TextUtils.isEmpty(imageUrl)) {
                final View imagePlaceHolder = state.layerView.findViewById(R.id.kryptanium_video_imageload_placeholder);
                imagePlaceHolder.setVisibility(View.VISIBLE);
                videoImage.setVisibility(View.VISIBLE);

                // check tag before load image
                String tag_v = (String) videoImage.getTag(tag);

                if (!imageUrl.equals(tag_v)) {
                    // clear old image at first
                    videoImage.setImageBitmap(null);
                }

                // The same URL with a drawable already present is shown at once, without a reload;
                // the card stays hidden until then.
                if (imageUrl.equals(tag_v) && videoImage.getDrawable() != null) {
                    videoView.setVisibility(View.VISIBLE);
                    videoImage.invalidate();
                    imagePlaceHolder.setVisibility(View.GONE);
                } else {
                    videoImage.setTag(tag, imageUrl);

                    state.adData.setCallback(new BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(String url, Bitmap bitmap) {

                            if (bitmap != null) {
                                videoImage.setImageBitmap(bitmap);
                            } else {
                                // On a failed load the tag is cleared, so the next bind of this
                                // row tries again instead of assuming the image is present. The
                                // card is shown either way.
                                videoImage.setTag(tag, null);
                            }

                            videoView.setVisibility(View.VISIBLE);
                            imagePlaceHolder.setVisibility(View.GONE);
                        }
                    });

                    state.adData.load(AppUtils.buildImageUrl(state.info.getCoverUrl(), AppConfig.topicImageWidth,
                                                             AppConfig.topicImageHeight), videoImage, !state.visible);
                }
            } else {
                // Without a cover URL, the card is shown over the plain placeholder.
                videoImage.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                placeHolder.setVisibility(View.VISIBLE);

            }
        }
    }

    public static void reportTopicView(int topicID) {
        // Reports a view of the topic for SdkConfig.gameId; the result is ignored whether it
        // succeeds or fails.
        TopicApi.playTopic(SdkConfig.gameId, topicID,
                                         new RequestListenerAdapter() {
            @Override
            public void onResult(Request caller, boolean success, Object data, Object error) {

            }
        });
    }

    /**
     * Gives a popup's bounds a bottom edge half the display height below its top. Missing bounds
     * are first created spanning the window's width, starting at the title bar's height. Existing
     * bounds keep their left, top and right, but their bottom is always overwritten. For example,
     * a top of 150 with heightPixels 1920 gives a bottom of 1110.
     */
    public static void adjustPopupBounds(PopupMenuHelper.MenuParams params) {
        if (params.bounds == null) {
            params.bounds = new Rect();
            params.bounds.left = ScreenInfo.windowFrame.left;
            params.bounds.top = ScreenInfo.titleBarFrame.height();
            params.bounds.right = ScreenInfo.windowFrame.right;
        }
        DisplayMetrics mDisplayMetrics = SdkCore.getCurrentContext().getResources().getDisplayMetrics();
        params.bounds.bottom = params.bounds.top + (mDisplayMetrics.heightPixels >> 1);
    }

    public static void loadAvatar(String url, ImageLoader imageLoader, final ImageView view,
                                  boolean scrolling) {
        loadAvatarSized(url, imageLoader, view, scrolling, 0);
    }

    /**
     * Loads a square avatar. A width of 0 means AppConfig.smallIconSize. An empty URL does not
     * touch imageLoader, which callers then pass as null; it clears the view's URL tag and shows
     * the default head icon instead.
     */
    public static void loadAvatarSized(String url, ImageLoader imageLoader, final ImageView view,
            boolean scrolling, int width) {
        if (!TextUtils.isEmpty(url)) {
            int size = width;
            if (size == 0) {
                size = AppConfig.smallIconSize;
            }
            imageLoader.load(AppUtils.buildImageUrl(url, size, size), view, !scrolling);
        } else {
            view.setTag(R.id.kt_tag, null);
            view.setImageResource(R.drawable.kryptanium_default_icon_head);
        }

    }

    /**
     * Opens TopicReplyPage for either a TopicInfo, skipped when deleted, or a Long topic id
     * wrapped in an otherwise empty TopicInfo. Null or any other type opens nothing. The intent
     * marks the page as opened from a topic list.
     */
    public static void openTopicDetail(Context context, BasePage page, Object tTopicsModel) {
        if (tTopicsModel != null) {

            TopicInfo tModel = null;
            if (tTopicsModel instanceof TopicInfo && !((TopicInfo)tTopicsModel).isDeleted()) {
                tModel = (TopicInfo) tTopicsModel;
            } else if (tTopicsModel instanceof Long) {
                tModel = new TopicInfo();
                tModel.topicId = (Long) tTopicsModel;
            }

            if (tModel == null) {
                return;
            }

            Intent tIntent = new Intent();
            tIntent.putExtra("from_topic_list", true);
            HashMap<String, Object> tData = new HashMap<String, Object>();
            tData.put("mode", tModel);
            page.openPage(context, new TopicReplyPage(context, tIntent, tData));

        }
    }

    /**
     * Shows a two-button dialog. The positive button opens the system app-details settings screen
     * for this package, where permissions can be granted; the negative button has no listener.
     */
    public static void showPermissionDialog(final Context context, String title, String message) {
        ConfirmDialog dialog = new ConfirmDialog(context, R.layout.kryptanium_dialog);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setPositiveButton(R.string.kt_app_settings,
                                    new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
            }
        });

        dialog.setNegativeButton(R.string.kt_not_now,
                  null);

        dialog.show();
    }

    /**
     * Binds a profile header. fields is a bit mask: 1 avatar, 2 gender icon, 4 nickname and level,
     * 8 username, 0x10 bio, 0x20 banner, 0x40 follow button and 0x80 ad banner. The last two apply
     * only to other users' profiles. The settings button (when owned), influence points, growth
     * rate, topic count and the numbers grid are bound whatever the mask. Nothing happens for a
     * null user.
     */
    public static void bindUserProfile(
                                       final Context context,
                                       final UserInfo2 tModel,
                                       final View contentView,
                                       final boolean owned,
                                       int fields,
                                       final BasePage page) {

        int screenWidth = ScreenInfo.windowFrame.width();
        // Sizes derive from the window width: a third of it, and the avatar is two thirds of that.
        // For example, a width of 1080 gives 360 and an avatar of 240, with a camera badge of 80
        // and a gender icon of 48.
        int screenWidth_c = (int) (screenWidth / 3.0f);
        int avatarSize = screenWidth_c * 2 / 3;

        if (tModel != null) {
            if ((fields & 1) != 0) {

                KTCircleImageView mAvatarImg = (KTCircleImageView) contentView
                                               .findViewById(R.id.kt_item_avatar);
                ViewGroup.LayoutParams layoutParams = mAvatarImg.getLayoutParams();
                layoutParams.width = avatarSize;
                layoutParams.height = avatarSize;

                // An owner without an avatar sees a placeholder bitmap with a camera badge, and
                // tapping it opens the photo picker to upload one.
                if (owned && TextUtils.isEmpty(tModel.headUrl)) {
                    mAvatarImg.setImageBitmap(ImageUtil.drawableToBitmap(context,
                                              R.drawable.kt_hot_text_bg, avatarSize, avatarSize));

                    View cameraView = contentView.findViewById(R.id.kt_camera);
                    cameraView.setVisibility(View.VISIBLE);
                    layoutParams = cameraView.getLayoutParams();
                    layoutParams.width = avatarSize / 3;
                    layoutParams.height = avatarSize / 3;

                    mAvatarImg.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            openPhotoPicker(context, page);
                        }
                    });
                } else {
                    contentView.findViewById(R.id.kt_camera).setVisibility(View.GONE);

                    ImageLoader ktBackgroundImageLoader = null;
                    // A loader is created only when there is a URL; loadAvatarSized never uses it
                    // for an empty URL.
                    if (!TextUtils.isEmpty(tModel.headUrl)) {
                        ktBackgroundImageLoader = new ImageLoader(mAvatarImg, ImageCacheManager.getNormalImageCache());
                    }
                    boolean lanscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    int size = lanscape ? AppConfig.topicImageWidth : AppConfig.albumThumbnailSize;

                    loadAvatarSized(tModel.headUrl,
                                    ktBackgroundImageLoader, mAvatarImg, false, size);

                    //prevent enter image preview when data is not ready
                    if (owned || !TextUtils.isEmpty(tModel.headUrl)) {
                        mAvatarImg.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View view) {
                                if (owned) {
                                    openPhotoPicker(context, page);
                                } else {
                                    // preview
                                    boolean tLocalImage = false;

                                    HashMap<String, Object> tData = new HashMap<String, Object>();
                                    ImageItem imageModel = new ImageItem();
                                    imageModel.url = tModel.headUrl;
                                    tData.put("image_single_url", imageModel);
                                    Intent tIntent = new Intent();
                                    // The preview's download flag is always false here.
                                    tIntent.putExtra("is_show_download", tLocalImage);
                                    showImagePreview(tIntent, tData, page);
                                }
                            }
                        });
                    }
                }

            }

            if ((fields & 0x20) != 0) {

                final ImageView mBannerImg = (ImageView) contentView
                                             .findViewById(R.id.kt_banner);

                ViewGroup.LayoutParams layoutParams = mBannerImg.getLayoutParams();
                layoutParams.width = screenWidth;
                // The banner is 3:1, for example 1080x360, matching the 3.0 crop ratio used in
                // openCoverPicker.
                layoutParams.height = screenWidth_c;

                if (owned) {
                    mBannerImg.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            openCoverPicker(context, page);
                        }
                    });
                }

                if (!TextUtils.isEmpty(tModel.coverUrl)) {
                    // The cover is requested at 720x1280 from the large image cache; a null bitmap
                    // leaves the banner's current image in place.
                    ImageCacheManager.getLargeImageCache().loadAsync(
                       AppUtils.buildImageUrl(tModel.coverUrl, 720, 1280),
                    new BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(String url, Bitmap bitmap) {
                            if (bitmap != null) {
                                mBannerImg.setImageBitmap(bitmap);
                            }

                        }
                    });
                }

            }

            if (owned) {
                contentView.findViewById(R.id.kt_settings).setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        ProfileSettingsPage profileSettingsPage = new ProfileSettingsPage(context, null, null);
                        page.pushWithoutAnimation(profileSettingsPage);
                    }
                });
            }

            if ((fields & 2) != 0) {

                ImageView genderView = (ImageView) contentView
                                       .findViewById(R.id.kt_gender);

                ViewGroup.MarginLayoutParams genderLayoutParams = (ViewGroup.MarginLayoutParams) genderView
                        .getLayoutParams();
                int gender_margin = avatarSize / 5;

                genderLayoutParams.width = gender_margin;
                genderLayoutParams.height = gender_margin;
                genderLayoutParams.rightMargin = gender_margin / 3;
                genderLayoutParams.bottomMargin = gender_margin / 3;

                int genderSource = R.drawable.kryptanium_unknown;
                // Gender 1 maps to the male icon, 2 to the female icon, and any other value to the
                // unknown icon.
                if (tModel.gender == 1) {
                    genderSource = R.drawable.kryptanium_male;
                } else if (tModel.gender == 2) {
                    genderSource = R.drawable.kryptanium_female;
                }

                genderView.setImageResource(genderSource);

            }

            if ((fields & 4) != 0) {
                ((TextView) contentView.findViewById(R.id.kt_item_title))
                .setText(tModel.nickname);
                ContentBinder.bindLevel(context, contentView, tModel, false, 0);
            }
            if ((fields & 8) != 0) {
                ((TextView) contentView.findViewById(R.id.kt_item_name))
                .setText(context.getString(R.string.kt_username) + ": " + tModel.username);
            }

            if ((fields & 0x10) != 0) {
                TextView bio = (TextView) contentView.findViewById(R.id.kt_bio);
                // The bio may take at most 70% of the window width.
                bio.setMaxWidth(ScreenInfo.windowFrame.width() * 7 / 10);

                View editView = contentView.findViewById(R.id.kt_edit);

                editView.setVisibility(owned ? View.VISIBLE : View.GONE);

                if (!TextUtils.isEmpty(tModel.bio)) {
                    bio.setText("\"" + tModel.bio + "\"");
                } else {

                    // An owner with no bio sees a quoted prompt to write one; for other users an
                    // empty bio is hidden.
                    if (owned) {
                        bio.setText("\"" + SdkCore.getCurrentContext().getResources().getString(R.string.kt_write_bio) + "\"");
                    } else {
                        bio.setVisibility(View.GONE);
                    }
                }
            }

            TextView pointCntView = ((TextView) contentView.findViewById(R.id.kt_influence_points));
            pointCntView.setText(formatInfluencePoints(tModel, true));

            TextView growthView = (TextView) contentView
                                  .findViewById(R.id.kt_growth_rate);
            ImageView growth_img = (ImageView) contentView
                                   .findViewById(R.id.kt_growth_rate_icon);
            // The growth row exists only for the current user. A rate above 50 is shown in green
            // with the up icon; 50 or less is shown in red with the down icon.
            if (tModel.isCurrentUser()) {
                growth_img.setVisibility(View.VISIBLE);
                growthView.setVisibility(View.VISIBLE);
                if (tModel.growthRate > 50) {
                    growth_img.setImageResource(R.drawable.kt_growth_up_img);
                    growthView.setTextColor(Color.parseColor("#FF16AE2B"));
                } else {
                    growth_img.setImageResource(R.drawable.kt_growth_down_img);
                    growthView.setTextColor(Color.parseColor("#FFEF354F"));
                }

                // In right-to-left layouts a negative rate is written as a minus sign, a
                // left-to-right mark, and the absolute value, so the minus stays before the
                // digits. For example, -12 is shown as "-" then the mark then "12%".
                if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
                    if (tModel.growthRate >= 0) {
                        growthView.setText(tModel.growthRate + "%");
                    } else {
                        //set ltr mark: "\u200e"
                        growthView.setText("-" + "\u200e" + Math.abs(tModel.growthRate) + "%");
                    }
                } else {
                    growthView.setText(tModel.growthRate + "%");
                }
            } else {
                growth_img.setVisibility(View.GONE);
                growthView.setVisibility(View.GONE);
            }
            if (!owned && (fields & 0x40) != 0) {
                TextView followView = ((TextView) contentView.findViewById(R.id.kt_follow));

                // The follow button is hidden on the current user's own profile; otherwise its
                // colors, background and label reflect the followed flag.
                if (tModel.isCurrentUser()) {
                    followView.setVisibility(View.GONE);
                } else {
                    if (tModel.followed) {
                        //following
                        followView.setTextColor(context.getResources().getColor(R.color.kt_theme_color));
                        followView.setBackgroundResource(R.drawable.kryptanium_button_frame);
                    } else {
                        followView.setTextColor(context.getResources().getColor(R.color.kryptanium_text_white));
                        followView.setBackgroundResource(R.drawable.kryptanium_button_bg);
                    }
                    followView.setText(tModel.followed ? R.string.kt_following : R.string.kt_follow);
                }
            }

            //add topic count
            TextView topicCntView = ((TextView) contentView.findViewById(R.id.kt_count));
            // The topic count view is optional in the layout, so it is only filled when present.
            if (topicCntView != null) {
                topicCntView.setText(context.getString(R.string.kt_topics) + " " + tModel.topicCount);
            }

            GridView numbersView = (GridView) contentView.findViewById(R.id.kt_numbers);
            ViewGroup.LayoutParams params = numbersView.getLayoutParams();
            params.width = ScreenInfo.windowFrame.width() * 4 / 5;
            numbersView.setLayoutParams(params);

            // Three counters fill the grid, with type codes 21 (following), 22 (followers) and 4
            // (likes). page must implement ItemActionListener, since each adapter receives it cast
            // to that interface.
            ArrayList<AbstractItem> items = new ArrayList<AbstractItem>(3);
            CountItem numbers = new CountItem();
            numbers.type = 21;
            numbers.count = tModel.followingCount;
            numbers.titleRes = R.string.kt_following;
            items.add(new NumbersAdapter((ItemActionListener) page, numbers));

            numbers = new CountItem();
            numbers.type = 22;
            numbers.count = tModel.followerCount;
            numbers.titleRes = R.string.kt_followers;

            final NumbersAdapter adapter;
            items.add(adapter = new NumbersAdapter((ItemActionListener) page, numbers));
            if (owned) {
                // For owners, the followers counter gets event 1 with 1 when notification flag
                // 4096 is enabled and 0 otherwise; the likes counter below does the same with flag
                // 16.
                adapter.onEvent(1, NotificationManager.isFlagEnabled(4096) ? 1 : 0, null);
            }

            numbers = new CountItem();
            numbers.type = 4;
            numbers.count = tModel.likeCount;
            numbers.titleRes = R.string.kt_likes;

            final NumbersAdapter adapter2;
            items.add(adapter2 = new NumbersAdapter((ItemActionListener) page, numbers));
            if (owned) {
                adapter2.onEvent(1, NotificationManager.isFlagEnabled(16) ? 1 : 0, null);
            }
            PostListAdapter numberAdapter = new PostListAdapter(context, numbersView, items);
            numbersView.setAdapter(numberAdapter);

            if (!owned && (fields & 0x80) != 0) {
                PromoteManager promote;
                promote = PromotionManager.getPosition("ad_view_profile_banner");
                // The ad is placed only when the position exists and its strategies allow it. If
                // prefetch reports no ready unit, the position is preloaded for a later bind
                // instead.
                if (promote != null && promote.checkStrategies()) {
                    if (promote.prefetch(context, 0)) {
                        View adView = promote.getFirstUnit().createView(context, null);
                        if (adView != null) {
                            ViewGroup bannerView = (ViewGroup) contentView.findViewById(R.id.kt_ad);
                            bannerView.removeAllViews();

                            // A View can have only one parent, so the ad view is detached from any
                            // previous container before being added to this banner.
                            ViewGroup parent = (ViewGroup) adView.getParent();
                            if (parent != null) {
                                parent.removeView(adView);
                            }
                            bannerView.addView(adView);
                            promote.applyStrategies();
                        }
                    } else {
                        PromotionManager.preload(context, "ad_view_profile_banner");
                    }
                }
            }
        }
    }

    public static void addListHeader(ListView listView, View header) {
        // Gives the header the AbsListView.LayoutParams type that ListView uses for its children:
        // full width, wrapped height.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                            AbsListView.LayoutParams.WRAP_CONTENT));

        listView.addHeaderView(header);
    }

    public static String formatInfluencePoints(UserInfo2 info, boolean pure) {
        // Points are grouped with ',' every 3 digits by AppUtils.formatWithSeparator; when pure is
        // false, the localized label and a space are prefixed.
        String formatPoints = AppUtils.formatWithSeparator(info.influence.points, ',', 3);

        if (!pure) {
            return SdkCore.getCurrentContext().getString(R.string.kt_influence_points) + " " + formatPoints;
        }

        return formatPoints;
    }

    /**
     * Pushes a PhotoSelector without animation, passing a main-looper Handler as
     * "photoRequestListener". The selector's message carries the chosen images in obj. The first
     * image's bitmap is JPEG-encoded and sent as the avatar argument of modifyProfile. A null list
     * sends nothing.
     */
    public static void openPhotoPicker(final Context context, final BasePage page) {
        HashMap<String, Object> tData = new HashMap<String, Object>();

        tData.put("photoRequestListener",
                  new Handler(Looper.getMainLooper(), new Handler.Callback() {
                      @Override
                      public boolean handleMessage(Message message) {

                          @SuppressWarnings("unchecked")
                          ArrayList<ImageItem> images = (ArrayList<ImageItem>) message.obj;

                          if (images != null) {
                              // The cropped photo goes in the first image argument. On success nothing
                              // local is updated; only failures are reported.
                              UserApi.modifyProfile(LoginManager
                                                    .getLoginUser(),
                                                    ImageUtil.toJpegBytes(images.get(0).bitmap),
                                                    null,
                                                    new RequestListenerAdapter() {
                                  @Override
                                  public void onResult(Request caller, boolean success, Object data, Object error) {
                                      if (!success) {
                                          PageUtils.showKTError(error);
                                      }
                                  }
                              });

                          }

                          return false;
                      }

                  }));

        ImageCropper.CropOptions options = new ImageCropper.CropOptions();
        // Crop options with sampleSize 1 and no aspect ratio, unlike the cover picker's 3.0 ratio.
        options.sampleSize = 1;
        tData.put("options", options);

        page.pushWithoutAnimation(new PhotoSelector(SdkCore.getCurrentContext(), null, tData));

    }

    /**
     * Same flow as openPhotoPicker, but the JPEG goes in the cover argument and the crop is fixed
     * at 3:1 to match the profile banner. On success the logged-in user's coverUrl is updated from
     * the returned user, notification 4007 is posted, and the user is saved even when no user was
     * returned.
     */
    public static void openCoverPicker(final Context context, final BasePage page) {

        HashMap<String, Object> tData = new HashMap<String, Object>();

        tData.put("photoRequestListener",
                  new Handler(Looper.getMainLooper(), new Handler.Callback() {
                      @Override
                      public boolean handleMessage(Message message) {

                          @SuppressWarnings("unchecked")
                          ArrayList<ImageItem> images = (ArrayList<ImageItem>) message.obj;

                          if (images != null) {
                              UserApi.modifyProfile(LoginManager
                                                    .getLoginUser(),
                                                    null, ImageUtil.toJpegBytes(images.get(0).bitmap),
                                                    new RequestListenerAdapter() {
                                  @Override
                                  public void onResult(Request caller, boolean success, Object object, Object error) {
                                      if (success) {
                                          UserInfo2 returnUser = (UserInfo2) object;
                                          UserInfo2 cur_user = LoginManager.getLoginUser();
                                          if (returnUser != null) {
                                              cur_user.coverUrl = returnUser.coverUrl;
                                              //notify changes
                                              NotificationCenter.postNotification(new Notification(4007));
                                          }
                                          LoginManager.saveCurrentUser(context);

                                      } else {
                                          PageUtils.showKTError(error);
                                      }
                                  }
                              });

                          }

                          return false;
                      }

                  }));
        Intent intent = new Intent();

        ImageCropper.CropOptions options = new ImageCropper.CropOptions();
        options.sampleSize = 0;
        options.aspectRatio = 3.0F;
        tData.put("options", options);

        page.pushWithoutAnimation(new PhotoSelector(SdkCore.getCurrentContext(), intent, tData));
    }

    /**
     * Suggestion search for a text field; input is handled only in portrait. While a request runs,
     * the newest input is parked. Empty or whitespace-only text dismisses the popup. Otherwise the
     * trimmed keyword is searched, and the results become an anchored popup of keyword tips (type
     * 0) or users (type 1).
     */
    public static void handleSearchInput(final Editable s,
                                         final BasePage page,
                                         final int onItemSelectedListenerType,
                                         final View anchor,
                                         final MenuDialog.OnItemSelectedListener onItemSelectedListener) {
        int orientation = anchor.getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            // only handled in portrait
            return;
        }

        // Only one request runs at a time. Everything typed meanwhile collapses into the single
        // pendingSearch slot, so only the latest text is searched next.
        if (searchInProgress) {
            if (pendingSearch == null) {
                pendingSearch = new SearchState();
            }
            pendingSearch.view = anchor;
            pendingSearch.page = page;
            pendingSearch.listener = onItemSelectedListener;
            pendingSearch.text = s;
            pendingSearch.position = onItemSelectedListenerType;
            return;
        }

        if (TextUtils.isEmpty(s)) {
            PopupMenuHelper.dismissPopup();
            return;
        }

        final String keyword = s.toString().trim();

        // Text made only of spaces trims to empty and dismisses the popup instead of searching.
        if (keyword.length() < 1) {

            PopupMenuHelper.dismissPopup();
            return;
        }

        searchInProgress = true;

        runSearch(keyword, page, onItemSelectedListenerType, new RequestListenerAdapter() {
            @Override
            public void onResult(Request caller, boolean success, Object data, Object error) {

                // Cleared before any replay, so the handleSearchInput call below starts a new
                // request instead of parking its own input again.
                searchInProgress = false;

                if (success) {
                    // Results are displayed only if the page still exists and the field still
                    // holds the keyword that was searched.
                    boolean printResult = !page.isDestroyed()
                                          && !page.isDestroyed()
                                          && keyword.equals(s.toString()
                                                            .trim()) ? true : false;

                    // Stale results are replaced by a new search. For example, "ab" is searched,
                    // "abc" is typed and parked, and the "ab" result arrives: since "abc" differs,
                    // "abc" is searched and the "ab" results are discarded. Parked text equal to
                    // the keyword is simply dropped.
                    if (pendingSearch != null && pendingSearch.isActive()) {
                        if (!keyword.equals(pendingSearch.text.toString().trim())) {
                            handleSearchInput(pendingSearch.text, pendingSearch.page, pendingSearch.position,
                                              pendingSearch.view, pendingSearch.listener);
                            return;
                        }
                        pendingSearch = null;
                    } else {
                        pendingSearch = null;
                    }

                    // drop results that no longer match the input or whose page is gone
                    if (!printResult) {
                        return;
                    }

                    if (TextUtils.isEmpty(keyword)) {
                        PopupMenuHelper.dismissPopup();
                        return;
                    }

                    Context context = SdkCore.getCurrentContext();
                    ActionMenuBuilder menu = new ActionMenuBuilder(context);
                    PhotoMenuItem tItemModel;

                    // parse results
                    switch (onItemSelectedListenerType) {
                        // Keyword tips become plain items with a search icon and no attached data.
                        case 0: {
                            KeywordTips topicsModel = (KeywordTips) data;
                            if (topicsModel != null && topicsModel.tips != null) {
                                for (KeywordTip topicModel : topicsModel.tips) {
                                    tItemModel = new PhotoMenuItem(context);
                                    tItemModel.setTitle(topicModel.keyword);
                                    tItemModel.setIcon(R.drawable.kryptanium_icon_search);
                                    menu.addItem(tItemModel);
                                }
                            }
                            break;
                        }
                        // User results carry the UserInfo2 as item data, which the view factory
                        // below reads back to draw each row.
                        case 1: {
                            Paginator users = (Paginator) data;
                            if (users.items != null) {
                                for (JsonParsable userModel : users.items) {
                                    tItemModel = new PhotoMenuItem(context);
                                    tItemModel.setTitle(((UserInfo2) userModel).getName());
                                    tItemModel.setData(userModel);
                                    menu.addItem(tItemModel);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    if (menu.size() == 0) {
                        PopupMenuHelper.dismissPopup();
                    } else {

                        PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();
                        params.menu = menu;
                        Rect windowFrame = ScreenInfo.windowFrame;
                        // The popup spans the window minus its right fifth. For example, a window
                        // from 0 to 1080 gives a right edge of 864. adjustPopupBounds then
                        // replaces the bottom with top plus half the display height.
                        params.bounds = new Rect(windowFrame.left, windowFrame.top,
                                                 windowFrame.right
                                                 - (windowFrame.width() / 5), windowFrame.bottom);

                        params.focusable = true;
                        params.anchorView = anchor;
                        params.styleConfig = onItemSelectedListener;
                        params.modal = false;
                        params.alignToAnchor = true;

                        if (onItemSelectedListenerType == 1) {
                            params.popupConfig = new ImageMenu();
                            params.popupConfig.itemStyle = new ImageMenu.Style();
                            // User rows use a custom view. A non-null second argument is reused as
                            // the row view; otherwise kt_simple_user_in_menu is inflated. The
                            // username line is hidden when empty, and the avatar is loaded from
                            // the thumbnail cache, or set to the default icon when there is no
                            // URL.
                            params.popupConfig.itemStyle.viewFactory = new ImageMenu.Style.ViewFactory() {

                                @Override
                                public View getView(MenuItem menuItemModel,
                                                    View parent) {
                                    PhotoMenuItem tItemModel = (PhotoMenuItem) menuItemModel;

                                    UserInfo2 user = (UserInfo2) tItemModel.getData();

                                    View v = parent;
                                    if (v == null) {
                                        LayoutInflater inflater = LayoutInflater
                                                                  .from(SdkCore.getCurrentContext());
                                        v = inflater.inflate(
                                                R.layout.kt_simple_user_in_menu, null);
                                    }

                                    ((TextView) v
                                     .findViewById(R.id.kt_item_nickname))
                                    .setText(user.nickname);

                                    TextView tView = (TextView) v
                                                     .findViewById(R.id.kt_username);

                                    if (TextUtils.isEmpty(user.username)) {
                                        tView.setVisibility(View.GONE);
                                    } else {
                                        tView.setVisibility(View.VISIBLE);
                                    }

                                    tView.setText(user.username);

                                    ImageView mAvatarImg = (ImageView) v
                                                           .findViewById(R.id.kt_item_avatar);

                                    ImageLoader ktImageLoader = null;
                                    if (!TextUtils.isEmpty(user.headUrl)) {
                                        ktImageLoader = new ImageLoader(mAvatarImg, ImageCacheManager.getThumbnailCache());

                                    }

                                    loadAvatar(user.headUrl, ktImageLoader,
                                               mAvatarImg,
                                               false);

                                    return v;
                                }

                            };
                        }

                        adjustPopupBounds(params);

                        // The current context must be an Activity for the popup to be shown.
                        PopupMenuHelper.showPopupMenu((Activity) context, params);
                    }

                } else {
                    // On failure the parked input is discarded as well, so nothing more is
                    // searched until the next input change.
                    pendingSearch = null;
                }
            }

        });
    }

    /**
     * Sends the request for the search type and registers the returned tag with the page. Type 0
     * asks for up to 5 keyword tips. Type 1 asks for users from offset 0, up to 5. Any other type
     * sends nothing, and callback is never invoked.
     */
    public static void runSearch(String keyword, BasePage page, int type, RequestListener callback) {
        switch (type) {
            case 0:// query keywords for topic title
                page.addRequestTag(TopicApi
                         .getKeywordTips(keyword, 5, callback));
                break;
            case 1:// query user by user name or nick name
                page.addRequestTag(UserSearchApi
                         .searchUsers(keyword, 0, 5, callback));
                break;
            default:
                break;
        }
    }

    /**
     * Requires login first; a logged-out user gets the login page with this page's source and
     * nothing else happens. Unfollowing asks for confirmation, while following is sent at once.
     * The followed flag flips only after the server succeeds, followed by notification 2029
     * (unfollow) or 2028 (follow) carrying the user. userId must parse as an int.
     */
    public static void toggleFollow(final UserInfo2 user, final BasePage page) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", page.getPageSource());
        if (requireLoginWithIntent(page, intent)) {
            if (user.followed) {
                Context context = SdkCore.getCurrentContext();
                ConfirmDialog dialog = new ConfirmDialog(context, R.layout.kryptanium_dialog);
                dialog.setTitle(context.getString(R.string.kt_unfollow));
                dialog.setMessage(context.getString(R.string.kt_unfollow_this_player));
                dialog.setPositiveButton(context.getString(R.string.kt_confirm_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (user != null && !TextUtils.isEmpty(user.userId)) {
                            int requestId = UserApi.unfollow(Integer.valueOf(user.userId).intValue(),
                                                             new RequestListenerAdapter() {
                                @Override
                                public void onResult(Request caller, boolean success, Object data, Object error) {
                                    if (success) {
                                        user.followed = !user.followed;
                                        Notification notification = new Notification(2029);
                                        notification.firstObject = user;
                                        NotificationCenter.postNotification(notification);
                                    } else {
                                        PageUtils.showKTError(error);
                                    }
                                }
                            });
                            // The unfollow request's tag is registered with the page, as for the
                            // follow request below.
                            page.addRequestTag(requestId);
                        }
                    }
                });
                dialog.setNegativeButton(context.getString(R.string.kt_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                dialog.show();
            } else if (user != null && !TextUtils.isEmpty(user.userId)) {
                page.addRequestTag(UserApi.follow(Integer.valueOf(user.userId).intValue(), new RequestListenerAdapter() {
                    @Override
                    public void onResult(Request caller, boolean success, Object data, Object error) {
                        if (success) {
                            user.followed = !user.followed;
                            Notification notification = new Notification(2028);
                            notification.firstObject = user;
                            NotificationCenter.postNotification(notification);
                        } else {
                            PageUtils.showKTError(error);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Fills a horizontal strip of player cards, reusing existing children by index, inflating more
     * as needed and removing any extras. Each card opens the player's profile (with source when
     * given) and has a follow toggle. Finally, right-to-left layouts are scrolled to their start.
     */
    public static void bindHotPlayers(final Context context, View item,
                                      LinearLayout parent,
                                      final BasePage page,
                                      ArrayList<JsonParsable> models,
                                      final String source) {
        HorizontalScrollView sView = (HorizontalScrollView) parent.getParent();
        // In right-to-left on API 17 and above, the scroll view is forced left-to-right and
        // mirrored with a 180-degree Y rotation; each newly inflated card is rotated back below,
        // so its content reads normally.
        if (Build.VERSION.SDK_INT >= 17
            && DeviceUtils.isRtl(context)) {
            sView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            sView.setRotationY(180);
        }

        // On API 11 and above, removing cards animates the remaining ones over 300 ms.
        if (Build.VERSION.SDK_INT >= 11) {
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition = new LayoutTransition();
            layoutTransition.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 300);
            layoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING,
                                         layoutTransition.getAnimator(LayoutTransition.CHANGE_DISAPPEARING));

            parent.setLayoutTransition(layoutTransition);
        }

        int count = models == null ? 0 : models.size();

        View sub;
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < count; i++) {
            // models must hold UserInfo2 objects, as each is cast without a check.
            final UserInfo2 model = (UserInfo2) models.get(i);
            if (i < parent.getChildCount()) {
                sub = parent.getChildAt(i);
            } else {
                sub = inflater
                      .inflate(R.layout.kryptanium_hot_item_highest_growth_players_layout,
                               parent, true);

                // With attachToRoot true, inflate returns the parent, not the new card. The parent
                // held exactly i children before, so the new card is at index i.
                sub = ((ViewGroup) sub).getChildAt(i);

                if (Build.VERSION.SDK_INT >= 17
                    && DeviceUtils.isRtl(context)) {
                    sub.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    sub.setRotationY(180);
                }
            }

            ImageView avatarView = (ImageView) sub
                                   .findViewById(R.id.kt_item_avatar);

            TextView nicknameView = (TextView) sub
                                    .findViewById(R.id.kt_item_nickname);

            TextView growthPointView = (TextView) sub
                                       .findViewById(R.id.kt_user_influence_point);

            TextView followersView = (TextView) sub
                                     .findViewById(R.id.kt_user_followers);

            TextView followView = (TextView) sub
                                  .findViewById(R.id.kryptanium_hot_highest_growth_player_follows_status);

            LinearLayout followsLayout = (LinearLayout) sub
                                         .findViewById(R.id.kryptanium_hot_highest_growth_player_follows_layout);

            sub.setOnTouchListener(new TouchListener());

            sub.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (TextUtils.isEmpty(source)) {
                        PageUtils.openUser(page, model);
                    } else {
                        PageUtils.openUserWithSource(page, model, source);
                    }
                }

            });

            followsLayout.setOnTouchListener(new TouchListener());

            followsLayout.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    toggleFollow(model, page);
                }
            });

            ImageCacheManager.getInstance();
            com.elmetia.af.image.ImageLoader imageCache = ImageCacheManager.getThumbnailCache();
            ImageLoader ktImageLoader = new ImageLoader(avatarView, imageCache);
            ktImageLoader.setDefaultImage(R.drawable.kryptanium_default_icon_head);

            nicknameView.setText(model.nickname);
            loadAvatarSized(model.headUrl, ktImageLoader,
                            avatarView, false, AppConfig.largeIconSize);

            // Negative points are written as a minus sign before the grouped absolute value, so
            // the sign is never mixed into the digit grouping.
            if (model.influence.points < 0L) {
                growthPointView.setText("-" + AppUtils.formatWithSeparator(Math.abs(model.influence.points),
                                        ',',
                                        3));
            } else {
                growthPointView
                .setText(AppUtils.formatWithSeparator(model.influence.points,
                                                      ',',
                                                      3));
            }
            followersView.setText(SdkCore.getCurrentContext()
                                  .getResources().getString(R.string.kt_followers) + " " + Tools.formatCount(model.followerCount));

            followView.setText(model.followed ? R.string.kt_following : R.string.kt_follow);
        }

        // Removing from the end drops cards left over from a longer earlier list, so the child
        // count equals the model count.
        while (parent.getChildCount() > count) {
            parent.removeViewAt(parent.getChildCount() - 1);
        }

        scrollToStart(context, (View) parent.getParent());
    }

    /**
     * Same as bindHotPlayers with no source, so taps open profiles with the page's own source.
     */
    public static void bindHotPlayersNoSource(final Context context, View item,
            LinearLayout parent,
            BasePage page,
            ArrayList<JsonParsable> models){
        bindHotPlayers(context, item, parent, page, models, null);
    }

    /**
     * Only acts on a HorizontalScrollView in right-to-left mode. It jumps to FOCUS_LEFT when the
     * view's layout direction is left-to-right (as bindHotPlayers forces) and to FOCUS_RIGHT
     * otherwise.
     */
    public static void scrollToStart(final Context context, View view) {
        if (!(view instanceof HorizontalScrollView)) {
            return;
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView) view;

        if (DeviceUtils.isRtl(context)) {
            final int direction =
                view.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR ? View.FOCUS_LEFT
                : View.FOCUS_RIGHT;

            // Deferred through postDelayed, so the scroll runs after the current call returns and
            // the rows changed above can be laid out first. Smooth scrolling is off during
            // fullScroll, so the move is an immediate jump.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.setSmoothScrollingEnabled(false);
                    scrollView.fullScroll(direction);
                    scrollView.setSmoothScrollingEnabled(true);
                }
            }, 5L);
        }

    }
}

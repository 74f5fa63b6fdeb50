/*
 * Hosts the SDK's login panel: it inflates one view tree, builds a page object for each login or
 * registration form on it, and shows one page at a time through switchPage, keeping the header
 * buttons and the two side panels in step with the page's type. On first display it runs an ad,
 * then a login announcement, then auto-login on the account page, and the root layout stays hidden
 * until that chain ends. A successful login goes through completeLogin, which stores the user,
 * notifies the host's loginListener and starts the polling alarm. A second later it chains the
 * password and security hint dialogs, and the fragment closes when they end. Form pages call back
 * into the shared validators, progress helpers and showError.
 */
package com.dorrevik.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevik.CallbackListener;
import com.dorrevik.LoginInfo;
import com.dorrevik.activity.SdkActivity;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.common.HintDialog;
import com.dorrevik.common.SessionState;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.AccountRemarkTO;
import com.dorrevik.data.to.AnnouncementListTO;
import com.dorrevik.data.to.BaseTO;
import com.dorrevik.data.to.DrogueMenuTo;
import com.dorrevik.data.to.MessageTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.fragment.login.AccountLoginPage;
import com.dorrevik.fragment.login.FormPage;
import com.dorrevik.fragment.login.HeaderForm;
import com.dorrevik.fragment.login.LoginForm;
import com.dorrevik.fragment.login.LoginForm2;
import com.dorrevik.fragment.login.NameRegisterFragment;
import com.dorrevik.fragment.login.PhoneLoginView;
import com.dorrevik.fragment.login.QqLogin;
import com.dorrevik.fragment.login.ThirdLoginPanel;
import com.dorrevik.fragment.login.ThirdPartyLoginFragment;
import com.dorrevik.fragment.login.WeiboLoginHandler;
import com.dorrevik.service.PollingService;
import com.dorrevik.util.AccountIdHelper;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.ResourceIds.AnimRes;
import com.dorrevik.util.ResourceIds.ColorRes;
import com.dorrevik.util.ResourceIds.DimenRes;
import com.dorrevik.util.ResourceIds.DrawableRes;
import com.dorrevik.util.ResourceIds.IdRes;
import com.dorrevik.util.ResourceIds.LayoutIds;
import com.dorrevik.util.ResourceIds.StringRes;
import com.dorrevik.util.ResourceIds.StyleRes;
import com.dorrevik.util.SdkCallbackHolder;
import com.dorrevik.util.SdkConfig;
import com.dorrevik.util.Util;
import com.dorrevik.util.cache.DrawableCache;
import com.dorrevik.widget.AccountDialog;
import com.dorrevik.widget.AnnView;
import com.dorrevik.widget.LoginCircleProgressBar;
import com.dorrevik.widget.vollyextend.CircleRoundImageView;

import java.util.HashMap;
import java.util.List;

/**
 * 登陆/注册入口UI
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code for the activity whose result carries a redirect URL in the "_url" extra;
     * onActivityResult hands a non-empty one to weiboPage.
     */
    public final static int REQUEST_CODE_URL = 1003;

    /**
     * Request code whose successful result onActivityResult accepts and then ignores.
     */
    private static final int REQUEST_CODE_BACK = 1002;

    /**
     * 一个重复的闹钟事件
     */
    public static final int REPEAT_ALARM_TYPE = 3;

    /**
     * 20 * 1000 = 20,000 milliseconds.
     */
    public static final int DEFAULT_TIMEOUT = 20 * 1000;

    private final static String PACKAGE_PREFIX = "com.dorrevik";


    public static int networkRetryCount;

    /**
     * While true, the one-argument showProgress returns without showing a dialog; being static,
     * the flag applies to every instance.
     */
    private static boolean progressBlocked;

    private View rootView;

    AnnView announcementView;

    /**
     * Container of the login pages. It is kept GONE or INVISIBLE while the ad, the announcement or
     * the account dialog is up, and made visible by switchPage, showRootLayout and the
     * announcement close callback.
     */
    public RelativeLayout rootLayout;

    /**
     * Page objects, each wrapping its own part of rootView; switchPage keeps exactly one of the
     * FormPage ones visible, plus a side panel chosen by that page's type. weiboPage and qqPage
     * take the whole rootView and are not part of that rotation.
     */
    public AccountLoginPage accountPage;
    public PhoneLoginView quickLoginPage;
    public WeiboLoginHandler weiboPage;
    public QqLogin qqPage;
    public LoginForm emailPage;
    public NameRegisterFragment usernamePage;
    public LoginForm2 realNamePage;
    public ThirdLoginPanel sidePanel;
    public ThirdPartyLoginFragment secondSidePanel;
    public HeaderForm loggedInPage;

    public View closeButton;
    public View backButton;
    public TextView titleView;

    private CircleRoundImageView avatarImage;

    /**
     * Static flag set at the end of completeLogin; finishLogin does not set it.
     */
    public static boolean loginSucceeded;

    /**
     * Page now on screen. It starts as accountPage so that the first switchPage has a page to
     * animate out, and canHandleBack forwards back presses to it.
     */
    private FormPage currentPage;

    /**
     * Set by onPause and cleared by onResume; the draw listener added in onPause reads it to
     * choose between hiding the window and removing itself.
     */
    private boolean paused;

    /**
     * Static map keyed by a long ID, shared by all instances and never cleared in this class.
     */
    public static final HashMap<Long, AccountRemarkTO> accountRemarkCache = new HashMap<Long, AccountRemarkTO>();

    /**
     * Created once with messageCallback. It carries the delayed announcement message, the delayed
     * hint dialog and the deferred draw-listener removal, all on the thread that created it.
     */
    Handler handler;

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built only on the first call; later calls reuse rootView with all page
        // objects and listeners already wired.
        if (rootView == null) {
            rootView = inflater.inflate(LayoutIds.dcn_login_panel, null);
            handler = new Handler(messageCallback);
            // The panel is a size-by-size square centred in a FrameLayout parent, reusing any
            // params the inflated root already has.
            int size = (int) getResources().getDimension(DimenRes.loginPanelSize);
            FrameLayout.LayoutParams container_params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
            if (container_params == null) {
                container_params = new FrameLayout.LayoutParams(size, size);
            }
            container_params.gravity = Gravity.CENTER;
            rootView.setLayoutParams(container_params);

            announcementView = (AnnView) rootView.findViewById(IdRes.annView);
            announcementView.setAnnouncementListener(announcementListener);

            rootLayout = (RelativeLayout)rootView.findViewById(IdRes.loginRoot);
            // The background is a cached drawable keyed by the URL stored under dj_login_pic_url;
            // a missing URL or cache entry leaves the layout's own background.
            DrawableCache imageCache = new DrawableCache(context);
            String picUrl = Util.getFromSharedPreferences("dj_login_pic_url", context, null);
            Drawable drawable = imageCache.getDrawable(picUrl);
            if (null != drawable) {
                rootLayout.setBackgroundDrawable(drawable);
            }
            closeButton = rootView.findViewById(IdRes.closeButton);
            closeButton.setOnClickListener(this);
            backButton = rootView.findViewById(IdRes.backButton);
            backButton.setOnClickListener(this);
            titleView = (TextView) rootView.findViewById(IdRes.titleText);
            avatarImage = (CircleRoundImageView) rootView.findViewById(IdRes.avatarImage);
            accountPage = new AccountLoginPage(this, rootView.findViewById(IdRes.accountPage));
            quickLoginPage = new PhoneLoginView(this, rootView.findViewById(IdRes.quickLoginPage));
            weiboPage = new WeiboLoginHandler(this, rootView);
            qqPage = new QqLogin(this, rootView);
            emailPage = new LoginForm(this, rootView.findViewById(IdRes.emailPage));
            usernamePage = new NameRegisterFragment(this, rootView.findViewById(IdRes.usernamePage));
            realNamePage = new LoginForm2(this, rootView.findViewById(IdRes.forgotPage));
            loggedInPage = new HeaderForm(this, rootView.findViewById(IdRes.loggedInPage));
            sidePanel = new ThirdLoginPanel(this, rootView.findViewById(IdRes.sidePanel));
            secondSidePanel = new ThirdPartyLoginFragment(this, rootView.findViewById(IdRes.secondSidePanel));
            // currentPage must be set before switchPage so the outgoing page is non-null. The
            // quick login page is chosen when no user is stored or the first stored user's last
            // login type is 1; otherwise accountPage stays current without a switch.
            currentPage = accountPage;
            DatabaseUtil.getInstance(context);
            List<UserTO> users = DatabaseUtil.getAllUsers();
            if (users.isEmpty()) {
                switchPage(quickLoginPage);
            } else if (users.get(0).getLastLoginType() == 1) {
                switchPage(quickLoginPage);
            }
            // switchPage makes rootLayout visible, so it is hidden again here; it reappears once
            // the announcement closes or the account page is shown.
            rootLayout.setVisibility(View.GONE);
            // The ad and the announcement run in sequence: the ad's callback opens the
            // announcement, and when no ad is due the callback is invoked at once with SUCCESS.
            CallbackListener listener = new CallbackListener() {
                @Override
                public void callback(int returnCode, Object content) {
                    //显示公告
                    showLoginAnnouncement();
                }
            };
            if (SdkConfig.firstShow) {
                //显示广告
                Util.showAdv(getActivity(), 1, listener);
            } else {
                listener.callback(CallbackListener.SUCCESS, "");
            }
        }
        // A view can have only one parent, so the cached tree is detached from its previous
        // container before it is returned for reuse; adding a view that still has a parent throws
        // IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Repeats the first-call setup of onCreateView on the existing rootView: layout params,
     * announcement listener, background, header buttons, fresh page objects replacing the current
     * fields, and the initial page choice, ending with rootLayout hidden. It neither creates
     * handler nor starts the ad.
     */
    private void initViews(){
        int size = (int) getResources().getDimension(DimenRes.loginPanelSize);
        FrameLayout.LayoutParams container_params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        if (container_params == null) {
            container_params = new FrameLayout.LayoutParams(size, size);
        }
        container_params.gravity = Gravity.CENTER;
        rootView.setLayoutParams(container_params);

        announcementView = (AnnView) rootView.findViewById(IdRes.annView);
        announcementView.setAnnouncementListener(announcementListener);

        rootLayout = (RelativeLayout)rootView.findViewById(IdRes.loginRoot);
        DrawableCache imageCache = new DrawableCache(context);
        String picUrl = Util.getFromSharedPreferences("dj_login_pic_url", context, null);
        Drawable drawable = imageCache.getDrawable(picUrl);
        if (null != drawable) {
            rootLayout.setBackgroundDrawable(drawable);
        }
        closeButton = rootView.findViewById(IdRes.closeButton);
        closeButton.setOnClickListener(this);
        backButton = rootView.findViewById(IdRes.backButton);
        backButton.setOnClickListener(this);
        titleView = (TextView) rootView.findViewById(IdRes.titleText);
        avatarImage = (CircleRoundImageView) rootView.findViewById(IdRes.avatarImage);
        accountPage = new AccountLoginPage(this, rootView.findViewById(IdRes.accountPage));
        quickLoginPage = new PhoneLoginView(this, rootView.findViewById(IdRes.quickLoginPage));
        weiboPage = new WeiboLoginHandler(this, rootView);
        qqPage = new QqLogin(this, rootView);
        emailPage = new LoginForm(this, rootView.findViewById(IdRes.emailPage));
        usernamePage = new NameRegisterFragment(this, rootView.findViewById(IdRes.usernamePage));
        realNamePage = new LoginForm2(this, rootView.findViewById(IdRes.forgotPage));
        loggedInPage = new HeaderForm(this, rootView.findViewById(IdRes.loggedInPage));
        sidePanel = new ThirdLoginPanel(this, rootView.findViewById(IdRes.sidePanel));
        secondSidePanel = new ThirdPartyLoginFragment(this, rootView.findViewById(IdRes.secondSidePanel));
        currentPage = accountPage;
        DatabaseUtil.getInstance(context);
        List<UserTO> users = DatabaseUtil.getAllUsers();
        if (users.isEmpty()) {
            switchPage(quickLoginPage);
        } else if (users.get(0).getLastLoginType() == 1) {
            switchPage(quickLoginPage);
        }
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * 显示广告
     */
    private void showStartupAd() {
        // Same ad-then-announcement chain as onCreateView: with SdkConfig.firstShow set,
        // Util.showAdv runs and its callback calls showLoginAnnouncement; otherwise the
        // announcement step runs immediately.
        CallbackListener listener = new CallbackListener() {

            @Override
            public void callback(int returnCode, Object content) {
                //显示公告
                showLoginAnnouncement();
            }
        };
        if (SdkConfig.firstShow) {
            Util.showAdv(getActivity(), 1, listener);
        } else {
            listener.callback(CallbackListener.SUCCESS,"");
        }
    }

    /**
     * 显示登陆公告
     */
    private void showLoginAnnouncement() {
        // When the login-announcement setting is off (it defaults to on) or this is not the first
        // show, the close callback runs directly; that makes the panel visible and, on a first
        // show, starts auto-login.
        if (!Util.getFromSharedPreferences(context, "dj_KEY_SETTING_LOGIN_ANN_MSG", true) || !SdkConfig.firstShow) {
            announcementListener.onClose();
            return;
        }
        // Announcements are shown only if at least one message ID is reported by the database as
        // still to be shown; the loop stops at the first such ID. Example: IDs 4, 7, 9 with only 7
        // pending break the loop at index 1, and the whole list is posted.
        AnnouncementListTO announcementListTO = Util.getAnnouncement(context);
        if (announcementListTO != null) {
            List<MessageTO> messages = announcementListTO.getMessages();
            if (messages != null && !messages.isEmpty()) {
                boolean tobeShow = false;
                DatabaseUtil db = DatabaseUtil.getInstance(context);
                for (int i = 0; i < messages.size(); i++) {
                    if (db.shouldShowAnnouncement(messages.get(i).getId())) {
                        tobeShow = true;
                        break;
                    }
                }
                if (tobeShow) {
                    // The list reaches messageCallback after 100 ms as message 100023, which
                    // cancelPendingLogin removes if the user leaves before it fires.
                    Message announcement_msg = handler.obtainMessage(100023, messages);
                    handler.sendMessageDelayed(announcement_msg, 100);
                } else {
                    // Null is passed both when no message is pending and, below, when there is no
                    // list at all.
                    announcementView.showAnnouncements(null);
                }
                return;
            }
        }
        announcementView.showAnnouncements(null);
    }

    /**
     * 检查并显示公告
     */
    private void checkAnnouncements(){
        // Same decision as the second half of showLoginAnnouncement, without the setting and
        // firstShow guard: post the message list after 100 ms if any ID is pending, otherwise call
        // showAnnouncements with null.
        AnnouncementListTO announcementListTO = Util.getAnnouncement(context);
        if (announcementListTO != null) {
            List<MessageTO> messages = announcementListTO.getMessages();
            if (messages != null && !messages.isEmpty()) {
                boolean tobeShow = false;
                DatabaseUtil db = DatabaseUtil.getInstance(context);
                for (int i = 0; i < messages.size(); i++) {
                    if (db.shouldShowAnnouncement(messages.get(i).getId())) {
                        tobeShow = true;
                        break;
                    }
                }
                if (tobeShow) {
                    Message announcement_msg = handler.obtainMessage(100023, messages);
                    handler.sendMessageDelayed(announcement_msg, 100);
                } else {
                    announcementView.showAnnouncements(null);
                }
                return;
            }
        }
        announcementView.showAnnouncements(null);
    }

    /**
     * Handles only message 100023, whose obj must be the List<MessageTO> posted by the
     * announcement checks; it shows the list and dismisses any progress dialog. Returning false
     * for other codes leaves them to the Handler's own handleMessage.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {

        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100023:
                    List<MessageTO> messages = (List<MessageTO>) msg.obj;
                    announcementView.showAnnouncements(messages);
                    dismissProgress();
                    return true;
            }
            return false;
        }
    };

    /**
     * Reveals the panel and asks accountPage to attempt automatic login; it is called from the
     * announcement close callback on the first show.
     */
    private void showAccountPage(){
        rootLayout.setVisibility(View.VISIBLE);
        accountPage.autoLogin();
    }

    /** 登录公告的回调 */
    AnnView.AnnouncementListener announcementListener = new AnnView.AnnouncementListener() {
        // Runs when the announcement closes or is skipped. The restart-to-switch-account flag is
        // read and, if set, reset to false so it is consumed once.
        @Override
        public void onClose() {
            dismissProgress();
            boolean reStartApp = Util.getFromSharedPreferences(context, "KEY_SP_RESTART_APP_TO_SWITCH_ACCOUNT", false);
            announcementView.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
            if (reStartApp) {
                Util.sharedPreferencesSave(context, "KEY_SP_RESTART_APP_TO_SWITCH_ACCOUNT", false);
            }
            // firstShow is cleared before showAccountPage so that a later close repeats neither
            // auto-login nor the ad.
            if (SdkConfig.firstShow) {
                SdkConfig.firstShow = false;
                showAccountPage();
            }
        }
    };

    /**
     * 显示等待框
     */
    public final void showProgress(String message) {
        // Cancelling this dialog, which is cancelable, also stops the inline login spinner.
        if (progressBlocked) {
            return;
        }
        showProgress(message, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopLoginProgress();
            }
        }, true);
    }

    @Override
    public final void showProgress(String message, DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
        super.showProgress(message, cancelListener, cancelable);
    }

    public final void startLoginProgress() {
        // The progress bar is looked up on every call, so these work only after onCreateView has
        // built rootView.
        LoginCircleProgressBar progressBar = (LoginCircleProgressBar)rootView.findViewById(IdRes.loginProgress);
        progressBar.startProgress();
    }

    public final void stopLoginProgress() {
        LoginCircleProgressBar progressBar = (LoginCircleProgressBar)rootView.findViewById(IdRes.loginProgress);
        progressBar.stopProgress();
    }

    @Override
    public void onResume() {
    	super.onResume();
        // Clearing paused lets the draw listener added in onPause remove itself on the next frame.
        paused = false;
        getActivity().getWindow().getDecorView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// The whole window is hidden while paused. On Jelly Bean and later, where OnDrawListener
    	// exists, a draw listener sets it GONE again on every frame drawn while paused.
    	getActivity().getWindow().getDecorView().setVisibility(View.GONE);
        paused = true;
        if (Util.hasJellyBean()) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                @Override
                public void onDraw() {
                    if (paused) {
                        getActivity().getWindow().getDecorView().setVisibility(View.GONE);
                    } else {
                        // Removal is posted 100 ms later because ViewTreeObserver throws
                        // IllegalStateException when an OnDrawListener is removed from inside
                        // onDraw. A listener is added on each pause and removes itself after the
                        // next resume.
                        final ViewTreeObserver.OnDrawListener listener = this;
                        // 稍后移除该监听
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(listener);
                            }
                        }, 100);
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The account popup is dismissed on every configuration change, such as a rotation, rather
        // than kept across it.
        accountPage.dismissAccountPopup();
    }

    @Override
    public void onClick(View view) {
        // Back delegates to handleBack. Close first reports a cancel to the host when not logged
        // in, guarded by getActivity so it runs only while attached, then closes the fragment.
        final int id = view.getId();
        if (id == IdRes.backButton) {
            handleBack();
        } else if (id == IdRes.closeButton) {
            if (getActivity() != null) {
                cancelPendingLogin();
            }
            super.close();
        }
    }

    @Override
    public final boolean handleBack() {
        // canHandleBack is true only when the back button is visible and the current page consumes
        // the press. Otherwise pending messages are dropped, a CANCEL is reported, and false is
        // returned.
        boolean closing = canHandleBack();
        if (!closing) {
        	cancelPendingLogin();
        }
        return closing;
    }

    private boolean canHandleBack() {
        // switchPage hides the back button on every page change, so presses reach currentPage only
        // after something makes the button visible again.
        if (backButton.getVisibility() != View.VISIBLE) {
            return false;
        }
        return currentPage.handleBack();
    }

    private void cancelPendingLogin() {
        // Drops every pending handler message with these codes, including the delayed announcement
        // 100023. The cancel callback fires only when Util.isLogined reports no session, so
        // closing after a successful login reports nothing.
        handler.removeMessages(100023);
        handler.removeMessages(100015);
        handler.removeMessages(100025);
        handler.removeMessages(100016);
        handler.removeMessages(100029);
        if (!Util.isLogined(context) && SdkCallbackHolder.loginListener != null) {
            SdkCallbackHolder.loginListener.callback(CallbackListener.CANCEL, new LoginInfo(context.getString(ResourceIds.StringRes.loginCancelled)));
        }
    }

    @Override
    public final void close() {
        super.close();
    }

    public final void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    public final void showNetworkError() {
        // Goes through showError, so Util.showTokenError sees the message first.
        showError(context.getString(ResourceIds.StringRes.networkUnavailable));
    }

    /** After a failed login the account page shows again, without the spinner. */
    public final void resetLoginUi() {
        switchPage(accountPage);
        stopLoginProgress();
    }

    public final NetworkImageView getAvatarView() {
        return avatarImage;
    }

    public final void showRootLayout(){
        rootLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final DialogFragment showDialog(Dialog dialog, String tag, DialogInterface.OnCancelListener onCancelListener) {
        return super.showDialog(dialog, tag, onCancelListener);
    }

    public final void switchPage(FormPage toPage) {
    	// rootLayout is made visible even when toPage is already current, so this call also
    	// reveals the panel.
    	rootLayout.setVisibility(View.VISIBLE);
        if (currentPage == toPage) {
            return;
        }
    	// When an input method is active, the soft keyboard is hidden against the focused view's
    	// window token before the page leaves.
    	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Activity activity = getActivity();
        if (imm.isActive()) {
            if(activity != null && activity.getWindow().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // The outgoing page animates out and the incoming one in; each animation starts just
        // before that page's visibility changes.
        currentPage.rootView.startAnimation(AnimationUtils.loadAnimation(context, ResourceIds.AnimRes.dcn_page_out));
        currentPage.setViewVisibility(View.GONE);
        toPage.rootView.startAnimation(AnimationUtils.loadAnimation(context, ResourceIds.AnimRes.dcn_page_in));
        toPage.setViewVisibility(View.VISIBLE);

        currentPage = toPage;
        // Each switch resets the header to title hidden, back hidden and close visible; anything
        // that shows them must do so after this reset, such as from onShown, which is called last.
        titleView.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        loggedInPage.cancelAnimation();

        // Only the current page stays visible. The side panels are in the array, so they are
        // hidden first and one is shown again below: page type 0 gets sidePanel in the page's
        // side-panel mode, type 1 gets secondSidePanel, and any other type gets neither.
        FormPage[] pages = {accountPage, quickLoginPage, emailPage, usernamePage, sidePanel, secondSidePanel, loggedInPage, realNamePage};
        for (int i = 0; i < pages.length; i++) {
            if (currentPage == pages[i]) {
                pages[i].setViewVisibility(View.VISIBLE);
            } else {
                pages[i].setViewVisibility(View.GONE);
            }
        }
        if (currentPage.getPageType() == 0) {
            sidePanel.setViewVisibility(View.VISIBLE);
            sidePanel.switchMode(currentPage.getSidePanelMode());
        } else if (currentPage.getPageType() == 1) {
            secondSidePanel.setViewVisibility(View.VISIBLE);
            secondSidePanel.setMode(currentPage.getSecondSidePanelMode());
        }
        // onShown runs after visibility and panels are settled. The spinner is stopped for every
        // page except loggedInPage.
        currentPage.onShown();
        if (currentPage != loggedInPage) {
            stopLoginProgress();
        }
    }

    public final FormPage getCurrentPage(){
    	return currentPage;
    }

    /**
     * Same as switchPage from the header reset onward, but without the early return, the
     * animations, the keyboard hiding or making rootLayout visible.
     */
    private void showPage(FormPage page) {
        currentPage = page;
        titleView.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        loggedInPage.cancelAnimation();

        FormPage[] pages = {accountPage, quickLoginPage, emailPage, usernamePage, sidePanel, secondSidePanel, loggedInPage, realNamePage};
        for (int i = 0; i < pages.length; i++) {
            if (currentPage == pages[i]) {
                pages[i].setViewVisibility(View.VISIBLE);
            } else {
                pages[i].setViewVisibility(View.GONE);
            }
        }
        if (currentPage.getPageType() == 0) {
            sidePanel.setViewVisibility(View.VISIBLE);
            sidePanel.switchMode(currentPage.getSidePanelMode());
        } else if (currentPage.getPageType() == 1) {
            secondSidePanel.setViewVisibility(View.VISIBLE);
            secondSidePanel.setMode(currentPage.getSecondSidePanelMode());
        }
        currentPage.onShown();
        if (currentPage != loggedInPage) {
            stopLoginProgress();
        }
    }

    /**
     * Only the visibility pass of switchPage: it re-applies the one visible page and the matching
     * side panel for currentPage, without animation, header reset or onShown.
     */
    private void updateSidePanels() {
        FormPage[] pages = {accountPage, quickLoginPage, emailPage, usernamePage, sidePanel, secondSidePanel, loggedInPage, realNamePage};
        for (int i = 0; i < pages.length; i++) {
            if (currentPage == pages[i]) {
                pages[i].setViewVisibility(View.VISIBLE);
            } else {
                pages[i].setViewVisibility(View.GONE);
            }
        }
        if (currentPage.getPageType() == 0) {
            sidePanel.setViewVisibility(View.VISIBLE);
            sidePanel.switchMode(currentPage.getSidePanelMode());
        } else if (currentPage.getPageType() == 1) {
            secondSidePanel.setViewVisibility(View.VISIBLE);
            secondSidePanel.setMode(currentPage.getSecondSidePanelMode());
        }
    }

    /**
     * Passes the recorded flag straight through as completeLogin's needRecord.
     */
    public final void onLoginSuccess(UserTO user, boolean recorded) {
        completeLogin(user, recorded);
    }

    /**
     * Shared success path. Session and activity state are reset first, and the user object is
     * adjusted (menu text, last login time) before it is broadcast and saved.
     */
    public final void completeLogin(final UserTO user, boolean needRecord) {
        SessionState.cancelled = false;
        SdkActivity.resetState();
        normalizeMenuItems(user);
        // Asks the database helper for the site messages of the user's site ID.
        DatabaseUtil.getInstance(context).getSiteMessages(user.getSiteId());
            user.setLastLoginTime(System.currentTimeMillis());
        //处理用户登录成功的广播
            broadcastLoginSuccess(user);
        //处理登录成功后保存用户信息至统一数据库
        if (needRecord) {
            DatabaseUtil dbUtil = DatabaseUtil.getInstance(context);
            if (user != null) {
                // The password field is replaced by DatabaseUtil.signParams of its current value
                // before saving, so the object holds only the signed value from here on.
                user.setPassword(DatabaseUtil.signParams(new String[]{user.getPassword()}));
                // When saveUser returns false, the row with this MID is updated instead, writing
                // only fields that have values. Empty strings and a zero login time keep what the
                // row holds, the two ENCRYPTED_STR columns are written only while UrlBuilder
                // encryption is on, and LAST_LOGIN_TYPE is always written. Example: a user with a
                // token and a nickname but an empty avatar updates TOKEN, NICKNAME,
                // LAST_LOGIN_TIME and LAST_LOGIN_TYPE and leaves AVATAR unchanged.
                if (!dbUtil.saveUser(user)) {
                    String MID = Long.toString(user.getMid());
                    String[] whereArgs = {MID};
                    ContentValues values = new ContentValues();
                    if (!TextUtils.isEmpty(user.getToken())) {
                        values.put("TOKEN", user.getToken());
                    }
                    if (!TextUtils.isEmpty(user.getUsername())) {
                        values.put("USERNAME", user.getUsername());
                    }
                    if (!TextUtils.isEmpty(user.getNickname())) {
                        values.put("NICKNAME", user.getNickname());
                    }
                    if (user.getLastLoginTime() > 0) {
                        values.put("LAST_LOGIN_TIME", user.getLastLoginTime());
                    }
                    if (!TextUtils.isEmpty(user.getEncryptedStrV4()) && UrlBuilder.isEncryptEnabled()) {
                        values.put("ENCRYPTED_STR_V4", user.getEncryptedStrV4());
                    }
                    if (!TextUtils.isEmpty(user.getAvatar())) {
                        values.put("AVATAR", user.getAvatar());
                    }

                    if (!TextUtils.isEmpty(user.getPhone())) {
                        values.put("PH", user.getPhone());
                    }
                    if (!TextUtils.isEmpty(user.getEncryptedStrV45()) && UrlBuilder.isEncryptEnabled()) {
                        values.put("ENCRYPTED_STR_V4_5", user.getEncryptedStrV45());
                    }
                    values.put("LAST_LOGIN_TYPE", user.getLastLoginType());
                    dbUtil.updateRows(values, "MID=?", whereArgs);
                }

            }

        }
        // From here the steps match finishLogin: mark logged in, save via Util, and show
        // loggedInPage with a subtitle chosen by the just-registered flag, which is then cleared.
        LoginStatus.loggedIn = true;
        Util.saveUser(context, user);
        switchPage(loggedInPage);
        loggedInPage.setTitle(user.getNickname());
        if (loggedInPage.isJustRegistered()) {
            loggedInPage.setSubtitle(getString(StringRes.loggedInBusy));
        } else {
            loggedInPage.setSubtitle(getString(StringRes.loggedInIdle));
        }
        loggedInPage.setJustRegistered(false);
        stopLoginProgress();
        loggedInPage.hideActionButton();
        // The hint dialogs start one second later on handler; their chain ends by closing the
        // fragment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run(){
                showPasswordHintDialog(user);
            }
        }, 1000);
        // The host gets SUCCESS with the account ID from AccountIdHelper, the token and the login
        // extra; the two empty strings fill the other constructor slots.
        if (SdkCallbackHolder.loginListener != null) {
            LoginInfo info = new LoginInfo(AccountIdHelper.getAccountId(user), "", "", user.getToken(), user.getLoginExtra());
			SdkCallbackHolder.loginListener.callback(CallbackListener.SUCCESS, info);
        }
        // 启动消息轮询
        int timeSpan = Util.getFromSharedPreferences("dj_key_fqcy_msg", context, 30);
        Context c = context;
        // The polling alarm repeats every timeSpan minutes, read from dj_key_fqcy_msg with a
        // default of 30: 30 × 60 × 1000 = 1,800,000 ms. Type 3 is AlarmManager.ELAPSED_REALTIME,
        // matching the elapsedRealtime start, so the first poll is due at once.
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, so each login replaces
        // the earlier alarm instead of adding another.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(c, PollingService.class);
        serviceIntent.setAction("action.dorrevik.polling.service");
        PendingIntent pendingIntent = PendingIntent.getService(c, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setRepeating(REPEAT_ALARM_TYPE, SystemClock.elapsedRealtime(), timeSpan * 60 * 1000, pendingIntent);
        EventTracker.trackLogin(context);
        // loginSucceeded is set after the host callback and the alarm, and stopLoginProgress is
        // called once more at the end.
        loginSucceeded = true;
        stopLoginProgress();
    }

    /**
     * Menus of type 0 are left alone. Otherwise only the first item with action type 8 changes:
     * its title and prompt take the new pair when both new values are non-empty, the second title
     * and prompt likewise, each pair independently, and the loop stops after that item.
     */
    private static void normalizeMenuItems(UserTO user) {
        if (user.getMenuType() == 0) {
            return;
        }
        List<DrogueMenuTo> menuItems = user.getDrogueMenus();
        for (DrogueMenuTo menuItem : menuItems) {
            if (menuItem.getActionType() == 8) {
                {
                    String newTitle = menuItem.getNewTitle();
                    String newPrompt = menuItem.getNewPrompt();
                    if (!TextUtils.isEmpty(newTitle) && !TextUtils.isEmpty(newPrompt)) {
                        menuItem.setTitle(newTitle);
                        menuItem.setPrompt(newPrompt);
                    }
                }
                {
                    String newTitle = menuItem.getNewSecondTitle();
                    String newPrompt = menuItem.getNewSecondPrompt();
                    if (!TextUtils.isEmpty(newTitle) && !TextUtils.isEmpty(newPrompt)) {
                        menuItem.setSecondTitle(newTitle);
                        menuItem.setSecondPrompt(newPrompt);
                    }
                }
                break;
            }
        }
    }

    private void broadcastLoginSuccess(UserTO user) {
        // Sends a broadcast with action ACTION_LOGIN_SUCCESS carrying the username and this app's
        // package name, so receivers can tell which app logged in.
        final String ACTION_LOGIN_SUCCESS = "ACTION_LOGIN_SUCCESS";
        Intent intent = new Intent();
        intent.setAction(ACTION_LOGIN_SUCCESS);
        intent.putExtra("USERNAME", user.getUsername());
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public final void deliverResult(Intent data) {
        super.deliverResult(data);
    }

    /**
     * Tail of completeLogin without the user record update, the site-message load, the broadcast
     * or loginSucceeded: it marks the session, shows loggedInPage, queues the hint dialogs after
     * one second, reports SUCCESS and restarts the polling alarm on the same schedule.
     */
    private void finishLogin(final UserTO user) {
        LoginStatus.loggedIn = true;
        Util.saveUser(context, user);
        switchPage(loggedInPage);
        loggedInPage.setTitle(user.getNickname());
        if (loggedInPage.isJustRegistered()) {
            loggedInPage.setSubtitle(getString(StringRes.loggedInBusy));
        } else {
            loggedInPage.setSubtitle(getString(StringRes.loggedInIdle));
        }
        loggedInPage.setJustRegistered(false);
        stopLoginProgress();
        loggedInPage.hideActionButton();
        handler.postDelayed(new Runnable() {
            @Override
            public void run(){
                showPasswordHintDialog(user);
            }
        }, 1000);
        if (SdkCallbackHolder.loginListener != null) {
            LoginInfo info = new LoginInfo(AccountIdHelper.getAccountId(user), "", "", user.getToken(), user.getLoginExtra());
            SdkCallbackHolder.loginListener.callback(CallbackListener.SUCCESS, info);
        }
        int timeSpan = Util.getFromSharedPreferences("dj_key_fqcy_msg", context, 30);
        Context c = context;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(c, PollingService.class);
        serviceIntent.setAction("action.dorrevik.polling.service");
        PendingIntent pendingIntent = PendingIntent.getService(c, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setRepeating(REPEAT_ALARM_TYPE, SystemClock.elapsedRealtime(), timeSpan * 60 * 1000, pendingIntent);
        EventTracker.trackLogin(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// Request code 11101 goes to qqPage before the result-code check, so that page also
		// receives cancelled or failed results.
		if (requestCode == 11101) {
			qqPage.handleActivityResult(requestCode, resultCode, data);
			return;
		}

        // All other codes need RESULT_OK; REQUEST_CODE_BACK is then accepted without action, and
        // REQUEST_CODE_URL forwards a non-empty "_url" extra to weiboPage. Missing data or an
        // empty URL is ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_BACK:
                return;
            case REQUEST_CODE_URL:
                if (data != null) {
                    String url = data.getStringExtra("_url");
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    weiboPage.handleRedirectUrl(url);
                }
                break;
        }
    }

    public final void showError(String errorString) {
        // Util.showTokenError gets the first chance at the message; when it returns true no toast
        // appears. Otherwise a long toast is centred on screen.
        if (Util.showTokenError(getActivity(), errorString)) {
            return;
        }
        Toast shower = Toast.makeText(context, errorString, Toast.LENGTH_LONG);
        shower.setGravity(Gravity.CENTER, 0, 0);
        shower.show();
    }

    /**
     * Checks run in order, and the first failure shows its message and returns false: empty,
     * shorter than 2, first character not an ASCII letter, and finally the whole string must be 2
     * to 10 letters, digits or underscores. Example: "9ab" fails the letter test, "ab-c" fails the
     * last one, and "abc_12" passes.
     */
    private boolean validateUsername(String username) {
        String errorString = null;
        if (TextUtils.isEmpty(username)) {
            errorString = context.getString(ResourceIds.StringRes.usernameEmpty);
            showError(errorString);
            return false;
        }
        if (username.length() < 2) {
            errorString = context.getString(ResourceIds.StringRes.usernameTooShort);
            showError(errorString);
            return false;
        }
        if (!username.substring(0, 1).matches("[a-zA-Z]")) {
            errorString = context.getString(ResourceIds.StringRes.usernameFirstLetter);
            showError(errorString);
            return false;
        }
        if (!username.matches("^[A-Za-z0-9_]{2,10}$")) {
            errorString = context.getString(ResourceIds.StringRes.usernameInvalid);
            showError(errorString);
            return false;
        }
        return true;
    }

    /**
     * Fails on empty input, or when Util.isPhone rejects the input or it is longer than 11
     * characters; the length limit applies on top of whatever isPhone accepts.
     */
    public final boolean validatePhone(String phone) {
        String errorString = null;
        if (TextUtils.isEmpty(phone)) {
            errorString = context.getString(ResourceIds.StringRes.phoneEmpty);
            showError(errorString);
            return false;
        }
        if (!Util.isPhone(phone) || phone.length() > 11) {
            errorString = context.getString(ResourceIds.StringRes.phoneInvalid);
            showError(errorString);
            return false;
        }
        return true;
    }

    /**
     * Empty input and anything Util.isEmail rejects fail, each with its own message.
     */
    private boolean validateEmail(String email) {
        String errorString = null;
        if (TextUtils.isEmpty(email)) {
            errorString = context.getString(ResourceIds.StringRes.emailEmpty);
            showError(errorString);
            return false;
        }
        if (!Util.isEmail(email)) {
            errorString = context.getString(ResourceIds.StringRes.emailInvalid);
            showError(errorString);
            return false;
        }
        return true;
    }

    /**
     * Requires 6 to 16 characters, all ASCII letters or digits. Example: "abc12" fails the length
     * check, "abc_123" fails the character rule, and "abc123" passes.
     */
    private boolean validatePassword(String password) {
        String errorString = null;
        if (TextUtils.isEmpty(password)) {
            errorString = context.getString(ResourceIds.StringRes.passwordEmpty);
            showError(errorString);
            return false;
        }
        if (password.length() < 6 || password.length() > 16) {
            errorString = context.getString(ResourceIds.StringRes.passwordLength);
            showError(errorString);
            return false;
        }
        if (!password.matches("[A-Za-z0-9]+")) {
            errorString = context.getString(ResourceIds.StringRes.passwordInvalidChars);
            showError(errorString);
            return false;
        }
        return true;
    }

    /**
     * Only the length is checked, so any 6-character string passes, digits or not.
     */
    public final boolean validateSmsCode(String smsCode) {
        String errorString = null;
        if (TextUtils.isEmpty(smsCode)) {
            errorString = context.getString(ResourceIds.StringRes.smsCodeEmpty);
            showError(errorString);
            return false;
        } else if (smsCode.length() != 6) {
            errorString = context.getString(ResourceIds.StringRes.smsCodeLength);
            showError(errorString);
            return false;
        }
        return true;
    }

    /**
     * An interval of 0 days disables the hint and closes the fragment at once. The last-shown time
     * is kept per account in shared preferences, and the hint is due when none is stored (default
     * -1) or more than interval days have passed. Example: interval 7 gives 7 × 86,400,000 =
     * 604,800,000 ms. The time is saved before the dialog shows, so dismissing it still counts as
     * shown.
     */
    private boolean showPasswordHintDialog(final UserTO user) {
        int interval = user.getPasswordHintDays();
        if (interval == 0) {
            super.close();
            return false;
        }
        String key = "dj_" + AccountIdHelper.getAccountId(user) + "third_login_password_hint_time";
        long lastTime = Util.getFromSharedPreferences(key, context, -1L);
        boolean shouldHint = lastTime <= 0 || (System.currentTimeMillis() - lastTime) > interval * 24 * 60 * 60 * 1000L;
        boolean show = shouldHint;
        if (show) {
            Util.sharedPreferencesSave(key, System.currentTimeMillis(), context);
            HintDialog dialog = new HintDialog(getActivity());
            dialog.setTitleText(getString(StringRes.passwordHintTitle));
            TextView tv = dialog.getMessageView();
            StringBuilder sb = new StringBuilder();
            sb.append(getString(StringRes.passwordHintPrefix));
            sb.append(user.getMid());
            sb.append(getString(StringRes.passwordHintSuffix));
            SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
            // The highlight spans are fixed character offsets around the MID digits: the first
            // covers positions 7 up to 7 plus the digit count, and the second starts 9 later and
            // is 4 long. Example: MID 12345 highlights 7–12 and 21–25.
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.hintHighlight)), 7, String.valueOf(user.getMid()).length()+7, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.hintHighlight)), String.valueOf(user.getMid()).length()+7 + 9, String.valueOf(user.getMid()).length()+7 + 9 + 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            tv.setText(ssb);
            dialog.setIconRes(DrawableRes.dcn_password_hint);
            // Closing the dialog closes the fragment; confirming moves on to the security hint,
            // which closes the fragment itself when it is disabled or not due.
            dialog.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            dialog.setConfirmButton(getString(StringRes.hintConfirm), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    showSecurityHintDialog(user);
                }
            });
            showDialog(dialog, "pwdHint", null);
            return true;
        } else {
            super.close();
            return false;
        }
    }

    /**
     * Second dialog in the chain, with the same scheduling as the password hint but its own
     * per-account key and interval; when disabled or not due, the fragment closes immediately.
     */
    private boolean showSecurityHintDialog(final UserTO user) {
        int interval = user.getSecurityHintDays();
        if (interval == 0) {
            super.close();
            return false;
        }
        String key = "dj_" + AccountIdHelper.getAccountId(user) + "third_login_security_hint_time";
        long lastTime = Util.getFromSharedPreferences(key, context, -1L);
        boolean shouldHint = lastTime <= 0 || (System.currentTimeMillis() - lastTime) > interval * 24 * 60 * 60 * 1000L;
        boolean show = shouldHint;
        if (show) {
            Util.sharedPreferencesSave(key, System.currentTimeMillis(), context);
            HintDialog dialog = new HintDialog(getActivity());
            dialog.setTitleText(getString(StringRes.securityHintTitle));
            TextView tv = dialog.getMessageView();
            SpannableStringBuilder ssb = new SpannableStringBuilder(getString(StringRes.securityHintMessage));
            // The message highlights the fixed ranges 14–18 and 19–23 of the securityHintMessage
            // string.
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.hintHighlight)), 14, 18, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.hintHighlight)), 19, 23, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            tv.setText(ssb);
            dialog.setIconRes(DrawableRes.dcn_security_hint);
            dialog.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            // Confirming shows the login toast; closing the dialog closes the fragment.
            dialog.setConfirmButton(getString(StringRes.hintConfirm), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    showLoginToast(context, user);
                }
            });
            showDialog(dialog, "securityHint", null);
            return true;
        }
        super.close();
        return false;
    }

    /**
     * Only the display part of the success path: it shows loggedInPage with the nickname and a
     * subtitle, clears the just-registered flag and queues the hint dialogs after one second;
     * nothing is stored or reported.
     */
    private void showLoginResult(final UserTO user){
        switchPage(loggedInPage);
        loggedInPage.setTitle(user.getNickname());
        if (loggedInPage.isJustRegistered()) {
            loggedInPage.setSubtitle(getString(StringRes.loggedInBusy));
        } else {
            loggedInPage.setSubtitle(getString(StringRes.loggedInIdle));
        }
        loggedInPage.setJustRegistered(false);
        stopLoginProgress();
        loggedInPage.hideActionButton();
        handler.postDelayed(new Runnable() {
            @Override
            public void run(){
                showPasswordHintDialog(user);
            }
        }, 1000);
    }

    public final void showLoginToast(Context context, UserTO user){
        // Shown only when the user's status is 200. The custom view is inflated with the context
        // argument, while the Toast itself and its margin use the fragment's context. Each notice
        // text is appended to its prefix string, and the y offset is Util.getInt(context, 24).
        if(user.getStatus() == 200){
            View toastView = LayoutInflater.from(context).inflate(LayoutIds.dcn_login_toast, null);
            TextView text2Top = (TextView) toastView.findViewById(IdRes.toastTopText);
            TextView text2Below = (TextView) toastView.findViewById(IdRes.toastBottomText);

            text2Top.setText(context.getString(StringRes.toastTopPrefix)+user.getTopNotice());
            text2Below.setText(context.getString(StringRes.toastBottomPrefix)+user.getBottomNotice());

            Toast toast = new Toast(this.context);
            int margin = Util.getInt(this.context, 24);
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, margin);
            toast.show();
        }
    }

    public final void showAccountDialog(UserTO user, String password, int from, boolean autoLogin) {
        // INVISIBLE hides the panel behind the dialog but keeps its layout space. An empty
        // password puts a placeholder into accountPage's password field. A from value of 0 selects
        // token login and 2 selects password login; other values leave the dialog's default.
        rootLayout.setVisibility(View.INVISIBLE);
        if (TextUtils.isEmpty(password)) {
            // 没有密码时使用占位密码
            accountPage.setPassword("fakepassword");
        }
        AccountDialog dialog = new AccountDialog(this, StyleRes.accountDialog, user, autoLogin);
        if (from == 0) {
            dialog.useTokenLogin();
        } else if (from == 2) {
            dialog.usePasswordLogin();
        }
        // The dialog is made non-cancelable. Its window width comes from accountDialogWidth, and
        // its height wraps the content.
        showDialog(dialog, AccountDialog.class.getName(), null).setCancelable(false);
        WindowManager.LayoutParams attr = dialog.getWindow().getAttributes();
        attr.width = (int) this.getResources().getDimension(DimenRes.accountDialogWidth);
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(attr);
    }

    /**
     * Validates locally, then asks the server whether the account can be registered. Type 1 uses
     * the username rules, 2 uses validatePhone and 3 the email rules, while any other type skips
     * the account checks. The password rules apply to every type, and with no network an error is
     * shown and no request is sent.
     */
    public final void checkAccountThenRegister(final String account, final String password, final int accountType) {
        new StringBuilder("account = ").append(account).append(" ,password = ").append(password)
                .append(" ,accountType = ").append(accountType);
        String errorString = null;
        if (!Util.hasConnectedNetwork(this.context)) {
        	errorString = this.context.getString(ResourceIds.StringRes.networkUnavailable);
        	showError(errorString);
        	return;
        }
        boolean accountCheck;
        if(accountType == 1){
        	if (TextUtils.isEmpty(account)) {
        		errorString = context.getString(ResourceIds.StringRes.usernameEmpty);
        		showError(errorString);
        		accountCheck = false;
        	} else {
        		if (account.length() < 2) {
        			errorString = context.getString(ResourceIds.StringRes.usernameTooShort);
        			showError(errorString);
        			accountCheck = false;
        		} else {
        			if (!account.substring(0, 1).matches("[a-zA-Z]")) {
        				errorString = context.getString(ResourceIds.StringRes.usernameFirstLetter);
        				showError(errorString);
        				accountCheck = false;
        			} else {
        				if (!account.matches("^[A-Za-z0-9_]{2,10}$")) {
        					errorString = context.getString(ResourceIds.StringRes.usernameInvalid);
        					showError(errorString);
        					accountCheck = false;
        				} else {
        					accountCheck = true;
        				}
        			}
        		}
        	}
        	if(!accountCheck) return;
        } else if(accountType == 2){
        	if(!this.validatePhone(account)) return;
        } else if(accountType == 3){
        	if (TextUtils.isEmpty(account)) {
        		errorString = context.getString(ResourceIds.StringRes.emailEmpty);
        		showError(errorString);
        		accountCheck = false;
        	} else {
        		if (!Util.isEmail(account)) {
        			errorString = context.getString(ResourceIds.StringRes.emailInvalid);
        			showError(errorString);
        			accountCheck = false;
        		} else {
        			accountCheck = true;
        		}
        	}
        	if(!accountCheck) return;
        }
        boolean passwordCheck;
        if (TextUtils.isEmpty(password)) {
        	errorString = context.getString(ResourceIds.StringRes.passwordEmpty);
        	showError(errorString);
        	passwordCheck = false;
        } else {
        	if (password.length() < 6 || password.length() > 16) {
        		errorString = context.getString(ResourceIds.StringRes.passwordLength);
        		showError(errorString);
        		passwordCheck = false;
        	} else {
        		if (!password.matches("[A-Za-z0-9]+")) {
        			errorString = context.getString(ResourceIds.StringRes.passwordInvalidChars);
        			showError(errorString);
        			passwordCheck = false;
        		} else {
        			passwordCheck = true;
        		}
        	}
        }
        if(!passwordCheck) return;
        // The progress dialog stays up until a response or an error arrives; each listener returns
        // early if the fragment is no longer attached.
        showProgress(context.getString(ResourceIds.StringRes.checkingAccount));
        Uri uri = UrlBuilder.buildCheckAccountUri(context, account, String.valueOf(accountType));
        Response.Listener<BaseTO> listener = new Response.Listener<BaseTO>() {

            @Override
            public void onResponse(BaseTO response) {
            	if (getActivity() == null) {
            		return;
            	}
            	// Code 2000 means the check passed: type 1 starts username registration, and type
            	// 3 sends an email verification code to the account.
            	if(response != null && response.getCode() == 2000L){
                    new StringBuilder("accountType = ").append(accountType);
            		if(1 == accountType){
            			usernamePage.register("", null);
            		} else if(2 == accountType){

            		} else if(3 == accountType){
            			emailPage.sendVerifyCode(account);
            		}

            	} else {
            		// On any other code the server's message is preferred, falling back to
            		// requestFailed. For code 3028 the toast shows a fixed message instead, but
            		// the host's FAILURE callback still gets errorString.
            		String errorString = null;
                    if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                        errorString = response.getMessage();
                    } else {
                        errorString = context.getString(ResourceIds.StringRes.requestFailed);
                    }
                    if(response != null && response.getCode() == 3028L){
                        showError("该账号已注册，点击“已有帐号”马上登录吧");
                    } else {
                        showError(errorString);
                    }
                    if (SdkCallbackHolder.loginListener != null) {
    					SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE, new LoginInfo(errorString));
    				}
            	}
            	dismissProgress();
            }
        };
        // A transport error dismisses progress, shows requestFailed and reports FAILURE with the
        // Volley message, or with an empty string when the error is null.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) {
                    return;
                }
                dismissProgress();
                showError(context.getString(ResourceIds.StringRes.requestFailed));
                if (SdkCallbackHolder.loginListener != null) {
                    SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE, new LoginInfo(error != null ? error.getMessage() : ""));
                }
            }
        };
        // The request is built with the check URI and both listeners, then queued through
        // RequestDispatcher.
        final JsonRequest<BaseTO> checkAccountRequest = new JsonRequest<BaseTO>(1, uri.toString(), listener, errorListener, null, BaseTO.class);
        RequestDispatcher.enqueue(context, checkAccountRequest);
    }

    /**
     * Wraps a context and a request so that enqueuing can be deferred, for example by posting to a
     * Handler; running it hands the request to RequestDispatcher.
     */
    public static final class RequestRunnable implements Runnable{

        private Context context;

        private Request<?> request;

        public RequestRunnable(Context context, Request<?> request) {
            this.context = context;
            this.request = request;
        }

        @Override
        public final void run() {
            RequestDispatcher.enqueue(context, request);
        }
    }
}

/*
 * Base class for pages hosted by a FlipperController navigator. It builds each page's view tree
 * from a lazily created PageConfig that subclasses fill in configurePage, then drives the title
 * bar, click binding, progress indicator, notifications and page-view statistics through the page
 * lifecycle. onCreateView wraps the inflated content and a hidden touch-blocking overlay in a
 * FrameLayout, optionally stacked under a title bar; onViewCreated and onAttachContext then bind
 * clicks, pull-to-refresh and notification observers. While the page is paused, notifications are
 * queued and replayed on resume. initialize acts as teardown: it reports the page view, cancels
 * tagged requests, unbinds listeners and clears adapters.
 */
package com.elmetia.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.errors.RequestManager;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.PostTaskBar;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.BaseDialog;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.sdk.R;
import com.elmetia.stats.Analytics;
import com.elmetia.util.Logger;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.FlipperController;
import com.elmetia.widget.PageContent;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.FROYO)
public abstract class BasePage extends PageContent implements Handler.Callback, RequestListener,
        PullRefreshView.PullRefreshViewListener, Observer {

    /**
     * Thresholds are in seconds and are used by recordPageView to pick a label. The labels array
     * has one more entry than the thresholds, so a duration past every threshold lands on ">20m".
     * For example, 45 s passes 5 and 20, stops at 60, and gets index 2, "20-60s".
     */
    public static final int[] durationThresholds = new int[]{5, 20, 60, 300, 1200};
    public static final String[] durationLabels = new String[]{"0-5s", "5-20s", "20-60s", "1-5m", "5-20m", ">20m"};

    /**
     * Message codes handled by handleMessage. Show is posted with a delay and hide is posted
     * immediately, so a hide that arrives first wins.
     */
    private static final int MSG_SHOW_PROGRESS = 1001;
    private static final int MSG_HIDE_PROGRESS = 1002;

    public static int instanceCount = 0;

    /**
     * Per-page settings created once by getPageConfig and filled by configurePage before the view
     * is built. Fields are read at several later points (resume, pause, teardown), so a change
     * made after onCreateView only affects those later reads.
     */
    public static class PageConfig implements Cloneable {

        /**
         * Layout resource to inflate for the content.
         */
        public int layoutResId;

        /**
         * Attach ids to do clickable.
         */
        public int[] clickIds;

        public int[] scrollIds;

        /**
         * Ids of adapter views whose adapters are managed by the page.
         */
        public int[] listIds;

        /**
         * Each id is registered with NotificationCenter in onAttachContext, and update receives
         * the resulting notifications. All registrations are removed together in initialize.
         */
        public int[] eventIds;

        /**
         * Title bar configuration spec.
         */
        public TitleBarHelper.TitleBarConfig titleBarConfig;

        /**
         * Whether the page is hosted by a navigator other than the main one.
         */
        public boolean isOverlay;

        /**
         * When set, the shared close button is hidden.
         */
        public boolean hideCloseButton = false;

        /**
         * Whether the content keeps a top margin for the global status bar.
         */
        public boolean useStatusBarInset = false;

        public int animationStyle = 0;

        public int pageLimit = 20;

        /**
         * Icon of the quick action button; 0 hides it, -1 leaves it untouched.
         */
        public int quickActionIcon;

        /**
         * Page name used for statistics and as the source of opened pages.
         */
        public String pageId;

        /**
         * 是否不统计PageView
         */
        public boolean skipPageView;

        /**
         * Returned by usesFrameStyle and copied into ScreenInfo.frameStyle, which selects the title bar
         * background and layout in onCreateView.
         */
        public boolean translucentStatusBar;

        /**
         * When true, onResume skips the close button, quick action, status bar and frame style
         * updates. It still records the page entry, posts notification 3006 and replays queued
         * notifications.
         */
        public boolean skipLifecycle;
        /**
         * Only takes effect with FeatureFlags.extraEnabled and a title bar, outside portrait frame
         * style. It then removes both the bottom margin and the 3 dp bottom padding of the
         * content.
         */
        public boolean noBottomMargin;
    }

    /**
     * The stored context is used later for resources, ScreenInfo.apply, analytics and navigation
     * calls.
     */
    public BasePage(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The "pageSource" extra seeds pageId. getPageSource and inheritPageSource only fill pageId
     * when it is empty, so a source passed here takes precedence.
     */
    public BasePage(Context context, Intent intent, HashMap<String, Object> params) {
        this(context);
        if (intent != null) {
            pageId = intent.getStringExtra("pageSource");
        }
        if (intent != null) {
            mFromDeepLink = intent.getBooleanExtra("standalone-mode", false);
        }
    }

    /**
     * Override to construct PageConfig
     */
    public void configurePage(PageConfig config) {
    }

    /**
     * Page should call <code>getPageConfig</code> to construct PageConfig instance and call <code>
     * configurePage</code> to let subclass to construct PageConfig.
     */
    @Override
    public View onCreateView(Context context) {

        // isOverlay is set before configurePage, so a subclass can read it there or override it.
        PageConfig config = getPageConfig();
        config.isOverlay = getDefaultNavigator() != ActivityStarter.getMainNavigator();
        configurePage(config);
        // frameStyle must be set before ScreenInfo.apply and the title bar background choice
        // below, both of which depend on it.
        ScreenInfo.frameStyle = usesFrameStyle();
        ScreenInfo.apply(this.context);
        View titleBar = createTitleBar(context);
        contentView = new FrameLayout(context);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        contentView.setBackgroundColor(0);
        View inflatedView = inflateContent(context);
        View progressView = new View(context);
        progressView.setVisibility(View.GONE);
        // A clickable full-size view consumes touches, so while it is visible the content beneath
        // cannot be touched.
        progressView.setClickable(true);
        // handleMessage finds the overlay again by this id, so the id is kept in a field rather
        // than only on the view.
        progressViewId = Math.abs((int) System.currentTimeMillis());
        progressView.setId(progressViewId);
        progressView.setLayoutParams(new FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        // Orientation is read once here and picks both the title bar background and how the
        // content is attached below.
        final int orientation = context.getResources().getConfiguration().orientation;
        ((ViewGroup) contentView).addView(inflatedView);
        ((ViewGroup) contentView).addView(progressView);
        View ret = null;
        if (titleBar != null) {
            // title bar id
            titleBar.setId(1000);
            // Portrait always uses the standard background. Landscape uses the land variant only
            // when frameStyle is on.
            if (FeatureFlags.extraEnabled) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    titleBar.setBackgroundResource(R.drawable.kryptanium_frame_titlebar_background);
                } else if (ScreenInfo.frameStyle) {
                    titleBar.setBackgroundResource(R.drawable.kryptanium_frame_titlebar_background_land);
                } else {
                    titleBar.setBackgroundResource(R.drawable.kryptanium_frame_titlebar_background);
                }
            }
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(titleBar);
            if (FeatureFlags.extraEnabled) {
                // Portrait frame style adds the content with default params. Every other case
                // makes it fill the parent and reserves the rounded-border size as a bottom
                // margin.
                if (orientation == Configuration.ORIENTATION_PORTRAIT && ScreenInfo.frameStyle) {
                    linearLayout.addView(contentView);
                } else {
                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);

                    // getPageConfig returns the same instance as config, so this reads the value
                    // configurePage set.
                    if (!getPageConfig().noBottomMargin) {
                        layoutParams.bottomMargin =
                                context.getResources()
                                        .getDimensionPixelSize(R.dimen.kt_round_corner_border_size);
                    }

                    inflatedView.setPadding(0, 0, 0,
                            getPageConfig().noBottomMargin ? 0 : ViewUtils.dpToPx(context, 3.0F));
                    linearLayout.addView(contentView, layoutParams);
                }
            } else {
                linearLayout.addView(contentView);
            }
            ret = linearLayout;
        } else {
            ret = contentView;
        }

        // Content starts hidden, and show() makes it visible. refreshTitleBar and getTitleBar find
        // the title bar through id 1000.
        contentView.setVisibility(View.INVISIBLE);
        // content root id
        ret.setId(2000);
        return ret;
    }

    /**
     * Inflate content view from subclass.
     */
    public View inflateContent(Context context) {
        // A nonzero layoutResId is inflated; otherwise createLayout supplies the view. The context
        // must be an Activity because of the cast. Inflating with a null root drops any layout
        // params declared on the XML root.
        int layoutRes = getPageConfig().layoutResId;
        View layout = null;
        if (layoutRes != 0) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            layout = inflater.inflate(layoutRes, null);
        } else {
            layout = createLayout(context);
        }
        return layout;
    }

    /**
     * Create content view from subclass if the content can't be inflated from
     * <code>getPageConfig().layoutResId</code>
     */
    public View createLayout(Context context) {
        return null;
    }

    /**
     * Create title bar.
     */
    private View createTitleBar(Context context) {
        // Without a titleBarConfig no title bar is built, and onCreateView returns the content
        // wrapper itself as the root.
        return getPageConfig().titleBarConfig != null ?
                TitleBarHelper.buildTitleBar(context, this, getPageConfig().titleBarConfig) : null;
    }

    /**
     * Rebuilds the title bar in place from the current config. When the root is a FrameLayout, its
     * first child is used as the container. The old bar's background is carried over, and the new
     * bar goes back in at index 0 so it stays above the content. If the new config yields no title
     * bar, the old one is removed and not replaced.
     */
    public void refreshTitleBar() {
        View titleBarView = rootView.findViewById(1000);
        if (titleBarView != null) {
            ViewGroup vp = (ViewGroup) rootView;
            if (vp instanceof FrameLayout) {
                vp = (ViewGroup) (vp.getChildAt(0));
            }
            vp.removeView(titleBarView);
            View newTitleBar = createTitleBar(this.context);
            if (newTitleBar != null) {
                newTitleBar.setBackgroundDrawable(titleBarView.getBackground());
                newTitleBar.setId(1000);
                vp.addView(newTitleBar, 0);
                updateCloseButton();
            }
            if (visible) {
                showAddButton();
            }
        }
    }

    /**
     * Applies hideCloseButton to the close button owned by the hosting dialog; without a dialog
     * nothing changes. Visibility is toggled only while the button is enabled, and when hidden the
     * title bar's right padding is removed.
     */
    public void updateCloseButton() {
        final BaseDialog dialog = ActivityStarter.getDialog();
        if (dialog != null) {
            PageConfig config = getPageConfig();
            View closeBtn =
                    dialog.getWindow().getDecorView().findViewById(R.id.kt_close);
            // This first check hides the button even when it is disabled. The branch below only
            // toggles an enabled button.
            if (config.hideCloseButton && closeBtn != null) {
                closeBtn.setVisibility(View.GONE);
            }
            View titleBar = getTitleBar();
            if (titleBar != null && closeBtn != null && closeBtn.isEnabled()) {
                closeBtn.setVisibility(config.hideCloseButton ? View.GONE : View.VISIBLE);
                if (config.hideCloseButton) {
                    titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop(), 0,
                            titleBar.getPaddingBottom());
                }
            }
        }
    }

    /**
     * Returns null once the page is destroyed or before the view tree exists.
     */
    public View getTitleBar() {
        return !isDestroyed() && rootView != null ? rootView
                .findViewById(1000) : null;
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        ViewUtils.hideKeyboard(rootView);
        // The pull-to-refresh view is looked up by a fixed resource id. This page becomes its
        // listener, with a 5000 ms minimum refresh interval passed in.
        PullRefreshView pullView = getPullRefreshView();
        if (pullView != null) {
            pullView.setOnPullRefreshViewListener(this);
            pullView.setMinRefreshInterval(5000L);
        }
        // Click listeners are bound only after the view tree exists, because ids are resolved with
        // findViewById.
        bindClickListeners(contentView);
    }

    @Override
    public void onAttachContext(Context context) {
        super.onAttachContext(context);
        // initialize removes every observer registration at once, so these do not need to be
        // tracked individually.
        int[] ids = getPageConfig().eventIds;
        if (ids != null) {
            for (int id : ids) {
                NotificationCenter.addObserver(this, id);
            }
        }
    }

    public boolean usesFrameStyle() {
        return getPageConfig().translucentStatusBar;
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Resolves the page source and starts the visible-time clock before any other resume work.
        recordPageEntry();
        if (!getPageConfig().skipLifecycle) {
            this.updateCloseButton();
            updateQuickAction();
            View titleBar = getTitleBar();
            if (titleBar != null) {
                // PostTaskBar is only enabled or disabled when the page has a title bar. Otherwise
                // its previous state is kept.
                PostTaskBar.setEnabled(getPageConfig().useStatusBarInset);
            }
            if (getPageConfig().useStatusBarInset) {
                // These two ids are registered again on every resume. The base onNotification
                // answers both by recomputing the status bar margin.
                NotificationCenter.addObserver(this, 3016);
                NotificationCenter.addObserver(this, 3015);
                updateStatusBarMargin();
            }
            // Only pages in the main navigator push their frame style to the global screen
            // settings, so overlay pages leave them untouched.
            if (getDefaultNavigator() == ActivityStarter.getMainNavigator()) {
                ActivityStarter.setFrameStyle(usesFrameStyle());
                ScreenInfo.frameStyle = usesFrameStyle();
                ScreenInfo.apply(this.context);
            }
        }
        // Posted on every resume, even with skipLifecycle. Notifications queued while the page was
        // paused are replayed afterwards.
        NotificationCenter.postNotificationWithId(3006);
        flushPendingNotifications();
    }

    @Override
    public void onPause(Context context) {
        // Adds the time since the last resume to the running total. recordPageView only adds the
        // current interval when the page is not paused, so the same span is never counted twice.
        if (resumeTime > 0) {
            totalDuration += System.currentTimeMillis() - resumeTime;
        }
        ViewUtils.hideKeyboard(rootView);
        // Each managed list's PostListAdapter is paused. Lists without such an adapter are
        // skipped.
        int[] listIds = getPageConfig().listIds;
        if (listIds != null) {
            for (int id : listIds) {
                AdapterView<?> listView = (AdapterView<?>) rootView.findViewById(id);
                if (listView != null) {
                    PostListAdapter contentListAdapter = PostListAdapter.fromView(listView);
                    if (contentListAdapter != null) {
                        contentListAdapter.pauseItems();
                    }
                }
            }
        }
        super.onPause(context);
    }

    /**
     * Clickable ids returned here get the click listener but no TouchListener. The default null
     * means every click id gets both.
     */
    public List<Integer> getPassThroughIds() {
        return null;
    }

    /**
     * Creates one throttled listener on first use and shares it across all click ids. Every click
     * is routed to onViewClick.
     */
    public synchronized View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    onViewClick(v);
                }
            };
        }
        return clickListener;
    }

    @SuppressWarnings("deprecation")
    public void bindClickListeners(View contentView) {
        // boundClickIds records ids already wired, so calling this again on the same content does
        // not bind a view twice.
        int[] ids = getPageConfig().clickIds;
        if (ids != null) {
            for (int id : ids) {
                View v = contentView.findViewById(id);
                if (v != null && !boundClickIds.get(id)) {
                    v.setOnClickListener(getClickListener());
                    boundClickIds.put(id, true);
                    List<Integer> idsList = getPassThroughIds();
                    if (idsList == null || !idsList.contains(id)) {
                        v.setOnTouchListener(new TouchListener());
                    }
                }
            }
        }
    }

    /**
     * Leaves this page, popping it with the given animations when it is on top.
     */
    public void switchPage(Context context, Animation inAnim, Animation outAnim) {
        // Pops the page with animations when it is on top, and otherwise closes it in place. If
        // the navigator is then empty, container 1000 is shown with "quick_home".
        FlipperController navigator = getDefaultNavigator();
        if (navigator != null) {
            if (navigator.getCurrentPage() == this) {
                navigator.popPage(context, inAnim, outAnim);
            } else {
                navigator.closePage(context, this);
            }

            if (navigator.getPageCount() == 0) {
                ActivityStarter
                        .showContainer(1000, "quick_home");
            }
        }
    }

    /**
     * Both animateIn and animateOut leave the page through switchPage with the starter's enter and
     * exit animations. loadMessages calls animateIn.
     */
    public void animateIn(Context context) {
        switchPage(context, ActivityStarter.getEnterAnimation(), ActivityStarter.getExitAnimation());
    }

    public void animateOut(Context context) {
        switchPage(context, ActivityStarter.getEnterAnimation(), ActivityStarter.getExitAnimation());
    }

    /**
     * The base check only rejects null. Subclasses can override it to veto navigation for every
     * open and push method below.
     */
    public boolean isValidPage(PageContent destPage) {
        return destPage != null;
    }

    /**
     * Open a page, the page should be a real page which extends BasePage.
     */
    public void openPage(Context context, PageContent destPage) {
        // When this page sits in a navigator other than its default one, the destination inherits
        // this page's own config pageId as its source. The cast throws ClassCastException for a
        // PageContent that is not a BasePage.
        if (isValidPage(destPage)) {
            if (getNavigator() != getDefaultNavigator()) {
                ((BasePage) destPage).inheritPageSource(getPageConfig().pageId);
            }
            getNavigator()
                    .pushPage(context, destPage, ActivityStarter.getEnterAnimation(),
                            ActivityStarter.getExitAnimation());
        }
    }

    /**
     * Pushes exactly like openPage but without passing the page source on.
     */
    public void replacePage(Context context, PageContent destPage) {
        if (isValidPage(destPage)) {
            getNavigator().pushPage(context, destPage, ActivityStarter.getEnterAnimation(),
                    ActivityStarter.getExitAnimation());
        }
    }

    public void pushWithoutAnimation(PageContent destPage) {
        if (isValidPage(destPage)) {
            getNavigator().pushPage(context, destPage, null, null);
        }
    }

    @Override
    public void initialize(Context context) {
        // The page view is reported first, while resumeTime and totalDuration still hold this
        // visit's values.
        recordPageView();

        PopupMenuHelper.dismissPopup();
        // Observers are removed before anything else is cleared, so no notification reaches the
        // page during teardown.
        NotificationCenter.removeObserverFromAll(this);

        hideLoading();

        ViewUtils.hideKeyboard(rootView);

        PullRefreshView pullRefreshView = getPullRefreshView();
        if (pullRefreshView != null) {
            pullRefreshView.setOnPullRefreshViewListener(null);
        }

        // Undoes bindClickListeners, including the TouchListener, for every configured click id.
        int[] ids = getPageConfig().clickIds;
        if (ids != null) {
            for (int id : ids) {
                View v = rootView.findViewById(id);
                if (v != null) {
                    v.setOnClickListener(null);
                    v.setOnTouchListener(null);
                }
            }
        }

        // The title bar's left button is unbound separately because it is not part of clickIds.
        View contentRoot = getTitleBar();
        if (contentRoot != null) {
            View titleBarBtn =
                    contentRoot.findViewById(R.id.kryptanium_simpletitlebar_left);
            if (titleBarBtn != null) {
                titleBarBtn.setOnTouchListener(null);
                titleBarBtn.setOnClickListener(null);
            }
        }

        int[] ids2 = getPageConfig().listIds;
        if (ids2 != null) {
            for (int id : ids2) {
                // For each managed list, child tags and click listeners are cleared, the adapter
                // items are cleared, and the adapter is detached.
                AdapterView<?> listView = (AdapterView<?>) rootView.findViewById(id);
                if (listView != null) {
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View child = listView.getChildAt(i);
                        child.setTag(null);
                        child.setOnClickListener(null);
                    }
                    PostListAdapter adapter = PostListAdapter.fromView(listView);
                    if (adapter != null) {
                        adapter.clearItems();
                    }
                    listView.setAdapter(null);
                }
            }
        }

        if (pendingNotifications != null) {
            pendingNotifications.clear();
            pendingNotifications = null;
        }

        // Each request registered through addRequestTag is cancelled. The list is locked so a
        // concurrent addRequestTag cannot modify it mid-iteration.
        if (requestTags != null) {
            synchronized (requestTags) {
                for (int requestTag : requestTags) {
                    RequestManager.cancelRequest(requestTag);
                    if (Logger.loggable) {
                        Logger.verbose(getClass().getSimpleName(),
                                "KTNet-CancelFromController(tag=" + requestTag + ",thread="
                                        + Thread.currentThread().getName() + ")");
                    }
                }
            }
        }
        boundClickIds = null;

        if (handler != null) {
            // Drops any pending progress show or hide messages so the handler does not touch views
            // after teardown.
            handler.removeCallbacksAndMessages(null);
        }

        // The superclass teardown runs last, after this class has released its own listeners and
        // state.
        super.initialize(context);
    }

    @Override
    public void loadMessages(Context context) {
        super.loadMessages(context);
        animateIn(context);
    }

    /**
     * Show progress bar.
     *
     * @param progressOnly whether to also show the touch-blocking overlay.
     * @param showMask     show mask views.
     */
    public void showProgress(boolean progressOnly, boolean showMask) {
        // Only the first call before a hide schedules anything. The 200 ms delay means a load
        // hidden within 200 ms never shows, because handleMessage rechecks loadingShown. arg1
        // carries the overlay flag and arg2 the mask flag.
        if (loadingShown == false) {
            loadingShown = true;
            Handler h = getHandler();
            h.sendMessageDelayed(
                    h.obtainMessage(MSG_SHOW_PROGRESS, progressOnly ? 1 : 0, showMask ? 1 : 0),
                    200L);
        }
    }

    public void showLoading() {
        this.showProgress(false, false);
    }

    /**
     * Clears the flag at once, so a show message still pending does nothing when it arrives.
     */
    public void hideLoading() {
        if (loadingShown) {
            loadingShown = false;
            getHandler().sendEmptyMessage(MSG_HIDE_PROGRESS);
        }
    }

    /**
     * Created on first use and bound to the main looper with this page as its callback, so
     * progress calls made from any thread update views on the UI thread.
     */
    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        View r = null;
        switch (msg.what) {
            case MSG_SHOW_PROGRESS:
                // Progress views are looked up in the navigator's current page, which may not be
                // this page.
                if (!isDestroyed() && loadingShown) {
                    r = getNavigator().getCurrentPage().rootView;
                    View progressBar = r.findViewById(R.id.kt_progress);
                    if (progressBar != null) {
                        PullRefreshView pullRefreshView = getPullRefreshView();
                        // During a pull-to-refresh the indicator stays invisible, so two spinners
                        // are never shown.
                        progressBar.setVisibility(
                                pullRefreshView != null && pullRefreshView.isRefreshing() ? View.INVISIBLE
                                        : View.VISIBLE);
                        boolean showProgressText = msg.arg1 > 0;
                        if (showProgressText) {
                            View progressView = r.findViewById(progressViewId);
                            if (progressView != null) {
                                progressView.setVisibility(View.VISIBLE);
                            }
                        }
                        boolean showMask = msg.arg2 > 0;
                        if (showMask) {
                            View mask = r.findViewById(R.id.kt_mask);
                            if (mask != null) {
                                mask.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                break;
            case MSG_HIDE_PROGRESS:
                if (!isDestroyed()) {
                    loadingShown = false;
                    PageContent page;
                    // Without a title bar the navigator's current page is cleared; with one, this
                    // page is cleared.
                    if (getTitleBar() == null) {
                        page = getNavigator().getCurrentPage();
                    } else {
                        page = this;
                    }
                    if (page != null) {
                        r = page.rootView;
                        View progressBar = r.findViewById(R.id.kt_progress);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                            View progressView = rootView.findViewById(progressViewId);
                            if (progressView != null) {
                                progressView.setVisibility(View.GONE);
                            }
                            View maskView = r.findViewById(R.id.kt_mask);
                            if (maskView != null) {
                                maskView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
        // Returning false lets the Handler continue its default processing after this callback.
        return false;
    }

    /**
     * The request callbacks are empty defaults that subclasses override as needed.
     */
    @Override
    public void onStart(Request request) {
    }

    @Override
    public void onResult(final Request request, final boolean success, Object data,
                         Object tag) {
    }

    @Override
    public void onProgress(Request request, int progress, int total, int increase,
                           int tag) {
    }

    @Override
    public void scheduleNext() {
    }

    /**
     * Looks the view up by a fixed resource id, so it requires rootView to exist.
     */
    public PullRefreshView getPullRefreshView() {
        return (PullRefreshView) rootView.findViewById(R.id.kryptanium_pull_refresh_viewgroup);
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Non-Notification arguments are ignored. While the page is paused a notification is
        // queued, unless its id was registered through addIgnoredType, in which case it is handled
        // right away.
        if (!isDestroyed() && arg != null && arg instanceof Notification) {
            Notification notification = (Notification) arg;
            boolean pending = isPaused();
            if (pending && ignoredTypes != null) {
                synchronized (ignoredTypes) {
                    pending = !ignoredTypes.contains(notification.notificationId);
                }
            }
            if (pending) {
                Logger.verbose(getClass().getSimpleName(),
                        "LifeCycle.pendingNotification:" + notification);
                if (pendingNotifications == null) {
                    pendingNotifications = new Vector<Notification>();
                }
                pendingNotifications.add(notification);
            } else {
                Logger.verbose(getClass().getSimpleName(),
                        "LifeCycle.handleNotification:" + notification);
                onNotification(notification);
                // afterNotifications(false) is called only when no queued backlog remains;
                // flushPendingNotifications calls afterNotifications(true).
                if (pendingNotifications == null || pendingNotifications.isEmpty()) {
                    afterNotifications(false);
                }
            }
        }
    }

    /**
     * Only positive types are accepted, and duplicates are skipped. update reads the list while
     * locked on the list itself.
     */
    public synchronized void addIgnoredType(int type) {
        if (type > 0) {
            if (ignoredTypes == null) {
                ignoredTypes = new ArrayList<Integer>();
            }
            if (!ignoredTypes.contains(type)) {
                ignoredTypes.add(type);
            }
        }
    }

    /**
     * Reserves room for the global status bar while it is showing.
     */
    public void updateStatusBarMargin() {
        // Sets the content's top margin to the global status bar height while
        // PostTaskBar.isSending() is true, and to 0 otherwise. The cast requires the content's
        // layout params to be MarginLayoutParams.
        if (getPageConfig().useStatusBarInset) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            layoutParams.topMargin =
                    PostTaskBar.isSending() ? context.getResources().getDimensionPixelSize(
                            R.dimen.kt_global_statusbar_height) : 0;
            contentView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows or hides the quick action button for this page.
     */
    public void updateQuickAction() {
        // -1 leaves the button as it is. A positive icon shows the button, animating with
        // animation 6 when it was hidden or its icon changed. Any other value, including the
        // default 0, fades it out with animation 7 and sets it to GONE at the end.
        // lastQuickActionIcon is static, so change detection spans all pages.
        int actionIcon = getPageConfig().quickActionIcon;
        if (actionIcon != -1 && ActivityStarter.getDialog() != null) {
            final ImageView quickAction = (ImageView) ActivityStarter.getDialog().getWindow()
                    .getDecorView().findViewById(R.id.kt_quick_action);
            if (quickAction != null) {
                if (actionIcon > 0) {
                    boolean needAnimation = quickAction.getVisibility() != View.VISIBLE;
                    boolean stateChanged = lastQuickActionIcon != actionIcon;
                    if (needAnimation || stateChanged) {
                        lastQuickActionIcon = actionIcon;
                        quickAction.setVisibility(View.VISIBLE);
                        quickAction.setImageResource(actionIcon);
                        quickAction.startAnimation(ViewUtils.createAnimation(6));
                    }
                    // The click listener is reset on every call so it always points at the page
                    // that resumed last.
                    quickAction.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onQuickAction();
                        }
                    });
                } else {
                    if (quickAction.getVisibility() == View.VISIBLE) {
                        Animation animation = ViewUtils.createAnimation(7);
                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                quickAction.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                        });
                        quickAction.startAnimation(animation);
                    }
                    quickAction.setOnClickListener(null);
                }
            }
        }
    }

    public void onQuickAction() {
        // noop
    }

    /**
     * Subclasses that override this should call super to keep the status bar margin updating for
     * ids 3016 and 3015.
     */
    public void onNotification(Notification notification) {
        if (notification.matchesId(3016)
                || notification.matchesId(3015)) {
            updateStatusBarMargin();
        }
    }

    /**
     * Delivers notifications that arrived while the page was paused.
     */
    public synchronized void flushPendingNotifications() {
        // Stops at the first notification found after the page is destroyed. The queue is cleared
        // only while the page is alive, and afterNotifications(true) runs whenever a queue existed.
        Vector<Notification> pending = pendingNotifications;
        if (pending != null) {
            for (Notification notification : pending) {
                if (isDestroyed()) {
                    break;
                }
                onNotification(notification);
            }
            if (!isDestroyed()) {
                pendingNotifications.clear();
            }
            afterNotifications(true);
        }
    }

    /**
     * fromQueue is true after a queued replay, and false after a live notification delivered with
     * no backlog.
     */
    public void afterNotifications(boolean fromQueue) {
    }

    public void setNavigator(FlipperController newNavigator) {
        navigator = newNavigator;
    }

    /**
     * An explicitly set navigator wins; otherwise the default navigator is used.
     */
    public FlipperController getNavigator() {
        return navigator != null ? navigator : getDefaultNavigator();
    }

    /**
     * Tags are kept, duplicates included, until initialize cancels each one.
     */
    public synchronized void addRequestTag(int tag) {
        if (requestTags == null) {
            requestTags = new ArrayList<>();
        }
        requestTags.add(tag);
    }

    public void removePage(PageContent page) {
        if (page != null) {
            getNavigator().closePage(context, page);
        }
    }

    /**
     * Records the visible flag, which refreshTitleBar checks before showing the add button again.
     */
    public void show() {
        visible = true;
        if (contentView != null && contentView.getVisibility() != View.VISIBLE) {
            contentView.setVisibility(View.VISIBLE);
        }
        showAddButton();
    }

    public void hide() {
        visible = false;
        if (contentView != null) {
            contentView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called from show and refreshTitleBar. It only acts when the page has a title bar.
     */
    public void showAddButton() {
        View contentRoot2 = getTitleBar();
        if (contentRoot2 != null) {
            View addButton = contentRoot2.findViewById(R.id.kryptanium_title_addbutton);
            if (addButton.getVisibility() != View.VISIBLE) {
                addButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * onEvent runs as a hook before the menu is shown. The context must be an Activity.
     */
    public void showPopupMenu(PopupMenuHelper.MenuParams menuParams) {
        onEvent(menuParams);
        PopupMenuHelper.showPopupMenu((Activity) context, menuParams);
    }

    public void onEvent(PopupMenuHelper.MenuParams menuParams) {
        if (menuParams.bounds == null) {
        }
    }

    public void onViewClick(View v) {
        // none
    }

    /**
     * Created on first use under the page lock, so every reader shares one instance.
     */
    public synchronized PageConfig getPageConfig() {
        if (pageConfig == null) {
            pageConfig = new PageConfig();
        }
        return pageConfig;
    }

    /**
     * Falls back to the page id of the previous page when no source is set.
     */
    public String getPageSource() {
        // pageId holds the source page, while the config's pageId is this page's own name. For
        // example, an empty source with a previous page named "home" makes the source "home". The
        // previous page must be a BasePage for the cast to succeed.
        if (TextUtils.isEmpty(pageId)) {
            BasePage previousPage = (BasePage) getNavigator().getPreviousPage(this);
            if (previousPage != null) {
                pageId = previousPage.getPageConfig().pageId;
            }
        }
        return pageId;
    }

    /**
     * Only fills an empty source, so a source from the intent or an earlier inheritance is kept.
     * The resulting source is returned.
     */
    public String inheritPageSource(String pageSource) {
        if (TextUtils.isEmpty(pageId)) {
            pageId = pageSource;
        }
        return pageId;
    }

    public void recordPageEntry() {
        getPageSource();
        resumeTime = System.currentTimeMillis();

        // Counts are keyed by this page's own name and are shared by every instance through the
        // static map. A page's first resume stores 1.
        String pageSource = getPageConfig().pageId;
        Integer count = pageViewCounts.get(pageSource);
        count = count == null ? 0 : count;
        pageViewCounts.put(pageSource, ++count);
    }

    public void recordPageView() {
        PageConfig config = getPageConfig();
        // Pages with skipPageView set or without a name report nothing, and their duration
        // counters are not reset.
        if (config.skipPageView || TextUtils.isEmpty(config.pageId)) {
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        String eventId = "pv_" + config.pageId;
        params.put("from", pageId);

        if (resumeTime > 0 && !isPaused()) {
            totalDuration += System.currentTimeMillis() - resumeTime;
        }

        int index = 0;
        // The total is in milliseconds, so it is converted to whole seconds first. For example,
        // 75000 ms gives 75 s, which passes 5, 20 and 60 but not 300, giving index 3, "1-5m".
        long duration = totalDuration / 1000L;
        while (index < durationThresholds.length && duration >= durationThresholds[index]) {
            index++;
        }
        params.put("du", durationLabels[index]);
        Analytics.trackEvent(context, eventId, params);

        // Both counters are reset so the next visit starts measuring from zero.
        totalDuration = 0;
        resumeTime = 0;
    }

    public int getPageViewCount() {
        Integer count = pageViewCounts.get(getPageConfig().pageId);
        return count == null ? 0 : count;
    }

    /**
     * An explicit navigator that getNavigator prefers over the default one.
     */
    public FlipperController navigator;

    /**
     * The FrameLayout holding the inflated content and the progress overlay. It is the target of
     * show, hide and the status bar margin.
     */
    public View contentView;

    /**
     * Id of the touch-blocking overlay shown with the progress indicator.
     */
    public int progressViewId;

    /**
     * Whether a progress indicator has been requested.
     */
    public boolean loadingShown;

    /**
     * Created on the first notification queued while the page is paused, and set to null in
     * initialize.
     */
    public Vector<Notification> pendingNotifications;

    public Handler handler;

    public PageConfig pageConfig;

    /**
     * Ids already given click listeners. It is set to null during teardown.
     */
    public SparseBooleanArray boundClickIds = new SparseBooleanArray();

    /**
     * Notification ids that are handled immediately even while the page is paused.
     */
    public ArrayList<Integer> ignoredTypes;

    public ArrayList<Integer> requestTags;

    public boolean visible;

    public boolean mFromDeepLink;

    /**
     * Last icon shown on the quick action button by any page. It is used to decide whether to
     * animate.
     */
    public static int lastQuickActionIcon;

    public Context context;

    public View.OnClickListener clickListener;

    /**
     * Resume counts per page name, shared across all instances and wrapped for concurrent access.
     */
    public static Map<String, Integer> pageViewCounts = Collections
            .synchronizedMap(new HashMap<String, Integer>());

    /**
     * Milliseconds at the last resume, or 0 when no interval is being timed.
     */
    public long resumeTime;

    /**
     * Milliseconds of visible time accumulated since the last page-view report.
     */
    public long totalDuration;

    /**
     * Name of the page this one was opened from. It is filled from the intent, getPageSource or
     * inheritPageSource, and differs from the config's pageId.
     */
    public String pageId;


}

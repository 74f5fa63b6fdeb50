/*
 * Keeps the community container in static fields. ensureContainer builds the container view, main
 * page stack, tab bar and full-screen dialog for the current context, and rebuilds them when that
 * context changes. The show, open and start methods each call it first and then show the dialog.
 * Closing the main stack through back or dismiss runs release, which clears the static fields so
 * the next call builds a new container.
 */
package com.elmetia.i.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.elmetia.chat.controller.ChatListController;
import com.elmetia.context.SdkCore;
import com.elmetia.hot.RankingLauncher;
import com.elmetia.influencers.TimeRangeLauncher;
import com.elmetia.page.BasePage;
import com.elmetia.pages.PhoneBindingLauncher;
import com.elmetia.sdk.R;
import com.elmetia.stats.Analytics;
import com.elmetia.widget.FlipperController;
import com.elmetia.widget.PageContent;

/**
 * The community's one container: a full-screen ControllerDialog over the game's activity holding
 * the main page stack and the bottom tab bar (1000 home, 1002 influencers, 1003 my profile, 1005
 * chat). Every page of the community is opened here.
 */
public class ActivityStarter {
	static ControllerDialog dialog;
	static ContentHost currentHost;
	static FlipperController mainNavigator;
	static TabManager tabs;
	static View container;
	/** The activity the container was built over (a dialog's own context wraps it in its theme). */
	static Context containerContext;
	static boolean locked;
	/**
	 * Remembered so that a container built later gets the same look.
	 */
	static boolean frameStyle;

	/** The main page stack (made with the container). */
	public static FlipperController getMainNavigator() {
		ensureContainer();
		return mainNavigator;
	}

	/** The container dialog while it is up, else null. */
	public static BaseDialog getDialog() {
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static void setCurrentHost(ContentHost host) {
		currentHost = host;
	}

	/** The top page of the main stack, or null. */
	public static BasePage getActivePage() {
		// This does not build the container, so before the first build it returns null.
		PageContent page = mainNavigator == null ? null : mainNavigator.getCurrentPage();
		return page instanceof BasePage ? (BasePage) page : null;
	}

	static void ensureContainer() {
		final Context context = SdkCore.getCurrentContext();
		// The container is reused only for the same context; another activity closes the old
		// stack, whose close also runs release, before a new one is built.
		if (mainNavigator != null && dialog != null && containerContext == context) return;
		if (mainNavigator != null) mainNavigator.close(context);
		container = LayoutInflater.from(context).inflate(R.layout.kt_community_container, null);
		mainNavigator = new FlipperController(context, (ViewFlipper) container.findViewById(R.id.kt_container_flipper)) {
			@Override
			public void attach(ContentHost host) {
				this.host = host;
				host.setContent(container);
			}

			@Override
			public void handleBack(Context context) {
				// While locked, back does nothing at all.
				if (locked) return;
				// back on a tab's first page closes the community
				if (getPageCount() <= 1) {
					close(context);
				} else {
					super.handleBack(context);
				}
			}

			@Override
			public void close(Context context) {
				// release runs after the pages close, so the next show builds a fresh container,
				// stack and dialog.
				super.close(context);
				release();
			}
		};
		// The tabs appear in the order they are added below.
		tabs = new TabManager();
		tabs.setContainer((ViewGroup) container.findViewById(R.id.kt_container_tabs));
		addTab(1000, R.drawable.kt_tab_home, new RankingLauncher(mainNavigator));
		addTab(1002, R.drawable.kt_tab_influencers, new TimeRangeLauncher(mainNavigator));
		addTab(1003, R.drawable.kt_tab_profile, new PhoneBindingLauncher(mainNavigator));
		addTab(1005, R.drawable.kt_tab_chat, new ChatListController(mainNavigator));
		container.findViewById(R.id.kt_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		dialog = new ControllerDialog(context, mainNavigator);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		containerContext = context;
		// The remembered frame style is applied again to the new container view.
		setFrameStyle(frameStyle);
	}

	static void addTab(int id, int icon, AbstractLifecycle launcher) {
		TabItem item = new TabItem(icon, launcher);
		item.setTabId(id);
		tabs.addTab(item);
	}

	static void release() {
		if (tabs != null) tabs.clearTabs();
		tabs = null;
		mainNavigator = null;
		dialog = null;
		container = null;
		containerContext = null;
	}

	/** Shows the container with the tab of this code (home when there is none) and starts its page. */
	public static void showContainer(int code, String source) {
		ensureContainer();
		// The dialog is shown only if it is not already up, so repeat calls just change the tab.
		if (!dialog.isShowing()) dialog.show();
		TabItem tab = tabs.findTabById(code);
		// An unknown code falls back to the home tab, 1000.
		if (tab == null) tab = tabs.findTabById(1000);
		tabs.selectTab(tab, null, source);
	}

	/** Shows the container with this page on the tab of this code. */
	public static void openInTab(int code, BasePage page, String source) {
		ensureContainer();
		if (!dialog.isShowing()) dialog.show();
		// The tab is selected with the page first, then the page is shown on the stack with the
		// slide animations.
		tabs.selectTabById(code, page, source);
		mainNavigator.showPage(SdkCore.getCurrentContext(), page, getEnterAnimation(), getExitAnimation());
	}

	/** Opens the page on top of the container's stack. */
	public static void startPage(BasePage page) {
		ensureContainer();
		if (!dialog.isShowing()) dialog.show();
		mainNavigator.pushPage(SdkCore.getCurrentContext(), page, getEnterAnimation(), getExitAnimation());
	}

	/** Leaves the current page for the tab of this code. */
	public static void finish(int code, String source) {
		showContainer(code, source);
	}

	/** Closes the container and every page in it. */
	public static void dismiss() {
		// Without a stack there is nothing to close; closing it also runs release.
		if (mainNavigator != null) mainNavigator.close(SdkCore.getCurrentContext());
	}

	/** While locked (a full-screen video) the back key does nothing. */
	public static void setLocked(boolean lock) {
		locked = lock;
	}

	public static void setBackgroundColor(int color) {
		// Only the current container changes; a rebuilt container gets its background from the
		// frame style.
		if (container != null) container.setBackgroundColor(color);
	}

	/** The framed look: the game shows around the pages, so the container has no background. */
	public static void setFrameStyle(boolean framed) {
		frameStyle = framed;
		if (container != null) {
			if (framed) {
				// Color 0 is fully transparent, so the game shows behind the pages.
				container.setBackgroundColor(0);
			} else {
				container.setBackgroundResource(R.color.kt_theme_background);
			}
		}
	}

	/** Applies changed feature flags: the tabs' pages are started again. */
	public static void refresh() {
		if (tabs != null && dialog != null && dialog.isShowing()) {
			// Each checked tab is selected again with source "refresh", which starts its page
			// again under the new flags.
			for (TabItem tab : tabs.tabs) {
				if (tab.isChecked()) tabs.selectTab(tab, null, "refresh");
			}
		}
	}

	public static void logAction(String action) {
		Analytics.logEvent(SdkCore.getCurrentContext(), action, null);
	}

	public static Animation getEnterAnimation() {
		// A new Animation is loaded on each call from the current context.
		return AnimationUtils.loadAnimation(SdkCore.getCurrentContext(), android.R.anim.slide_in_left);
	}

	public static Animation getExitAnimation() {
		return AnimationUtils.loadAnimation(SdkCore.getCurrentContext(), android.R.anim.slide_out_right);
	}
}

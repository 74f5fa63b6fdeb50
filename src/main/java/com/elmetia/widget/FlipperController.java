/*
 * Manages a stack of PageContent objects whose root views live as children of one ViewFlipper. The
 * list pages runs bottom to top, and the last entry is the one displayed and resumed. Every
 * removal goes through leave, which pauses, hides and detaches the page and calls initialize on
 * it. attach hands the flipper to a ContentHost, and close empties the stack before calling back
 * into that host.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.elmetia.i.page.ContentHost;
import com.elmetia.i.page.DialogController;

import java.util.ArrayList;

/**
 * A stack of pages in one ViewFlipper: the top page is shown and resumed, the others are paused
 * and hidden. close() empties the stack and closes the host it is attached to (a dialog).
 */
public class FlipperController implements DialogController {
	public Context context;
	public ViewFlipper flipper;
	public ContentHost host;
	/**
	 * Index 0 is the bottom page and the last index is the top.
	 */
	public final ArrayList<PageContent> pages = new ArrayList<PageContent>();

	public FlipperController(Context context, ViewFlipper flipper) {
		this.context = context;
		// Without a flipper, one is created to fill its parent.
		if (flipper == null) {
			flipper = new ViewFlipper(context);
			flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		this.flipper = flipper;
	}

	public View getView() {
		return flipper;
	}

	public PageContent getCurrentPage() {
		return pages.isEmpty() ? null : pages.get(pages.size() - 1);
	}

	/** The page under the given one, or null. */
	public PageContent getPreviousPage(PageContent page) {
		int i = pages.indexOf(page);
		// Both the bottom page (index 0) and a page not on the stack (index -1) give null.
		return i > 0 ? pages.get(i - 1) : null;
	}

	public int getPageCount() {
		return pages.size();
	}

	void display(PageContent page, Animation in, Animation out) {
		// The animations are set before switching, so they apply to this switch; null means the
		// switch is not animated.
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		flipper.setDisplayedChild(flipper.indexOfChild(page.rootView));
	}

	/** Puts the page on top: the one below is paused and hidden. */
	public void pushPage(Context context, PageContent page, Animation in, Animation out) {
		// Read before the stack changes: if the page is already on top, below is the page itself
		// and is not paused.
		PageContent below = getCurrentPage();
		page.setHost(this);
		View v = page.ensureView(context);
		// A view can have only one parent, so the page's view is detached before it is added to
		// the flipper.
		if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		// Remove then add moves a page already on the stack to the top without a duplicate:
		// pushing A onto [A, B] gives [B, A].
		pages.remove(page);
		pages.add(page);
		flipper.addView(v);
		display(page, in, out);
		if (below != null && below != page) {
			// The isPaused check keeps a page from being paused twice.
			if (!below.isPaused()) below.onPause(context);
			below.hide();
		}
		page.show();
		page.onResume(context);
	}

	/** Makes the page the only one: the others are torn down (a tab's first page). */
	public void showPage(Context context, PageContent page, Animation in, Animation out) {
		// Iterates a copy because pages is changed inside the loop.
		for (PageContent p : new ArrayList<PageContent>(pages)) {
			if (p != page) {
				pages.remove(p);
				leave(context, p);
			}
		}
		// If the page was not on the stack, the stack is empty by now, so pushPage has no page
		// below to pause.
		pushPage(context, page, in, out);
	}

	/** Takes the top page off and tears it down; the one below comes back. */
	public void popPage(Context context, Animation in, Animation out) {
		PageContent top = getCurrentPage();
		if (top == null) return;
		// The top is removed first, so getCurrentPage then returns the page that comes back.
		pages.remove(top);
		PageContent next = getCurrentPage();
		if (next != null) {
			// The flipper switches to the next page before the old top's view is removed from it.
			display(next, in, out);
		}
		leave(context, top);
		// Popping the last page leaves an empty stack; the host is not closed here.
		if (next != null) {
			next.show();
			next.onResume(context);
		}
	}

	void leave(Context context, PageContent page) {
		// Pages hidden under another were already paused by pushPage and are not paused again.
		if (!page.isPaused()) page.onPause(context);
		page.hide();
		flipper.removeView(page.rootView);
		page.initialize(context);
	}

	/** Closes the page wherever it is on the stack. */
	public void closePage(Context context, PageContent page) {
		if (page == getCurrentPage()) {
			popPage(context, null, null);
		} else if (pages.remove(page)) {
			leave(context, page);
		}
	}

	/** Goes back to the page of this class on the stack (the pages above it close); false when there is none. */
	public boolean switchTo(Context context, Class<?> pageClass, Animation in, Animation out) {
		// Searching from the top means the nearest match wins: in [A1, B, A2, C], asking for A's
		// class returns to A2 and closes only C.
		for (int i = pages.size() - 1; i >= 0; i--) {
			if (pageClass.isInstance(pages.get(i))) {
				flipTo(context, pages.get(i));
				return true;
			}
		}
		return false;
	}

	/** Goes back to this page: the pages above it close. */
	public void flipTo(Context context, PageContent page) {
		// The contains check guarantees the loop ends, since each pass pops one page until this
		// one is on top.
		if (!pages.contains(page)) return;
		while (getCurrentPage() != page) {
			popPage(context, null, null);
		}
	}

	/** Tears down every page, top first. */
	public void closeAll(Context context, Animation in, Animation out) {
		// The animations are ignored, and no page is resumed, since every page leaves.
		while (!pages.isEmpty()) {
			PageContent top = pages.remove(pages.size() - 1);
			leave(context, top);
		}
	}

	/** Empties the stack and closes the host. */
	public void close(Context context) {
		closeAll(context, null, null);
		ContentHost h = host;
		// host is cleared before the callback, so a second close, even from inside that callback,
		// does not reach the host again.
		host = null;
		if (h != null) h.onAttach(context);
	}

	@Override
	public void attach(ContentHost host) {
		this.host = host;
		View v = getView();
		// The flipper is detached from any earlier host's container before it is set as new
		// content.
		if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		host.setContent(v);
	}

	/** The back key goes to the top page; with none left the controller closes. */
	@Override
	public void handleBack(Context context) {
		PageContent top = getCurrentPage();
		if (top != null) {
			// With a page on top, the back key goes to its loadMessages; the stack is not popped
			// here.
			top.loadMessages(context);
		} else {
			close(context);
		}
	}
}

/*
 * Checks FlipperController, the stack of PageContent pages: which page is shown and resumed, the
 * order of pause, resume and tear-down calls, closing pages below the top, jumping back to a page
 * by class, and a stack that replaces everything with one page. Test pages log each lifecycle call
 * into a shared list, so each test asserts the exact order. The last tests check that back and
 * close reach the attached ContentHost, and that the pages of a nested controller follow their
 * outer page.
 */
package com.elmetia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.elmetia.i.page.ContentHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules of the page stack every community page lives on: who is shown, resumed and torn down. */
@RunWith(RobolectricTestRunner.class)
public class PageStackTest {
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Shared by all pages of a test; tests clear it before the step whose order they check.
	 */
	final List<String> log = new ArrayList<String>();

	/**
	 * Logs each lifecycle call by name; initialize is logged as "closed" because the stack calls
	 * it when a page is torn down.
	 */
	class Page extends PageContent {
		final String name;

		Page(String name) {
			super(RuntimeEnvironment.getApplication());
			this.name = name;
		}

		@Override
		public void onResume(Context c) {
			super.onResume(c);
			log.add(name + " resumed");
		}

		@Override
		public void onPause(Context c) {
			super.onPause(c);
			log.add(name + " paused");
		}

		@Override
		public void initialize(Context c) {
			super.initialize(c);
			log.add(name + " closed");
		}
	}

	/**
	 * A distinct page class, so switchTo can find a page by its class.
	 */
	class Other extends Page {
		Other(String name) {
			super(name);
		}
	}

	@Test
	public void topPageIsTheOnlyResumedOneAndLeavingPagesAreTornDown() {
		FlipperController stack = new FlipperController(context, null);
		Page a = new Page("a"), b = new Page("b");
		stack.pushPage(context, a, null, null);
		stack.pushPage(context, b, null, null);
		// Pushing b pauses a before b resumes, so only one page is resumed at a time.
		assertEquals(List.of("a resumed", "a paused", "b resumed"), log);
		assertSame(b, stack.getCurrentPage());
		assertSame(a, stack.getPreviousPage(b));
		assertSame(b.rootView, stack.flipper.getCurrentView());
		assertSame(stack, b.getDefaultNavigator());

		log.clear();
		stack.popPage(context, null, null);
		// Popping pauses and tears down b before a resumes, and b's view leaves the flipper, which
		// keeps one child.
		assertEquals(List.of("b paused", "b closed", "a resumed"), log);
		assertTrue(b.isDestroyed());
		assertSame(a.rootView, stack.flipper.getCurrentView());
		assertEquals(1, stack.flipper.getChildCount());

		// a page below the top closes without touching the top
		Page c = new Page("c");
		stack.pushPage(context, c, null, null);
		log.clear();
		stack.closePage(context, a);
		// a was already paused under c, so it is only torn down, and c gets no calls.
		assertEquals(List.of("a closed"), log);
		assertEquals(1, stack.getPageCount());
	}

	@Test
	public void goingBackToAPageClosesThoseAboveAndShowPageLeavesOnlyOne() {
		FlipperController stack = new FlipperController(context, null);
		Other a = new Other("a");
		Page b = new Page("b"), c = new Page("c");
		stack.pushPage(context, a, null, null);
		stack.pushPage(context, b, null, null);
		stack.pushPage(context, c, null, null);
		// switchTo pops down to the page of the given class, tearing down b and c above it, and
		// returns true.
		assertTrue(stack.switchTo(context, Other.class, null, null));
		assertSame(a, stack.getCurrentPage());
		assertTrue(b.isDestroyed() && c.isDestroyed());
		// With no page of that class in the stack, switchTo returns false.
		assertFalse(stack.switchTo(context, String.class, null, null));

		Page d = new Page("d");
		// showPage tears down every page on the stack and leaves d alone and resumed.
		stack.showPage(context, d, null, null);
		assertEquals(1, stack.getPageCount());
		assertTrue(a.isDestroyed());
		assertFalse(d.isPaused());
	}

	@Test
	public void backOnAnEmptyStackClosesItsHost() {
		final List<String> host = new ArrayList<String>();
		FlipperController stack = new FlipperController(context, null);
		// The host records setContent as "content" and onAttach as "closed".
		stack.attach(new ContentHost() {
			@Override
			public void setContent(View view) {
				host.add("content");
			}

			@Override
			public void onAttach(Context c) {
				host.add("closed");
			}
		});
		Page a = new Page("a");
		stack.pushPage(context, a, null, null);
		// A page that does not leave on back stays on top.
		stack.handleBack(context);
		// a page that does not leave on back stays
		assertSame(a, stack.getCurrentPage());
		// close tears down the last page and reaches the host once, so the host list reads
		// "content" then "closed".
		stack.close(context);
		assertTrue(a.isDestroyed());
		assertNull(stack.getCurrentPage());
		assertEquals(List.of("content", "closed"), host);
		stack.handleBack(context);
		// Back on the closed, empty stack does not reach the host a second time.
		assertEquals(2, host.size());
	}

	@Test
	public void panelsInsideAPageFollowItsLifecycle() {
		FlipperController stack = new FlipperController(context, null);
		Page outer = new Page("outer");
		stack.pushPage(context, outer, null, null);
		FlipperController panel = new FlipperController(context, null);
		// The panel's pages follow the outer page: they pause before it and resume before it.
		outer.attachController(panel);
		Page inner = new Page("inner");
		panel.pushPage(context, inner, null, null);
		log.clear();
		stack.pushPage(context, new Page("next"), null, null);
		assertEquals(List.of("inner paused", "outer paused", "next resumed"), log);
		log.clear();
		stack.popPage(context, null, null);
		// The pop tears down next, then resumes the panel's page before its outer page.
		assertEquals(List.of("next paused", "next closed", "inner resumed", "outer resumed"), log);
		stack.popPage(context, null, null);
		// Popping the outer page tears down the panel's page with it.
		assertTrue(inner.isDestroyed());
	}
}

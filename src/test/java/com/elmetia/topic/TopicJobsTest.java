package com.elmetia.topic;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.context.PagesManager;
import com.elmetia.example.CommunityExampleActivity;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.open.ElmeTia;
import com.elmetia.server.CommunityServer;

import host.Screen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The topic jobs from the example host's start, against the community server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicJobsTest {
	CommunityServer server;
	CommunityExampleActivity activity;

	@Before
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		server = CommunityServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		waitFor(c, () -> "");
	}

	/** Waits for the condition; if it never holds, fails with what is on the screen. */
	static void waitFor(Callable<Boolean> c, Callable<String> screen) throws Exception {
		for (int i = 0; i < 500 && !c.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("screen: " + screen.call(), c.call());
	}

	static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	String screen() {
		StringBuilder b = new StringBuilder();
		texts(ActivityStarter.getDialog().getWindow().getDecorView(), b);
		return b.toString();
	}

	void open() throws Exception {
		activity = Screen.launch(CommunityExampleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommunityExampleActivity.class));
		waitFor(() -> ElmeTia.isEnabled());
		ElmeTia.show();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void homeShowsServerTopics() throws Exception {
		server.profiles.addUser(new JSONObject().put("user_id", "7").put("nickname", "Ann"));
		server.topics.addTopic("7", "Raid tonight", "Who joins?").put("highlighted", true);
		open();
		waitFor(() -> screen().contains("Who joins?") && screen().contains("Ann"), this::screen);
	}

	static ArrayList<String> params(String... p) {
		ArrayList<String> l = new ArrayList<String>();
		for (String s : p) l.add(s);
		return l;
	}

	@Test
	public void topicListAndDetail() throws Exception {
		server.profiles.addUser(new JSONObject().put("user_id", "7").put("nickname", "Ann"));
		JSONObject t = server.topics.addTopic("7", "Raid tonight", "Who joins?");
		open();
		PagesManager.openPage("topics", null, "test");
		waitFor(() -> screen().contains("Raid tonight"), this::screen);
		PagesManager.openPage("topic", params(t.getString("topic_id")), "test");
		waitFor(() -> screen().contains("Who joins?") && !screen().contains("Recommended"), this::screen);
	}
}

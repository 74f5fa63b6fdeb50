/*
 * Runs the SDK's media pages end to end under Robolectric. Each test puts a photo or video in the
 * device's MediaStore, or users and topics on the server. It then opens a page through
 * PagesManager or the navigator, taps views found by id, and waits until the expected page, image
 * or server record appears. start() always runs the same steps: start the server, reset the static
 * click and resume times, register the game, add user 101 and save her login, launch the activity,
 * and show the SDK. stop() undoes this. The helpers turn device state and view trees into simple
 * checks.
 */
package com.elmetia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.elmetia.album.ImageCropper;
import com.elmetia.album.PhotoSelector;
import com.elmetia.context.PagesManager;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.server.CommunityServer;
import com.elmetia.video.ui.VideoPlayerPage;
import com.elmetia.video.ui.VideoSelectPage;

import host.Screen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * The media jobs from the example's start with a logged-in user, the device's photos and videos
 * in the MediaStore, against the community server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = host.RealSleep.class)
public class MediaJobsTest {
	/**
	 * A new server for each test. Its calls list records the requests made, which avatarFetches
	 * and the placeholder test count.
	 */
	CommunityServer server;
	/**
	 * The launched example activity. Its community view being enabled is the first half of the
	 * wait in start().
	 */
	CommunityExampleActivity activity;

	@Before
	public void start() throws Exception {
		// Started first, because the game registration and the user below are stored on it before
		// the activity launches.
		server = CommunityServer.start();
		// the emulated clock starts again with each test; the last tap of the one before is not "just now"
		com.elmetia.i.page.ThrottledClickListener.lastGlobalClickTime = 0;
		// nor is the last start of the host (the SDK skips a resume within 500 ms of the last)
		com.elmetia.context.SdkCore.lastResumeTime = 0;
		// Registers the example's key together with its secret, so the key and secret the activity
		// uses match a game the server holds.
		server.game(new java.util.HashMap<String, String>(java.util.Collections.singletonMap("game_key",
				CommunityExampleActivity.APP_KEY))).put("secret", CommunityExampleActivity.APP_SECRET);
		JSONObject ann = new JSONObject().put("user_id", "101").put("nickname", "Ann").put("token", "t-101");
		server.profiles.addUser(ann);
		// Saved before the launch, so the activity starts with a logged-in user. The wait below
		// also checks LoginManager.isLoggedIn().
		LoginManager.saveLoginUser(RuntimeEnvironment.getApplication(), UserInfo2.fromJson(ann.put("session_id", "t-101")));
		activity = Screen.launch(CommunityExampleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommunityExampleActivity.class));
		// ElmeTia.show() comes only after both the community view is enabled and the login is in
		// place.
		waitFor(() -> activity.community.isEnabled() && LoginManager.isLoggedIn());
		ElmeTia.show();
		// Runs the main looper's queued tasks, so the shown SDK's UI is in place before a test
		// begins.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void stop() {
		// Dismissed and the looper drained before the server stops, so tasks queued by the dismiss
		// still run while the server answers.
		ElmeTia.dismiss();
		ShadowLooper.idleMainLooper();
		server.stop();
	}

	/**
	 * Every wait goes through here. The lambdas passed in re-read the page each time they are
	 * called, so they see views that were replaced.
	 */
	static void waitFor(Callable<Boolean> c) throws Exception {
		host.Screen.await(c);
	}

	/** A photo on the device: the MediaStore keeps its file. */
	static void devicePhoto(String name, int color) throws Exception {
		// the device's shared storage is mounted
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The row gets only a display name and a PNG MIME type. insert returns the new item's uri,
		// and the file is written to that uri.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// A 300 by 300 bitmap filled with one color, so every pixel, including the center pixel
		// (150, 150) that showsRed reads, has that color.
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		OutputStream out = resolver.openOutputStream(uri);
		// Written at quality 100. PNG is lossless, so the stored file decodes back to exactly the
		// given color.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Closed so the written bytes are complete before the picker reads the file.
		out.close();
	}

	/**
	 * True only when the view with that id on the active page shows a BitmapDrawable whose center
	 * pixel is near pure red. A missing view, or a drawable of another type, gives false.
	 */
	static boolean showsRed(int viewId) {
		ImageView view = (ImageView) ActivityStarter.getActivePage().rootView.findViewById(viewId);
		if (view == null || !(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Reads the center pixel, so a crop or a scale that trims the edges still samples the
		// photo's color.
		int c = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// Uses bounds rather than equality, which lets scaling or re-encoding shift the color
		// slightly. Color.RED is 255, 0, 0 and passes.
		return Color.red(c) > 240 && Color.green(c) < 16 && Color.blue(c) < 16;
	}

	long avatarFetches(String url) {
		// Keeps the part after /media/ and puts media/ in front, the form the server records. For
		// example, a url ending in /media/avatar/101/x gives media/avatar/101/x.
		String key = "media/" + url.substring(url.indexOf("/media/") + "/media/".length());
		// Prefix match, so recorded calls with more text after the path also count.
		return server.calls.stream().filter(c -> c.startsWith(key)).count();
	}

	@Test
	public void avatarPickedAndCroppedIsUploadedAndShownFromTheCache() throws Exception {
		// The photo this test adds, which is expected in the first grid cell tapped below.
		devicePhoto("red.png", Color.RED);
		assertTrue(PagesManager.openPage("change_avatar", null, "game"));
		// Waits for the picker page and for at least one laid-out grid child, because
		// getChildAt(0) below needs one.
		waitFor(() -> ActivityStarter.getActivePage() instanceof PhotoSelector
				&& ((GridView) ActivityStarter.getActivePage().rootView.findViewById(R.id.kryptanium_album_gv)).getChildCount() > 0);
		GridView grid = (GridView) ActivityStarter.getActivePage().rootView.findViewById(R.id.kryptanium_album_gv);
		// Moves the emulated clock 700 ms ahead, so the thumbnail tap does not fall inside the
		// click throttle after the previous tap.
		ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
		grid.getChildAt(0).findViewById(R.id.kryptanium_imageview_thumbnail).performClick();
		// imageReady must be true before the dialog's view is tapped, so the cropper has its image
		// when the crop is confirmed.
		waitFor(() -> ActivityStarter.getActivePage() instanceof ImageCropper
				&& ((ImageCropper) ActivityStarter.getActivePage()).imageReady);
		// Another 700 ms step, so this tap also clears the throttle.
		ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
		ActivityStarter.getDialog().findViewById(1001).performClick();
		// the server keeps the upload and the logged-in user has its url
		waitFor(() -> server.get("users", "101").optString("avatar_url").equals(LoginManager.getLoginUser().avatarUrl));
		// Read once, so both profile openings check fetches of the same file.
		String url = LoginManager.getLoginUser().avatarUrl;

		// First opening: the avatar is not in any cache yet, so exactly one fetch of it reaches
		// the server.
		assertTrue(PagesManager.openPage("my_profile", null, "game"));
		waitFor(() -> showsRed(R.id.kt_item_avatar));
		assertEquals(1, avatarFetches(url));
		// shown again from the cache: the server is not asked again
		assertTrue(PagesManager.openPage("my_profile", null, "game"));
		waitFor(() -> showsRed(R.id.kt_item_avatar));
		assertEquals(1, avatarFetches(url));
		Screen.show(activity);
	}

	@Test
	public void videoPickedFromTheDevicePlaysInThePlayerPage() throws Exception {
		// Mounted storage comes first, as in devicePhoto, before the video row is inserted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		// The file below is only 4096 zero bytes. The checks therefore rest on the player's uri
		// and playing state, not on the file's contents.
		values.put(MediaStore.Video.Media.DURATION, 5000);
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		OutputStream out = resolver.openOutputStream(uri);
		out.write(new byte[4096]);
		out.close();
		// the video picker, as the topic editor opens it
		java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
		params.put("videoMaxCount", 1);
		// Pushed straight onto the main navigator rather than through PagesManager.openPage, with
		// null for the two remaining arguments.
		ActivityStarter.getMainNavigator().pushPage(activity, new VideoSelectPage(activity, null, params), null, null);
		waitFor(() -> ActivityStarter.getActivePage() instanceof VideoSelectPage
				&& ((GridView) ActivityStarter.getActivePage().rootView.findViewById(R.id.kt_video_gv)).getChildCount() > 0);
		GridView grid = (GridView) ActivityStarter.getActivePage().rootView.findViewById(R.id.kt_video_gv);
		// The same 700 ms step, so the thumbnail tap is not dropped by the click throttle.
		ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
		grid.getChildAt(0).findViewById(R.id.kt_imageview_thumbnail).performClick();
		// the player opens over the page, in the full-screen panel
		waitFor(() -> PageUtils.floatingPanel != null && PageUtils.floatingPanel.getCurrentPage() instanceof VideoPlayerPage);
		// Taken once; the checks below read its videoView.
		VideoPlayerPage player = (VideoPlayerPage) PageUtils.floatingPanel.getCurrentPage();
		assertTrue(PageUtils.fullscreenDialog.isShowing());
		waitFor(() -> player.videoView.isPlaying());
		// the picked file, from the device's MediaStore
		assertEquals(uri.toString(), shadowOf(player.videoView).getVideoURIString());
		// closed again: the full-screen panel goes, and the player's update thread ends without a fault
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		java.io.PrintStream stderr = System.err;
		// Autoflush is on, so each println reaches the buffer at once.
		System.setErr(new java.io.PrintStream(err, true));
		try {
			PageUtils.floatingPanel.close(activity);
			// Waits until no live thread's stack has a frame from a nested class of
			// VideoPlayerPage, which the $ in the match selects.
			waitFor(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> java.util.Arrays.toString(t.getStackTrace()).contains("VideoPlayerPage$")));
		} finally {
			// Restored in finally, so a failing wait doesn't leave later code writing into the
			// buffer.
			System.setErr(stderr);
		}
		// Closing the panel also cleared the static fullscreenDialog.
		assertTrue(PageUtils.fullscreenDialog == null);
		assertFalse(err.toString(), err.toString().contains("VideoPlayerPage"));
	}

	@Test
	public void imageThatFailsToLoadShowsThePlaceholder() throws Exception {
		// Bob's avatar is gone from the storage
		server.profiles.addUser(new JSONObject().put("user_id", "102").put("nickname", "Bob").put("token", "t-102")
				.put("avatar_url", server.media.fileUrl("avatar/102/gone")));
		// A topic by user 102, so the topics list has a row that binds that avatar.
		server.topics.addTopic("102", "Raid tonight", "Who joins?");
		assertTrue(PagesManager.openPage("topics", null, "game"));
		// the row's avatar: the view bound to Bob's avatar url
		String gone = server.media.fileUrl("avatar/102/gone");
		// scrolledToTopic runs again on every check, because the rows can rebind and the view tree
		// can change between checks.
		waitFor(() -> boundTo(scrolledToTopic(), gone) != null);
		ImageView avatar = (ImageView) boundTo(scrolledToTopic(), gone);
		// The bound view is the row's avatar view, not some other image bound to the same url.
		assertEquals(R.id.kt_item_avatar, avatar.getId());
		// The failing fetch has reached the server before the drawable is checked.
		waitFor(() -> server.calls.stream().anyMatch(c -> c.startsWith("media/avatar/102/gone")));
		// the view bound to it then (the ad card may come in above the topic and the rows bind again)
		waitFor(() -> {
			ImageView v = (ImageView) boundTo(scrolledToTopic(), gone);
			// The placeholder is recognized by the resource id the drawable was created from, read
			// through Robolectric's shadow.
			return v != null && v.getDrawable() != null
					&& shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.kryptanium_default_icon_head;
		});
	}

	/**
	 * The topics dialog, its list scrolled to the end as the user scrolls: the ad card, once its image is in,
	 * can fill this small screen, and the topic is the row below it.
	 */
	static View scrolledToTopic() {
		// The topic list lives in the active page's root view.
		android.widget.ListView list = (android.widget.ListView) ActivityStarter.getActivePage().rootView
				.findViewById(R.id.kryptanium_topic_listview);
		// Selecting the last index scrolls to the end, so the topic row below the ad card is laid
		// out.
		list.setSelection(list.getCount() - 1);
		// Returns the dialog's decor view rather than the list, so boundTo searches the whole
		// dialog window.
		return ActivityStarter.getDialog().getWindow().getDecorView();
	}

	/** The view that the image loader bound to the url (its tag), or null. */
	static View boundTo(View v, String url) {
		// R.id.kt_tag holds what the image loader bound. startsWith lets a tag that begins with
		// the url and goes on still match.
		Object tag = v.getTag(R.id.kt_tag);
		if (tag != null && tag.toString().startsWith(url)) return v;
		// Depth-first over children, with the first match in child order winning. For a view that
		// is not a ViewGroup the loop ends at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = boundTo(((ViewGroup) v).getChildAt(i), url);
			if (found != null) return found;
		}
		return null;
	}
}

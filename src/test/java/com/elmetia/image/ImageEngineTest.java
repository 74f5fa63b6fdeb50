/*
 * Tests the image engine directly, without pages. engine() makes a loader with its own
 * BitmapCache. load() turns the asynchronous callback into a blocking call by waiting on a flag,
 * and png() encodes solid-color images for the server to serve. The tests cover binding to an
 * ImageView, the placeholder on failure, repeats answered from memory, memory-only binding, a null
 * url, and the disk cache answering after the server loses the file. count() counts exact call
 * strings under the list's lock.
 */
package com.elmetia.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.elmetia.af.image.BitmapCache;
import com.elmetia.af.image.BitmapCallback;
import com.elmetia.sdk.R;
import com.elmetia.server.CommunityServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** The image engine: views get images or the placeholder, and the memory and disk caches answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEngineTest {
	CommunityServer server;
	Context context;

	@Before
	public void start() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = CommunityServer.start();
		// ImageCache gets the context before any loader runs; the disk test reads its directory
		// and paths.
		ImageCache.init(context);
	}

	@After
	public void stop() {
		server.stop();
	}

	static byte[] png(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static com.elmetia.af.image.ImageLoader engine() {
		com.elmetia.af.image.ImageLoader engine = new com.elmetia.af.image.ImageLoader();
		// Each engine has its own cache, so a second engine() starts with nothing in memory. The
		// disk test relies on this.
		engine.setCache(new BitmapCache(4096));
		return engine;
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		host.Screen.await(done);
	}

	Bitmap load(com.elmetia.af.image.ImageLoader engine, String url) throws Exception {
		final Bitmap[] got = new Bitmap[1];
		// done is kept apart from got, so a null bitmap still ends the wait.
		final boolean[] done = new boolean[1];
		engine.loadAsync(url, new BitmapCallback() {
			@Override
			public void onBitmapLoaded(String u, Bitmap bitmap) {
				got[0] = bitmap;
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
		return got[0];
	}

	@Test
	public void viewShowsImageOrPlaceholder() throws Exception {
		server.media.put("avatar.png", png(40, 30, Color.RED), "image/png");
		ImageView view = new ImageView(context);
		ImageLoader binder = new ImageLoader(view, engine());
		// The placeholder is the resource that the failure checks below compare against.
		binder.setDefaultImage(R.drawable.kryptanium_default_icon_head);

		// true here, unlike the false binds later, which get only what memory holds.
		binder.load(server.media.fileUrl("avatar.png"), view, true);
		// Waits for a bitmap drawable that was not created from the placeholder resource.
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.kryptanium_default_icon_head);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Still 40 pixels wide, as encoded.
		assertEquals(40, shown.getWidth());
		assertEquals(Color.RED, shown.getPixel(5, 5));

		// an image that fails to load: the placeholder
		binder.load(server.media.fileUrl("gone.png"), view, true);
		// The failed fetch was made, and the view went back to the placeholder.
		waitFor(() -> server.calls.contains("media/gone.png")
				&& shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.kryptanium_default_icon_head);
	}

	@Test
	public void memoryCacheAnswersRepeats() throws Exception {
		server.media.put("a.png", png(20, 20, Color.BLUE), "image/png");
		com.elmetia.af.image.ImageLoader engine = engine();
		String url = server.media.fileUrl("a.png");
		Bitmap first = load(engine, url);
		assertNotNull(first);
		// The first load also stored the bitmap in memory under its url.
		assertSame(first, engine.getCachedBitmap(url));
		// With the server's files cleared, the second load can only come from memory, so the
		// server saw one call in total.
		server.media.files.clear();
		assertSame(first, load(engine, url));
		assertEquals(1, count("media/a.png"));

		// a view bound while the list flings gets only what memory holds
		ImageView view = new ImageView(context);
		ImageLoader binder = new ImageLoader(view, engine);
		binder.load(url, view, false);
		assertSame(first, ((BitmapDrawable) view.getDrawable()).getBitmap());
		// b.png is not in memory, so the view is left with no drawable and no request is made.
		binder.load(server.media.fileUrl("b.png"), view, false);
		assertNull(view.getDrawable());
		assertEquals(0, count("media/b.png"));

		// no url: the callback still hears, with no image
		assertNull(load(engine, null));
	}

	@Test
	public void diskCacheHitsWithoutExternalStorage() throws Exception {
		// External storage is not mounted here, so the cached file must sit in
		// ImageCache.getCacheDir.
		assertFalse(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
		server.media.put("d.png", png(16, 16, Color.GREEN), "image/png");
		String url = server.media.fileUrl("d.png");
		assertNotNull(load(engine(), url));
		// The file name is the sanitized url plus .png.
		File cached = new File(ImageCache.getCacheDir(context), com.elmetia.af.image.ImageUtil.sanitize(url) + ".png");
		// The file may be written after the callback, so the test waits until it is non-empty.
		waitFor(() -> cached.length() > 0);
		assertEquals(cached.getPath(), ImageCache.getCachedPath(url));

		// a new loader, with nothing in memory, and the server no longer has the file
		server.media.files.clear();
		// A new engine with empty memory, so the image can only come from disk.
		Bitmap again = load(engine(), url);
		assertNotNull(again);
		assertEquals(Color.GREEN, again.getPixel(3, 3));
		// Still one call, which shows the disk answered. On failure the message lists every call.
		assertEquals(String.valueOf(server.calls), 1, count("media/d.png"));
	}

	int count(String call) {
		int n = 0;
		// Locks the list itself, since the server may append to it during the count.
		synchronized (server.calls) {
			for (String c : server.calls) if (c.equals(call)) n++;
		}
		return n;
	}
}

/*
 * Drives UploadHelper.upload against a CommunityServer started for each test and reads the outcome
 * from the messages its Handler gets on the main looper. start resets network state and
 * UploadHelper's static fields, video writes a patterned file, and task points both hosts at the
 * server. await pumps the main looper until a result arrives, and the tests compare it with the
 * server's media store.
 */
package com.elmetia.x.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elmetia.error.ErrorInfo;
import com.elmetia.server.CommunityServer;
import com.elmetia.video.VideoUpload;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A video's upload to the storage (the community server replacement), and the form's rules. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	CommunityServer server;
	Context context;
	final List<Message> messages = new ArrayList<Message>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles msg once handleMessage returns, so a copy is stored; keeping msg
			// itself would leave reset fields by the time the test reads them.
			messages.add(Message.obtain(msg));
		}
	};

	@Before
	public void start() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Robolectric's default network has no type name; the upload records "none"
		org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		server = CommunityServer.start();
		// These static fields outlive a test in the same JVM; clearing them keeps values left by
		// an earlier test's upload out of this one.
		UploadHelper.uploadManager = null;
		UploadHelper.lastUpHost = null;
	}

	@After
	public void stop() {
		server.stop();
	}

	File video(int size) throws Exception {
		byte[] data = new byte[size];
		// Varying bytes make the content comparison meaningful: i = 0 gives 7, i = 1 gives 38, and
		// i = 9 gives 286, which the cast wraps to 30.
		for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + 7);
		File f = new File(context.getCacheDir(), "clip.mp4");
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	VideoUpload.Task task(File file, String token) {
		VideoUpload.Task t = new VideoUpload.Task();
		t.filePath = file.getPath();
		t.token = token;
		t.key = "video/clip.mp4";
		t.upHost = server.media.uploadUrl();
		t.upHostBackup = server.media.uploadUrl();
		return t;
	}

	/** The last message: 1 done, 2 failed. */
	Message await() throws InterruptedException {
		// Up to 1000 rounds of idling plus a 10 ms sleep, about 10 s in all; messages sent to the
		// handler are delivered only when the main looper is idled.
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			// Returns the first message whose what is not 3, so the what 3 messages, which the
			// success test reads as progress, are skipped.
			for (Message m : messages) if (m.what != 3) return m;
			Thread.sleep(10);
		}
		throw new AssertionError("no answer");
	}

	@Test
	public void uploadsVideoAndStoresIt() throws Exception {
		File f = video(300 * 1024);
		UploadHelper.upload(context, task(f, server.media.issueToken()), handler);
		// messages still holds every progress message, and the check below expects the entry just
		// before the last one to carry 100.
		Message m = await();
		assertEquals(1, m.what);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> r = (HashMap<String, Object>) m.obj;
		assertEquals("video/clip.mp4", r.get("key"));
		assertEquals("video/clip.mp4", ((JSONObject) r.get("result")).getString("key"));
		// The response JSON's size must equal the file's 307200 bytes (300 × 1024).
		assertEquals(f.length(), new JSONObject((String) r.get("response")).getLong("size"));
		byte[] sent = java.nio.file.Files.readAllBytes(f.toPath());
		assertArrayEquals(sent, server.media.files.get("video/clip.mp4").data);
		// progress went up to 100 percent
		assertEquals(100, messages.get(messages.size() - 2).obj);
	}

	@Test
	public void failuresComeAsErrorInfo() throws Exception {
		// a token the storage never issued
		UploadHelper.upload(context, task(video(1000), "forged"), handler);
		Message m = await();
		// what 2 marks failure; the HTTP status and error text arrive as a JSON string in the
		// ErrorInfo's context.
		assertEquals(2, m.what);
		JSONObject info = new JSONObject((String) ((ErrorInfo) m.obj).context);
		assertEquals(401, info.getInt("status"));
		assertTrue(info.getString("error"), info.has("error"));
		assertTrue(server.media.files.isEmpty());

		// a file that is gone
		messages.clear();
		// messages was cleared first so await cannot return the previous failure again; gone.mp4
		// is never written.
		VideoUpload.Task t = task(new File(context.getCacheDir(), "gone.mp4"), server.media.issueToken());
		UploadHelper.upload(context, t, handler);
		m = await();
		assertEquals(2, m.what);
		assertEquals("file not found", ((ErrorInfo) m.obj).description);

	}

	@Test
	public void triesBackupHostAndPresetZone() throws Exception {
		File f = video(5000);
		// the up host can't be reached: the backup takes it
		VideoUpload.Task t = task(f, server.media.issueToken());
		// Binding port 0 takes a free port, and closing it at once leaves an address nothing
		// listens on, so only upHostBackup can take the upload.
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		t.upHost = "http://127.0.0.1:" + closed.getLocalPort() + "/media/upload";
		closed.close();
		UploadHelper.upload(context, t, handler);
		assertEquals(1, await().what);
		assertNotNull(server.media.files.get("video/clip.mp4"));

		// no hosts given: the preset zone, which the setting points at this server
		messages.clear();
		server.media.files.clear();
		t = task(f, server.media.issueToken());
		// With both hosts null the upload has to pick a host itself, and the preset zone resolves
		// to this server.
		t.upHost = null;
		t.upHostBackup = null;
		UploadHelper.upload(context, t, handler);
		assertEquals(1, await().what);
		assertNotNull(server.media.files.get("video/clip.mp4"));
	}
}

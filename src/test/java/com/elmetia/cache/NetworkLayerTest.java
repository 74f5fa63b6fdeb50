package com.elmetia.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmetia.errors.RequestManager;
import com.elmetia.model.SdkConfig;
import com.elmetia.open.KTError;
import com.elmetia.server.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The rules the SDK's requests rest on: caching with expiry, and how failures reach the caller. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {
	CommunityServer server;

	/** What a listener heard. */
	static class Result extends RequestListenerAdapter {
		boolean done, success;
		Object data, error;

		@Override
		public void onResult(Request request, boolean success, Object data, Object error) {
			this.done = true;
			this.success = success;
			this.data = data;
			this.error = error;
		}

		Result await() throws InterruptedException {
			for (int i = 0; i < 3000 && !done; i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			assertTrue("no answer", done);
			return this;
		}
	}

	@Before
	public void start() throws Exception {
		ContextHolder.context = RuntimeEnvironment.getApplication();
		server = CommunityServer.start();
		takeBaseInfo();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** As the SDK starts: the base info (always let through) says whether the service is on. */
	void takeBaseInfo() throws Exception {
		Result base = new Result();
		Request request = RequestManager.createRequest(server.baseUrl() + "2/game/general/baseinfo", false, base);
		request.putExtra("skip-ktenabled-check", true);
		RequestManager.sendRequest(request);
		SdkConfig.applyBaseInfo(base.await().data.toString(), 1);
	}

	Result send(String path, RequestManager.RequestOptions options, String... params) throws Exception {
		Result r = new Result();
		Request request = RequestManager.createRequest(server.baseUrl() + path, false, options, r);
		for (int i = 0; i < params.length; i += 2) request.putParam(params[i], params[i + 1]);
		RequestManager.sendRequest(request);
		return r.await();
	}

	int calls(String path) {
		int n = 0;
		for (String c : server.calls) if (c.startsWith(path + "?")) n++;
		return n;
	}

	@Test
	public void cachedAnswerIsUsedUntilItExpiresOrARefreshIsAsked() throws Exception {
		RequestManager.RequestOptions options = RequestManager.RequestOptions.obtain();
		options.cacheMillis = 400;
		String path = "2/game/startup/upload";
		assertEquals(1, ((JSONObject) send(path, options, "device_id", "d1").data).getInt("count"));
		// from the cache: the server is not asked again
		assertEquals(1, ((JSONObject) send(path, options, "device_id", "d1").data).getInt("count"));
		assertEquals(1, calls(path));
		// s_s is not part of the cache key
		assertEquals(1, ((JSONObject) send(path, options, "device_id", "d1", "s_s", "x").data).getInt("count"));
		// other params are another entry
		assertEquals(1, ((JSONObject) send(path, options, "device_id", "d2").data).getInt("count"));
		assertEquals(2, calls(path));
		// a refresh goes to the server and replaces the entry
		RequestManager.RequestOptions refresh = RequestManager.RequestOptions.obtain();
		refresh.cacheMillis = 400;
		refresh.refreshCache = true;
		assertEquals(2, ((JSONObject) send(path, refresh, "device_id", "d1").data).getInt("count"));
		assertEquals(2, ((JSONObject) send(path, options, "device_id", "d1").data).getInt("count"));
		// once expired, the server is asked again
		Thread.sleep(500);
		assertEquals(3, ((JSONObject) send(path, options, "device_id", "d1").data).getInt("count"));
		// without options nothing is cached
		assertEquals(4, ((JSONObject) send(path, null, "device_id", "d1").data).getInt("count"));
		assertEquals(5, ((JSONObject) send(path, null, "device_id", "d1").data).getInt("count"));
	}

	@Test
	public void failuresReachTheCallerAsKTError() throws Exception {
		// while the service is off for the game, calls other than the base info do not go out
		server.put("games", "", new JSONObject().put("game_id", 1).put("enabled", false));
		takeBaseInfo();
		Result off = send("2/game/startup/upload", null, "device_id", "d1");
		assertEquals(RequestManager.SERVICE_DISABLED, ((KTError) off.error).code);
		assertEquals(0, calls("2/game/startup/upload"));
		server.put("games", "", new JSONObject().put("game_id", 1).put("enabled", true));
		takeBaseInfo();

		// the server's own error code and message
		Result r = send("2/user/account/profile", null, "user_id", "nobody");
		assertFalse(r.success);
		assertNull(r.data);
		assertEquals(CommunityServer.USER_NOT_FOUND, ((KTError) r.error).code);
		assertEquals("no such user", ((KTError) r.error).description);
		// an HTTP error status: no usable answer
		r = send("2/no/such/call", null);
		assertFalse(r.success);
		assertEquals(RequestManager.NETWORK_ERROR, ((KTError) r.error).code);
		// nobody listening
		String base = server.baseUrl();
		server.stop();
		Result gone = new Result();
		RequestManager.sendRequest(RequestManager.createRequest(base + "2/game/general/baseinfo", false, gone));
		gone.await();
		assertFalse(gone.success);
		assertEquals(RequestManager.NETWORK_ERROR, ((KTError) gone.error).code);
		server = CommunityServer.start();
	}

	@Test
	public void multipartPostArrivesWhole() throws Exception {
		Result r = new Result();
		Request request = RequestManager.createRequest(server.baseUrl() + "2/game/statistics/upload", false, r);
		request.setPostType(1);
		request.putParam("game_id", 7);
		request.putParam("app_version", "1.0");
		request.putParam("data", "{\"version\":[\"ü\"]}");
		request.putFile("log", "abc".getBytes("UTF-8"));
		// a file given by its path is counted in the body's length as well as sent
		java.io.File crash = java.io.File.createTempFile("crash", ".txt");
		java.nio.file.Files.write(crash.toPath(), "def".getBytes("UTF-8"));
		request.putFile("crash", crash.getPath());
		RequestManager.sendRequest(request);
		assertTrue(String.valueOf(r.await().error), r.success);
		JSONObject stored = server.get("statistics", "7/1.0");
		assertEquals("{\"version\":[\"ü\"]}", stored.getString("data"));
		assertEquals("abc", stored.getString("log"));
		assertEquals("def", stored.getString("crash"));
	}
}

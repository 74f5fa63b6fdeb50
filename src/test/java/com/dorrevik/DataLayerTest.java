/*
 * Checks the SDK's data layer against a local PlatformServer. It covers how UrlBuilder picks the
 * host and signs query strings, and how JsonRequest answers reach Volley listeners through
 * RequestDispatcher. It also covers how DatabaseUtil stores users, and that role reports and
 * payments are refused without a session the server accepts. setUp starts the server, launches a
 * game screen and initialises the SDK with no init callback. tearDown switches the reserve host
 * off, destroys any SDK instance and stops the server.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.BaseTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.server.PlatformServer;
import com.dorrevik.util.Util;

import host.Screen;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the SDK's jobs rest on: the server setting, signatures, answers, the user table, sessions. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private PlatformServer server;
    private Activity game;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        game = Screen.launch();
        context = game.getApplicationContext();
        // The callback is null, so nothing here waits for init to finish.
        Dorrevik.getInstance(game, "cp1", "app1", "1", "key1", null);
    }

    @After
    public void tearDown() {
        // The reserve-host switch is static, so it is turned off here to keep it from carrying
        // into later tests.
        UrlBuilder.setUseReservedHost(false);
        // Guarded so tearDown does not fail where no instance exists.
        if (Dorrevik.getInstance() != null) {
            Dorrevik.getInstance().destroy();
        }
        server.stop();
    }

    @Test
    public void serverComesFromThePropertyThenTheManifestThenTheReserveHost() {
        // While the system property is set, it names the test server.
        assertEquals(server.url(), UrlBuilder.host(context));
        System.clearProperty(UrlBuilder.SERVER_PROPERTY);
        // With the property cleared, the host falls back to the app's declared server.
        assertEquals("http://127.0.0.1:18650", UrlBuilder.host(context));
        Util.sharedPreferencesSave("RESERVED_HOST", "http://127.0.0.1:18651", context);
        // With the reserve switch on, built URLs use the host saved under RESERVED_HOST in shared
        // preferences.
        UrlBuilder.setUseReservedHost(true);
        assertTrue(UrlBuilder.buildInitUrl(context).startsWith("http://127.0.0.1:18651/sdk/init?"));
    }

    @Test
    public void urlsAreSignedOverTheirValuesAndTheAppKey() {
        Uri a = UrlBuilder.buildCheckAccountUri(context, "walker", "1");
        Uri b = UrlBuilder.buildCheckAccountUri(context, "walker", "1");
        Uri c = UrlBuilder.buildCheckAccountUri(context, "walkers", "1");
        assertEquals("cp1", a.getQueryParameter("cp_id"));
        // Identical inputs give identical signs, and one extra character in the user name gives a
        // different sign.
        assertEquals(a.getQueryParameter("sign"), b.getQueryParameter("sign"));
        assertNotEquals(a.getQueryParameter("sign"), c.getQueryParameter("sign"));
        // Re-initialising with another app key changes the sign for unchanged inputs, so the key
        // is part of what is signed; a keeps its sign because it was built earlier.
        Dorrevik.getInstance(game, "cp1", "app1", "1", "key2", null);
        assertNotEquals(a.getQueryParameter("sign"), UrlBuilder.buildCheckAccountUri(context, "walker", "1").getQueryParameter("sign"));
    }

    @Test
    public void answersAreReadUnderEachCodeNameAndErrorsReachTheErrorListener() throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        Response.Listener<BaseTO> ok = answer::set;
        Response.ErrorListener failed = answer::set;
        // Registering this name first makes the check-account request hit an existing account.
        SdkHost.signIn(game, "taken", "secret1");
        RequestDispatcher.enqueue(context, new JsonRequest<BaseTO>(1,
                UrlBuilder.buildCheckAccountUri(context, "taken", "1").toString(), ok, failed, null, BaseTO.class));
        SdkHost.await(() -> answer.get() != null);
        BaseTO exists = (BaseTO) answer.get();
        // The same server code must read back through all three getters, whichever field name
        // carried it.
        assertEquals(3028L, exists.getCode());
        assertEquals(3028L, exists.getMsgCode());
        assertEquals(3028L, exists.getResultCode());

        answer.set(null);
        // An unknown path makes the request fail. The shared reference shows the failure reached
        // the error listener as a VolleyError, not the success listener.
        RequestDispatcher.enqueue(context, new JsonRequest<BaseTO>(0, server.url() + "/nothing", ok, failed, null, BaseTO.class));
        SdkHost.await(() -> answer.get() != null);
        assertTrue(answer.get() instanceof VolleyError);
    }

    @Test
    public void userTableKeepsEveryColumnNewestFirstAndOneRowPerAccount() {
        DatabaseUtil db = DatabaseUtil.getInstance(context);
        UserTO older = user(501, "older", 1000L);
        UserTO newer = user(502, "newer", 2000L);
        assertTrue(db.saveUser(older));
        assertTrue(db.saveUser(newer));
        // saveUser returns true for a new mid and false when the mid already exists, here 501
        // saved again.
        assertFalse(db.saveUser(user(501, "again", 3000L)));
        List<UserTO> users = DatabaseUtil.getAllUsers();
        // Still two rows. They are ordered by last log-in time, newest first: 502 at 2000 comes
        // before 501 at 1000. The 501 row keeps "older", so the repeat save did not overwrite it.
        assertEquals(2, users.size());
        assertEquals("newer", users.get(0).getUserName());
        // Avatar and log-in type must survive the round trip through the table.
        assertEquals("http://127.0.0.1/a.png", users.get(0).getAvatar());
        assertEquals(3, users.get(0).getLastLoginType());
        assertEquals("older", users.get(1).getUserName());
    }

    /**
     * Builds a user whose token is "t" plus the mid, with a fixed avatar and log-in type 3; only
     * mid, name and log-in time vary.
     */
    private static UserTO user(long mid, String name, long time) {
        UserTO u = new UserTO();
        u.setMid(mid);
        u.setUserName(name);
        u.setToken("t" + mid);
        u.setLastLoginTime(time);
        u.setAvatar("http://127.0.0.1/a.png");
        u.setLastLoginType(3);
        return u;
    }

    @Test
    public void roleAndPaymentNeedASessionTheServerKnows() throws Exception {
        Dorrevik dorrevik = Dorrevik.getInstance();
        AtomicReference<Object> role = new AtomicReference<>();
        AtomicInteger code = new AtomicInteger();
        AtomicReference<String> data = new AtomicReference<>();
        CallbackListener<String> pay = (status, d) -> {
            code.set(status);
            data.set(d);
        };
        dorrevik.submitGameRoleData("1", "001", "7", "hero", "1", "2", "3", role::set);
        // No one is signed in, so the role report answers FALSE synchronously, with no request.
        assertEquals(Boolean.FALSE, role.get());
        dorrevik.openPaymentDialog(game, 1f, "p", "p", "o", "o", "1", "1", "1", "1", pay);
        // Payment without a session fails at once with 2001 and the please-log-in message.
        assertEquals(2001, code.get());
        assertEquals("请先登录", data.get());

        UserTO user = SdkHost.signIn(game, "stale", "secret1");
        // The user is signed in, but now holds a token the server does not know; saving it locally
        // keeps the SDK treating it as logged in.
        user.setToken("forged");
        Util.saveUser(context, user);
        role.set(null);
        dorrevik.submitGameRoleData("1", "001", "7", "hero", "1", "2", "3", role::set);
        // This refusal comes from the server, so the answer is awaited.
        SdkHost.await(() -> role.get() != null);
        assertEquals(Boolean.FALSE, role.get());
        code.set(0);
        dorrevik.openPaymentDialog(game, 1f, "p", "p", "o", "o", "1", "1", "1", "1", pay);
        SdkHost.await(() -> code.get() != 0);
        assertEquals(2001, code.get());
        assertEquals("token invalid", data.get());
        // The server recorded no order, so the payment was refused before any order was made.
        assertTrue(server.orders().isEmpty());
    }
}

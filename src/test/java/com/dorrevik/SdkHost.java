/*
 * Helpers shared by the tests in this package. await hands over to the host Screen's
 * looper-driving wait. signIn registers a user through the SDK's own request queue, waits until
 * the Volley listener or error listener fills a shared reference, then saves the answer as the
 * signed-in user.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.util.Util;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.shadows.ShadowLooper;

/** Test helpers: wait for the SDK's answers, and sign a user in as the log-in panel does. */
final class SdkHost {

    private SdkHost() {
    }

    /** Runs the main looper until done answers true (10 s at most). */
    static void await(Callable<Boolean> done) throws Exception {
        host.Screen.await(done);
    }

    /** Registers name at the server and keeps the answer as the signed-in user (as the log-in panel's completion does). */
    static UserTO signIn(Activity activity, String name, String password) throws Exception {
        final Context context = activity.getApplicationContext();
        // Holds either the UserTO or the VolleyError, so the wait also ends on failure; the cast
        // below then throws ClassCastException instead of hanging.
        final AtomicReference<Object> answer = new AtomicReference<>();
        String url = UrlBuilder.getNameRegisterUri(context, "", name, password, null).toString();
        RequestDispatcher.enqueue(context, new JsonRequest<UserTO>(1, url, new Response.Listener<UserTO>() {
            @Override
            public void onResponse(UserTO user) {
                answer.set(user);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answer.set(error);
            }
        }, null, UserTO.class));
        await(() -> answer.get() != null);
        UserTO user = (UserTO) answer.get();
        // Any code other than 2000 fails here, before the user is saved.
        assertEquals(2000L, user.getCode());
        Util.saveUser(context, user);
        return user;
    }
}

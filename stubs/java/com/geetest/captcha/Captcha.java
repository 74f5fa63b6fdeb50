// Stand-in for the Geetest captcha service (outside code that can't be had here). It shows the check as a
// plain dialog: the user taps "verify" (pass) or "close". A pass answers with a validate value that the
// server side can check (Captcha.validate of the challenge and captcha id); an empty challenge can't be
// checked and fails.
package com.geetest.captcha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.security.MessageDigest;

public final class Captcha {

    public interface Listener {
        void onPassed(String challenge, String validate, String seccode);

        void onClosed();

        void onFailed(String reason);
    }

    private Captcha() {
    }

    /** The answer that a passed check gives for this challenge; the server computes the same. */
    public static String validate(String captchaId, String challenge) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((captchaId + ":" + challenge).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void show(Activity activity, final String captchaId, final String challenge, boolean closable,
            final Listener listener) {
        if (challenge == null || challenge.isEmpty()) {
            listener.onFailed("no challenge");
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("Geetest")
                .setMessage("verify")
                .setCancelable(closable)
                .setPositiveButton("verify", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String v = validate(captchaId, challenge);
                        listener.onPassed(challenge, v, v + "|jordan");
                    }
                })
                .setNegativeButton("close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClosed();
                    }
                });
        b.show();
    }
}

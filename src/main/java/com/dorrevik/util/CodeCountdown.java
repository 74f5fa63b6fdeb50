/*
 * CountDownTimer of 60 s that ticks once per second. The constructor keeps the view's current text
 * and disables the view. onTick writes the remaining whole seconds plus the suffix, and onFinish
 * restores the kept text and enables the view. The caller still has to call start().
 */
package com.dorrevik.util;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * After a code was sent: the send-code view is disabled and counts down the 60 s before another code may
 * be asked for, then shows its text again.
 */
public class CodeCountdown extends CountDownTimer {

    private final TextView view;
    private final CharSequence text;
    private final String suffix;

    public CodeCountdown(Activity activity, TextView view, String suffix) {
        super(60 * 1000L, 1000L);
        this.view = view;
        // The text is captured before any tick overwrites it, so the countdown must be built while
        // the view shows its normal label.
        this.text = view.getText();
        // A null suffix becomes empty so that the word null is never appended to the seconds.
        this.suffix = suffix == null ? "" : suffix;
        view.setEnabled(false);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Seconds are rounded down: with 42,700 ms left the view shows "42s" followed by the
        // suffix.
        view.setText((millisUntilFinished / 1000L) + "s" + suffix);
    }

    @Override
    public void onFinish() {
        view.setText(text);
        view.setEnabled(true);
    }
}

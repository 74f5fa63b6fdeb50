/*
 * Builds a floating dialog with no title that holds a title, a message and one button, and can
 * turn that button into a countdown. setButton wraps the listener so that any click stops the
 * countdown, dismisses the dialog and then calls the listener; setCountdownButton reuses that path
 * through performClick when the count runs out. The pending tick sits on a main-looper handler and
 * is removed on a click or in onStop, so it cannot fire after the dialog stops.
 */
package com.dorrevik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.ResourceIds.IdRes;

/**
 * A message with one button. With a countdown the button shows the seconds left and its
 * listener runs by itself when they are used up (a tap runs it at once).
 */
public class MessageDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;
    private final Button button;
    /**
     * A main-looper handler, so every tick updates the button on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The scheduled countdown step, or null when no countdown is running.
     */
    private Runnable tick;

    public MessageDialog(Activity activity) {
        super(activity, ResourceIds.StyleRes.dcn_dialog_floating);
        ResourceIds.init(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.LayoutIds.dcn_alert_with_timer_dialog);
        titleView = (TextView) findViewById(IdRes.dcn_dialog_title);
        messageView = (TextView) findViewById(IdRes.dcn_dialog_message);
        button = (Button) findViewById(IdRes.dcn_dialog_button);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setMessageText(String message) {
        messageView.setText(message);
    }

    public void setButton(String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCountdown();
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void setCountdownButton(final String text, final int seconds, View.OnClickListener listener) {
        setButton(text, listener);
        // Cancels any earlier countdown so that two tick chains never write to the same button.
        stopCountdown();
        tick = new Runnable() {
            // Seconds left to show. With seconds 3 the button reads (3), (2) and (1) at one-second
            // steps, and the click follows one second after (1).
            int left = seconds;

            @Override
            public void run() {
                if (left <= 0) {
                    // performClick goes through the handler set in setButton, so reaching zero
                    // stops the countdown, dismisses the dialog and calls the listener exactly as
                    // a tap would.
                    button.performClick();
                    return;
                }
                button.setText(text + " (" + left + ")");
                left--;
                handler.postDelayed(this, 1000L);
            }
        };
        // The first tick runs at once, so the label changes straight away instead of after one
        // second.
        tick.run();
    }

    private void stopCountdown() {
        if (tick != null) {
            handler.removeCallbacks(tick);
            tick = null;
        }
    }

    @Override
    protected void onStop() {
        // Removes a pending tick when the dialog stops, so the automatic click cannot fire on a
        // dialog that is gone.
        stopCountdown();
        super.onStop();
    }
}

/*
 * Click listener that forwards a click to onThrottledClick only if more than 600 ms have passed
 * since this listener's previous click and more than 200 ms since any listener's click.
 */
package com.elmetia.i.page;

import android.os.SystemClock;
import android.view.View;

/**
 * Prevents multiple clicks of a button in a short period.<br>
 * Attach a ThrottledClickListener to a button to avoid multi-click
 * 
 */
public abstract class ThrottledClickListener implements View.OnClickListener {
    public static long lastGlobalClickTime;
    public long lastClickTime;
    public long intervalMillis = 600;

    public boolean immediate;

    public boolean isImmediate() {
        return immediate;
    }

    public long resetInterval() {
        immediate = false;
        intervalMillis = 600;
        return intervalMillis;
    }

    public abstract void onThrottledClick(View v);

    @Override
    public final void onClick(View v) {
        // Both timestamps update on every click, accepted or not, so repeated rapid clicks keep
        // blocking. For example, clicks at 0, 500 and 1200 ms pass, drop and pass.
        long now = SystemClock.uptimeMillis();
        long span = now - lastClickTime;
        long globalSpan = now - lastGlobalClickTime;
        lastClickTime = now;
        lastGlobalClickTime = lastClickTime;
        
        // resetInterval runs first in the condition. It restores 600 ms and clears immediate
        // before isImmediate is read, so the 200 ms global gap also applies.
        if (span > resetInterval() && (isImmediate() || globalSpan > 200)) {
            onThrottledClick(v);
        }
    }

}

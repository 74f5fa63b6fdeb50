/*
 * A spinner that is always indeterminate; start and stop only toggle its visibility, and GONE on
 * stop means the hidden spinner takes no layout space.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * The spinner of the login panel, shown while a login is in flight.
 */
public class LoginCircleProgressBar extends ProgressBar {

    public LoginCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void startProgress() {
        setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        setVisibility(View.GONE);
    }
}

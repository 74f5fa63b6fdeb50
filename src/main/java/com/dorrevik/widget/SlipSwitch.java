/*
 * A ToggleButton that forwards every change of its checked state to a single OnSwitchListener.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * On/off switch (the show-password toggle of the login pages).
 */
public class SlipSwitch extends ToggleButton {

    public interface OnSwitchListener {
        void onSwitch(boolean on);
    }

    public SlipSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call replaces any checked-change listener already set on the button, including one set
     * elsewhere. The listener must be non-null, as it is called on every change, including ones
     * made through setChecked.
     */
    public void setOnSwitchListener(final OnSwitchListener listener) {
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onSwitch(isChecked);
            }
        });
    }
}

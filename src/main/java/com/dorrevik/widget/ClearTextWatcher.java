/*
 * Keeps a clear button's visibility in step with whether an EditText holds text, and wires the
 * button to empty it.
 */
package com.dorrevik.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Shows the clear button of an input while it holds text; a tap on the button empties the input and
 * then runs the optional extra action.
 */
public class ClearTextWatcher implements TextWatcher {

    private final EditText input;
    private final View clearButton;

    /**
     * The watcher does not register itself; pass it to input.addTextChangedListener, or the button
     * will not follow later edits.
     */
    public ClearTextWatcher(final EditText input, View clearButton, final View.OnClickListener onClear) {
        this.input = input;
        this.clearButton = clearButton;
        if (clearButton != null) {
            // Sets the starting state here, because afterTextChanged runs only on later edits.
            clearButton.setVisibility(input.getText().length() > 0 ? View.VISIBLE : View.GONE);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Emptying the input fires afterTextChanged on a registered watcher, which
                    // hides the button before onClear runs.
                    input.setText("");
                    if (onClear != null) {
                        onClear.onClick(v);
                    }
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // With a null button, every callback does nothing.
        if (clearButton != null) {
            clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}

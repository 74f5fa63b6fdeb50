/*
 * A dialog built in code, with a message line, a code field and an OK button stacked vertically.
 * setUser fills the message and clears the field, both at construction and on reuse. The button
 * hands the trimmed code to the listener after closing the dialog.
 */
package com.dorrevik.widget.verify;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.data.to.UserTO;

/**
 * The server asked for a verify code (code 2001, not the captcha): its message, a field for the code and a
 * submit button that hands the code on.
 */
public class VerifyDialog extends Dialog {

    public interface OnVerifyListener {
        void onVerify(String vcode);
    }

    private final TextView message;
    private final EditText codeInput;
    private OnVerifyListener listener;

    /**
     * user must be non-null, since the constructor ends by reading its message.
     */
    public VerifyDialog(Activity activity, int style, UserTO user) {
        super(activity, style);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(activity);
        layout.addView(message);
        codeInput = new EditText(activity);
        layout.addView(codeInput);
        Button submit = new Button(activity);
        submit.setText(android.R.string.ok);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeInput.getText().toString().trim();
                // A blank or all-space entry is ignored and the dialog stays open.
                if (code.length() == 0) {
                    return;
                }
                // The dialog is dismissed before the listener runs, so the listener may call
                // setUser and show the same dialog again for a new request.
                dismiss();
                if (listener != null) {
                    listener.onVerify(code);
                }
            }
        });
        layout.addView(submit);
        setContentView(layout);
        setUser(user);
    }

    public void setUser(UserTO user) {
        message.setText(user.getMessage());
        codeInput.setText("");
    }

    public void setCallback(OnVerifyListener listener) {
        this.listener = listener;
    }
}

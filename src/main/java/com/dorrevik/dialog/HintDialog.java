/*
 * Builds a floating hint dialog with no title and offers setters that fill its title, icon,
 * message, image and two optional buttons. The constructor looks up every view once and makes the
 * close view dismiss the dialog; setCloseListener later replaces that handler. A button shown
 * through showButton always dismisses the dialog first and then runs the caller's listener, which
 * may be null. Images are loaded through ImageLoader, which uses the stored activity.
 */
package com.dorrevik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.ResourceIds.IdRes;

/**
 * The SDK's hint dialog: a title with an optional icon, a message, an optional image, a close
 * button and up to two buttons.
 */
public class HintDialog extends Dialog {

    /**
     * Kept only so that loadImage can pass it to ImageLoader.
     */
    private final Activity activity;
    private final TextView titleView;
    private final TextView messageView;
    private final NetworkImageView imageView;
    private final View closeView;
    private final Button confirmButton;
    private final Button button;

    public HintDialog(Activity activity) {
        super(activity, ResourceIds.StyleRes.dcn_dialog_floating);
        ResourceIds.init(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.LayoutIds.dcn_dialog_common_hint);
        titleView = (TextView) findViewById(IdRes.dcn_dialog_title);
        messageView = (TextView) findViewById(IdRes.dcn_dialog_message);
        imageView = (NetworkImageView) findViewById(IdRes.dcn_dialog_image);
        closeView = findViewById(IdRes.dcn_dialog_close);
        confirmButton = (Button) findViewById(IdRes.dcn_dialog_confirm);
        button = (Button) findViewById(IdRes.dcn_dialog_button);
        // Default close behaviour; a view holds one click listener, so setCloseListener overwrites
        // this one.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public TextView getMessageView() {
        return messageView;
    }

    public void setIconRes(int resId) {
        // Puts resId on the left of the title and nothing on the other sides; a resId of 0 removes
        // the icon.
        titleView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    /** The close button dismisses the dialog, then runs listener. */
    public void setCloseListener(final View.OnClickListener listener) {
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the listener finds it
                // already gone; a null listener just closes the dialog.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        setCloseListener(listener);
    }

    public void setConfirmButton(String text, View.OnClickListener listener) {
        showButton(confirmButton, text, listener);
    }

    public void setButton(String text, View.OnClickListener listener) {
        showButton(button, text, listener);
    }

    private void showButton(Button b, String text, final View.OnClickListener listener) {
        b.setText(text);
        // Only this line makes a button visible, so a button that is never set keeps the
        // visibility the layout gives it.
        b.setVisibility(View.VISIBLE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void loadImage(String url, int defRes) {
        // The view is made visible before the load starts; url, defRes and the false flag go
        // unchanged to ImageLoader.
        imageView.setVisibility(View.VISIBLE);
        ImageLoader.loadImage(activity, imageView, url, defRes, false);
    }

    public void setDefaultImage(int resId) {
        imageView.setVisibility(View.VISIBLE);
        // Shows the image view with resId as the NetworkImageView default image and starts no
        // load.
        imageView.setDefaultImageResId(resId);
    }

    public NetworkImageView getImageView() {
        return imageView;
    }
}

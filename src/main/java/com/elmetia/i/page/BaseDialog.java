/*
 * Base for full-screen, untitled, non-cancelable dialogs that register themselves with
 * ActivityStarter as the current ContentHost when built and unregister on dismiss. setContent
 * forwards a root view to setContentView, and onAttach is left to subclasses.
 */
package com.elmetia.i.page;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elmetia.sdk.R;

@TargetApi(8)
public abstract class BaseDialog extends Dialog implements ContentHost {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {

            }

        });
    }


    public BaseDialog(Context context) {
        super(context);
        final Window window = getWindow();
        // Android requires requestFeature before any content is set, which is why the window is
        // configured in the constructor.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent background removes the default dialog frame behind the content view.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Back presses and outside touches no longer cancel the dialog; back handling is left to
        // an onBackPressed override.
        this.setCancelable(false);
        ActivityStarter.setCurrentHost(this);
        window.setWindowAnimations(R.style.kt_fade_animation);
    }

    @Override
    public void setContent(View rootView) {
        this.setContentView(rootView);
    }

    @Override
    public void dismiss() {

        // The host is cleared before the window closes, so ActivityStarter stops holding this
        // dialog as its current host.
        ActivityStarter.setCurrentHost((ContentHost) null);

        super.dismiss();
    }

}

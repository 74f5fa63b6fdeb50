package com.dorrevik.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the SDK's screens: the host's context and callbacks, a progress dialog, dialogs shown
 * as dialog fragments, and closing the screen with or without a result.
 */
public class BaseFragment extends Fragment {

    /** What the hosting activity does for its screens. */
    public interface HostListener {

        int getContentWidth();

        void openUrl(String url, String title, String extra);
    }

    protected Context context;
    protected HostListener listener;
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        if (activity instanceof HostListener) {
            listener = (HostListener) activity;
        }
    }

    public Context getHostContext() {
        return context != null ? context : getActivity();
    }

    public void showProgress(String message, DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showLoading() {
        showProgress(null, null, false);
    }

    public void hideLoading() {
        dismissProgress();
    }

    /** Shows dialog in a dialog fragment tagged tag; onCancelListener is told when it is cancelled. */
    public DialogFragment showDialog(Dialog dialog, String tag, DialogInterface.OnCancelListener onCancelListener) {
        DialogHolder holder = new DialogHolder();
        holder.dialog = dialog;
        holder.cancelListener = onCancelListener;
        holder.show(getFragmentManager(), tag);
        getFragmentManager().executePendingTransactions();
        return holder;
    }

    /** Closes the screen: the SDK's own activity finishes, a screen over the game's activity goes. */
    public void close() {
        dismissProgress();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof com.dorrevik.activity.SdkActivity) {
            activity.finish();
        } else {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /** True when the screen used the back key itself. */
    public boolean handleBack() {
        return false;
    }

    /** Closes the screen with data as the activity's result. */
    public void deliverResult(Intent data) {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, data);
        }
        close();
    }

    /** Holds a dialog built by a screen, so that the fragment manager can show and dismiss it. */
    public static class DialogHolder extends DialogFragment {

        Dialog dialog;
        DialogInterface.OnCancelListener cancelListener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (dialog == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return new Dialog(getActivity());
            }
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface d) {
            super.onCancel(d);
            if (cancelListener != null) {
                cancelListener.onCancel(d);
            }
        }
    }
}

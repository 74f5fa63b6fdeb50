package com.dorrevik.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.Dorrevik;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.InitInfoTO;
import com.dorrevik.data.to.UpgradeTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.dialog.HintDialog;
import com.dorrevik.util.ResourceIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's init over the game's activity (a fragment without a view): it asks the platform
 * server for the init info and, by the answer's code, goes on, shows a notice, a forced upgrade
 * or a failure with a retry countdown (InitInfoListener). Going on may first fetch and check the
 * dynamic library (DynamicLibraryTask), then tells Dorrevik and offers an optional upgrade.
 */
public class GameFragment extends BaseFragment {

    public static final String TAG = "com.dorrevik.fragment.GameFragment";

    /** The ad trigger point of the upgrade hint's picture. */
    static final int TRIGGER_UPGRADE = 2;

    Activity activity;
    String anchor = "dorrevik_init";
    Handler handler;

    /** Puts the init screen over activity; it starts the init. */
    public static GameFragment start(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        GameFragment fragment = (GameFragment) fm.findFragmentByTag(TAG);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        fragment = new GameFragment();
        fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        ResourceIds.init(activity);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100028 && context != null) {
                    hideLoading();
                    Toast.makeText(context, ResourceIds.StringRes.dynamicLibraryFailed, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestInitInfo();
    }

    /** Shows an init dialog over the game; the dialog keeps its own cancelable setting. */
    void showDialog(Dialog dialog, String anchor) {
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    public void requestInitInfo() {
        showLoading();
        final InitInfoListener listener = new InitInfoListener(this);
        JsonRequest<InitInfoTO> request = new JsonRequest<InitInfoTO>(1, UrlBuilder.buildInitUrl(context), listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No answer reads as a failed init (code 0).
                        listener.onResponse(null);
                    }
                }, null, InitInfoTO.class);
        RequestDispatcher.enqueue(context, request);
    }

    static void applyInitInfo(GameFragment fragment, InitInfoTO info) {
        DatabaseUtil.getInstance(fragment.context).replaceAds(info.getAdv());
        if (!TextUtils.isEmpty(info.getDynamicLibraryUrl())) {
            new DynamicLibraryTask(fragment, info).execute();
        } else {
            fragment.continueInit(info);
        }
    }

    /** The downloaded library is kept only when it is an ELF file. */
    static Boolean verifyDynamicLibrary(GameFragment fragment, String path) {
        File file = new File(path);
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(magic) == 4 && magic[0] == 0x7f && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F') {
                return Boolean.TRUE;
            }
        } catch (IOException e) {
            // a missing or unreadable file fails the check
        }
        file.delete();
        return Boolean.FALSE;
    }

    void continueInit(InitInfoTO info) {
        hideLoading();
        Dorrevik dorrevik = Dorrevik.getInstance();
        if (dorrevik != null) {
            dorrevik.onInitComplete();
        }
        if (info.getUpgrade() != null) {
            showUpgradeHint(info.getUpgrade());
        }
    }

    private void showUpgradeHint(UpgradeTO upgrade) {
        HintDialog dialog = new HintDialog(activity);
        dialog.setTitleText(TextUtils.isEmpty(upgrade.getTitle())
                ? context.getString(ResourceIds.StringRes.upgradeTitle) : upgrade.getTitle());
        dialog.getMessageView().setText(TextUtils.isEmpty(upgrade.getDesc())
                ? context.getString(ResourceIds.StringRes.upgradeMessage) : upgrade.getDesc());
        dialog.loadImage(upgrade.getPic(), ResourceIds.DrawableRes.dcn_default_image);
        dialog.getImageView().setOnClickListener(new AdClickListener(this,
                DatabaseUtil.getInstance(context).getAdByTriggerPoint(TRIGGER_UPGRADE)));
        dialog.setConfirmButton(context.getString(ResourceIds.StringRes.upgradeNow),
                new UpgradeClickListener(this, upgrade, dialog.getImageView(), dialog));
        dialog.setCancelable(!upgrade.isForced());
        showDialog(dialog, anchor);
    }
}

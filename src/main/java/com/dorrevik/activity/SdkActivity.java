package com.dorrevik.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.fragment.BaseFragment;
import com.dorrevik.fragment.UpgradeFragment;
import com.dorrevik.util.ResourceIds;

/**
 * The one activity that hosts the SDK's screens. KEY_POSITION picks the screen; KEY_THEME sets
 * the theme, KEY_LINK the page of the link screen, KEY_DATA and "menu" hand the screen its data,
 * KEY_CANCELABLE false keeps the back key from closing it.
 */
public class SdkActivity extends Activity implements BaseFragment.HostListener {

    public static final String KEY_POSITION = "KEY_POSITION";
    public static final String KEY_THEME = "KEY_THEME";
    public static final String KEY_LINK = "KEY_LINK";
    public static final String KEY_DATA = "KEY_DATA";
    public static final String KEY_CANCELABLE = "KEY_CANCELABLE";
    public static final String KEY_MENU = "menu";
    /** The extra of the link screen's result: the URL the page went to. */
    public static final String RESULT_URL = "_url";

    public static final int POSITION_LOGIN = 1;
    public static final int POSITION_MEMBER_CENTER = 2;
    public static final int POSITION_LINK = 10;
    public static final int POSITION_UPGRADE = 11;
    public static final int POSITION_VIP = 19;

    /** True from the log-in panel's opening until it closes, so that the facade does not stack a second one. */
    private static boolean loginShowing;

    private int position;
    private BaseFragment page;

    public static boolean isLoginShowing() {
        return loginShowing;
    }

    /** Notes that the log-in panel is being opened. */
    public static void loginOpening() {
        loginShowing = true;
    }

    /** Forgets that the log-in panel is open (the panel calls this once the user is in). */
    public static void resetState() {
        loginShowing = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(KEY_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        ResourceIds.init(this);
        position = intent.getIntExtra(KEY_POSITION, 0);
        setContentView(ResourceIds.LayoutIds.dcn_sdk_main);
        if (position == POSITION_LINK) {
            showLink(intent.getStringExtra(KEY_LINK));
            return;
        }
        Fragment fragment = savedInstanceState == null ? createPage(position) : null;
        if (fragment != null) {
            fragment.setArguments(intent.getExtras());
            getFragmentManager().beginTransaction().add(ResourceIds.IdRes.dcn_sdk_content, fragment).commit();
        }
    }

    /** The screen for a position, or null when this build has none for it. */
    private BaseFragment createPage(int position) {
        switch (position) {
            case POSITION_UPGRADE:
                return new UpgradeFragment();
            default:
                return null;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            page = (BaseFragment) fragment;
        }
    }

    /** The link screen: shows the page and hands back the first address the page leaves for. */
    private void showLink(String link) {
        WebView web = new WebView(this);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    return false;
                }
                setResult(RESULT_OK, new Intent().putExtra(RESULT_URL, url));
                finish();
                return true;
            }
        });
        ((ViewGroup) findViewById(ResourceIds.IdRes.dcn_sdk_content)).addView(web,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (link != null) {
            web.loadUrl(link);
        }
    }

    @Override
    public void onBackPressed() {
        if (page != null && page.handleBack()) {
            return;
        }
        if (!getIntent().getBooleanExtra(KEY_CANCELABLE, true)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && position == POSITION_LOGIN) {
            loginShowing = false;
        }
    }

    @Override
    public int getContentWidth() {
        View content = findViewById(ResourceIds.IdRes.dcn_sdk_content);
        return content.getWidth() > 0 ? content.getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void openUrl(String url, String title, String extra) {
        Intent intent = new Intent(this, SdkActivity.class);
        intent.putExtra(KEY_POSITION, POSITION_LINK);
        intent.putExtra(KEY_LINK, url);
        startActivity(intent);
    }
}

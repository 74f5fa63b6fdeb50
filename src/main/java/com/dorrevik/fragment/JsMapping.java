/*
 * Bridges a web page to the SDK. toDzxjPage loads a new url into the held WebView. It first
 * refuses an empty url, and it refuses a page that needs a log-in when no user is signed in; that
 * user gets a not-logged-in toast instead.
 */
package com.dorrevik.fragment;

import android.text.TextUtils;
import android.webkit.WebView;

import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.Util;

/** The calls between an SDK web page and the SDK: here, going to another page of the platform. */
final class JsMapping {

    private final WebView webview;
    private final BaseFragment fragment;

    JsMapping(WebView webview, BaseFragment fragment) {
        this.webview = webview;
        this.fragment = fragment;
    }

    /** Shows url in the page; one that needs a log-in (needLogin 1) is refused to a signed-out user. */
    void toDzxjPage(String url, int needLogin, int enterAnim, int exitAnim) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Only needLogin 1 triggers the sign-in check; 0 or any other value loads the url whatever
        // the sign-in state.
        if (needLogin == 1 && !Util.isLogined(fragment.getHostContext())) {
            Util.showToast(fragment.getHostContext(), fragment.getHostContext().getString(ResourceIds.StringRes.notLoggedIn));
            return;
        }
        webview.loadUrl(url);
    }
}

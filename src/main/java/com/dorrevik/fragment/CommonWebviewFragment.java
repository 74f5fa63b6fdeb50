/*
 * Inflates a layout that holds a WebView, keeps page navigation inside that view with a plain
 * WebViewClient, and loads the URL passed under SdkActivity.KEY_LINK.
 */
package com.dorrevik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.util.ResourceIds;

/**
 * A web page of the SDK (argument KEY_LINK), with a notice bar and the floating actions menu of
 * its subclasses above it.
 */
public class CommonWebviewFragment extends BaseFragment {

    /**
     * Protected so that subclasses can work with the same view.
     */
    protected WebView webview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.common_webview, container, false);
        webview = (WebView) view.findViewById(ResourceIds.IdRes.webview);
        // Without a client, following a link would hand the page to an outside browser.
        webview.setWebViewClient(new WebViewClient());
        Bundle args = getArguments();
        String link = args == null ? null : args.getString(SdkActivity.KEY_LINK);
        // When there are no arguments or no link, the view stays blank.
        if (link != null) {
            webview.loadUrl(link);
        }
        return view;
    }
}

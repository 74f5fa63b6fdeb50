/*
 * Abstract base for one page of the login fragment: it keeps the host LoginFragment, the host's
 * context and the page's root view, then calls initViews so the subclass can bind its widgets.
 * Subclasses override the page type, side panel modes, back handling and onShown hook; the
 * defaults are MODE_THIRD, -1, -1, no back handling and an empty onShown.
 */
package com.dorrevik.fragment.login;

import android.content.Context;
import android.view.View;

import com.dorrevik.fragment.LoginFragment;

public abstract class FormPage {

    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int MODE_THIRD = 2;

    protected static final String PACKAGE_PREFIX = "com.dorrevik";

    protected LoginFragment host;
    protected Context context;
    public View rootView;

    public FormPage(LoginFragment host, View rootView) {
        this.host = host;
        this.context = host.getHostContext();
        this.rootView = rootView;
        // initViews runs inside this constructor, before any subclass field initializers execute,
        // so a subclass field set in initViews must not also have an initializer or that
        // initializer would overwrite it.
        initViews();
    }

    public final void setViewVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    protected abstract void initViews();

    public int getPageType() {
        return MODE_THIRD;
    }

    public int getSidePanelMode() {
        return -1;
    }

    public int getSecondSidePanelMode() {
        return -1;
    }

    public boolean handleBack() {
        return false;
    }

    public void onShown() {
    }

}

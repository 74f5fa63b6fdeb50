/*
 * Chooses between the profile page and a login page based on login state. When constructed it
 * subscribes to notifications 4004 and 4002. In update, a 4002 or any notification that
 * LoginManager counts as a logout calls start again with a null source.
 */
package com.elmetia.pages;

import android.content.Intent;

import com.elmetia.context.SdkCore;
import com.elmetia.i.page.AbstractLifecycle;
import com.elmetia.i.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.widget.FlipperController;

import java.util.Observable;
import java.util.Observer;

/**
 * 已登录时打开个人资料页，否则先打开登录页
 */
public class PhoneBindingLauncher extends AbstractLifecycle implements Observer {

    public PhoneBindingLauncher(FlipperController flipperController) {
        super(flipperController);

        NotificationCenter.addObserver(this, 4004);
        NotificationCenter.addObserver(this, 4002);
    }

    @Override
    public void onStart(String pageSource) {

        Intent i = new Intent();
        i.putExtra("pageSource", pageSource);

        boolean isLogined = LoginManager.isLoggedIn();
        if (isLogined) {
            i.putExtra("pageSource", pageSource);
            // The is_myprofile flag marks the profile as the logged-in user's own.
            i.putExtra("is_myprofile", true);
            MyProfilePage tp = new MyProfilePage(SdkCore.getCurrentContext(), i, null);
            super.show(tp, null, null);
        } else {
            LoginRequest request = new LoginRequest();
            // The login page cannot be dismissed, and the launcher itself travels as the request's
            // extra.
            request.cancelable = false;
            request.extra = this;
            super.show(PageUtils.createLoginPage(request, i), null, null);
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Payloads that are not Notifications are ignored.
        if (data != null && data instanceof Notification) {
            Notification pe = (Notification) data;
            if (pe.matchesId(4002) || LoginManager.isLogoutEvent(pe)) {
                super.start(null);
            }
        }
    }

}

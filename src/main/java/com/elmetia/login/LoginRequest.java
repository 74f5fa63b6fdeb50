/*
 * Carries the settings of one login flow from startLogin through the login page to
 * completeLoginFlow, which reads flow, loginAction, host and listener.
 */
package com.elmetia.login;

import com.elmetia.open.KTAccountManager;
import com.elmetia.i.page.ContentHost;
import com.elmetia.page.BasePage;

public class LoginRequest {
    public BasePage host;
    public ContentHost loginAction;
    
    public KTAccountManager.KTLoginListener listener;
    public boolean showUi;
    public boolean cancelable;
    public boolean autoLogin;
    public boolean dismissing;
    
    public int flow;
    
    public int mode;
    
    public Object extra;
    
    {
        // Every new request starts with these three flags true; startLogin turns cancelable off.
        showUi = true;
        cancelable = true;
        autoLogin = true;
    }
}

/*
 * Runs a real-name check page with a name field and an ID-number field. The page's state is one
 * Bundle, given through setLoginBundle and stored both as the submit button's tag and in
 * loginBundle. It holds the login "type", a "token", a "mid" and a "cert_type". onShown reads
 * cert_type to choose which host buttons and which title to show, and handleBack reads type to go
 * back to the page that started the flow. On submit, the inputs are checked in a fixed order. The
 * page then either returns the name and ID to the LoginCallback with status 0 when token or mid is
 * missing, or enqueues a real-name request answered by RealNameResponseListener and
 * LoginErrorListener. setLoginBundle must run before onShown, a submit or handleBack, because each
 * of them reads the Bundle directly.
 */
package com.dorrevik.fragment.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.BaseTO;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.util.IdCardValidator;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.Util;
import com.dorrevik.widget.ClearTextWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoginForm2 extends FormPage implements View.OnClickListener {

    /**
     * Values stored under "type" in the login Bundle. handleBack maps each of them to a page,
     * except TYPE_PHONE_REGISTER, which falls through to the superclass.
     */
    public static final String TYPE_COMMON = "common_login";
    public static final String TYPE_PHONE = "phone_login"; // 手机号登录
    public static final String TYPE_QQ = "qq_login"; // QQ登录
    public static final String TYPE_WEIBO = "weibo_login"; // 微博登录

    public static final String TYPE_PHONE_REGISTER = "phone_register";

    public static final String TYPE_EMAIL_REGISTER = "email_register";

    public static final String TYPE_NAME_REGISTER = "name_register";

    /**
     * Status values for LoginCallback.onLoginRequest. The calls in onClick pass the literals 0 and
     * 2, which equal these.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_PENDING = 2;

    private TextView titleView;
    private EditText nameInput;
    private EditText idInput;
    private Button submitButton;
    /**
     * Receives re-login requests. While it is null, a title tap and a submit without token or mid
     * do nothing.
     */
    LoginCallback callback;
    
    /**
     * Same Bundle as the submit button's tag. onShown reads cert_type from this field, while
     * onClick and handleBack read the tag.
     */
    Bundle loginBundle;

    public LoginForm2(LoginFragment fragment, View rootView) {
        super(fragment, rootView);
    }

    @Override
    protected void initViews() {
        titleView = (TextView) rootView.findViewById(ResourceIds.IdRes.realNameTitleText);
        nameInput = (EditText) rootView.findViewById(ResourceIds.IdRes.realNameInput);
        idInput = (EditText) rootView.findViewById(ResourceIds.IdRes.idNumberInput);
        submitButton = (Button) rootView.findViewById(ResourceIds.IdRes.realNameSubmit);
        submitButton.setOnClickListener(this);
        // 添加文字变动侦听器
        nameInput.addTextChangedListener(new ClearTextWatcher(nameInput,
                rootView.findViewById(ResourceIds.IdRes.realNameClear), null));
        idInput.addTextChangedListener(new ClearTextWatcher(idInput,
                rootView.findViewById(ResourceIds.IdRes.idNumberClear), null));

        // Routes taps on the host's shared title view to this page. A tap re-requests login with
        // status 2 and an empty name and ID.
        host.titleView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignores a tap that comes too soon after the previous one, so a double tap can't enqueue
        // two requests.
        if (Util.isFastDoubleClick()) {
            return;
        }
        final int vid = v.getId();
        // Title tap: the entered text is ignored and the stored Bundle is handed back unchanged.
        if (vid == host.titleView.getId()) {
            if (callback != null) {
                callback.onLoginRequest(loginBundle, "", "", 2);
            }
        } else if (vid == ResourceIds.IdRes.realNameSubmit) {
            final String name = nameInput.getText().toString().trim();
            final String idNumber = idInput.getText().toString().trim();
            // Emptiness is tested before format, so each case shows its own message: both empty,
            // then name only, then ID only.
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(idNumber)) {
                Toast.makeText(context, "请输入姓名和身份证号码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(context, "请输入姓名", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(idNumber)) {
                Toast.makeText(context, "请输入身份证号码", Toast.LENGTH_SHORT).show();
                return;
            }
            // 校验姓名
            if (TextUtils.isEmpty(name) ? true
                    : !Pattern.compile("^[\\u4E00-\\u9FBF]{2,10}$").matcher(name.trim()).find()) {
                // Reached when the trimmed name is not 2 to 10 characters, all in U+4E00–U+9FBF.
                // With the anchored pattern, find() acts as a full match. For example, "张三"
                // passes, while "张", "Zhang" and "张三A" fail. The empty branch of the test can no
                // longer be true here, since empty names returned above.
                Toast.makeText(context, "姓名只能是2-10汉字", Toast.LENGTH_SHORT).show();
                return;
            }
            // 校验身份证号码
            if (!IdCardValidator.isValid(idNumber)) {
                // The ID format check is left entirely to IdCardValidator.
                Toast.makeText(context, "身份证号码校验失败，请重新输入", Toast.LENGTH_SHORT).show();
                return;
            }

            // The tag is the Bundle from setLoginBundle. When it has no "type", the submit is
            // dropped silently.
            Bundle tag = (Bundle) submitButton.getTag();
            if (TextUtils.isEmpty(tag.getString("type"))) {
                return;
            }
            String token = tag.getString("token");
            // Bundle.getLong returns 0 for a missing key, so an absent "mid" is caught by the zero
            // test below.
            long mid = tag.getLong("mid");
            if (TextUtils.isEmpty(token) || mid == 0L) {
                // Without a server token or mid no request is made; the callback gets the name and
                // ID with status 0. QqLogin.onLoginRequest then sends them as its phone and
                // challengeCode arguments.
                if (callback != null) {
                    callback.onLoginRequest(loginBundle, name, idNumber, 0);
                }
                return;
            }
            // The token and mid come from the server's earlier cert response, and the name and ID
            // are the checked inputs.
            String url = UrlBuilder.buildRealNameUrl(context, token, name, idNumber, mid);
            // The response listener is given this form and the submitted name and ID.
            Response.Listener responseListener = new RealNameResponseListener(this, name, idNumber);
            Response.ErrorListener errorListener = new LoginErrorListener(this);
            JsonRequest<BaseTO> jsonRequest = new JsonRequest<BaseTO>(1, url,
                    responseListener, errorListener, null, BaseTO.class);
            RequestDispatcher.enqueue(context, jsonRequest);
        }

    }

    /**
     * Applies the same test as the inline name check. It returns false for null or empty input,
     * otherwise it trims and requires 2 to 10 characters in U+4E00–U+9FBF.
     */
    private static boolean isValidName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        Pattern p = Pattern.compile("^[\\u4E00-\\u9FBF]{2,10}$");
        Matcher match = p.matcher(name.trim());
        return match.find();
    }

    /**
     * Stores the Bundle both as the button tag, for onClick and handleBack, and in loginBundle,
     * for onShown. It must be called before the page is shown.
     */
    public void setLoginBundle(Bundle bundle) {
        submitButton.setTag(bundle);
        this.loginBundle = bundle;
    }
    
    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * onLoginRequest receives the stored Bundle, the entered name and ID (empty on a title tap),
     * and a status of 0 (submit) or 2 (title tap).
     */
    public static interface LoginCallback {
        public void onLoginRequest(Bundle extra, String realName, String idNumber, int status);
    }

    // 根据不同的实名验证类型，显示不同的UI
    private void applyCertTypeView() {
        // Uses the same cert_type mapping as onShown. A cert_type of 0, missing, or any other
        // value leaves every view as it was.
        long certType = loginBundle.getLong("cert_type");
        // 3060 and 3054 show both back and close and hide the host title. 3061 hides close and
        // shows the tappable host title. 6070 and 6069 follow the same two patterns with the
        // verify title.
        if (certType == 3060L || certType == 3054L) {
            host.backButton.setVisibility(View.VISIBLE);
            host.closeButton.setVisibility(View.VISIBLE);
            host.titleView.setVisibility(View.GONE);
            titleView.setText(ResourceIds.StringRes.realNameTitle);
        } else if (certType == 3061L) {
            host.backButton.setVisibility(View.VISIBLE);
            host.closeButton.setVisibility(View.GONE);
            host.titleView.setVisibility(View.VISIBLE);
            titleView.setText(ResourceIds.StringRes.realNameTitle);
        } else if (certType == 6070L) {
            host.backButton.setVisibility(View.VISIBLE);
            host.closeButton.setVisibility(View.VISIBLE);
            host.titleView.setVisibility(View.GONE);
            titleView.setText(ResourceIds.StringRes.realNameVerifyTitle);
        } else if (certType == 6069L) {
            host.backButton.setVisibility(View.VISIBLE);
            host.closeButton.setVisibility(View.GONE);
            host.titleView.setVisibility(View.VISIBLE);
            titleView.setText(ResourceIds.StringRes.realNameVerifyTitle);
        }
    }

    @Override
    public boolean handleBack() {
        // Goes back according to the login type. For example, TYPE_QQ, TYPE_WEIBO and TYPE_COMMON
        // return to accountPage, and TYPE_PHONE returns to quickLoginPage. Any other or missing
        // type falls back to the superclass's back handling and returns its result.
        Bundle tag = (Bundle) this.submitButton.getTag();
        String type = tag.getString("type");
        if (LoginForm2.TYPE_COMMON.equals(type) || LoginForm2.TYPE_WEIBO.equals(type)
                || LoginForm2.TYPE_QQ.equals(type)) {
            host.switchPage(host.accountPage);
            return true;
        } else if (LoginForm2.TYPE_PHONE.equals(type)) {
            host.switchPage(host.quickLoginPage);
            return true;
        } else if (LoginForm2.TYPE_EMAIL_REGISTER.equals(type)) {
            host.switchPage(host.emailPage);
            return true;
        } else if (LoginForm2.TYPE_NAME_REGISTER.equals(type)) {
            host.switchPage(host.usernamePage);
            return true;
        }
        return super.handleBack();
    }

    /**
     * Performs the same steps as the tail of the submit branch, but takes token and mid as
     * arguments instead of reading the tag. A missing token or a zero mid gives the callback
     * status 0.
     */
    private void requestLogin(String token, long mid, final String name, final String idNumber) {
        if (TextUtils.isEmpty(token) || mid == 0) {
            if (callback != null) {
                callback.onLoginRequest(loginBundle, name, idNumber, 0);
            }
            return;
        }
        String url = UrlBuilder.buildRealNameUrl(context, token, name, idNumber, mid);
        Response.Listener responseListener = new RealNameResponseListener(this, name, idNumber);
        Response.ErrorListener errorListener = new LoginErrorListener(this);
        JsonRequest<BaseTO> jsonRequest = new JsonRequest<BaseTO>(1, url,
                responseListener, errorListener, null, BaseTO.class);
        RequestDispatcher.enqueue(context, jsonRequest);
    }
    
    @Override
    public void onShown() {
        // Sets the host's back, close and title views and this page's title from cert_type each
        // time the page is shown. An unknown code keeps the previous state.
        long certType = this.loginBundle.getLong("cert_type");
        if (certType == 3060L || certType == 3054L) {
            host.backButton.setVisibility(View.VISIBLE);
            host.closeButton.setVisibility(View.VISIBLE);
            host.titleView.setVisibility(View.GONE);
            titleView.setText(ResourceIds.StringRes.realNameTitle);
        } else if (certType == 3061L) {
            host.backButton.setVisibility(View.VISIBLE);
            host.closeButton.setVisibility(View.GONE);
            host.titleView.setVisibility(View.VISIBLE);
            titleView.setText(ResourceIds.StringRes.realNameTitle);
        } else if (certType == 6070L) {
            host.backButton.setVisibility(View.VISIBLE);
            host.closeButton.setVisibility(View.VISIBLE);
            host.titleView.setVisibility(View.GONE);
            titleView.setText(ResourceIds.StringRes.realNameVerifyTitle);
        } else if (certType == 6069L) {
            host.backButton.setVisibility(View.VISIBLE);
            host.closeButton.setVisibility(View.GONE);
            host.titleView.setVisibility(View.VISIBLE);
            titleView.setText(ResourceIds.StringRes.realNameVerifyTitle);
        }
    }
    
    /**
     * True only for the five cert codes that onShown handles. QqLogin uses it to decide whether a
     * server response code opens this page.
     */
    public static boolean isKnownCertType(long certType) {
        return certType == 3054L || certType == 3060L
                || certType == 3061L
                || certType == 6070L
                || certType == 6069L;
    }
}

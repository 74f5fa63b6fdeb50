/*
 * Drives the account-and-password login form. It loads the stored accounts from the database and
 * fills the fields with a default account. On a login request it hashes the password with SHA-256
 * and posts a JSON request through a Handler. The loggingIn flag keeps one request in flight at a
 * time. Replies go to LoginResponseListener and errors to an inline listener, while the shared
 * LoginFragment.networkRetryCount and the handler messages 100015 and 100025 govern retries and
 * the 20 s limit. A saved token and secret stand in for the password, shown as a placeholder, and
 * a popup lets the user switch between or delete stored accounts.
 */
package com.dorrevik.fragment.login;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevik.CallbackListener;
import com.dorrevik.LoginInfo;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.AccountRemarkTO;
import com.dorrevik.data.to.GtSecondVerifyTO;
import com.dorrevik.data.to.GtVerifyTO;
import com.dorrevik.data.to.RemarkListTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.fragment.WebPageLauncher;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.SdkCallbackHolder;
import com.dorrevik.util.Util;
import com.dorrevik.widget.AccountListPopup;
import com.dorrevik.widget.ClearTextWatcher;
import com.dorrevik.widget.gt.GtVerifyHelper;
import com.dorrevik.widget.verify.VerifyDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class AccountLoginPage extends FormPage implements android.view.View.OnClickListener, LoginForm2.LoginCallback
{
    /**
     * Placeholder shown in the password field when a saved token or secret exists. doLogin removes
     * it before reading the password.
     */
    public static final String FAKE_PASSWORD = "fakepassword";
    /**
     * The stored accounts from DatabaseUtil, reloaded after a delete. Every lookup helper scans
     * this list in order and takes the first match.
     */
    List<UserTO> accounts;
    private NetworkImageView avatarView;
    private android.widget.EditText accountInput;
    EditText passwordInput;
    private View loginButton;
    private View accountListButton;
    private View forgotPasswordButton;
    /**
     * The mode of the current attempt, set by doLogin and reset to false by clearLoginState.
     */
    boolean fastLogin;
    /**
     * Marks a request in flight. It is set only after validation passes, and cleared by
     * cancelLogin, clearLoginState and the error listener.
     */
    boolean loggingIn;
    /**
     * Reset to false at the start of each doLogin. While it is false, clearLoginState puts the
     * placeholder back into the password field.
     */
    boolean keepPassword;
    /**
     * The session credentials of the shown account. They are copied from the UserTO only with
     * phone-state permission and are passed to buildLoginUri on every login.
     */
    String sessionToken;
    String sessionSecret;
    /**
     * Runs the posted login request and the delayed messages. Its callback is a
     * LoginMessageCallback on this page.
     */
    Handler handler;
    private android.os.Handler.Callback handlerCallback;
    VerifyDialog verifyDialog;
    /**
     * The last posted request runnable, kept so that cancelLogin and clearLoginState can remove it
     * before it runs.
     */
    com.dorrevik.fragment.LoginFragment.RequestRunnable loginRunnable;
    private AccountListPopup accountPopup;
    /**
     * The mode of the most recently started attempt; it stays false until a login starts.
     */
    boolean lastLoginFast;

    public AccountLoginPage(com.dorrevik.fragment.LoginFragment loginfragment, View view)
    {
        super(loginfragment, view);
        lastLoginFast = false;
    }

    @Override
    protected final void initViews()
    {
        // getInstance is called, with its result dropped, before the static getAllUsers query; the
        // account-delete path repeats the same pair.
        DatabaseUtil.getInstance(context);
        accounts = DatabaseUtil.getAllUsers();
        handlerCallback = new LoginMessageCallback(this);
        // new Handler(callback) binds to the looper of the calling thread, so the posted request
        // and the delayed messages run on that thread.
        handler = new Handler(handlerCallback);
        avatarView = host.getAvatarView();
        accountInput = (android.widget.EditText)rootView.findViewById(ResourceIds.IdRes.accountEdit);
        accountInput.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

            @Override
            public final boolean onEditorAction(TextView textview, int actionId, KeyEvent keyevent)
            {
                // IME_ACTION_NEXT from the account field clears the password, so it does not carry
                // over to another account.
                if (actionId == 5)
                {
                    passwordInput.setText("");
                }
                return false;
            }
        });
        // The third argument to ClearTextWatcher is a click listener that empties the password and
        // the avatar when the account is cleared.
        accountInput.addTextChangedListener(new ClearTextWatcher(accountInput, rootView.findViewById(ResourceIds.IdRes.accountClear), new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View view)
            {
                // Clearing the account also clears the password.
                passwordInput.setText("");
                avatarView.setImageUrl("", null);
            }
        }));
        accountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public final void afterTextChanged(Editable editable)
            {
                // Every change to the account text looks the text up in the stored accounts and
                // reloads the avatar.
                updateAvatar();
            }

            @Override
            public final void beforeTextChanged(CharSequence charsequence, int start, int count, int after)
            {
            }

            @Override
            public final void onTextChanged(CharSequence charsequence, int start, int before, int count)
            {
            }
        });
        passwordInput = (EditText)rootView.findViewById(ResourceIds.IdRes.passwordEdit);
        passwordInput.addTextChangedListener(new ClearTextWatcher(passwordInput, rootView.findViewById(ResourceIds.IdRes.passwordClear), null));
        passwordInput.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

            @Override
            public final boolean onEditorAction(TextView textview, int actionId, KeyEvent keyevent)
            {
                // IME_ACTION_DONE hides the keyboard and starts a normal login.
                if (actionId == 6)
                {
                    ((InputMethodManager)textview.getContext().getSystemService("input_method")).hideSoftInputFromWindow(textview.getWindowToken(), 0);
                    startLogin(false);
                    return true;
                } else
                {
                    return false;
                }
            }
        });
        loginButton = rootView.findViewById(ResourceIds.IdRes.loginButton);
        loginButton.setOnClickListener(this);
        accountListButton = rootView.findViewById(ResourceIds.IdRes.accountListButton);
        accountListButton.setOnClickListener(this);
        forgotPasswordButton = rootView.findViewById(ResourceIds.IdRes.forgotPassword);
        forgotPasswordButton.setOnClickListener(this);
        // With stored accounts, the default one fills the form: its uid goes into the account
        // field with the cursor at the end, and its saved password into the password field.
        if (accounts.size() > 0)
        {
            UserTO user = findDefaultAccount(accounts);
            ImageLoader.loadImage(context, avatarView, user.getAvatarUrl(), ResourceIds.DrawableRes.dcn_default_avatar, false);
            String uid = String.valueOf(user.getUid());
            accountInput.setText(uid);
            accountInput.setSelection(uid.length());
            passwordInput.setText(user.getPassword());
            // Token and secret are loaded only when phone-state permission is granted. Otherwise
            // the fields keep their previous values.
            if (UrlBuilder.canReadPhoneState())
            {
                sessionToken = user.getToken();
                sessionSecret = user.getSecret();
            }
            // With a saved token or secret, the stored password is replaced by the placeholder.
            if (hasSavedCredentials())
            {
                passwordInput.setText("fakepassword");
            }
            accountListButton.setVisibility(View.VISIBLE);
            // Remarks live in LoginFragment's static cache, shared by all pages, so they are
            // fetched only while that cache is null or empty.
            if (com.dorrevik.fragment.LoginFragment.accountRemarkCache == null || com.dorrevik.fragment.LoginFragment.accountRemarkCache.isEmpty())
            {
                loadRemarks();
            }
        } else
        {
            accountListButton.setVisibility(View.GONE);
        }
    }

    final void loadRemarks()
    {
        // buildRemarksUri may return null, and then no request is sent.
        Uri uri = UrlBuilder.buildRemarksUri(context, accounts);
        if (uri == null)
        {
            return;
        }
        (new StringBuilder("getAllUserRemarks uri = ")).append(uri);
        // Replies go to RemarkListener, which is given this page. The error listener does nothing,
        // so after a failed fetch the cache stays empty and the account list button tries again.
        JsonRequest request = new JsonRequest<>(1, uri.toString(), new RemarkListener(this), new Response.ErrorListener() {

            @Override
            public final void onErrorResponse(VolleyError volleyerror)
            {
            }
        }, null, RemarkListTO.class);
        RequestDispatcher.enqueue(context, request);
    }

    /**
     * Returns null only for a null or empty list. The list argument is checked only for emptiness;
     * the search and the fallback read the accounts field, which the one caller passes in.
     */
    private UserTO findDefaultAccount(List<UserTO> list)
    {
        UserTO found = null;
        if (list != null && list.size() > 0)
        {
            // Only a positive stored uid is looked up; the default of -1 is skipped. With no
            // match, the first account is used.
            long defaultUid = Util.getFromSharedPreferences("dj__default_account", context, -1L);
            if (defaultUid > 0L)
            {
                for (UserTO user : accounts)
                {
                    if (user.getUid() == defaultUid)
                    {
                        found = user;
                        break;
                    }
                }
            }
            // Example: a stored uid of 1003 with accounts 1001 and 1002 finds no match and falls
            // back to 1001; a stored uid of 1002 picks 1002.
            if (found == null)
            {
                found = accounts.get(0);
            }
        }
        return found;
    }

    @Override
    public final void onClick(View view)
    {
        // Dispatches on the view id, and each branch logs its own event before it acts.
        int id = view.getId();
        if (id == ResourceIds.IdRes.loginButton)
        {
            EventTracker.onEvent(context, "C013");
            startLogin(false);
        } else
        if (id == ResourceIds.IdRes.accountListButton)
        {
            EventTracker.onEvent(context, "C006");
            // With no remarks cached yet, a fetch starts and a toast is shown instead of opening
            // the list.
            if (com.dorrevik.fragment.LoginFragment.accountRemarkCache.size() != 0)
            {
                toggleAccountPopup();
            } else
            {
                loadRemarks();
                Toast.makeText(context, context.getResources().getString(ResourceIds.StringRes.loadingAccounts), Toast.LENGTH_SHORT).show();
            }
        } else
        if (id == ResourceIds.IdRes.forgotPassword)
        {
            EventTracker.onEvent(context, "C007");
            // The help page opens in the link screen, and the login host closes right after,
            // taking the user off the form.
            String title = context.getResources().getString(ResourceIds.StringRes.forgotPasswordTitle);
            WebPageLauncher.open(context, "https://help.example/#/findPassWord?id=2&parentId=1", title);
            host.close();
        }
    }

    /**
     * Works as a toggle. The first call builds and shows the popup, hides the form, footer, login
     * button and close button, and disables the account field; the next call dismisses the popup
     * and restores them all. Nothing happens when there are no stored accounts.
     */
    public final void toggleAccountPopup()
    {
        if (accounts == null || accounts.size() == 0)
        {
            return;
        }
        if (accountPopup == null)
        {
            ViewGroup viewgroup = (ViewGroup)accountListButton.getParent();
            accountPopup = new AccountListPopup(host, context, new AccountListPopup.OnAccountActionListener() {

                @Override
                public final void onAccountSelected(UserTO user)
                {
                    if (user == null)
                    {
                        return;
                    }
                    ImageLoader.loadImage(context, avatarView, user.getAvatarUrl(), ResourceIds.DrawableRes.dcn_default_avatar, false);
                    String uid = String.valueOf(user.getUid());
                    accountInput.setText(uid);
                    accountInput.setSelection(uid.length());
                    passwordInput.setText(user.getPassword());
                    if (UrlBuilder.canReadPhoneState())
                    {
                        sessionToken = user.getToken();
                        sessionSecret = user.getSecret();
                    }
                    if (hasSavedCredentials())
                    {
                        passwordInput.setText("fakepassword");
                    }
                    accountListButton.setVisibility(View.VISIBLE);
                    if (com.dorrevik.fragment.LoginFragment.accountRemarkCache == null || com.dorrevik.fragment.LoginFragment.accountRemarkCache.isEmpty())
                    {
                        loadRemarks();
                    }
                }

                @Override
                public final void onAccountDeleted()
                {
                    // After a delete the fields are cleared and the list is reloaded from the
                    // database. The list button is hidden once no accounts remain.
                    avatarView.setImageUrl("", null);
                    accountInput.setText("");
                    passwordInput.setText("");
                    DatabaseUtil.getInstance(context);
                    accounts = DatabaseUtil.getAllUsers();
                    if (accounts.size() == 0)
                    {
                        accountListButton.setVisibility(View.GONE);
                    }
                }
            });
            // On API 24 the popup is placed by window coordinates just below the parent. Other
            // versions drop it 1 dp below the parent.
            if (android.os.Build.VERSION.SDK_INT == 24)
            {
                int location[] = new int[2];
                viewgroup.getLocationInWindow(location);
                // Gravity 0 with x 0 puts the popup at the window's left edge; y is the parent's
                // top in the window plus its height, which is just below the parent.
                accountPopup.showAtLocation(viewgroup, 0, 0, location[1] + viewgroup.getHeight());
            } else
            {
                // dpToPx converts the 1 dp vertical offset to pixels for this screen.
                accountPopup.showAsDropDown(viewgroup, 0, AccountListPopup.dpToPx(context, 1));
            }
            rootView.findViewById(ResourceIds.IdRes.formLayout).setVisibility(View.INVISIBLE);
            rootView.findViewById(ResourceIds.IdRes.formFooter).setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            host.closeButton.setVisibility(View.INVISIBLE);
            accountInput.setEnabled(false);
            return;
        } else
        {
            accountPopup.dismiss();
            // Clearing the reference makes the next call build a new popup instead of reusing this
            // one.
            accountPopup = null;
            rootView.findViewById(ResourceIds.IdRes.formLayout).setVisibility(View.VISIBLE);
            rootView.findViewById(ResourceIds.IdRes.formFooter).setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            host.closeButton.setVisibility(View.VISIBLE);
            accountInput.setEnabled(true);
            return;
        }
    }

    /**
     * Returns the first stored account that matches, or null for empty input, no stored accounts
     * or no match. updateAvatar calls it on every edit of the account field.
     */
    public final UserTO findAccount(String account)
    {
        if (TextUtils.isEmpty(account))
        {
            return null;
        }
        if (accounts == null || accounts.isEmpty())
        {
            return null;
        }
        UserTO found = null;
        for (UserTO user : accounts)
        {
            // An account matches by uid text, user name, or its signed name compared with
            // DatabaseUtil.signParams of the input.
            if (account.equals(String.valueOf(user.getUid())) || account.equals(user.getUserName()) || user.getSignedName() != null && user.getSignedName().equals(DatabaseUtil.signParams(new String[] {
    account
})) || account != null && account.equals(String.valueOf(user.getUid())))
            {
                found = user;
                break;
            }
        }
        Log.i("usersize", String.valueOf(accounts.size()));
        return found;
    }

    private void startLogin(boolean fast)
    {
        // Starts a login with an empty verify code and no second-verify data.
        doLogin(fast, "", null);
    }

    /** A retry after a network error sends the last login again. */
    final void tryFastLogin(boolean fast)
    {
        startLogin(fast);
    }

    /** The 20 s without an answer: the queued request is dropped and the user is told. */
    final void doLoginTimeoutReport()
    {
        // After the message, the host switches back to its account page.
        showMessage(context.getString(ResourceIds.StringRes.loginTimeout));
        host.switchPage(host.accountPage);
    }

    /** Ends the login in flight: its queued request is dropped and another login may start. */
    final void cancelLogin()
    {
        if (loginRunnable != null)
        {
            handler.removeCallbacks(loginRunnable);
        }
        loggingIn = false;
    }

    /**
     * Requires a shown dialog, because verifyDialog is dereferenced without a null check.
     */
    final void dismissVerifyDialog()
    {
        verifyDialog.dismiss();
        verifyDialog = null;
    }

    /** A newly registered account is put in the account field. */
    public final void setUserName(String userName)
    {
        accountInput.setText(userName);
        accountInput.setSelection(accountInput.length());
    }

    public final void setNickName(String nickName)
    {
        // The nickname goes to the logged-in page's title.
        host.loggedInPage.setTitle(nickName);
    }

    /**
     * Validates the form and switches to the logged-in page in its logging-in state. It then
     * builds the login URI from the hashed password and the session token and secret, and posts
     * the request on the handler, so cancelLogin can still remove it before it runs. verifyCode
     * and gtsecondverifyto carry the answers from a verification step and are passed to
     * buildLoginUri unchanged.
     */
    final void doLogin(boolean fast, String verifyCode, GtSecondVerifyTO gtsecondverifyto)
    {
        // Only one login may be in flight. The flag is cleared on the error paths and in
        // clearLoginState.
        if (loggingIn)
        {
            return;
        }
        keepPassword = false;
        // A missing activity is handled like a missing network: both show the host's network error
        // and start nothing.
        if (host.getActivity() == null || !Util.checkNet(context))
        {
            host.showNetworkError();
            return;
        }
        // Must run before the password is read below. It ensures the placeholder text is never
        // hashed or sent as a real password.
        if ("fakepassword".equals(passwordInput.getText().toString()))
        {
            passwordInput.setText("");
        }
        fastLogin = fast;
        String account = accountInput.getText().toString();
        final String password = passwordInput.getText().toString();
        // The account is checked before the password, so an empty form reports the empty account.
        if (TextUtils.isEmpty(account))
        {
            showMessage(context.getString(ResourceIds.StringRes.accountEmpty));
            return;
        }
        // The empty and length checks are skipped for fast login, or when a session token is held,
        // since the token stands in for the password.
        if (!fast && TextUtils.isEmpty(password) && TextUtils.isEmpty(sessionToken))
        {
            showMessage(context.getString(ResourceIds.StringRes.passwordEmpty));
            return;
        }
        // Accepted password length is 6 to 16 characters inclusive.
        if (!fast && (password.length() < 6 || password.length() > 16) && TextUtils.isEmpty(sessionToken))
        {
            // Example: "abc12" (5 characters) or a 17-character password stops here unless the
            // login is fast or a token is held; "abc123" passes.
            showMessage(context.getString(ResourceIds.StringRes.passwordLengthInvalid));
            return;
        }
        // loggingIn is set only after every check has passed, so a rejected form never blocks the
        // next attempt.
        loggingIn = true;
        host.startLoginProgress();
        lastLoginFast = fast;
        // fast login is posted at once, a normal login after 1 ms
        long delay = fast ? 0L : 1L;
        // The progress page title shows the stored nickname when one is set, otherwise the typed
        // account.
        host.loggedInPage.setTitle(resolveDisplayName(account));
        // The logged-in page also serves as the progress screen: it shows a logging-in subtitle,
        // no action button, and the account's remark in the last-login line.
        host.loggedInPage.setSubtitle(context.getResources().getString(ResourceIds.StringRes.loggingIn));
        host.loggedInPage.hideActionButton();
        host.loggedInPage.setLastLogin(findRemark(account));
        host.switchPage(host.loggedInPage);
        // An empty password is sent as an empty hash string, not as the hash of "".
        String passwordHash = "";
        if (!TextUtils.isEmpty(password))
        {
            byte digest[] = sha256(password);
            // Formats the digest as fixed-width uppercase hex. The width is two characters per
            // byte, so a 32-byte SHA-256 digest gives "%064X". The padding keeps leading zero
            // bytes: a digest starting 0x00 0x1F prints "001F…", not "1F…". BigInteger(1, …)
            // treats the bytes as positive.
            passwordHash = String.format("%0" + digest.length * 2 + "X", new BigInteger(1, digest));
        }
        // buildLoginUri receives the hash even when it is empty, together with the token and
        // secret, which may also be empty.
        Uri uri = UrlBuilder.buildLoginUri(context, account, passwordHash, sessionToken, sessionSecret, verifyCode, gtsecondverifyto);
        // The plain password goes to the response listener along with the mode and the
        // second-verify data.
        LoginResponseListener listener = new LoginResponseListener(this, password, fast, gtsecondverifyto);
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public final void onErrorResponse(VolleyError volleyerror)
            {
                // Callbacks that arrive after the activity is gone are dropped.
                if (host.getActivity() == null)
                {
                    return;
                }
                (new StringBuilder("mLoginReqCount enter = ")).append(com.dorrevik.fragment.LoginFragment.networkRetryCount);
                // The first three network errors in a row are counted. Each one schedules message
                // 100015 after 3 s and cancels the pending 100025 message. The fourth error resets
                // the count to 0 and reports failure to the user and the SDK listener.
                if (com.dorrevik.fragment.LoginFragment.networkRetryCount < 3)
                {
                    // Each counted error also marks the session as not valid in UrlBuilder and
                    // frees the form for the next attempt.
                    UrlBuilder.sessionValid = false;
                    loggingIn = false;
                    host.stopLoginProgress();
                    com.dorrevik.fragment.LoginFragment.networkRetryCount++;
                    handler.sendEmptyMessageDelayed(100015, 3000L);
                    handler.removeMessages(100025);
                    return;
                }
                // Example: if the count is already 3, after three errors or after clearLoginState,
                // this error resets it to 0 and takes the failure path.
                com.dorrevik.fragment.LoginFragment.networkRetryCount = 0;
                if (verifyDialog != null)
                {
                    // Only the reference is dropped; the dialog is not dismissed here.
                    verifyDialog = null;
                }
                host.resetLoginUi();
                showMessage(context.getString(ResourceIds.StringRes.loginFailed));
                if (SdkCallbackHolder.loginListener != null)
                {
                    // A null error is reported to the SDK listener with an empty message.
                    String message = volleyerror != null ? volleyerror.getMessage() : "";
                    SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE, new LoginInfo(message));
                }
                // For a token-only login, the placeholder is put back, so the saved-credential
                // state is visible again.
                if (TextUtils.isEmpty(password))
                {
                    passwordInput.setText("fakepassword");
                }
                loggingIn = false;
                host.stopLoginProgress();
            }
        };
        JsonRequest request = new JsonRequest<>(1, uri.toString(), listener, errorListener, null, UserTO.class);
        // Wrapping the request in a RequestRunnable lets the handler post it with the delay and
        // later remove it by reference.
        loginRunnable = new com.dorrevik.fragment.LoginFragment.RequestRunnable(context, request);
        handler.postDelayed(loginRunnable, delay);
        // Every attempt queues message 100025 for 20 s later. The retry path above removes it
        // again.
        handler.sendEmptyMessageDelayed(100025, 20000L);
    }

    /**
     * Returns the nickname of the first stored account whose uid or user name equals the input. If
     * that account has no nickname, or no account matches, it returns the input. Example: typing
     * 1001 for an account with a nickname gives the nickname; without one it gives 1001.
     */
    private String resolveDisplayName(String account)
    {
        if (accounts == null || accounts.isEmpty())
        {
            return account;
        }
        for (UserTO user : accounts)
        {
            if (account.equals(String.valueOf(user.getUid())) || account.equals(user.getUserName()))
            {
                if (TextUtils.isEmpty(user.getNickName()))
                {
                    return account;
                } else
                {
                    return user.getNickName();
                }
            }
        }
        return account;
    }

    /**
     * Remarks are cached by uid. Null means the cache is empty, there is no match, or there is no
     * remark.
     */
    private String findRemark(String account)
    {
        if (com.dorrevik.fragment.LoginFragment.accountRemarkCache == null || com.dorrevik.fragment.LoginFragment.accountRemarkCache.isEmpty())
        {
            return null;
        }
        if (accounts == null || accounts.isEmpty())
        {
            return null;
        }
        for (UserTO user : accounts)
        {
            // Unlike findAccount, only the uid and the user name count as a match here, not the
            // signed name.
            if (account.equals(String.valueOf(user.getUid())) || account.equals(user.getUserName()))
            {
                long uid = user.getUid();
                AccountRemarkTO remark = com.dorrevik.fragment.LoginFragment.accountRemarkCache.get(uid);
                if (remark == null)
                {
                    return null;
                } else
                {
                    return remark.getRemark();
                }
            }
        }
        return null;
    }

    /**
     * Reuses an existing dialog by giving it the new user, or creates one. Both paths then attach
     * a fresh VerifyListener and show the dialog through the host with a CancelListener, tagged
     * with the dialog's class name.
     */
    final void showVerifyDialog(UserTO user)
    {
        if (verifyDialog != null)
        {
            verifyDialog.setUser(user);
        } else
        {
            verifyDialog = new VerifyDialog(host.getActivity(), ResourceIds.StyleRes.verifyDialog, user);
        }
        verifyDialog.setCallback(new VerifyListener(this));
        host.showDialog(verifyDialog, VerifyDialog.class.getName(), new CancelListener(this));
    }

    /**
     * A new helper is made for each call, and the listener keeps the fast flag of the attempt that
     * asked for verification.
     */
    final void showGtVerify(GtVerifyTO gtverifyto, boolean fast)
    {
        GtVerifyHelper helper = new GtVerifyHelper(host);
        // Captcha mode 1 maps to true; every other value maps to false.
        boolean captchaMode = gtverifyto.getCaptchaMode() == 1;
        GtVerifyListener listener = new GtVerifyListener(this, fast);
        helper.start(host.getActivity(), gtverifyto.getCaptchaId(), gtverifyto.getChallenge(), captchaMode, listener);
    }

    final void showMessage(String message)
    {
        // Token errors are handled by Util.showTokenError, and no toast is shown for them.
        if (Util.showTokenError(host.getActivity(), message))
        {
            return;
        } else
        {
            // Every other message appears as a long toast centred on the screen.
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
    }

    /**
     * Uses the same formatting as doLogin: 64 uppercase hex digits for a SHA-256 digest, or 2
     * digits for the one-byte fallback.
     */
    private static String sha256Hex(String text)
    {
        byte digest[] = sha256(text);
        return String.format("%0" + digest.length * 2 + "X", new BigInteger(1, digest));
    }

    /**
     * Returns the 32-byte SHA-256 digest of the text's bytes.
     */
    private static byte[] sha256(String text)
    {
        try
        {
            MessageDigest messagedigest = MessageDigest.getInstance("SHA-256");
            messagedigest.reset();
            // String.getBytes() uses the platform default charset, so non-ASCII passwords hash
            // according to that encoding.
            return messagedigest.digest(text.getBytes());
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            // A one-element array keeps the callers' width arithmetic valid, giving a 2-character
            // format.
            return new byte[1];
        }
    }

    private void resetCallback()
    {
        // Only the field is replaced; the handler built in initViews keeps the callback it was
        // constructed with.
        handlerCallback = new LoginMessageCallback(this);
    }

    /**
     * Ends a login in flight and clears the stored user. It removes the queued request, restores
     * the placeholder unless keepPassword is set, frees the form and calls Util.cleanUserTO.
     */
    public final void clearLoginState()
    {
        if (loginRunnable != null)
        {
            handler.removeCallbacks(loginRunnable);
        }
        if (!keepPassword)
        {
            passwordInput.setText("fakepassword");
        }
        // Setting the shared count to 3 makes the next request error skip the retry path and fail
        // at once.
        com.dorrevik.fragment.LoginFragment.networkRetryCount = 3;
        loggingIn = false;
        host.stopLoginProgress();
        fastLogin = false;
        Util.cleanUserTO(context);
    }

    /**
     * Without phone-state permission, saved credentials are cleared and auto-login is abandoned
     * with a hint. Otherwise a fast login starts only when an account is filled in, credentials
     * are saved, and the user is not already logged in.
     */
    public final void autoLogin()
    {
        if (!UrlBuilder.canReadPhoneState())
        {
            sessionToken = "";
            sessionSecret = "";
            passwordInput.setText("");
            // With the token, secret and password emptied, a later normal login needs a typed
            // password, because doLogin then has no token to stand in for it.
            Toast.makeText(context, "\u5982\u9700\u81EA\u52A8\u767B\u5F55\uFF0C\u8BF7\u5728\u7CFB\u7EDF\u8BBE\u7F6E>\u5E94\u7528\u7BA1\u7406\u4E2D\u4E3A\u5F53\u524D\u5E94\u7528\u5F00\u542F\u201C\u83B7\u53D6\u624B\u673A\u4FE1\u606F\u201D\u6743\u9650", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(accountInput.getText().toString()) || !hasSavedCredentials())
        {
            return;
        }
        if (accounts.size() > 0 && !Util.isLogined(context) && hasSavedCredentials())
        {
            startLogin(true);
        }
    }

    private boolean hasSavedCredentials()
    {
        // Either a token or a secret on its own counts as saved credentials.
        return !TextUtils.isEmpty(sessionToken) || !TextUtils.isEmpty(sessionSecret);
    }

    /**
     * A user name that matches a stored account is replaced by that account's uid. Unmatched input
     * is kept as typed.
     */
    public final void fillAccount(String account)
    {
        if (accounts != null && !accounts.isEmpty())
        {
            for (UserTO user : accounts)
            {
                if (account.equals(String.valueOf(user.getUid())) || account.equals(user.getUserName()))
                {
                    // Example: user name "player" stored with uid 1001 fills the field with
                    // "1001".
                    account = String.valueOf(user.getUid());
                    break;
                }
            }
        }
        accountInput.setText(account);
    }

    /**
     * Same matching as fillAccount but returns the result instead of filling the field.
     */
    private String resolveAccountId(String account)
    {
        if (accounts != null && !accounts.isEmpty())
        {
            for (UserTO user : accounts)
            {
                if (account.equals(String.valueOf(user.getUid())) || account.equals(user.getUserName()))
                {
                    return String.valueOf(user.getUid());
                }
            }
            return account;
        }
        return account;
    }

    public final void setPassword(String password)
    {
        passwordInput.setText(password);
    }

    private String getAccountName()
    {
        return accountInput.getText().toString().trim();
    }

    public final void dismissAccountPopup()
    {
        // Only a popup that is showing is dismissed, through dismissPopup; the accountPopup
        // reference is left unchanged.
        if (accountPopup != null && accountPopup.isShowing())
        {
            accountPopup.dismissPopup();
        }
    }

    /**
     * The bundle must carry a non-null "userTO" parcelable. Its login state is set to 0 before it
     * is handed to onLoginSuccess.
     */
    @Override
    public final void onLoginRequest(Bundle bundle, String s, String s1, int i)
    {
        // Bundle.getBoolean returns false when "isFast" is missing.
        boolean isFast = bundle.getBoolean("isFast");
        UserTO user = (UserTO)bundle.getParcelable("userTO");
        user.setFastLogin(isFast);
        user.prepareLogin();
        user.setLoginState(0);
        host.onLoginSuccess(user, true);
        // Only the reference to a verify dialog is dropped; the dialog is not dismissed here.
        if (verifyDialog != null)
        {
            verifyDialog = null;
        }
    }

    @Override
    public final void onShown()
    {
        // Showing the page refreshes the avatar from whatever the account field holds.
        updateAvatar();
    }

    private void updateAvatar()
    {
        // A stored account loads its avatar with the default drawable as its placeholder;
        // otherwise the image URL is cleared and the default drawable is set.
        UserTO user = findAccount(accountInput.getText().toString().trim());
        if (user != null)
        {
            ImageLoader.loadImage(context, avatarView, user.getAvatarUrl(), ResourceIds.DrawableRes.dcn_default_avatar, false);
            return;
        } else
        {
            avatarView.setImageUrl("", null);
            avatarView.setDefaultImageResId(ResourceIds.DrawableRes.dcn_default_avatar);
            return;
        }
    }

    @Override
    public final int getPageType()
    {
        return 0;
    }

    @Override
    public final int getSidePanelMode()
    {
        return 0;
    }
}

/*
 * The single entry point a game uses, kept as a static singleton that holds the current activity,
 * the listeners and the floating-icon state. Calls share the signed-in user through Util's stored
 * UserTO and reach the server through UrlBuilder and RequestDispatcher, whose answers come back on
 * listener callbacks. getInstance with ids must run first: it fills SdkConfig, sets up resources
 * and the database, and starts GameFragment. resume keeps the activity current, and destroy ends
 * the instance.
 */
package com.dorrevik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.BaseTO;
import com.dorrevik.data.to.CenterMessageTO;
import com.dorrevik.data.to.DrogueMenuTo;
import com.dorrevik.data.to.OrderTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.fragment.GameFragment;
import com.dorrevik.fragment.LoginStatus;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.SdkCallbackHolder;
import com.dorrevik.util.SdkConfig;
import com.dorrevik.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The game-centre SDK's facade, what the game calls: init, the log-in panel, payment, the exit
 * dialog, the member centre, logout, the role report and the activity's lifecycle.
 * Callback codes: 2000 done, 2001 failed, 2002 cancelled.
 */
public class Dorrevik {

    /**
     * Null until the first getInstance with ids and again after destroy; both places change it
     * under the class lock.
     */
    private static Dorrevik instance;

    /**
     * The latest game activity, from getInstance or resume. submitGameRoleData, destroy and the
     * icon use it, so it must be set first.
     */
    private Activity activity;
    private InitListener initListener;
    private LogoutListener logoutListener;
    private boolean showIconAfterLogin;
    /**
     * 1 to 6, read as described at updateFloatIcon.
     */
    private int initLocation;
    /**
     * Never null: logout and setAllMsgToHint replace it with an empty list rather than null.
     */
    private List<CenterMessageTO> hintMessages = new ArrayList<CenterMessageTO>();
    /**
     * The icon view currently added to an activity's content, or null when none is shown.
     */
    private View floatIcon;

    private Dorrevik() {
    }

    /**
     * Creates the SDK (or takes the one there is) for the game's ids and starts the init over
     * activity; listener is told once the init info has been applied.
     */
    public static synchronized Dorrevik getInstance(Activity activity, String cpId, String appId,
            String serverSeqNum, String appKey, InitListener listener) {
        // The ids are written on every call, even when an instance exists, so the latest call's
        // values go into and sign every later request.
        SdkConfig.cpId = cpId;
        SdkConfig.appId = appId;
        SdkConfig.serverSeqNum = serverSeqNum;
        SdkConfig.appKey = appKey;
        if (instance == null) {
            instance = new Dorrevik();
            // a new run: the user that the last run left signed in is not signed in in this one
            Util.cleanUserTO(activity);
        }
        // Every call rebinds the activity and the init listener to the newest caller.
        instance.activity = activity;
        instance.initListener = listener;
        ResourceIds.init(activity);
        DatabaseUtil.getInstance(activity.getApplicationContext());
        GameFragment.start(activity);
        return instance;
    }

    /** The SDK, or null before getInstance(Activity, ...) and after destroy. */
    public static Dorrevik getInstance() {
        return instance;
    }

    /** Called by the init screen once the init info is applied. */
    public void onInitComplete() {
        if (initListener != null) {
            initListener.onInitComplete();
        }
    }

    /** Whether the floating icon shows while a user is signed in. */
    public void showDorrevikIconAfterLogined(boolean show) {
        showIconAfterLogin = show;
        updateFloatIcon();
    }

    /** Where the floating icon shows (see updateFloatIcon). */
    public void setInitLocation(int location) {
        initLocation = location;
    }

    public void setLogoutListener(LogoutListener listener) {
        logoutListener = listener;
    }

    /** Opens the log-in panel; listener gets 2000 with the account and token, 2001 or 2002. */
    public void openLoginDialog(Activity activity, CallbackListener<LoginInfo> listener) {
        // The listener is stored before the check, so a second call while the panel is up still
        // replaces it.
        SdkCallbackHolder.loginListener = listener;
        if (SdkActivity.isLoginShowing()) {
            return;
        }
        // Marked before the activity starts, so a quick second call is ignored even before
        // SdkActivity is created.
        SdkActivity.loginOpening();
        open(activity, SdkActivity.POSITION_LOGIN);
    }

    /** Opens the member centre, with the signed-in user's menus (HomeFragment's "menu"). */
    public void openMemberCenterDialog(Activity activity) {
        Intent intent = intent(activity, SdkActivity.POSITION_MEMBER_CENTER);
        UserTO user = Util.getUserTO(activity);
        // A menu type of 0 sends no menu extra.
        if (user != null && user.getMenuType() != 0) {
            DrogueMenuTo menu = new DrogueMenuTo();
            menu.setType(user.getMenuType());
            menu.setChildren(user.getDrogueMenus());
            intent.putExtra(SdkActivity.KEY_MENU, menu);
        }
        activity.startActivity(intent);
    }

    private void open(Activity from, int position) {
        from.startActivity(intent(from, position));
    }

    /**
     * Every SDK screen goes through SdkActivity with a position and the SDK's content theme.
     */
    private Intent intent(Activity from, int position) {
        Intent intent = new Intent(from, SdkActivity.class);
        intent.putExtra(SdkActivity.KEY_POSITION, position);
        intent.putExtra(SdkActivity.KEY_THEME, ResourceIds.StyleRes.dcn_content);
        return intent;
    }

    /**
     * Orders a product for the signed-in user: the server makes the order, and listener gets
     * 2000 with the order id once it is paid, 2001 with the reason otherwise.
     */
    public void openPaymentDialog(Activity activity, float amount, String productName, String body,
            String cpOrderId, String ext1, String ext2, String ext3, String ext4, String ext5,
            final CallbackListener<String> listener) {
        // The application context is held for the asynchronous answer, which may arrive after the
        // activity is gone.
        final Context context = activity.getApplicationContext();
        UserTO user = Util.getUserTO(context);
        // Without a stored user or token, the listener fails at once and no request is sent.
        if (user == null || TextUtils.isEmpty(user.getToken())) {
            listener.callback(CallbackListener.FAILURE, context.getString(ResourceIds.StringRes.notLoggedIn));
            return;
        }
        String url = UrlBuilder.buildOrderUrl(context, user.getUserId(), user.getToken(), amount, productName,
                body, cpOrderId, ext1, ext2, ext3, ext4, ext5);
        RequestDispatcher.enqueue(context, new JsonRequest<OrderTO>(1, url, new Response.Listener<OrderTO>() {
            @Override
            public void onResponse(OrderTO order) {
                // Code 2000 with isPaid succeeds; code 2000 unpaid fails with a local message; any
                // other code fails with the server's msg.
                if (order.getCode() == 2000L && order.isPaid()) {
                    listener.callback(CallbackListener.SUCCESS, order.getOrderId());
                } else if (order.getCode() == 2000L) {
                    listener.callback(CallbackListener.FAILURE, context.getString(ResourceIds.StringRes.paymentUnpaid));
                } else {
                    listener.callback(CallbackListener.FAILURE, order.getMsg());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null message into the text "null" rather than passing
                // null.
                listener.callback(CallbackListener.FAILURE, String.valueOf(error.getMessage()));
            }
        }, null, OrderTO.class));
    }

    /** Asks whether to leave the game: 2000 leave, 2002 stay. */
    public void openExitDialog(Activity activity, final CallbackListener<String> listener) {
        final Dialog dialog = new Dialog(activity, ResourceIds.StyleRes.dcn_dialog_floating);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIds.LayoutIds.dcn_exit_main);
        dialog.findViewById(ResourceIds.IdRes.dcn_exit_btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss rather than cancel, so the cancel listener does not also report 2002.
                dialog.dismiss();
                listener.callback(CallbackListener.SUCCESS, "exit");
            }
        });
        dialog.findViewById(ResourceIds.IdRes.dcn_exit_btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, so the continue button and the back key both end in the cancel listener
                // below.
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.callback(CallbackListener.CANCEL, "continue");
            }
        });
        dialog.show();
    }

    /** Signs the user out; the logout listener is told (an error when nobody was signed in). */
    public void logout(Activity activity) {
        // Read before the stored user is cleared, so the listener can tell success from error
        // afterwards.
        boolean wasIn = Util.isLogined(activity);
        Util.cleanUserTO(activity);
        LoginStatus.loggedIn = false;
        // A new empty list resets getNewMsgNum to 0.
        hintMessages = new ArrayList<CenterMessageTO>();
        // No user is stored now, so this removes the icon if it is shown.
        updateFloatIcon();
        if (logoutListener == null) {
            return;
        }
        if (wasIn) {
            logoutListener.onLogoutSuccess();
        } else {
            logoutListener.onLogoutError(activity.getString(ResourceIds.StringRes.notLoggedIn));
        }
    }

    /** Reports the game role of the signed-in user; listener gets Boolean.TRUE once the server took it. */
    public void submitGameRoleData(String zoneId, String zoneName, String roleId, String roleName,
            long roleCTime, long loginTime, String roleLevel, ResultListener listener) {
        // The times are sent as their decimal text.
        submitGameRoleData(zoneId, zoneName, roleId, roleName, String.valueOf(roleCTime),
                String.valueOf(loginTime), roleLevel, listener);
    }

    public void submitGameRoleData(String zoneId, String zoneName, String roleId, String roleName,
            String roleCTime, String loginTime, String roleLevel, final ResultListener listener) {
        // activity must already be set by getInstance or resume.
        Context context = activity.getApplicationContext();
        UserTO user = Util.getUserTO(context);
        // Without a stored user it answers FALSE and sends nothing; unlike payment, an empty token
        // is not checked.
        if (user == null) {
            listener.onResult(Boolean.FALSE);
            return;
        }
        String url = UrlBuilder.buildRoleReportUrl(context, user.getUserId(), user.getToken(), zoneId, zoneName,
                roleId, roleName, roleCTime, loginTime, roleLevel);
        RequestDispatcher.enqueue(context, new JsonRequest<BaseTO>(1, url, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                // TRUE only for a non-null answer with code 2000.
                listener.onResult(Boolean.valueOf(result != null && result.getCode() == 2000L));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onResult(Boolean.FALSE);
            }
        }, null, BaseTO.class));
    }

    /** The game's activity is in front again: the floating icon shows when a user is signed in. */
    public void resume(Activity activity) {
        this.activity = activity;
        // If the icon was on another activity, updateFloatIcon moves it to this one.
        updateFloatIcon();
    }

    /**
     * The floating icon over the game (if showDorrevikIconAfterLogined(true)) while a user is
     * signed in; a tap opens the member centre. The init location places it: 1 to 3 on the left,
     * 4 to 6 on the right, each top, middle, bottom.
     */
    private void updateFloatIcon() {
        // The icon shows only when it is enabled, an activity is bound and a user is stored.
        boolean show = showIconAfterLogin && activity != null && Util.isLogined(activity);
        // An icon made for another activity is taken off there first, so it can be added again to
        // the current one.
        if (floatIcon != null && (!show || floatIcon.getContext() != activity)) {
            ((ViewGroup) floatIcon.getParent()).removeView(floatIcon);
            floatIcon = null;
        }
        // Nothing more is done when the icon must stay hidden or already sits on this activity.
        if (!show || floatIcon != null) {
            return;
        }
        // A click opens the member centre over the activity the icon was made for.
        final Activity host = activity;
        floatIcon = LayoutInflater.from(host).inflate(ResourceIds.LayoutIds.dcn_float, null);
        floatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMemberCenterDialog(host);
            }
        });
        int side = initLocation >= 4 ? Gravity.RIGHT : Gravity.LEFT;
        // For location 5, 5 >= 4 puts the icon on the right and (5-1)%3 = 1 centres it vertically.
        // For 0, the default, (0-1)%3 = -1, which gives left and bottom.
        int row = (initLocation - 1) % 3;
        int height = row == 0 ? Gravity.TOP : row == 1 ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM;
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(floatIcon, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, side | height));
    }

    public void pause() {
    }

    /** Ends the SDK: requests in flight are dropped and getInstance() answers null. */
    public void destroy() {
        // The filter accepts every request, so the whole queue is cancelled; this needs activity
        // to be set.
        RequestDispatcher.getQueue(activity).cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                return true;
            }
        });
        // With the flag off, updateFloatIcon removes the icon.
        showIconAfterLogin = false;
        updateFloatIcon();
        synchronized (Dorrevik.class) {
            // The field is cleared only if it still points here, so destroying an old instance
            // leaves a newer one in place.
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The number of unread messages over the conversations last listed. */
    public int getNewMsgNum() {
        int count = 0;
        for (CenterMessageTO message : hintMessages) {
            try {
                // The counts come as strings: 3, 2 and a blank one give 5.
                count += Integer.parseInt(message.getNewMsgNum());
            } catch (NumberFormatException e) {
                // a conversation without a count adds none
            }
        }
        return count;
    }

    /** Keeps the listed conversations; notify broadcasts the change to the member centre. */
    public void setAllMsgToHint(List<CenterMessageTO> messages, boolean notify) {
        // null is stored as an empty list, so the count loop needs no null check.
        hintMessages = messages == null ? new ArrayList<CenterMessageTO>() : messages;
        if (notify && activity != null) {
            // Skipped when no activity is bound.
            activity.sendBroadcast(new Intent("com.dorrevik.sdk.BROADCAST_MESSAGE"));
        }
    }
}

/*
 * Fills the static int fields of the nested classes by reflection, so callers read ids such as
 * ResourceIds.IdRes.accountEdit instead of a generated R class. init walks every nested class,
 * turns its simple name into a resource type with kindOf, and asks the host package's resources
 * for each field by its exact name. Every field holds 0 until init has run. A name that the host
 * package does not contain also stays 0, since getIdentifier returns 0 for unknown names.
 */
package com.dorrevik.util;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The SDK's resource ids, looked up by name in the host app's resources: each field of a nested
 * class holds the id of the resource of the same name and type. init fills them once.
 */
public class ResourceIds {

    /**
     * Set only after every field has been written, so an exception part way through leaves it
     * false and the next init repeats the whole walk.
     */
    private static boolean loaded;

    /**
     * synchronized together with the flag, so concurrent first calls fill the fields once. Later
     * calls return at once, even when they pass a different context.
     */
    public static synchronized void init(Context context) {
        if (loaded) {
            return;
        }
        // Resources and the package name come from the application context when there is one,
        // falling back to the context passed in.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // getDeclaredClasses lists only the named nested classes. A new resource group needs a
        // nested class here and, unless it is an attr group, a case in kindOf.
        for (Class<?> type : ResourceIds.class.getDeclaredClasses()) {
            String kind = kindOf(type.getSimpleName());
            for (Field field : type.getDeclaredFields()) {
                // Instance fields and static fields that are not a primitive int, such as a long
                // or an Integer, are left untouched.
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
                    continue;
                }
                // For example, field accountEdit in IdRes looks up the name accountEdit with type
                // id in the host package. The name must match exactly, so titleLayout and
                // title_layout are different resources.
                int id = app.getResources().getIdentifier(field.getName(), kind, app.getPackageName());
                try {
                    // The target is null because the fields are static. A final or inaccessible
                    // field makes setInt throw IllegalAccessException.
                    field.setInt(null, id);
                } catch (IllegalAccessException e) {
                    // The checked exception is wrapped as an unchecked one so callers of init need
                    // no catch, and loaded stays false after the failure.
                    throw new IllegalStateException(e);
                }
            }
        }
        loaded = true;
    }

    /**
     * Matches the exact simple class name. For instance, renaming LayoutIds to LayoutRes would
     * send its fields to the default case and look them up as attr.
     */
    private static String kindOf(String className) {
        switch (className) {
            case "IdRes":
                return "id";
            case "LayoutIds":
                return "layout";
            case "StringRes":
                return "string";
            case "DrawableRes":
                return "drawable";
            case "ColorRes":
                return "color";
            case "DimenRes":
                return "dimen";
            case "AnimRes":
                return "anim";
            case "StyleRes":
                return "style";
            // AttrRes and any class name not listed above land here, so their fields are looked up
            // with type attr.
            default:
                return "attr";
        }
    }

    /**
     * Every field here resolves with type id. A name shared with another class is no clash,
     * because the type differs; for example, IdRes.sign_icon and DrawableRes.sign_icon are
     * separate resources.
     */
    public static class IdRes {
        // account centre, message settings, lottery and welfare views
        public static int webview;
        public static int notify_view;
        public static int fab_menu;
        public static int account_num;
        public static int avatar;
        public static int content_background;
        public static int gift_container;
        public static int header_bar;
        public static int header_divider;
        public static int level_container;
        public static int lottery_coin_icon;
        public static int lottery_count;
        public static int lottery_label;
        public static int menu_grid;
        public static int nickname;
        public static int points;
        public static int shortcut_layout;
        public static int sign_icon;
        public static int sign_layout;
        public static int sign_text;
        public static int task_container;
        public static int tickets;
        /**
         * title_layout and titleLayout further down are two separate ids, because the lookup is
         * exact in case and underscores.
         */
        public static int title_layout;
        public static int title_text;
        public static int vip_anim;
        public static int vip_icon;
        public static int vip_layout;
        public static int vip_score;
        public static int vip_stats;
        public static int menu_row_items;
        public static int voucher_arrow;
        public static int voucher_layout;
        public static int voucher_tip;
        public static int menu_badge;
        public static int menu_icon;
        public static int menu_item_layout;
        public static int menu_label;
        public static int allMsgSwitch;
        public static int backButton;
        public static int msgSwitch;
        public static int msgTypeContainer;
        public static int titleIcon;
        public static int titleLayout;
        public static int titleText;
        public static int divider;
        public static int msgName;
        public static int back;
        public static int lottery_close;
        public static int lottery_confirm;
        public static int lottery_empty;
        public static int lottery_error;
        public static int lottery_error_text;
        public static int lottery_loading;
        public static int lottery_prize;
        public static int lottery_prize_image;
        public static int lottery_prize_name;
        public static int lottery_retry;
        public static int lottery_share;
        public static int lottery_success;
        /**
         * This id is distinct from StringRes.lottery_title, which resolves with type string.
         */
        public static int lottery_title;
        public static int welfare_claim;
        public static int welfare_coupon;
        public static int welfare_price;
        public static int welfare_progress;
        public static int welfare_sales;
        public static int welfare_share;
        public static int welfare_sign;
        public static int welfare_status;
        // end of account centre
        public static int dcn_dialog_title;
        public static int dcn_dialog_message;
        public static int dcn_dialog_image;
        public static int dcn_dialog_close;
        public static int dcn_dialog_button;
        public static int dcn_dialog_confirm;
        public static int dcn_dialog_positive;
        public static int dcn_dialog_negative;
        public static int dcn_sdk_content;
        public static int dcn_exit_btn_exit;
        public static int dcn_exit_btn_continue;
        // the log-in panel's
        public static int accountClear;
        public static int accountEdit;
        public static int accountListButton;
        public static int accountPage;
        public static int action_text;
        public static int annView;
        public static int avatarImage;
        public static int btn_action;
        public static int btn_submit;
        public static int clear_account;
        public static int clear_password;
        public static int clear_vcode;
        public static int closeButton;
        public static int edit_account;
        public static int edit_password;
        public static int edit_vcode;
        public static int emailPage;
        public static int forgotPage;
        public static int forgotPassword;
        public static int formFooter;
        public static int formLayout;
        public static int idNumberClear;
        public static int idNumberInput;
        public static int layout_login;
        public static int layout_register;
        public static int loggedInPage;
        public static int loginButton;
        public static int loginIconFirst;
        public static int loginIconFourth;
        public static int loginIconSecond;
        public static int loginIconThird;
        public static int loginProgress;
        public static int loginRoot;
        public static int login_icon_four;
        public static int login_icon_three;
        public static int otherAccountLink;
        public static int passwordClear;
        public static int passwordEdit;
        public static int phoneLoginAccountClear;
        public static int phoneLoginAccountEdit;
        public static int phoneLoginAccountLayout;
        public static int phoneLoginButton;
        public static int phoneLoginCodeClear;
        public static int phoneLoginCodeEdit;
        public static int phoneLoginCodeLayout;
        public static int phoneLoginNextButton;
        public static int phoneLoginPhoneClear;
        public static int phoneLoginPhoneEdit;
        public static int phoneLoginSendCode;
        public static int quickLoginPage;
        public static int realNameClear;
        public static int realNameInput;
        public static int realNameSubmit;
        public static int realNameTitleText;
        public static int regist_icon_one;
        public static int regist_icon_three;
        public static int regist_icon_two;
        public static int registerButton;
        public static int registerLengthHint;
        public static int registerPassword;
        public static int registerPasswordClear;
        public static int registerPasswordSwitch;
        public static int registerUsername;
        public static int registerUsernameClear;
        public static int secondSidePanel;
        public static int sidePanel;
        public static int switch_password;
        public static int text_last_login;
        public static int text_send_code;
        public static int text_subtitle;
        public static int text_title;
        public static int toastBottomText;
        public static int toastTopText;
        public static int usernamePage;
    }

    /**
     * Fields resolve with type layout; kindOf matches the class name LayoutIds, not LayoutRes.
     */
    public static class LayoutIds {
        // account centre, message settings, lottery and welfare views
        public static int common_webview;
        public static int home_fragment;
        public static int menu_row;
        public static int menu_item;
        public static int msgSetting;
        public static int msgSettingItem;
        public static int lottery_result;
        public static int welfare_operation_view;
        // end of account centre
        public static int dcn_dialog_common_hint;
        public static int dcn_alert_with_timer_dialog;
        public static int dcn_confirm_dialog;
        public static int dcn_sdk_main;
        public static int dcn_exit_main;
        public static int dcn_download_progress;
        public static int dcn_float;
        // the log-in panel's
        public static int dcn_login_panel;
        public static int dcn_login_toast;
    }

    /**
     * Fields resolve with type string, each looked up by its exact field name.
     */
    public static class StringRes {
        // account centre, message settings, lottery and welfare views
        public static int menu_url_empty;
        public static int sign_ad_game_button;
        public static int sign_default_button;
        public static int sign_dialog_title;
        public static int view_details;
        public static int lottery_error_default;
        public static int lottery_title;
        public static int welfare_points_format;
        public static int welfare_progress_format;
        public static int welfare_status_coupon;
        public static int welfare_status_points;
        // end of account centre
        public static int noticeTitle;
        public static int noticeMessage;
        public static int initFailedTitle;
        public static int initFailedMessage;
        public static int initFailedButton;
        public static int upgradeTitle;
        public static int upgradeMessage;
        public static int upgradeNow;
        public static int upgradeLater;
        public static int upgradeUrlEmpty;
        public static int sdcardUnavailable;
        public static int networkUnavailable;
        public static int dynamicLibraryFailed;
        public static int downloading;
        public static int downloadFailed;
        public static int notLoggedIn;
        public static int paymentUnpaid;
        // the log-in panel's
        public static int accountEmpty;
        public static int checkingAccount;
        public static int emailEmpty;
        public static int emailInvalid;
        public static int forgotPasswordTitle;
        public static int hintConfirm;
        public static int loadingAccounts;
        public static int loggedInBusy;
        public static int loggedInIdle;
        public static int loggingIn;
        public static int loginCancelled;
        public static int loginFailed;
        public static int loginLoading;
        public static int loginTimeout;
        public static int login_submit;
        public static int passwordEmpty;
        public static int passwordHintPrefix;
        public static int passwordHintSuffix;
        public static int passwordHintTitle;
        public static int passwordInvalid;
        public static int passwordInvalidChars;
        public static int passwordLength;
        public static int passwordLengthInvalid;
        public static int phoneEmpty;
        public static int phoneInvalid;
        public static int realNameTitle;
        public static int realNameVerifyTitle;
        public static int registerFailed;
        public static int registerSuccess;
        public static int register_submit;
        public static int registering;
        public static int requestFailed;
        public static int securityHintMessage;
        public static int securityHintTitle;
        public static int sendingSmsCode;
        public static int smsCodeEmpty;
        public static int smsCodeLength;
        public static int smsCodeSendFailed;
        public static int smsCodeSent;
        public static int submit_reset;
        public static int toastBottomPrefix;
        public static int toastTopPrefix;
        public static int usernameEmpty;
        public static int usernameFirstLetter;
        public static int usernameInvalid;
        public static int usernameLengthHint;
        public static int usernameTooShort;
    }

    /**
     * Fields resolve with type drawable; sign_icon here is an image, separate from the view id
     * IdRes.sign_icon.
     */
    public static class DrawableRes {
        // account centre, message settings, lottery and welfare views
        public static int fab_default_icon;
        public static int badge_bg;
        public static int default_menu_icon;
        public static int default_sign_ad;
        public static int default_sign_image;
        public static int msg_badge_bg;
        public static int sign_icon;
        public static int signed_icon;
        public static int lottery_leaf_default;
        public static int lottery_prize_default;
        // end of account centre
        public static int dcn_default_image;
        // the log-in panel's
        public static int dcn_default_avatar;
        public static int dcn_login_account;
        public static int dcn_login_phone;
        public static int dcn_login_qq;
        public static int dcn_login_weibo;
        public static int dcn_password_hint;
        public static int dcn_register_email;
        public static int dcn_register_name;
        public static int dcn_security_hint;
    }

    /**
     * Fields resolve with type color.
     */
    public static class ColorRes {
        // account centre, message settings, lottery and welfare views
        public static int sign_days_highlight;
        // end of account centre
        // the log-in panel's
        public static int hintHighlight;
    }

    /**
     * Fields resolve with type dimen.
     */
    public static class DimenRes {
        // the log-in panel's
        public static int accountDialogWidth;
        public static int loginPanelSize;
    }

    /**
     * Fields resolve with type anim.
     */
    public static class AnimRes {
        // the log-in panel's
        public static int dcn_page_in;
        public static int dcn_page_out;
    }

    /**
     * Fields resolve with type style. The two fields above the log-in marker are filled in the
     * same pass as the rest.
     */
    public static class StyleRes {
        public static int dcn_dialog_floating;
        public static int dcn_content;
        // the log-in panel's
        public static int accountDialog;
        public static int verifyDialog;
    }

    /**
     * kindOf has no case for AttrRes, so this class reaches the default and its field resolves
     * with type attr.
     */
    public static class AttrRes {
        // account centre, message settings, lottery and welfare views
        public static int progress_text;
        // end of account centre
    }
}

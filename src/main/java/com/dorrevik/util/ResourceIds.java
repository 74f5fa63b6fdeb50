package com.dorrevik.util;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The SDK's resource ids, looked up by name in the host app's resources: each field of a nested
 * class holds the id of the resource of the same name and type. init fills them once.
 */
public class ResourceIds {

    private static boolean loaded;

    public static synchronized void init(Context context) {
        if (loaded) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (Class<?> type : ResourceIds.class.getDeclaredClasses()) {
            String kind = kindOf(type.getSimpleName());
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
                    continue;
                }
                int id = app.getResources().getIdentifier(field.getName(), kind, app.getPackageName());
                try {
                    field.setInt(null, id);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        loaded = true;
    }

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
            default:
                return "attr";
        }
    }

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
    }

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
    }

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
    }

    public static class DrawableRes {
        // account centre, message settings, lottery and welfare views
        public static int fab_default_icon;
        public static int badge_bg;
        public static int default_avatar;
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
    }

    public static class ColorRes {
        // account centre, message settings, lottery and welfare views
        public static int sign_days_highlight;
        // end of account centre
    }

    public static class DimenRes {
    }

    public static class AnimRes {
    }

    public static class StyleRes {
        public static int dcn_dialog_floating;
        public static int dcn_content;
    }

    public static class AttrRes {
        // account centre, message settings, lottery and welfare views
        public static int progress_text;
        // end of account centre
    }
}

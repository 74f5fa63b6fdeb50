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
        public static int dcn_dialog_common_hint;
        public static int dcn_alert_with_timer_dialog;
        public static int dcn_confirm_dialog;
        public static int dcn_sdk_main;
        public static int dcn_exit_main;
        public static int dcn_download_progress;
        public static int dcn_float;
    }

    public static class StringRes {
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
        public static int dcn_default_image;
    }

    public static class ColorRes {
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
    }
}

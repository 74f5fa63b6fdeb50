/*
 * Static helpers for scheme-prefixed URI strings. Each is*Uri check returns false for null or
 * empty input and otherwise tests a fixed prefix; the apk and dpk checks add a suffix test on top
 * of the file check. The to*Uri builders prepend the matching prefix, and stripScheme drops
 * everything up to and including the first "//". Only isFileUri and stripScheme are public.
 */
package com.dorrevik.uri;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public final class SchemeUtil {

    private static final String FILE_SCHEME = "file://";
    private static final String APK_SUFFIX = ".apk";
    private static final String ASSET_SCHEME = "asset://";
    private static final String PACKAGE_SCHEME = "package://";
    private static final String DRAWABLE_SCHEME = "drawable://";
    private static final String ZIP_SUFFIX = ".zip";
    private static final String DPK_SUFFIX = ".dpk";

    public static boolean isFileUri(String uri) {
        return !TextUtils.isEmpty(uri) && uri.startsWith(FILE_SCHEME);
    }

    private static boolean isAssetUri(String uri) {
        return !TextUtils.isEmpty(uri) && uri.startsWith(ASSET_SCHEME);
    }

    private static String toAssetUri(String assetPath) {
        return ASSET_SCHEME + assetPath;
    }

    private static boolean isPackageUri(String uri) {
        return !TextUtils.isEmpty(uri) && uri.startsWith(PACKAGE_SCHEME);
    }

    private static String toPackageUri(String packageName) {
        return PACKAGE_SCHEME + packageName;
    }

    private static boolean isDrawableUri(String uri) {
        return !TextUtils.isEmpty(uri) && uri.startsWith(DRAWABLE_SCHEME);
    }

    private static String toDrawableUri(int resId) {
        return DRAWABLE_SCHEME + resId;
    }

    private static String toFileUri(String filePath) {
        return Uri.fromFile(new File(filePath)).toString();
    }

    private static boolean isApkUri(String uri) {
        return isFileUri(uri) && uri.endsWith(APK_SUFFIX);
    }

    private static boolean isDpkUri(String uri) {
        return isFileUri(uri) && (uri.endsWith(DPK_SUFFIX) || uri.endsWith(ZIP_SUFFIX));
    }


    private static int parseDrawableId(String uri) {
        int id = 0;
        try {
            id = Integer.parseInt(stripScheme(uri));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String stripScheme(String uri) {
        // When there is no "//", indexOf returns -1, so the substring starts at index 1 and only
        // the first character is dropped (for example, "abc" gives "bc"); a null uri throws
        // NullPointerException.
        return uri.substring(uri.indexOf("//") + 2);
    }
}

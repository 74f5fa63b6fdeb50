/*
 * Returns a newly built array of the eleven user-table column names on every call, so a caller may
 * change it freely.
 */
package com.dorrevik.db;

/** The columns of the user table that getAllUsers reads. */
public class UserColumns {

    public static String[] getAllColumns() {
        return new String[] {"MID", "TOKEN", "USERNAME", "NICKNAME", "LAST_LOGIN_TIME", "IS_FAST",
                "ENCRYPTED_STR_V4", "AVATAR", "PH", "ENCRYPTED_STR_V4_5", "LAST_LOGIN_TYPE"};
    }
}

/*
 * Both methods turn user.getMid() into its decimal string, so a user's id and key are always the
 * same text.
 */
package com.dorrevik.util;

import com.dorrevik.data.to.UserTO;

/** The account id that the game and the SDK's per-account settings know a user by. */
public class AccountIdHelper {

    public static String getAccountId(UserTO user) {
        return String.valueOf(user.getMid());
    }

    public static String getAccountKey(UserTO user) {
        return getAccountId(user);
    }
}

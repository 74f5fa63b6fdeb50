/*
 * Dorrevik.logout calls one of the two, chosen by whether a user was signed in.
 */
package com.dorrevik;

/** Told when Dorrevik.logout has signed the user out, or could not. */
public interface LogoutListener {

    void onLogoutSuccess();

    void onLogoutError(String errorMessage);
}

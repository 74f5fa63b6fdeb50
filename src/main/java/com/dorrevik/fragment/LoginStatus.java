/*
 * Holds one process-wide sign-in flag, which starts false on every run.
 */
package com.dorrevik.fragment;

/** Whether a user is signed in in this run (set by the log-in panel, cleared by logout). */
public class LoginStatus {

    public static boolean loggedIn;
}

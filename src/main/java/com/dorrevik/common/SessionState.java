/*
 * A mutable static flag, false at start, shared by whatever code reads and writes it.
 */
package com.dorrevik.common;

/** Whether the user closed the log-in panel without logging in (a log-in sets it back). */
public class SessionState {

    public static boolean cancelled;
}

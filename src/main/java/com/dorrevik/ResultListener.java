/*
 * result is untyped, so callers must cast it to what the report hands.
 */
package com.dorrevik;

/** Told the outcome of a report; submitGameRoleData hands a Boolean. */
public interface ResultListener {

    void onResult(Object result);
}

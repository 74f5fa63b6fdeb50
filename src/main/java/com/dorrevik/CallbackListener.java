/*
 * A result callback whose data type is chosen per call, paired with one of the status constants.
 */
package com.dorrevik;

/**
 * The answer of a facade call (log-in, payment, exit): 2000 done, 2001 failed, 2002 cancelled.
 */
public interface CallbackListener<T> {

    int SUCCESS = 2000;
    int FAILURE = 2001;
    int CANCEL = 2002;

    void callback(int statusCode, T data);
}

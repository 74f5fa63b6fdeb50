/*
 * Called through Dorrevik.onInitComplete when the game gave a listener to getInstance.
 */
package com.dorrevik;

/** Told once the SDK's init info has been applied. */
public interface InitListener {

    void onInitComplete();
}

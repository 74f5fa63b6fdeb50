/*
 * Named callback that receives a boolean state's old and new values.
 */
package com.elmetia.context;

public abstract class StateAction {
    public String name;

    public StateAction(String name) {
        this.name = name;
    }

    public abstract void onStateChanged(boolean from, boolean to);
}

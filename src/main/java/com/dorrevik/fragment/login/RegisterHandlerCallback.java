/*
 * Turns each delayed MSG_NAME_REGISTER message into a new register call with an empty vcode and no
 * GT data. Other messages are ignored, and false is returned in every case.
 */
package com.dorrevik.fragment.login;

import android.os.Handler;
import android.os.Message;

final class RegisterHandlerCallback implements Handler.Callback {

    final NameRegisterFragment outer;

    RegisterHandlerCallback(NameRegisterFragment outer) {
        this.outer = outer;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.what == NameRegisterFragment.MSG_NAME_REGISTER) {
            outer.register("", null);
        }
        return false;
    }

}

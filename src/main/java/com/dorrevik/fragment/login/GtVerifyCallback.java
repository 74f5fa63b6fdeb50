/*
 * Receives the outcome of a GT verification started from the name register page. On success the
 * three returned strings are packed into a GtSecondVerifyTO, and a RegisterGtRetry is run on the
 * activity's UI thread.
 */
package com.dorrevik.fragment.login;

import com.dorrevik.data.to.GtSecondVerifyTO;
import com.dorrevik.widget.gt.GtVerifyHelper;

final class GtVerifyCallback implements GtVerifyHelper.Callback {

    final NameRegisterFragment outer;

    GtVerifyCallback(NameRegisterFragment outer) {
        this.outer = outer;
    }

    @Override
    public final void onSuccess(String challenge, String validate, String seccode) {
        final GtSecondVerifyTO verify = new GtSecondVerifyTO();
        verify.setChallenge(challenge);
        verify.setValidate(validate);
        verify.setSeccode(seccode);
        outer.host.getActivity().runOnUiThread(new RegisterGtRetry(this, verify));
    }

    /**
     * Closing or failing the check leaves the register page as it is.
     */
    @Override
    public final void onClose() {
        // do nothing
    }

    @Override
    public final void onFail() {
        // do nothing
    }

}

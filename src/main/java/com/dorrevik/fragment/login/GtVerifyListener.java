/*
 * Receives the outcome of a GT verification started from the account login page. Closing and
 * failing both clear the login state and switch the host back to its account page. Success packs
 * the three strings into a GtSecondVerifyTO and runs a GtVerifyRetry on the UI thread.
 */
package com.dorrevik.fragment.login;

import com.dorrevik.data.to.GtSecondVerifyTO;
import com.dorrevik.widget.gt.GtVerifyHelper;

final class GtVerifyListener implements GtVerifyHelper.Callback {

    final AccountLoginPage outer;
    /**
     * Handed unchanged to GtVerifyRetry together with the verification data.
     */
    private final boolean keep;

    GtVerifyListener(AccountLoginPage outer, boolean b2) {
        this.outer = outer;
        this.keep = b2;
    }

    @Override
    public final void onClose() {
        outer.clearLoginState();
        outer.host.switchPage(outer.host.accountPage);
    }

    @Override
    public final void onFail() {
        outer.clearLoginState();
        outer.host.switchPage(outer.host.accountPage);
    }

    @Override
    public final void onSuccess(String challenge, String validate, String seccode) {
        final GtSecondVerifyTO verify = new GtSecondVerifyTO();
        verify.setChallenge(challenge);
        verify.setValidate(validate);
        verify.setSeccode(seccode);
        outer.host.getActivity().runOnUiThread(
                new GtVerifyRetry(this, keep, verify));
    }

}

/*
 * Header page with a title, subtitle, last-login line and an action button that sends the user
 * back to the account page after clearing its login state. When shown, it hides the host's side
 * panel and close button, then starts the host's login progress. It also holds a just-registered
 * flag that other pages set and read through its accessors.
 */
package com.dorrevik.fragment.login;

import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.util.ResourceIds;

public final class HeaderForm extends FormPage {


    private boolean justRegistered;
    private ValueAnimator animator;

    private TextView titleText;
    private TextView subtitleText;

    private Button actionButton;
    private TextView lastLoginText;

    public HeaderForm(LoginFragment host, View rootView) {
        super(host, rootView);
    }


    @Override
    protected void initViews() {
        titleText = (TextView) rootView.findViewById(ResourceIds.IdRes.text_title);
        subtitleText = (TextView) rootView.findViewById(ResourceIds.IdRes.text_subtitle);
        lastLoginText = (TextView) rootView.findViewById(ResourceIds.IdRes.text_last_login);

        actionButton = (Button) rootView.findViewById(ResourceIds.IdRes.btn_action);
        // The account page's login state is cleared before switching, so the account page appears
        // already reset.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.accountPage.clearLoginState();
                host.switchPage(host.accountPage);
            }
        });
        // The button starts INVISIBLE, which keeps its layout space; hideActionButton uses GONE,
        // which also removes that space.
        actionButton.setVisibility(View.INVISIBLE);

    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setSubtitle(String subtitle) {
        subtitleText.setText(subtitle);
    }

    public void hideActionButton() {
        actionButton.setVisibility(View.GONE);
    }

    public void setLastLogin(String lastLogin) {
        // A null or empty value hides the line with INVISIBLE so the layout does not shift; any
        // other value is shown after the last-login prefix, for example "最近登录: " followed by the
        // given value.
        if (TextUtils.isEmpty(lastLogin)) {
            lastLoginText.setVisibility(View.INVISIBLE);
        } else {
            lastLoginText.setText(String.format("最近登录: %s", lastLogin));
            lastLoginText.setVisibility(View.VISIBLE);
        }
    }

    public void setJustRegistered(boolean justRegistered) {
        this.justRegistered = justRegistered;
    }

    public boolean isJustRegistered() {
        return justRegistered;
    }


    private void hideSidePanelAndClose() {
        host.sidePanel.setViewVisibility(View.INVISIBLE);
        host.closeButton.setVisibility(View.GONE);
    }

    public void cancelAnimation() {
        // Does nothing when no animator has been set.
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onShown() {
        // The panel and close button are hidden before the host starts its login progress.
        hideSidePanelAndClose();
        host.startLoginProgress();
    }


}

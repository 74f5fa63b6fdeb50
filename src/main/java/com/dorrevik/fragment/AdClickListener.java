/*
 * Handles clicks on an ad picture: it records a tracking event and opens a link through
 * LinkOpener, and the branch depends on whether an ad was found for the slot.
 */
package com.dorrevik.fragment;

import android.view.View;

import com.dorrevik.data.to.AdvTO;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.LinkOpener;

final class AdClickListener implements View.OnClickListener {
    /**
     * Kept for its context, which both the tracker and the link opener need.
     */
    final GameFragment fragment;
    private final AdvTO adv;

    AdClickListener(final GameFragment fragment, final AdvTO adv) {
        this.fragment = fragment;
        this.adv = adv;
    }

    @Override
    public final void onClick(final View view) {
        // Without an ad, the click records F001 and opens the fixed store URI. Otherwise, the ad
        // id is tracked under KA and the ad link is opened.
        if (adv == null) {
            EventTracker.onEvent(fragment.context, "F001");
            LinkOpener.openUri(fragment.context, "appstore://store.example/");
        } else {
            EventTracker.onEventValue(fragment.context, "KA", String.valueOf(adv.getId()));
            LinkOpener.openAdvLink(fragment.context, adv.getUrl(), adv.getTitle());
        }
    }
}

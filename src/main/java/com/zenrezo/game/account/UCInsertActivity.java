/*
 * Requests and shows one insert ad through the NGA SDK, with static state shared by all callers.
 * createAd attaches properties that carry the shared listener, and the SDK later passes the
 * controller to onGetAdController. showAd shows the ad at once when a controller is held.
 * Otherwise it records the request, and the next controller to arrive consumes it. Closing the ad
 * drops the controller, so a new createAd must come before the next show.
 */
package com.zenrezo.game.account;

import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGAInsertController;
import cn.sirius.nga.properties.NGAInsertProperties;
import cn.sirius.nga.properties.NGAdController;
import cn.sirius.nga.properties.NGAdListener;

import org.cocos2dx.cpp.AppActivity;

/**
 * The UC NGA insert ad (插屏), as UCVideoActivity is the video: createAd asks for the ad, showAd
 * shows it as soon as its controller has come.
 */
public class UCInsertActivity {
    private static NGAInsertController mController;
    /**
     * Set by showAd while no controller exists, and cleared when a controller arrives and the ad
     * is shown. An error leaves it set.
     */
    private static boolean mShowWhenReady = false;

    public static void createAd(AppActivity context) {
        System.out.println("NGASDK--插屏createAd");
        NGAInsertProperties properties = new NGAInsertProperties(context, "1000004155", "YOUR_NGA_INSERT_POS_ID");
        properties.setListener(mAdListener);
        NGASDK ngasdk = NGASDKFactory.getNGASDK();
        ngasdk.attach(properties);
    }

    public static void showAd(AppActivity context) {
        if (mController != null) {
            mController.showAd();
        } else {
            mShowWhenReady = true;
        }
    }

    public static NGAdListener mAdListener = new NGAdListener() {
        @Override
        public void onGetAdController(NGAdController controller) {
            mController = (NGAInsertController) controller;
            if (mShowWhenReady) {
                mShowWhenReady = false;
                mController.showAd();
            }
        }

        @Override
        public void onShowAd() {
            System.out.println("NGASDK--插屏onShowAd");
        }

        @Override
        public void onClickAd() {
            System.out.println("NGASDK--插屏onClickAd");
        }

        @Override
        public boolean onCloseAd() {
            // With the controller gone, later showAd calls only set the flag until a new
            // controller arrives.
            mController = null;
            return false;
        }

        @Override
        public void onErrorAd(int code, String message) {
            System.out.println("NGASDK--插屏onErrorAd code=" + code + message);
        }
    };
}

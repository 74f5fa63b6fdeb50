/*
 * Receives MSDK advertisement events: each notification is logged, and a back-press on an advert
 * also closes the advert for the scene carried in the event.
 */
package com.zenrezo.game.account;

import com.tencent.msdk.api.ADRet;
import com.tencent.msdk.api.WGADObserver;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.tools.Logger;

class MsdkADCallback implements WGADObserver {
    public void OnADNotify(ADRet ret) {
        Logger.d("MsdkADCallback OnADNotify:" + ret.toString());
    }

    public void OnADBackPressedNotify(ADRet ret) {
        Logger.d("MsdkADCallback OnADBackPressedNotify:" + ret.toString());
        WGPlatform.WGCloseAD(ret.scene);
    }
}

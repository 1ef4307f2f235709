/*
 * Stand-in for the outside reading SDK's factory, which can't be had here: it builds an SE from
 * the init params and reports the init, failing it when no cid is given.
 */
package com.eidlink.idocr.sdk;

import com.eidlink.idocr.sdk.bean.EidlinkInitParams;
import com.eidlink.idocr.sdk.listener.OnEidInitListener;

public final class EidLinkSEFactory {

    private EidLinkSEFactory() {
    }

    public static EidLinkSE getEidLinkSE(EidlinkInitParams params, OnEidInitListener listener) {
        EidLinkSE se = new EidLinkSE();
        if (params.cid == null || params.cid.isEmpty()) {
            listener.onFailed(-13001);
        } else {
            listener.onSuccess();
        }
        return se;
    }
}

/*
 * Stand-in for the outside reading SDK's init params, which can't be had here: it holds what
 * the SE is built from.
 */
package com.eidlink.idocr.sdk.bean;

import android.content.Context;

public class EidlinkInitParams {

    public final Context context;
    public final String cid;
    public final String host;
    public final int port;
    public final int signPort;

    public EidlinkInitParams(Context context, String cid, String host, int port, int signPort) {
        this.context = context;
        this.cid = cid;
        this.host = host;
        this.port = port;
        this.signPort = signPort;
    }
}

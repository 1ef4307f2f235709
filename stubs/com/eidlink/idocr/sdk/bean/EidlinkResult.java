/*
 * Stand-in for the outside reading SDK's result: the request id under which the decoding service
 * keeps what was read.
 */
package com.eidlink.idocr.sdk.bean;

public class EidlinkResult {

    public String reqId;
}

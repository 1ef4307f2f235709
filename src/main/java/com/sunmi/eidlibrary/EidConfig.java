package com.sunmi.eidlibrary;

/**
 * Addresses of the authorization server and of the eID decoding service, read from Java system
 * properties; each defaults to this machine.
 */
final class EidConfig {

    private EidConfig() {
    }

    /**
     * The property is read on every call, so setting it takes effect at the next request.
     */
    static String getAuthUrl() {
        return System.getProperty("eid.authUrl", "http://127.0.0.1:8700/auth");
    }

    static String getOcrHost() {
        return System.getProperty("eid.ocrHost", "127.0.0.1");
    }

    static int getOcrPort() {
        // A missing or non-numeric property gives the default.
        return Integer.getInteger("eid.ocrPort", 9989);
    }

    static int getSignPort() {
        return Integer.getInteger("eid.signPort", 9999);
    }
}

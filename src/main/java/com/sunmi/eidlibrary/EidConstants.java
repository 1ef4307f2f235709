/*
 * Maps the reading SDK's negative error codes to English messages in a static table that is filled
 * once when the class loads. The class cannot be instantiated, and a code with no entry gets null
 * from the map.
 */
package com.sunmi.eidlibrary;

import java.util.HashMap;
import java.util.Map;

final class EidConstants {

    /**
     * Messages of the reading SDK's error codes.
     */
    static final Map<Integer, String> ERROR_CODE = new HashMap<>();

    static {
        ERROR_CODE.put(-3, "read card failed, no data");
        ERROR_CODE.put(-13001, "cid is empty");
        ERROR_CODE.put(-13002, "cid is invalid");
        ERROR_CODE.put(-13003, "cid is not authorized");
        ERROR_CODE.put(-53009, "ip is invalid");
        ERROR_CODE.put(-53010, "port is invalid");
        ERROR_CODE.put(-53011, "ip or port is unreachable");
    }

    private EidConstants() {
    }
}

/*
 * Stand-in for the pay kernel, which binds to the payment terminal's pay service: a device that
 * can't be had here. Binding connects at once and gives a fresh card reader; unbinding drops it.
 */
package sunmi.paylib;

import android.content.Context;

import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;

public final class SunmiPayKernel {

    private static final SunmiPayKernel INSTANCE = new SunmiPayKernel();

    /** The card reader, set once the pay service is bound. */
    public ReadCardOptV2 mReadCardOptV2;

    private SunmiPayKernel() {
    }

    public static SunmiPayKernel getInstance() {
        return INSTANCE;
    }

    /**
     * Calls back at once, unlike the real kernel's asynchronous service binding.
     */
    public void initPaySDK(Context context, ConnectCallback callback) {
        mReadCardOptV2 = new ReadCardOptV2();
        callback.onConnectPaySDK();
    }

    public void destroyPaySDK() {
        mReadCardOptV2 = null;
    }

    public interface ConnectCallback {

        void onConnectPaySDK();

        void onDisconnectPaySDK();
    }
}

/*
 * Runs the library as an embedding app would inside Robolectric, with a licence server open around
 * the run, printing every code and message. The loop idles the main looper every 50 ms, which is
 * where callbacks are delivered, until an ending code arrives or 30 seconds pass. destroy runs in
 * finally, so the library is released even when the wait times out or fails.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.sunmi.eidlibrary.EidCall;
import com.sunmi.eidlibrary.EidSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import licence.LicenceServer;

/**
 * The app that embeds the library: reads an ID card with the phone's NFC, printing each code and
 * message that reach its callback. Run: mvn -B -q test -Dtest=ReadIdCardExample -Deid.appKey=KEY
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIdCardExample {

    private volatile boolean ended;

    @Test
    public void readIdCard() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);

        EidCall callback = (code, msg) -> {
            System.out.println(code + " " + msg);
            // Codes 1, 10000000 and 10000001 mark init and the start of a read; any other code is
            // a result or an error and ends the wait.
            ended = code != 1 && code != 10000000 && code != 10000001;
        };
        try (LicenceServer ignored = new LicenceServer()) {
            // With the default demo-key, the licence server refuses, as EidSDKTest expects, so the
            // run ends at that refusal.
            EidSDK.init(activity, System.getProperty("eid.appKey", "demo-key"), callback);
            EidSDK.startCheckCard(activity, callback, null);
            for (long end = System.currentTimeMillis() + 30000; !ended && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            EidSDK.destroy();
        }
    }
}

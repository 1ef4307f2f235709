/*
 * Robolectric tests that drive the library's public calls and compare, in order, the "code msg"
 * strings that reach the callback. Authorization is faked by writing cid and token straight into
 * the authorizer singleton. The stubbed reading SDK reports the hex of what the card gave, so a
 * successful read arrives as 30000003 followed by the token and that hex. settle drains the
 * one-thread background executor and then idles the main looper, where the callbacks run, so it
 * must come before any check of calls.
 */
package com.sunmi.eidlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.eidlink.idocr.sdk.bean.EidlinkResult;
import com.sunmi.eidlibrary.util.TaskRunner;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import licence.LicenceServer;
import sunmi.paylib.SunmiPayKernel;

@RunWith(RobolectricTestRunner.class)
public class EidSDKTest {

    /**
     * The stub turns a read of this tag into the request id "041AB233", which the expected success
     * strings rebuild with hex(TAG_ID).
     */
    private static final byte[] TAG_ID = {0x04, 0x1A, (byte) 0xB2, 0x33};
    private static final String TOKEN = "test-token";

    private final List<String> calls = new ArrayList<>();
    /**
     * Records each callback as "code msg", keeping the order in which they reach the main thread.
     */
    private final EidCall call = (code, msg) -> calls.add(code + " " + msg);
    private Activity activity;
    private NfcAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The holder is a singleton, so this keeps an adapter kept by an earlier test from
        // reaching this one.
        NfcHolder.getInstance().adapter = null;
        adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Destroying after each test clears the authorization and the library's state, so none of
        // it is left for the next test.
        EidSDK.destroy();
    }

    /** The test's own call: the only way behind the key check. */
    private static void authorize() {
        // isAuthorized only checks that both fields are non-null, so this passes the key check
        // without any server.
        EidAuthorizer.Holder.INSTANCE.cid = "test-cid";
        EidAuthorizer.Holder.INSTANCE.token = TOKEN;
    }

    /** Inits the library, authorized by the test's own call, and forgets the init's calls. */
    private void initAuthorized() throws Exception {
        EidSDK.init(activity, "key", call);
        authorize();
        settle();
        calls.clear();
    }

    private static Map<String, Object> travelParams() {
        Map<String, Object> params = new HashMap<>();
        params.put(EidSDK.PARAMS_IS_TRAVEL, true);
        params.put(EidSDK.PARAMS_TRAVEL_ID, "E1234567");
        params.put(EidSDK.PARAMS_TRAVEL_BIRTHDAY, "900101");
        return params;
    }

    /** Starts a read with the phone's NFC and holds a card to it. */
    private List<String> readWithPhone(Map<String, Object> params) throws Exception {
        initAuthorized();
        EidSDK.startCheckCard(activity, call, params);
        settle();
        shadowOf(adapter).dispatchTagDiscovered(tag());
        return settle();
    }

    /** Waits for the background tasks, then delivers what they posted to the main looper. */
    private List<String> settle() throws Exception {
        // The executor has one thread and runs tasks in order, so once this empty task ends, every
        // task queued before it has run; the wait is capped at 20 seconds.
        TaskRunner.Holder.getExecutor().submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    private static Tag tag() {
        return Tag.createMockTag(TAG_ID, new int[0], new Bundle[0], 0L);
    }

    /**
     * Uppercase, two digits per byte, the same form as the stub's request id; for example, {0x04,
     * 0x1A, 0xB2, 0x33} gives "041AB233".
     */
    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private void onPayTerminal(boolean payServiceInstalled) {
        // A SUNMI manufacturer makes isPayDevice true, and installing FINANCE_SDK_PACKAGE makes
        // isPackageInstalled true for the pay service.
        ShadowBuild.setManufacturer("SUNMI");
        if (payServiceInstalled) {
            PackageInfo info = new PackageInfo();
            info.packageName = EidSDK.FINANCE_SDK_PACKAGE;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void initReportsSuccessThenAlreadyInitWhileAuthorized() throws Exception {
        EidSDK.init(activity, "key", call);
        settle();
        authorize();
        // Still authorized, so the second init reports "already init success" with the same code 1
        // instead of a new init success.
        EidSDK.init(activity, "key", call);
        assertEquals(List.of("1 init success", "1 already init success"), settle());
    }

    @Test
    public void initOnPayTerminalWithoutPayServiceReports4013Only() throws Exception {
        onPayTerminal(false);
        EidSDK.init(activity, "key", call);
        assertEquals(List.of("4013 finance sdk not found"), settle());
    }

    @Test
    public void destroyDropsAuthorizationAndLateResults() throws Exception {
        EidSDK.init(activity, "key", call);
        authorize();
        EidReader reader = EidSDK.getEidReader(3, call);
        settle();
        calls.clear();
        EidSDK.destroy();
        reader.nfcReadCard(tag());
        assertFalse(EidAuthorizer.Holder.INSTANCE.isAuthorized());
        assertEquals(List.of(), settle());
    }

    @Test
    public void startCheckCardEndsWithLicenceServerRefusal() throws Exception {
        // The server's refusal code and message reach the callback unchanged, because authorize
        // passes any nonzero code along with its msg. Reader mode is never turned on.
        try (LicenceServer ignored = new LicenceServer()) {
            EidSDK.init(activity, "demo-key", call);
            settle();
            calls.clear();
            EidSDK.startCheckCard(activity, call, null);
            assertEquals(List.of(LicenceServer.REFUSED + " app key demo-key refused"), settle());
            assertFalse(shadowOf(adapter).isInReaderMode());
        }
    }

    @Test
    public void startCheckCardReadsIdCard() throws Exception {
        assertEquals(List.of("10000000 ready read card", "10000001 开始读卡，请勿移动",
                "30000003 " + TOKEN + hex(TAG_ID)), readWithPhone(null));
    }

    @Test
    public void startCheckCardReadsTravelDocument() throws Exception {
        Map<String, Object> params = travelParams();
        params.put(EidSDK.PARAMS_TRAVEL_VALIDITY, "300101");
        // The stub appends the id, birthday and validity after the tag id. There is no "+img",
        // because PARAMS_TRAVEL_NEED_READ_IMG is not set.
        assertEquals(List.of("10000000 ready read card", "10000001 开始读卡，请勿移动",
                "30000003 " + TOKEN + hex(TAG_ID) + hex("E1234567900101300101".getBytes())),
                readWithPhone(params));
    }

    @Test
    public void startCheckCardStopsOnEachFailedCheck() throws Exception {
        // The failing conditions pile up from call to call. On the third call the network is still
        // off, yet 4011 is reported, so the NFC checks come ahead of the network check. The first
        // call fails only because travelParams lacks a validity.
        EidSDK.startCheckCard(activity, call, travelParams());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        EidSDK.startCheckCard(activity, call, null);
        shadowOf(adapter).setEnabled(false);
        EidSDK.startCheckCard(activity, call, null);
        ShadowNfcAdapter.setNfcHardwareExists(false);
        // With the hardware gone and no adapter kept in the holder, no adapter can be found, which
        // gives 4010.
        NfcHolder.getInstance().adapter = null;
        EidSDK.startCheckCard(activity, call, null);
        assertEquals(List.of("4016 travel params error", "4008 Network not connected",
                "4011 NFC not open", "4010 NFC not support"), settle());
    }

    @Test
    public void getEidReaderReadsTagKeptUntilAuthorized() throws Exception {
        EidSDK.init(activity, "key", call);
        settle();
        calls.clear();
        CountDownLatch authorizing = new CountDownLatch(1);
        // This task holds the executor's only thread, so whatever getEidReader queues must wait.
        // The reader therefore has no SE yet, and nfcReadCard keeps the tag through setNfcTag
        // until the task is released.
        TaskRunner.Holder.getExecutor().execute(() -> {
            try {
                authorizing.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        EidReader reader = EidSDK.getEidReader(3, call);
        reader.nfcReadCard(tag());
        authorize();
        authorizing.countDown();
        assertEquals(List.of("10000000 ready read card", "10000001 开始读卡，请勿移动",
                "30000003 " + TOKEN + hex(TAG_ID)), settle());
    }

    @Test
    public void resultListenerReportsEachFailure() throws Exception {
        // Set directly because no init has run in this test; the listener reports through this
        // callback.
        EidCore.callback = call;
        EidCore.ResultListener listener = new EidCore.ResultListener();
        // -13002 becomes 4004 with the code in parentheses; -53010 has a table entry, so its
        // message is used; -77 has none, so the result is "code:msg"; a result with a null reqId
        // reports the -3 message.
        listener.onFailed(-13002, "cid");
        listener.onFailed(-53010, "port");
        listener.onFailed(-77, "tag lost");
        listener.onSuccess(new EidlinkResult());
        assertEquals(List.of(
                "4004 Inner CID Error(-13002)，Inner CID Error,Please contact sunmi technical support.",
                "90000009 " + EidConstants.ERROR_CODE.get(-53010),
                "90000009 -77:tag lost",
                "90000009 " + EidConstants.ERROR_CODE.get(-3)), settle());
    }

    @Test
    public void startFinanceCheckCardReadsCardOverTypeBAndTypeA() throws Exception {
        onPayTerminal(true);
        initAuthorized();
        byte[] answer = {0x6A, 0x01, (byte) 0x90, 0x00};
        for (int type : new int[]{1, 2}) {
            // Type 1 puts a type B card, which answers through smartCardExChangePASS with a
            // two-byte length in front. The expected result is still the bare answer "6A019000",
            // the same as through type A's transmitApdu.
            SunmiPayKernel.getInstance().mReadCardOptV2.putCard("A1B2C3D4", type == 2, answer);
            Map<String, Object> params = new HashMap<>();
            params.put(EidSDK.PARAMS_FINANCE_ID_CARD_TYPE, type);
            EidSDK.startFinanceCheckCard(activity, call, params);
            assertEquals(List.of("10000000 ready read card", "10000001 开始读卡，请勿移动",
                    "30000003 " + TOKEN + hex(answer)), settle());
            calls.clear();
        }
    }

    @Test
    public void startFinanceCheckCardPassesReaderErrorsAndClampsTimeout() throws Exception {
        EidSDK.startFinanceCheckCard(activity, call, null);
        assertEquals(List.of("4013 finance sdk not found"), settle());

        // The pay service is installed, but a device that is no payment terminal binds no pay kernel.
        onPayTerminal(true);
        ShadowBuild.setManufacturer("other");
        initAuthorized();
        EidSDK.startFinanceCheckCard(activity, call, null);
        List<String> results = settle();
        assertEquals(2, results.size());
        // The first result is the ready code, and the second is any reader error passed on as
        // 90000009.
        assertTrue(results.get(1), results.get(1).startsWith("90000009 "));
        calls.clear();

        onPayTerminal(true);
        initAuthorized();
        // 30 is kept. 300 lies outside 1–120, and the string "30" is not an Integer, so both fall
        // back to 120. No card is put on the reader here, so each check ends with NO_CARD, and its
        // message shows the timeout that was passed.
        Object[] timeouts = {30, 300, "30"};
        for (Object timeout : timeouts) {
            Map<String, Object> params = new HashMap<>();
            params.put(EidSDK.PARAMS_FINANCE_READ_CARD_TIMEOUT, timeout);
            EidSDK.startFinanceCheckCard(activity, call, params);
            settle();
        }
        assertEquals(List.of("10000000 ready read card", ReadCardOptV2.NO_CARD + " no card found in 30s",
                "10000000 ready read card", ReadCardOptV2.NO_CARD + " no card found in 120s",
                "10000000 ready read card", ReadCardOptV2.NO_CARD + " no card found in 120s"), calls);
    }
}

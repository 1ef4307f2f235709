/*
 * Coordinates ID card reading. init records the token, starts the pay kernel on pay devices and
 * launches background authorization. startCheckCard reads through the device's NFC adapter, while
 * startFinanceCheckCard detects the card through the pay kernel and reads it with
 * TransceiveCallback. Both start methods store the caller's EidCall in the shared callback field,
 * reset and apply the request parameters, and then, on the TaskRunner executor, authorize if
 * needed and create or refresh the single shared EidReader with a new EidLinkSE. Progress and
 * results from the start methods, ResultListener and the SE init listener go to whichever callback
 * is current, posted to the main looper by callbackOnMainThread; destroy clears this shared state.
 */
package com.sunmi.eidlibrary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.eidlink.idocr.sdk.EidLinkSE;
import com.eidlink.idocr.sdk.EidLinkSEFactory;
import com.eidlink.idocr.sdk.bean.EidlinkInitParams;
import com.eidlink.idocr.sdk.bean.EidlinkResult;
import com.eidlink.idocr.sdk.listener.OnEidInitListener;
import com.eidlink.idocr.sdk.listener.OnGetResultListener;
import com.sunmi.eidlibrary.util.AppInfo;
import com.sunmi.eidlibrary.util.DeviceChecker;
import com.sunmi.eidlibrary.util.DeviceInfo;
import com.sunmi.eidlibrary.util.HandlerHolder;
import com.sunmi.eidlibrary.util.Logger;
import com.sunmi.eidlibrary.util.NetworkUtil;
import com.sunmi.eidlibrary.util.TaskRunner;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;

import java.util.Locale;
import java.util.Map;

import sunmi.paylib.SunmiPayKernel;

final class EidCore {

    /**
     * Read count applied to each new EidLinkSE. applyParams keeps it within 1 to 5 and falls back
     * to 3, and resetParams does not touch it, so an accepted value persists across requests.
     */
    private static int readTimes = 3;
    /**
     * Card type passed to EidReader.readCard in the pay-kernel path; applyParams keeps 2 and maps
     * any other integer to 1.
     */
    private static int idCardType = 1;
    /**
     * Timeout passed to checkCard. Values from 1 to 120 are accepted and anything else becomes
     * 120, e.g. a requested 300 becomes 120.
     */
    private static int financeReadTimeout = 120;
    /**
     * Travel settings: when isTravel is true, all three strings must be non-empty or the request
     * ends with 4016. resetParams clears them before each request.
     */
    private static boolean isTravel = false;
    private static String travelId = null;
    private static String travelBirthday = null;
    private static String travelValidity = null;
    private static boolean needReadImage = false;

    /**
     * Posts callbacks on the main looper. destroy sets it to null and callbackOnMainThread builds
     * a new one on demand.
     */
    private static HandlerHolder handler = new HandlerHolder(Looper.getMainLooper());
    /**
     * Receives the asynchronous events. Each start call and getEidReader overwrite it, so only the
     * latest caller is notified.
     */
    static EidCall callback;
    /**
     * Tag stored by setNfcTag and read once by the deferred authorization in getEidReader, which
     * then clears it.
     */
    static Tag nfcTag;
    @SuppressLint("StaticFieldLeak")
    private static EidReader eidReader;
    static String initKey = null;

    /**
     * Only logs pay kernel connection changes; init does not wait for the connection.
     */
    private static SunmiPayKernel.ConnectCallback payConnectCallback = new SunmiPayKernel.ConnectCallback() {
        @Override
        public void onConnectPaySDK() {
            Logger.debug("EidCore", "onConnectPaySDK:");
        }

        @Override
        public void onDisconnectPaySDK() {
            Logger.debug("EidCore", "onDisconnectPaySDK:");
        }
    };

    /**
     * Init params & Auth
     *
     * @param token    The auth token
     * @param callback The init callback, parse the return value
     */
    static void init(String token, EidCall callback) {
        initKey = token;
        //检查支付库是否可用
        if (DeviceChecker.isPayDevice()) {
            if (!AppInfo.isPackageInstalled(EidSDK.myContext, EidSDK.FINANCE_SDK_PACKAGE)) {
                callbackOnMainThread(4013, "finance sdk not found", callback);
                return;
            }
            SunmiPayKernel.getInstance().initPaySDK(EidSDK.myContext, payConnectCallback);
        }
        //判断是否已授权过
        if (TextUtils.equals(token, initKey) && EidAuthorizer.Holder.INSTANCE.isAuthorized()) {
            Logger.debug("already init");
            callbackOnMainThread(1, "already init success", callback);
            return;
        }

        // Success is reported before authorization runs. The background authorize gets a null
        // callback, so its outcome is not reported here, and createEidReader and getEidReader
        // authorize again if it did not succeed.
        callbackOnMainThread(1, "init success", callback);

        // Android 8.0 至 9 未获得 READ_PHONE_STATE 权限时跳过后台授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                EidSDK.myContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (!DeviceInfo.isCompatible()) {
            return;
        }

        TaskRunner.Holder.getExecutor().execute(() ->
                EidAuthorizer.Holder.INSTANCE.authorize(false, null));
    }

    /**
     * 启动检查卡片
     *
     * @param activity    activity
     * @param eidCallback eid call back
     */
    static void startCheckCard(final Activity activity, EidCall eidCallback, Map params) {
        Logger.info("startCheckCard- params : " + params);

        final int code;
        // 检查NFC状态
        NfcHolder nfcHolder = NfcHolder.getInstance();
        if (nfcHolder.adapter == null) {
            nfcHolder.adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        }
        if (nfcHolder.adapter == null) {
            code = -1;
        } else if (!nfcHolder.adapter.isEnabled()) {
            code = -2;
        } else {
            code = 1;
        }
        Logger.info("auto - initNFC ： " + code);
        if (code == -1) {
            callbackOnMainThread(4010, "NFC not support", eidCallback);
            return;
        } else if (code == -2) {
            callbackOnMainThread(4011, "NFC not open", eidCallback);
            return;
        }

        // 检查网络是否链接
        if (!NetworkUtil.isNetworkConnected(activity.getApplicationContext())) {
            callbackOnMainThread(4008, "Network not connected", eidCallback);
            return;
        }

        //回调
        callback = eidCallback;

        //检查传递的参数
        resetParams();
        applyParams(params);

        //检查出行参数
        if (isTravel && (TextUtils.isEmpty(travelId) || TextUtils.isEmpty(travelBirthday) || TextUtils.isEmpty(travelValidity))) {
            callbackOnMainThread(4016, "travel params error", eidCallback);
            return;
        }

        // 隐式授权
        TaskRunner.Holder.getExecutor().execute(() -> {

            // 初始化EidReader
            if (eidReader == null || !eidReader.hasEidReader()) {
                eidReader = createEidReader();
                Logger.info("auto - initNFC eid : " + eidReader);
                if (eidReader == null) {
                    return;
                }
            } else {
                callbackOnMainThread(10000000, "ready read card", eidCallback);
            }

            // 启动读卡
            if (isTravel) {
                NfcHolder.getInstance().readTag(activity, (tag) ->
                        eidReader.nfcReadTravel(tag, travelId, travelBirthday, travelValidity, needReadImage));
            } else {
                NfcHolder.getInstance().readTag(activity, eidReader::nfcReadCard);
            }
        });
    }

    /**
     * Copies recognised entries from the untyped map. An entry of the wrong type is ignored and
     * leaves the current value. Out-of-range numbers fall back to defaults, e.g. read times 0 or 6
     * become 3.
     */
    private static void applyParams(Map params) {
        if (params == null) {
            return;
        }
        if (params.get(EidSDK.PARAMS_READ_TIMES) != null && params.get
                (EidSDK.PARAMS_READ_TIMES) instanceof Integer) {
            readTimes = (int) params.get(EidSDK.PARAMS_READ_TIMES);
            if (readTimes <= 0 || readTimes > 5) {
                readTimes = 3;
            }
        }

        if (params.get(EidSDK.PARAMS_FINANCE_ID_CARD_TYPE) != null && params.get
                (EidSDK.PARAMS_FINANCE_ID_CARD_TYPE) instanceof Integer) {
            idCardType = (int) params.get(EidSDK.PARAMS_FINANCE_ID_CARD_TYPE);
            if (idCardType != 2) {
                idCardType = 1;
            }
        }

        if (params.get(EidSDK.PARAMS_FINANCE_READ_CARD_TIMEOUT) != null && params.get
                (EidSDK.PARAMS_FINANCE_READ_CARD_TIMEOUT) instanceof Integer) {
            financeReadTimeout = (int) params.get(EidSDK.PARAMS_FINANCE_READ_CARD_TIMEOUT);
            if (financeReadTimeout <= 0 || financeReadTimeout > 120) {
                financeReadTimeout = 120;
            }
        }

        if (params.get(EidSDK.PARAMS_IS_TRAVEL) != null
                && params.get(EidSDK.PARAMS_IS_TRAVEL) instanceof Boolean) {
            isTravel = (boolean) params.get(EidSDK.PARAMS_IS_TRAVEL);
        }

        if (params.get(EidSDK.PARAMS_TRAVEL_ID) != null
                && params.get(EidSDK.PARAMS_TRAVEL_ID) instanceof String) {
            travelId = (String) params.get(EidSDK.PARAMS_TRAVEL_ID);
        }

        if (params.get(EidSDK.PARAMS_TRAVEL_BIRTHDAY) != null
                && params.get(EidSDK.PARAMS_TRAVEL_BIRTHDAY) instanceof String) {
            travelBirthday = (String) params.get(EidSDK.PARAMS_TRAVEL_BIRTHDAY);
        }

        if (params.get(EidSDK.PARAMS_TRAVEL_VALIDITY) != null
                && params.get(EidSDK.PARAMS_TRAVEL_VALIDITY) instanceof String) {
            travelValidity = (String) params.get(EidSDK.PARAMS_TRAVEL_VALIDITY);
        }

        if (params.get(EidSDK.PARAMS_TRAVEL_NEED_READ_IMG) != null
                && params.get(EidSDK.PARAMS_TRAVEL_NEED_READ_IMG) instanceof Boolean) {
            needReadImage = (boolean) params.get(EidSDK.PARAMS_TRAVEL_NEED_READ_IMG);
        }

    }

    /**
     * Clears only the travel settings; read times, card type and timeout keep their last values.
     */
    private static void resetParams() {
        isTravel = false;
        travelId = null;
        travelBirthday = null;
        travelValidity = null;
        needReadImage = false;
    }

    /**
     * 启动金融卡读取
     */
    static void startFinanceCheckCard(final Activity activity, EidCall eidCallback, Map params) {
        // Fails with 4013 before touching shared state if the finance package is missing.
        if (!AppInfo.isPackageInstalled(activity.getApplicationContext(), EidSDK.FINANCE_SDK_PACKAGE)) {
            callbackOnMainThread(4013, "finance sdk not found", eidCallback);
            return;
        }

        //回调
        callback = eidCallback;

        //检查传递的参数
        resetParams();
        applyParams(params);

        //检查出行参数
        if (isTravel && (TextUtils.isEmpty(travelId) || TextUtils.isEmpty(travelBirthday) || TextUtils.isEmpty(travelValidity))) {
            callbackOnMainThread(4016, "travel params error", eidCallback);
            return;
        }

        TaskRunner.Holder.getExecutor().execute(() -> {
            // 初始化EidReader
            if (eidReader == null || !eidReader.hasEidReader()) {
                eidReader = createEidReader();
                Logger.info("auto - initNFC eid : " + eidReader);
                if (eidReader == null) {
                    return;
                }
            } else {
                callbackOnMainThread(10000000, "ready read card", eidCallback);
            }

            // 再次确认金融sdk已安装
            if (AppInfo.isPackageInstalled(activity.getApplicationContext(), EidSDK.FINANCE_SDK_PACKAGE)) {

                try {
                    // Cancels any pending detection and powers the NFC card off first, so
                    // checkCard starts from a clean state; an exception here does not stop the
                    // new check.
                    SunmiPayKernel.getInstance().mReadCardOptV2.cancelCheckCard();
                    SunmiPayKernel.getInstance().mReadCardOptV2.cardOff(AidlConstants.CardType.NFC.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 检测卡片
                try {
                    // Detection is asynchronous, and a found card arrives at
                    // checkCardCallback.findRFCard. If detection fails to start, 90000009 is
                    // reported with the exception text.
                    SunmiPayKernel.getInstance().mReadCardOptV2.checkCard(AidlConstants.CardType.NFC.getValue(),
                            checkCardCallback, financeReadTimeout);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackOnMainThread(90000009, String.valueOf(e), eidCallback);
                }

            } else {
                callbackOnMainThread(4013, "finance sdk not found", eidCallback);
            }
        });
    }

    /**
     * Only the RF path drives reading; the magnetic, contact and Ex events are only logged.
     * findRFCard makes the shared eidReader read the card and routes its commands through a new
     * TransceiveCallback over the pay kernel.
     */
    private static CheckCardCallbackV2 checkCardCallback = new CheckCardCallbackV2.Stub() {

        @Override
        public void findMagCard(Bundle bundle) throws RemoteException {
            Logger.debug("EidCore", "findMagCard," +
                    "bundle:" + bundle);
        }

        @Override
        public void findICCard(String atr) throws RemoteException {
            Logger.debug("EidCore", "findICCard, atr:" + atr);
        }

        @Override
        public void findRFCard(String uuid) throws RemoteException {
            Logger.debug("EidCore", "findRFCard, uuid:" + uuid);
            // NFC

            try {
                Logger.debug("EidCore", "操作读卡...");
                // Exceptions from readCard are printed and are not passed to the callback.
                eidReader.readCard(idCardType, new TransceiveCallback());

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onError(int code, String message) throws RemoteException {
            Logger.debug("EidCore", "check card error,code:" + code + "message:" + message);
            // Errors go to the current shared callback, which is a different one from the callback
            // given to startFinanceCheckCard if another request has started since.
            callbackOnMainThread(code, message, callback);
        }

        @Override
        public void findICCardEx(Bundle bundle) throws RemoteException {
            Logger.debug("EidCore", "findICCard, bundle:" + bundle);
        }

        @Override
        public void findRFCardEx(Bundle bundle) throws RemoteException {
            Logger.debug("EidCore", "findRFCard, bundle:" + bundle);
        }

        @Override
        public void onErrorEx(Bundle bundle) throws RemoteException {
            Logger.debug("EidCore", "check card error, bundle:" + bundle);
        }
    };

    /**
     * 销毁
     */
    static void destroy() {
        // Clears the shared fields, the authorization and the pay kernel. The next read then
        // authorizes again implicitly, and callbackOnMainThread recreates the handler.
        try {
            if (handler != null) {
                HandlerHolder holder = handler;
                try {
                    if (holder.thread != null) {
                        // quitSafely lets already queued messages finish, and join waits for the
                        // thread to end before the handlers are dropped.
                        holder.thread.quitSafely();
                        holder.thread.join();
                        holder.thread = null;
                    }
                    if (holder.hasWorkHandler()) {
                        holder.workHandler.removeCallbacksAndMessages(null);
                        holder.workHandler = null;
                    }
                    holder.looper = null;
                    holder.mainHandler = null;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                handler = null;
            }
            callback = null;
            nfcTag = null;
            eidReader = null;
            initKey = null;
            EidAuthorizer.Holder.INSTANCE.clearAuth();

            resetParams();
            SunmiPayKernel.getInstance().destroyPaySDK();

            Logger.info("EidCore", "destroy sdk.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get eid reader
     *
     * @param detectTime the read count
     * @param callback   the callback
     * @return the eid reader
     */
    @Deprecated
    static EidReader getEidReader(int detectTime, EidCall callback) {
        // Legacy entry point that stores the callback and read count without range checks and
        // returns the shared reader at once. When not authorized, the reader gets a null SE and
        // authorization runs in the background. After that, the background task installs a new SE
        // and reads any tag stored by setNfcTag.
        EidCore.callback = callback;
        EidCore.readTimes = detectTime;

        EidLinkSE se = null;
        if (EidAuthorizer.Holder.INSTANCE.isAuthorized()) {
            Logger.info("getEidReader - create se");
            se = createEidLinkSE();
        } else {
            // 隐式授权
            TaskRunner.Holder.getExecutor().execute(() -> {
                boolean hadAuthed = EidAuthorizer.Holder.INSTANCE.authorize(false, EidCore.callback);
                Logger.info("EidCore",
                        "startAuthVerify :" + hadAuthed);
                if (hadAuthed && EidCore.callback != null && eidReader != null) {
                    eidReader.updateEidReader(createEidLinkSE());
                }
                if (eidReader != null && eidReader.hasEidReader() && nfcTag != null) {
                    eidReader.nfcReadCard(nfcTag);
                    nfcTag = null;
                }
            });
        }

        if (eidReader == null) {
            Logger.info("getEidReader - create eidReader");
            return eidReader = new EidReader(se);
        } else {
            Logger.info("getEidReader - update se");
            eidReader.updateEidReader(se);
        }
        return eidReader;
    }

    /**
     * Runs on the executor, authorizes synchronously when needed and returns null if that fails.
     * Otherwise it builds a new SE and either creates the shared reader or swaps the SE into the
     * existing one, so every caller sees the same instance.
     */
    private static EidReader createEidReader() {
        // 隐式授权
        if (!EidAuthorizer.Holder.INSTANCE.isAuthorized()) {
            boolean hadAuthed = EidAuthorizer.Holder.INSTANCE.authorize(false, callback);
            Logger.info("EidCore", "startAuthVerify :" + hadAuthed);
            if (!hadAuthed) {
                return null;
            }
        }

        EidLinkSE se = createEidLinkSE();
        if (eidReader == null) {
            Logger.info("getEidReader - create eidReader");
            return eidReader = new EidReader(se);
        } else {
            Logger.info("getEidReader - update se");
            eidReader.updateEidReader(se);
        }
        return eidReader;
    }

    /**
     * Builds an SE from the authorizer's cid and the EidConfig host and ports. Its init listener
     * reads the callback field when it fires, reporting 10000000 or 50000001 with the error code
     * to whichever caller is current, and stays silent if there is none.
     */
    private static EidLinkSE createEidLinkSE() {
        EidlinkInitParams initParams = new EidlinkInitParams(
                EidSDK.myContext, EidAuthorizer.Holder.INSTANCE.cid,
                EidConfig.getOcrHost(), EidConfig.getOcrPort(), EidConfig.getSignPort());
        EidLinkSE se = EidLinkSEFactory.getEidLinkSE(initParams, new OnEidInitListener() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    Logger.info("EidCore", "getEidReader 初始化成功");
                    callbackOnMainThread(10000000, "ready read card", callback);
                }
            }

            @Override
            public void onFailed(int errorCode) {
                if (callback != null) {
                    Logger.warn("EidCore",
                            String.format(Locale.getDefault(), "初始化失败code:%d", errorCode));
                    callbackOnMainThread(50000001, String.valueOf(errorCode), callback);
                }
            }
        });
        se.setReadCount(readTimes);
        se.setDeviceType(1);
        return se;
    }

    static void setNfcTag(Tag tag) {
        nfcTag = tag;
    }

    /**
     * get card information
     */
    static final class ResultListener extends OnGetResultListener {

        @Override
        public void onSuccess(EidlinkResult result) {
            // A result that carries a request id is reported as 30000003, with the authorizer
            // token joined directly to the id; without an id, 90000009 is reported with the
            // message for -3.
            if (result != null && !TextUtils.isEmpty(result.reqId)) {
                String msg = EidAuthorizer.Holder.INSTANCE.token + result.reqId;
                Logger.warn("EidCore",
                        String.format(Locale.getDefault(),
                                "正在获取身份信息(%s)，请稍等.....", msg));
                callbackOnMainThread(30000003, msg, callback);
            } else {
                callbackOnMainThread(90000009,
                        EidConstants.ERROR_CODE.get(-3), callback);
            }
        }

        @Override
        public void onFailed(int code, String msg) {
            Logger.info("process-->onFailed" + code + ", msg : " + msg);
            Logger.debug("EidCore",
                    String.format(Locale.getDefault(), "读卡错误,请重新贴卡：%s", code));
            // CID errors -13001 to -13003 end with 4004 alone. IP or port errors -53009 to -53011
            // only get an extra log line and are then handled like any other failure.
            switch (code) {
                // eid cid error
                case -13003:
                case -13002:
                case -13001:
                    callbackOnMainThread(4004,
                            "Inner CID Error(" + code + ")，Inner CID Error,Please " +
                                    "contact sunmi technical support.",
                            callback);
                    Logger.info("EidCore",
                            "handleMessage: CID Error：" + EidConstants.ERROR_CODE.get(code));
                    return;
                // ip port error
                case -53011:
                case -53010:
                case -53009:
                    Logger.info("EidCore",
                            "handleMessage: IP or PORT Error，" + EidConstants.ERROR_CODE.get(code));
                    break;
                default:
                    break;
            }

            // 读卡失败，回传错误码
            String msgInfo = !TextUtils.isEmpty(msg) ? code + ":" + msg : String.valueOf(code);
            callbackOnMainThread(90000009,
                    EidConstants.ERROR_CODE.containsKey(code) ?
                            EidConstants.ERROR_CODE.get(code) : msgInfo, callback);
        }

        @Override
        public void onStart() {
            super.onStart();
            Logger.debug("EidCore", "开始读卡，请勿移动");
            // Reports 10000001 when reading begins.
            callbackOnMainThread(10000001, "开始读卡，请勿移动", callback);
        }
    }

    static void callbackOnMainThread(final int code, final String msg, final EidCall call) {
        // A null call only logs. Every event is posted, so listeners run on the main thread even
        // when the event is raised on the executor.
        Logger.debug("EidCore", "onCallbackOnMainThread: " + code + ":" + msg);
        if (call == null) {
            return;
        }
        // Read once, as destroy may null the shared handler from the main thread meanwhile.
        HandlerHolder holder = handler;
        if (holder == null) {
            // After destroy a new handler is built on the main looper, so later events still
            // arrive.
            handler = holder = new HandlerHolder(Looper.getMainLooper());
        }
        holder.post(() -> call.onCallData(code, msg));
    }
}

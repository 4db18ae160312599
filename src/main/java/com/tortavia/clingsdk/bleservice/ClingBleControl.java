/*
 * Exposes the ClingSDK native library to Java as one shared object whose instance methods are all
 * implemented natively. Calling getInstance first initializes this class, which loads the library,
 * and then the holder, which runs the private constructor once. No call order is enforced on the
 * Java side. The only Java state is the log tag.
 */
package com.tortavia.clingsdk.bleservice;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_DOWNSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.util.Logger;

public final class ClingBleControl {
    /**
     * The JVM initializes this holder only on the first getInstance call, and class initialization
     * is thread-safe, so exactly one instance is created without locking.
     */
    private static class SingletonHolder {
        private static ClingBleControl instance = new ClingBleControl();
    }

    public static ClingBleControl getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Instance field initializers run before the constructor body, so this is already set when the
     * constructor enables and logs with it.
     */
    private final String logTag = ClingBleControl.class.getSimpleName();

    static {
        // Runs once, when the class is initialized and before any native method can be reached. If
        // the library cannot be loaded, the error is thrown here and later uses of the class fail
        // with NoClassDefFoundError.
        System.loadLibrary("ClingSDK");
    }

    /**
     * The native methods are non-static, so the native side receives this singleton as its object
     * argument. JNI binds each method by its full class and method name, so renaming or moving the
     * class breaks the link.
     */
    public native void cwsInit();

    public native void cwsDeinit();

    public native int cwsFinishBinding(String deviceId);

    public native int cwsStartBinding(PERIPHERAL_STREAMING_DATA streamingData);

    public native int cwsStartBindingWithUserId(int userId);

    public native int cwsUnbindPeripheral();

    /**
     * The length travels separately from the array and nothing here checks that it fits within
     * data, so callers must keep the two consistent.
     */
    public native void cwsSendCommand(int cmd, byte[] data, int len);

    public native void cwsSendEmptyCmd(int cmd, boolean isUpdate);

    public native void cwsUpdatePhoneCallerInfo(String name, String num);

    public native void cwsUpdateSmsInfo(String name, String content);

    public native void cwsSendPillReminder();

    public native void cwsSendNewUserReminder();

    public native long cwsGetBondAccountUserID();

    public native int cwsGetBindingState();

    public native void cwsSendUserReminder();

    public native void cwsClearUserReminders();

    public native void cwsSetUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT context, int alrmIndex, boolean is12Hour);

    public native void cwsClearPillReminders();

    public native void cwsSetPillReminder(PERIPHERAL_PILL_REMINDER_CONTEXT context, int alrmIndex, boolean is12Hour);

    public native void cwsClearNewUserReminders();

    public native void cwsSetNewUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT context, int alrmIndex, boolean is12Hour);

    public native void cwsQueuePacket(byte[] packet, int len);

    public native void cwsReloadData();

    public native void cwsConfigureDevice(PERIPHERAL_DEVICE_CONFIG_CONTEXT context);

    public native void cwsPeripheralConnect();

    public native void cwsPeripheralDisconnect();

    public native void cwsSendGoGPSDownStreamData();

    public native void cwsSetGoGPSDownStreamData(PERIPHERAL_GOGPS_DOWNSTREAMDATA context);

    public native void cwsSendWorkoutMsg(int msgType, int msgValue);

    public native void cwsSetGoGPSBloodPressureCalibration(int sbp, int dbp);

    public native void cwsSendGoGPSBloodPressureCalibration();

    public native void cwsSendSimulation(int mode);

    public native void cwsEnableStreamingMode(boolean enable);

    public native void cwsSetStreamingMode(boolean streaming);

    public native void cwsSetSmartNotificationMode(boolean enable);

    public native void cwsTrySmartNotification(boolean enable, int id, int type, int state);

    public native void cwsTrySmartNotificationWithContent(boolean enable, int id, int type, int state, String title, String content);

    public native int cwsUpdatePeripheralFirmware(byte[] data, int size);

    public native void cwsSetupDevice();

    public native void cwsUpdateUserProfile(int gender, int weight, int height);

    public native void cwsUpdateUserProfileCfg(PERIPHERAL_USER_PROFILE context);

    public native void cwsSetLanguageType(int langType);

    public native void cwsSetLanguageTypeDirectly();

    public native void cwsSetUserProfileDirectly();

    public native void cwsSendWeather();

    public native void cwsUpdateWeatherForecast(PERIPHERAL_WEATHER_DATA context, int num);

    public native void cwsSetANCSCapability(boolean enable, short range);

    public native void cwsSendWorkoutGpsStatus(int mode);

    public native int cwsSetFirmwareParams(byte[] param, int size);

    public native void cwsLoadDeviceInfo();

    /**
     * With a void return, any result can only come back through fields of the passed context
     * object.
     */
    public native void cwsGetDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT context);

    public native void cwsGetDailyActivityInfo(PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT context);

    public native int cwsGetFirmwareUpgradeState();

    public native void cwsSetFirmwareUpgradeState(int state);

    public native void cwsSendGpsDataInfo(long timestamp, double lat, double lng, double altitude);

    public native int cwsGgetRegisterationState();

    public native void cwsSetGmtOffset(int gmtOffset);

    public native void cwsSetDstOffset(int dstOffset);

    /**
     * Likewise returns nothing, so results can only come back through the arrays the caller passes
     * in, such as sleepStates.
     */
    public native void cwsSleepAlg(int[] sampleInputs, int[] sampleInfo, int[] inputTemperatures, int[] temperatureInfo, boolean temperatureUsed, int[] sleepStates, int numberOfResultStates);

    public native void cwsFormatDisk();

    public native void cwsFormatMinuteData(byte[] param);

    public native void cwsEnableLog(int level);

    public native void cwsSetMtuSize(int mtuSize);

    public native void cwsSendFinanceCommand(byte[] data, int len);

    public native String cwsGetProtocolName(int id);

    public native String cwsGetSystemCmdName(int id);

    public native void cwsActivityUpdateSemaphorePost();

    public native int updateFileDownloadParams(String url, String serverCaChain, byte[] payload, int payloadSize, int option);

    /**
     * Private so that only the holder constructs it; the tag is enabled before the first debug
     * call made with it.
     */
    private ClingBleControl() {
        Logger.enableTag(logTag);
        Logger.debug(logTag, "ClingBleControl() entered");
    }
}

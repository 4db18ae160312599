// Stand-in for the band's native library libClingSDK.so and the band behind it, written for the
// tests and the app's start: a Robolectric shadow of ClingBleControl (registered in
// src/test/resources/robolectric.properties) that skips the loadLibrary and answers the native
// calls as the library and the band do, by calling ClingCommunicatorService's jres* callbacks.
package band;

import com.tortavia.clingsdk.bleservice.ClingBleControl;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_DOWNSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DAY_TOTAL;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_ENTRY_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library reaches the service the app bound (SessionState.communicatorService). Its wire format
 * is its own, not the real one: a command goes out as one 22-byte packet on Tx0 (char id FFD1, then
 * a sequence number), file and firmware data as 20-byte chunks on Tx2 (FFD3), one packet in flight
 * at a time (the next once jresPacketSentConfirmed); the band acts on a command when its packet
 * arrives (Band hands it over). The band's own messages come back as notifications on Rx0 (0x40,
 * sequence number) and reach the library through cwsQueuePacket. Weather setters fill the library's
 * table, the send call transmits it; reminders, pills and other settings go out at once.
 * Commands given while the library is stopped (before cwsInit, after cwsDeinit) are dropped.
 */
@Implements(value = ClingBleControl.class, isInAndroidSdk = false)
public class ShadowClingBleControl {
    // the band
    public static PERIPHERAL_DEVICE_INFO_CONTEXT info;
    public static int bindingState;   // 5 not authorized, 4 authorizing, 3 authorized
    public static long boundUser;     // -1 while unbound
    public static int registrationState;
    public static int firmwareState;  // UPDATE_FIRMWARE_STATE
    /** What the band holds: config, profile, language, reminders, pills, weather, face<slot>, ... */
    public static final Map<String, Object> settings = new HashMap<>();
    /** Names of the commands the band got, in order. */
    public static final List<String> received = new ArrayList<>();
    /** The smart notifications on show: "type/count/title/content". */
    public static final List<String> notices = new ArrayList<>();
    /** Minutes the band recorded (today's totals come from them), and those not yet synced. */
    private static final List<PERIPHERAL_STREAMING_DATA> log = new ArrayList<>();
    private static final List<PERIPHERAL_STREAMING_DATA> unsynced = new ArrayList<>();

    // the library
    private static boolean running;
    private static int sequence;
    private static final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
    private static final Map<Integer, Object[]> pending = new HashMap<>(); // sequence -> {name, action}
    private static final TreeMap<Integer, Object> reminderTable = new TreeMap<>();
    private static final TreeMap<Integer, Object> pillTable = new TreeMap<>();
    private static final TreeMap<Integer, Object> weatherTable = new TreeMap<>();
    private static byte[] image; // the file or firmware in transfer
    private static int imageSize, imageSent, imageArrived, imageSlot;
    private static boolean imageIsFirmware;
    private static int lives; // a band reset ends what the band was still to do
    // the binding code's key, which the band shares with DeviceCodeCipher
    private static final byte[] KEY = "YOUR_16_BYTE_KEY".getBytes(StandardCharsets.US_ASCII);

    static {
        reset();
    }

    /** An unbound band with cling id ...ABCD, firmware 1.200 and 80 % battery; the library stopped. */
    public static synchronized void reset() {
        lives++;
        info = new PERIPHERAL_DEVICE_INFO_CONTEXT();
        info.clingId = "5A01ABCD";
        info.softwareVersion = "1.200";
        info.touchVersion = info.radioVersion = "1.0";
        info.modelNumber = "HL017";
        info.batteryLevel = 80;
        bindingState = 5;
        boundUser = -1;
        registrationState = firmwareState = 0;
        for (Collection<?> c : List.of(received, notices, log, unsynced, outbox)) {
            c.clear();
        }
        for (Map<?, ?> m : List.of(settings, pending, reminderTable, pillTable, weatherTable)) {
            m.clear();
        }
        running = false;
        image = null;
    }

    /** Minutes the band records (each record is `entries` minutes from epoch on), synced at the next sync. */
    public static synchronized void record(PERIPHERAL_STREAMING_DATA... minutes) {
        for (PERIPHERAL_STREAMING_DATA m : minutes) {
            log.add(copy(m));
            unsynced.add(copy(m));
        }
    }

    // ---- what the band sends on its own: the wearer pressed or took something ----

    public static void findPhone() { bandSends(() -> service().jresReceiveFindPhoneMsg()); }

    public static void sos() { bandSends(() -> service().jresReceivedSosMsg()); }

    public static void rejectCall() { bandSends(() -> service().jresReceivedRejectCallMsg()); }

    /** The wearer runs with the phone's GPS: the run's id (its start), the sport type, 1 at its end. */
    public static void paceRun(long paceId, int sportType, int endFlag) {
        byte[] msg = { (byte) (paceId >> 24), (byte) (paceId >> 16), (byte) (paceId >> 8), (byte) paceId, (byte) sportType, (byte) endFlag };
        bandSends(() -> service().jresReceivePaceRunningMsg(msg, msg.length));
    }

    /** The wearer confirmed the pill reminder the band holds under localId. */
    public static void takePill(int localId) {
        PERIPHERAL_STREAMING_PILL_DATA data = new PERIPHERAL_STREAMING_PILL_DATA();
        data.pillData = new PERIPHERAL_STREAMING_PILL_ENTRY_DATA[] { new PERIPHERAL_STREAMING_PILL_ENTRY_DATA() };
        data.pillData[0].reminderId = localId;
        data.pillData[0].timestamp = DateUtil.currentTimeSeconds();
        data.nSize = 1;
        bandSends(() -> service().jresReceivedPillStreamingData(data));
    }

    private static synchronized void bandSends(Runnable action) {
        int seq = ++sequence & 0xFF;
        pending.put(seq, new Object[] { "event", action });
        byte[] value = new byte[20];
        value[0] = 0x40;
        value[1] = (byte) seq;
        Band.notify(0, value);
    }

    // ---- the link: packets out, packets in ----

    private static ClingCommunicatorService service() {
        return SessionState.getInstance().communicatorService;
    }

    /** Queues a command; the band runs onArrival when its packet arrives. */
    private static synchronized void send(String name, Runnable onArrival) {
        if (!running) {
            return;
        }
        int seq = ++sequence & 0xFF;
        pending.put(seq, new Object[] { name, onArrival });
        byte[] packet = new byte[22];
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xD1;
        packet[2] = (byte) seq;
        outbox.add(packet);
        pump();
    }

    /** Hands the service the next packet once the one before has gone out. */
    static synchronized void pump() {
        while (running && !outbox.isEmpty() && service() != null && service().jresPacketSentConfirmed()) {
            byte[] packet = outbox.poll();
            service().jresSendPacket(packet, packet.length);
        }
    }

    /** A Tx write reached the band: [tx index, 20 bytes]. */
    static void receive(byte[] packet) {
        if (packet[0] == 2) {
            chunkArrived();
        } else {
            run(packet[1], true);
        }
    }

    private static void run(byte seq, boolean command) {
        Object[] action;
        synchronized (ShadowClingBleControl.class) {
            action = pending.remove(seq & 0xFF);
        }
        if (action != null) {
            if (command) {
                received.add((String) action[0]);
            }
            ((Runnable) action[1]).run();
        }
    }

    /** [0xFF, Rx tag, value...]: the band's own messages start 0x40 on Rx0 (tag 0xE1). */
    @Implementation
    protected void cwsQueuePacket(byte[] packet, int len) {
        if (len > 3 && packet[1] == (byte) 0xE1 && packet[2] == 0x40) {
            run(packet[3], false);
        }
    }

    // ---- library life ----

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void cwsInit() { running = true; }

    @Implementation
    protected void cwsDeinit() {
        synchronized (ShadowClingBleControl.class) {
            running = false;
            outbox.clear();
            image = null;
        }
    }

    @Implementation protected void cwsEnableLog(int level) { }

    @Implementation protected void cwsSetMtuSize(int mtuSize) { }

    @Implementation protected void cwsActivityUpdateSemaphorePost() { }

    @Implementation protected void cwsFormatMinuteData(byte[] param) { }

    @Implementation protected String cwsGetProtocolName(int id) { return "pid" + id; }

    @Implementation protected String cwsGetSystemCmdName(int id) { return "cmd" + id; }

    // ---- connection, device info, binding ----

    /** The band reports itself and its binding; a bound band then syncs. */
    @Implementation
    protected void cwsPeripheralConnect() {
        send("connect", () -> {
            reportInfo();
            service().jresBindingStateChanged();
            if (bindingState == 3) {
                sync();
            }
        });
    }

    @Implementation protected void cwsPeripheralDisconnect() { send("disconnect", () -> { }); }

    /** While the band reports minute files, a bound band goes on syncing. */
    @Implementation
    protected void cwsLoadDeviceInfo() {
        send("loadInfo", () -> {
            boolean more = !unsynced.isEmpty();
            reportInfo();
            if (bindingState == 3 && more) {
                sync();
            }
        });
    }

    private static void reportInfo() {
        info.minuteFileNum = unsynced.isEmpty() ? 0 : 1;
        service().jresDeviceInfoAvailable();
    }

    @Implementation protected void cwsGetDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT context) { context.setDevInfo(info); }

    @Implementation protected int cwsGetBindingState() { return bindingState; }

    @Implementation protected long cwsGetBondAccountUserID() { return boundUser; }

    @Implementation protected int cwsGgetRegisterationState() { return registrationState; }

    /** The band hands over its id, its token (two AES blocks, hex) and its firmware version. */
    @Implementation
    protected int cwsStartBinding(PERIPHERAL_STREAMING_DATA streamingData) {
        send("startBinding", () -> {
            bindingState = 4;
            registrationState = 5;
            PERIPHERAL_ACCOUNT_BINDING_DATA data = new PERIPHERAL_ACCOUNT_BINDING_DATA();
            data.deviceID = info.clingId;
            data.token = hex(aes(Cipher.ENCRYPT_MODE, "NoPadding", ("TOKEN-" + info.clingId + "-A").getBytes()))
                    + "," + hex(aes(Cipher.ENCRYPT_MODE, "NoPadding", ("TOKEN-" + info.clingId + "-B").getBytes()));
            data.version = info.softwareVersion;
            service().jresSendBindingInfo(data);
        });
        return 0;
    }

    @Implementation
    protected int cwsStartBindingWithUserId(int userId) {
        send("startBinding", () -> bound(userId));
        return 0;
    }

    /**
     * The binding code ends in the account's id, AES-encrypted: "<device code>,<hex of "id,">". The
     * band takes the code (registration state 11, still authorizing) and reports itself bound
     * 0.3 s later, the time the phone's registration progress has to see it.
     */
    @Implementation
    protected int cwsFinishBinding(String code) {
        send("finishBinding", () -> {
            String last = code.substring(code.lastIndexOf(',') + 1);
            byte[] bytes = new byte[last.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(last.substring(2 * i, 2 * i + 2), 16);
            }
            long userId = Long.parseLong(new String(aes(Cipher.DECRYPT_MODE, "ISO10126Padding", bytes)).split(",")[0]);
            registrationState = 11;
            int life = lives;
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (ShadowClingBleControl.class) {
                    if (life == lives) {
                        bandSends(() -> bound(userId));
                    }
                }
            }).start();
        });
        return 0;
    }

    private static void bound(long userId) {
        boundUser = userId;
        info.bondUserID = (int) userId;
        bindingState = 3;
        registrationState = 15;
        service().jresBindingCompleted();
    }

    /** 0 once the command is on its way; the band confirms through jresDeregisterDone. */
    @Implementation
    protected int cwsUnbindPeripheral() {
        send("unbind", () -> {
            bindingState = 5;
            boundUser = -1;
            info.bondUserID = 0;
            service().jresDeregisterDone(true);
        });
        return running ? 0 : 1;
    }

    // ---- minute data, today's totals, live values ----

    /** Streams the unsynced minutes, today's totals and the day total, then commits. */
    private static void sync() {
        ClingCommunicatorService service = service();
        if (!unsynced.isEmpty()) {
            PERIPHERAL_STREAMING_DATA[] batch = new PERIPHERAL_STREAMING_DATA[unsynced.size()];
            for (int i = 0; i < batch.length; i++) {
                batch[i] = copy(unsynced.get(i));
            }
            unsynced.clear();
            service.jresActivityUpdateList(batch, batch.length, batch.length, batch.length);
        }
        service.jresDailyActivityInfoAvailable();
        PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT today = today();
        PERIPHERAL_STREAMING_DAY_TOTAL total = new PERIPHERAL_STREAMING_DAY_TOTAL();
        total.epoch = DateUtil.getDayBeginNow();
        total.calories = today.caloriesActive + today.caloriesIdle;
        total.distance = today.distance;
        total.heartRate = today.heartRate;
        total.sleepSeconds = today.sleepLightSeconds + today.sleepSoundSeconds;
        total.steps = today.steps;
        total.skinTemperature = today.skinTempeature / 10.0;
        service.jresActivityDailyUpdated(total);
        service.jresCommitActivities();
    }

    @Implementation
    protected void cwsReloadData() {
        send("reload", () -> {
            if (bindingState == 3) {
                sync();
            }
        });
    }

    /** Sums over the minutes recorded since midnight; heart rate and skin temperature are the latest. */
    private static PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT today() {
        PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT today = new PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT();
        double active = 0, idle = 0, distance = 0;
        for (PERIPHERAL_STREAMING_DATA m : log) {
            int minutes = Math.max(m.entries, 1);
            if (m.epoch + 60L * minutes <= DateUtil.getDayBeginNow()) {
                continue;
            }
            today.steps += (m.walking + m.running) * minutes;
            distance += m.distance * minutes;
            if (m.walking + m.running > 0) {
                active += m.calories * minutes;
            } else {
                idle += m.calories * minutes;
            }
            if (m.sleepState == 3) {
                today.sleepLightSeconds += 60 * minutes;
            } else if (m.sleepState == 2) {
                today.sleepSoundSeconds += 60 * minutes;
            }
            today.heartRate = m.heartRate > 0 ? m.heartRate : today.heartRate;
            today.skinTempeature = m.skinTemperature > 0 ? (int) Math.round(m.skinTemperature * 10) : today.skinTempeature;
        }
        today.caloriesActive = (int) active;
        today.caloriesIdle = (int) idle;
        today.distance = (int) distance;
        return today;
    }

    @Implementation
    protected void cwsGetDailyActivityInfo(PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT context) {
        PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT today = today();
        for (Field f : today.getClass().getFields()) {
            copyField(f, today, context);
        }
    }

    /** Switched on, the band sends today's totals and its latest minute as a live value. */
    private static void stream(boolean on) {
        if (on) {
            service().jresDailyActivityInfoAvailable();
            if (!log.isEmpty()) {
                service().jresActivityUpdated(copy(log.get(log.size() - 1)), true, 1);
            }
        }
    }

    @Implementation protected void cwsEnableStreamingMode(boolean enable) { send("streaming", () -> stream(enable)); }

    @Implementation protected void cwsSetStreamingMode(boolean on) { send("streaming", () -> stream(on)); }

    /**
     * The sleep rule: a minute is asleep when it lies in a run of at least 30 still minutes (no
     * steps, activity below 10, no workout and, when heart rate is used, a rate below 70); the
     * first and last 5 minutes of such a run are light sleep (3), the rest sound sleep (2, which
     * the app counts as deep), every other minute awake (0).
     */
    @Implementation
    protected void cwsSleepAlg(int[] activity, int[] steps, int[] workout, int[] heartRate, boolean heartRateUsed,
            int[] sleepStates, int count) {
        int start = 0;
        for (int i = 0; i <= count; i++) {
            if (i < count && steps[i] == 0 && activity[i] < 10 && workout[i] == 0 && (!heartRateUsed || heartRate[i] < 70)) {
                continue;
            }
            for (int j = start; j < i; j++) {
                sleepStates[j] = (i - start < 30) ? 0 : (j - start < 5 || i - j <= 5) ? 3 : 2;
            }
            if (i < count) {
                sleepStates[i] = 0;
            }
            start = i + 1;
        }
    }

    @Implementation protected void cwsFormatDisk() { send("formatDisk", unsynced::clear); }

    // ---- settings, profile, language, time, notifications: kept as the band got them ----

    private static void keep(String name, Object value) {
        send(name, () -> settings.put(name, value));
    }

    @Implementation protected void cwsConfigureDevice(PERIPHERAL_DEVICE_CONFIG_CONTEXT context) { keep("config", context); }

    @Implementation protected void cwsUpdateUserProfileCfg(PERIPHERAL_USER_PROFILE context) { keep("profile", context); }

    @Implementation protected void cwsUpdateUserProfile(int a, int b, int c) { keep("profile", new int[] { a, b, c }); }

    @Implementation protected void cwsSetLanguageType(int langType) { keep("language", langType); }

    @Implementation protected void cwsSetLanguageTypeDirectly() { send("languageDirectly", () -> { }); }

    @Implementation protected void cwsSetUserProfileDirectly() { send("profileDirectly", () -> { }); }

    @Implementation protected void cwsSetupDevice() { send("setupDevice", () -> { }); }

    @Implementation protected void cwsSetGmtOffset(int gmtOffset) { keep("gmtOffset", gmtOffset); }

    @Implementation protected void cwsSetDstOffset(int dstOffset) { keep("dstOffset", dstOffset); }

    @Implementation protected void cwsSetANCSCapability(boolean enable, short range) { keep("notificationCapability", enable ? range : 0); }

    @Implementation protected void cwsSetSmartNotificationMode(boolean enable) { keep("smartNotification", enable); }

    @Implementation protected void cwsUpdatePhoneCallerInfo(String name, String num) { keep("caller", name + " " + num); }

    @Implementation protected void cwsUpdateSmsInfo(String name, String content) { keep("sms", name + ": " + content); }

    @Implementation
    protected void cwsTrySmartNotification(boolean enable, int id, int type, int state) {
        cwsTrySmartNotificationWithContent(enable, id, type, state, null, null);
    }

    /** id 0 shows a notification of the type, 1 takes it away. */
    @Implementation
    protected void cwsTrySmartNotificationWithContent(boolean enable, int id, int type, int state, String title, String content) {
        send("notice", () -> {
            if (id == 0) {
                notices.add(type + "/" + state + "/" + title + "/" + content);
            } else {
                notices.removeIf(n -> n.startsWith(type + "/"));
            }
        });
    }

    // ---- reminders and pills go out as they are set (the push on link sends none); weather is filled, then sent ----

    @Implementation protected void cwsClearUserReminders() { reminderTable.clear(); reminders(); }

    @Implementation protected void cwsClearNewUserReminders() { reminderTable.clear(); reminders(); }

    // the service sets the whole list from index 0 on: index 0 starts a new list
    @Implementation
    protected void cwsSetUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT context, int index, boolean is12Hour) { setReminder(context, index); }

    @Implementation
    protected void cwsSetNewUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT context, int index, boolean is12Hour) { setReminder(context, index); }

    private static void setReminder(PERIPHERAL_USER_REMINDER_CONTEXT context, int index) {
        if (index == 0) {
            reminderTable.clear();
        }
        reminderTable.put(index, context);
        reminders();
    }

    private static void reminders() { keep("reminders", new ArrayList<>(reminderTable.values())); }

    private static void pills() { keep("pills", new ArrayList<>(pillTable.values())); }

    @Implementation protected void cwsSendUserReminder() { reminders(); }

    @Implementation protected void cwsSendNewUserReminder() { reminders(); }

    @Implementation protected void cwsClearPillReminders() { pillTable.clear(); pills(); }

    @Implementation
    protected void cwsSetPillReminder(PERIPHERAL_PILL_REMINDER_CONTEXT context, int index, boolean is12Hour) { pillTable.put(index, context); pills(); }

    @Implementation protected void cwsSendPillReminder() { pills(); }

    @Implementation protected void cwsUpdateWeatherForecast(PERIPHERAL_WEATHER_DATA context, int num) { weatherTable.put(num, context); }

    @Implementation protected void cwsSendWeather() { keep("weather", new ArrayList<>(weatherTable.values())); }

    // ---- workouts, GPS, blood pressure, other commands ----

    @Implementation protected void cwsSendCommand(int cmd, byte[] data, int len) { keep("command" + cmd, Arrays.copyOf(data, len)); }

    @Implementation protected void cwsSendEmptyCmd(int cmd, boolean isUpdate) { keep("command" + cmd, isUpdate); }

    @Implementation protected void cwsSendWorkoutMsg(int msgType, int msgValue) { keep("workout", new int[] { msgType, msgValue }); }

    @Implementation protected void cwsSendWorkoutGpsStatus(int mode) { keep("gpsStatus", mode); }

    @Implementation
    protected void cwsSendGpsDataInfo(long timestamp, double lat, double lng, double altitude) { keep("gps", new double[] { timestamp, lat, lng, altitude }); }

    @Implementation protected void cwsSetGoGPSDownStreamData(PERIPHERAL_GOGPS_DOWNSTREAMDATA context) { keep("downStream", context); }

    @Implementation protected void cwsSendGoGPSDownStreamData() { send("downStreamDirectly", () -> { }); }

    @Implementation protected void cwsSetGoGPSBloodPressureCalibration(int sbp, int dbp) { keep("bloodPressure", new int[] { sbp, dbp }); }

    @Implementation protected void cwsSendGoGPSBloodPressureCalibration() { send("bloodPressureDirectly", () -> { }); }

    @Implementation protected void cwsSendSimulation(int mode) { keep("simulation", mode); }

    @Implementation protected void cwsSendFinanceCommand(byte[] data, int len) { keep("finance", Arrays.copyOf(data, len)); }

    // ---- firmware and file transfers: 20-byte chunks on Tx2, progress as they arrive ----

    /** The image's first line is its version; size leaves out the 2-byte check at its end. */
    @Implementation
    protected int cwsUpdatePeripheralFirmware(byte[] data, int size) {
        if (!running) {
            return 1;
        }
        transfer(data, size, true, 0);
        firmwareState = 4;
        sendChunks();
        return 0;
    }

    /** Resuming: the same image goes on from where it stopped once setFirmwareUpgradeState(1) comes. */
    @Implementation
    protected int cwsSetFirmwareParams(byte[] param, int size) {
        int done = (image != null && imageIsFirmware && imageSize == size) ? imageArrived : 0;
        transfer(param, size, true, 0);
        imageSent = imageArrived = done;
        return 0;
    }

    @Implementation protected int cwsGetFirmwareUpgradeState() { return firmwareState; }

    /** 1 goes on sending the image, 6 (load file list) makes the band take an image fully sent. */
    @Implementation
    protected void cwsSetFirmwareUpgradeState(int state) {
        firmwareState = state;
        if (state == 1) {
            sendChunks();
        } else if (state == 6 && image != null && imageArrived >= imageSize) {
            chunkArrived();
        }
    }

    /** option is the clock-face slot the file goes to. */
    @Implementation
    protected int updateFileDownloadParams(String url, String serverCaChain, byte[] payload, int payloadSize, int option) {
        if (!running) {
            return 1;
        }
        transfer(payload, payloadSize, false, option);
        sendChunks();
        return 0;
    }

    private static synchronized void transfer(byte[] data, int size, boolean firmware, int slot) {
        image = Arrays.copyOf(data, size);
        imageSize = size;
        imageSent = imageArrived = 0;
        imageIsFirmware = firmware;
        imageSlot = slot;
    }

    private static synchronized void sendChunks() {
        for (; running && image != null && imageSent < imageSize; imageSent += 20) {
            byte[] packet = new byte[22];
            packet[0] = (byte) 0xFF;
            packet[1] = (byte) 0xD3;
            System.arraycopy(image, imageSent, packet, 2, Math.min(20, imageSize - imageSent));
            outbox.add(packet);
        }
        pump();
    }

    private static void chunkArrived() {
        if (image == null) {
            return;
        }
        imageArrived = Math.min(imageArrived + 20, imageSize);
        double progress = (double) imageArrived / imageSize;
        if (imageIsFirmware) {
            service().jresFirmwareUpdateProgress(progress);
        } else {
            service().jresFileDownloadProgress(progress);
        }
        if (imageArrived < imageSize) {
            return;
        }
        byte[] done = image;
        image = null;
        if (imageIsFirmware) {
            info.softwareVersion = new String(done, StandardCharsets.US_ASCII).split("\n")[0];
            firmwareState = 9;
            service().jresFirmwareUpdateCompleted();
        } else {
            settings.put("face" + imageSlot, done);
            service().jresFileDownloadCompleted();
        }
    }

    // ---- helpers ----

    private static byte[] aes(int mode, String padding, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/" + padding);
            cipher.init(mode, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static PERIPHERAL_STREAMING_DATA copy(PERIPHERAL_STREAMING_DATA m) {
        PERIPHERAL_STREAMING_DATA c = new PERIPHERAL_STREAMING_DATA();
        for (Field f : m.getClass().getFields()) {
            copyField(f, m, c);
        }
        return c;
    }

    private static void copyField(Field f, Object from, Object to) {
        try {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.set(to, f.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

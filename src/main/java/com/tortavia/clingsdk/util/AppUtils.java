/*
 * Gathers the SDK's static helpers around three pieces of shared state. appContext, set by
 * initContext or prepareContext, must be in place before the file, alert, contact, geocoder and
 * broadcast helpers run; several of them return quietly while it is null. The band type lives in
 * SessionState.mode: setClingDeviceType writes it together with a per-user preference, setClingId
 * restores it from that preference, and every isType gate compares against it, so all gates are
 * false while it is 0. The data hooks read minute rows from ClingDatabase, join them into workout
 * bubbles and day totals, and save the results back. The map getters read parsed JSON without
 * throwing on missing or mistyped values.
 */
package com.tortavia.clingsdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.location.Address;
import android.location.Geocoder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ActivitySummary;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.LocationRecord;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.ScaledValue;
import com.tortavia.clingsdk.model.SportsTypeNames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers of the SDK: map getters for parsed JSON, the application context, the settings of
 * the running build and the gates derived from the device type (SessionState.mode).
 */
public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Prefers the application context over the one passed to initContext; it is null until that
     * has run.
     */
    public static Context appContext;

    // build settings; the standard app (ClingSdkManager type 0) runs with all of them off
    public static boolean sdkEnabled;
    public static boolean sdkDisabled;
    public static boolean useServerBind;
    public static boolean useApiServer;
    public static boolean autoConnectEnabled;
    public static boolean releaseBuild;
    public static boolean saveDisabled;
    public static boolean strictTimeFilter;
    public static boolean isLegacyEnabled;
    public static boolean isSdk;
    public static boolean isCustomSdk;
    public static boolean isEnterpriseSdk;
    // the US edition (no phone-number features); off in the standard app
    public static boolean usEdition;
    // MainActivity asks for notification access at start
    public static boolean notificationCheckEnabled = true;

    // set by the app: debugMode shows its debug rows, appInitialized once HelaApp has started
    public static boolean debugMode;
    public static boolean appInitialized;
    public static ClingDatabase database;

    // app mode, 0 until applyDefaultMode: lite and minimal hide rows of the settings page
    public static final int MODE_FULL = 1, MODE_LITE = 2, MODE_MINIMAL = 3, MODE_GUEST = 4, MODE_DEMO = 5;
    /**
     * Only applyDefaultMode sets it here; while it is 0, every isXxxMode check below is false.
     */
    public static int appMode;

    // feature switches, off in the standard app
    public static boolean cloudMode;
    public static boolean userIdBindingMode;
    public static boolean newReminderProtocol;
    public static boolean disconnectAlarmOn;
    public static boolean diskFormatEnabled;
    public static boolean sleepAlgoDisabled;
    public static boolean uploadThrottleEnabled;
    public static boolean fastPolling;

    // last states reported by the services
    public static int bindState;
    /**
     * Written by setBindState, setCallAlertState and startAlert; nothing in this class reads them.
     */
    public static int callAlertState;

    /**
     * The tables that prepareContext sets up again. register and prepareContext both lock on this
     * list, and register skips a table that is already present by equals.
     */
    public static final List<DbUtilBase> tables = new ArrayList<>();

    // app sport type of each band workout code (index); -1 where the code is no workout
    private static final int[] workoutSports = {-1, 6, 7, 8, 9, 10, 11, 12, 13, 14, 17};

    // ---- map getters: numbers and numeric strings convert, a missing key gives 0 or null ----

    private static Number getNumber(Map<?, ?> map, String key) {
        // A null map reads the same as a missing key.
        Object value = (map != null) ? map.get(key) : null;
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                // Strings are trimmed and parsed as double, so " 12 " gives 12.0 and "1e3" gives
                // 1000.0; text that does not parse is treated as missing.
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Integer getInteger(Map<?, ?> map, String key) {
        Number n = getNumber(map, key);
        // Missing or unparseable values give 0, never null. The conversion truncates toward zero:
        // "3.9" gives 3 and "-3.9" gives -3. A Long outside the int range keeps only its low 32
        // bits.
        return (n != null) ? n.intValue() : 0;
    }

    public static int getInt(Map<?, ?> map, String key) {
        return getInteger(map, key);
    }

    public static Integer getIntValue(Map<?, ?> map, String key) {
        return getInteger(map, key);
    }

    /**
     * Numeric strings pass through double, so digits beyond 2^53 are rounded: "9007199254740993"
     * gives 9007199254740992.
     */
    public static Long getLong(Map<?, ?> map, String key) {
        Number n = getNumber(map, key);
        return (n != null) ? n.longValue() : 0L;
    }

    public static long getLongValue(Map<?, ?> map, String key) {
        return getLong(map, key);
    }

    public static Float getFloat(Map<?, ?> map, String key) {
        Number n = getNumber(map, key);
        return (n != null) ? n.floatValue() : 0f;
    }

    public static double getDouble(Map<?, ?> map, String key) {
        Number n = getNumber(map, key);
        return (n != null) ? n.doubleValue() : 0d;
    }

    /**
     * Unlike the numeric getters, a missing key gives null. Any other value is turned into text,
     * so Integer 5 gives "5" and Double 5.0 gives "5.0".
     */
    public static String getString(Map<?, ?> map, String key) {
        Object value = (map != null) ? map.get(key) : null;
        return (value != null) ? String.valueOf(value) : null;
    }

    public static String getStringValue(Map<?, ?> map, String key) {
        return getString(map, key);
    }

    /**
     * Any Map value is returned as it is, without checking its key or value types; any other value
     * gives null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<?, ?> map, String key) {
        Object value = (map != null) ? map.get(key) : null;
        return (value instanceof Map) ? (Map<String, Object>) value : null;
    }

    public static Map<String, Object> getSubMap(Map<?, ?> map, String key) {
        return getMap(map, key);
    }

    /**
     * Only an ArrayList qualifies, and another List type gives null. Element types are not
     * checked, so a wrong T shows up only where the caller uses an element.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> getList(Map<?, ?> map, String key) {
        Object value = (map != null) ? map.get(key) : null;
        return (value instanceof ArrayList) ? (ArrayList<T>) value : null;
    }

    public static ArrayList<Object> getListValue(Map<?, ?> map, String key) {
        return getList(map, key);
    }

    public static ArrayList<Map<String, Object>> getMapList(Map<?, ?> map, String key) {
        return getList(map, key);
    }

    public static Object getObject(Map<?, ?> map, String key) {
        return (map != null) ? map.get(key) : null;
    }

    // true for Boolean true, a non-zero number or "true"
    public static boolean getBoolean(Map<?, ?> map, String key) {
        Object value = getObject(map, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Numbers and numeric strings count by intValue, so "2" is true and "0.5" is false. Other
        // text must equal "true", ignoring case; a missing key becomes the text "null" and so
        // gives false.
        Number n = getNumber(map, key);
        return (n != null) ? n.intValue() != 0 : "true".equalsIgnoreCase(String.valueOf(value));
    }

    // the callers cast the result to the type they stored
    public static Object convert(Object value) {
        // No conversion happens; the same reference comes back.
        return value;
    }

    // a copy, so that later changes to one list do not show in the other
    public static <T> ArrayList<T> cloneValue(ArrayList<T> list) {
        // Only the list is new; both lists hold the same element objects.
        return (list != null) ? new ArrayList<>(list) : null;
    }

    // ---- context ----

    public static void initContext(Context context) {
        // A null argument leaves the previous context in place.
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    /**
     * This method and getAppContext return the same field.
     */
    public static Context getContext() {
        return appContext;
    }

    public static Context getAppContext() {
        return appContext;
    }

    // ---- phone, files and text helpers ----

    public static boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkAvailable(appContext);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Reading stops at the first call that yields no bytes. The stream is closed afterwards,
        // so the caller cannot reuse it.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    public static String getUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // language and country, such as "zh-CN" or "en-US"
    public static String getSystemLanguage() {
        // A locale without a country gives a trailing dash, such as "en-".
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static boolean isChineseLocale() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    // Chinese of Taiwan, Hong Kong or Macau, or in the traditional script
    public static boolean isTraditionalChinese() {
        Locale locale = Locale.getDefault();
        // The script check also catches "zh-Hant" with no country, while "zh-SG" or a plain "zh"
        // count as simplified.
        return isChineseLocale() && ("TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry())
                || "MO".equals(locale.getCountry()) || "Hant".equals(locale.getScript()));
    }

    public static boolean isSimplifiedChinese() {
        return isChineseLocale() && !isTraditionalChinese();
    }

    // lower-case hex MD5
    public static String hashString(String text) {
        try {
            // getBytes uses the platform's default charset. Each digest byte becomes two hex
            // digits, so the result is always 32 characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encodePassword(String password) {
        return hashString(password);
    }

    public static boolean isValidEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    // the looser form: something@something.something, or a mobile number (the phone sign-up
    // sends one through the same ClingApi.signUp)
    public static boolean isValidEmailFormat(String text) {
        return text != null && text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+|1[3578]\\d{9}");
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    // firmware line asked for in file/updatecling: the model name; null while the model is unknown
    public static String getPlatformType() {
        int type = getCapabilityIndex();
        // Type 17 gives "HL017"; 0, and anything from 20 up, give null.
        return (type > 0 && type < 20) ? getDeviceNameAt(type) : null;
    }

    // picture category: 0 is the profile photo (sent as png), others are posted pictures
    public static String getCategory(int category) {
        return (category == 0) ? "avatar" : "photo";
    }

    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses at quality 100; returns null when compress reports failure.
        return bitmap.compress(format, 100, out) ? out.toByteArray() : null;
    }

    public static void saveFile(String path, byte[] data) throws IOException {
        // Replaces any existing file; the stream is closed even when write throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }

    public static void writeBytesToFile(String filename, byte[] bytes) {
        try {
            saveFile(filename, bytes);
        } catch (IOException e) {
            // Failures are only logged, so callers get no sign that nothing was written.
            Logger.warn(TAG, "writeBytesToFile(%s): %s", filename, e.getMessage());
        }
    }

    // files dir, with a trailing separator
    public static String getAppDataDir() {
        // Needs appContext to be set.
        return appContext.getFilesDir().getAbsolutePath() + File.separator;
    }

    // thumbnails (names starting with ImageThumbnailUtil.thumbnailPrefix) go only with clearThumbnail
    public static void deleteDirectory(File dir, boolean clearThumbnail) {
        // If the path is not a directory or cannot be read, listFiles gives null and nothing
        // happens. The directory passed in is never deleted itself.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectory(file, clearThumbnail);
                // A subdirectory is removed after its contents. If it still holds thumbnails
                // because clearThumbnail is false, the delete fails and the subdirectory stays.
                file.delete();
            } else if (clearThumbnail || !file.getName().startsWith(ImageThumbnailUtil.thumbnailPrefix)) {
                file.delete();
            }
        }
    }

    public static int dipToPx(int dip) {
        // Uses the system display density and adds 0.5 to round: 3 dip at density 1.5 gives 4.5 +
        // 0.5 = 5 px.
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    // the largest centred circle of the bitmap
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The crop is the centred square of the shorter side: a 200 by 100 bitmap gives size 100,
        // starting at x 50 and y 0. Pixels outside the circle stay transparent.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    // dotted versions compared part by part as numbers: "1.194" > "1.2" > "1.0"
    public static int compareVersion(String v1, String v2) {
        // A null version counts as having no parts, and missing parts count as 0, so "1.2" equals
        // "1.2.0" and null equals "0".
        String[] a = (v1 != null) ? v1.split("\\.") : new String[0];
        String[] b = (v2 != null) ? v2.split("\\.") : new String[0];
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = (i < a.length) ? versionPart(a[i]) : 0;
            int y = (i < b.length) ? versionPart(b[i]) : 0;
            if (x != y) {
                return (x < y) ? -1 : 1;
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        // Non-digits are dropped before parsing: "2b3" reads as 23 and "beta" as 0.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // great-circle distance in metres
    public static float calcDistance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The haversine formula on a sphere of radius 6371000 m; one degree of latitude comes out
        // near 111195 m.
        return (float) (6371000d * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)));
    }

    // appends the part of an address when it has text; Chinese addresses take no separator
    public static void appendAddressPart(String part, StringBuilder address) {
        if (!TextUtils.isEmpty(part)) {
            address.append(part);
        }
    }

    /**
     * Heart-rate zone bounds from the maximum rate (220 - age, 226 - age for women, gender 1):
     * 50, 60, 70, 80, 90 and 100 % of it, so five zones from warm-up to maximum.
     */
    public static int[] getHrZones(int age, int gender) {
        // Integer division truncates each bound. Age 30 with gender 0 gives a maximum of 190 and
        // bounds 95, 114, 133, 152, 171 and 190. Gender 1 at age 30 gives 196 and bounds 98, 117,
        // 137, 156, 176 and 196.
        int max = ((gender == 1) ? 226 : 220) - age;
        int[] zones = new int[6];
        for (int i = 0; i < zones.length; i++) {
            zones[i] = max * (50 + i * 10) / 100;
        }
        return zones;
    }

    // a stored time in milliseconds becomes seconds
    public static long normalizeTimestamp(long time) {
        // Any value of more than ten digits is taken as milliseconds: 1500000000000 becomes
        // 1500000000, and 1500000000 is left alone.
        return (time > 9999999999L) ? time / 1000L : time;
    }

    public static String getSportName(int sportType) {
        return SportsTypeNames.getSportsTypeName(sportType);
    }

    // band workout code of an app sport type; 0 when the band has no such workout
    public static int getActivityTypeCode(int sportType) {
        // Index 0 is skipped, so asking for -1 gives 0. With the table above, sport 8 gives 3,
        // sport 17 gives 10 and sport 15 gives 0.
        for (int code = 1; code < workoutSports.length; code++) {
            if (workoutSports[code] == sportType) {
                return code;
            }
        }
        return 0;
    }

    public static String getContactName(String number) {
        if (appContext == null || TextUtils.isEmpty(number)) {
            return null;
        }
        // The number is URL-encoded into the filter URI, and only the first matching contact's
        // display name is returned.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = appContext.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (SecurityException e) {
            // Raised when the contacts permission is missing; the lookup then yields null.
            Logger.warn(TAG, "contacts not readable: %s", e.getMessage());
        }
        return null;
    }

    public static String getAddressFromLocation(float latitude, float longitude) {
        try {
            // Asks for at most one result. It gives null when there is none, on an I/O failure, or
            // for coordinates out of range.
            List<Address> addresses = new Geocoder(appContext).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.warn(TAG, "geocoder: %s", e.getMessage());
        }
        return null;
    }

    // appends a line to the log file in the app's files dir
    public static void writeLog(int level, long timeStamp, String tag, String text) {
        if (appContext == null) {
            return;
        }
        // The file is opened in append mode and closed each time; writeLog(3, 1000, "X", "hi")
        // adds the line "1000 3 X: hi".
        try (FileWriter out = new FileWriter(getAppDataDir() + "cling.log", true)) {
            out.write(timeStamp + " " + level + " " + tag + ": " + text + "\n");
        } catch (IOException e) {
            android.util.Log.w(TAG, "writeLog: " + e.getMessage());
        }
    }

    // ---- alerts and states ----

    // rings the phone (find phone, disconnect alarm) for timeoutMs; 0 plays the sound once
    public static void setAlertTimeout(int timeoutMs) {
        if (appContext == null) {
            return;
        }
        // Uses the default alarm sound; nothing plays if none is set.
        final Ringtone ringtone = RingtoneManager.getRingtone(appContext,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        if (ringtone == null) {
            return;
        }
        ringtone.play();
        if (timeoutMs > 0) {
            // The stop is posted on the main looper; for 0 or a negative timeout no stop is
            // scheduled.
            new Handler(Looper.getMainLooper()).postDelayed(ringtone::stop, timeoutMs);
        }
    }

    public static void startAlert(int state, String text) {
        // The text is only logged; only the state is kept.
        Logger.debug(TAG, "alert %d: %s", state, text);
        setCallAlertState(state);
    }

    public static void setCallAlertState(int state) {
        callAlertState = state;
    }

    public static void setBindState(int state) {
        bindState = state;
    }

    // seconds of the last refresh of the day's data from the band
    public static void setLastRefreshTime(long time) {
        SessionState.getInstance().lastSyncTime = time;
    }

    public static void clearStreamingProgress() {
        SessionState.getInstance().syncState = 0;
    }

    // the chosen band's name, kept while its type is unknown
    public static void setClingDeviceName(String name) {
        SessionState.getInstance().deviceName = name;
    }

    public static boolean isUsEdition() {
        return usEdition;
    }

    public static boolean isNotificationCheckEnabled() {
        return notificationCheckEnabled;
    }

    public static boolean isFullMode() {
        // These checks compare appMode with the constants, so all of them are false before
        // applyDefaultMode.
        return appMode == MODE_FULL;
    }

    public static boolean isLiteMode() {
        return appMode == MODE_LITE;
    }

    public static boolean isMinimalMode() {
        return appMode == MODE_MINIMAL;
    }

    public static boolean isGuestMode() {
        return appMode == MODE_GUEST;
    }

    public static boolean isDemoMode() {
        return appMode == MODE_DEMO;
    }

    public static void applyDefaultMode() {
        appMode = MODE_FULL;
    }

    // ---- data hooks over the SDK's stores ----

    public static void register(DbUtilBase table) {
        synchronized (tables) {
            if (!tables.contains(table)) {
                tables.add(table);
            }
        }
    }

    // the context, and the registered per-user tables set up again for the current user
    public static void prepareContext(Context context) {
        // The context is set before any table's init runs. All inits run under the lock, so a
        // register call on another thread waits until they finish.
        initContext(context);
        synchronized (tables) {
            for (DbUtilBase table : tables) {
                table.init();
            }
        }
    }

    public static void saveClingId(String clingId) {
        ClingSharedPreferenceUtil.getInstance().setClingId(clingId);
    }

    // the signed-in user's band: its cling id is kept, and its type (SessionState.mode) restored
    public static void setClingId(String clingId) {
        saveClingId(clingId);
        // The type is read from the same per-user key that setClingDeviceType writes, and it
        // replaces whatever mode held.
        SessionState.getInstance().mode = ClingSharedPreferenceUtil.getInstance().getInt(deviceTypeKey());
    }

    // the day synced last (its begin, in seconds), apart from the last sync time the menu shows
    public static void saveLastDaySyncTime(long time) {
        // The key carries the user id, so each user keeps a separate value.
        ClingSharedPreferenceUtil.getInstance().putLong(ClingSharedPreferenceUtil.getInstance().appendUserId("cling_last_day_sync_time"), time);
    }

    public static void saveSummary(ActivitySummary summary) {
        ClingDatabase.getInstance().updateSport(summary);
    }

    public static void saveTrailList(ArrayList<LocationRecord> records, boolean uploaded) {
        ClingDatabase.getInstance().saveBleStates(records, uploaded);
    }

    // the bubbles ending in [start, end]; refresh rebuilds today's first
    public static Set<ActivitySummary> loadSummaries(long start, long end, boolean refresh) {
        // Rebuilding first lets the query see today's latest bubbles.
        if (refresh) {
            refreshSportsBubble();
        }
        return ClingDatabase.getInstance().getSportsInRange(start, end);
    }

    /**
     * The day total of the day holding time: the stored one (which keeps body scale values),
     * raised to the sums of that day's minutes (sport calories those of its active minutes), with
     * its latest blood pressure and the count of its readings, and saved back.
     */
    public static DailyHealthData loadDailyHealth(long time) {
        long day = DateUtil.getDayBeginTime(time);
        ClingDatabase db = ClingDatabase.getInstance();
        // The stored total is the starting point, so values the minutes cannot supply survive the
        // recount.
        DailyHealthData total = db.getDayTotalStrict(day);
        if (total == null) {
            total = new DailyHealthData();
            total.beginTime = day;
        }
        int walk = 0, run = 0, distance = 0, sleep = 0, hrSum = 0, hrCount = 0, bpCount = 0;
        double calories = 0;
        // The window is the whole day, inclusive: 86399 s after the day's begin is its last
        // second.
        for (MinuteData md : db.getMinuteDataRange(day, day + 86399, false)) {
            walk += md.walkSteps;
            run += md.runSteps;
            distance += md.distance;
            sleep += md.sleepSeconds;
            calories += md.calories;
            // Minutes without a heart-rate reading are left out of the average: 70, 0 and 73
            // average to 143 / 2 = 71.
            if (md.heartRate > 0) {
                hrSum += md.heartRate;
                hrCount++;
            }
            if (md.bloodPressureHigh > 0 && md.bloodPressureLow > 0) {
                bpCount++;
                // the day's latest reading, as the health analysis shows it
                if (md.timestamp >= total.bpTime) {
                    // total.bpTime starts at the stored value, or at 0 for a new total. An older
                    // reading therefore never replaces a stored later one, and among equal
                    // timestamps the last one in the list wins.
                    total.bpHigh = md.bloodPressureHigh;
                    total.bpLow = md.bloodPressureLow;
                    total.bpTime = md.timestamp;
                }
            }
        }
        // Each total can only rise: stored steps of 5000 against minute sums of 3000 walking plus
        // 2500 running become 5500, but a stored 6000 stays.
        total.wstepTotal = Math.max(total.wstepTotal, walk);
        total.rstepTotal = Math.max(total.rstepTotal, run);
        total.stepTotal = Math.max(total.stepTotal, walk + run);
        total.distanceTotal = Math.max(total.distanceTotal, distance);
        total.sleepTotal = Math.max(total.sleepTotal, sleep);
        total.caloriesTotal = Math.max(total.caloriesTotal, calories);
        total.bpCount = Math.max(total.bpCount, bpCount);
        total.caloriesSport = Math.max(total.caloriesSport, db.getCaloriesSumActive(day, day + 86399));
        // A stored heart rate is kept; the minute average fills it only while it is 0.
        if (total.heartRate == 0 && hrCount > 0) {
            total.heartRate = hrSum / hrCount;
        }
        ArrayList<DailyHealthData> list = new ArrayList<>();
        list.add(total);
        // The total is saved even when the day has no minutes, as a one-element list.
        db.saveDayTotals(list);
        return total;
    }

    /**
     * Rebuilds today's workout bubbles from the minutes the band tagged with a workout code (a gap
     * of up to 300 s joins two runs of one workout), then today's day total.
     */
    public static void refreshSportsBubble() {
        long day = DateUtil.getDayBeginNow();
        ActivitySummary bubble = null;
        // Minutes are joined in the order the database returns them.
        for (MinuteData md : ClingDatabase.getInstance().getMinuteDataRange(day, DateUtil.currentTimeSeconds(), false)) {
            // Codes outside 1 to 10, and codes mapped to -1, are skipped.
            int sport = (md.activityType > 0 && md.activityType < workoutSports.length) ? workoutSports[md.activityType] : -1;
            if (sport < 0) {
                continue;
            }
            // The gap is measured from the bubble's end. Minutes at 0 and 60 of one workout make a
            // bubble ending at 119; a minute at 419 (gap 300) joins it, while one at 420 (gap 301)
            // starts a new bubble. A different workout always starts a new bubble.
            if (bubble == null || bubble.sportType != sport || md.timestamp - bubble.endTime > 300) {
                saveSummary(bubble);
                bubble = new ActivitySummary();
                bubble.startTime = md.timestamp;
                bubble.sportType = sport;
            }
            // A minute covers 60 s, so the end is its start plus 59.
            bubble.endTime = md.timestamp + 59;
            bubble.totalWSteps += md.walkSteps;
            bubble.totalRSteps += md.runSteps;
            bubble.totalSteps += md.walkSteps + md.runSteps;
            bubble.totalCalories += md.calories;
            bubble.totalDistance += md.distance;
        }
        // The last open bubble is saved after the loop, and then the day total is rebuilt from the
        // same minutes.
        saveSummary(bubble);
        loadDailyHealth(day);
    }

    /**
     * Running stride in cm (value) and step rate a minute (scale) from the running minutes of the
     * latest phone-GPS pace run (trail type 1000); null without one.
     */
    public static ScaledValue getPaceStride() {
        ClingDatabase db = ClingDatabase.getInstance();
        ActivitySummary trail = db.getLatestTrailOfType(1000);
        ArrayList<MinuteData> minutes = (trail != null) ? db.getRunningMinutes(trail.startTime, trail.endTime) : null;
        if (minutes == null) {
            return null;
        }
        float metres = 0;
        int steps = 0;
        for (MinuteData md : minutes) {
            metres += db.getPaceOfMinute(md.timestamp);
            steps += md.runSteps;
        }
        // This check also covers an empty list, so the division by minutes.size() below never sees
        // 0.
        if (metres <= 0 || steps <= 0) {
            return null;
        }
        ScaledValue sv = new ScaledValue();
        // Example: 3 minutes with 600 m and 480 steps give 600 * 100 / 480 = 125 cm and 480 / 3 =
        // 160 steps a minute; the step rate uses integer division.
        sv.value = metres * 100 / steps;
        sv.scale = steps / minutes.size();
        return sv;
    }

    // new minute data changed the day total
    public static void broadcastDataUpdated() {
        // Nothing is sent before initContext has run.
        if (appContext != null) {
            appContext.sendBroadcast(new Intent(ClingCommunicatorService.ACTION_CLING_DAY_TOTAL_UPDATE));
        }
    }

    // the new profile goes to the band when the communicator service is bound
    public static void onProfileUpdated() {
        // Without a bound service the profile is not pushed from here.
        ClingCommunicatorService service = SessionState.getInstance().communicatorService;
        if (service != null) {
            service.updateUserProfile();
        }
    }

    public static void onUserProfileUpdated() {
        onProfileUpdated();
    }

    // ---- feature switches ----

    public static boolean isCloudMode() {
        return cloudMode;
    }

    public static boolean isUserIdBindingMode() {
        return userIdBindingMode;
    }

    public static boolean isNewReminderProtocol() {
        return newReminderProtocol;
    }

    public static boolean isDisconnectAlarmOn() {
        return disconnectAlarmOn;
    }

    public static boolean isDiskFormatEnabled() {
        return diskFormatEnabled;
    }

    public static boolean isSleepAlgoDisabled() {
        return sleepAlgoDisabled;
    }

    public static boolean isUploadThrottleEnabled() {
        return uploadThrottleEnabled;
    }

    public static boolean isFastPolling() {
        return fastPolling;
    }

    // ---- device type (SessionState.mode, 0 until chosen) and its gates ----
    // 10 GoGPS band, 17 Hela band, 16 heart-rate monitor; CapabilityMatrix gives 1..19 their slots.
    // Families: A 17, B 18, C 19 (no heart-rate sensor), D 9, GoGPS 10.

    public static int getCapabilityIndex() {
        // 0 until a type is chosen, and every type gate is false while it is.
        return SessionState.getInstance().mode;
    }

    /**
     * True when the current type equals any of the given ones; with none given it is false.
     */
    private static boolean isType(int... types) {
        int type = getCapabilityIndex();
        for (int t : types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers by capability slot from CapabilityMatrix rather than by comparing the type directly.
     */
    private static boolean hasCapability(int slot) {
        return CapabilityMatrix.getInstance().isSupported(slot);
    }

    public static boolean isGoGpsFamily() {
        return isType(10);
    }

    public static boolean isFamilyA() {
        return isType(17);
    }

    public static boolean isFamilyB() {
        return isType(18);
    }

    public static boolean isFamilyC() {
        return isType(19);
    }

    public static boolean isFamilyD() {
        return isType(9);
    }

    public static boolean isBandTwo() {
        return isType(2);
    }

    public static boolean isBandEight() {
        return isType(8);
    }

    // heart rate but no temperature sensor, outside the GPS families
    public static boolean isTempHiddenDevice() {
        // Types 7 and 8; isNoSkinTempDevice below adds type 11.
        return isType(7, 8);
    }

    public static boolean isTempHiddenBasicDevice() {
        return isType(11);
    }

    public static boolean isNoSkinTempDevice() {
        return isTempHiddenDevice() || isTempHiddenBasicDevice();
    }

    // blood-pressure models: MemberDetail keeps their 0x400 page
    public static boolean isCalmAlarmDevice() {
        return isGoGpsFamily();
    }

    public static boolean isCalmAlarmLiteDevice() {
        return isFamilyD();
    }

    public static boolean isCalmAlarmBasicDevice() {
        return isFamilyA();
    }

    // no heart-rate or temperature sensor
    public static boolean isReducedHibDevice() {
        return isType(5);
    }

    // the connection-only tag
    public static boolean isMinimalHibDevice() {
        return isType(6);
    }

    // the VOC page (0x80)
    public static boolean supportsExtraPage() {
        return hasCapability(15);
    }

    // the UV page (0x40)
    public static boolean supportsGeneralPage() {
        return hasCapability(14);
    }

    // no heart-rate sensor: MemberDetail hides the 0x8 page
    public static boolean isLegacyDevice() {
        return isFamilyB();
    }

    public static boolean isLegacyStaticDevice() {
        return isFamilyC();
    }

    // ScoreCalculator: the new limits from firmware 1.11, from firmware 1.282, or always
    public static boolean isFirmwareGatedModel() {
        // Types 9 to 11 here, and 2 to 4 for the late gate; needsFirmwareFix uses the second set.
        return isType(9, 10, 11);
    }

    public static boolean isLateFirmwareGatedModel() {
        return isType(2, 3, 4);
    }

    public static boolean isNewFormulaModel() {
        return isFamilyA();
    }

    public static boolean isNewFormulaModelVariant() {
        return isFamilyB();
    }

    public static boolean isNewFormulaModelRevision() {
        return isFamilyC();
    }

    // the firmware line with the 1.298 and 1.299 releases
    public static boolean needsFirmwareFix() {
        return isLateFirmwareGatedModel();
    }

    // clock-face models, which take files at high connection priority
    public static boolean needsFileReload() {
        // Types 10 and 17; the screen-light, touch-panel and resumable-upgrade checks below return
        // the same answer.
        return isGoGpsFamily() || isFamilyA();
    }

    // the GPS families may raise the BLE connection priority
    public static boolean supportsPriorityRequest() {
        return isFamilyA();
    }

    public static boolean supportsPriorityUpdate() {
        return isGoGpsFamily();
    }

    public static boolean allowsPriorityChange() {
        return isFamilyB();
    }

    public static boolean allowsPriorityRequest() {
        return isFamilyC();
    }

    public static boolean prefersHighPriority() {
        return isFamilyD();
    }

    // family C's sensor sits on the wrist
    public static boolean useWristTemperature() {
        return isFamilyC();
    }

    public static boolean supportsVocAndAlcohol() {
        return hasCapability(15);
    }

    public static boolean isCallerInfoSupported() {
        return hasCapability(3);
    }

    // texts on the band need its language switch
    public static boolean isSmartContentEnabled() {
        return hasCapability(4);
    }

    public static boolean isProfileSyncEnabled() {
        return hasCapability(2);
    }

    // ---- the app's band: its type, chosen on the connect page and kept per user ----
    // Model names of the types: basic 1 (two pages), band 2 (seven pages, with UV), 3 (six pages)
    // and 8, VOC 4, lite 5 and 6, GoGPS 10 (GPS of its own), 9 (the phone's GPS), aura 17, trail
    // bands B 18 and C 19. No type is an NFC, pay or pace band, or a lemon2.

    private static String deviceTypeKey() {
        // The user id is part of the key, so each user keeps their own band type.
        return ClingSharedPreferenceUtil.getInstance().appendUserId("cling_device_type");
    }

    public static void setClingDeviceType(int type) {
        // Session and preference change together, so a later setClingId restores this value.
        SessionState.getInstance().mode = type;
        ClingSharedPreferenceUtil.getInstance().putInt(deviceTypeKey(), type);
    }

    public static int getClingDeviceType() {
        return getCapabilityIndex();
    }

    public static boolean isAuraDevice() {
        return isFamilyA();
    }

    public static boolean isGoGpsDevice() {
        return isGoGpsFamily();
    }

    public static boolean isBasicModel() {
        return isType(1);
    }

    public static boolean isBandModel() {
        // Types 2, 3 and 8.
        return isType(2, 3, 8);
    }

    public static boolean isSevenPageModel() {
        return isType(2);
    }

    public static boolean isSixPageModel() {
        return isType(3);
    }

    public static boolean isDeviceTypeLite() {
        // Types 5 and 6.
        return isReducedHibDevice() || isMinimalHibDevice();
    }

    public static boolean isTrailDevice() {
        // Types 18 and 19, the same pair as isLegacyFirmwareModel.
        return isFamilyB() || isFamilyC();
    }

    // GPS workouts: GoGPS with its own GPS or the phone's
    public static boolean isTrainingDevice() {
        // Types 10 and 9.
        return isGoGpsFamily() || isFamilyD();
    }

    public static boolean isSingleHrIntervalDevice() {
        return isGoGpsFamily();
    }

    public static boolean isLegacyFirmwareModel() {
        return isLegacyDevice() || isLegacyStaticDevice();
    }

    /**
     * This and the next three checks answer false for every type.
     */
    public static boolean isNfcModel() {
        return false;
    }

    public static boolean isPayBandModel() {
        return false;
    }

    public static boolean isPaceModel() {
        return false;
    }

    public static boolean isLemon2Device() {
        return false;
    }

    // the pages MemberDetail.capabilityMask hides: heart rate (0x8) and UV (0x40)
    public static boolean isNoHrDevice() {
        // Types 5, 6, 18 and 19.
        return isReducedHibDevice() || isMinimalHibDevice() || isLegacyDevice() || isLegacyStaticDevice();
    }

    public static boolean isNoUvDevice() {
        // The negation of capability slot 14.
        return !supportsGeneralPage();
    }

    // no text on the band's screen, so no weather or PM2.5 page
    public static boolean isNoWeatherDevice() {
        return !isSmartContentEnabled();
    }

    // the clock-face models have a touch screen that can be kept lit and files that resume
    public static boolean isKeepScreenLightSupported() {
        return needsFileReload();
    }

    public static boolean hasTouchPanel() {
        return needsFileReload();
    }

    public static boolean supportsResumableUpgrade() {
        return needsFileReload();
    }

    // lite bands have no screen to light on a wrist flip
    public static boolean isFlipGestureDisabled() {
        return isDeviceTypeLite();
    }

    public static boolean isWeekdaySelectionSupported() {
        // Follows the protocol switch, not the band type.
        return isNewReminderProtocol();
    }

    // ---- device names: "<model> <last 4 of the cling id>", model "HL" and the 3-digit type ----

    public static String getDeviceNameAt(int type) {
        // Locale.US keeps ASCII digits under any default locale: type 7 gives "HL007" and 123
        // gives "HL123".
        return String.format(Locale.US, "HL%03d", type);
    }

    // the model name, or the "HL" shared by all models while the type is unknown
    public static String getDeviceNamePrefix() {
        int type = getCapabilityIndex();
        return (type > 0 && type < 20) ? getDeviceNameAt(type) : "HL";
    }

    public static String getDevicePrefix() {
        return getDeviceNamePrefix();
    }

    // the type itself; 20 (any model) while unknown; 21 (any name) for the heart-rate monitor
    public static int getNameMatchMode() {
        int type = getCapabilityIndex();
        // This test comes before the range test: 16 gives 21, 5 gives 5, and 0 or 25 give 20.
        if (type == 16) {
            return 21;
        }
        return (type > 0 && type < 20) ? type : 20;
    }

    public static String getDeviceNameFromClingId(String clingId) {
        if (clingId == null || clingId.length() < 4) {
            return null;
        }
        // With type 17, the id "XYZ12345" gives "HL017 2345"; with no type chosen it gives "HL
        // 2345". Ids shorter than four characters give null.
        return getDeviceNamePrefix() + " " + clingId.substring(clingId.length() - 4);
    }

    public static String getDeviceName(String clingId) {
        return getDeviceNameFromClingId(clingId);
    }
}

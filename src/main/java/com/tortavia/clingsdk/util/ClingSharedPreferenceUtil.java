/*
 * Stores the SDK's app and device settings in one private SharedPreferences file named "cling",
 * through a lazily created singleton. Keys are built from fixed strings. Many are scoped to the
 * current user, either by getUserScopedKey ("key_<userId>") or by appendUserId ("key<userId>");
 * some are scoped to the connected device name, or its last four characters, read from
 * SessionState. The static preferences handle is opened once an application Context is available.
 * Most accessors check it for null, so reads fall back to defaults and writes are dropped while it
 * is missing. Reminders, login pairs, BLE addresses and content maps are packed into strings,
 * string sets or JSON, and the matching getters unpack them.
 */
package com.tortavia.clingsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

// access utility functions for <code>SharedPreference</code>
public class ClingSharedPreferenceUtil
{
    /**
     * Shared by all instances and static methods. It stays null until ensurePreferences finds a
     * Context, so the accessors guard each use and return defaults while it is null.
     */
    private static SharedPreferences preferences;

    /**
     * Tag enabled for Logger in the constructor and used for every debug line here.
     */
    private static String             TAG = "ClingSharedPreferenceUtil";

    /**
     * Created lazily by getInstance; the private constructor makes that the only way to obtain an
     * instance.
     */
    private static ClingSharedPreferenceUtil instance;

    /**
     * If no Context exists yet, preferences stays null here and later getInstance calls try again
     * to open it.
     */
    private ClingSharedPreferenceUtil()
    {
        Logger.enableTag(TAG);
        ensurePreferences();
    }


    /**
     * Calls ensurePreferences before the null check, so preferences that were missing when the
     * singleton was first built are still opened on a later call once a Context exists.
     * Synchronized on the class, so concurrent first calls create a single instance.
     */
    synchronized public static ClingSharedPreferenceUtil getInstance()
    {
        ensurePreferences();

        if (instance == null)
        {
            instance = new ClingSharedPreferenceUtil();
        }

        return instance;
    }


    /**
     * Opens the file only while the handle is null. If AppUtils.getContext returns null,
     * preferences stays null and the next call tries again.
     */
    synchronized private static void ensurePreferences()
    {
        if (preferences == null)
        {
            final Context context = AppUtils.getContext();

            if (context != null)
            {
                // MODE_PRIVATE keeps the "cling" file readable only by this app.
                preferences = context.getSharedPreferences("cling", Context.MODE_PRIVATE);
            }
        }
    }


    /**
     * Builds the per-user key for the last upload timestamp, e.g. "lastUploadTime_42" for user 42,
     * or "lastUploadTime_0" before member info is cached.
     */
    private String getLastUploadTimeKey()
    {
        String              strKey     = "lastUploadTime";
        String       strUidUserKey;

        strUidUserKey = getUserScopedKey(strKey);

        return strUidUserKey;
    }


    /**
     * Scopes the disconnect counter to the connected device by plain concatenation. A device name
     * "CL1" gives "cling_disconnect_count_keyCL1"; a null name adds the text "null".
     */
    private String getDisconnectCountKey()
    {
        final String   strKey     = "cling_disconnect_count_key";
        final SessionState session = SessionState.getInstance();

        return strKey + session.deviceName;
    }


    /**
     * Appends an underscore and the cached member's userId, using 0 when no member detail is
     * cached; Locale.US keeps the digits ASCII whatever the device locale. These keys differ from
     * appendUserId's, which adds no underscore and falls back to a stored id.
     */
    private String getUserScopedKey(String aKey)
    {
        final MemberDetail memberDetail = SessionState.getInstance().getCachedInfo();
        int userId = (memberDetail != null) ? memberDetail.userId : 0;

        return String.format(Locale.US, "%s_%d", aKey, userId);
    }


    /**
     * Rebuilds a reminder from comma-separated "label:value" fields, going by each field's
     * position rather than its label: 0 hour, 1 minute, 2 name, 3 repeat-daily flag, 4 o'clock
     * flag. Fields after the fifth are ignored. For "h:7,m:30,n:Walk,r:true,o:false" it yields 7,
     * 30, "Walk", true, false.
     */
    private PERIPHERAL_USER_REMINDER_CONTEXT parseReminder(String strRep)
    {
        final PERIPHERAL_USER_REMINDER_CONTEXT retVal = new PERIPHERAL_USER_REMINDER_CONTEXT();
        final String[] splits = strRep.split(",") ;

        // Fewer than five fields, or any field without a colon, makes the whole entry unreadable
        // and returns null; getReminders then skips it.
        if(splits.length < 5)
            return null;

        for(int index = 0; index < splits.length; ++index)
        {
            // Only the text between the first and second colon is kept as the value. A value
            // containing ':' is cut short, and a comma inside the name shifts every later field by
            // one.
            final String[] tokenPair = splits[index].split(":");

            if(tokenPair.length < 2)
            {
                return null;
            }

            switch(index)
            {
                case 0:
                    // Integer.valueOf throws NumberFormatException for non-numeric text. Nothing
                    // here catches it, so it also propagates out of getReminders.
                    retVal.hour = Integer.valueOf(tokenPair[1]);
                    break;

                case 1:
                    retVal.minute = Integer.valueOf(tokenPair[1]);
                    break;

                case 2:
                    retVal.name = tokenPair[1];
                    break;

                case 3:
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text reads as false.
                    retVal.bRepeatDaily = Boolean.valueOf(tokenPair[1]);
                    break;

                case 4:
                    retVal.isOclockAlarm = Boolean.valueOf(tokenPair[1]);
                    break;

                default:
                    break;
            }
        }

        return retVal;
    }


    public String getYqlRegion()
    {
        return getString("cling_yql_region_key");
    }

    public void setWeatherAqi( String strAqi )
    {
        putString2("cling_weather_aqi_key", strAqi);
    }

    public String getWeatherAqi()
    {
        return getString("cling_weather_aqi_key");
    }

    public String getWeatherForecast()
    {
        return getString(getWeatherForecastKey());
    }

    /**
     * The key embeds DateUtil.getDayBeginNow, so each day's forecast has its own key, and on a new
     * day the key has no value yet.
     */
    public String getWeatherForecastKey()
    {
        String strKeyTemp = "cling_weather_forecast_key_" + DateUtil.getDayBeginNow();
        return strKeyTemp;
    }

    /**
     * saveWeatherForecast records the day key it wrote under "cling_weather_forecast_key". The
     * forecast counts as current only when that recorded key equals today's: saved on day D and
     * checked on day D+1 gives false.
     */
    public boolean isWeatherForecastCurrent()
    {
        String strKeyNew = getWeatherForecastKey();
        String strKeyOld = getString("cling_weather_forecast_key");
        return (strKeyOld != null && strKeyNew.equals(strKeyOld));
    }

    /**
     * Removes the forecast text stored under the recorded day key. The pointer entry under
     * "cling_weather_forecast_key" itself is left in place.
     */
    public void clearWeatherForecast()
    {
        String strKeyOld = getString("cling_weather_forecast_key");
        if(strKeyOld != null && strKeyOld.length() > 0)
        {
            if(preferences != null)
            {
                preferences.edit().remove(strKeyOld).commit();
            }
        }
    }

    /**
     * Read-modify-write of the per-device counter. An absent key reads as 0, so the first call
     * stores 1.
     */
    public void incrementDisconnectCount()
    {
        String   strKey     = getDisconnectCountKey();
        int             disCount = getInt(strKey);

        putInt(strKey, disCount + 1);
    }

    public void setNewVersionAvailable(boolean bAvail)
    {
        String strKey = "cling_app_new_version_available";
        putBoolean2(strKey, bAvail);
    }

    public boolean isNewVersionAvailable()
    {
        String strKey = "cling_app_new_version_available";
        return getBoolean(strKey);
    }

    public void setDialogNoPrompt(boolean bNoPrompt)
    {
        String strKey = "cling_dialog_no_prompt";
        putBoolean2(strKey, bNoPrompt);
    }

    public boolean isDialogNoPrompt()
    {
        String strKey = "cling_dialog_no_prompt";
        return getBoolean(strKey);
    }

    /**
     * Reads through the appendUserId key form. A stored value of 0 or below, including the
     * absent-key default of 0, is replaced by 0x7F.
     */
    public int getOclockWeekdays()
    {
        String strKey = "cling_reminder_oclock_weekdays";
        int    value = getInt(appendUserId(strKey));

        if(value <= 0)
           value = 0x7F;

        return value;
    }

    /**
     * Removes both the key with the device suffix and the bare user key, so entries written in
     * either form are cleared. When getClingIdSuffix returns null, string concatenation appends
     * the text "null".
     */
    public void clearTodayHealthInfoOrder()
    {
        String strKey = "cling_todayhealthinfo_order";
        String strUidUserKey = appendUserId(strKey);
        String strCachedClingId = getClingIdSuffix();
        String strKeyForClingId = strUidUserKey + strCachedClingId;
        if(preferences != null)
        {
            preferences.edit().remove(strKeyForClingId).commit();
            preferences.edit().remove(strUidUserKey).commit();  // also remove the key without the clingid suffix
        }
    }

    /**
     * Stores the list in ArrayList.toString form, so [3, 1, 2] becomes "[3, 1, 2]", which
     * getTodayHealthInfoOrder parses back. The key is the appendUserId key plus the device suffix.
     */
    public void saveTodayHealthInfoOrder(ArrayList<Integer> orderList)
    {
        String strKey = "cling_todayhealthinfo_order";
        String strUidUserKey = appendUserId(strKey);
        String strCachedClingId = getClingIdSuffix();
        String strKeyForClingId = strUidUserKey + strCachedClingId;
        removePref(strKeyForClingId);
        putString2(strKeyForClingId, orderList.toString());
    }

    public ArrayList<Integer> getTodayHealthInfoOrder()
    {
        ArrayList<Integer> list = new ArrayList<Integer>();

        try
        {
            String strKey = "cling_todayhealthinfo_order";
            String strUidUserKey = appendUserId(strKey);
            String strCachedClingId = getClingIdSuffix();
            String strKeyForClingId = strUidUserKey + strCachedClingId;
            String strArray = getString(strKeyForClingId);
            if(strArray != null)
            {
                // Strips brackets and braces, splits on commas and trims each piece, so "[3, 1,
                // 2]" gives 3, 1, 2. A stored "[]" leaves one empty piece; Integer.valueOf then
                // throws, and the catch returns the list as filled so far, here empty.
                String[] myStrings = strArray.replace("{", "").replace("}", "").replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < myStrings.length; i++)
                {
                    list.add(Integer.valueOf(myStrings[i].trim()));
                }
            }
        }
        catch(Exception e)
        {
            // A parse failure keeps the entries parsed before it, so a partly bad value yields a
            // partial order rather than null.
            e.printStackTrace();
        }

        return list;
    }

    /**
     * This setting and the location-source setting are user-scoped and read false when absent.
     */
    public boolean isGoogleMapSetting()
    {
        String strKey = "google_map_setting_key";
        String strKeyUserId = getUserScopedKey(strKey);
        return getBoolean(strKeyUserId);
    }

    public boolean isLocationSourceSetting()
    {
        String strKey = "location_source_setting_key";
        String strKeyUserId = getUserScopedKey(strKey);
        return getBoolean(strKeyUserId);
    }

    /**
     * Returns 0 when no lead time was stored; setSleepLeadBedtime only ever stores values from 0
     * to 30.
     */
    public int getSleepLeadBedtime()
    {
        String      strKey         = "sleepreminderweekday_leadbedtime_Key";
        String      strUidUserKey  = getUserScopedKey(strKey);

        return getInt(strUidUserKey);
    }

    public int getSleepLeadWakeup()
    {
        String      strKey         = "sleepreminderweekday_leadwakeuptime_Key";
        String      strUidUserKey  = getUserScopedKey(strKey);

        return getInt(strUidUserKey);
    }

    /**
     * Falls back to 5 both when the key is absent and when preferences is not open; getRunTime
     * uses the same default.
     */
    public int getWalkTime()
    {
        String strKey         = "bubble_set_walk_time";
        String strKeyUserId   = getUserScopedKey(strKey);

        int ret = 5;
        if(preferences != null)
            ret = preferences.getInt(strKeyUserId, 5);

        return ret;
    }

    public int getRunTime()
    {
        String strKey         = "bubble_set_run_time";
        String strKeyUserId   = getUserScopedKey(strKey);

        int ret = 5;
        if(preferences != null)
            ret = preferences.getInt(strKeyUserId, 5);

        return ret;
    }

    /**
     * @return last four characters of the session's device name, or null if it is too short
     */
    public String getClingIdSuffix()
    {
        SessionState  session   = SessionState.getInstance();
        String        deviceName = session.deviceName;

        if(deviceName == null)
            return null;

        // Names of four characters or fewer give null, so "ABCD" yields null while "CLING1234"
        // yields "1234".
        if(deviceName.length() < 5)
            return null;

        return deviceName.substring(deviceName.length() - 4);
    }

    /**
     * Returns null for an absent key but an empty string when preferences is not open, so callers
     * see different values for those two cases.
     */
    public String getString(String strKey)
    {
        return ((preferences != null) ? preferences.getString(strKey, null) : "");
    }

    /**
     * Reads the name stored under "cling_login_name" by getDefaultLoginMap or getAllLoginMaps; a
     * null map gives null.
     */
    public String getLoginName(Map<String, String> map)
    {
        if(map == null)
            return null;

        String loginName = map.get("cling_login_name");
        return  loginName;
    }


    /**
     * load the cached map of content with prefix
     */
    public Map<String, Object> loadContentMap(int userId, String prefix)
    {
        HashMap<String, Object> retVal = null;

        try
        {
            // Same key format as saveContentMap: user 42 with prefix "goal" gives
            // "cling_user_content_key_42_goal".
            String contentKey = "cling_user_content_key_" + userId + "_" + prefix;
            Logger.debug(TAG, "ContentCache: load map with key: " + contentKey);

            String content = null;

            if(preferences != null)
                content = preferences.getString(contentKey, "");

            // An absent or empty value and a JSON parse failure all leave retVal null, so callers
            // get null rather than an empty map.
            if((content != null) && (content.length() > 0))
            {
                JSONObject jContent = new JSONObject(content);
                retVal = new HashMap<String, Object>();
                JsonUtil.populateMap(jContent, retVal, null);

                Logger.debug(TAG, "loadMap(): gotmap: prefix: %s, body: %s", prefix, retVal.toString());
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return retVal;
    }

    public Map<String, Object> loadUserContent(String prefix)
    {
        // Takes the userId from SessionState's cached member detail. saveUserContent builds the
        // same key, so content saved there is found here.
        int userId = SessionState.getInstance().getCachedInfo().userId;
        return loadContentMap(userId, prefix);
    }

    /**
     * save a user's last location with latitude and longitude and clear the address dirty flag
     */
    public void saveLastLocation(float aLatitude, float aLongitude)
    {
        // Latitude and longitude are committed separately, then the address dirty flag is cleared.
        // saveLastAddress sets that flag, so it stays true from an address save until the next
        // location save.
        putFloat("lastUserLatitude", aLatitude);
        putFloat("lastUserLongitude", aLongitude);
        putBoolean2("cling_last_address_dirty_key", false);
    }

    // 1000 is returned when no latitude is available
    public float getLastLatitude()
    {
        if(preferences == null)
        {
            // Same 1000 marker as for an absent key, so callers cannot tell unopened preferences
            // from no saved location.
            return 1000.0f;
        }

        return preferences.getFloat("lastUserLatitude", 1000.0f);
    }

    // 1000 is returned when no longitude is available
    public float getLastLongitude()
    {
        if(preferences == null)
        {
            return 1000.0f;
        }

        return preferences.getFloat("lastUserLongitude", 1000.0f);
    }

    public void setCurrentUserId(int nUserId)
    {
        // getUserId falls back to this id when no cached member has a positive userId.
        putInt("current_userid", nUserId);
    }

    /**
     * save the blood pressure record with its timestamp
     */
    public void saveBloodPressure(int hp, int lp, long timeStamp)
    {
        // All three keys are user-scoped and match those read by getBloodPressureHp,
        // getBloodPressureLp and getBloodPressureTime. Each value is committed on its own.
        final String strHpKey     = getUserScopedKey("cling_bloodpressure_hp_key");
        final String strLpKey     = getUserScopedKey("cling_bloodpressure_lp_key");
        final String strTimeKey   = getUserScopedKey("cling_bloodpressure_time_key");

        if (strHpKey != null)
        {
            putInt(strHpKey, hp);
        }

        if (strLpKey != null)
        {
            putInt(strLpKey, lp);
        }

        if (strTimeKey != null)
        {
            putLong(strTimeKey, timeStamp);
        }
    }


    /**
     * save a user's map of content as JSON under the given prefix
     */
    public void saveContentMap(int userId, String prefix, Map<String, Object> aMap)
    {
        // A null map writes nothing, leaving any earlier content under that key in place.
        if(aMap != null)
        {
            final com.google.gson.GsonBuilder gsonBld = new com.google.gson.GsonBuilder();
            // Without this, Gson writes characters such as <, >, & and = as unicode escapes in the
            // JSON.
            gsonBld.disableHtmlEscaping();

            final String sJson = gsonBld.create().toJson(aMap);
            final String contentKey = "cling_user_content_key_" + userId + "_" + prefix;

            putString2(contentKey, sJson);
            Logger.debug(TAG, "ContentCache: save map with key: " + contentKey);
        }
    }

    /**
     * saveLastUploadTime
     */
    public void setLastUploadTime(long aTimestamp)
    {
        // Only moves the stored time earlier: the new value must be above 1388505600 and below the
        // stored one. With 1700000000 stored, 1600000000 is written and 1800000000 is ignored.
        // With nothing stored, which reads as 0, no value can pass.
        final long nPrevUploadts = getLastUploadTime();

        if (aTimestamp > 1388505600L && aTimestamp < nPrevUploadts)
        {
            // The capped setter also clamps the value to the current time before storing it.
            setLastUploadTimeCapped(aTimestamp);
        }
    }


    /**
     * Like the other put helpers, it commits synchronously and does nothing while preferences is
     * not open.
     */
    public void putFloat(String key, float value)
    {
        if(preferences != null)
        {
            Editor editor = preferences.edit();
            editor.putFloat(key, value);
            editor.commit();
        }
    }


    public void putInt(String key, int value)
    {
        if(preferences != null)
        {
            Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }


    public void putLong(String key, long value)
    {
        if(preferences != null)
        {
            Editor editor = preferences.edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }

    public void putString2(String key, String value)
    {
        if(preferences != null)
        {
            preferences.edit().putString(key, value).commit();
        }
    }

    public void saveUserContent(String prefix, Map<String, Object> aMap)
    {
        int userId = SessionState.getInstance().getCachedInfo().userId;
        saveContentMap(userId, prefix, aMap);
    }

    public void putBoolean2(String key, boolean value)
    {
        if(preferences != null)
        {
            Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }


    /**
     * Mirrors the flag into SessionState.paused and persists it. A false flag ends with the key
     * removed, which loadLoginFlag reads back as false.
     */
    public void setLoginFlag(boolean bFlag)
    {
        SessionState session = SessionState.getInstance();

        session.paused = bFlag;
        String flagKey = "cling_login_flag";
        putBoolean2(flagKey, bFlag);

        if (!bFlag)
        {
            if(preferences != null)
                preferences.edit().remove(flagKey).commit();
        }
        else
        {
            putBoolean2(flagKey, bFlag);
        }
    }

    /**
     * Adds a trailing slash when missing, so "host" becomes "host/"; null or empty values are
     * returned unchanged.
     */
    public String getLastServerDomain()
    {
        String strKey = "com.tortavia.cling.clingsdk.util.ClingSharedPReferenceUtil.last_used_server_domain";
        String strValue =  getString(strKey);
        if(!TextUtils.isEmpty(strValue) && !strValue.endsWith("/"))
        {
            strValue += "/";
        }

        return strValue;
    }

    public void setLastServerDomain(String strDomain)
    {
        // A null or empty domain is ignored, keeping the previous value.
        if(!TextUtils.isEmpty(strDomain))
        {
            String strKey = "com.tortavia.cling.clingsdk.util.ClingSharedPReferenceUtil.last_used_server_domain";
            putString2(strKey, strDomain);
        }
    }

    public void setSdkCheckSuccessTime( long timeSdkCheckSdkSuccess )
    {
        String strKeyUser = "check_sdk_success_time";
        String strKeyUserId = getUserScopedKey(strKeyUser);
        if(!TextUtils.isEmpty(strKeyUserId))
        {
            putLong(strKeyUserId, timeSdkCheckSdkSuccess);
        }
    }

    /**
     * Returns 0 when nothing was saved or preferences is not open.
     */
    public long getSdkCheckSuccessTime()
    {
        String strKeyUserId = null;
        String strKeyUser = "check_sdk_success_time";
        strKeyUserId = getUserScopedKey(strKeyUser);
        long longLastCheckSdkSuccessTime = 0;
        if(preferences != null)
        {
            longLastCheckSdkSuccessTime = preferences.getLong(strKeyUserId, 0);
            Logger.debug(TAG, "lastCheckSdkSuccessTime"+longLastCheckSdkSuccessTime);
        }

        return longLastCheckSdkSuccessTime;
    }

    /**
     * @return <code>true</code> if the session has a clingid
     */
    public boolean hasSession()
    {
        SessionState session = SessionState.getInstance();

        return session.clingId != null;
    }

    /**
     * @return <code>true</code> if a clingid suffix is available
     */
    public boolean hasClingId()
    {
        // Depends only on the device name's length, through getClingIdSuffix, not on the clingId
        // field that hasSession checks.
        return getClingIdSuffix() != null;
    }



    /**
     * load the saved login flag into the session
     */
    public boolean loadLoginFlag()
    {
        // Leaves SessionState.paused unchanged and returns false when preferences is not open.
        if(preferences == null)
        {
            return false;
        }

        SessionState session = SessionState.getInstance();

        String flagKey = "cling_login_flag";
        session.paused = preferences.getBoolean(flagKey, false);

        return session.paused;
    }


    public int getBloodPressureHp()
    {
        // Returns 0 when no record was saved or preferences is not open; the key matches
        // saveBloodPressure's systolic key.
        String strLpKey = "cling_bloodpressure_hp_key";
        String strLpKeyUser = getUserScopedKey(strLpKey);

        if( strLpKeyUser != null)
        {
            return ((preferences != null) ? preferences.getInt(strLpKeyUser, 0) : 0);
        }
        else
           return 0;
    }

    public int getBloodPressureLp()
    {
        String strLpKey = "cling_bloodpressure_lp_key";
        String strLpKeyUser = getUserScopedKey(strLpKey);

        if( strLpKeyUser != null)
        {
            return ((preferences != null) ? preferences.getInt(strLpKeyUser, 0) : 0);
        }
        else
            return 0;
    }

    public long getBloodPressureTime()
    {
        String strLpKey = "cling_bloodpressure_time_key";
        String strLpKeyUser = getUserScopedKey(strLpKey);

        if( strLpKeyUser != null)
        {
            return ((preferences != null) ? preferences.getLong(strLpKeyUser, 0) : 0);
        }
        else
            return 0;
    }

    public String getLoginPass(Map<String,String> loginMap)
    {
        if(loginMap == null)
            return null;

        // Reads the password stored under "cling_login_pass" by the login map builders; a null map
        // gives null.
        String passName = loginMap.get("cling_login_pass");
        return passName;
    }

    public boolean isLastAddressDirty()
    {
        return getBoolean("cling_last_address_dirty_key");
    }

    public boolean isAppBackgrounding()
    {
        String strKey = "cling_app_backgrounding_key";
        return getBoolean(strKey);
    }

    public void setAppBackgrounding(boolean bBackgrounding)
    {
        String strKey = "cling_app_backgrounding_key";
        putBoolean2(strKey, bBackgrounding);
    }

    public String getLastCityName()
    {
        return getString("cling_last_city_name");
    }

    public String getLastProvinceName()
    {
        return getString("cling_last_province_name");
    }

    public String getLastAddress()
    {
        return getString("cling_last_address_key");
    }

    public void saveLastAddress(final String strAddress)
    {
        // A null address is ignored. Otherwise the dirty flag is set together with the address,
        // and saveLastLocation clears it again.
        if(strAddress != null)
        {
            putString2("cling_last_address_key", strAddress);
            putBoolean2("cling_last_address_dirty_key", true);
        }
    }

    public String getLastAbbrAddress()
    {
        String strAbbrAddress = getString("cling_last_abbr_address_key");

        if ((strAbbrAddress != null) && (strAbbrAddress.length() > 0))
        {
            // Removes every " {}," sequence, so "A {}, B" becomes "A B".
            strAbbrAddress = strAbbrAddress.replace(" {},", "");
        }

        return strAbbrAddress;
    }

    public void setLastAbbrAddress(String strAddress)
    {
        if(strAddress != null)
        {
            putString2("cling_last_abbr_address_key", strAddress);
        }
    }

    public void setLastCityName(String strName)
    {
        if(strName != null)
        {
            putString2("cling_last_city_name", strName);
        }
    }

    public void setLastProvinceName(String strProvince)
    {
        if(strProvince != null)
        {
            putString2("cling_last_province_name", strProvince);
        }
    }


    public void setLogoutFlag()
    {
        // The logout flag is only ever written as true or removed, and reads default to false.
        if(preferences != null)
            preferences.edit().putBoolean("cling_logout_flag_key", true).commit();
    }

    public void clearLogoutFlag()
    {
        if(preferences != null)
            preferences.edit().remove("cling_logout_flag_key").commit();
    }

    public boolean isLogoutFlag()
    {
        if(preferences != null)
            return preferences.getBoolean("cling_logout_flag_key", false);
        else
            return false;
    }

    /**
     * Protected; an override changes the key used by both setLastSyncTime and getLastSyncTime.
     */
    protected String getLastSyncTimeKey()
    {
        return getUserScopedKey("cling_last_sync_time");
    }


    public void setLastSyncTime(long time)
    {
        String key = getLastSyncTimeKey();
        if (key != null)
        {
            putLong(key, time);
        }
    }


    public long getLastSyncTime()
    {
        String key = getLastSyncTimeKey();
        if ((key != null) && (preferences != null))
        {
            // -1 marks that no sync was recorded or that preferences is not open.
            return preferences.getLong(key, -1);
        }

        return -1;
    }


    public void savePullRefreshTimestamp(String strTag)
    {
        if (strTag != null)
        {
            // The tag is appended directly to the user-scoped key, e.g.
            // "cling_pull_refresh_timestamp_key_42" followed by "feed". The stored value is
            // DateUtil.currentTimeSeconds().
            putLong(getUserScopedKey("cling_pull_refresh_timestamp_key") + strTag, DateUtil.currentTimeSeconds());
        }
    }


    public long getPullRefreshTimestamp(String strTag)
    {
        final String strKeyUserId = getUserScopedKey("cling_pull_refresh_timestamp_key");

        if (preferences != null)
        {
            // Same key form as savePullRefreshTimestamp; -1 when nothing was stored.
            return preferences.getLong(strKeyUserId + strTag, -1);
        }

        return -1;
    }


    /**
     * set the last upload time, capped at the current time
     */
    public void setLastUploadTimeCapped(long lastUpload)
    {
        final long currentTimeSeconds = DateUtil.currentTimeSeconds();

        // A value later than now is stored as now.
        if (lastUpload > currentTimeSeconds)
        {
            lastUpload = currentTimeSeconds;
        }

        putLong(getLastUploadTimeKey(), lastUpload);
    }


    /**
     * Returns last upload time.
     */
    public long getLastUploadTime()
    {
        final String pref = getLastUploadTimeKey();
        long retVal = 0;

        if (preferences != null)
        {
            try
            {
                retVal = preferences.getLong(pref, 0);
            }
            catch (ClassCastException e)
            {
                // getLong throws ClassCastException when the key holds another type. A value
                // stored as a float is then read with getFloat and truncated to long; the
                // day-total and sport getters use the same fallback.
                retVal = (long) preferences.getFloat(pref, 0);
            }
        }

        return retVal;
    }


    public void setLastUploadDayTotalTime(long lastTime)
    {
        String strKeyUserId = getUserScopedKey("lastUploadDayTotalTime");
        putLong(strKeyUserId, lastTime);
    }


    public long getLastUploadDayTotalTime()
    {
        String strKeyUserId = getUserScopedKey("lastUploadDayTotalTime");

        long retVal = 0;

        if (preferences != null)
        {
            try
            {
                retVal = preferences.getLong(strKeyUserId, 0);
            }
            catch (ClassCastException e1)
            {
                retVal = (long) preferences.getFloat(strKeyUserId, 0);
            }
        }

        return retVal;
    }


    public void setDayTotalTimeIfValid(long aTimeStamp)
    {
        // The stored value is in milliseconds and the argument in seconds. With 1700000000000
        // stored the limit is 1700000000, so 1600000000 passes and is saved as 1600000000000. It
        // uses the same lower bound and only-earlier rule as setLastUploadTime.
        final long lastDayTotal = getLastUploadDayTotalTime() / 1000;

        if (aTimeStamp > 1388505600L && aTimeStamp < lastDayTotal)
        {
            setLastUploadDayTotalTime(aTimeStamp * 1000);
        }
    }


    public void setSleepLeadBedtime(int nLeadBedtime)
    {
        // Values outside 0 to 30 inclusive are ignored and the old setting is kept; the wakeup
        // setter applies the same range.
        if (nLeadBedtime >= 0 && nLeadBedtime <= 30)
        {
            String      strKey         = "sleepreminderweekday_leadbedtime_Key";
            String      strUidUserKey  = getUserScopedKey(strKey);

            putInt(strUidUserKey, nLeadBedtime);
        }
    }


    public void setSleepLeadWakeup(int nLeadWakeup)
    {
        if (nLeadWakeup >= 0 && nLeadWakeup <= 30)
        {
            String      strKey          = "sleepreminderweekday_leadwakeuptime_Key";
            String      strUidUserKey   = getUserScopedKey(strKey);

            putInt(strUidUserKey, nLeadWakeup);
        }
    }


    public void setOclockEnabled(boolean bEnabled)
    {
        // isOclockEnabled reads this key, and getReminders uses it to decide whether o'clock
        // alarms are returned.
        final String strKey = "cling_oclockenable_key";
        final String strUidUserKey = getUserScopedKey(strKey);

        putBoolean2(strUidUserKey, bEnabled);
    }

    public void setNewTempAlarm(int nStandard)
    {
        String strKey = "NewTempAlarm";
        String strUidUserKey = getUserScopedKey(strKey);

        if(!TextUtils.isEmpty(strUidUserKey))
        {
            putInt(strUidUserKey, nStandard);
        }
    }

    public void setNewCaloriesStandard(boolean bValue)
    {
        final String strKey = "NewCaloriesStandard";
        final String strUidUserKey = getUserScopedKey(strKey);

        if(strUidUserKey != null)
        {
            putBoolean2(strUidUserKey, bValue);
        }
    }

    public boolean isNewCaloriesStandard()
    {
        boolean bEnabled = false;
        final String strKey = "NewCaloriesStandard";
        final String strUidUserKey = getUserScopedKey(strKey);

        if(strUidUserKey != null && preferences != null)
        {
            // False when the key is absent or preferences is not open.
            bEnabled = preferences.getBoolean(strUidUserKey, false);
        }

        return bEnabled;
    }

    public boolean isOclockEnabled()
    {
        final String strKey = "cling_oclockenable_key";
        final String strUidUserKey = getUserScopedKey(strKey);

        return getBoolean(strUidUserKey);
    }


    public int[] getOclockTimeRange()
    {
        final String    strKeyBegin             = "cling_oclocktime_beginhour_key";
        final String    strKeyBeginUserId       = getUserScopedKey(strKeyBegin);
        final String    strKeyEnd               = "cling_oclocktime_endhour_key";
        final String    strKeyEndUserId         = getUserScopedKey(strKeyEnd);
        final int[]     range                   = new int[2];

        if (preferences != null)
        {
            // Defaults are 9 and 17 for absent keys. When preferences is not open both entries
            // stay 0, Java's default for a new int array.
            range[0] = preferences.getInt(strKeyBeginUserId, 9);
            range[1] = preferences.getInt(strKeyEndUserId, 17);
        }

        return range;
    }

    public void setPrivacyPolicyAccepted(boolean bAccepted)
    {
        String strKey = "cling_privacy_policy_key";
        putBoolean2(strKey, bAccepted);
    }

    public boolean isPrivacyPolicyAccepted()
    {
        String strKey = "cling_privacy_policy_key";
        return preferences.getBoolean(strKey, false);
    }


    public boolean getBoolean(String key)
    {
        // Logs every key read; returns false for an absent key or unopened preferences.
        Logger.debug(TAG, "strKey: " + key);

        if(preferences != null)
        {
            return preferences.getBoolean(key, false);
        }

        return false;
    }


    public int getInt(String key)
    {
        return ((preferences != null) ? preferences.getInt(key, 0) : 0);
    }


    public long getLong(String aKey)
    {
        return ((preferences != null) ? preferences.getLong(aKey, 0) : 0);
    }


    public void removePref(String strKey)
    {
        // A null key and unopened preferences are both ignored.
        if(strKey != null)
        {
            if(preferences != null)
            {
                preferences.edit().remove(strKey).commit();
            }
        }
    }


    /**
     * Entries are stored as "name,address" strings in one string set. The first address recorded
     * for a name is kept: a name that findBleDeviceAddress already matches is not added again.
     */
    public void addBleDeviceAddress(String strDeviceName, String strAddress)
    {
        if(strDeviceName == null || strAddress == null)
        {
            return ;
        }

        final String strSaved = findBleDeviceAddress(strDeviceName);

        if(strSaved != null)
        {
            return ;
        }

        if(preferences != null)
        {
            final String keyDeviceAddress = "cling_ble_device_address_key";
            // Copies the set returned by getStringSet into a new HashSet before adding, so that
            // instance is left unchanged and putStringSet receives a new object to store.
            HashSet<String> savedAddrs = new HashSet<String>(preferences.getStringSet(keyDeviceAddress, new HashSet<String>()));

            final String newToken = strDeviceName + "," + strAddress;

            savedAddrs.add(newToken);

            for(String saved : savedAddrs)
            {
                Logger.debug(TAG, "saved device addr: " + saved);
            }

            preferences.edit().putStringSet(keyDeviceAddress, savedAddrs).commit();
        }
    }


    /**
     * Returns the address of the first entry whose name part contains the given name and whose
     * address part is not empty. With "CLING-A1B2,AA" stored, "A1B2" matches and "AA" is returned.
     * Set iteration order is unspecified, so when several names qualify, which match is found is
     * not fixed.
     */
    public String findBleDeviceAddress(String strDeviceName)
    {
        HashSet<String> savedAddrs = null;

        final String keyDeviceAddress = "cling_ble_device_address_key";

        if(preferences != null)
        {
            savedAddrs = (HashSet<String>)preferences.getStringSet(keyDeviceAddress, null);
        }

        if(savedAddrs == null)
        {
            return null;
        }

        for(String saved : savedAddrs)
        {
            if(saved == null)
                continue;

            final String[] splits = saved.split(",");

            if(splits.length < 2)
                continue;

            final boolean bSameDevice = splits[0].contains(strDeviceName);
            final boolean bGotAddr = splits[1] != null && splits[1].length() > 0;

            if(bSameDevice && bGotAddr)
            {
                return splits[1];
            }
        }

        return null;
    }


    public int getUserId()
    {
        // A positive userId from the cached member wins. Otherwise the id saved by
        // setCurrentUserId is used, and -1 when none was saved or preferences is not open.
        final MemberDetail memberInfo = SessionState.getInstance().getCachedInfo();

        if (memberInfo.userId > 0)
        {
            return memberInfo.userId;
        }

        if (preferences != null)
        {
            int userid = preferences.getInt("current_userid", -1);

            return userid;
        }

        return -1;
    }


    public String appendUserId(String aKey)
    {
        // Concatenates without a separator, so "cling_reminder_oclock_weekdays" with user 42 gives
        // "cling_reminder_oclock_weekdays42". A null key yields null.
        if (aKey != null)
        {
            int userId = getUserId();
            return aKey + userId;
        }

        return null;
    }


    /**
     * The stored set holds "name,password" strings plus a marker entry whose first field is
     * "default_cling_login_name" and whose second field names the default account. The first pass
     * finds that name; the second returns the pair whose first field equals it.
     */
    public Map<String, String> getDefaultLoginMap()
    {
        String       strDefaultLogin = null;
        Map<String, String> retVal = new HashMap<String, String>();
        final Set<String> token = getLoginNamePassSet();

        if (token == null)
        {
            return null;
        }

        for (String tokenPair : token)
        {
            if (tokenPair == null)
            {
                continue;
            }

            final String[] splits = tokenPair.split(",");

            if (splits.length < 2)
            {
                continue;
            }

            final boolean bDefaultLogin = splits[0].equals("default_cling_login_name");

            // If several marker entries exist, the last one visited wins.
            if(bDefaultLogin)
            {
                strDefaultLogin = splits[1];
            }
        }

        if(strDefaultLogin != null)
        {
            for (String tokenPair : token)
            {
                if (tokenPair == null)
                {
                    continue;
                }

                final String[] splits = tokenPair.split(",");

                if (splits.length < 2)
                {
                    continue;
                }

                final boolean bDefaultLogin = splits[0].equals(strDefaultLogin);

                if(bDefaultLogin)
                {
                    retVal.put("cling_login_name", splits[0]);
                    retVal.put("cling_login_pass", splits[1]);

                    return retVal;
                }
            }
        }

        // An empty map, not null, means no default was marked or no pair matched it.
        return retVal;
    }


    /**
     * Skips the default marker, so only name/password pairs appear; null is returned when none
     * remains. split cuts each field at the next comma, so "n,pa,ss" gives the password "pa".
     */
    public Set<Map<String,String>> getAllLoginMaps()
    {
        final Set<String> token = getLoginNamePassSet();
        Set<Map<String, String>> retVal = null;

        if(token == null)
            return null;

        for(String tokenPair : token)
        {
            if(tokenPair == null)
            {
                continue;
            }

            final String[] splits = tokenPair.split(",");

            if(splits.length < 2)
            {
                continue;
            }

            final boolean bDefaultLogin = splits[0].equals("default_cling_login_name");
            if(bDefaultLogin)
                continue;

            Map<String, String> map = new HashMap<String, String>();
            map.put("cling_login_name", splits[0]);
            map.put("cling_login_pass", splits[1]);

            if(retVal == null)
            {
                retVal = new HashSet<Map<String,String>>();
            }
            retVal.add(map);
        }

        return retVal;
    }


    public Set<String> getLoginNamePassSet()
    {
        Set<String> emptyStringSet = new HashSet<String>();

        final String keyLoginNamePass = "cling_login_name_pass";
        // Returns the stored set itself when one exists, otherwise a fresh empty set.
        if(preferences != null)
            return preferences.getStringSet(keyLoginNamePass, emptyStringSet);
        else
            return emptyStringSet;
    }


    public void clearLoginNamePass()
    {
        if(preferences != null)
        {
            preferences.edit().remove("cling_login_name_pass").commit();
        }
    }


    public void setAccessToken(String strAccessToken)
    {
        // A null token removes the key instead of storing null.
        if(strAccessToken == null)
        {
            if(preferences != null)
            {
                preferences.edit().remove("cling_user_access_token_key").commit();
            }
        }
        else
        {
            final String strKey = "cling_user_access_token_key";
            putString2(strKey, strAccessToken);
        }
    }


    public boolean isAppLanguageChanged()
    {
        boolean bAppLanguageChanged = false;
        final String strKey = "app_language_changed";
        final String strKeyUserId = getUserScopedKey(strKey);

        if(strKeyUserId != null && preferences != null)
        {
            // False when the key is absent or preferences is not open.
            bAppLanguageChanged = preferences.getBoolean(strKeyUserId, false);
        }

        return bAppLanguageChanged;
    }


    public void setAppLanguageChanged(boolean bChanged)
    {
        final String strKey = "app_language_changed";
        final String strKeyUserId = getUserScopedKey(strKey);

        if(strKeyUserId != null)
        {
            putBoolean2(strKeyUserId, bChanged);
        }
    }


    public void setAppLanguage(int nLanguage)
    {
        final String strKey = "app_language";
        final String strKeyUserId = getUserScopedKey(strKey);

        if(strKeyUserId != null)
        {
            putInt(strKeyUserId, nLanguage);
        }
    }


    public int getAppLanguage()
    {
        int nLanguage = 0;
        final String strKey = "app_language";
        final String strKeyUserId = getUserScopedKey(strKey);

        if(strKeyUserId != null && preferences != null)
        {
            // 0 when no language was stored or preferences is not open.
            nLanguage = preferences.getInt(strKeyUserId, 0);
        }

        return nLanguage;
    }

    public void setClingId(String strClingId)
    {
        final String strKey = "clingid";

        // getBoundDeviceId reads this value back and rejects values shorter than four characters
        // or equal to "null".
        putString2(strKey, strClingId);
    }

    /**
     * @return the cling id saved by setClingId, or null when none is saved or it was cleared ("null")
     */
    public String getBoundDeviceId()
    {
        String strClingId = (preferences != null) ? preferences.getString("clingid", null) : null;
        if (strClingId == null || strClingId.length() < 4 || strClingId.equals("null"))
            return null;
        return strClingId;
    }

    public void setCustomSdk(boolean bCustom)
    {
        putBoolean2("cling_custom_sdk_key", bCustom);
    }

    public boolean getNewFirmwareFlag()
    {
        return getBoolean("cling_new_firmware_key");
    }

    public void setNewFirmwareFlag(boolean bNewFirmware)
    {
        putBoolean2("cling_new_firmware_key", bNewFirmware);
    }

    public boolean isTrackingEnabled()
    {
        return getBoolean(getUserScopedKey("tracking_setting_key"));
    }


    public void setLaunchTime(long lLaunchTime)
    {
        final String strKey = "cling_launchtime_key";

        // Not user-scoped: a single launch time for the whole app.
        putLong(strKey, lLaunchTime);
    }

    /**
     * check current format timestamp with last saved timestamp
     */
    public boolean isDiskFormatDue(String bleAddr)
    {
        // An absent key reads as 0. The result is whatever DateUtil.isSameDay reports for the
        // saved time and now.
        final long lastFormatTime = getLong(getLastDiskFormatKey(bleAddr));
        final long currentTimestamp = DateUtil.currentTimeSeconds();

        return DateUtil.isSameDay(lastFormatTime, currentTimestamp);
    }


    public void saveLastDiskFormat(String bleAddr)
    {
        final long currentTimestamp = DateUtil.currentTimeSeconds();
        final String lastFormatKey = getLastDiskFormatKey(bleAddr);

        // Stores seconds from DateUtil.currentTimeSeconds under the same per-device key that
        // isDiskFormatDue reads.
        putLong(lastFormatKey, currentTimestamp);
    }


    /**
     * Per-device key with spaces turned into underscores, e.g. "AA BB" gives
     * "cling_last_disk_format_key_AA_BB". A null or empty address shares the unsuffixed key.
     */
    private String getLastDiskFormatKey(String bleAddr)
    {
        String strKey;

        if (bleAddr != null && bleAddr.length() > 0)
        {
            strKey = "cling_last_disk_format_key_" + bleAddr.replace(" ", "_");
        }
        else
        {
            strKey = "cling_last_disk_format_key";
        }

        return strKey;
    }

    /**
     * Parses each stored reminder string with parseReminder into a TreeSet ordered by the reminder
     * type's natural ordering; entries that compare equal collapse into one. Returns null when no
     * reminder set is stored for the user.
     */
    public Set<PERIPHERAL_USER_REMINDER_CONTEXT> getReminders(boolean bIncludeOclock)
    {
        final String strKeyUserId = getUserScopedKey("cling_reminder_key");
        HashSet<String> savedReminders = null;

        if(preferences != null)
        {
            savedReminders = (HashSet<String>)preferences.getStringSet(strKeyUserId, null);
        }

        if(savedReminders == null)
        {
            Logger.debug(TAG, "reminder key =" + strKeyUserId + ", got null");
            return null;
        }

        final Set<PERIPHERAL_USER_REMINDER_CONTEXT> allReminders = new TreeSet<PERIPHERAL_USER_REMINDER_CONTEXT>();

        for(String strRep : savedReminders)
        {
            final PERIPHERAL_USER_REMINDER_CONTEXT reminder = parseReminder(strRep);

            if(reminder != null)
            {
                allReminders.add(reminder);
                Logger.debug(TAG, "getReminders(%s): %d:%d", strRep, reminder.hour, reminder.minute);
            }
        }

        // o'clock alarms are only included when requested and enabled
        if(bIncludeOclock && isOclockEnabled())
        {
            Logger.debug(TAG, "got all alarms: " + allReminders.size());
            return allReminders;
        }

        // Otherwise a second set keeps only the reminders whose o'clock flag is false.
        final Set<PERIPHERAL_USER_REMINDER_CONTEXT> retVal = new TreeSet<PERIPHERAL_USER_REMINDER_CONTEXT>();
        int nNoOclockCount = 0;

        for(PERIPHERAL_USER_REMINDER_CONTEXT reminder : allReminders)
        {
            if(!reminder.isOclockAlarm)
            {
                retVal.add(reminder);
                nNoOclockCount++;
            }
        }

        Logger.debug(TAG, "NoOclockcount: " + nNoOclockCount);
        return retVal;
    }

    public void clearReminders()
    {
        // Removes the whole reminder set for the current user in one commit.
        String strKeyUserId = getUserScopedKey("cling_reminder_key");

        if(preferences != null)
            preferences.edit().remove(strKeyUserId).commit();
    }


    public void setLastUploadSportTime(long lastTime)
    {
        String strKeyUserId = getUserScopedKey("lastUploadSportTime");
        putLong(strKeyUserId, lastTime);
    }


    public long getLastUploadSportTime()
    {
        String strKeyUserId = getUserScopedKey("lastUploadSportTime");

        long retVal = 0;

        if (preferences != null)
        {
            try
            {
                // Same getLong-then-getFloat fallback as getLastUploadTime, for values stored as
                // floats.
                retVal = preferences.getLong(strKeyUserId, 0);
            }
            catch (ClassCastException e1)
            {
                retVal = (long) preferences.getFloat(strKeyUserId, 0);
            }
        }

        return retVal;
    }

    public void setEphemerisLastUpdate(long last_update_timestamp)
    {
        final String strKeyUserId = getUserScopedKey("com.tortavia.clingsdk.util.ClingSharedPreferenceUtil.ephemeris_last_update_timestamp");
        if (!TextUtils.isEmpty(strKeyUserId))
        {
            putLong(strKeyUserId, last_update_timestamp);
        }
    }

    public long getEphemerisLastUpdate()
    {
        final String strKeyUserId = getUserScopedKey("com.tortavia.clingsdk.util.ClingSharedPreferenceUtil.ephemeris_last_update_timestamp");
        // Returns 0 when no update time was stored or preferences is not open.
        return getLong(strKeyUserId);
    }


    public void saveWeatherForecast(String strForecast)
    {
        // Writes the forecast under today's day key, then records that key under
        // "cling_weather_forecast_key" so isWeatherForecastCurrent and clearWeatherForecast can
        // find it.
        String strkeyTemp = getWeatherForecastKey();
        String strKeyUserId = "cling_weather_forecast_key";

        putString2(strkeyTemp, strForecast);
        putString2(strKeyUserId, strkeyTemp);
    }

}

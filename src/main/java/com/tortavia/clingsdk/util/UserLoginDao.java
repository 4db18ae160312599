/*
 * Stores login sessions in one SQLite table keyed by username in the shared ClingDatabase and
 * turns rows into LoginSession objects through fromCursor. init must run first so the table
 * exists. The other methods then select, replace or update rows, and each catches SQLException, so
 * a failed write leaves the row as it was and a failed read returns null. saveUser merges a
 * partial session with the stored row, the isdefault flag marks the account to restore, and
 * applySession copies a loaded session into SessionState.
 */
package com.tortavia.clingsdk.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.LoginSession;
import com.tortavia.clingsdk.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginDao {
    private static final String TAG = "o";

    /**
     * These names are shared by the DDL in createTable and by every query; because creation is
     * CREATE TABLE IF NOT EXISTS, changing them has no effect on a table that already exists.
     */
    private static final String tblUserLoginInfo = "ClingUserLoginInfoTable";
    private static final String colUsername = "username";
    private static final String colPassword = "password";
    private static final String colLastTimestamp = "lastTimestamp";
    private static final String colRequestToken = "requesttoken";
    private static final String colUserId = "userid";
    private static final String colAccessToken = "accesstoken";
    private static final String colClingId = "clingid";
    private static final String colUserProfile = "userprofile";
    private static final String colIsDefault = "isdefault";

    private UserLoginDao() {
    }

    /**
     * Reads the row the cursor points at, so the caller must first move it onto a row; every
     * column must be in the result set, which the SELECT * queries provide. A null cursor yields
     * null.
     */
    private static LoginSession fromCursor(Cursor cursor) {
        LoginSession userInfo = null;
        if (cursor != null) {
            userInfo = new LoginSession();
            userInfo.username = cursor.getString(cursor.getColumnIndex(colUsername));
            userInfo.password = cursor.getString(cursor.getColumnIndex(colPassword));
            userInfo.lastTimestamp = cursor.getLong(cursor.getColumnIndex(colLastTimestamp));
            userInfo.requestToken = cursor.getString(cursor.getColumnIndex(colRequestToken));
            userInfo.userId = cursor.getInt(cursor.getColumnIndex(colUserId));
            userInfo.accessToken = cursor.getString(cursor.getColumnIndex(colAccessToken));
            userInfo.clingId = cursor.getString(cursor.getColumnIndex(colClingId));
            userInfo.userProfile = cursor.getString(cursor.getColumnIndex(colUserProfile));
            userInfo.isDefault = cursor.getInt(cursor.getColumnIndex(colIsDefault));
        }
        return userInfo;
    }

    /**
     * Looks the row up by primary key with a bound argument and returns null for a null username,
     * no match, or a SQLException, which is printed. The cursor is closed once it has been read.
     */
    public static LoginSession getUser(String username) {
        LoginSession result = null;
        if (username != null) {
            ClingDatabase database = ClingDatabase.getInstance();
            SQLiteDatabase sqLiteDatabase = database.getReadableDatabase();
            try {
                Cursor cursor = sqLiteDatabase.rawQuery(String.format("Select * from %s where %s = ?",
                        tblUserLoginInfo,
                        colUsername), new String[]{username});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = fromCursor(cursor);
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * Must run before the other methods so the table exists; calling it again leaves existing rows
     * untouched because creation is conditional.
     */
    public static void init() {
        Logger.enableTag(TAG);
        ClingDatabase database = ClingDatabase.getInstance();
        SQLiteDatabase db = database.getWritableDatabase();
        createTable(db);
    }

    /**
     * The username is the primary key, which lets saveUser's REPLACE overwrite an account instead
     * of adding a second row. userId defaults to -1, and the timestamp and default flag to 0.
     * Errors during creation are ignored.
     */
    private static void createTable(SQLiteDatabase db) {
        String createTableSQL = "CREATE TABLE IF NOT EXISTS " +
                tblUserLoginInfo +
                "(" +
                colUsername + " Varchar NOT NULL PRIMARY KEY," +
                colPassword + " Varchar," +
                colLastTimestamp + " Long DEFAULT 0," +
                colRequestToken + " Varchar," +
                colUserId + " INTEGER DEFAULT -1," +
                colAccessToken + " Varchar," +
                colClingId + " Varchar," +
                colUserProfile + " Varchar," +
                colIsDefault + " INTEGER DEFAULT 0" +
                ")";
        try {
            db.execSQL(createTableSQL);
        } catch (SQLiteException e) {
        }
    }

    /**
     * Fills gaps from the stored row before writing, so callers can pass only what changed. Null
     * strings, a timestamp of 0 or less and a negative userId take the stored values; isDefault is
     * never merged and is always written as given. The passed object is changed in place.
     */
    public static void saveUser(LoginSession userInfo) {
        if (userInfo != null && userInfo.username != null) {
            Logger.debug(TAG, "UserInfo: save: " + userInfo.toString());
            LoginSession cachedUserInfo = getUser(userInfo.username);
            if (cachedUserInfo != null) {
                if (userInfo.password == null) {
                    userInfo.password = cachedUserInfo.password;
                }
                if (userInfo.requestToken == null) {
                    userInfo.requestToken = cachedUserInfo.requestToken;
                }
                if (userInfo.accessToken == null) {
                    userInfo.accessToken = cachedUserInfo.accessToken;
                }
                if (userInfo.clingId == null) {
                    userInfo.clingId = cachedUserInfo.clingId;
                }
                if (userInfo.userProfile == null) {
                    userInfo.userProfile = cachedUserInfo.userProfile;
                }
                // Stored userId 42 and timestamp 1000, saved with userId -1 and timestamp 0, keep
                // 42 and 1000. A userId of 0 stays 0, because only negative values fall back.
                if (userInfo.lastTimestamp <= 0) {
                    userInfo.lastTimestamp = cachedUserInfo.lastTimestamp;
                }
                if (userInfo.userId < 0) {
                    userInfo.userId = cachedUserInfo.userId;
                }
            }
            // A field still null after the merge, such as the token of a new user, is written as
            // an empty string rather than NULL.
            if (userInfo.password == null) {
                userInfo.password = "";
            }
            if (userInfo.requestToken == null) {
                userInfo.requestToken = "";
            }
            if (userInfo.accessToken == null) {
                userInfo.accessToken = "";
            }
            if (userInfo.clingId == null) {
                userInfo.clingId = "";
            }
            if (userInfo.userProfile == null) {
                userInfo.userProfile = "";
            }

            ClingDatabase database = ClingDatabase.getInstance();
            SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();

            try {
                // REPLACE deletes any row with the same username and inserts this one, so every
                // column is rewritten from userInfo; a SQLException is dropped.
                sqLiteDatabase.execSQL(
                        "REPLACE INTO "
                                + tblUserLoginInfo
                                + " ("
                                + colUsername
                                + ", "
                                + colPassword
                                + ", "
                                + colLastTimestamp
                                + ", "
                                + colRequestToken
                                + ", "
                                + colUserId
                                + ", "
                                + colAccessToken
                                + ", "
                                + colClingId
                                + ", "
                                + colUserProfile
                                + ", "
                                + colIsDefault
                                + ")"
                                + " VALUES(?,?,?,?,?,?,?,?,?);",
                        new Object[]{
                                userInfo.username,
                                userInfo.password,
                                userInfo.lastTimestamp,
                                userInfo.requestToken,
                                userInfo.userId,
                                userInfo.accessToken,
                                userInfo.clingId,
                                userInfo.userProfile,
                                userInfo.isDefault
                        }
                );
            } catch (SQLException e) {

            }
        }
    }

    /**
     * Only changes an existing row, so an unknown username has no effect. Unlike clearClingId,
     * which writes a real NULL, this binds the value as text.
     */
    public static void updateClingId(String username, String clingId) {
        if (username != null) {
            ClingDatabase database = ClingDatabase.getInstance();
            SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();

            try {
                // a null id is stored as the text "null"
                sqLiteDatabase.execSQL(String.format("UPDATE %s SET %s = ? WHERE %s = ?",
                        tblUserLoginInfo,
                        colClingId,
                        colUsername),
                        new Object[]{String.valueOf(clingId), username});
            } catch (SQLException e) {

            }
        }
    }

    /**
     * Builds a session from separate values and passes it to saveUser, so null strings,
     * non-positive timestamps and negative ids still merge with the stored row. A null isDefault
     * throws NullPointerException when unboxed.
     */
    public static void saveUserFields(
            String username, String password, long lastTimestamp,
            String requestToken, int userId,
            String accessToken, String clingId, String userProfile, Boolean isDefault) {
        LoginSession userInfo = new LoginSession();
        userInfo.username = username;
        userInfo.password = password;
        userInfo.lastTimestamp = lastTimestamp;
        userInfo.userProfile = userProfile;
        userInfo.requestToken = requestToken;
        userInfo.accessToken = accessToken;
        userInfo.clingId = clingId;
        userInfo.userId = userId;
        userInfo.isDefault = isDefault ? 1 : 0;
        saveUser(userInfo);
    }

    /**
     * Sets the flag on the named row only and leaves other rows flagged, so several accounts can
     * be marked default at once; clearDefaultUser resets all of them.
     */
    public static void setDefaultUser(String username) {
        ClingDatabase database = ClingDatabase.getInstance();
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();

        try {
            sqLiteDatabase.execSQL(String.format("UPDATE %s SET %s = 1 WHERE %s = ?",
                    tblUserLoginInfo,
                    colIsDefault,
                    colUsername),
                    new Object[]{String.valueOf(username)}
            );
        } catch (SQLException e) {

        }

    }

    /**
     * A session needs a refresh when it is null, has no clingId, has a userId of 0 or less, has an
     * empty requestToken, or is at least four days old. The limit is 60*60*24*4 = 345600 seconds;
     * with lastTimestamp 0 the difference is the whole current time, far past the limit.
     */
    public static boolean needsRefresh(LoginSession userInfo) {
        boolean result = true;
        if (userInfo == null
                || TextUtils.isEmpty(userInfo.clingId)
                || userInfo.userId <= 0
                || userInfo.requestToken == null
                || userInfo.requestToken.length() <= 0 || (DateUtil.currentTimeSeconds() - userInfo.lastTimestamp) >= 60 * 60 * 24 * 4) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns null when the table has no rows; otherwise one name per row, in the order SQLite
     * returns them.
     */
    public static String[] getUsernames() {
        String[] result = null;
        ClingDatabase database = ClingDatabase.getInstance();
        SQLiteDatabase sqLiteDatabase = database.getReadableDatabase();

        List<String> usernames = null;
        try {
            Cursor cursor = sqLiteDatabase.rawQuery(String.format("Select %s from %s", colUsername, tblUserLoginInfo), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = new String[cursor.getCount()];
                    usernames = new ArrayList<>();

                    do {
                        String username = cursor.getString(cursor.getColumnIndex(colUsername));
                        if (username != null) {
                            usernames.add(username);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLException e) {
            // names read before the failure are still returned
        }

        if (usernames != null) {
            // toArray fills the preallocated array, which is always large enough because the list
            // never holds more names than there were rows.
            result = usernames.toArray(result);
        }
        return result;
    }

    public static void clearDefaultUser() {
        Logger.debug(TAG, "UserInfo: clearDefaultUser.");
        ClingDatabase database = ClingDatabase.getInstance();
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();

        try {
            sqLiteDatabase.execSQL(String.format("UPDATE %s SET %s = 0", tblUserLoginInfo, colIsDefault));
        } catch (SQLException e) {

        }
    }

    /**
     * Writes real NULLs, so the next read gives null tokens: isTokenExpired then reports true, and
     * needsRefresh does too because requestToken is null.
     */
    public static void clearTokens(String username) {
        if (username != null) {
            ClingDatabase database = ClingDatabase.getInstance();
            SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();

            try {
                sqLiteDatabase.execSQL(String.format("UPDATE %s SET %s = NULL ,%s = NULL WHERE %s = ?",
                        tblUserLoginInfo,
                        colRequestToken,
                        colAccessToken,
                        colUsername),
                        new Object[]{username});
            } catch (SQLException e) {

            }
        }
    }

    /**
     * Uses the same four-day age rule as needsRefresh, but checks accessToken and ignores clingId
     * and requestToken: a fresh session with userId 7 and an empty accessToken still counts as
     * expired.
     */
    public static boolean isTokenExpired(LoginSession info) {
        return (info == null
                || info.userId <= 0
                || info.accessToken == null
                || info.accessToken.length() <= 0
                || (DateUtil.currentTimeSeconds() - info.lastTimestamp) >= 60 * 60 * 24 * 4);
    }

    /**
     * Returns the first row with a non-zero flag, or null when none is flagged or the query fails;
     * the query has no ORDER BY, so when several rows are flagged SQLite decides which one comes
     * first.
     */
    public static LoginSession getDefaultUser() {
        LoginSession result = null;
        try {
            ClingDatabase database = ClingDatabase.getInstance();
            SQLiteDatabase sqLiteDatabase = database.getReadableDatabase();

            Cursor cursor = sqLiteDatabase.rawQuery(String.format("Select * from %s where %s != 0", tblUserLoginInfo, colIsDefault), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = fromCursor(cursor);
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the other updaters, this one also skips an empty username, not just a null one.
     */
    public static void clearClingId(String username) {
        if (username != null && username.length() > 0) {
            ClingDatabase database = ClingDatabase.getInstance();
            SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();

            try {
                sqLiteDatabase.execSQL(String.format("UPDATE %s SET %s = NULL WHERE %s = ?",
                        tblUserLoginInfo,
                        colClingId,
                        colUsername),
                        new Object[]{username});
            } catch (SQLException e) {

            }
        }
    }

    /**
     * The profile counts as missing when the session is null, its userId is 0 or less, or the
     * stored profile JSON is null or empty.
     */
    public static boolean isProfileMissing(LoginSession userInfo) {
        return userInfo == null
                || userInfo.userId <= 0
                || userInfo.userProfile == null
                || userInfo.userProfile.length() <= 0;
    }

    /**
     * Copies each stored name and password into the table through saveUser, so an existing row
     * keeps its other non-null values, but its isDefault is always overwritten. clearLoginNamePass
     * runs at the end whether or not any entry was saved.
     */
    public static void migrateLegacyUsers() {
        ClingSharedPreferenceUtil gSharedPreferenceUtil = ClingSharedPreferenceUtil.getInstance();

        String defaultUsername = null;
        Map<String, String> loginMap = gSharedPreferenceUtil.getDefaultLoginMap();
        if (loginMap != null) {
            defaultUsername = gSharedPreferenceUtil.getLoginName(loginMap);
        }

        Set<Map<String, String>> allLoginMaps = gSharedPreferenceUtil.getAllLoginMaps();
        if (allLoginMaps != null && allLoginMaps.size() > 0) {
            for (Map<String, String> loginMap1 : allLoginMaps) {
                if (loginMap1 != null) {
                    LoginSession info = new LoginSession();
                    info.username = gSharedPreferenceUtil.getLoginName(loginMap1);
                    info.password = gSharedPreferenceUtil.getLoginPass(loginMap1);
                    // Only the account whose name equals the default login's name gets the flag;
                    // when there is no default map, every row is saved with 0.
                    info.isDefault = (defaultUsername != null && defaultUsername.equals(info.username)) ? 1 : 0;

                    saveUser(info);
                }
            }
        }

        gSharedPreferenceUtil.clearLoginNamePass();
    }

    /**
     * Copies a loaded session into the SessionState singleton and overwrites only the fields that
     * are set, meaning non-null strings and a positive userId; the clingId is also passed to
     * AppUtils.saveClingId.
     */
    public static void applySession(LoginSession info) {
        if (info != null) {
            SessionState sessionState = SessionState.getInstance();

            if (info.requestToken != null) {
                sessionState.userToken = info.requestToken;
            }
            if (info.userId > 0) {
                sessionState.getCachedInfo().userId = info.userId;
            }
            if (info.accessToken != null) {
                sessionState.bindingCode = info.accessToken;
            }
            if (info.clingId != null) {
                sessionState.deviceName = info.clingId;
                AppUtils.saveClingId(sessionState.deviceName);
            }
            // Parses the profile as JSON whose "data" member must be an object, loads that map
            // into both the cached and the secondary info, then calls
            // AppUtils.onUserProfileUpdated. A parse or cast failure is printed and ends only this
            // step, so the fields copied above stay in place.
            if (info.userProfile != null) {
                //update user profile if exist
                try {
                    JSONObject obj = new JSONObject(info.userProfile);
                    Map<String, Object> userProfile = new HashMap<>();
                    JsonUtil.toMap(obj, userProfile);
                    Map<String, Object> userInfoField = (Map<String, Object>) userProfile.get("data");
                    sessionState.getCachedInfo().load(userInfoField);
                    sessionState.getSecondaryInfo().load(userInfoField);
                    AppUtils.onUserProfileUpdated();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (ClassCastException e2) {
                    e2.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Turns app data into request parameter maps for a set of server endpoints and hands each map, an
 * endpoint name and a NetworkCallback to the inherited postRequest or postRequestWithExtra, which
 * takes the request from there. Several methods read the user id and session flags from the shared
 * SessionState singleton instead of taking them as arguments, so that state must be set before
 * they are called. Numeric period codes are turned into the names the server receives by two
 * private helpers. A workout goes from buildSportsTrail into a SportRecord and is then flattened
 * by uploadSportsTrailData. Bitmaps and day totals skip the map path and use enqueueRequest and
 * networkService instead.
 */
package com.solravio.hela.util;

import android.graphics.Bitmap;

import com.tortavia.clingsdk.model.LocationPoint;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.network.ClingApi;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Extends ClingApi with further server requests.
 */
public class HelaDataRequest extends ClingApi {
    /**
     * Tag passed to every LogUtil.debug call in this class; the constructor enables it.
     */
    private static final String logTag = "f";

    public HelaDataRequest(ClingNetWorkService cw) {
        super(cw);

        LogUtil.enableTag(logTag);
    }

    /**
     * Maps a period code to the name sent to the server: 1 gives "week", 2 "month", 3 "year", and
     * any other value, such as 0 or 7, falls through to the initial "day".
     */
    private String periodTypeOf(int periodType) {
        String type = "day";

        switch (periodType) {
            case 2:
                type = "month";
                break;

            case 3:
                type = "year";
                break;

            case 1:
                type = "week";
                break;
        }

        return type;
    }

    /**
     * Same mapping as periodTypeOf; requestGoal uses this one and downloadDayTotalData uses the
     * other, so a change to one mapping does not reach the other caller.
     */
    private String periodTypeName(int periodType) {
        String type = "day";

        switch (periodType) {
            case 2:
                type = "month";
                break;

            case 3:
                type = "year";
                break;

            case 1:
                type = "week";
                break;
        }

        return type;
    }

    public void uploadUserLocation(double wgsLat, double wgsLon, NetworkCallback nc) {
        // Sends nothing, and never invokes nc, unless a binding code exists and the session's
        // paused flag is true; callers get no callback in the skipped case.
        if (SessionState.getInstance().bindingCode == null || !SessionState.getInstance().paused) {
            return;
        }

        Map<String, Object> reqmap = new HashMap<>();
        // The user id comes from the session's setting value, not from an argument.
        reqmap.put("userid", SessionState.getInstance().getSettingValue());

        reqmap.put("lat", wgsLat);
        reqmap.put("lng", wgsLon);

        postRequest("uploadUserLocation", reqmap, nc);
    }

    /**
     * Get trails of a user by page.
     *
     * @param userid user id
     * @param pageIndex page index
     * @param pageSize page size
     * @param cb callback
     */
    public void requestTrailList(int userid, int pageIndex, int pageSize, NetworkCallback cb) {
        Map<String, Object> reqmap = new HashMap<>();

        reqmap.put("userid", String.valueOf(userid));
        reqmap.put("pagesize", String.valueOf(pageSize));
        reqmap.put("pageindex", String.valueOf(pageIndex));

        // The page index goes along as the extra object, boxed as an Integer, next to the
        // string-valued parameters.
        postRequestWithExtra("getTrailList", reqmap, (Object) pageIndex, cb);
    }

    public void requestDailyWeight(int pageIndex, int pageSize, String order, NetworkCallback cb) {
        Map<String, Object> requestMap = new HashMap<>();

        // Unlike most methods here, the values go into the map as raw numbers and strings rather
        // than being turned into strings first.
        requestMap.put("userid", SessionState.getInstance().getCachedInfo().userId);
        requestMap.put("pageindex", pageIndex);
        requestMap.put("pagesize", pageSize);
        requestMap.put("order", order);

        postRequest("getdailyweight", requestMap, cb);
    }

    public void resetPassword(int uid, int paramType, String param, String captcha,
            String newPassword, NetworkCallback nc) {
        Map<String, Object> reqParam = new HashMap<>();

        reqParam.put("type", paramType);
        reqParam.put("param", param);

        reqParam.put("captcha", captcha);

        // Only the encoded form of the new password goes into the request.
        reqParam.put("newpassword", AppUtils.encodePassword(newPassword));

        String path = "resetPWDNoLogin";
        // A positive uid selects the logged-in path and adds userid; for uid 0 or below no userid
        // key is sent and the no-login path is used.
        if (uid > 0) {
            reqParam.put("userid", uid);
            path = "resetPWDLogined";
        }

        postRequest(path, reqParam, nc);
    }

    public void uploadGpsInfo(int userId, long startTime, long endTime, ArrayList<LocationPoint> points,
            NetworkCallback nc) {
        Map<String, Object> reqmap = new HashMap<>();

        reqmap.put("userid", String.valueOf(userId));
        reqmap.put("starttime", String.valueOf(startTime));
        reqmap.put("endtime", String.valueOf(endTime));

        // Each point becomes its own small map with short keys: time, longitude and latitude as
        // strings, tracking as 1 or 0, plus GPS type and heart rate. An empty list still sends an
        // empty "gps" array, and a null list throws NullPointerException here.
        ArrayList<Map<String, Object>> gps = new ArrayList<>();
        for (int i = 0; i < points.size(); ++i) {
            LocationPoint point = points.get(i);
            Map<String, Object> subPoint = new HashMap<>();

            subPoint.put("t", String.valueOf(point.timestamp));
            subPoint.put("lng", String.valueOf(point.longitude));
            subPoint.put("lat", String.valueOf(point.latitude));
            subPoint.put("tr", point.isTracking ? 1 : 0);
            subPoint.put("tp", point.gpsType);
            subPoint.put("hr", point.heartRate);

            gps.add(subPoint);
        }

        reqmap.put("gps", gps);

        // The start time goes as the extra object, boxed as a Long.
        postRequestWithExtra("uploadgpsinfo", reqmap, (Object) startTime, nc);
    }

    public void requestAllRemind(int userId, NetworkCallback cb) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid", userId);

        postRequest("getAllRemind", requestMap, cb);
    }

    public void requestAllPills(int userId, NetworkCallback cb) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid", userId);

        postRequest("getAllPills", requestMap, cb);
    }

    public void requestGoal(long timestamp, int periodType, NetworkCallback cb) {
        // An unknown periodType is sent as "day".
        String type = periodTypeName(periodType);

        MemberDetail member = SessionState.getInstance().getCachedInfo();
        Map<String, Object> requestParam = new HashMap<>();

        requestParam.put("userid", String.valueOf(member.userId));
        requestParam.put("type", type);
        requestParam.put("time", String.valueOf(timestamp));

        postRequest("getGoal", requestParam, cb);
    }

    public void buildSportsTrail(long startTime, long endTime, int gpsId, int trailType, float totalDistance,
            float runDistance, long runTime, float totalCalories, int weatherType, int lowTemp, int highTemp,
            NetworkCallback cb) {
        SportRecord record = new SportRecord();

        record.startTime = startTime;
        record.endTime = endTime;
        record.distance = totalDistance;
        record.runDistance = runDistance;
        // The cast keeps only the low 32 bits, so a runTime above Integer.MAX_VALUE wraps to a
        // wrong, possibly negative, value.
        record.runTime = (int) runTime;
        record.calories = totalCalories;
        record.gpsId = gpsId;
        record.trailType = trailType;
        record.weatherType = weatherType;
        record.lowTemp = lowTemp;
        record.highTemp = highTemp;

        // workoutId is not set here, so the upload sends whatever value the new SportRecord holds.
        uploadSportsTrailData(record, cb);
    }

    public void requestGpsDataSet(long fromTime, long toTime, int trailType, int userId,
            NetworkCallback cb) {
        Map<String, Object> params = new HashMap<>();

        params.put("userid", String.valueOf(userId));
        params.put("id", String.valueOf(trailType));
        params.put("starttime", String.valueOf(fromTime));
        params.put("endtime", String.valueOf(toTime));

        postRequest("getGPSDataSet", params, cb);
    }

    public void downloadDayTotalData(long fromTime, long toTime, int periodType, NetworkCallback callback) {
        // The period goes to the network service as a name string, for example 2 becomes "month".
        String type = periodTypeOf(periodType);

        networkService.doDayTotalDataDownload(fromTime, toTime, type, callback);
    }

    public void requestWeightData(long beginTime, long endTime, NetworkCallback cb) {
        Map<String, Object> params = new HashMap<>();

        params.put("userid", SessionState.getInstance().getCachedInfo().userId);
        params.put("starttime", beginTime);
        params.put("endtime", endTime);

        postRequest("getweightdata", params, cb);
    }

    public void uploadBitmap(Bitmap bmp, int uploadPath, NetworkCallback cb) {
        // Instead of a parameter map, the bitmap travels inside a NetworkRequest, and uploadPath
        // is stored in its mode field before the request is queued.
        NetworkRequest request = new NetworkRequest(bmp, 1, cb);
        request.mode = uploadPath;
        enqueueRequest(request);
    }

    public void uploadSportsTrailData(SportRecord record, NetworkCallback nc) {
        Map<String, Object> reqmap = new HashMap<>();

        ArrayList<Map<String, Object>> trails = new ArrayList<>();
        Map<String, Object> trail = new HashMap<>();

        trail.put("starttime", String.valueOf(record.startTime));
        trail.put("endtime", String.valueOf(record.endTime));
        // Indoor trail types always report zero distances, whatever the record holds.
        if (HelaCommonUtil.isIndoorSport(record.trailType)) {
            trail.put("totaldistance", String.valueOf(0)); // indoor sports
            trail.put("rundistance", String.valueOf(0)); // indoor sports
        }
        else {
            // Distances are truncated, not rounded: 1234.9 becomes "1234".
            trail.put("totaldistance", String.valueOf((int) record.distance));
            trail.put("rundistance", String.valueOf((int) record.runDistance));
        }
        trail.put("totalcalories", String.valueOf((int) record.calories));

        trail.put("runtime",    String.valueOf(record.runTime));
        trail.put("gpsid",      String.valueOf(record.gpsId));
        trail.put("trailtype",  String.valueOf(record.trailType));

        // Locale.US keeps the digits ASCII whatever the device's default locale is.
        trail.put("weather",    String.format(Locale.US, "%d", record.weatherType));
        trail.put("hightemp",   String.format(Locale.US, "%d", record.highTemp));
        trail.put("lowtemp",    String.format(Locale.US, "%d", record.lowTemp));
        trail.put("workoutid",  String.format(Locale.US, "%d", record.workoutId));

        trails.add(trail);
        // The server takes a list of trails, and this method always sends a list with exactly one
        // entry.
        reqmap.put("trails", trails);

        LogUtil.debug(logTag, "map is " + reqmap.toString());

        postRequest("newUploadSportsTrailData", reqmap, nc);
    }

    public void signOutRequest(NetworkCallback networkCallback) {
        Map<String, Object> requestMap = new HashMap<>();
        // Only the platform type is sent; the request goes to the "getAppVersion" endpoint and the
        // result is left to networkCallback.
        requestMap.put("type", "android");

        postRequest("getAppVersion", requestMap, networkCallback);
    }

    public void requestClockFaceList(String clingId, int layerID, int faceID, int isTime, int n,
            String version, NetworkCallback networkCallback) {
        Map<String, Object> map = new HashMap<>();

        // The isTime argument is sent as the page index, n as the page size, and layerID and
        // faceID as face1id and face2id.
        map.put("pageindex", isTime);
        map.put("pagesize", n);
        map.put("clingid", clingId);
        map.put("face1id", layerID);
        map.put("face2id", faceID);
        map.put("version", version);

        LogUtil.debug(logTag, "Clockfacemap is " + map.toString());

        postRequest("getClockFaceList", map, networkCallback);
    }

    public void requestGoalByType(String type, NetworkCallback networkCallback) {
        MemberDetail member = SessionState.getInstance().getCachedInfo();
        Map<String, Object> requestParam = new HashMap<>();

        requestParam.put("userid", String.valueOf(member.userId));
        requestParam.put("type", type);
        // The time is the current moment in whole seconds, so 1234567 ms becomes "1234".
        // String.format here uses the default locale, unlike the Locale.US calls above.
        requestParam.put("time",
                String.format("%d", (long) (DateFormatUtil.currentTimeMillis() / 1000)));

        postRequest("getGoal", requestParam, networkCallback);
    }

    public void requestClockFace(String clingId, String version, int iconId, int layerType,
            NetworkCallback networkCallback) {
        Map<String, Object> map = new HashMap<>();
        // iconId is sent as faceid and layerType as facetype.
        map.put("faceid", iconId);
        map.put("facetype", layerType);

        map.put("clingid", clingId);
        map.put("version", version);

        LogUtil.debug(logTag, "Clockfacemap is " + map.toString());

        postRequest("getClockFace", map, networkCallback);
    }

    public void requestYahooWeather(double latitude, double longitude, NetworkCallback networkCallback) {
        Map<String, Object> map = new HashMap<>();
        // Coordinates go in as raw doubles, while uploadGpsInfo turns them into strings.
        map.put("latitude", latitude);
        map.put("longitude", longitude);

        postRequest("getYahooWeatherTemporarily", map, networkCallback);
    }

    public void requestRemindHistory(int userid, int pageIndex, int pageSize, NetworkCallback networkCallback) {
        Map<String, Object> requestMap = new HashMap<>();

        requestMap.put("userid", userid);
        requestMap.put("pageindex", pageIndex);
        requestMap.put("pagesize", pageSize);

        // Logs the three paging values through LogUtil's format-string overload before posting.
        LogUtil.debug(logTag, "reqmap userid: %d,  pageindex: %d, pagesize: %d ", userid, pageIndex, pageSize);
        postRequest("getRemindHistory", requestMap, networkCallback);
    }

    public void requestAuthPwdCaptcha(int uid, int paramType, String param, NetworkCallback networkCallback) {
        Map<String, Object> requestMap = new HashMap<>();

        // userid is always included, even when uid is 0 or below and the no-login path is chosen;
        // uid 0 therefore posts userid 0 to "authPWDCaptchaNoLogin".
        requestMap.put("userid", uid);
        requestMap.put("type", paramType);
        requestMap.put("param", param);

        String path = "authPWDCaptchaNoLogin";
        if (uid > 0) {
            path = "authPWDCaptchaLogined";
        }

        postRequest(path, requestMap, networkCallback);
    }
}

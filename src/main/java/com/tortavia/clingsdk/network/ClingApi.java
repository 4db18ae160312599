/*
 * Builds named server requests for the user's account and hands them to a shared
 * ClingNetWorkService queue. Each public method packs its parameters into a map, often adding the
 * user id held in SessionState, and goes through postRequest and postRequestWithExtra to
 * enqueueRequest, which wraps them in a NetworkRequest; results arrive later through the caller's
 * NetworkCallback. Many methods quietly send nothing when an id, name or range fails a check. The
 * built-in login callback chains sign-in: the login reply triggers an access token request, whose
 * reply triggers a profile request, with tokens saved in SessionState and shared preferences on
 * the way.
 */
package com.tortavia.clingsdk.network;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.FoundDevice;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.ValueModel;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Suppresses the Android lint warning for String.format and toLowerCase calls made without an
 * explicit Locale, as in getLatestVersion and getCityAqi.
 */
@SuppressLint("DefaultLocale")
public class ClingApi
{
    // tag for log
    private static final String TAG = "e";

    //里面包含网络请求队列、Http请求拼装等服务
    protected ClingNetWorkService   networkService = null;

    //登录回调的处理类
    private NetworkCallback loginCallback = new NetworkCallback()
    {
        // Byte results are ignored by the login chain.
        @Override
        public void onBytesResult(NetworkRequest request, Object result)
        {
        }

        // Responses are routed by the request URL prefix under ClingNetWorkService.mServerBaseUrl,
        // so one callback object can follow every step of the login chain.
        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> toMap)
        {
            //request_token登录返回
            if(request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/email/login"))
            {
                // The login reply must carry a "data" map with "request_token" and "userid";
                // without that map the cast or lookup throws before any session state changes.
                Map<String, Object> map = (Map<String, Object>)toMap.get("data");
                String request_token = (String)map.get("request_token");
                // The user id must arrive as an Integer; a missing value would throw on unboxing.
                int userid = (Integer)map.get("userid");
                SessionState.getInstance().getCachedInfo().userId = userid;
                SessionState.getInstance().userToken = request_token;
                // Passing this same callback makes the token reply come back into this method,
                // where the "auth/token" branch handles it.
                getAccessToken(request_token, this);
            }

            //access_token返回
            else if(request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token"))
            {
                // The token reply is expected to hold the access token under data.access_token.
                Map<String, Object> map = (Map<String, Object>)toMap.get("data");
                String strAccessToken = (String)map.get("access_token");
                //通过access_token 获取个人资料
                ClingSharedPreferenceUtil.getInstance().setAccessToken(strAccessToken);
                // The same access token is also kept in the session as bindingCode, besides the
                // copy in shared preferences.
                SessionState.getInstance().bindingCode = strAccessToken;
                // The profile reply comes back to the "user/profile/get" branch, which does
                // nothing with it.
                getUserProfile2(this);

                // The login flag is set as soon as the profile request is queued, not when the
                // profile reply arrives.
                ClingSharedPreferenceUtil.getInstance().setLoginFlag(true);
            }

            //个人资料返回
            else if(request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get"))
            {

            }

            // Returns true for every reply, including URLs that match no branch.
            return true;
        }

        @Override
        @Deprecated
        public void onStringResult(NetworkRequest request, String strResult)
        {

        }

        @Override
        public void onFailure(NetworkRequest request, Object error)
        {

        }

        // This callback never handles raw HTTP responses itself and always returns false.
        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse response)
        {

            return false;
        }
    };


    /**
     * Takes the service that every request from this object will be queued on.
     */
    public ClingApi(ClingNetWorkService networkService)
    {
        Logger.enableTag(ClingApi.TAG);
        this.setNetworkService(networkService);

    }


    /**
     * Requests queued after this call go to the new service; earlier ones stay wherever they were
     * queued.
     */
    public void setNetworkService(ClingNetWorkService service)
    {
        networkService = service;
    }

    /**
     * 把之前拼装好的Http请求增加到Http请求队列等待处理
     * @param request
     */
    protected void enqueueRequest(NetworkRequest request)
    {
        // With no service set, the request is dropped and its callback is never called.
        if(networkService != null)
          try {
              // Any exception from the queue is printed and swallowed, so callers get no sign that
              // queuing failed.
              networkService.addRequest(request);
          }catch (Exception e){
              e.printStackTrace();
          }
    }


    /**
     * 请求用户私有数据
     * @param api
     * @param friendUserId
     * @param callback
     */
    public void requestUserData2(String api, int friendUserId, NetworkCallback callback)
    {
        // Reads the cached member info, which must be non-null here.
        MemberDetail detail = SessionState.getInstance().getCachedInfo();

        Logger.debug(TAG, "requestUserData() user id = %d", detail.userId);

        // Nothing is sent for a non-positive cached user id, for example before login has stored
        // one.
        if(detail.userId > 0)
        {
            Map<String, Object> params = new HashMap<String, Object>();
            //把User ID放入URL
            params.put("userid", String.valueOf(detail.userId));

            //如果有friendUserId
            if(friendUserId > 0)
                params.put("frienduserid", friendUserId);

            // "userid" travels as a String, while a positive friendUserId is added as an Integer
            // under "frienduserid".
            postRequest(api, params, callback);

        }

    }


    /**
     * 按接口名请求当前用户的数据
     * @param api
     * @param callback
     */
    protected void requestByName(String api, NetworkCallback callback)
    {
        // Passing -1 keeps "frienduserid" out of the request.
        requestUserData2(api, -1, callback);
    }


    /**
     * get user profile
     * @param callback
     */
    public void getUserProfile2(NetworkCallback callback)
    {
        Logger.debug(TAG, "getUserProfile() entered");

        // Sent by name with only the cached user id; the login callback's profile branch receives
        // this reply during sign-in.
        requestByName("getUserProfile", callback);
    }


    /**
     * 用户登录，获取request_token
     * @param username
     * @param password
     * @param callback
     */
    public void signIn(String username, String password, NetworkCallback callback)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "login");
        params.put("username", username);
        // The password is sent only after AppUtils.encodePassword has transformed it.
        params.put("password", AppUtils.encodePassword(password));
        params.put("mac_address", "00-00-5E-00-53-01");

        // The reply is expected to reach onMapResult under the "auth/email/login" URL when the
        // login callback is used.
        postRequest("signInRequest", params, callback);
    }

    /**
     * 退出登录请求
     * @param callback
     */
    private void signOutRequest(NetworkCallback callback)
    {
        requestByName("signOutRequest", callback);
    }

    public void signOut(NetworkCallback callback)
    {
        // Sends only the cached user id, so nothing goes out while that id is not positive.
        signOutRequest(callback);
    }



    public boolean signUp(String username, String password, String accountType, NetworkCallback callback)
    {

        boolean bSuccess = false;

        // The name is rejected only when both email checks fail; passing either one is enough.
        if(!AppUtils.isValidEmail(username) && !AppUtils.isValidEmailFormat(username))
        {
        	Logger.debug(TAG, "Not valid email address");
        }else {

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("type", "signup");
                params.put("username", username);
                params.put("password", AppUtils.encodePassword(password));
                params.put("mac_address", "00-00-5E-00-53-01");


                // A null accountType leaves "AccountCreateMethod" out entirely.
                if(accountType != null)
                {
                    params.put("AccountCreateMethod", accountType);
                }

                postRequest("signUpRequest", params, callback);

                // true means the request was handed to postRequest, not that the server accepted
                // the signup.
                bSuccess = true;
        }
        return bSuccess;
    }

    public boolean signUpWithDefaultMethod(String username, String password, NetworkCallback callback)
    {
        // Fills in the fixed account creation method "ClingAndroid".
        return signUp(username, password, "ClingAndroid", callback);
    }


    /**
     * 获取access_token
     * @param request_token
     * @param callback
     */
    public void getAccessToken(String request_token, NetworkCallback callback)
    {
        Logger.debug(TAG, "requestAccessToken()");



        Map<String, Object> params = new HashMap<String, Object>();
        // The request token comes from the login reply; see the login callback above.
        params.put("request_token", request_token);

        postRequest("getAccessToken", params, callback);
    }


    /**
     * check appid
     * @param clingid
     * @param appid
     * @param mac
     * @param fv
     * @param callback
     */
    public void checkAppid(String clingid, String appid, String mac, String fv, NetworkCallback callback)
    {

        // With an empty or null appid, nothing is sent at all.
        if(!TextUtils.isEmpty(appid))
        {
            Map<String, Object> params = new HashMap<String, Object>();

            // clingid and mac are sent only when non-empty.
            if(!TextUtils.isEmpty(clingid))
                params.put("clingid", clingid);

            params.put("appid", appid);
            params.put("os", "android");

            if(!TextUtils.isEmpty(mac))
                params.put("mac", mac);

            // fv is always sent, even when empty or null.
            params.put("fv", fv);

            postRequest("checkAppid", params, callback);
        }
    }

    /**
     * 拼装请求并加入请求队列
     * @param requestName
     * @param map
     * @param callback
     */
    public void postRequest(String requestName, Map<String, Object> map, NetworkCallback callback)
    {
        postRequestWithExtra(requestName, map, null, callback);
    }

    public void postRequestWithExtra(String requestName, Map<String, Object> map, Object extra, NetworkCallback callback){
        // A null name or map drops the request silently.
        if(requestName != null && map != null)
        {
            NetworkRequest request = new NetworkRequest(requestName, map, callback);
            // The extra object rides along as the request body, so the reply handler can read it
            // back.
            request.body = extra;
            enqueueRequest(request);
        }
    }

    /**
     * 设置用户信息，提交给server
     * @param profile
     * @param callback
     */
    public void setUserProfile(Map<String, Object> profile, NetworkCallback callback)
    {
        // A null profile sends nothing.
        if(profile != null)
            postRequest("setUserProfile", profile, callback);
    }
    
    /**
     * 修改用户的hib设置，提交给server
     * @param unit
     * @param callback
     */
    public void setUserHib(long unit, NetworkCallback callback)
    {
    	Map<String, Object> params = new HashMap<String, Object>();
    	// hib is boxed as a Long and sent through the same "setUserProfile" request as full
    	// profile updates.
    	params.put("hib", unit);
    	postRequest("setUserProfile", params, callback);
    }

    /**
     * 获取minute data count通过starttime/endtime
     * @param starttime
     * @param endtime
     * @param callback
     */
    public void getMinuteDataCount(long starttime, long endtime, NetworkCallback callback)
    {
    	MemberDetail detail = SessionState.getInstance().getCachedInfo();	
    			
    	Map<String, Object> params = new HashMap<String, Object>();
		// All three values are sent as Strings, using the cached id as it stands.
		params.put("userid", String.valueOf(detail.userId));
		params.put("starttime", String.valueOf(starttime));
		params.put("endtime", String.valueOf(endtime));
    				
		postRequest("getMinuteDataCount", params, callback);

    }

    /**
     * 获取minute data count通过date
     * @param date
     * @param callback
     */
    public void getMinuteDataCountOfDay(long date, NetworkCallback callback)
    {
        // The window starts before the day begins and ends after it; with a day start of 1000000,
        // start = 956800 and end = 956800 + 129600 = 1086400, the same window
        // checkAndDownloadMinuteData uses.
        date = DateUtil.getDayBeginTime(date) - 43200;
        long dayend  = date + 86400 + 43200;
        getMinuteDataCount(date, dayend, callback);
    }

    /**
     * 请求所有分钟数据接口 (starttime-endtime是一个UTC时间的范围)
     * @param starttime
     * @param endtime
     * @param extra
     * @param callback
     */
    public void fetchMinuteData(long starttime, long endtime, ValueModel extra, NetworkCallback callback)
     {
         //先去取出ValueModel里的userId
         int userId = -1;
         // A positive value in extra is used as the user id, so data can be fetched for a user
         // other than the current one.
         if(extra != null){
             if(extra.value > 0){
                 userId = extra.value;
             }
         }

         //如果上面没找到，从SessionState里去取
         if(userId <= 0) {
             // Otherwise falls back to SessionState's setting value.
             userId = SessionState.getInstance().getSettingValue();
         }

         // If neither source gives a positive id, nothing is sent.
         if (userId > 0)
        {

            Map<String, Object> map = new HashMap<String, Object>();
            // Here userid goes as an Integer and the times as Longs, unlike the String values used
            // by other requests.
            map.put("userid", userId);
            map.put("startutcminute", starttime);
            map.put("endutcminute", endtime);
            // The request name is kept exactly as spelled, and extra is attached as the body.
            postRequestWithExtra("fetchMinuterData", map, extra, callback);
        }
    }

    /**
     * 强制重传minute数据 (UTC时间戳)
     * @param starttime
     * @param endtime
     * @param callback
     */
    public void fetchMinuteDataRange(long starttime, long endtime, NetworkCallback callback){
        // A null extra makes the user id come from SessionState.
        fetchMinuteData(starttime, endtime, null, callback);
     }

    /**
     * 检查本地minute数据的完整性
     * @param date
     * @param callback
     */
    public void checkAndDownloadMinuteData(long date, NetworkCallback callback)
    {
        ClingDatabase clingDatabase = ClingDatabase.getInstance();

        long dayBegin = DateUtil.getDayBeginTime(date);
        // Same window as getMinuteDataCountOfDay: it starts 43200 before the day's start and spans
        // 129600.
        long startTime = dayBegin - 43200;
        long endTime = startTime + 129600;
        // The sum of locally stored calories over that window is the measure of how complete local
        // data is.
        int localCalorie = clingDatabase.getCaloriesSum(startTime, endTime);
        int threshold = 0;

        if(DateUtil.getDayBeginTime(date) == DateUtil.getDayBeginNow()){
        	// For today the threshold grows with minutes elapsed since the day's start: 36000 past
        	// the start gives 600 minutes, % 1440 keeps 600, and × 1.04 gives 624.
        	threshold = (int) (((date - DateUtil.getDayBeginTime(date))/60%1440) * 1.04);
        }else{
        	// Any other day needs a fixed sum of 2500 to count as complete.
        	threshold = 2500;
        }

        // Too few local calories means the whole window is fetched again; otherwise only the
        // server's count is requested, so the callback gets one kind of reply or the other.
        if(localCalorie < threshold){
            //重传当前所选日期的数据
            fetchMinuteDataRange(startTime, endTime, callback);
        }else{
        	getMinuteDataCountOfDay(date, callback);
            
        }

    }


    /**
     * 检查本地minute数据的完整性
     * @param date
     * @param pack1
     * @param extra
     * @param callback
     * @return
     */
    public boolean checkAndDownloadMinuteDataByDaytime2(long date, Map<String, Object> pack1, ValueModel extra, NetworkCallback callback)
    {

        // pack1 is expected to be a count reply with a "data" map holding "itemcount"; a null
        // pack1 throws here.
        Map<String, Object> data = (Map<String, Object>)pack1.get("data");
        
        int gotCount = AppUtils.getIntValue(data, "itemcount");


        ClingDatabase clingDatabase = ClingDatabase.getInstance();

        // Uses the same 129600-long window that the count request covered.
        long dayBegin = DateUtil.getDayBeginTime(date) - 43200;
        long dayEnd = dayBegin + 129600;

        // Local minute rows in the window are compared with the server's count.
        int count = clingDatabase.countMinutesBetween(dayBegin, dayEnd);
        Logger.debug(TAG, "checkAndDownloadMinuteDataByDaytime() got: %d, db: %d", gotCount, count);

        boolean validTimeRange = true;


        // Only fewer local rows than the server reports triggers a refetch; equal or more counts
        // as complete.
        if(count < gotCount)
        {
            //强制重传当前所选日期的数据
            fetchMinuteData(dayBegin, dayEnd, extra, callback);
            // false tells the caller a download was queued; true means nothing was sent.
            validTimeRange = false;

        }
        else
        {

            validTimeRange = true;
        }

        return validTimeRange;

    }

    public boolean checkAndDownloadMinuteDataByDaytime3(long date, Map<String, Object> pack1, NetworkCallback callback) {
        // Without extra, the refetch takes its user id from SessionState.
        return checkAndDownloadMinuteDataByDaytime2(date, pack1, null, callback);
    }

    /**
     *  获取最新版本信息
     * @param langcode (1 : en-us,	2 : zh-cn,	3 : zh-tw)
     * @param callback
     */
    public void getLatestVersion(int langcode, NetworkCallback callback)
    {
        String type = AppUtils.getPlatformType();
        // A null or empty platform type sends nothing.
        if(type != null && type.length() > 0)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            // The cached user id is formatted as a decimal String.
            map.put("userid", String.format("%d", SessionState.getInstance().getCachedInfo().userId));
            map.put("type", type);

            String lang = null;
            // Codes 1 to 3 map to language tags; any other code leaves "lang" out.
            switch(langcode)
            {
                case 1:
                    lang = "en-us";
                    break;

                case 2:
                    lang = "zh-cn";
                    break;

                case 3:
                    lang = "zh-tw";
                    break;

                default:
                    break;
            }

            if(lang != null)
                map.put("lang", lang);


            postRequest("getLatestVersion", map, callback);
        }
    }


    /**
     * 获取当对城市的空气质量
     * @param city
     * @param province
     * @param callback
     */
    public void getCityAqi(String city, String province, NetworkCallback callback)
    {
        // A null or empty city sends nothing.
        if(city != null && city.length() > 0)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            if(city != null && city.length() > 0)
                map.put("city", city.replace("市", ""));

            if(province != null && province.length() > 0)
            {
                //特别处理自治区
                if(province.contains("自治区"))
                {
                    // Names with "自治区" are shortened by matching Chinese or pinyin, for example
                    // "广西壮族自治区" becomes "广西"; unmatched names keep their full text.
                    if(province.contains("内蒙古") || province.toLowerCase().contains("neimenggu"))
                        province = "内蒙古";
                    else if(province.contains("新疆") || province.toLowerCase().contains("xinjiang"))
                        province = "新疆";
                    else if(province.contains("广西") || province.toLowerCase().contains("guangxi"))
                        province = "广西";
                    else if(province.contains("西藏") || province.toLowerCase().contains("xizang"))
                        province = "西藏";
                    else if(province.contains("宁夏") || province.toLowerCase().contains("ningxia"))
                        province = "宁夏";

                }

                // "省" and "市" are then removed, so "江苏省" is sent as "江苏".
                map.put("province", province.replace("省", "").replace("市", ""));
            }

            // Built directly rather than through postRequest, so no body is set on it here.
            NetworkRequest request = new NetworkRequest("getCityAqi", map, callback);
            enqueueRequest(request);
        }
    }


    /**
     * 请求报警连接状态
     * @param p1
     * @param p2
     * @param callback
     */
    public void requestAlarmConnectionStatus(long p1, long p2, NetworkCallback callback)
    {
        //判断p1和p2的合理性
        if(p2 >= p1 && p1 > 1388505600)
        {
            // Reached only when p2 is not before p1 and p1 is above the fixed lower bound;
            // otherwise nothing is sent.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("userid", String.valueOf(SessionState.getInstance().getCachedInfo().userId));
            map.put("begintime", p1);
            map.put("endtime", p2);

            postRequest("requestAlarmConnectionStatus", map, callback);
        }
    }


    /**
     * 请求 Rank数据
     * @param callback
     */
    public void mainGetRank(NetworkCallback callback)
    {
        // Nothing is sent unless the cached user id is positive.
        MemberDetail detail = SessionState.getInstance().getCachedInfo();

        if(detail.userId > 0)
        {
            Map<String, Object> params = new HashMap<String, Object>();
            //把User ID放入URL
            params.put("userid", String.valueOf(detail.userId));
            //排行榜类型
            params.put("rank_type", 1);

            // rank_type is always 1 here.
            postRequest("mainGetRank", params, callback);
        }
    }


    /**
     * 修改设备语言接口
     * @param language
     * @param callback
     */
    public void setDeviceLanguage(String language, NetworkCallback callback)
    {
        // The language is nested in a map sent as "device_cfg" through the shared "setUserProfile"
        // request.
        Map devicecfg_device_language = new HashMap();
        devicecfg_device_language.put("devicecfg_device_language", language);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("device_cfg", devicecfg_device_language);

        postRequest("setUserProfile", params, callback);
    }
    
    
    public void getLostDevicesList(NetworkCallback callback) {
        Map<String, Object> paras = new HashMap<>();

        // The user id comes from SessionState's setting value, not the cached member info;
        // non-positive ids send nothing.
        int userId = SessionState.getInstance().getSettingValue();
        if (userId > 0) {
            paras.put("userid", userId);
            postRequest("reqAllLostedDevicesList", paras, callback);
        }
    }


    //发送客户确认到后台
    public void sendRemindConfirms(int userId, ArrayList<Map<String, Object>> confirms, NetworkCallback callback){
        Map<String, Object> paras = new HashMap<String, Object>();
        // userId is sent as given, with no positive check, and the request name is kept as
        // spelled.
        paras.put("userid", userId);
        paras.put("confirms", confirms);
        postRequest("comfirmRemind", paras, callback);
    }

    //上传手机上的Found device记录到server
    public void reportFoundDevice(FoundDevice foundDevice, NetworkCallback callback){
        if(foundDevice != null){
            // A null device or a null map from toMap sends nothing.
            Map<String, Object> paras = foundDevice.toMap();
            if(paras != null){

                //发送到后台记录
                this.postRequest("reportFoundDevice", paras, callback);

            }
        }
    }

}

/*
 * Uploads an image as a multipart POST to apiUrl and reports the parsed reply to the callback of
 * the given NetworkRequest. upload builds the JSON request body with buildParams and toJson, signs
 * it together with a seconds timestamp, and packs text fields, a file header and the raw bytes
 * into a MultipartEntity. The HTTP call then runs on a new thread. The member cached in
 * SessionState supplies the user id for both the body and the file name, and nothing is sent
 * unless that id is positive.
 */
package com.tortavia.clingsdk.network;

import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.JsonUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureUploader
{
    /**
     * This field is public and static, so each upload uses whatever value it holds at the moment
     * upload runs.
     */
    public static String apiUrl = "http://203.0.113.10:8888/api/direct";

    private final String[] supportedExtensions = { ".jpg", ".jpeg", ".png", ".bmp", ".gif", ".txt", ".doc",
            ".docx", ".csv", ".xls", ".xlsx", ".pdf" };

    private static String tag = "b";

    public PictureUploader()
    {
    }

    public static String getApiUrl()
    {
        return apiUrl;
    }

    /**
     * Keys and String values are wrapped in backslash-escaped quotes (\"). Other values use
     * toString, so a width of 150 becomes 150. A List value is treated as a list of maps, and each
     * item is rendered recursively inside [ ]. Keys follow the map's iteration order, which for a
     * HashMap is not fixed.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static String toJson(Map<String, Object> map)
    {
        StringBuilder json = null;
        if (map != null)
        {
            json = new StringBuilder();
            json.append("{");
            int i = 0;
            for (String key : map.keySet())
            {
                if (i > 0)
                    json.append(",");
                json.append("\\\"" + key + "\\\":");
                Object obj = map.get(key);
                if (obj != null)
                {
                    String tmp = null;
                    if (obj instanceof List)
                    {
                        List<Map> list = (List<Map>) obj;
                        json.append("[");

                        int ii = 0;
                        for (Map item : list)
                        {
                            if (ii > 0)
                                json.append(",");
                            json.append(toJson(item));
                            ii++;
                        }
                        json.append("]");
                    }
                    else
                    {
                        tmp = obj instanceof String ? "\\\"" + obj.toString() + "\\\"" : obj.toString();
                        json.append(tmp);
                    }
                }
                i++;
            }
            json.append("}");
        }

        return json.toString();
    }

    /**
     * Fixed fields mark the upload as user pictures. The category number is converted by
     * AppUtils.getCategory, and userid is added only when a cached member exists. The crop list
     * requests two center-square sizes, 150 by 150 and 250 by 250, which toJson renders as an
     * array of two objects.
     */
    private static Map<String, Object> buildParams(int category, String baseName)
    {
        Map<String, Object> requestInfo = new HashMap<String, Object>();
        requestInfo.put("category", AppUtils.getCategory(category));
        requestInfo.put("type", "pictures");
        requestInfo.put("client", "user");

        MemberDetail member = SessionState.getInstance().getCachedInfo();
        if (member != null)
        {
            requestInfo.put("userid", member.userId);
        }

        List<Map<String, Object>> sizeInfo = new ArrayList<Map<String, Object>>();

        Map<String, Object> cropOptions = new HashMap<String, Object>();
        cropOptions.put("type", "centersquare");
        cropOptions.put("width", 150);
        cropOptions.put("height", 150);
        sizeInfo.add(cropOptions);

        cropOptions = new HashMap<String, Object>();
        cropOptions.put("type", "centersquare");
        cropOptions.put("width", 250);
        cropOptions.put("height", 250);
        sizeInfo.add(cropOptions);
        requestInfo.put("crop", sizeInfo);
        return requestInfo;
    }

    public static void upload(int category, byte[] rawBytes, String udid, String clientVersion, NetworkRequest request) throws NonRepeatableRequestException
    {
        Logger.enableTag(tag);
        NetworkCallback callback = null;
        if (request != null)
        {
            callback = request.callback;
        }

        final NetworkCallback pendingCallback = callback;
        
        try
        {
            MemberDetail member = SessionState.getInstance().getCachedInfo();
            // With no positive user id, nothing is sent and no callback fires.
            if (member.userId > 0)
            {
                // The file name combines the member id with the current time in GMT+8, whatever
                // the device zone is. User 42 gets "42_" followed by two-digit month, day, hour,
                // minute and second, then .png for category 0 or .jpg for any other category.
                Date now = new Date(System.currentTimeMillis());
                String dt = DateUtil.formatDateInZone(now, new SimpleDateFormat("MM_dd_HH_mm_ss", Locale.US),
                        TimeZone.getTimeZone("GMT+8"));

                String baseName = String.format(Locale.US, "%d_%s", member.userId, dt);
                String ext = (category == 0) ? "png" : "jpg";
                String filePath = baseName + "." + ext;

                String timestamp = String.valueOf(DateUtil.currentTimeSeconds());

                // The same body string is both signed and sent as request_body, so the signature
                // covers exactly the text the server receives.
                String body = toJson(buildParams(category, baseName));

                String signature = ClingNetWorkService.createSignatureWithParamStringOld(body, timestamp);

                // Parts are added in a fixed order: five text fields, then the ufile header with
                // the generated file name and extension, then the image bytes. finish is called
                // only after the last part.
                MultipartEntity entity = new MultipartEntity("----WebKitFormBoundaryHK8cnWpYILsvr3LC");
                entity.addTextPart("udid", udid);
                entity.addTextPart("version", clientVersion);
                entity.addTextPart("timestamp", timestamp);
                entity.addTextPart("signature", signature);
                entity.addTextPart("request_body", body);

                entity.addFilePart("ufile", null, filePath, ext);

                entity.addRawBytes(rawBytes);

                entity.finish();

                Logger.debug(tag, "entity:\n" + entity.toString());

                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter("charset", "UTF-8");
                // Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = 60000;
                httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 60000;
                httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutSocket);

                // Writes the endpoint into the request's filePath, so whoever handles the callback
                // can see where the upload went.
                request.filePath = apiUrl;
                final HttpPost httpPost = new HttpPost(apiUrl);
                httpPost.setEntity(entity);

                final HttpClient httpClient = new DefaultHttpClient(httpParameters);

                // The blocking HTTP call runs on a new thread, so upload returns as soon as the
                // thread starts. Every callback from here on is made on that thread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Header headers[] = httpPost.getAllHeaders();
                            for (Header header : headers)
                            {
                                Logger.debug(tag, "header: " + header.getName() + ": " + header.getValue());
                            }

                            HttpResponse httResponse = httpClient.execute(httpPost);

                            String response = EntityUtils.toString(httResponse.getEntity());

                            Logger.debug(tag, "Multipart: response: %s", response);

                            // The reply is parsed only when there is a callback to receive it.
                            if (pendingCallback != null)
                            {
                                JSONObject jsonObject = new JSONObject(response);
                                HashMap<String, Object> result = new HashMap<String, Object>();
                                JsonUtil.fillMap(jsonObject, result, (String[]) null);

                                // status_code is compared as a string. "200" calls onMapResult
                                // with the reply copied into a map by JsonUtil.fillMap. Any other
                                // value passes the JSONObject to onFailure. A missing status_code
                                // throws JSONException, which also ends in onFailure.
                                if (jsonObject.getString("status_code").equals("200"))
                                {
                                    pendingCallback.onMapResult(request, result);
                                }
                                else
                                {
                                    pendingCallback.onFailure(request, jsonObject);
                                }
                            }
                        }
                        catch (ClientProtocolException e)
                        {
                            // Transport and parsing failures are printed and passed to onFailure
                            // as the exception itself. Server-side failures, by contrast, arrive
                            // as a JSONObject.
                            e.printStackTrace();
                            if (pendingCallback != null)
                            {
                                pendingCallback.onFailure(request, e);
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            if (pendingCallback != null)
                            {
                                pendingCallback.onFailure(request, e);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            if (pendingCallback != null)
                            {
                                pendingCallback.onFailure(request, e);
                            }
                        }
                    }
                }).start();
            }
        }
        catch (Exception e)
        {
            // Catches anything thrown while preparing the upload on the calling thread and reports
            // it through onFailure on that same thread.
            e.printStackTrace();
            
            if (pendingCallback != null)
            {
                pendingCallback.onFailure(request, e);
            }
        }
    }
}

/*
 * Checks the server for a newer build of the running app and, from the answer, downloads the APK,
 * reports one already on storage, or reports that nothing is needed. checkForUpdate sends the
 * request with responseCallback. The callback's map handler builds appInfo, parses the remote
 * version code and compares it with the installed versionCode. It then takes one of three
 * outcomes, each reported through the optional UpdateListener. appInfo is null until a matching
 * response arrives, so the public getters depend on a completed check.
 */
package com.solravio.hela.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solravio.hela.model.VersionInfo;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class AppUpdateManager {

    private static final String TAG = "r";
    private Context context;
    /**
     * Filled only by onMapResult for a "file/app" response; the getters below dereference it and
     * throw NullPointerException before that.
     */
    VersionInfo appInfo = null;
    /**
     * Last underscore-separated segment of appInfo.version, or 0 when the version is null, so a
     * missing version never counts as newer.
     */
    private int remoteVersionCode = 0;
    private int localVersionCode = 0;
    private String apkDir;
    private int downloadProgress = 0;
    private String apkFileName;
    private UpdateListener listener = null;
    private ClingNetWorkService networkService = null;
    private NetworkRequest currentRequest = null;


    public AppUpdateManager(Context context, ClingNetWorkService networkService) {
        LogUtil.enableTag(TAG);
        this.context = context;
        this.networkService = networkService;
    }

    public void checkForUpdate() {
        if (networkService != null) {
            // Nothing is sent when no network service was given, and then no listener callback
            // fires either.
            new HelaDataRequest(networkService).signOutRequest(responseCallback);
        }
    }

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    public String getApkUrl() {
        return appInfo.url;
    }

    public String getApkFileName() {
        // The name is the text after the last slash: "a/b/c.apk" gives "c.apk"; since String.split
        // drops trailing empty strings, "a/b/" gives "b".
        String url = appInfo.url;
        String fileName = null;
        String[] splited = url.split("/");
        int len = splited.length;
        fileName = splited[len - 1];

        return fileName;
    }

    public String getApkChecksum() {
        return appInfo.desc;
    }

    public long getApkSize() {
        return appInfo.size;
    }

    private boolean isUpdateAvailable() {
        // Re-reads the installed versionCode on every call; the comparison is strict, so an equal
        // remote code means no update.
        readLocalVersionCode();
        if (remoteVersionCode > localVersionCode) {
            return true;
        }
        return false;
    }

    private int readLocalVersionCode() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String version = packInfo.versionName;
            localVersionCode = packInfo.versionCode;
            LogUtil.debug(TAG, "appVersionCode is " + localVersionCode);

        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException localVersionCode keeps its previous value, initially 0, so
            // any positive remote code then counts as newer.
            e.printStackTrace();
        }

        return localVersionCode;
    }

    private void parseRemoteVersion() {
        String checksum;
        String version = appInfo.version;
        String[] splited;
        if (version != null) {
            // Example: "name_2_17" splits into three parts and "17" becomes remoteVersionCode; a
            // last part that is not an integer throws NumberFormatException out of the response
            // handler.
            splited = version.split("_");
            int len = splited.length;
            int remVersionCode = Integer.valueOf(splited[len - 1]).intValue();
            remoteVersionCode = remVersionCode;

            String url = appInfo.url;
            checksum = appInfo.desc;
            long size = appInfo.size;

        } else {
            remoteVersionCode = 0;
        }
    }

    // response callback
    private NetworkCallback responseCallback = new NetworkCallback() {
        @Override
        public void onBytesResult(NetworkRequest request, Object response) {
        }

        @Override
        public void onFailure(NetworkRequest request, Object response) {

            // A failed check is reported as onCheckComplete(true), the same call used when no
            // update is needed.
            if (listener != null) {
                listener.onCheckComplete(true);
            }

        }

        @Override
        public void onStringResult(NetworkRequest request, String rawResponse) {
        }

        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> response) {

            // Only responses to the "file/app" path are handled; any other path, or a response
            // without a "data" map, leaves state unchanged and notifies no one.
            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/app")) {
                LogUtil.debug(TAG, "response map is " + response.toString());

                Map dataMap = (Map) response.get("data");

                if (dataMap != null) {
                    appInfo = new VersionInfo(dataMap);
                    parseRemoteVersion();

                    // we use session token field to store apk file name.
                    GlobalCache.getInstance().sessionToken = getApkFileName();

                    // device id field to store check sum
                    GlobalCache.getInstance().deviceId = getApkChecksum();

                    String apkFileName = getApkFileName();
                    String strExternalStoragePath = HelaCommonUtil.getStorageRoot();
                    apkDir = strExternalStoragePath + File.separator + "apk" + File.separator;
                    File apkFile = new File(apkDir, apkFileName);

                    // First outcome: a newer build, no APK with that name yet, and downloading
                    // permitted; the no-prompt flag is cleared and the download starts.
                    if (isUpdateAvailable() && !apkFile.exists() && HelaCommonUtil.isDownloadAllowed()) {
                        ClingSharedPreferenceUtil.getInstance().setNewVersionAvailable(true);
                        ClingSharedPreferenceUtil.getInstance().setDialogNoPrompt(false);
                        if (listener != null) {
                            listener.onUpdateAvailable(isUpdateAvailable());
                        }

                        prepareApkDir();

                    } else if (isUpdateAvailable() && apkFile.exists()) {
                        // Second outcome: the APK for this name is already on storage, so
                        // listeners hear onApkReady instead of a new download; this branch does
                        // not consult isDownloadAllowed.
                        ClingSharedPreferenceUtil.getInstance().setNewVersionAvailable(true);
                        if (listener != null) {
                            listener.onApkReady();
                        }
                    } else {
                        // Reached when no newer build exists, or when one exists but no file is
                        // present and downloading is not permitted; both clear the new-version
                        // flag.
                        ClingSharedPreferenceUtil.getInstance().setNewVersionAvailable(false);
                        if (listener != null) {
                            listener.onCheckComplete(true);
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onHttpResponse(NetworkRequest p0, HttpResponse p1) {
            return false;
        }


    };

    private void prepareApkDir() {

        // mkdir creates only the final "apk" folder, so nothing is created if the storage root
        // itself is missing; any exception from starting the download is caught and printed here.
        apkDir = HelaCommonUtil.getStorageRoot() + File.separator + "apk" + File.separator;
        File apkFile = new File(apkDir);
        if (!apkFile.exists()) {
            apkFile.mkdir();
        }

        try {
            downloadApk();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void downloadApk() {
        String url = getApkUrl();
        downloadProgress = 0;
        int apkSize = (int) getApkSize();
        apkFileName = getApkFileName();

        // Progress updates are ignored; only completion reaches the listener, always as
        // onDownloadComplete(true).
        networkService.startDownloadApk(url, apkSize, apkDir + File.separator + apkFileName, new FileDownloader.ProgressListener() {
            @Override
            public void onProgress(long progress) {
            }

            @Override
            public void onComplete(byte[] buffer) {
                if (listener != null) {
                    listener.onDownloadComplete(true);
                }
            }

        });
    }

    public interface UpdateListener {
        void onUpdateAvailable(boolean hasUpdate);

        void onCheckComplete(boolean hasUpdate);

        void onDownloadComplete(boolean success);

        void onApkReady();
    }

}

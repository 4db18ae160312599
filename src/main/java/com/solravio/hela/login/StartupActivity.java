/*
 * Runs the app's launch screen: it sets up local storage and the network service, asks for the
 * privacy policy and runtime permissions, shows a carousel of server-supplied startup photos, and
 * then moves on either to automatic sign-in or to the login screen. Photo metadata arrives through
 * networkCallback and is saved to preferences, so the next launch can build the carousel from the
 * cached copy. Downloaded images are counted until the expected total is reached, and only then is
 * the pager filled. Reaching the last carousel page posts autoLoginRunnable through delayHandler2,
 * and installApk removes that pending runnable whenever sign-in starts another way or permissions
 * are refused.
 */
package com.solravio.hela.login;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.adapter.LoopPagerAdapter;
import com.solravio.hela.baseview.HelaPageDotView;
import com.solravio.hela.baseview.HelaViewPager;
import com.solravio.hela.util.HelaApp;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaAppVersionCheckActivity;
import com.solravio.hela.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.model.LoginSession;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.util.BleDisconnectDao;
import com.tortavia.clingsdk.util.BleFeatures;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.PermissionUtil;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;

/**
 * Each step of the launch flow is driven by a base-class callback, a network callback, a timer or
 * a dialog button rather than by one linear method, so most fields here carry state between those
 * callbacks.
 */
public class StartupActivity extends HelaAppVersionCheckActivity {

    /**
     * Built with scrolling turned off in onCreate, so the user cannot drag pages and only the
     * carousel timer moves them.
     */
    private HelaViewPager viewPager = null;
    private LoopPagerAdapter pagerAdapter;
    /**
     * Pages actually shown by the adapter; refilled from imageViews only once every listed photo
     * has finished downloading, and the same list instance is then handed to the adapter.
     */
    private List<View> pageViews;
    /**
     * One image view per photo URL, built by loadStartupPhotos before the downloads finish.
     */
    private ArrayList<View> imageViews;

    private int[] defaultImageIds = {
            R.drawable.startup_2x
    };

    private int[] chineseImageIds = {
            R.drawable.startup_chn_2x
    };

    private int[] englishImageIds = {
            R.drawable.startup_eng_2x
    };

    private ArrayList<String> photoUrls;

    /**
     * Value of "totalcount" from the photo metadata; onBytesResult compares the download count
     * against it to decide when the carousel is complete.
     */
    private int totalPhotoCount = 0;
    private int pageCount = 0;

    /**
     * Carousel.
     */
    private TimerTask carouselTask = null;
    /**
     * Runs carouselTask on its own background thread, which is why the task posts its page change
     * back to the UI thread.
     */
    private Timer carouselTimer = null;
    private int carouselDelay = 2500; // a page shows for given delay.
    /**
     * Used both as the interval between page advances and as the wait, after the last page is
     * shown, before auto sign-in is posted.
     */
    private int carouselPeriod = 2500;

    /**
     * Permission.
     */
    private boolean permissionGranted = true;

    /*!
     * The delay handler.
     */
    private Handler delayHandler2;

    /*!
     * The runnable code to be executed by the delay handler when time is up.
     */
    private Runnable autoLoginRunnable;

    @Override
    protected boolean isRecoveryBlocked() {
        return true;
    }

    @Override
    protected void handleBack() {
        // The pending auto sign-in is removed before leaving, so it cannot fire after the user has
        // gone back.
        installApk();
        goBack();
    }

    @Override
    protected void onNetworkReady() {
        // A stored default user with no logout flag qualifies for automatic sign-in; every other
        // case goes through the login screen.
        LoginSession session = UserLoginDao.getDefaultUser();
        if (!ClingSharedPreferenceUtil.getInstance().isLogoutFlag() && session !=null){
            // Both branches hide the pager, the page dots and the skip button, so once the network
            // is ready the carousel is no longer visible.
            viewPager.setVisibility(View.GONE);
            HelaPageDotView dotView = (HelaPageDotView) this.findViewById(R.id.Pdv_startup_ads);
            dotView.setVisibility(View.GONE);
            Button skipCarouselAdvImgsBtn = (Button)this.findViewById(R.id.btn_skip_carouselAdvImages);
            skipCarouselAdvImgsBtn.setVisibility(View.GONE);
            // If permissions were refused, sign-in starts instead from the OK button of the
            // permission dialog.
            if (permissionGranted) {
                startAutoSignIn();
            }
        }else {
            viewPager.setVisibility(View.GONE);
            HelaPageDotView dotView = (HelaPageDotView)this.findViewById(R.id.Pdv_startup_ads);
            dotView.setVisibility(View.GONE);
            Button skipCarouselAdvImgsBtn = (Button)this.findViewById(R.id.btn_skip_carouselAdvImages);
            skipCarouselAdvImgsBtn.setVisibility(View.GONE);
            // When the policy is not yet accepted, nothing happens here; the Next button of the
            // privacy dialog performs the same move to LogInActivity.
            if(privacyAccepted){
                // Blocks the calling thread for one second before switching screens.
                sleepMillis(1000);
                openPage(LogInActivity.class);
                closeActivity();
            }
        }
    }

    // Delayed login process
    private void postDelayedCheck(long delayTime) {
        // Posting the same runnable again while one is still pending queues a second run;
        // installApk removes every pending instance.
        delayHandler2.postDelayed(autoLoginRunnable, delayTime);
    }

    /**
     * Cancelling the base-class dialog deliberately does nothing on this screen.
     */
    @Override
    protected void onDialogCancel() {
    }

    /**
     * onCreate: start network service and set up the startup pages.
     */
    @Override
    public void onCreate(Bundle args) {
        LogUtil.enableTag(logTag);


        // Runtime permissions are only requested when the BLE features are supported; the outcome
        // arrives in onRequestPermissionsResult.
        if (BleFeatures.isSupported()) {
            if (!PermissionUtil.hasAllPermissions(this)) {
                PermissionUtil.requestPhonePermission(this);
            }
        }

        int appLanguage = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
        LogUtil.debug(logTag,"jdoe StartupActivity onCreate ClingSharedPreferenceUtil.getInstance().getAPPLanguage()  is " + appLanguage);


        // Init local info database
        HelaCommonUtil.initDatabase(this);

        // Init user login DB
        UserLoginDao.init();

        // Init BLE DB
        BleDisconnectDao.ensureTable();

        // The local databases are set up before super.onCreate, so they already exist when the
        // base activity's own setup runs.
        super.onCreate(args);

        // A second instance started into an existing task closes at once, leaving only the task's
        // root startup screen to drive the launch flow.
        if (!isTaskRoot()) {
            // Don't continue to setup UI, destroy this activity and return.
            finish();
            return;
        }

        setContentView(R.layout.activity_startup);
        HelaCommonUtil.setClingServicesEnabled(this, true);
        // Set before the service is started so the base activity knows to bind to the network
        // service this screen launches.
        shouldBindNetwork = true;

        Intent intent = new Intent(this, ClingNetWorkService.class);
        startService(intent);

        this.viewPager = (HelaViewPager)this.findViewById(R.id.Viewpager_startup_Content);
        this.viewPager.setScrollable(false);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // The dots follow the selected page; the view is looked up on every selection and
                // skipped if it is absent.
                HelaPageDotView dotView = (HelaPageDotView)findViewById(R.id.Pdv_startup_ads);
                if (dotView != null) {
                    dotView.setHighlight(position);
                }

                // If last page
                if (StartupActivity.this.pageViews != null
                        && StartupActivity.this.pageViews.size() - 1 == position) {
                    stopCarousel();

                    if (StartupActivity.this.permissionGranted){
                        postDelayedCheck(carouselPeriod);
                    }
                }
            }
        });
        // Stored in the field so onNetworkReady can tell whether it may move on to the login
        // screen by itself.
        privacyAccepted=ClingSharedPreferenceUtil.getInstance().isPrivacyPolicyAccepted();

        if (privacyAccepted == false) {
            LogUtil.debug(logTag, "Privacy policy false");
            // The dialog cannot be cancelled, so the only way forward is the Next button once the
            // check box is ticked.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.view_privacy_policy, null);
            final AlertDialog privacyDialog = builder.create();

            privacyDialog.setView(dialogLayout, 0, 0, 0, 0);
            privacyDialog.setCancelable(false);
            privacyDialog.show();

            final TextView nextButton = (TextView) dialogLayout.findViewById(R.id.Btn_PrivacyPolicy_Next);
            final RadioButton checkButton = (RadioButton) dialogLayout.findViewById(R.id.RBtn_PrivacyPolicy_Check);
            final TextView linkView = (TextView) dialogLayout.findViewById(R.id.Txtv_PrivacyPolicy_Link);


            checkButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Any change of the check box recolours Next as a sign that it is now active;
                    // the tick itself is checked again on click.
                    nextButton.setBackgroundColor(StartupActivity.this.getResources().getColor(R.color.privacy_policy_sure_color));
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clicks while the box is unticked are ignored, so acceptance is only stored
                    // after an explicit tick.
                    if (checkButton.isChecked()) {
                        ClingSharedPreferenceUtil.getInstance().setPrivacyPolicyAccepted(true);
                        // The acceptance is saved to preferences and passed on to the map
                        // component before the dialog closes and the login screen opens.
                        HelaApp.agreeMapPrivacy(getApplicationContext());
                        privacyDialog.dismiss();
                        sleepMillis(1000);
                        openPage(LogInActivity.class);
                        closeActivity();
                    }
                }
            });

            linkView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String sysLanguage = Locale.getDefault().getLanguage();
                    LogUtil.debug(logTag, "sysLanguage is "+ sysLanguage);
                    Uri uri;
                    // Only a system language of exactly "zh" opens the Chinese policy page; a
                    // null, empty or any other language code opens the English one.
                    if(sysLanguage==null ||sysLanguage.length()<=0 ||(!sysLanguage.equals("zh")))
                        uri = Uri.parse("http://privacy-info.example/yinsiquan_en.html");
                    else
                        uri = Uri.parse("http://privacy-info.example/yinsiquan_ch.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

        }

        // Builds pages from the metadata saved by the previous launch, if any; fresh metadata from
        // the server replaces it later through onStartupDataLoaded.
        loadCachedStartupImages(); // start to download startup images

        delayHandler2 = new Handler();
        // Fired after the last carousel page; it does nothing while the session is marked paused.
        autoLoginRunnable = new Runnable() {
            @Override
            public void run() {
                // Do auto login here
                // if not logged in, go on with login
                if (!SessionState.getInstance().paused) {
                    StartupActivity.this.startAutoSignIn();
                }
            }
        };
        Button skipCarouselAdvImgsBtn = (Button)this.findViewById(R.id.btn_skip_carouselAdvImages);
        skipCarouselAdvImgsBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // The pending auto login is removed first so the timer cannot call startAutoSignIn a
                // second time after the skip.
                installApk();
                // The skip button starts sign-in at once instead of waiting for the carousel to
                // reach its last page.
                startAutoSignIn();
            }
        });

    }

    @Override
    public void onDestroy() {
        // The timer is stopped first so it cannot post page changes while the bitmaps below are
        // being recycled.
        stopCarousel();
        int appLanguage = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
        LogUtil.debug(logTag,"jdoe StartupActivity onDestroy ClingSharedPreferenceUtil.getInstance().getAPPLanguage()  is " + appLanguage);

        if (this.photoUrls != null) {
            // Release memory used in ImageLoader.
            for (String url : this.photoUrls) {
                BitmapDrawable bd = ImageLoader.getCachedDrawable(url);

                if (bd != null) {
                    Bitmap bmp = bd.getBitmap();
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }

                    ImageLoader.removeFromLruCache(url);
                }
            }
        }

        if (this.pageViews != null) {
            // Release memory used in ViewPager.
            for (View v : this.pageViews) {
                // Bitmaps still held by the pager's image views are recycled as well; ones already
                // recycled above are skipped by the isRecycled check.
                if (v instanceof ImageView) {
                    ImageView imgView = (ImageView)v;
                    Drawable d = imgView.getDrawable();
                    if (d instanceof BitmapDrawable) {
                        Bitmap bmp = ((BitmapDrawable)d).getBitmap();
                        if (bmp != null && !bmp.isRecycled()) {
                            bmp.recycle();
                        }
                    }
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling that starts inside the pager is not passed to the base class's fling handling.
        if (isPointInView((int) e1.getX(), (int) e1.getY(), this.viewPager)) {
            return false;
        }

        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    protected void onPause() {
        this.dismissProgressNow();
        // Paired with the registration in onResume, so the domain receiver is only active while
        // the screen is in the foreground.
        unregisterReceiver(domainFailedReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        // Only request code 0 is handled here, and only the first result entry is inspected before
        // all permissions are checked again.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtil.debug(logTag, "ClingPermissionUtil permission granded");
                // Even with the first permission granted, the carousel only starts when every
                // required permission is now held.
                if (PermissionUtil.hasAllPermissions(this)) {
                    permissionGranted = true;
                    setupCarousel();
                    return;
                }
                else
                {
                    permissionGranted = false;
                }
            }
            else {
                permissionGranted = false;
                LogUtil.debug(logTag, "ClingPermissionUtil permission not granded");
            }
            // On refusal the user is told, any pending auto sign-in is removed and the carousel
            // stops; sign-in then waits for the dialog's OK button.
            showPermissionDialog();
            installApk();
            stopCarousel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        int appLanguage = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
        LogUtil.debug(logTag,"jdoe StartupActivity onResume ClingSharedPreferenceUtil.getInstance().getAPPLanguage()  is " + appLanguage);



        // Listens for the network service's report that the server domain lookup failed, which
        // opens the domain choice dialog.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_GET_NETWORK_DOMAIN_FAILED");
        registerReceiver(domainFailedReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart(){
        super.onStart();
        int appLanguage = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
        LogUtil.debug(logTag,"jdoe StartupActivity onStart ClingSharedPreferenceUtil.getInstance().getAPPLanguage()  is " + appLanguage);
    }

    /**
     * Receives every response for requests this screen starts: the photo metadata as a map and
     * each photo download as bytes.
     */
    private NetworkCallback networkCallback = new NetworkCallback() {
        @Override
        public void onStringResult(NetworkRequest request, String data) {

        }

        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> mapData) {
            LogUtil.debug(logTag,"mapData is "+mapData.toString());
            // The status is read as a string, so success means the text "200" in any letter case.
            String statusCode = (String)mapData.get("status_code");
            dismissProgress();

            if (statusCode.equalsIgnoreCase("200") ) {
                if (request != null && request.filePath != null) {
                    // Only responses to the photo-list request are handled; any other map result
                    // is still reported as consumed.
                    if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/show/photos")) {
                        onStartupDataLoaded(mapData);
                        return true;
                    }
                }
            }

            return true;
        }


        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onFailure(NetworkRequest request, Object data) {
            dismissProgress();

            if (request != null && request.filePath != null) {
                // For a failed photo-list request the cached carousel stays as it was; every
                // failure is passed to showError.
                if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/show/photos")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (StartupActivity.this.photoUrls != null) {
                                int photoSize = StartupActivity.this.photoUrls.size();
                            }
                        }
                    });
                }
            }

            showError(data);
        }

        @Override
        public void onBytesResult(NetworkRequest request, Object data) {
            if (request != null && request.filePath != null) {
                LogUtil.debug(logTag, "onFileDownloadResponse(), url: %s", request.filePath);
                dismissProgress();
                // Each download is attached to its image view by URL before it is counted.
                getImageView(request.filePath, data);
                // After download enough photos, the url should be included in photos list, loadedCount should also equal to photo count.
                if (StartupActivity.this.photoUrls != null && StartupActivity.this.photoUrls.contains(request.filePath)) {
                    ++StartupActivity.this.loadedCount;

                    // With totalcount 3, the third counted download resets the counter and copies
                    // the three image views into pageViews; the adapter update is posted to the UI
                    // thread.
                    if (StartupActivity.this.loadedCount >= StartupActivity.this.totalPhotoCount) {
                        // Trigger carousel display
                        StartupActivity.this.loadedCount = 0;

                        if (StartupActivity.this.pageViews == null) {
                            StartupActivity.this.pageViews = new ArrayList<View>();
                        }

                        StartupActivity.this.pageViews.clear();
                        if(imageViews != null)
                            StartupActivity.this.pageViews.addAll(imageViews);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                showDownloadNotification();
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Counts finished downloads of listed photos; reset to zero each time the expected total is
     * reached so a later batch starts again from zero.
     */
    private int loadedCount = 0;

    /**
     * Network callbacks may arrive off the UI thread, so saving and rebuilding the image views are
     * posted to it.
     */
    private void onStartupDataLoaded(final Map<String, Object> data) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (data != null) {
                    // The raw response is saved first, so the next launch can rebuild the carousel
                    // through loadCachedStartupImages.
                    saveStartupImages(data);
                    loadStartupPhotos(data);
                    if(photoUrls!=null)
                    {int photoSize = StartupActivity.this.photoUrls.size();
                        int photoCount = StartupActivity.this.totalPhotoCount;}
                }
            }
        });
    }

    /**
     * Stores the full response map under "startup_images", the key loadCachedStartupImages reads
     * back.
     */
    private void saveStartupImages(Map<String, Object> data) {
        if (data != null) {
           ClingSharedPreferenceUtil.getInstance().saveUserContent("startup_images", data);
        }
    }

    /**
     * Expects the map to hold "data", which in turn holds "photos" (a list of URLs) and
     * "totalcount".
     */
    private void loadStartupPhotos(Map<String, Object> data) {
        if (data != null) {
            Map<String, Object> photoInfo = HelaCommonUtil.getMap(data, "data");
            if (photoInfo != null) {
                this.photoUrls = HelaCommonUtil.getList(photoInfo, "photos");
                this.totalPhotoCount = HelaCommonUtil.getInt(photoInfo, "totalcount");

                // With totalcount 4 and only three URLs, no image views are built, though
                // photoUrls and totalPhotoCount keep the new values.
                if (this.photoUrls == null || this.photoUrls.size() < this.totalPhotoCount) {
                    return;
                }

                // A fresh list replaces the previous image views; the pager only shows them after
                // every download has been counted in onBytesResult.
                this.imageViews = new ArrayList<View>();
                for (String url : this.photoUrls) {
                    RecyclingImageView imageView = new RecyclingImageView(this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    imageViews.add(imageView);

                    // Load images
                    loadImage(imageView, url, networkCallback, false, false);
                }
            }
        }
    }

    /**
     * Removes every pending autoLoginRunnable from delayHandler2; the null checks cover calls made
     * before onCreate has created them.
     */
    private void installApk()
    {
        LogUtil.debug(logTag, "cancelDelayHandler entered");
        try {

            if (delayHandler2 != null && autoLoginRunnable != null) {
                LogUtil.debug(logTag, "cancelDelayHandler removing auto login");
                delayHandler2.removeCallbacks(autoLoginRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing once the activity is destroyed, because these calls arrive late from the
     * download callbacks.
     */
    private void showDownloadNotification() {
        if (!this.isDestroyed()) {
            if (this.pagerAdapter == null) {
                // The first full batch creates the adapter around pageViews; later batches stop
                // the carousel and swap the views into the existing adapter.
                this.pagerAdapter = new LoopPagerAdapter(this.pageViews);
                this.viewPager.setAdapter(this.pagerAdapter);
            } else {
                stopCarousel();
                this.pagerAdapter.setViews(this.pageViews);
                this.pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Restarting always cancels the previous timer first, so at most one carousel timer runs.
     */
    private void startCarousel() {
        stopCarousel();
        this.carouselTask = new TimerTask() {
            @Override
            public void run() {
                // Pages only advance while the adapter holds more than one page.
                if (StartupActivity.this.viewPager != null
                        && StartupActivity.this.viewPager.getAdapter() != null
                        && StartupActivity.this.viewPager.getAdapter().getCount() > 1) {
                    // The index is read on the timer thread and the move one page forward is
                    // posted to the UI thread.
                    final int currentIndex = StartupActivity.this.viewPager.getCurrentItem();
                    runOnUiThread(new Runnable(){
                        public void run() {
                            StartupActivity.this.viewPager.setCurrentItem(currentIndex + 1, true);
                        }
                    });
                }
            }
        };

        this.carouselTimer = new Timer();
        // With both values at 2500, the first advance comes 2.5 seconds after start and then one
        // every 2.5 seconds.
        this.carouselTimer.scheduleAtFixedRate(this.carouselTask, this.carouselDelay, this.carouselPeriod);
    }

    /**
     * Cancels both the task and its timer and clears the fields, so calling it again does nothing.
     */
    private void stopCarousel() {
        if (this.carouselTask != null) {
            this.carouselTask.cancel();
            this.carouselTask = null;
        }

        if (this.carouselTimer != null) {
            this.carouselTimer.cancel();
            this.carouselTimer = null;
        }
    }


    /**
     * Feeds the metadata saved on a previous launch into loadStartupPhotos; when nothing was saved
     * the null map is ignored there.
     */
    private void loadCachedStartupImages() {
        Map<String, Object> data = ClingSharedPreferenceUtil.getInstance().loadUserContent("startup_images");
        loadStartupPhotos(data);
    }

    /**
     * Lets the user choose a server domain when the domain lookup failed.
     **/
    private BroadcastReceiver domainFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the domain-failure action is handled; the dialog cannot be cancelled, so the
            // user must choose one of the two domains.
            if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_GET_NETWORK_DOMAIN_FAILED".equals(intent.getAction())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this, 3);

                LayoutInflater inflater = (LayoutInflater) StartupActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogLayout = inflater.inflate(R.layout.view_domain_selection, null);
                final AlertDialog domainDialog = builder.create();

                domainDialog.setView(dialogLayout, 0, 0, 0, 0);
                domainDialog.setCancelable(false);
                domainDialog.show();

                final TextView chinaDomain = (TextView) dialogLayout.findViewById(R.id.Txtv_UserDomain_ChineseDomain);
                final TextView globalDomain = (TextView) dialogLayout.findViewById(R.id.Txtv_UserDomain_GlobalDomain);


                chinaDomain.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        domainDialog.dismiss();
                        ClingSharedPreferenceUtil stteings = ClingSharedPreferenceUtil.getInstance();
                        // The choice is stored in preferences, the session is marked rebooted, and
                        // the network service's base URL is read back from what was stored.
                        stteings.setLastServerDomain("http://cn-api.example:8068/");

                        SessionState.getInstance().rebooted = true;
                        ClingNetWorkService.mServerBaseUrl = stteings.getLastServerDomain();
                    }
                });

                globalDomain.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        domainDialog.dismiss();
                        ClingSharedPreferenceUtil stteings = ClingSharedPreferenceUtil.getInstance();
                        stteings.setLastServerDomain("http://203.0.113.10:8078/");

                        SessionState.getInstance().rebooted = true;
                        ClingNetWorkService.mServerBaseUrl = stteings.getLastServerDomain();

                    }
                });
            }
        }
    };
    /**
     * Read from preferences in onCreate and set only there; onNetworkReady moves on to
     * LogInActivity by itself only when it is true.
     */
    private boolean privacyAccepted = false;


    private void showPermissionDialog() {
        // Posted to the UI thread so the dialog can be shown from any caller.
        StartupActivity.this.runOnUiThread(new Runnable() {

            @Override

            public void run() {

                AlertDialog dialog = createAlertDialog(StartupActivity.this, 0,
                        StartupActivity.this.getString(R.string.Text_Social_Plusyou_FeaturemeTitle),
                        StartupActivity.this.getString(R.string.permission_ungranted));

                // The dialog has a single button; pressing it starts sign-in even though
                // permissions were refused.
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.TEXT_OK),

                        new DialogInterface.OnClickListener() {

                            public void onClick(

                                    DialogInterface dialog, int

                                            which) {

                                // Only the negative button is set on this dialog, so that case is
                                // the one that can arrive here.
                                switch (which) {

                                    case AlertDialog.BUTTON_NEGATIVE:
                                        startAutoSignIn();
                                        break;


                                }

                            }
                        });

                dialog.setCancelable(false);

                dialog.setCanceledOnTouchOutside(false);

                dialog.show();
            }

        });
    }

    /**
     * Runs after permissions are granted; nothing happens until pageViews has been filled by a
     * complete download batch.
     */
    private void setupCarousel() {
        // Load images
        if (this.pageViews != null) {
            pageCount = this.pageViews.size();

            // Dots are built for one page or more, but the timer only runs for two or more pages.
            if (this.pageCount > 0) {
                HelaPageDotView dotView = (HelaPageDotView) this.findViewById(R.id.Pdv_startup_ads);
                dotView.setupView(this.pageCount);
            }

            if (this.pageCount > 1) {
                // Init timer to run auto carousel.
                stopCarousel();
                startCarousel();
            } else {
                // Disable scrolls.
                this.viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }

                });
            }
        }
    }

}

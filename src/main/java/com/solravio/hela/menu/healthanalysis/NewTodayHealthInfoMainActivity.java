/*
 * Shows the current day's health readings as a two-column grid of tiles that can be reordered,
 * opened and closed, and keeps that layout in sync with preferences and the server. onCreate reads
 * one open flag per tile id from ScoreCalculator, builds the grid order from the saved order and
 * the device's supported pages, creates the tiles and draws the grid lines. onResume fills each
 * tile from the stored daily record and local databases. The navigation bar's right action toggles
 * edit mode, where tiles shake, cancel buttons open or close tiles, and a long press drags an open
 * tile. Leaving edit mode sends a bitmask of open tiles through networkCallback4, whose replies
 * are routed by URL prefix.
 */
package com.solravio.hela.menu.healthanalysis;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solravio.hela.R;
import com.solravio.hela.model.UserRankInfo;
import com.solravio.hela.baseview.HelaTodayHealthInfoItemView;
import com.solravio.hela.baseview.HelaTouchScrollview;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.basictiles.SportsStatisticsActivity;
import com.solravio.hela.util.AnimationHelper;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaContentCacheActivity;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.WeightRecordDao;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.WeightParaModel;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.ScoreCalculator;
import com.tortavia.clingsdk.util.SessionState;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

public class NewTodayHealthInfoMainActivity extends HelaContentCacheActivity{

    /**
     * Key under which the parsed data/extend reply is written to the content cache.
     */
    private String getExtendDataKey() {
        return "MainActivity_EXTEND_DATA";
    }

    /**
     * One tile per item id (0, 1, 2, 3, 4, 6, 9, 15, 16); the digit in each name is that tile's
     * id. A field stays null when createItemViews skips its id, so every use checks for null
     * first.
     */
    private HelaTodayHealthInfoItemView itemView2, itemView3, itemView4, itemView0, itemView1, itemView6, itemView9, itemView15, itemView16;

    /**
     * Built from the "data" map of the data/extend reply by storeChartData.
     */
    private UserRankInfo healthChartData;

    /**
     * Worked out once when the activity is constructed, so the screen keeps showing the day it was
     * opened on even if it stays open past midnight.
     */
    private long currentDaySeconds = DateFormatUtil.currentTimeMillis()/1000;
    /**
     * Start of that day, used as the key for every daily-record load and for the day-total
     * download.
     */
    private long dayTimestamp = DateFormatUtil.getDayBeginTime(currentDaySeconds);
    private DailyHealthData dayTotalData;
    /**
     * Gates the download in onNetworkReady; the message handler clears it once the chart/get reply
     * has been processed.
     */
    private boolean isRefreshing = false;
    /**
     * Message code that the chart/get reply posts to messageHandler; other message codes are
     * ignored there.
     */
    private int refreshMessageWhat = 9999;

    /**
     * Holds the tiles and grid lines; it is also the surface that receives drag touches in edit
     * mode.
     */
    private RelativeLayout itemContainer = null;
    /**
     * Grid order: the item id at each grid position, filled row by row, two per row. Ids are kept
     * unique by addItemIfVisible, and opened tiles sit ahead of closed ones after every edit.
     */
    private ArrayList<Integer> ItemOrder = new ArrayList<>();

    private View rowDivider;
    private View columnDivider;

    /**
     * Display width in pixels, read in onCreate. Half of it is the width of one grid column.
     */
    private int screenWidth2;
    /**
     * Raw screen position of the previous touch event. It is updated on every move, so each move
     * only shifts by the latest step.
     */
    private int touchStartX;
    private int touchStartY;
    /**
     * Change in x and y since the previous touch event.
     */
    private int dragDeltaX;
    private int dragDeltaY;
    /**
     * True while the grid is being edited. It is flipped only by buildActionFilter and is read
     * whenever a tile is refreshed, so cancel buttons follow the mode.
     */
    private boolean editMode = false;
    /**
     * Open state indexed by item id. Only ids 0, 1, 2, 3, 4, 6, 9, 15 and 16 are ever set, and
     * every other slot stays false, so those ids land in the closed list in loadItemOrder.
     */
    private boolean[] openFlags = new boolean[20];
    /**
     * The last shake animation loaded, kept so that exitEditMode can cancel it.
     */
    private Animation shakeAnimation;
    /**
     * Created at the end of onCreate and used to post delayed shake restarts; exitEditMode also
     * removes pending restarts through it.
     */
    private Handler handler3;

    /**
     * Ids whose open flag is set, in ascending order. It is filled by loadItemOrder and rebuilt
     * after each open/close. Its size caps how far down findDropIndex lets a tile be dropped, and
     * only ids in it can be dragged.
     */
    ArrayList<Integer> openItems = new ArrayList<>();

    /**
     * Tile height, gap and tile width in dp. All grid geometry (positions, hit slots, grid lines)
     * is derived from these three values.
     */
    private int iHeightFloat = 125;
    private int iDistanceOffset = 15;
    private int iItemWidth = 150;

    /**
     * Fills tile 16 with the most recent weight record, and only does so when that tile exists.
     */
    private void updateDistanceItem() {
        if (itemView16 != null) {

            // Open state of tile 16 comes from the 0x800 flag of the active session time, matching
            // the bit sent for id 16 in requestOpenItemData.
            openFlags[16] = ScoreCalculator.hasFlag2048(ScoreCalculator.getActiveSessionTime());
            itemView16.setVisibility(View.VISIBLE);

            // One decimal place, at least one integer digit. For example 72.46 shows as "72.5",
            // and an empty history shows as "0.0".
            DecimalFormat df = new DecimalFormat("##0.0");
            WeightRecordDao weightDao = WeightRecordDao.getInstance();
            float weightV;
            String distanceStr;
            // Asks for a single record; if the list is null or empty, the value falls back to 0.
            ArrayList<WeightParaModel> listWeight = weightDao.getRecentWeights(1);
            if (listWeight != null && listWeight.size() > 0) {
                weightV = (float) listWeight.get(0).getWeight();
            } else {
                weightV = 0;
            }
            distanceStr = df.format(weightV);
            itemView16.setInfoText(16, distanceStr);
            itemView16.setItemType(16, openFlags[16]);
            itemView16.setCancelVisible(editMode);
            itemView16.setEditListener(editListener);
            itemView16.setOnClickListener(itemClickListener);
        }

    }

    /**
     * Re-renders every tile from stored data, without touching the network. It runs on resume and
     * again after profile replies.
     */
    private void refreshItemViews() {
        // If no daily record exists for the day, the tiles that depend on it keep whatever they
        // last showed, including tile 16, which is updated inside the same check.
        dayTotalData = HelaCommonUtil.loadDailyHealth(dayTimestamp);
        if (null != dayTotalData) {
            LogUtil.debug(logTag, "setItemViews dtdm is " + dayTotalData.toString());

            updateItem2(dayTotalData);
            updateItem3(dayTotalData);
            updateItem4(dayTotalData);
            updateItem6(dayTotalData);
            updateItem0(dayTotalData);
            updateItem1(dayTotalData);
            updateItem15(dayTotalData);
            updateDistanceItem();
        }

        // Tile 9 reads its value straight from the database, so it is refreshed even when there is
        // no daily record.
        updateItem9();
    }

    /**
     * Resolves a grid position to its tile through ItemOrder. It returns null for ids without a
     * case or whose field was left unassigned, and ArrayList.get throws for a position outside the
     * order.
     */
    private HelaTodayHealthInfoItemView getItemView(int index) {
        HelaTodayHealthInfoItemView iView = null;
        // Mapping from id to field must stay in step with the one in createItemViews and
        // onEditClick.
        switch (ItemOrder.get(index)) {
            case 0:
                iView = itemView0;
                break;
            case 1:
                iView = itemView1;
                break;
            case 2:
                iView = itemView2;
                break;
            case 3:
                iView = itemView3;
                break;
            case 4:
                iView = itemView4;
                break;
            case 6:
                iView = itemView6;
                break;
            case 9:
                iView = itemView9;
                break;
            case 15:
                iView = itemView15;
                break;
            case 16:
                iView = itemView16;
                break;
        }
        return iView;
    }

    /**
     * Shared callback for every request this screen makes; onMapResult tells replies apart by the
     * request path prefix after the server base URL.
     */
    private NetworkCallback networkCallback4 = new NetworkCallback() {
        @Override
        @Deprecated
        public void onStringResult(NetworkRequest req, String string) {
        }

        @Override
        public boolean onMapResult(NetworkRequest req, HashMap<String, Object> map) {
            // Chart reply: processing is handed to messageHandler rather than done on the
            // callback's own thread.
            if (req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")) {
                LogUtil.debug(logTag,"map is " + map);

                // messageHandler was created with the no-argument constructor while the activity
                // was being built, so it delivers on that thread's looper.
                Message msg = messageHandler.obtainMessage();
                msg.what = refreshMessageWhat;
                messageHandler.sendMessage(msg);

            } else if (req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/extend?")) {

                // Extend reply: the map is cached first, then parsed into healthChartData.
                LogUtil.debug(logTag,"data/extend map is "+map.toString());
                saveContentCache(getExtendDataKey(), map);
                storeChartData(map);

            } else if (req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl +"user/profile/edit")) {

                // Profile-edit reply: no UI change here; any other outstanding requests made with
                // this callback are cancelled.
                cancelRequest(networkCallback4);

            }
            else if (req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {

                // Profile-get reply: the grid order is persisted only when it is non-empty, so an
                // empty list never overwrites a saved order.
                NewTodayHealthInfoMainActivity.this.dismissProgress();
                LogUtil.debug(logTag,"onResponse user/profile/get map is "+map.toString());
                if (ItemOrder != null && ItemOrder.size() > 0) {
                    ClingSharedPreferenceUtil.getInstance().saveTodayHealthInfoOrder(ItemOrder);
                    showToast(R.string.TEXT_UpdateSettingSuccess);
                }
                // Views may only be touched on the UI thread, and this callback's thread is not
                // guaranteed to be it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshItemViews();
                    }
                });

            }


            // Returns false for every path, including the ones not matched above.
            return false;
        }

        @Override
        public boolean onHttpResponse(NetworkRequest req, HttpResponse response) {
            return false;
        }

        @Override
        public void onBytesResult(NetworkRequest req, Object obj) {
            LogUtil.debug(logTag, "onFileDownloadResponse(), url: %s", req.filePath);
            // Only avatar downloads are passed on; other byte replies are logged and otherwise
            // ignored.
            if (ImageLoader.isAvatarUrl(req.filePath)) {
                getImageView(req.filePath, obj);
            }
        }

        @Override
        public void onFailure(NetworkRequest req, Object obj) {
            // A failed profile edit or get shows the failure toast and redraws tiles from stored
            // data. showError below runs for every failure, whatever its path.
            if (req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit") || req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {

                showToast(R.string.TEXT_UpdateSettingFailed);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshItemViews();
                    }
                });

            }
            showError(obj);
        }
    };

    /**
     * Handles the chart-reply message: it reloads the day's record and clears the refresh gate. It
     * does not redraw any tile.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == refreshMessageWhat)
            {
                LogUtil.debug(logTag,"handler get the refreshing message");

                dayTotalData = HelaCommonUtil.loadDailyHealth(dayTimestamp);
                // With no stored record, a zeroed record is substituted, so later readers of
                // dayTotalData never see null after this message.
                if(null == dayTotalData) {
                    dayTotalData = new DailyHealthData();
                    dayTotalData.sleepTotal = 0;
                    dayTotalData.stepTotal = 0;
                    dayTotalData.caloriesTotal = 0;
                    dayTotalData.distanceTotal = 0;
                    dayTotalData.heartRate = 0;
                    dayTotalData.skinTemperature = 0;
                }
                isRefreshing = false;
            }
        }
    };

    /**
     * Called by the base activity once its network service is usable. The day-total download is
     * sent only while isRefreshing is set.
     */
    @Override
    protected void onNetworkReady(){
        if(isRefreshing)
        {
            LogUtil.debug(logTag, "onNetworkServiceConnected refresh is in");
            networkService.doDayTotalDataDownload(dayTimestamp, ClingNetWorkService.mDayTotalType_DAY, networkCallback4);
        }
    }

    /**
     * Binds the navigation bar that onCreate configures right after super.onCreate.
     */
    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.Navbar_TodayHealthInfoMain_NavbarView);
    }

    @Override
    protected void onRefreshRequested() {

    }

    /**
     * Inflates the layout that every findViewById call in this screen depends on.
     */
    @Override
    protected void rebindServices() {
        setContentView(R.layout.activity_new_todayhealthinfo_main);
    }

    /**
     * Toggles edit mode each time it is called. Cancel buttons on every existing tile follow the
     * new mode before the rest of the screen switches over.
     */
    @Override
    protected void buildActionFilter() {
        editMode = !editMode;

        if (itemView2 != null) {
            itemView2.setCancelVisible(editMode);
        }

        if (itemView3 != null) {
            itemView3.setCancelVisible(editMode);
        }

        if (itemView4 != null) {
            itemView4.setCancelVisible(editMode);
        }

        if (itemView0 != null) {
            itemView0.setCancelVisible(editMode);
        }

        if (itemView1 != null) {
            itemView1.setCancelVisible(editMode);
        }

        if (itemView6 != null) {
            itemView6.setCancelVisible(editMode);
        }

        if (itemView9 != null) {
            itemView9.setCancelVisible(editMode);
        }

        if (itemView15 != null) {
            itemView15.setCancelVisible(editMode);
        }

        if (itemView16 != null) {
            itemView16.setCancelVisible(editMode);
        }

        // Entering edit mode: the grid turns grey, the grid lines held in the fields go
        // transparent, and the right nav text changes to its finish label.
        if (editMode) {

            HelaTouchScrollview Scroll_View_Model = (HelaTouchScrollview) findViewById(R.id.scroll_new_todayhealthinfo_all);
            // Starts the shake and stores a fresh shakeAnimation. This must happen before
            // exitEditMode can cancel that animation.
            shakeItems();
            Scroll_View_Model.setBackgroundColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
            itemContainer.setBackgroundColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
            columnDivider.setBackgroundColor(Color.TRANSPARENT);
            rowDivider.setBackgroundColor(Color.TRANSPARENT);
            navigationBar.setNavRightText(R.string.Text_todayhealthinfomain_RightNav);

            // Only with a device id does the last open main tile lose its cancel button.
            refreshItemStates();
            // Tiles stop taking clicks so that touches fall through to itemContainer's drag
            // listener, which enableDragMode installs next.
            setItemsEnabled(false);
            enableDragMode();
            // Vertical scrolling is driven by the drag listener while editing, so the scroll
            // view's own scrolling is turned off.
            Scroll_View_Model.setScrollEnable(false);
        } else {
            // Leaving edit mode restores the normal look and sends the open-tile mask. The content
            // is then marked unchanged, so the base class sees nothing pending.
            exitEditMode();
            setContentChanged(false);
        }
    }

    /**
     * Runs exitEditMode without flipping editMode.
     */
    @Override
    protected void onSave() {
        exitEditMode();
    }

    /**
     * Tile 0 shows String.valueOf of the record's heartRate. Its open state comes from the 0x8
     * flag, matching the bit sent for id 0.
     */
    private void updateItem0(DailyHealthData dailyHealthData) {
        if (itemView0 != null) {

            openFlags[0] = ScoreCalculator.hasFlag8(ScoreCalculator.getActiveSessionTime());
            String heartRate = "";
            itemView0.setVisibility(View.VISIBLE);
            heartRate = String.valueOf(dailyHealthData.heartRate);
            itemView0.setItemType(0, openFlags[0]);
            itemView0.setInfoText(0, heartRate);
            itemView0.setCancelVisible(editMode);
            itemView0.setEditListener(editListener);
            itemView0.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Tile 6 shows the record's uvIndex as a whole number, with its open state from the 0x40 flag.
     */
    private void updateItem6(DailyHealthData dailyHealthData) {
        if (itemView6 != null) {

            openFlags[6] = ScoreCalculator.hasFlag64(ScoreCalculator.getActiveSessionTime());
            String uvIndexStr = "";
            itemView6.setVisibility(View.VISIBLE);
            // Locale.US keeps the digits ASCII whatever the device locale. %d requires an integral
            // value.
            uvIndexStr = String.format(Locale.US, "%d", dailyHealthData.uvIndex);
            itemView6.setItemType(6, openFlags[6]);
            itemView6.setInfoText(6, uvIndexStr);
            itemView6.setCancelVisible(editMode);
            itemView6.setEditListener(editListener);
            itemView6.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Tile 9 has no record parameter: its value comes from the database's getMaxVocSince. Its open
     * state comes from the 0x80 flag.
     */
    private void updateItem9() {
        if (itemView9 != null) {

            openFlags[9] = ScoreCalculator.hasFlag128(ScoreCalculator.getActiveSessionTime());
            String vocStr = "";
            itemView9.setVisibility(View.VISIBLE);

            ClingDatabase db = ClingDatabase.getInstance();
            if (db != null) {
                // Passes 15*60 = 900. Without a database instance, the text stays an empty string.
                int dayVocValue = db.getMaxVocSince(15*60);
                vocStr = String.valueOf(dayVocValue);
            }
            itemView9.setInfoText(9, vocStr);
            itemView9.setItemType(9, openFlags[9]);
            itemView9.setCancelVisible(editMode);
            itemView9.setEditListener(editListener);
            itemView9.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Tile 15 shows a blood-pressure pair from the database, with its open state from the 0x400
     * flag.
     */
    private void updateItem15(DailyHealthData dailyHealthData) {
        if (itemView15 != null) {

            openFlags[15] = ScoreCalculator.hasFlag1024(ScoreCalculator.getActiveSessionTime());
            String bpStr = "";

            itemView15.setVisibility(View.VISIBLE);

            // Starts as {0, 0}, so a missing database falls through to the "0 / 0" text.
            int[] bpValue = new int[2];
            ClingDatabase db = ClingDatabase.getInstance();
            if (db != null) {
                bpValue = db.getBloodPressureRange(86400, true);

            }
            // Both values must be non-zero to be shown. For example {120, 80} gives "120/80",
            // while {120, 0} gives "0 / 0". Note that the fallback text has spaces and the real
            // value has none.
            if (bpValue[0] != 0 && bpValue[1] != 0) {
                bpStr = String.valueOf(bpValue[0]) + "/" + String.valueOf(bpValue[1]);
            } else {
                bpStr = "0 / 0";
            }
            itemView15.setInfoText(15, bpStr);
            itemView15.setItemType(15, openFlags[15]);
            itemView15.setCancelVisible(editMode);
            itemView15.setEditListener(editListener);
            itemView15.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Tile 3 shows stepTotal with thousands grouping, with its open state from the 0x1 flag.
     * Unlike most tiles, it does not force itself visible.
     */
    private void updateItem3(DailyHealthData dailyHealthData) {
        if (itemView3 != null) {

            openFlags[3] = ScoreCalculator.hasFlag1(ScoreCalculator.getActiveSessionTime());
            String steps = HelaCommonUtil.formatThousands(dailyHealthData.stepTotal);
            itemView3.setCancelVisible(editMode);
            itemView3.setItemType(3, openFlags[3]);
            itemView3.setInfoText(3, steps);
            itemView3.setEditListener(editListener);
            itemView3.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Tile 4 shows caloriesTotal with thousands grouping, with its open state from the 0x2 flag.
     */
    private void updateItem4(DailyHealthData dailyHealthData) {
        if (itemView4 != null) {

            openFlags[4] = ScoreCalculator.hasFlag2(ScoreCalculator.getActiveSessionTime());
            // The int cast drops any fractional part before grouping, so 1234.9 would show as the
            // grouping of 1234.
            String cal = HelaCommonUtil.formatThousands((int) dailyHealthData.caloriesTotal);
            itemView4.setItemType(4, openFlags[4]);
            itemView4.setInfoText(4, cal);
            itemView4.setCancelVisible(editMode);
            itemView4.setEditListener(editListener);
            itemView4.setOnClickListener(itemClickListener);
        }

    }

    /**
     * Tile 2 shows sleepTotal as a formatted duration, with its open state from the 0x4 flag.
     */
    private void updateItem2(DailyHealthData dailyHealthData) {
        if (itemView2 != null) {
            openFlags[2] = ScoreCalculator.hasFlag4(ScoreCalculator.getActiveSessionTime());
            String sleep = DateFormatUtil.formatDurationHm2(dailyHealthData.sleepTotal);
            itemView2.setItemType(2, openFlags[2]);
            itemView2.setInfoText(2, sleep);
            itemView2.setCancelVisible(editMode);
            itemView2.setEditListener(editListener);
            itemView2.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Tile 1 shows skinTemperature to one decimal, with its open state from the 0x10 flag.
     */
    private void updateItem1(DailyHealthData dailyHealthData) {
        if (itemView1 != null) {

            openFlags[1] = ScoreCalculator.hasFlag16(ScoreCalculator.getActiveSessionTime());
            String temperature = "";
            itemView1.setVisibility(View.VISIBLE);
            // %.1f rounds half up, so 36.45 becomes "36.5", and Locale.US forces a dot as the
            // decimal separator. The value must be floating point or format throws.
            temperature = String.format(Locale.US, "%.1f", dailyHealthData.skinTemperature);
            itemView1.setItemType(1, openFlags[1]);
            itemView1.setInfoText(1, temperature);
            itemView1.setCancelVisible(editMode);
            itemView1.setEditListener(editListener);
            itemView1.setOnClickListener(itemClickListener);
        }
    }

    /**
     * A null map leaves any earlier healthChartData in place.
     */
    private void storeChartData(Map<String, Object> map)
    {
        if (null != map) {
            Map<String, Object> dataDict = HelaCommonUtil.getMap(map, "data");
            healthChartData = new UserRankInfo(dataDict);
        }
    }

    /**
     * Switches click handling on every existing tile. It is turned off in edit mode so that the
     * container, not the tiles, receives the drag gestures.
     */
    private void setItemsEnabled(boolean enable) {
        if (itemView2 != null) {
            itemView2.setEnabled(enable);
            itemView2.setClickable(enable);
        }

        if (itemView3 != null) {
            itemView3.setEnabled(enable);
            itemView3.setClickable(enable);
        }

        if (itemView4 != null) {
            itemView4.setClickable(enable);
            itemView4.setEnabled(enable);
        }

        if (itemView0 != null) {
            itemView0.setClickable(enable);
            itemView0.setEnabled(enable);
        }

        if (itemView1 != null) {
            itemView1.setClickable(enable);
            itemView1.setEnabled(enable);
        }

        if (itemView6 != null) {
            itemView6.setClickable(enable);
            itemView6.setEnabled(enable);
        }

        if (itemView9 != null) {
            itemView9.setClickable(enable);
            itemView9.setEnabled(enable);
        }

        if (itemView15 != null) {
            itemView15.setClickable(enable);
            itemView15.setEnabled(enable);
        }

        if (itemView16 != null) {
            itemView16.setClickable(enable);
            itemView16.setEnabled(enable);
        }
    }


    /**
     * Draws the grid lines: one horizontal line above each row plus one below the last, and one
     * vertical line down the middle. Both fields keep only the last view created, so later colour
     * changes reach only those lines.
     */
    private void addDividers() {
        // Row pitch in pixels: one line width plus tile height plus gap.
        int temp = HelaCommonUtil.dpToPx(1) + HelaCommonUtil.dpToPx(iHeightFloat + iDistanceOffset);
        int idx = 0;
        // Number of rows, rounding up. For example, 7 tiles make 4 rows.
        idx = ItemOrder.size()/2;
        if (ItemOrder.size()%2 != 0) {
            idx++;
        }
        // The loop runs idx + 1 times. With 4 rows, lines are placed at 0, 1, 2, 3 and 4 times the
        // row pitch.
        for (int i = 0; i <= idx; i++) {
            RelativeLayout.LayoutParams hlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, HelaCommonUtil.dpToPx(1));
            hlp.setMargins(0, temp*i, 0, HelaCommonUtil.dpToPx(1));
            rowDivider = new View(this, null);
            rowDivider.setBackgroundColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
            rowDivider.setLayoutParams(hlp);
            rowDivider.setClickable(false);
            rowDivider.setEnabled(false);
            itemContainer.addView(rowDivider);
        }

        // The vertical line sits at half the screen width and runs the full height of all rows,
        // using the same pitch as the horizontal lines.
        int screenhalf = screenWidth2/2;
        int dp = HelaCommonUtil.dpToPx(1);
        int tp = idx*(HelaCommonUtil.dpToPx(iHeightFloat) + HelaCommonUtil.dpToPx(iDistanceOffset) + dp);
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(HelaCommonUtil.dpToPx(1), tp);
        vlp.setMargins(screenhalf, 0, dp, 0);
        columnDivider = new View(this, null);
        columnDivider.setBackgroundColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
        columnDivider.setLayoutParams(vlp);
        columnDivider.setClickable(false);
        columnDivider.setEnabled(false);
        itemContainer.addView(columnDivider);
    }

    /**
     * Builds ItemOrder from the saved order and the open flags, so loadOpenFlags must run first.
     * openItems is only appended to here, so this relies on being called once.
     */
    private void loadItemOrder() {

        ArrayList<Integer> closeItems = new ArrayList<>();
        // Splits every slot id 0 to 19 into open or closed. Ids without a tile are dropped later
        // by addItemIfVisible.
        for (int i = 0; i < openFlags.length; i++) {
            if (openFlags[i]) {
                openItems.add(i);
            } else {
                closeItems.add(i);
            }
        }

        LogUtil.debug(logTag,"mOpenArr is " + openItems.toString());

        // A null saved order is treated the same as an empty one.
        ItemOrder = ClingSharedPreferenceUtil.getInstance().getTodayHealthInfoOrder();
        if (ItemOrder == null) {
            ItemOrder = new ArrayList<>();
        } else {
            LogUtil.debug(logTag,"mArrItemOrder is "+ ItemOrder.toString());
        }

        // No saved order: open tiles first, then closed ones, each in ascending id order.
        if (ItemOrder.size() <= 0) {
            for (int i = 0; i < openItems.size(); i++) {
                addItemIfVisible(openItems.get(i));
            }
            for (int i = 0; i < closeItems.size(); i++) {
                addItemIfVisible(closeItems.get(i));
            }
        } else {
            // With a saved order, it is replayed through the same filter, so ids that are now
            // unsupported disappear and duplicates collapse. Closed ids missing from it are then
            // appended at the end.
            ArrayList<Integer> ArrAll = new ArrayList<>(ItemOrder);
            ItemOrder.clear();
            for (int i = 0; i < ArrAll.size(); i++) {
                addItemIfVisible(ArrAll.get(i));
            }
            for (int i = 0; i < closeItems.size(); i++) {
                addItemIfVisible(closeItems.get(i));
            }
        }

        // The filtered order is written back only when a device id exists.
        if (ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            ClingSharedPreferenceUtil.getInstance().saveTodayHealthInfoOrder(ItemOrder);
        }
    }

    /**
     * Appends id i to ItemOrder unless it is already present or its page is unsupported; unknown
     * ids are ignored.
     */
    private void addItemIfVisible(int i) {
        switch (i) {
            case 2:
            case 3:
            case 4:
                // Ids 2, 3 and 4 share page bit 0x7. Ids 0 and 1 below follow the same rule, but
                // with 0x8 and 0x10: they are skipped only when the page is unsupported and a
                // device id exists, so without an id they are always added.
                if ((!HelaCommonUtil.isPageSupported(0x7) && ClingSharedPreferenceUtil.getInstance().hasClingId()) || ItemOrder.contains(i)) {
                    break;
                }
                ItemOrder.add(i);
                break;
            case 0:
                if ((!HelaCommonUtil.isPageSupported(0x8) && ClingSharedPreferenceUtil.getInstance().hasClingId()) || ItemOrder.contains(i)) {
                    break;
                }
                ItemOrder.add(i);
                break;
            case 1:
                if ((!HelaCommonUtil.isPageSupported(0x10) && ClingSharedPreferenceUtil.getInstance().hasClingId()) || ItemOrder.contains(i)) {
                    break;
                }
                ItemOrder.add(i);
                break;
            case 6:
                // Ids 6, 9 and 15 need their page bit (0x40, 0x80, 0x400) whether or not a device
                // id exists.
                if (HelaCommonUtil.isPageSupported(0x40) && !ItemOrder.contains(i)) {
                    ItemOrder.add(i);
                }
                break;
            case 9:
                if (HelaCommonUtil.isPageSupported(0x80) && !ItemOrder.contains(i)) {
                    ItemOrder.add(i);
                }
                break;
            case 15:
                if (HelaCommonUtil.isPageSupported(0x400) && !ItemOrder.contains(i)) {
                    ItemOrder.add(i);
                }
                break;
            // Id 16 is added whenever it is missing, with no page check.
            case 16:
                if (!ItemOrder.contains(i)) {
                    ItemOrder.add(i);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Animates each tile from where it is now to its slot in the new order, then adopts the new
     * order.
     */
    private void applyItemOrder(ArrayList<Integer> itemOrder) {
        Rect rect;
        HelaTodayHealthInfoItemView iView;
        Point point;
        // The loop walks the old order, so getItemView(i) still resolves against it; ItemOrder may
        // only be replaced after the loop.
        for (int i = 0; i < ItemOrder.size(); i++) {
            int itemID = ItemOrder.get(i);
            // Ids are unique, so at most one j matches. The tile's on-screen rect is the start
            // point and positionOf(j) is the target.
            for (int j = itemOrder.size() - 1; j >= 0; j--) {
                if (itemID == itemOrder.get(j)) {
                    rect = getItemRect(j);
                    iView = getItemView(i);
                    point = positionOf(j);
                    AnimationHelper.moveToPoint(iView, rect.left, rect.top, point);
                }
            }
        }
        ItemOrder = itemOrder;
    }

    /**
     * Turns the open flags into one bitmask and sends it as the user setting. For example, open
     * ids 3, 4 and 16 give 0x1 | 0x2 | 0x800 = 0x803.
     */
    private void requestOpenItemData() {
        long flagOp = 0;
        // The bits match the flags that the update methods read for each id, so the value sent
        // round-trips into the same open states.
        for (int i = 0; i < openFlags.length; i++) {
            if (openFlags[i]) {
                switch (i) {
                    case 0:
                        flagOp |= 0x00000008;
                        break;
                    case 1:
                        flagOp |= 0x00000010;
                        break;
                    case 2:
                        flagOp |= 0x00000004;
                        break;
                    case 3:
                        flagOp |= 0x00000001;
                        break;
                    case 4:
                        flagOp |= 0x00000002;
                        break;
                    case 6:
                        flagOp |= 0x00000040;
                        break;
                    case 9:
                        flagOp |= 0x00000080;
                        break;
                    case 15:
                        flagOp |= 0x00000400;
                        break;
                    case 16:
                        flagOp |= 0x00000800;
                        break;
                    default:
                        break;
                }
            }
        }
        // The mask goes through applyCapabilityMask on the cached session info before it is sent.
        long opFlag = SessionState.getInstance().getCachedInfo().applyCapabilityMask((long) flagOp);
        requestManager.setUserHib(opFlag, networkCallback4);
    }

    /**
     * Without a device id, no cancel button is locked.
     */
    private void refreshItemStates() {
        if (ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            updateItemStates();
        }
    }

    /**
     * Counts open tiles among ids 0, 1, 2, 3, 4, 15 and 16, ignoring 6 and 9. The last one counted
     * is remembered.
     */
    private void updateItemStates() {
        int sel = 0;
        int id = -1;
        for (int i = 0; i < ItemOrder.size(); i++) {
            int itemID = ItemOrder.get(i);
            switch (itemID) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 15:
                case 16:
                    if (openFlags[itemID]) {
                        sel++;
                        id = itemID;
                    }
                    break;
                default:
                    break;
            }
        }
        // One open tile: only its cancel button is disabled. With none open, id stays -1 and
        // nothing changes. With two or more, the cancel button is enabled on all seven.
        if (sel < 2) {
            // the last open main item must not be removable
            switch (id) {
                case 0:
                    itemView0.setCancelEnabled(false);
                    break;
                case 1:
                    itemView1.setCancelEnabled(false);
                    break;
                case 2:
                    itemView2.setCancelEnabled(false);
                    break;
                case 3:
                    itemView3.setCancelEnabled(false);
                    break;
                case 4:
                    itemView4.setCancelEnabled(false);
                    break;
                case 15:
                    itemView15.setCancelEnabled(false);
                    break;
                case 16:
                    itemView16.setCancelEnabled(false);
                    break;
                default:
                    break;
            }
        } else {
            setItemsSelected(true);
        }
    }

    /**
     * The listener returns false on each event, so the container's own touch handling still runs
     * and can detect the long press that starts a drag.
     */
    private void enableDragMode() {
        itemContainer.setClickable(true);
        itemContainer.setEnabled(true);
        itemContainer.setLongClickable(true);
        itemContainer.setOnTouchListener(containerTouchListener);
        itemContainer.setOnLongClickListener(itemLongClickListener);
    }

    /**
     * Restores the normal look and interaction. It assumes shakeItems has already run, because
     * shakeAnimation is cancelled unconditionally.
     */
    private void exitEditMode() {
        shakeAnimation.cancel();
        HelaTouchScrollview Scroll_View_Model = (HelaTouchScrollview) findViewById(R.id.scroll_new_todayhealthinfo_all);
        Scroll_View_Model.setBackgroundColor(getResources().getColor(R.color.white));
        itemContainer.setBackgroundColor(getResources().getColor(R.color.white));
        columnDivider.setBackgroundColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
        rowDivider.setBackgroundColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
        navigationBar.setNavRightText(R.string.TEXT_EDIT);
        setItemsEnabled(true);
        Scroll_View_Model.setScrollEnable(true);
        // Drops any shake restart still queued by a drop, so tiles do not start shaking again
        // after editing ends.
        handler3.removeCallbacks(shakeRunnable);
        // Each exit sends the current open mask, even if nothing changed.
        requestOpenItemData();
    }

    /**
     * Sets cancel availability for ids 0, 1, 2, 3, 4, 15 and 16; tiles 6 and 9 are never changed
     * here.
     */
    private void setItemsSelected(boolean select) {
        if (itemView2 != null) {
            itemView2.setCancelEnabled(select);
        }
        if (itemView3 != null) {
            itemView3.setCancelEnabled(select);
        }
        if (itemView4 != null) {
            itemView4.setCancelEnabled(select);
        }
        if (itemView1 != null) {
            itemView1.setCancelEnabled(select);
        }
        if (itemView0 != null) {
            itemView0.setCancelEnabled(select);
        }
        if (itemView15 != null) {
            itemView15.setCancelEnabled(select);
        }
        if (itemView16 != null) {
            itemView16.setCancelEnabled(select);
        }
    }

    /**
     * Maps a point in container coordinates to a grid position: row times 2 plus column. If dpToPx
     * scales by 3 and screenWidth2 is 1080, then (700, 900) gives row 900/420 = 2 and column
     * 700/540 = 1, so position 5.
     */
    private int indexAt(int x, int y) {
        int indexY = (y / HelaCommonUtil.dpToPx(iDistanceOffset + iHeightFloat)) * 2;
        int indexX = x / (screenWidth2 / 2);
        return indexY + indexX;
    }

    /**
     * Moves one entry of a copy of the order and animates every tile to its new slot. Equal
     * indices leave the order unchanged, but the tiles still animate back into their slots.
     */
    private void moveItem(int fromIndex, int toIndex) {
        ArrayList<Integer> tmpArrItemOrder = new ArrayList<>(ItemOrder);
        // Forward move: inserting after the target and then removing the original lands the item
        // on toIndex. For example, [a,b,c,d] from 0 to 2 becomes [a,b,c,a,d], then [b,c,a,d].
        // Backward, 3 to 1 becomes [a,d,b,c,d], then [a,d,b,c].
        if (fromIndex < toIndex) {
            tmpArrItemOrder.add(toIndex + 1, tmpArrItemOrder.get(fromIndex));
            tmpArrItemOrder.remove(fromIndex);
        } else if (fromIndex > toIndex) {
            tmpArrItemOrder.add(toIndex, tmpArrItemOrder.get(fromIndex));
            tmpArrItemOrder.remove(fromIndex + 1);
        }
        applyItemOrder(tmpArrItemOrder);
    }

    /**
     * A null view means the touch did not start on an open tile, so nothing moves.
     */
    private void dropDraggedView(View view) {
        if (view != null) {
            int menuIndex = findDropIndex(view);
            moveItem(dragIndex, menuIndex);
            // The shake is restarted 400 ms after the drop.
            handler3.postDelayed(shakeRunnable, 400);
        }
    }

    /**
     * Called with toFront set when the tile is currently closed. Opening moves it just after the
     * last open tile; closing moves it to the end.
     */
    private ArrayList<Integer> computeNewOrder(int fromIndex, boolean toFront) {
        if (toFront) {
            return moveToOpenPosition(fromIndex);
        }
        return moveToEnd(fromIndex);
    }

    /**
     * For example, [3,4,0,16] with index 1 becomes [3,0,16,4].
     */
    private ArrayList<Integer> moveToEnd(int index) {
        ArrayList<Integer> tmpArr = new ArrayList<>(ItemOrder);
        int item = tmpArr.get(index);
        tmpArr.remove(index);
        tmpArr.add(item);
        return tmpArr;
    }

    /**
     * Finds the grid position whose tile centre lies within half a tile width of the dragged
     * view's centre, reading the view's left and top as placed by the drag.
     */
    private int findDropIndex(View view) {
        int nearest = dragIndex;
        int centerX = view.getLeft() + HelaCommonUtil.dpToPx(iItemWidth)/2;
        int centerY = view.getTop() + HelaCommonUtil.dpToPx(iHeightFloat)/2;
        for (int i = 0; i < ItemOrder.size(); i++) {
            if (i != dragIndex) {
                HelaTodayHealthInfoItemView iView = getItemView(i);
                int viewCX = iView.getLeft()+HelaCommonUtil.dpToPx(iItemWidth)/2;
                int viewCY = iView.getTop()+HelaCommonUtil.dpToPx(iHeightFloat)/2;
                LogUtil.debug(logTag,"moveview: %d, %d, view%d: %d, %d",centerX,centerY,i,viewCX,viewCY);
                // Only the first hit in grid order counts. If nothing is close enough, the tile
                // returns to dragIndex.
                if (Math.sqrt(Math.pow(centerX - viewCX, 2) + Math.pow(centerY - viewCY, 2)) <= HelaCommonUtil.dpToPx(iItemWidth) / 2.0) {
                    nearest = indexOfItem(ItemOrder.get(i));
                    // Clamped to the last open position, so an open tile cannot be dropped among
                    // the closed ones that follow it.
                    if (nearest >= openItems.size()) {
                        nearest = openItems.size() - 1;
                    }
                    break;
                }
            }
        }
        return nearest;
    }


    /**
     * Handles a tile's cancel or add button: it moves the tile, flips its open flag, and updates
     * the screen state that depends on the flags.
     */
    private HelaTodayHealthInfoItemView.EditListener editListener = new HelaTodayHealthInfoItemView.EditListener() {
        @Override
        public void onEditClick(int itemID) {
            // Ignores taps until the shake restarted below has run, so a second tap cannot start
            // before the 410 ms move finishes.
            if (!clickEnabled) return;
            clickEnabled = false;
            columnDivider.setBackgroundColor(Color.TRANSPARENT);
            rowDivider.setBackgroundColor(Color.TRANSPARENT);
            int index = indexOfItem(itemID);
            if (index >= 0) {
                // The new order is computed from the flag before it is flipped, because
                // moveToOpenPosition reads openFlags to find the end of the open block.
                final ArrayList<Integer> arrayList = computeNewOrder(index, !openFlags[itemID]);
                applyItemOrder(arrayList);
            }
            Runnable shakeRunnable1 = new Runnable() {
                @Override
                public void run() {
                    shakeItems();
                    clickEnabled = true;
                }
            };
            // The delay is just longer than the 400 ms used after a drop.
            handler3.postDelayed(shakeRunnable1, 410);
            // The flip happens only after the reorder. The tile's look, the cancel locks and
            // openItems are then all rebuilt from the new value.
            openFlags[itemID] = !openFlags[itemID];
            HelaTodayHealthInfoItemView itemView = null;
            switch (itemID) {
                case 0:
                    itemView = itemView0;
                    itemView.applyItemState(itemID, openFlags[itemID]);
                    break;
                case 1:
                    itemView = itemView1;
                    itemView.applyItemState(itemID, openFlags[itemID]);
                    break;
                case 2:
                    itemView = itemView2;
                    itemView.applyItemState(itemID, openFlags[itemID]);
                    break;
                case 3:
                    itemView = itemView3;
                    itemView.applyItemState(itemID, openFlags[itemID]);
                    break;
                case 4:
                    itemView = itemView4;
                    itemView.applyItemState(itemID, openFlags[itemID]);
                    break;
                case 6:
                    itemView = itemView6;
                    itemView.applyItemState(itemID, openFlags[itemID]);
                    break;
                case 9:
                    itemView = itemView9;
                    itemView.applyItemState(itemID, openFlags[itemID]);
                    break;
                case 15:
                    itemView = itemView15;
                    itemView.applyItemState(itemID, openFlags[itemID]);
                    break;
                case 16:
                    itemView = itemView16;
                    itemView.applyItemState(itemID, openFlags[itemID]);
                    break;
                default:
                    break;
            }
            refreshItemStates();
            if (openItems != null ){
                openItems.clear();
            }
            // openItems is rebuilt in ascending id order and is used by later drags and drop
            // clamping.
            for (int i = 0; i < openFlags.length; i++) {
                if (openFlags[i]) {
                    openItems.add(i);
                }
            }
            // Marks the screen as edited so that the base class knows there is something to save.
            setContentChanged(true);
        }
    };

    /**
     * Each matched branch puts the tile's id under "sportType" and the current time in seconds
     * under "daytime" in a Bundle for the statistics page.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle;
            LogUtil.debug(logTag, "enter in onClick");
            if (v == itemView2) {
                bundle = new Bundle();
                bundle.putInt("sportType", 2);
                bundle.putLong("daytime", DateFormatUtil.currentTimeMillis()/1000);
                openPage(SportsStatisticsActivity.class, bundle);
            } else if (v == itemView3) {
                bundle = new Bundle();
                bundle.putInt("sportType", 3);
                bundle.putLong("daytime", DateFormatUtil.currentTimeMillis()/1000);
                openPage(SportsStatisticsActivity.class, bundle);
            } else if (v == itemView4) {
                bundle = new Bundle();
                bundle.putInt("sportType", 4);
                bundle.putLong("daytime", DateFormatUtil.currentTimeMillis()/1000);
            } else if (v == itemView0) {
                bundle = new Bundle();
                bundle.putInt("sportType", 0);
                bundle.putLong("daytime", DateFormatUtil.currentTimeMillis()/1000);
                openPage(SportsStatisticsActivity.class, bundle);
            } else if (v == itemView1) {
                bundle = new Bundle();
                bundle.putInt("sportType", 1);
                bundle.putLong("daytime", DateFormatUtil.currentTimeMillis()/1000);
                openPage(SportsStatisticsActivity.class, bundle);
            } else if (v == itemView15) {
                bundle = new Bundle();
                bundle.putInt("sportType", 15);
                bundle.putLong("daytime", DateFormatUtil.currentTimeMillis()/1000);
                openPage(SportsStatisticsActivity.class, bundle);
            } else if (v == itemView16) {
                bundle = new Bundle();
                bundle.putInt("sportType", 16);
                bundle.putLong("daytime", DateFormatUtil.currentTimeMillis()/1000);
                openPage(SportsStatisticsActivity.class, bundle);
            }
        }
    };

    /**
     * Drag state: the grid position touched, the open tile under it (if any), and whether a long
     * press has armed the drag.
     */
    private int dragIndex = -1;
    private View draggedView = null;
    private boolean isDragging = false;
    /**
     * Runs the whole drag gesture in edit mode. Down picks a tile, long click arms it, move shifts
     * it or scrolls, and up drops it. Every path returns false, so the view's own long-press
     * handling keeps working.
     */
    private View.OnTouchListener containerTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            int touchX;
            int touchY;
            ScrollView Scroll_View_Model = (ScrollView) findViewById(R.id.scroll_new_todayhealthinfo_all);
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    touchX = (int) event.getRawX();
                    touchY = (int) event.getRawY();
                    // Deltas are per event, since the start point is reset at the end of each
                    // move.
                    dragDeltaX = touchX - touchStartX;
                    dragDeltaY = touchY - touchStartY;
                    // With an armed drag, the tile follows the finger, clamped inside the screen
                    // width and the container height.
                    if (draggedView != null && isDragging) {
                        int newX = draggedView.getLeft() + dragDeltaX;
                        int newY = draggedView.getTop() + dragDeltaY;
                        if (newX <= 0) {
                            newX = 0;
                        }
                        if (newX >= screenWidth2 - draggedView.getWidth()) {
                            newX = screenWidth2 - draggedView.getWidth();
                        }
                        if (newY <= 0) {
                            newY = 0;
                        }
                        if (newY >= itemContainer.getHeight() - draggedView.getHeight()) {
                            newY = itemContainer.getHeight() - draggedView.getHeight();
                        }
                        // Near the bottom edge, the scroll view moves by a third of the overshoot.
                        // For example, touchY 1900, tile height 375 and screenHeight 2000 scroll
                        // by 275/3 = 91.
                        if (touchY + draggedView.getHeight() > screenHeight) {
                            Scroll_View_Model.smoothScrollBy(0, (touchY + draggedView.getHeight() - screenHeight) / 3);
                        }
                        // Near the top of the container, the value is negative and scrolls upward
                        // in the same way.
                        if ((int)event.getY() < draggedView.getHeight()) {
                            Scroll_View_Model.smoothScrollBy(0, ((int)event.getY() - draggedView.getHeight()) / 3);
                        }
                        // layout() places the tile directly. findDropIndex later reads its left
                        // and top from here.
                        draggedView.layout(newX, newY, newX + draggedView.getWidth(), newY + draggedView.getHeight());
                    } else {
                        // With no drag armed, a finger move scrolls the view by hand, opposite to
                        // the move, because the scroll view's own scrolling is off in edit mode.
                        Scroll_View_Model.smoothScrollBy(0,-dragDeltaY);
                    }
                    touchStartX = touchX;
                    touchStartY = touchY;
                    break;
                case MotionEvent.ACTION_DOWN:
                    touchStartX = (int) event.getRawX();
                    touchStartY = (int) event.getRawY();
                    // The grid slot is taken from the touch's position inside the container.
                    dragIndex = indexAt((int)event.getX(), (int)event.getY());
                    // touch on an empty cell of the grid
                    if (dragIndex < 0 || dragIndex >= ItemOrder.size()) {
                        return false;
                    }
                    // Only a tile whose id is open becomes draggable; touching a closed tile
                    // leaves draggedView null.
                    int tag = ItemOrder.get(dragIndex);
                    for (int i = 0; i < openItems.size(); i++){
                        if (tag == openItems.get(i)){
                            draggedView = getItemView(dragIndex);
                            break;
                        }
                    }
                    break;
                // Up or cancel always ends the drag and drops whichever tile was picked. A touch
                // on a closed tile drops nothing.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isDragging = false;
                    dropDraggedView(draggedView);
                    draggedView = null;
                    break;
            }
            return false;
        }
    };


    /**
     * Arms the drag only when the preceding down event found an open tile. Returning false leaves
     * the long click unconsumed.
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            LogUtil.debug(logTag,"enter long click "+ String.valueOf(draggedView));
            if (draggedView != null) {

                isDragging = true;
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
                // Raises the tile within the container so that it is drawn above the tiles it
                // passes over.
                draggedView.bringToFront();
            }

            return false;
        }
    };

    /**
     * Grid position of an id, or -1 if the id is not in the order.
     */
    private int indexOfItem(int itemID) {
        for (int i = 0; i < ItemOrder.size(); i++) {
            if (itemID == ItemOrder.get(i)) return i;
        }
        return -1;
    }

    /**
     * Top-left of a grid slot inside the container. If dpToPx scales by 3 and the width is 1080,
     * slot 3 (row 1, column 1) gives x = 540 + 45 = 585 and y = (378 + 45) + 45 = 468.
     */
    private Point positionOf(int index) {
        Point position = new Point();
        position.x = (index % 2) * (screenWidth2 / 2) + HelaCommonUtil.dpToPx(iDistanceOffset);
        position.y = (index / 2) * (HelaCommonUtil.dpToPx(iHeightFloat+1)+ HelaCommonUtil.dpToPx(iDistanceOffset)) + HelaCommonUtil.dpToPx(iDistanceOffset);
        return position;
    }

    /**
     * Screen rectangle of the tile at a grid position. It is null when that position has no tile.
     */
    private Rect getItemRect(int index) {
        View itemView = getItemView(index);
        Rect rect = null;
        if (itemView != null) {
            rect = new Rect();
            // Global coordinates are used as the animation start in applyItemOrder.
            itemView.getGlobalVisibleRect(rect, null);
        }
        return rect;
    }

    /**
     * Moves the tile at index to just after the last open tile. For example, with [3,4,16,0] and
     * ids 3 and 4 open, index 3 gives [3,4,0,16]. With no open tile it moves to the front; when
     * the last slot is open, the order is unchanged.
     */
    private ArrayList<Integer> moveToOpenPosition(int index) {
        ArrayList<Integer> tmpArr = new ArrayList<>(ItemOrder);
        int replaceIdx = 0;
        for (int i = 0; i < ItemOrder.size(); i++) {
            int tag = ItemOrder.get(i);
            if (openFlags[tag]) {
                replaceIdx = i+1;
            }
        }
        // replaceIdx equals the size when the final slot is open, and that case is skipped.
        if (replaceIdx >= 0 && replaceIdx < ItemOrder.size()) {
            int item = tmpArr.get(index);
            tmpArr.remove(index);
            tmpArr.add(replaceIdx,item);
        }
        return tmpArr;
    }

    /**
     * Loads a new animation each call and stores it in shakeAnimation, so one instance drives
     * every tile and exitEditMode cancels the latest one.
     */
    private void shakeItems() {
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (itemView2 != null) {
            itemView2.startAnimation(shakeAnimation);
        }
        if (itemView3 != null) {
            itemView3.startAnimation(shakeAnimation);
        }
        if (itemView4 != null) {
            itemView4.startAnimation(shakeAnimation);
        }
        if (itemView0 != null) {
            itemView0.startAnimation(shakeAnimation);
        }
        if (itemView1 != null) {
            itemView1.startAnimation(shakeAnimation);
        }
        if (itemView6 != null) {
            itemView6.startAnimation(shakeAnimation);
        }
        if (itemView9 != null) {
            itemView9.startAnimation(shakeAnimation);
        }
        if (itemView15 != null) {
            itemView15.startAnimation(shakeAnimation);
        }
        if (itemView16 != null) {
            itemView16.startAnimation(shakeAnimation);
        }
    }

    /**
     * Debounce flag for edit buttons. It is cleared by a tap and set again by the delayed shake
     * restart.
     */
    private boolean clickEnabled = true;
    /**
     * Shake restart posted after a drop, and removed on exiting edit mode.
     */
    private Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            shakeItems();
        }
    };

    /**
     * Reads every open flag from a single session time, so all the flags agree. This must run
     * before loadItemOrder splits the ids into open and closed.
     */
    private void loadOpenFlags() {
        long sessionTime = ScoreCalculator.getActiveSessionTime();
        openFlags[2] = ScoreCalculator.hasFlag4(sessionTime);
        openFlags[4] = ScoreCalculator.hasFlag2(sessionTime);
        openFlags[1] = ScoreCalculator.hasFlag16(sessionTime);
        openFlags[0] = ScoreCalculator.hasFlag8(sessionTime);
        openFlags[3] = ScoreCalculator.hasFlag1(sessionTime);
        openFlags[6] = ScoreCalculator.hasFlag64(sessionTime);
        openFlags[9] = ScoreCalculator.hasFlag128(sessionTime);
        openFlags[15] = ScoreCalculator.hasFlag1024(sessionTime);
        openFlags[16] = ScoreCalculator.hasFlag2048(sessionTime);
    }

    /**
     * Creates one tile per id in ItemOrder at its slot and stores it in that id's field. The
     * support conditions mirror addItemIfVisible, so each id admitted there gets its field set
     * here.
     */
    private void createItemViews() {
        itemContainer = (RelativeLayout) findViewById(R.id.Rlay_new_todayhealthinfo_all);
        RelativeLayout.LayoutParams mLp;
        for (int i = 0; i < ItemOrder.size(); i++) {
            final int itemID = ItemOrder.get(i);
            // The tile is told its id at construction, and it is added to the container before the
            // support check.
            final HelaTodayHealthInfoItemView iView = new HelaTodayHealthInfoItemView(this, null, itemID);
            mLp = new RelativeLayout.LayoutParams(HelaCommonUtil.dpToPx(iItemWidth), HelaCommonUtil.dpToPx(iHeightFloat));
            Point point = positionOf(i);
            // The slot's x and y become the tile's left and top margins.
            mLp.setMargins(point.x, point.y, HelaCommonUtil.dpToPx(iDistanceOffset), 0);
            iView.setLayoutParams(mLp);
            itemContainer.addView(iView);
            switch (itemID) {
                case 0:
                    if ( HelaCommonUtil.isPageSupported(0x8) || !ClingSharedPreferenceUtil.getInstance().hasClingId()) {
                        itemView0 = iView;
                    }
                    break;
                case 1:
                    if ( HelaCommonUtil.isPageSupported(0x10) || !ClingSharedPreferenceUtil.getInstance().hasClingId()) {
                        itemView1 = iView;
                    }
                    break;
                case 2:
                    if (HelaCommonUtil.isPageSupported(0x7) || !ClingSharedPreferenceUtil.getInstance().hasClingId()) {
                        itemView2 = iView;
                    }
                    break;
                case 3:
                    if (HelaCommonUtil.isPageSupported(0x7) || !ClingSharedPreferenceUtil.getInstance().hasClingId()) {
                        itemView3 = iView;
                    }
                    break;
                case 4:
                    if (HelaCommonUtil.isPageSupported(0x7) || !ClingSharedPreferenceUtil.getInstance().hasClingId()) {
                        itemView4 = iView;
                    }
                    break;
                case 6:
                    if (HelaCommonUtil.isPageSupported(0x40)) {
                        itemView6 = iView;
                    }
                    break;
                case 9:
                    if (HelaCommonUtil.isPageSupported(0x80)) {
                        itemView9 = iView;
                    }
                    break;
                case 15:
                    if (HelaCommonUtil.isPageSupported(0x400)) {
                        itemView15 = iView;
                    }
                    break;
                case 16:
                    itemView16 = iView;
                    break;
                default:
                    continue;
            }
        }
    }

    /**
     * The setup order matters: flags feed the order, the order feeds the tiles, and the tile count
     * fixes the grid lines.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);

        // navigationBar must already be bound by the time super.onCreate returns.
        navigationBar.setNavTitle(R.string.Text_Menu_Table_Chart);
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));
        // The edit button is offered only when page bit 0x7 is supported or there is no device id,
        // the same rule that admits tiles 2, 3 and 4.
        if (HelaCommonUtil.isPageSupported(0x7) || !ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            navigationBar.setNavRightText(R.string.TEXT_EDIT);
            navigationBar.setNavRightTextColor(Color.BLACK);
            navigationBar.setRightClickable(true);
        }

        // The width measured here sets both the columns and the drag limits.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth2 = dm.widthPixels;

        loadOpenFlags();
        loadItemOrder();
        createItemViews();
        addDividers();

        // Created last; exitEditMode and the drop logic post to it.
        handler3 = new Handler();
    }

    /**
     * In edit mode, a fling that starts inside the grid is swallowed so that the base class does
     * not act on it during a drag.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (editMode && isPointInView((int) e1.getX(), (int) e1.getY(), itemContainer)) {
            return false;
        }
        return super.onFling(e1,e2, velocityX, velocityY);
    }

    /**
     * Re-renders tile values on each resume and reapplies the interaction state for the current
     * mode.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshItemViews();
        HelaTouchScrollview scrol = (HelaTouchScrollview) findViewById(R.id.scroll_new_todayhealthinfo_all);
        // Edit mode survives a pause, so the drag listeners and disabled tiles are restored here.
        if (editMode) {
            setItemsEnabled(false);
            scrol.setScrollEnable(false);
            enableDragMode();
        } else {
            setItemsEnabled(true);
            scrol.setScrollEnable(true);
        }
    }
}

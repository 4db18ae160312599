/*
 * For one statistic picked by statType and one day picked by dayTimestamp, this header shows a
 * ring image, a large main value with a caption, and up to three labelled detail rows. Callers set
 * those two public fields and then call refresh. refresh sets the image, formats the main value,
 * hides rows the type does not use, then fills titles and values. Day data comes from
 * HelaCommonUtil.loadDailyHealth, with extra figures from ClingDatabase range queries, the newest
 * weight record and the cached member profile. Every step switches on the same int codes, so a
 * type missing from a switch gets empty text, a "0" placeholder, or keeps the layout's content,
 * depending on the step.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.WeightRecordDao;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.WeightParaModel;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The context and attributeSet fields written in initViews belong to HelaBaseView. Because the
 * statistic is a plain int, adding a type means adding cases to each switch below.
 */
public class SportsStatsHeaderView extends HelaBaseView {

    // 0 heart rate, 1 skin temperature, 2 sleep, 3 steps, 4 calories, 5 distance,
    // 13 connection status, 15 blood pressure, 16 weight
    public int statType;
    /**
     * The day to show, passed unchanged to loadDailyHealth, the database range queries and the
     * goal helpers. Its unit is whatever those helpers expect, and it stays 0 until a caller sets
     * it.
     */
    public long dayTimestamp;
    /**
     * Registered with LogUtil.enableTag in initViews, before the debug message logged there.
     */
    private String logTag = SportsStatsHeaderView.class.getSimpleName();

    /**
     * Large main value text, rewritten by updateMainValue on each refresh.
     */
    private TextView percentText;
    private TextView targetValue;
    private TextView targetTitle;
    private View targetLayout;

    /**
     * Containers for detail rows 0 to 2. updateLines only ever hides them, depending on statType.
     */
    private View line0View;
    private View line1View;
    private View line2View;
    private View sepView;
    /**
     * Shown for heart rate and sleep, the two types that hide row 0.
     */
    private View topSepView;

    /**
     * Title and value pairs for the three detail rows. Titles are styled by buildHintSpan and
     * values by the getValueNString methods.
     */
    private TextView title0View;
    private TextView value0View;
    private TextView title1View;
    private TextView value1View;
    private TextView title2View;
    private TextView value2View;

    private HelaWaterRiseView waterRiseView;
    /**
     * Set from getRingImgResId, and left as inflated when that id is 0.
     */
    private ImageView ringImage;
    /**
     * Caption for the main value, set from getTypeTitle and made visible on every refresh.
     */
    private TextView hintText;

    /**
     * Taken from SessionState while the view is built. Only its age and gender are read here, to
     * compute zoneBounds.
     */
    private MemberDetail userProfile;

    static double cachedValue = 0;

    // heart rate zone boundaries
    private int[] zoneBounds = new int[5];

    /**
     * Inflates view_sports_stats_header and inserts it as a child of this view. statType starts at
     * 2 from initViews, and nothing is loaded until refresh is called.
     */
    public SportsStatsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // inflate the layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null root, attachToRoot has no effect and the inflated root gets no layout params
        // from a parent.
        View view = inflater.inflate(R.layout.view_sports_stats_header, null, true);
        // invoke init
        initViews(view, context, attrs);
        // Index 0 places the inflated content before any other children of this view.
        this.addView(view, 0);
    }

    /**
     * Binds to an already inflated convertView instead of inflating one. convertView is not added
     * as a child, so the caller must keep it in the hierarchy.
     */
    public SportsStatsHeaderView(View convertView, Context context, AttributeSet attrs) {
        super(context, attrs);

        // invoke init
        initViews(convertView, context, attrs);
    }

    /**
     * Call this after setting statType and dayTimestamp. Day data is loaded four times per call:
     * once in updateMainValue and once each in getValue0, getValue1 and getValue2.
     */
    public void refresh() {
        updateRingImage();
        updateMainValue();
        refreshViews();
    }

    private void updateRingImage() {
        int resId = getRingImgResId();
        // A zero id means the type has no ring image, so the current image stays.
        if(resId > 0) {
            ringImage.setImageResource(resId);
        }
    }

    /**
     * Only heart rate, sleep, steps and blood pressure read a value here. Every other type formats
     * 0, so weight shows "0.0" plus its unit, and so does any type when no daily data exists.
     */
    private void updateMainValue() {
        double value = 0;
        DailyHealthData dailyData = getCurrentDayTotal();
        if (dailyData != null) {
            switch (statType) {
                case 0:
                    value = dailyData.heartRate;
                    break;
                case 2:
                    value = dailyData.sleepTotal;
                    break;
                case 3:
                    value = dailyData.stepTotal;
                    break;
                case 15:
                    // Packs both pressures into one double so formatValue can split them. For
                    // example, 120 and 80 give 120080, which decodes as 120080 / 1000 = 120 and
                    // 120080 % 1000 = 80. A low reading of 1000 or more would spill into the high
                    // part.
                    value = dailyData.bpHigh * 1000 + dailyData.bpLow;
                    break;
            }
        }

        String text = formatValue(value);
        SpannableStringBuilder stringBuilder = null;
        // For blood pressure, digits and '/' keep the default style. Every other character
        // (spaces, the newline, the unit text) gets a 12sp span in the black font colour.
        if (15 == statType) {
            stringBuilder = new SpannableStringBuilder(text);
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) < '/' || text.charAt(i) > '9') {
                    ColorStateList textColor = ColorStateList.valueOf(getResources().getColor(R.color.tortavia_font_black));
                    // Each span covers exactly one character, from i to i + 1.
                    stringBuilder.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, HelaCommonUtil.spToPx(12.0f), textColor, null), i, i + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } else if (16 == statType){
            stringBuilder = new SpannableStringBuilder(text);
            // Shrinks the last two characters, the tail of the weight unit. AbsoluteSizeSpan with
            // one argument takes pixels, so this is 20 px, not sp.
            stringBuilder.setSpan(new AbsoluteSizeSpan(20), stringBuilder.length() - 2, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else{
            // All remaining types go through buildStyledText with size 12 and grey. The exact
            // styling is done in HelaCommonUtil.
            stringBuilder = HelaCommonUtil.buildStyledText(text, 12, Color.GRAY);
        }
        percentText.setText(stringBuilder);
        // Types without a caption, such as 4, 5 and 13, get an empty string, yet the hint is still
        // made visible.
        String title = getTypeTitle(statType);
        hintText.setText(title);
        hintText.setVisibility(View.VISIBLE);
    }

    /**
     * Hides unused rows first, then writes titles and values. Values are written for all three
     * rows, even rows that are hidden.
     */
    private void refreshViews() {
        updateLines();
        updateTitles();
        updateValues();
    }

    /**
     * Visibility is only ever set to GONE for rows here, never back, so a view reused with another
     * statType keeps rows hidden by an earlier type. Heart rate and sleep keep only row 1 plus the
     * top separator, and blood pressure keeps rows 0 and 2.
     */
    private void updateLines() {
        switch (statType) {
            case 0:
                line0View.setVisibility(View.GONE);
                topSepView.setVisibility(View.VISIBLE);
                line2View.setVisibility(View.GONE);
                break;
            case 2:
                line0View.setVisibility(View.GONE);
                topSepView.setVisibility(View.VISIBLE);
                line2View.setVisibility(View.GONE);
                break;
            case 15:
                line1View.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Titles for unlisted types (1, 4, 5, 13) keep the layout's text, even though getTitle0 to
     * getTitle2 have strings for them. Heart rate and sleep write only row 1, matching the rows
     * updateLines leaves visible.
     */
    private void updateTitles() {
        switch (statType) {
            case 0:
                title1View.setText(buildHintSpan(getTitle1()));
                break;
            case 3:
                title0View.setText(buildHintSpan(getTitle0()));
                title1View.setText(buildHintSpan(getTitle1()));
                title2View.setText(buildHintSpan(getTitle2()));
                break;
            case 15:
                title0View.setText(buildHintSpan(getTitle0()));
                title2View.setText(buildHintSpan(getTitle2()));
                break;
            case 2:
                title1View.setText(buildHintSpan(getTitle1()));
                break;
            case 16:
                title0View.setText(buildHintSpan(getTitle0()));
                title1View.setText(buildHintSpan(getTitle1()));
                break;
        }
    }

    /**
     * Each getter loads its own data, so all three rows are computed even when updateLines hid
     * some of them.
     */
    private void updateValues() {
        value0View.setText(getValue0String());
        value1View.setText(getValue1String());
        value2View.setText(getValue2String());
    }

    // view initialization
    protected void initViews(View view, Context context, AttributeSet attrs) {
        // do base init work
        this.context = context;
        // These are HelaBaseView fields. context must be set before any formatting method runs,
        // since they all read resources through it.
        attributeSet = attrs;

        // now do custom work
        this.statType = 2;
        LogUtil.enableTag(logTag);
        // The session must already hold cached member info. Its age and gender are read at once,
        // so a null here throws during construction.
        userProfile = SessionState.getInstance().getCachedInfo();
        // Replaces the default array with the zones used in pairs by the heart rate rows: [0]-[1]
        // for row 0, [2]-[3] for row 2, and [3]-[4] for getTitle3 and getValue3.
        zoneBounds = HelaCommonUtil.getHrZones(userProfile.age, userProfile.gender);

        LogUtil.debug(logTag, "setViewFromLayout entered");
        // Results are cast without null checks, so the view passed in must contain every id looked
        // up below.
        percentText = (TextView) view.findViewById(R.id.Text_MainInterface_Sports_Stats_Percent);
        targetValue = (TextView) view.findViewById(R.id.Text_Sports_Stats_Target_Value);
        targetTitle = (TextView) view.findViewById(R.id.Text_Sports_Stats_Target_Title);
        title0View = (TextView) view.findViewById(R.id.Text_MainInterface_Sports_Stats_Title_0);
        value0View = (TextView) view.findViewById(R.id.Text_MainInterface_Sports_Stats_value_0);
        title1View = (TextView) view.findViewById(R.id.Text_MainInterface_Sports_Stats_Title_1);
        value1View = (TextView) view.findViewById(R.id.Text_MainInterface_Sports_Stats_value_1);
        title2View = (TextView) view.findViewById(R.id.Text_MainInterface_Sports_Stats_Title_2);
        value2View = (TextView) view.findViewById(R.id.Text_MainInterface_Sports_Stats_value_2);
        hintText = (TextView) view.findViewById(R.id.Text_Sports_Stats_Hint_Lable);

        ringImage = (ImageView) view.findViewById(R.id.Image_MainInterface_Sports_Stats_Ring);
        waterRiseView = (HelaWaterRiseView) view.findViewById(R.id.WaterRiseView_MainInterface_Sports_Stats_Percent);
        targetLayout = view.findViewById(R.id.Layout_Sports_Stats_Target);

        line0View = view.findViewById(R.id.Layout_MainInterface_Sports_Stats_line_0);
        line1View = view.findViewById(R.id.Layout_MainInterface_Sports_Stats_line_1);
        line2View = view.findViewById(R.id.Layout_MainInterface_Sports_Stats_line_2);
        sepView = view.findViewById(R.id.View_MainInterface_Sports_Stats_Sep_1);
        topSepView = view.findViewById(R.id.View_MainInterface_Sports_Stats_TopSep_1);
    }

    /**
     * Passes parallel two-entry arrays to highlightKeywords with a newline separator. The first
     * entry is size 14, font black, normal weight, spacing -1; the second is size 36, black, bold,
     * spacing 14. Both colours are read from resources on every call.
     */
    private SpannableStringBuilder buildHintSpan(String content) {
        int[] textSizes = {14, 36};
        int[] textColors = {
                context.getResources().getColor(R.color.tortavia_font_black),
                context.getResources().getColor(R.color.black)
        };
        boolean[] isBold = {false, true};
        int[] lineSpacings = {-1, 14};
        return HelaCommonUtil.highlightKeywords("\n",
                content,
                textSizes,
                textColors,
                isBold,
                lineSpacings);
    }

    /**
     * Builds the main value text from a raw number plus the type's unit string, always in
     * Locale.US so the decimal separator is a dot. For example, heart rate 72.6 gives "73" plus
     * the rate unit. Types 2 and 13 become a duration from DateFormatUtil, and unknown types give
     * "0".
     */
    private String formatValue(double value) {
        String valueText = "";
        String unitText = "";
        switch (statType) {
            case 0:
                valueText = String.format(Locale.US, "%.0f", value);
                unitText = context.getResources().getString(R.string.TEXT_Unit_HeartRate);
                valueText = valueText + unitText;
                break;
            case 2:
            case 13:
                valueText = DateFormatUtil.formatDurationHm((long) value);
                break;
            case 3:
                valueText = String.format(Locale.US, "%.0f", value);
                unitText = context.getResources().getString(R.string.TEXT_Unit_Step);
                valueText = valueText + unitText;
                break;
            case 4:
                valueText = String.format(Locale.US, "%.0f", value);
                unitText = context.getResources().getString(R.string.TEXT_Unit_Cal);
                valueText = valueText + unitText;
                break;
            case 15:
                // The cast applies before the division, so the packed value is truncated to an int
                // first.
                int highPressure = (int) value / 1000;
                int lowPressure = (int) value % 1000;
                // If either pressure is 0, a spaced placeholder replaces a partial reading. The
                // trailing newline puts the unit on its own line.
                if (highPressure != 0 && lowPressure != 0) {
                    valueText = String.valueOf(highPressure) + "/" + String.valueOf(lowPressure) + "\n";
                } else {
                    valueText = " 0  /  0 \n";
                }
                unitText = getResources().getString(R.string.TEXT_Unit_BloodPressure);
                valueText = valueText + unitText;
                break;
            case 1:
                valueText = String.format(Locale.US, "%.1f", value);
                unitText = context.getResources().getString(R.string.TEXT_Unit_Cels);
                valueText = valueText + unitText;
                break;
            case 5:
                // Divides the raw distance by 1000 and prints two decimals, so 5230 becomes "5.23"
                // plus the kilometre unit.
                valueText = String.format(Locale.US, "%.2f", value / 1000);
                unitText = context.getResources().getString(R.string.TEXT_Unit_KiloMeter);
                valueText = valueText + unitText;
                break;
            case 16:
                valueText = String.format(Locale.US, "%.1f", value);
                unitText = context.getResources().getString(R.string.TEXT_Unit_KiloGram2);
                valueText = valueText + unitText;
                break;
            default:
                valueText = "0";
        }

        return valueText;
    }

    /**
     * Returns an empty string for types without a caption, such as 4, 5 and 13.
     */
    private String getTypeTitle(int type) {
        String title = "";
        switch (type) {
            case 0:
                title = context.getResources().getString(R.string.TEXT_Resting_Heart_Rate);
                break;
            case 3:
                title = context.getResources().getString(R.string.TEXT_SPORTS);
                break;
            case 2:
                title = context.getResources().getString(R.string.TEXT_SLEEP);
                break;
            case 15:
                title = context.getResources().getString(R.string.TEXT_Blood_Pressure2);
                break;
            case 1:
                title = context.getResources().getString(R.string.TEXT_Average_Skin_Temperature2);
                break;
            case 16:
                title = context.getResources().getString(R.string.TEXT_WEIGHT);
                break;
        }

        return title;
    }

    /**
     * Maps types 2 to 5 to coloured percent drawables and returns 0 for every other type.
     */
    private int getCircleImgResId() {
        int resId = 0;
        switch (statType) {
            case 2:
                resId = R.drawable.percent_purple_2x;
                break;
            case 3:
                resId = R.drawable.percent_green_2x;
                break;
            case 4:
                resId = R.drawable.percent_yellow_2x;
                break;
            case 5:
                resId = R.drawable.percent_pink_2x;
                break;
        }
        return resId;
    }

    /**
     * Every type named in the statType comment has an image here. Any other value gives 0, which
     * updateRingImage treats as "keep the current image".
     */
    private int getRingImgResId() {
        int resId = 0;
        switch (statType) {
            case 0:
                resId = R.drawable.sportstatsheader_hr;
                break;
            case 1:
                resId = R.drawable.percent_blue2_ring_2x;
                break;
            case 2:
                resId = R.drawable.sportstatsheader_sleep;
                break;
            case 3:
                resId = R.drawable.sportstatsheader_step;
                break;
            case 4:
                resId = R.drawable.percent_yellow_ring_2x;
                break;
            case 5:
                resId = R.drawable.percent_pink_ring_2x;
                break;
            case 13:
                resId = R.drawable.clingtrink_logonew_3x;
                break;
            case 15:
                resId = R.drawable.sportstatsheader_bp;
                break;
            case 16:
                resId = R.drawable.sportstatsheader_lactate;
                break;
        }
        return resId;
    }

    /**
     * No caching happens in this class, so every caller triggers a fresh load for dayTimestamp.
     */
    private DailyHealthData getCurrentDayTotal() {
        return HelaCommonUtil.loadDailyHealth(dayTimestamp);
    }

    /**
     * Returns a goal percentage for sleep, steps and calories. For heart rate, skin temperature,
     * weight and packed blood pressure it returns the raw reading. Without daily data it returns
     * 0, even for weight, and negative results are clamped to 0.
     */
    private double getPercentage() {
        double value = 0;
        DailyHealthData dailyData = getCurrentDayTotal();
        if (dailyData == null) {
            return value;
        }

        switch (statType) {
            case 0:
                value = dailyData.heartRate;
                break;
            case 2:
                value = HelaCommonUtil.getGoalPercent(2, dayTimestamp);
                break;
            case 3:
                value = HelaCommonUtil.getGoalPercent(3, dayTimestamp);
                break;
            case 4:
                value = HelaCommonUtil.getGoalPercent(4, dayTimestamp);
                break;
            case 5:
                double target = HelaCommonUtil.getUserStatValue(statType, dayTimestamp);
                // Distance as a percentage of the user's target: 5000 of 10000 gives 50. A target
                // of 0 gives Infinity or NaN instead of throwing, and NaN passes the final clamp
                // unchanged.
                value = (double) dailyData.distanceTotal * 100 / target;
                break;
            case 1:
                value = dailyData.skinTemperature;
                break;
            case 16:
                value = 0;
                // Asks for one recent weight record. A null or empty list leaves the value at 0.
                ArrayList<WeightParaModel> weightsData = WeightRecordDao.getInstance().getRecentWeights(1);
                if (weightsData != null && weightsData.size() > 0) {
                    // Cast to float and then widened back to double, so the weight keeps only
                    // float precision.
                    value = (float) weightsData.get(0).getWeight();
                }
                break;
            case 15:
                value = dailyData.bpHigh * 1000 + dailyData.bpLow;
                break;
        }
        return value < 0 ? 0 : value;
    }

    /**
     * Label for row 0. Heart rate and skin temperature add a second line with a range; for
     * example, zone bounds 100 and 120 give the label, a newline, "100-120" and the rate unit.
     */
    private String getTitle0() {
        String valueText = "";
        switch (statType) {
            case 0:
                valueText = String.format(Locale.US, "%s\n%d-%d%s",
                        context.getResources().getString(R.string.Text_today_analysis_Heart_LightActivity),
                        zoneBounds[0], zoneBounds[1],
                        context.getResources().getString(R.string.TEXT_Unit_HeartRate));
                break;
            case 1:
                valueText = String.format(Locale.US, "%s\n30-35%s", context.getResources().getString(R.string.Text_today_analysis_Temp_Normal),
                        context.getResources().getString(R.string.TEXT_Unit_Cels));
                break;
            case 2:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Sleep_TotalTimeDesc);
                break;
            case 3:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Move_StepsTitle);
                break;
            case 4:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Calories_ExerciseTitle);
                break;
            case 5:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Move_DistanceTitle);
                break;
            case 15:
                valueText = context.getResources().getString(R.string.Text_MainInterface_BloodPressure_BPHPTitle);
                break;
            case 16:
                valueText = context.getResources().getString(R.string.TEXT_WEIGHT);
                break;
            case 13:
                long today = DateFormatUtil.getDayBeginNow();
                // Adds 86399, one less than 24 * 3600, to the start of today. This window uses
                // today's date, not dayTimestamp.
                long nextDay = DateFormatUtil.getDayBeginNow() + 86399;
                String interval = HelaCommonUtil.getConnectionStatusText(today, nextDay, true);
                // The SpannableStringBuilder from buildHintSpan goes through %s, which calls
                // toString, so only its text survives, not its styling.
                valueText = String.format(Locale.US, "%s\n%s", context.getResources().getString(R.string.Text_today_analysis_Status_Connected),
                        buildHintSpan(interval));
                break;
        }

        return valueText;
    }

    /**
     * Label for row 1. Skin temperature states the cold range below 30, weight uses the BMI label,
     * and the other types use plain resource strings.
     */
    private String getTitle1() {
        String valueText = "";
        switch (statType) {
            case 0:
                valueText = String.format(Locale.US, "%s",
                        context.getResources().getString(R.string.Text_today_analysis_title_Heart));
                break;
            case 1:
                valueText = String.format(Locale.US, "%s\n< 30%s", context.getResources().getString(R.string.Text_today_analysis_Temp_Cold),
                        context.getResources().getString(R.string.TEXT_Unit_Cels));
                break;
            case 2:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Sleep_Title);
                break;
            case 3:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Move_DistanceTitle);
                break;
            case 4:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Calories_MetabolismTitle);
                break;
            case 5:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Move_TimeTitle);
                break;
            case 15:
                valueText = context.getResources().getString(R.string.Text_MainInterface_BloodPressure_BPTitle);
                break;
            case 16:
                valueText = context.getResources().getString(R.string.TEXT_BMI);
                break;
            case 13:
                long today = DateFormatUtil.getDayBeginNow();
                long nextDay = DateFormatUtil.getDayBeginNow() + 86399;
                // Same day window as getTitle0, but false is the last argument, paired with the
                // disconnected label.
                String interval = HelaCommonUtil.getConnectionStatusText(today, nextDay, false);
                valueText = String.format(Locale.US, "%s\n%s", context.getResources().getString(R.string.Text_today_analysis_Status_Disconnected),
                        buildHintSpan(interval));
                break;
        }
        return valueText;
    }

    /**
     * Label for row 2. Heart rate uses zone bounds [2] and [3], skin temperature the range above
     * 35, and weight has no case, so its label is empty.
     */
    private String getTitle2() {
        String valueText = "";
        switch (statType) {
            case 0:
                valueText = String.format(Locale.US, "%s\n%d-%d%s",
                        context.getResources().getString(R.string.Text_today_analysis_Heart_Intensivetraining),
                        zoneBounds[2], zoneBounds[3],
                        context.getResources().getString(R.string.TEXT_Unit_HeartRate));
                break;
            case 1:
                valueText = String.format(Locale.US, "%s\n> 35%s", context.getResources().getString(R.string.Text_today_analysis_Temp_Hot),
                        context.getResources().getString(R.string.TEXT_Unit_Cels));
                break;
            case 2:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Sleep_LastnightTitle);
                break;
            case 3:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Calories_Title);
                break;
            case 4:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Calories_TotalTitle);
                break;
            case 5:
                valueText = context.getResources().getString(R.string.Text_MainInterface_Move_StepsTitle);
                break;
            case 15:
                valueText = context.getResources().getString(R.string.Text_MainInterface_BloodPressure_BPLPTitle);
                break;
        }
        return valueText;
    }

    /**
     * Only heart rate has a fourth label, using zone bounds [3] and [4]. Bound [3] is also the
     * upper end printed by getTitle2.
     */
    private String getTitle3() {
        String valueText = "";
        switch (statType) {
            case 0:
                valueText = String.format(Locale.US, "%s\n%d-%d%s",
                        context.getResources().getString(R.string.Text_today_analysis_Heart_Muscletraining),
                        zoneBounds[3], zoneBounds[4],
                        context.getResources().getString(R.string.TEXT_Unit_HeartRate));
                break;
        }
        return valueText;
    }

    /**
     * Raw number for row 0, in whatever unit the matching builder in getValue0String expects.
     * Missing daily data gives 0 for every type, including weight, and negatives are clamped to 0.
     */
    private double getValue0() {
        double value = 0;
        DailyHealthData dailyData = getCurrentDayTotal();
        if (dailyData == null) {
            return value;
        }

        ClingDatabase db = ClingDatabase.getInstance();
        switch (statType) {
            case 5:
                value = dailyData.distanceTotal;
                break;
            case 4:
                value = dailyData.caloriesSport;
                break;
            case 2:
                value = dailyData.sleepTotal;
                break;
            case 3:
                value = dailyData.stepTotal;
                break;
            case 16:
                ArrayList<WeightParaModel> weightsData = WeightRecordDao.getInstance().getRecentWeights(1);
                if (weightsData != null && weightsData.size() > 0) {
                    value = (float) weightsData.get(0).getWeight();
                }
                break;
            case 1:
                // Skin temperature's row 0 asks getHeartRateRangeDurationOfDay for time between
                // 30.0 and 35.0, the normal range printed by getTitle0.
                value = db.getHeartRateRangeDurationOfDay(dayTimestamp, 30.0, 35.0);
                break;
            case 15:
                value = dailyData.bpHigh;
                break;
            case 0:
                // Time spent within zone bounds [0] to [1], the same range getTitle0 prints.
                value = db.getHeartRateRangeDurationByInt(dayTimestamp, zoneBounds[0], zoneBounds[1]);
                break;
        }

        return value < 0.0 ? 0 : value;
    }

    /**
     * Distance and calories both use buildStyledCalories. Steps are truncated to int for
     * buildStyledCount, durations are truncated to long for buildStyledTime, and unlisted types
     * show "0".
     */
    private SpannableStringBuilder getValue0String() {
        double value = getValue0();
        SpannableStringBuilder stringBuilder = null;
        switch (statType) {
            case 5:
                stringBuilder = HelaCommonUtil.buildStyledCalories(value);
                break;
            case 4:
                stringBuilder = HelaCommonUtil.buildStyledCalories(value);
                break;
            case 3:
                stringBuilder = HelaCommonUtil.buildStyledCount((int) value);
                break;
            case 16:
                String unitText = context.getResources().getString(R.string.TEXT_Unit_KiloGram2);
                String valueText = String.format(Locale.US, "%.1f%s", value, unitText);
                stringBuilder = new SpannableStringBuilder(valueText);
                // The same two-character, 20-pixel shrink as the weight main value in
                // updateMainValue.
                stringBuilder.setSpan(new AbsoluteSizeSpan(20), stringBuilder.length() - 2, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case 1:
            case 2:
                stringBuilder = HelaCommonUtil.buildStyledTime((long) value);
                break;
            case 15:
                stringBuilder = HelaCommonUtil.buildStyledBloodPressure((int) value);
                break;
            case 0:
                stringBuilder = HelaCommonUtil.buildStyledTime((long) value);
                break;
            default:
                stringBuilder = new SpannableStringBuilder("0");
        }

        return stringBuilder;
    }

    /**
     * Raw number for row 1. Missing daily data gives 0, and negatives are clamped.
     */
    private double getValue1() {
        double value = 0;
        DailyHealthData dailyData = getCurrentDayTotal();
        if (dailyData == null) {
            return value;
        }

        ClingDatabase db = ClingDatabase.getInstance();
        switch (statType) {
            case 5:
                value = dailyData.sportsTimeTotal;
                break;
            case 4:
                // Non-sport calories are total minus sport, so 2000 and 500 give 1500. If the
                // sport figure exceeds the total, the stored metabolism figure is used instead.
                double sportsCal = dailyData.caloriesTotal - dailyData.caloriesSport;
                if (sportsCal < 0) {
                    sportsCal = dailyData.caloriesMetabolism;
                }
                value = sportsCal;
                break;
            case 3:
                value = dailyData.distanceTotal;
                break;
            case 16:
                // Reads SessionState at refresh time rather than the userProfile field set during
                // construction.
                MemberDetail userInfoCache = SessionState.getInstance().getCachedInfo();
                float weight = 0.0f;
                ArrayList<WeightParaModel> weightsData = WeightRecordDao.getInstance().getRecentWeights(1);
                if (weightsData != null && weightsData.size() > 0) {
                    weight = (float) weightsData.get(0).getWeight();
                }
                // Height is divided by 100, treating it as centimetres, and BMI is weight over
                // height squared: 70 at 175 gives 70 / 1.75² ≈ 22.86. A zero height gives
                // Infinity, or NaN when weight is also 0, without throwing.
                float height = userInfoCache.height / (float) 100;
                // body mass index
                float bmi = weight / (height * height);
                value = bmi;
                break;
            case 1:
                // The cold range is 20.0 to 29.99, so readings between 29.99 and 30.0 fall in
                // neither this range nor getValue0's 30.0 to 35.0.
                value = db.getHeartRateRangeDurationOfDay(dayTimestamp, 20.0, 29.99);
                break;
            case 2:
                value = dailyData.sleepTotal;
                break;
            case 15:
                // Packs the pressures as in updateMainValue, but getValue1String ignores this
                // value for type 15 and shows "0".
                value = dailyData.bpHigh * 1000 + dailyData.bpLow;
                break;
            case 0:
                value = dailyData.heartRate;
                break;
        }
        return value < 0 ? 0 : value;
    }

    /**
     * Heart rate reuses formatValue, so row 1 shows the average rate with its unit at size 9 in
     * grey. Weight prints the BMI with one decimal and no unit.
     */
    private SpannableStringBuilder getValue1String() {
        double value = getValue1();
        SpannableStringBuilder stringBuilder = null;
        switch (statType) {
            case 5:
            case 1:
            case 2:
                stringBuilder = HelaCommonUtil.buildStyledTime((long) value);
                break;
            case 3:
                stringBuilder = HelaCommonUtil.buildStyledCalories(value);
                break;
            case 4:
                stringBuilder = HelaCommonUtil.buildStyledCalories(value);
                break;
            case 16:
                String valueText = String.format(Locale.US, "%.1f", value);
                stringBuilder = new SpannableStringBuilder(valueText);
                break;
            case 15:
                stringBuilder = new SpannableStringBuilder("0");
                break;
            case 0:
                stringBuilder = HelaCommonUtil.buildStyledText(formatValue(value), 9, Color.GRAY);
                break;
            default:
                stringBuilder = new SpannableStringBuilder("0");
                break;
        }
        return stringBuilder;
    }

    /**
     * Raw number for row 2. Missing daily data gives 0, and negatives are clamped.
     */
    private double getValue2() {
        double value = 0;
        DailyHealthData dailyData = getCurrentDayTotal();
        if (dailyData == null) {
            return value;
        }

        ClingDatabase db = ClingDatabase.getInstance();
        switch (statType) {
            case 3:
            case 4:
                value = dailyData.caloriesTotal;
                break;
            case 5:
                value = dailyData.stepTotal;
                break;
            case 15:
                value = dailyData.bpLow;
                break;
            case 0:
                value = db.getHeartRateRangeDurationByInt(dayTimestamp, zoneBounds[2], zoneBounds[3]);
                break;
            case 1:
                // The hot range starts at 35.01, just above the 35.0 upper bound used for the
                // normal range in getValue0.
                value = db.getHeartRateRangeDurationOfDay(dayTimestamp, 35.01, 45.0);
                break;
            case 2:
                // Scales the day's mean heart rate by the share of the day spent asleep: 28800 s
                // of sleep, mean 60 and 86400 s in the day give 28800 * 60 / 86400 = 20. If the
                // day length is not positive, the mean itself is kept.
                double seconds24h = HelaCommonUtil.getSecondsOfDay(dayTimestamp);
                double meanHeartRate = ClingDatabase.getInstance().getAvgHeartRateOfDay(dayTimestamp);
                value = meanHeartRate;
                if (seconds24h > 0) {
                    value = dailyData.sleepTotal * meanHeartRate / seconds24h;
                }
                break;
        }

        return value < 0 ? 0 : value;
    }

    /**
     * Heart rate, skin temperature and sleep all pass through buildStyledTime after truncation to
     * long. Steps and calories share buildStyledCalories here.
     */
    private SpannableStringBuilder getValue2String() {
        double value = getValue2();
        SpannableStringBuilder stringBuilder = null;
        switch (statType) {
            case 3:
            case 4:
                stringBuilder = HelaCommonUtil.buildStyledCalories(value);
                break;
            case 5:
                stringBuilder = HelaCommonUtil.buildStyledCount((int) value);
                break;
            case 15:
                stringBuilder = HelaCommonUtil.buildStyledBloodPressure((int) value);
                break;
            case 0:
            case 1:
            case 2:
                stringBuilder = HelaCommonUtil.buildStyledTime((long) value);
                break;
            default:
                stringBuilder = new SpannableStringBuilder("0");
        }

        return stringBuilder;
    }

    /**
     * Heart rate only: time within zone bounds [3] to [4]. Every other type, and missing daily
     * data, gives 0.
     */
    private double getValue3() {
        double value = 0;
        DailyHealthData dailyData = getCurrentDayTotal();
        if (dailyData == null) {
            return value;
        }

        ClingDatabase db = ClingDatabase.getInstance();
        switch (statType) {
            case 0:
                value = db.getHeartRateRangeDurationByInt(dayTimestamp, zoneBounds[3], zoneBounds[4]);
                break;
        }

        return value < 0 ? 0 : value;
    }

    /**
     * Heart rate gets buildStyledTime on the truncated duration, and every other type shows "0".
     */
    private SpannableStringBuilder getValue3String() {
        double value = getValue3();
        SpannableStringBuilder stringBuilder = null;
        switch (statType) {
            case 0:
                stringBuilder = HelaCommonUtil.buildStyledTime((long) value);
                break;
            default:
                stringBuilder = new SpannableStringBuilder("0");
                break;
        }

        return stringBuilder;
    }

    /**
     * Returns a colour resource id, not a resolved colour, for types 2 to 5, and 0 otherwise.
     * Callers must resolve it through resources before use.
     */
    private int getWaterRiseViewForegroundColor() {
        int foreColorResId = 0;
        switch (statType) {
            case 2:
                foreColorResId = R.color.sports_stats_header_sleep_waterriese_foregroundcolor;
                break;
            case 3:
                foreColorResId = R.color.sports_stats_header_step_waterriese_foregroundcolor;
                break;
            case 4:
                foreColorResId = R.color.sports_stats_header_cal_waterriese_foregroundcolor;
                break;
            case 5:
                foreColorResId = R.color.sports_stats_header_dis_waterriese_foregroundcolor;
                break;
        }
        return foreColorResId;
    }
}

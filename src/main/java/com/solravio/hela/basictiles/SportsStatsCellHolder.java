/*
 * Fills one row of a sports-statistics list, either a week section header or a single day row,
 * from a SportsStatsCellData. The constructor looks up every child view once, and bind picks the
 * header or day layout and then reads the database, the weight records and the session cache
 * directly for that row. Header rows get a weekly figure from computeWeeklyValue (unless viewMode
 * is 1) and a label from formatWeekHeader. Day rows get a label from formatDayLabel and a value
 * chosen by dataType. Timestamps are handled in seconds throughout, and bind writes the computed
 * weekly figure back into the data object it was given.
 */
package com.solravio.hela.basictiles;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.WeightRecordDao;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.WeightParaModel;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.TimedLevel;
import com.tortavia.clingsdk.model.HealthIndexModel;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

public class SportsStatsCellHolder {

    private final String tag = SportsStatsCellHolder.class.getSimpleName();

    /**
     * Day rows use dayLayout and header rows use sectionHeader; bind makes exactly one of the two
     * visible on every call.
     */
    public View dayLayout;
    public TextView dateText;
    public TextView valueText;
    public ImageView starIcon;
    public View sectionHeader;
    public TextView sectionDateText;
    private TextView sectionAverageTitle;
    public TextView sectionAverageValue;
    public TextView commentText;
    /**
     * bind only ever sets these views visible, in the day-row branches for types 15, 16 and 3, so
     * their starting state comes from the layout.
     */
    private View bpSpotView;
    private TextView countText;
    private RelativeLayout bpHrLayout;
    private TextView bpHrValueText;
    private ImageView bpHrIcon;
    private ImageView nextIcon;
    private RelativeLayout parentLayout;

    /**
     * Resolves every child view from the inflated row once, so that bind only has to update them.
     */
    public SportsStatsCellHolder(View view) {
        LogUtil.trace(tag);

        dayLayout = view.findViewById(R.id.Layout_Sports_Stats_Cell_Day);
        sectionHeader = view.findViewById(R.id.Layout_Sports_Stats_Section_Header);

        dateText = (TextView) view.findViewById(R.id.Text_Sports_Stats_Cell_Date);
        valueText = (TextView) view.findViewById(R.id.Text_Sports_Stats_Cell_Value);
        starIcon = (ImageView) view.findViewById(R.id.Image_Sports_Stats_Cell_Star);
        commentText = (TextView) view.findViewById(R.id.Txtv_Sports_Stats_Cell_Comment);
        commentText.setVisibility(View.GONE);
        sectionDateText = (TextView) view.findViewById(R.id.Text_Sports_Stats_Section_Header_Date);
        sectionAverageValue = (TextView) view.findViewById(R.id.Text_Sports_Stats_Section_Header_Average_Value);

        bpSpotView = (View)view.findViewById(R.id.View_Sports_Stats_Cell_BPSpot);
        countText = (TextView) view.findViewById(R.id.Txtv_Sports_Stats_Cell_Count);
        sectionAverageTitle = (TextView) view.findViewById(R.id.Text_Sports_Stats_Section_Header_Average_Title);
        bpHrLayout = (RelativeLayout)view.findViewById(R.id.Rlay_Sports_Stats_Cell_BPHr);
        bpHrValueText = (TextView)view.findViewById(R.id.Txtv_Sports_Stats_Cell_BPHrValue);
        bpHrIcon = (ImageView)view.findViewById(R.id.Imgv_Sports_Stats_Cell_BPHrIcon);
        nextIcon = (ImageView) view.findViewById(R.id.Image_Sports_Stats_Cell_Next);
        parentLayout = (RelativeLayout) view.findViewById(R.id.view_sports_stats_cell_parent);
    }

    /**
     * Computes the figure shown in a week header for the week starting at round_start_secs. The
     * range covers weekLastDay days. Type 13 asks the database for the average connection period,
     * type 15 sums bpCount over the day totals, type 16 counts weight records, and any other type
     * averages the positive daily values. Types other than 13 return 0 when nothing is found.
     */
    private double computeWeeklyValue(long round_start_secs, int mnType) {
        double result = 0;


        // Current time converted from milliseconds to seconds, to match the second-based
        // timestamps compared below.
        long cachedTinstamp = DateFormatUtil.currentTimeMillis() / 1000;

        /**
         * days of the current week so far; earlier weeks count all 7 days
         */
        int weekLastDay = 7;
        // A week starting at or after the current week's start is still running, so only the days
        // elapsed so far are queried. For example, if getDayOfWeek returns 3, the range spans 3 *
        // 86400 = 259200 seconds.
        if (round_start_secs >= DateFormatUtil.getWeekBegin(cachedTinstamp)) {
            weekLastDay = DateFormatUtil.getDayOfWeek(cachedTinstamp);
        }

        //Just in case
        if (weekLastDay < 1) {
            // Keeps the range at least one day long if getDayOfWeek returns a value below 1.
            weekLastDay = 1;
        }


        if (13 == mnType) {
            result = ClingDatabase.getInstance().getAvgConnectedPeriod(round_start_secs,
                    round_start_secs + (60 * 60 * 24 * weekLastDay));
        } else if (15 == mnType) {
            // blood pressure: number of measurements in the week

            TreeSet tsTdm = null;

            // The end is start + days * 86400 - 1, so the first second of the following day is
            // excluded.
            tsTdm = ClingDatabase.getInstance().getDayTotalsInRange(round_start_secs,
                    round_start_secs + (60 * 60 * 24 * weekLastDay) - 1L);

            if (null != tsTdm) {
                LogUtil.debug(tag, "setDtdm.size is " + tsTdm.size());
                for (Iterator iterator = tsTdm.iterator(); iterator.hasNext(); ) {
                    DailyHealthData dtdm = (DailyHealthData) iterator.next();
                    // Each day's bpCount is added, so the header shows the week's total number of
                    // readings rather than an average.
                    result += (double) dtdm.bpCount;
                }
            } else {
                LogUtil.debug(tag, "setDtdm==null");
            }

        } else if (16 == mnType) {
            // weight: number of records in the week
            ArrayList<WeightParaModel> weights = WeightRecordDao.getInstance()
                    .getWeightsBetween(round_start_secs, round_start_secs +
                            (60 * 60 * 24 * weekLastDay) - 1L);
            if (null != weights && weights.size() > 0) {
                // Only the number of records is used here; the weights themselves are not read.
                result = (double) weights.size();
            }
        } else {
            int count = 0;

            TreeSet tsTdm = null;

            tsTdm = ClingDatabase.getInstance().getDayTotalsInRange(round_start_secs,
                    round_start_secs + (60 * 60 * 24 * weekLastDay) - 1L);

            if (null != tsTdm) {
                for (Iterator iterator = tsTdm.iterator(); iterator.hasNext(); ) {
                    DailyHealthData dtdm = (DailyHealthData) iterator.next();
                    // Days whose value is zero or negative are skipped, so they do not pull the
                    // average down. For example, daily values 100, 0 and 200 give (100 + 200) / 2
                    // = 150.
                    double value = HelaCommonUtil.getDailyDataValue(mnType, dtdm);
                    if (value > 0) {
                        result += value;
                        count++;
                    }
                }
                if (count > 0) {
                    // Dividing only when count is positive avoids division by zero; with no usable
                    // days the result stays 0.
                    result /= (double) count;
                }
            }
        }

        return result;

    }

    /**
     * Labels a day row. The current day gets the Today string, any day since the start of last
     * week gets its weekday name, and older days get month/day. The checks run newest first, so
     * each timestamp takes the first range it falls into.
     */
    private String formatDayLabel(long tstamp) {
        if (tstamp >= DateFormatUtil.getDayBeginNow()) {
            return HelaCommonUtil.getContext().getResources().getString(R.string.TEXT_Today);
        } else if (tstamp >= DateFormatUtil.getWeekBeginNow() - (60 * 60 * 24 * 7)) {
            return DateFormatUtil.getWeekdayOfTimestamp(tstamp);
        }

        // Older days use a fixed MM/dd pattern in the US locale, after the seconds are multiplied
        // by 1000 for Date.
        String label = com.tortavia.clingsdk.util.DateUtil.formatDate(new Date(tstamp * 1000), new SimpleDateFormat("MM/dd", Locale.US));
        return label;
    }

    /**
     * Labels a week header as this week, last week, or a month/day range from the week's first day
     * to its seventh.
     */
    private String formatWeekHeader(long dayTimStamp) {
        long cachedTodayDayLong;
        String label = "";

        cachedTodayDayLong = DateFormatUtil.getWeekBeginNow();

        if (dayTimStamp >= cachedTodayDayLong) {
            label = HelaCommonUtil.getContext().getResources().getString(R.string
                    .Text_Sports_Stats_Section_head_This_week);
        } else if (dayTimStamp >= (cachedTodayDayLong - 60 * 60 * 24 * 7)) {
            label = HelaCommonUtil.getContext().getResources().getString(R.string
                    .Text_Sports_Stats_Section_head_Last_week);
        } else {
            String l1 = DateFormatUtil.getMonthDayNumeric(dayTimStamp);
            // Adds six days, not seven, so the range ends on the week's last day rather than on
            // the first day of the next week.
            String l2 = DateFormatUtil.getMonthDayNumeric(dayTimStamp + (60 * 60 * 24 * 6));
            label = String.format("%s - %s", l1, l2);

        }


        return label;

    }


    /**
     * 绑定数据
     *
     * @param cdm SportsStatsCellData为Bean绑定数据
     */
    public void bind(SportsStatsCellData cdm) {

        // Each branch sets the visibility of both layouts, so the same holder shows correctly when
        // it is bound to a header after a day row or the reverse.
        if (cdm.isHeader) {

            if (cdm.viewMode != 1) {

                // Replaces cdm.value with a freshly queried weekly figure. In viewMode 1 the value
                // supplied by the caller is shown unchanged.
                cdm.value = computeWeeklyValue(cdm.dayTimestamp, cdm.dataType);


            }

            sectionHeader.setVisibility(View.VISIBLE);
            dayLayout.setVisibility(View.GONE);


            sectionDateText.setText(formatWeekHeader(cdm.dayTimestamp));


            long cachedRoundLong = cdm.dayTimestamp;
            long cachedStartOfWeek = DateFormatUtil.getWeekBeginNow();
            int rf = (cachedRoundLong < cachedStartOfWeek ? -1 : (cachedRoundLong == cachedStartOfWeek ?
                    0 : 1));
            if (rf == 1) {
                sectionDateText.setTextColor(Color.BLACK);
            } else {
                sectionDateText.setTextColor(Color.BLACK);
            }


            if (cdm.viewMode == 1) {

                // viewMode 1 shows the stored value with one decimal place, e.g. 3.14 becomes 3.1.
                sectionAverageValue.setText(String.format("%.1f", cdm.value));

            } else if (cdm.dataType == 15 || cdm.dataType == 16) {
                // Types 15 and 16 show a count, so the value is truncated to an int and followed
                // by a space and the record unit, e.g. 4.0 becomes "4 " plus the unit.
                String avgValuseStr = String.valueOf((int) cdm.value)
                        + " " + HelaCommonUtil.getContext().getResources().getString(R.string.TEXT_Unit_Record);


                SpannableStringBuilder wordtoSpan = new SpannableStringBuilder(avgValuseStr);
                // Character codes 48 to 57 are the digits 0 to 9. Every other character, here the
                // space and the unit, gets its own gray 12sp span, so only the number keeps the
                // view's style.
                for (int srt_index = 0; srt_index < avgValuseStr.length(); srt_index++) {

                    if (avgValuseStr.charAt(srt_index) >= 48 && avgValuseStr.charAt(srt_index) <= 57) {
                        continue;
                    } else {
                        ColorStateList colors;
                        // 设置字体颜色灰色
                        colors = ColorStateList.valueOf(Color.GRAY);
                        int txtSize = HelaCommonUtil.spToPx(12);

                        wordtoSpan.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, txtSize, colors
                                , null), srt_index, srt_index + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }

                //Update UI in this cell

                sectionAverageTitle.setVisibility(View.GONE);
                // TextView.setTextSize with a single argument takes sp units.
                sectionAverageValue.setTextSize(18);
                sectionAverageValue.setText(wordtoSpan);
            } else {

                // Other types format the weekly figure by type, but this branch then hides both
                // the value and its title.
                String avgValuseStr = HelaCommonUtil.formatValueByType(cdm.dataType, cdm.value);


                sectionAverageValue.setText(HelaCommonUtil.buildStyledText(avgValuseStr, 9, Color.GRAY));

                sectionAverageValue.setVisibility(View.GONE);
                sectionAverageTitle.setVisibility(View.GONE);
            }


        } else {
            // countText is hidden first and shown again only when viewMode is not 1.
            countText.setVisibility(View.GONE);
            sectionHeader.setVisibility(View.GONE);
            dayLayout.setVisibility(View.VISIBLE);

            dateText.setText(formatDayLabel(cdm.dayTimestamp));

            // Today's row is drawn in black and earlier days in gray.
            if (cdm.dayTimestamp >= DateFormatUtil.getDayBeginNow()) {
                dateText.setTextColor(Color.BLACK);
            } else {
                dateText.setTextColor(Color.GRAY);
            }

            if (cdm.viewMode != 1) {
                countText.setVisibility(View.VISIBLE);
                countText.setText(DateFormatUtil.getTimeAgo(cdm.dayTimestamp));
                commentText.setVisibility(View.GONE);


                starIcon.setVisibility(View.GONE);


                if (cdm.dataType == 13) {
                    // Type 13 sums connection periods over the cell's day, from its timestamp to
                    // 86399 seconds later.
                    long v = ClingDatabase.getInstance().sumPeriodByConnection(cdm.dayTimestamp, cdm.dayTimestamp + 60 * 60 * 24 * 1 - 1L, true);
                    String showStrTmp = HelaCommonUtil.formatValueByType(cdm.dataType, (double) v);

                    valueText.setText(HelaCommonUtil.buildStyledText(showStrTmp, 9, Color.GRAY));

                    starIcon.setVisibility(View.GONE);

                } else if (cdm.dataType == 16) {
                    // This branch normalizes to the start of the day before querying; the other
                    // branches use cdm.dayTimestamp directly.
                    long start = DateFormatUtil.getDayBeginTime(cdm.dayTimestamp);
                    ArrayList<WeightParaModel> weights = WeightRecordDao.getInstance()
                            .getWeightsBetween(start, start + 60 * 60 * 24 * 1 - 1L);
                    if(null != weights && weights.size() > 0){
                        // The last record in the returned list is taken as the day's weight.
                        double weight = weights.get(weights.size()-1).getWeight();

                        starIcon.setVisibility(View.GONE);
                        bpSpotView.setVisibility(View.VISIBLE);
                        countText.setVisibility(View.GONE);
                        bpHrLayout.setVisibility(View.VISIBLE);
                        bpHrIcon.setVisibility(View.GONE);
                        nextIcon.setVisibility(View.INVISIBLE);


                        // A single 25-pixel size span object is applied to both strings below,
                        // each time covering the trailing unit characters.
                        AbsoluteSizeSpan rightUnitSpan = new AbsoluteSizeSpan(25);  // 单位对应的是 kg or lb

                        DecimalFormat df = new DecimalFormat("##0.0");
                        String showStrTmp = df.format(weight) + AppUtils.getAppContext().getResources().getString(R.string.TEXT_Unit_KiloGram2);

                        SpannableStringBuilder wordtoSpan = new SpannableStringBuilder(showStrTmp);
                        // The size span covers only the last two characters of the string, which
                        // come from the unit resource.
                        wordtoSpan.setSpan(rightUnitSpan, wordtoSpan.length()-2, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                        valueText.setText(wordtoSpan);

                        // The cached height is divided by 100 and then squared. For example, 175
                        // gives 1.75 and 1.75 * 1.75 = 3.0625, so a weight of 70 gives 70 / 3.0625
                        // ≈ 22.86, shown as 22.9BMI.
                        float mH = SessionState.getInstance().getCachedInfo().height / 100.0f;
                        double heightSquared = mH * mH;

                        showStrTmp = df.format((float) (weight / heightSquared)) + "BMI";
                        wordtoSpan = new SpannableStringBuilder(showStrTmp);
                        // Length minus three places the span over the trailing BMI letters.
                        wordtoSpan.setSpan(rightUnitSpan, wordtoSpan.length()-3, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                        bpHrValueText.setText(wordtoSpan);
                    }else{
                        starIcon.setVisibility(View.GONE);
                        bpSpotView.setVisibility(View.VISIBLE);
                        countText.setVisibility(View.GONE);
                        bpHrLayout.setVisibility(View.VISIBLE);
                        bpHrIcon.setVisibility(View.GONE);
                        nextIcon.setVisibility(View.INVISIBLE);

                        // When the day has no records, both value fields show a plain 0.
                        valueText.setText("0");
                        bpHrValueText.setText("0");
                    }

                } else {
                    // Reference average used for the star comparison further down.
                    double avg = HelaCommonUtil.getAverageValue(cdm.dataType, cdm.dayTimestamp);


                    boolean shouldShowStar = false;

                    // The day total is used only when its beginTime equals the cell's timestamp
                    // exactly; otherwise this branch writes no value text.
                    DailyHealthData dtdm = ClingDatabase.getInstance().getDayTotalStrict(cdm.dayTimestamp);
                    if (null != dtdm) {
                        LogUtil.debug(tag, "cell day: %d, dtdm day: %d",
                                cdm.dayTimestamp, dtdm.beginTime);
                        if (cdm.dayTimestamp == dtdm.beginTime) {
                            double v = 0f;

                            LogUtil.debug(tag, "dtdm.mnBPcount: %d", dtdm.bpCount);

                            //****************Blood Pressure*******************************
                            if (cdm.dataType == 15) {
                                bpSpotView.setVisibility(View.VISIBLE);
                                String showStrTmp;
                                int mnHightBP = dtdm.bpHigh;
                                int mnLowBP = dtdm.bpLow;

                                // The high and low values must both be nonzero. Otherwise the dot
                                // for (0, 0) and a 0 / 0 placeholder are shown.
                                if (mnHightBP != 0 && mnLowBP != 0) {
                                    bpSpotView.setBackground(HelaCommonUtil.getContext().getResources()
                                            .getDrawable(HelaCommonUtil.getBloodPressureDot(mnHightBP, mnLowBP)));
                                    //set Blood Pressure to view
                                    showStrTmp = String.valueOf(mnHightBP) + "/" + String.valueOf(mnLowBP) + "  " +
                                            HelaCommonUtil.getContext().getResources().getString(R.string
                                                    .TEXT_Unit_BloodPressure);
                                } else {
                                    bpSpotView.setBackground(HelaCommonUtil.getContext().getResources()
                                            .getDrawable(HelaCommonUtil.getBloodPressureDot(0, 0)));
                                    showStrTmp = "0 / 0" + "   " + HelaCommonUtil.getContext().getResources().getString(R.string
                                            .TEXT_Unit_BloodPressure);

                                }
                                SpannableStringBuilder wordtoSpan = new SpannableStringBuilder(showStrTmp);
                                for (int srt_index = 0; srt_index < showStrTmp.length(); srt_index++) {

                                    // Codes 47 to 57 cover '/' and the digits, so a reading such
                                    // as 120/80 keeps the view's style while the spaces and unit
                                    // letters get gray 9sp spans.
                                    if (showStrTmp.charAt(srt_index) >= 47 && showStrTmp.charAt(srt_index) <= 57) {
                                        continue;
                                    } else {
                                        ColorStateList colors;
                                        // 设置字体颜色灰色
                                        colors = ColorStateList.valueOf(Color.GRAY);
                                        int txtSize = HelaCommonUtil.spToPx(9);

                                        wordtoSpan.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, txtSize, colors
                                                , null), srt_index, srt_index + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                    }
                                }

                                valueText.setText(wordtoSpan);

                                //****************Heart Rate*******************************
                            } else if (cdm.dataType == 3) {

                                bpHrLayout.setVisibility(View.VISIBLE);
                                bpHrValueText.setText(HelaCommonUtil.buildStyledText(
                                        HelaCommonUtil.formatValueByType(3, (double) dtdm.heartRate), 9, Color.GRAY));

                                // The main value shows distanceTotal formatted as type 5; the
                                // heart rate itself goes in the side field.
                                valueText.setText(HelaCommonUtil.buildStyledText(
                                        HelaCommonUtil.formatValueByType(5, (double) dtdm.distanceTotal), 9, Color.GRAY));

                                //**************Other*************
                            } else {
                                // v is assigned only in this branch; for types 15 and 3 it stays
                                // 0.
                                v = HelaCommonUtil.getDailyDataValue(cdm.dataType, dtdm);
                                String showStrTmp = HelaCommonUtil.formatValueByType(cdm.dataType, v);
                                valueText.setText(HelaCommonUtil.buildStyledText(showStrTmp, 9, Color.GRAY));
                            }

                            // The star condition needs a positive average and a day value at least
                            // as large, e.g. avg 8000 and v 9000 set shouldShowStar.
                            if (avg > 0 && v >= avg) {
                                shouldShowStar = true;
                            }
                        }
                    }
                    if (shouldShowStar) starIcon.setVisibility(View.GONE);
                    else starIcon.setVisibility(View.GONE);
                }


            } else {
                // viewMode 1 day rows show a health index level, colored through
                // getHealthIndexColor, instead of a statistic.
                starIcon.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);
                // If cell day is today
                if (cdm.dayTimestamp >= DateFormatUtil.getDayBeginNow()) {

                    // Today's row queries the index at the current time rather than at the cell's
                    // timestamp.
                    HealthIndexModel md = ClingDatabase.getInstance().getHealthIndex(DateFormatUtil.currentTimeSeconds());
                    int mipmap_drawableInt;
                    int level = 0;

                    // A missing index shows 0 and uses level 0 for the color.
                    if (null == md) {
                        valueText.setText(String.valueOf(0));
                    } else {
                        valueText.setText(String.valueOf(md.level));
                        level = md.level;
                    }
                    mipmap_drawableInt = HelaCommonUtil.getHealthIndexColor(level, true);
                    int color = HelaCommonUtil.getContext().getResources().getColor(mipmap_drawableInt);
                    valueText.setTextColor(color);

                    // The comment text comes from the session's cached healthScore level, not from
                    // md, so it can differ from the number shown.
                    MemberDetail mdCache = SessionState.getInstance().getCachedInfo();
                    String commentTxt = HelaCommonUtil.getHealthLevelText(mdCache.healthScore.level);
                    commentText.setText(commentTxt);

                } else {
                    // Past days read the stored level for that day. If there is none, both texts
                    // are set to empty strings.
                    TimedLevel tl = ClingDatabase.getInstance()
                            .getHealthIndexList(cdm.dayTimestamp);
                    if (null != tl) {
                        commentText.setText(HelaCommonUtil.getHealthLevelText(tl.level));
                        valueText.setText(String.valueOf(tl.level));

                        int mipmap_drawable = HelaCommonUtil.getHealthIndexColor(tl.level, true);
                        int color = HelaCommonUtil.getContext().getResources().getColor(mipmap_drawable);
                        valueText.setTextColor(color);

                    } else {
                        commentText.setText("");
                        valueText.setText("");
                    }

                }

            }


        }
    }

}

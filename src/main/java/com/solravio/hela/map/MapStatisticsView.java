/*
 * Shows a recorded track's summary figures (distance, calories, duration, average, minimum and
 * maximum pace) in a layout added as this view's child, and switches the pace fields to speed for
 * a fixed set of sport-type codes. Both constructors end in initViews, which looks up the child
 * views, attaches the layout and wires the locate icon. The setters write into those looked-up
 * views, so they work only after construction. A MarkLocateListener is told each time the locate
 * icon is toggled.
 */
package com.solravio.hela.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.HelaBaseView;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;

import java.text.DecimalFormat;
import java.util.Locale;

public class MapStatisticsView extends HelaBaseView {

    private ImageView topIcon;
    ImageView locateIcon;
    private RelativeLayout contentLayout;
    TextView totalDistanceText;
    TextView caloriesText;
    TextView durationText;
    TextView paceText;
    TextView maxPaceText;
    TextView minPaceText;
    private MarkLocateListener markLocateListener;
    private boolean locateSelected = false;
    private View inflatedView;

    public MapStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated with no parent, so initViews must attach it with addView for it
        // to appear.
        inflatedView = LayoutInflater.from(context).inflate(R.layout.view_map_track_statistics, null);
        initViews(inflatedView, context, attrs);
    }

    public MapStatisticsView(View inflatedView, Context mContext, AttributeSet attrs) {
        super(inflatedView, mContext, attrs);
        this.inflatedView = inflatedView;
        initViews(inflatedView, mContext, attrs);
    }

    /**
     * Shared by both constructors; every later setter depends on the fields assigned here.
     */
    private void initViews(View inflatedView, Context mContext, AttributeSet attrs) {
        contentLayout = (RelativeLayout) inflatedView.findViewById(R.id.Rlay_Map_Statistics_content);
        this.totalDistanceText = (TextView) inflatedView.findViewById(R.id.Txtv_Map_Statistics_RecordDetailTotalDisNum);
        this.caloriesText = (TextView) inflatedView.findViewById(R.id.Txtv_Map_Statistics_RecordDetailCalNum);
        this.durationText = (TextView) inflatedView.findViewById(R.id.Txtv_Map_Statistics_RecordDetailTimeNum);
        this.paceText = (TextView) inflatedView.findViewById(R.id.Txtv_Map_Statistics_RecordDetailPaceNum);
        this.minPaceText = (TextView) inflatedView.findViewById(R.id.Txtv_Map_Statistics_Minimum_Pace_Value);
        this.maxPaceText = (TextView) inflatedView.findViewById(R.id.Txtv_Map_Statistics_Maximum_Pace_Value);
        this.locateIcon = (ImageView) inflatedView.findViewById(R.id.imgv_Map_Statistics_content_locateIcon);
        topIcon = (ImageView) inflatedView.findViewById(R.id.imgv_Map_Statistics_topIcon);

        this.addView(inflatedView);

        locateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips on every click, but the listener call and the icon swap happen
                // only when a listener is registered.
                locateSelected = !locateSelected;
                if (markLocateListener != null) {
                    markLocateListener.onLocateChanged(locateSelected);
                    locateIcon.setImageResource(locateSelected ? R.drawable.maptrack_kmlocate_selected_3x : R.drawable.maptrack_kmlocate_unselected_3x);
                }
            }
        });
    }

    /**
     * The sport types listed here show speed instead of pace.
     */
    public void setPaceForSport(int sportType, long value) {
        // For these codes the value is read as seconds per unit distance and turned into units per
        // hour, so 300 shows "12.00". When value is 0 or less, the icon and title still switch to
        // speed but paceText keeps its old text.
        if ((sportType >= 10 && sportType <= 16) || sportType == 1001 || sportType == 4001 || sportType == 5001 || sportType == 7001) {
            ImageView imgView = (ImageView) inflatedView.findViewById(R.id.Imgv_Map_Statistics_RecordDetailPaceIcon);
            imgView.setImageResource(R.drawable.mytrailrecorddetails_speedpale_3x);

            TextView textView = (TextView) inflatedView.findViewById(R.id.Txtv_Map_Statistics_RecordDetailPaceTitle);
            textView.setText(getResources().getString(R.string.Txtv_trailrecord_avgVelocity));
            if (value > 0) {
                float speed = (3600.0f / value);
                String strSpeed = String.format(Locale.US, "%.2f", speed);
                paceText.setText(strSpeed);
            }
        } else {
            setPace(value);
        }
    }

    /**
     * The sport types listed here show speed instead of pace.
     */
    public void setMinPaceForSport(int sportType, long value) {
        if ((sportType >= 10 && sportType <= 16) || sportType == 1001 || sportType == 4001 || sportType == 5001 || sportType == 7001) {
            double d;
            if (value > 0) {
                d = 3600.0 / value;
            } else {
                d = 0;
            }
            // Values of 2400 (40 * 60) or more are shown as speed 0, as are values of 0 or less.
            // So 2400 shows 0 rather than 1.5, while 1200 shows 3.0.
            CharSequence speed = HelaCommonUtil.buildStyledSpeed(value >= 40 * 60 ? 0 : d, -1).toString();
            minPaceText.setText(speed);
        } else {
            setMinPace(value);
        }
    }

    /**
     * The sport types listed here show speed instead of pace.
     */
    public void setMaxPaceForSport(int sportType, long value) {
        if ((sportType >= 10 && sportType <= 16) || sportType == 1001 || sportType == 4001 || sportType == 5001 || sportType == 7001) {
            double d;
            if (value > 0) {
                d = 3600.0 / value;
            } else {
                d = 0.0;
            }
            // Uses the same 2400 cutoff and zero handling as the minimum.
            CharSequence speed = HelaCommonUtil.buildStyledSpeed(value >= 40 * 60 ? 0 : d, -1).toString();
            maxPaceText.setText(speed);
        } else {
            setMaxPace(value);
        }
    }

    public float getBottomHeight() {
        // Measures the content layout rather than the whole inflated view.
        return HelaCommonUtil.measureViewHeight(contentLayout);
    }

    public void setCalories(float value) {
        // The cast drops the fraction without rounding, so 123.9 shows "123".
        caloriesText.setText(String.valueOf((long) value));
    }

    public void setDuration(long millis) {
        durationText.setText(DateFormatUtil.formatSignedDuration(millis));
    }

    /**
     * Replaces any earlier listener; only one receives locate toggles.
     */
    public void setMarkLoacteListener(MarkLocateListener markLocateListener) {
        this.markLocateListener = markLocateListener;
    }

    public void setMaxPace(long value) {
        String strTime = DateFormatUtil.formatMinSec(value);
        maxPaceText.setText(strTime);
    }

    public void setMinPace(long value) {
        String strTime = DateFormatUtil.formatMinSec(value);
        minPaceText.setText(strTime);
    }

    public void setPace(long value) {
        paceText.setText(DateFormatUtil.formatMinSec(value));
    }

    public void setTotalDistance(int distance) {
        // The distance is divided by 1000 and formatted to three decimals. The last digit is then
        // cut off, giving two decimals by truncation: 1234 becomes "1.234" and then "1.23".
        DecimalFormat df = new DecimalFormat("###.000");
        String strDistance = df.format(((double) distance) / 1000.0);
        // The "###" pattern gives no leading zero below 1, so 500 formats as ".500". This step
        // turns it into "0.500", shown as "0.50". Zero gives "0.00" the same way.
        if (strDistance.substring(0, 1).equals(".")) {
            strDistance = "0" + strDistance;
        }
        strDistance = strDistance.substring(0, strDistance.length() - 1);

        totalDistanceText.setText(strDistance);
    }

    public void setUpDownImageViewResid(int imageViewResid) {
        topIcon.setImageResource(imageViewResid);
    }

    /**
     * The boolean passed is the new toggle state after the click.
     */
    public interface MarkLocateListener {
        void onLocateChanged(boolean locateSelected);
    }
}

/*
 * A sleep summary view: the constructor inflates its layout, adds it as the first child and keeps
 * references to the inner views. Tapping the detail icon opens a web page in a browser through
 * ACTION_VIEW, in Chinese or English depending on the locale language. Taps on the index layout
 * are passed to an optional OnHighLightListener with isPrimaryValue true. Two private helpers set
 * the star rating and the fill percentage.
 */
package com.solravio.hela.basictiles;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.HelaBaseView;
import com.solravio.hela.baseview.HelaWaterRiseView;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;

public class SportsStatusSleepHeaderView extends HelaBaseView {

    private HelaWaterRiseView waterRiseView;

    private TextView percentText;
    private TextView deepSleepText;
    private TextView targetValueText;
    private TextView lightSleepText;
    private TextView valueText2;
    private TextView indexHintText;

    private RelativeLayout secondaryLayout;
    private RelativeLayout indexLayout;

    private RelativeLayout starContainer;

    private ImageView detailIcon;

    private static final String LOG_TAG = "SportsStatusSleepHeaderView";

    public SportsStatusSleepHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so addView below attaches it explicitly at index 0.
        View rootView = inflater.inflate(R.layout.view_sports_status_sleep_header, null, true);

        bindViews(rootView, context, attrs);

        this.addView(rootView, 0);
    }

    // One star per 20 points, at most 5 stars
    private void setSleepIndexStar(int score) {
        // Example: a score of 73 gives 3 filled stars, and 120 is capped at 5.
        int nStarNumber = score / 20;
        nStarNumber = nStarNumber > 5 ? 5 : nStarNumber;

        // Each call adds five new 15 dp square ImageViews to starContainer, placed at i * 15 dp +
        // 1 dp from the left. Filled stars come first, then gray ones.
        for (int i = 0; i < 5; ++i) {
            int widthDp = HelaCommonUtil.dpToPx(15.0F);
            RelativeLayout.LayoutParams relLayout = new RelativeLayout.LayoutParams(widthDp, widthDp);
            relLayout.leftMargin = widthDp * i + HelaCommonUtil.dpToPx(1.0F);
            relLayout.addRule(RelativeLayout.CENTER_VERTICAL);

            ImageView aImg = new ImageView(context);
            aImg.setLayoutParams(relLayout);

            if (i < nStarNumber) {
                aImg.setImageResource(R.drawable.social_level_star_2x);
            } else {
                aImg.setImageResource(R.drawable.graystar_2x);
            }

            starContainer.addView(aImg);
        }
    }

    private void setWaterRiseView(float percent) {
        waterRiseView.setForegroundColor(getResources().getColor(R.color.sports_stats_header_sleep_waterriese_foregroundcolor));
        // Values above 100 are capped, and the result is rounded before being set; for example,
        // 87.6 becomes 88.
        float finalPercent = percent > 100 ? 100 : percent;

        waterRiseView.setPercent(Math.round(finalPercent));
        waterRiseView.invalidate();
    }

    /**
     * Stores the context and attribute set in the base class fields. setSleepIndexStar and the
     * detail click both need that context.
     */
    protected void bindViews(View rootView, Context newContext, AttributeSet newAttributeSet) {
        context = newContext;
        attributeSet = newAttributeSet;

        LogUtil.trace(LOG_TAG);

        waterRiseView = (HelaWaterRiseView) rootView.findViewById(R.id.WaterRiseView_MainInterface_Sports_Stats_sleep_Percent);

        percentText = (TextView) rootView.findViewById(R.id.Text_MainInterface_Sports_Stats_sleep_Percent);

        deepSleepText = (TextView) rootView.findViewById(R.id.Text_MainInterface_Sports_Stats_sleep_value_0);

        targetValueText = (TextView) rootView.findViewById(R.id.Text_Sports_Stats_sleep_Target_Value);

        lightSleepText = (TextView) rootView.findViewById(R.id.Text_MainInterface_Sports_Stats_sleep_value_1);

        valueText2 = (TextView) rootView.findViewById(R.id.Text_MainInterface_Sports_Stats_sleep_value_2);

        indexHintText = (TextView) rootView.findViewById(R.id.txtv_Sports_Stats_sleep_Index_hintTitle);
        starContainer = (RelativeLayout) rootView.findViewById(R.id.raly_Sports_Stats_sleep_Index_star);

        indexLayout = (RelativeLayout) rootView.findViewById(R.id.Rlay_Sports_Stats_sleep_Index);
        // Only indexLayout gets clickListener, so only its taps reach highLightListener.
        indexLayout.setOnClickListener(clickListener);

        detailIcon = (ImageView) rootView.findViewById(R.id.imgv_Sports_Stats_sleep_detailexplain);
        detailIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String detailUrl;

                // Languages whose code ends in "zh" get the Chinese page. All others get the
                // English one.
                if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                    detailUrl = "http://m.blog.sleepband.example/home/sleepblog?lang=zh-cn";
                } else {
                    detailUrl = "http://m.blog.sleepband.example/home/sleepblog?lang=en-us";
                }

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(detailUrl));
                // The browser is started from the context stored in bindViews.
                context.startActivity(i);
            }

        });
    }

    /**
     * Receives the tapped view. isPrimaryValue is true for the index layout.
     */
    public interface OnHighLightListener {
        void onHighLight(View view, boolean isPrimaryValue);
    }

    private OnHighLightListener highLightListener;

    /**
     * With no listener set, taps are ignored.
     */
    private final OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (highLightListener != null) {
                if (v == indexLayout) {
                    highLightListener.onHighLight(v, true);
                } else if (v == secondaryLayout) {
                    highLightListener.onHighLight(v, false);
                }
            }
        }

    };

    /**
     * Replaces any earlier listener. Passing null stops the callbacks.
     */
    public void setOnHighLightListener(OnHighLightListener l) {
        highLightListener = l;
    }

}

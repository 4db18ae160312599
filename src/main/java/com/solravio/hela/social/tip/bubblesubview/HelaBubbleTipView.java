/*
 * Compound view showing an activity bubble: icon, title, date and a styled value. bindBubbleInfo
 * converts a Topic.Bubble into an ActivitySummary and hands it to bindBubbleModel. bindBubbleModel
 * looks up the icon, title, colour and summary text through HelaCommonUtil and passes them to the
 * setters. Each setter ignores a non-positive resource id or a null value, so that part keeps its
 * previous content.
 */
package com.solravio.hela.social.tip.bubblesubview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.community.Topic;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.tortavia.clingsdk.model.ActivitySummary;

public class HelaBubbleTipView extends RelativeLayout {

    TextView dateView;
    ImageView iconView;
    TextView titleView;
    TextView valueView;

    public HelaBubbleTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflated layout is added as a single child, so this RelativeLayout wraps it, and the
        // layout root's own layout params are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.view_tip_bubble, null);
        this.iconView = (ImageView) view.findViewById(R.id.view_tip_bubble_icon);
        this.titleView = (TextView) view.findViewById(R.id.view_tip_bubble_title);
        this.dateView = (TextView) view.findViewById(R.id.view_tip_bubble_date);
        this.valueView = (TextView) view.findViewById(R.id.view_tip_bubble_value);
        addView(view);
    }

    /**
     * Only the activity type, the times and one parameter are copied; the other summary fields
     * stay at their defaults.
     */
    public void bindBubbleInfo(Topic.Bubble bubble) {
        ActivitySummary activitySummary = new ActivitySummary();
        activitySummary.sportType = bubble.activityType;
        activitySummary.startTime = bubble.startTime;
        activitySummary.endTime = bubble.endTime;
        // Type 0 treats bubbleParam as sleep time and any other type as steps, e.g. type 0 with
        // 420 sets totalSleepTime to 420 and leaves totalSteps at its default.
        if (bubble.activityType == 0) {
            activitySummary.totalSleepTime = bubble.bubbleParam;
        } else {
            activitySummary.totalSteps = bubble.bubbleParam;
        }
        bindBubbleModel(activitySummary);
    }

    public void bindBubbleModel(ActivitySummary activitySummary) {
        // Icon, title and colour all derive from sportType; the date shows startTime only, and
        // endTime is not displayed.
        setIcon(HelaCommonUtil.getTimelineIcon(activitySummary.sportType));
        setTitle(HelaCommonUtil.getTimelineTitle(activitySummary.sportType));
        setDate(DateFormatUtil.formatDate(activitySummary.startTime));
        int color = HelaCommonUtil.getSportTypeColor(activitySummary.sportType);
        // The colour is a resource id; a non-positive value means none, and the value text keeps
        // its current colour.
        if (color > 0) {
            setValueColor(getResources().getColor(color));
        }
        setValue(HelaCommonUtil.buildStyledText(HelaCommonUtil.getSummaryText(activitySummary), 12, -1));
    }

    public void setDate(String date) {
        if (date != null) {
            this.dateView.setText(date);
        }
    }

    /**
     * Non-positive resource ids are ignored, so a failed lookup leaves the current image.
     */
    public void setIcon(int resId) {
        if (resId > 0) {
            this.iconView.setImageResource(resId);
        }
    }

    public void setTitle(int resId) {
        if (resId > 0) {
            this.titleView.setText(resId);
        }
    }

    public void setValue(SpannableStringBuilder builder) {
        if (builder != null) {
            this.valueView.setText(builder);
        }
    }

    public void setValueColor(int color) {
        this.valueView.setTextColor(color);
    }
}

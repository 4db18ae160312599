/*
 * Compound view for a track tip: a rounded snapshot image, a sport type icon and name, and a
 * distance value. bindTrackInfo fills the value, icon and name from a Topic.Trail. The snapshot is
 * set separately, through setSnapShotImg or through the view returned by getSnapShotImgv. Setters
 * skip non-positive resource ids and null values, leaving the previous content.
 */
package com.solravio.hela.social.tip.mapsubview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.roundedimageview.RoundedImageView;
import com.solravio.hela.community.Topic;
import com.solravio.hela.util.HelaCommonUtil;

public class HelaTrackTipView extends RelativeLayout {
    private final String tagName = getClass().getSimpleName();
    RoundedImageView snapshotImgv;
    ImageView sportTypeIconView;
    TextView sportTypeNameView;
    TextView titleView;
    TextView valueView;

    public HelaTrackTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.view_track_tip, null);
        this.snapshotImgv = (RoundedImageView) view.findViewById(R.id.view_track_tip_imgv_snapshot);
        this.titleView = (TextView) view.findViewById(R.id.view_track_tip_txtv_title);
        this.valueView = (TextView) view.findViewById(R.id.view_track_tip_txtv_value);
        this.sportTypeIconView = (ImageView) view.findViewById(R.id.view_track_tip_map_sport_type_icon);
        this.sportTypeNameView = (TextView) view.findViewById(R.id.view_track_tip_map_sport_type_name);
        addView(view);
    }

    /**
     * A null trail leaves the view unchanged; the title is never set here and keeps whatever the
     * layout or setTitle gave it.
     */
    public void bindTrackInfo(Topic.Trail trail) {
        if (trail != null) {
            // runDistance is divided by 1000 and shown with two decimals, e.g. 5234 becomes
            // "5.23"; String.format uses the default locale, so some locales print "5,23".
            setTxtValue(String.format("%.2f", new Object[]{Float.valueOf(((float) trail.runDistance) / 1000.0f)}));
            setIcon(HelaCommonUtil.getSportTypeIcon(trail.trailType));
            setName(HelaCommonUtil.getSportTypeName(trail.trailType));
        }
    }

    /**
     * Callers that load an image into this view directly bypass setSnapShotImg, so no tag is set
     * in that case.
     */
    public RoundedImageView getSnapShotImgv() {
        return this.snapshotImgv;
    }

    public void setIcon(int resId) {
        if (resId > 0) {
            this.sportTypeIconView.setImageResource(resId);
        }
    }

    public void setName(int resId) {
        if (resId > 0) {
            this.sportTypeNameView.setText(resId);
        }
    }

    public void setSnapShotImg(Bitmap bitmap) {
        if (bitmap != null) {
            this.snapshotImgv.setImageBitmap(bitmap);
            // The bitmap is also stored as the view's tag, so the last bitmap set can be read back
            // from the view.
            this.snapshotImgv.setTag(bitmap);
        }
    }

    public void setTitle(int resId) {
        if (resId > 0) {
            this.titleView.setText(resId);
        }
    }

    public void setTxtValue(String value) {
        if (value != null) {
            this.valueView.setText(value);
        }
    }
}

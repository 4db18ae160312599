/*
 * Shows one health-data tile with an icon or avatar, a title, a value and a small add/remove
 * button, all taken from one inflated layout. The constructors build the child views through
 * getView, attach them and wire the button so that taps report the tile's current type to an
 * EditListener. setItemType picks the icon and title for a type code and then calls
 * applyItemState, which switches between a full-strength look and a dimmed look. Type 12 is the
 * personal tile: setMeItem shows the avatar instead of the icon, and setInfoText and
 * applyItemState read the health score level from the member detail cached in SessionState.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.util.SessionState;

public class HelaTodayHealthInfoItemView extends HelaBaseView {

    private final static String TAG = HelaTodayHealthInfoItemView.class.getSimpleName();

    /**
     * 删除按钮的监听器
     */
    public static interface EditListener {
        /**
         * Receives the view's type field as it is at click time, so one listener can serve several
         * tiles and tell them apart.
         */
        public void onEditClick(int type);
    }

    /**
     * 监听方法的成员变量
     */
    private EditListener editListener;

    private ImageView iconView;
    private ImageView cancelView;
    private TextView valueView;
    private TextView titleView;

    private RecyclingImageView avatarView;
    private RelativeLayout itemLayout;
    private View itemView;
    /**
     * 这是哪种类型的数据
     */
    private int type = 0;
    /**
     * Holds the last health score level read from the cached member detail; it stays 0 until a
     * score is present and keeps its old value when a later read finds no score.
     */
    private int personalValue = 0;
    private Context context3;
    /**
     * Handed to loadImage in setMeItem, so setNetworkResponse must be called before setMeItem for
     * the callback to take effect.
     */
    private NetworkCallback networkResponse = null;

    /**
     * Reads type only when the click happens, so a later setItemType call changes the value
     * reported to the listener.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (editListener != null) {
                editListener.onEditClick(type);
            }
        }
    };

    // 头像状态标志
    private boolean avatarLoaded = false;

    /**
     * The type stays 0 until setItemType is called, so a tap before that reports 0.
     */
    public HelaTodayHealthInfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.trace(TAG);
        context3 = context;
        // getView assigns itemView and cancelView, so it must run before addView and
        // setOnClickListener use them.
        getView();
        addView(itemView);
        cancelView.setOnClickListener(cancelClickListener);
    }

    /**
     * The style value is stored only as the tile type and is not passed to the superclass; the
     * icon and title are still empty until setItemType runs.
     */
    public HelaTodayHealthInfoItemView(Context context, AttributeSet attrs, int style) {
        super(context, attrs);
        LogUtil.trace(TAG);
        context3 = context;
        this.type = style;
        getView();
        addView(itemView);
        cancelView.setOnClickListener(cancelClickListener);
    }

    /**
     * 获得View 文件和View
     */
    private void getView() {
        // Inflating with a null root means the layout's root attributes are not applied as layout
        // params until addView attaches it.
        itemView = LayoutInflater.from(context3).inflate(R.layout.view_todayhealthinfo_main_item, null);
        itemLayout = (RelativeLayout) itemView.findViewById(R.id.Rlay_new_todayhealthinfo);
        iconView = (ImageView) itemView.findViewById(R.id.imgv_new_todayhealthinfo_icon);
        titleView = (TextView) itemView.findViewById(R.id.txtv_new_todayhealthinfo_title);
        valueView = (TextView) itemView.findViewById(R.id.Txtv_new_todayhealthinfo_Num);
        cancelView = (ImageView) itemView.findViewById(R.id.imgv_new_todayhealthinfo_cancel);
        avatarView = (RecyclingImageView) itemView.findViewById(R.id.imgv_new_todayhealthinfo_meAvatar);
    }

    /**
     * 设置上面显示的数据和单位
     *
     * @param style 哪个数据
     * @param data  数据 表示数字
     */
    public void setInfoText(int style, String data) {
        // For type 12 the passed data is ignored and the value comes from the cached health level;
        // types 16 and 4 also ignore data and show fixed text.
        if (style == 12) {
            titleView.setText(context3.getResources().getString(R.string.Text_todayhealthinfomain_personalHint));

            MemberDetail memberDetail = SessionState.getInstance().getCachedInfo();
            if(memberDetail.healthScore != null) {
                personalValue = memberDetail.healthScore.level;
            }
            valueView.setText(HelaCommonUtil.getHealthLevelText(personalValue));
            // setTextSize with a float is in scaled pixels, so the personal level text is larger
            // than the other values.
            valueView.setTextSize(25.0f);
        } else if (style == 15) {
            valueView.setText(data);
        } else if (style == 16) {
            valueView.setText("1");
        } else if (style == 4) {
            valueView.setText("0");
        } else {
            // Any type not handled above, such as 3 for the step tile, goes through
            // buildStyledText with 12 and Color.GRAY.
            valueView.setText(HelaCommonUtil.buildStyledText(data, 12, Color.GRAY));
        }
    }

    public void setItemType(int type, boolean isSelect) {

        // 初始化，默认为0
        this.type = type;
        // Each case pairs a type code with one icon drawable and one title string; types without a
        // case keep both ids at 0.
        int drawableId = 0;
        int strId = 0;
        switch (type) {
            case 0:
                drawableId = R.drawable.healthinfoview_heart;
                strId = R.string.Text_todayhealthinfomain_heartrateHint;
                break;
            case 5:
                drawableId = R.drawable.health_distance_3x;
                strId = R.string.Text_todayhealthinfomain_distanceHint;
                break;
            case 3:
                drawableId = R.drawable.healthinforview_step;
                strId = R.string.Text_todayhealthinfomain_stepHint;
                break;
            case 2:
                drawableId = R.drawable.healthinfoview_sleep;
                strId = R.string.Text_todayhealthinfomain_sleepHint;
                break;
            case 6:
                drawableId = R.drawable.health_uv_new_3x;
                strId = R.string.Text_todayhealthinfomain_uvHint;
                break;
            case 15:// 血压
                drawableId = R.drawable.healthinforview_bp;
                strId = R.string.Text_todayhealthinfomain_bpHint;
                break;
            case 16:// 基因
                drawableId = R.drawable.healthinforview_gene;
                strId = R.string.Text_todayhealthinfomain_geneHint;
                break;
            case 1:// 皮肤温度
                drawableId = R.drawable.health_temp_3x;
                strId = R.string.Text_todayhealthinfomain_skintempHint;
                break;
            case 11:// 地图
                drawableId = R.drawable.health_map_new_3x;
                strId = R.string.Text_todayhealthinfomain_mapHint;
                break;
            case 9:// VOC
                drawableId = R.drawable.health_voc_new_3x;
                strId = R.string.Text_todayhealthinfomain_vocHint;
                break;
            case 4:// SS
                drawableId = R.drawable.healthinforview_ss;
                strId = R.string.Text_todayhealthinfomain_ssbsHint;
                break;
            default:
                break;
        }

        iconView.setImageResource(drawableId);
        titleView.setText(getResources().getString(strId));

        // Passes the new type so the dimming and colour logic use the icon rather than the avatar.
        applyItemState(type, isSelect);
    }

    public void setCancelVisible(boolean visible) {
        if (visible) {
            cancelView.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the button's space from the layout, unlike INVISIBLE.
            cancelView.setVisibility(View.GONE);
        }
    }

    /**
     * A selected tile is fully opaque and shows the remove icon; an unselected one shows the add
     * icon, grey value text and 0.5 alpha on the whole item, and its image alpha of 60 out of 255
     * combines with that to about 0.12 effective opacity.
     */
    public void applyItemState(int type, boolean isSelect) {
        if (isSelect) {
            if(type == 12) {
                MemberDetail memberDetail = SessionState.getInstance().getCachedInfo();
                if(memberDetail.healthScore != null) {
                    personalValue = memberDetail.healthScore.level;
                }
                // The personal tile takes its value colour from the health level instead of the
                // fixed black used by other types.
                valueView.setTextColor(HelaCommonUtil.getChartBarColor(personalValue));
                avatarView.setImageAlpha(255);
            } else {
                valueView.setTextColor(getResources().getColor(R.color.tortavia_font_black));
                iconView.setImageAlpha(255);
            }
            cancelView.setImageDrawable(getResources().getDrawable(R.drawable.health_item_cancelicon_3x));
            itemView.setAlpha(1.0f);
        } else {
            valueView.setTextColor(getResources().getColor(R.color.tortavia_comment_gray));
            cancelView.setImageDrawable(getResources().getDrawable(R.drawable.health_item_addicon_3x));
            if(type == 12) {
                avatarView.setImageAlpha(60);
            } else {
                iconView.setImageAlpha(60);
            }
            itemView.setAlpha(0.5f);
        }
    }

    /**
     * Unlike setCancelVisible, this also changes whether the button accepts clicks, not just
     * whether it is shown.
     */
    public void setCancelEnabled(boolean enabled) {
        cancelView.setEnabled(enabled);
        if (!enabled) {
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
        }
    }

    public void setEditListener(EditListener listener) {
        this.editListener = listener;
    }

    //个人版本的设置
    public void setMeItem(boolean isSelect) {
        // Swaps the type icon for the avatar image, since the personal tile shows the member's
        // picture.
        avatarView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        MemberDetail upm = SessionState.getInstance().getCachedInfo();
        // An avatar load starts only when the inherited networkHelper is set, member info is
        // cached and avatarLoaded is still false.
        if (networkHelper != null && (upm != null) && !avatarLoaded) {
            LogUtil.log(TAG, "upm.mAvatar is " + upm.avatar);
            networkHelper.loadImage(avatarView, upm.avatar, networkResponse, true, true);
        }
        // Uses the fixed type 12 for styling but does not change the type field, so a cancel tap
        // still reports whatever type was set before.
        applyItemState(12, isSelect);
    }

    public void setNetworkResponse(NetworkCallback response) {
        this.networkResponse = response;
    }
}

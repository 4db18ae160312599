package com.solravio.hela.baseview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;

/**
 * Description : Flag view for the sport chart
 */
@SuppressWarnings("WeakerAccess")
public class SportChartFlagView extends HelaBaseView {
    /**
     * Width of the flag image from its first layout pass. It stays 0 until that pass runs, and
     * getFlagSpaceLeft then treats the image as zero width.
     */
    private String tag = SportChartFlagView.class.getSimpleName();
    private TextView leftTextView;
    private TextView rightTextView;
    private ImageView flagImageView;
    public int imageWidth;
    public boolean firstLayout = true;

    private Context flagContext;

    /**
     * Default Constructor
     *
     * @param context  Context
     * @param attrs AttributeSet
     */
    @SuppressLint("InflateParams")
    public SportChartFlagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.trace(tag);
        flagContext = context;
        View rootView;
        // With a null parent the attach flag has no effect, so the inflated view is added
        // explicitly at index 0, under any other children.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_sports_chart_flag, null,
                true);
        bindViews(rootView, context, attrs);
        addView(rootView, 0);
        // The image width is only known after layout, so it is captured from the first global
        // layout callback.
        flagImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // only the first layout pass records the flag image width
                        if (firstLayout) {
                            imageWidth = flagImageView.getMeasuredWidth();
                        }
                        firstLayout = false;
                        // The removal sits outside the if, so the listener always unregisters
                        // after its first callback and imageWidth is never refreshed later.
                        flagImageView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Method bindViews
     * Bind UI components
     *
     * @param rootView View
     * @param context  Context
     * @param attrs  AttributeSet
     */
    public void bindViews(View rootView, Context context, AttributeSet attrs) {
        flagImageView = (ImageView) rootView.findViewById(R.id.ImageView_sports_chart_flag);
        leftTextView = (TextView) rootView.findViewById(R.id.TextView_sports_chart_flag_left);
        rightTextView = (TextView) rootView.findViewById(R.id.TextView_sports_chart_flag_right);
    }


    /**
     * Method setSpannedTwoLineText.
     * <p/>
     * Display 2 lines text as styled text.
     *
     * @param row1Text  String
     * @param row2Text  String
     */
    public void setSpannedTwoLineText(String row1Text, String row2Text) {
        String t = row1Text + "\n" + row2Text;
        SpannableStringBuilder ssb2 = HelaCommonUtil.buildStyledText(t, 9, -1);
        setText(ssb2);
    }

    public void setThreeLineText(String row1Text, String row2Text, String row3Text) {
        String t = row1Text + "\n" + row2Text + "\n" + row3Text;
        setText(t);
    }


    public void setTwoLineText(String row1Text, String row2Text) {
        String t = row1Text + "\n" + row2Text;
        setText(t);
    }

    /**
     * Method getFlagSpaceLeft.
     *
     * Get the location of the X axis where the mast meets the flag.
     *
     * @return  int
     */
    public int getFlagSpaceLeft() {
        // The returned X is the left text width plus the image's left margin plus half the
        // first-pass image width. For example, 120 + 4 + 30 / 2 gives 139. Before the first layout
        // it returns only the margin.
        int linespace, space2, space3;


        linespace = leftTextView.getWidth();
        LogUtil.debug(tag, "space1 is " + linespace);
        // The image's parent in the inflated layout must be a RelativeLayout, or this cast throws
        // ClassCastException.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) flagImageView.getLayoutParams();
        LogUtil.debug(tag, "lp.leftMargin is " + lp.leftMargin);
        space2 = linespace + lp.leftMargin;
        LogUtil.debug(tag, "space2 is " + space2);
        linespace = flagImageView.getWidth();
        LogUtil.debug(tag, "linespace1 is " + linespace);
        // The recorded first-pass width replaces the current width, which is only logged.
        linespace = imageWidth;
        LogUtil.debug(tag, "linespace2 is " + linespace);
        space3 = space2 + linespace / 2;
        LogUtil.debug(tag, "space3 is " + space3);
        return space3;
    }


    /**
     * Method setImgvFlagRes.
     * Set the image resource of the flag
     *
     * @param res  int
     */
    public void setImgvFlagRes(int res) {
        flagImageView.setImageResource(res);
    }


    /**
     * Method setPos.
     * <p/>
     * Set the flag position to left or right.
     *
     * @param onRight  boolean The flag should be display on the right
     */
    public void setPos(boolean onRight) {
        // INVISIBLE rather than GONE keeps the hidden text's space in the layout, so
        // getFlagSpaceLeft still gets a real left text width when the flag is on the right.
        if (onRight) {
            leftTextView.setVisibility(TextView.INVISIBLE);
            rightTextView.setVisibility(TextView.VISIBLE);
        }
        else {
            leftTextView.setVisibility(TextView.VISIBLE);
            rightTextView.setVisibility(TextView.INVISIBLE);
        }
    }


    /**
     * Method setText
     * <p/>
     * Set text for both left and right text views.
     *
     * @param stringSpan  SpannableString
     */
    public void setText(SpannableString stringSpan) {
        // Both sides always get the same text, so setPos can switch sides without setting the text
        // again.
        if (stringSpan != null) {
            leftTextView.setText(stringSpan);
            rightTextView.setText(stringSpan);
        }
    }

    public void setText(SpannableStringBuilder stringSpanBuilder) {
        if (stringSpanBuilder != null) {
            leftTextView.setText(stringSpanBuilder);
            rightTextView.setText(stringSpanBuilder);
        }
    }


    /**
     * Method setText
     * <p/>
     * Set text for both left and right text views.
     *
     * @param text  String
     */
    public void setText(String text) {
        // A null text is ignored and the previous text stays shown.
        if (text != null) {
            leftTextView.setText(text);
            rightTextView.setText(text);
        }
    }


    /**
     * Method setTextAlign.
     * <p/>
     * The text alignment inside the text view.
     *
     * @param align  int, 1 aligns left and top, any other value centers
     */
    public void setTextAlign(int align) {
        if (align == 1) {
            leftTextView.setGravity(Gravity.LEFT | Gravity.TOP);
            rightTextView.setGravity(Gravity.LEFT | Gravity.TOP);
        } else {
            leftTextView.setGravity(Gravity.CENTER);
            rightTextView.setGravity(Gravity.CENTER);
        }
    }


    /**
     * Method setTextSize.
     * <p/>
     * Set the text size
     *
     * @param size int
     */
    public void setTextSize(int size) {
        // TextView.setTextSize(float) takes scaled pixels (sp), not raw pixels.
        leftTextView.setTextSize(size);
        rightTextView.setTextSize(size);
    }


}

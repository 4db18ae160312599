/*
 * Builds a reusable top bar: the constructor inflates one layout, keeps references to its
 * background, title, back icon, right image and text, separator and two-tab grid, and attaches the
 * tree only outside the layout editor. The public setters change visibility, images, text and
 * margins of those children and can be called in any order after construction. Taps on the back
 * icon, right image, right text and the two grid texts all go through one shared click handler. It
 * plays a rotation on the back and right controls, blocks repeat taps, and forwards each event to
 * a NavigationBarListener, with back reported after a 300 ms delay.
 */
package com.solravio.hela.baseview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.roundedimageview.RoundedImageView;
import com.solravio.hela.util.AnimationHelper;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.imagecache.RecyclingImageView;

public class NavigationBarView extends HelaBaseView
{
    private ImageView navBgImage;
    private TextView titleText;
    
    private ImageView backImage;
    private RoundedImageView rightImage;
    private TextView rightText;
    private TextView text1, text2;
    
    private View separatorLine;
    private View rightLayout;
    private View navGrid;
    private View rightAlphaBg;
    
    /**
     * Registered with LogUtil.enableTag in the constructor so this view's log output is switched
     * on.
     */
    private String tag = NavigationBarView.class.getSimpleName();
    /**
     * Stays null until setNavigationBarListener is called; while null, the click handler ignores
     * every tap.
     */
    private NavigationBarListener navigationListener = null;

    @SuppressLint("InflateParams")
	public NavigationBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        LogUtil.enableTag(tag);
        LayoutInflater mInflater = LayoutInflater.from(context);
        // With a null root the third argument has no effect, so the tree comes back unattached and
        // its root gets no parent layout params; it is attached later by addView.
        View v = mInflater.inflate(R.layout.view_navigationbar, null, true);
        
        this.navBgImage = (ImageView)v.findViewById(R.id.Navbar_Image_Navigation_Background);
        this.titleText = (TextView)(v.findViewById(R.id.Navbar_Text_Navigation_bar_Title));
        this.backImage = (ImageView)(v.findViewById(R.id.Navbar_ImageView_Navigation_Back));
        this.rightImage = (RoundedImageView)(v.findViewById(R.id.Navbar_ImageView_Navigation_Right));
        this.rightText = (TextView)(v.findViewById(R.id.Navbar_TextView_Navigation_Right));
        this.separatorLine = (View)(v.findViewById(R.id.Navbar_View_Seperate_line));
        
        this.navGrid = (View)(v.findViewById(R.id.Navbar_Grid_Navigation_bar));
        this.text1 = (TextView)(v.findViewById(R.id.Navbar_TextView_Navigation_bar_1));
        this.text2 = (TextView)(v.findViewById(R.id.Navbar_TextView_Navigation_bar_2));
        
        this.rightLayout = (View)v.findViewById(R.id.Navbar_Layout_Navigation_right);
        this.rightAlphaBg = (View)v.findViewById(R.id.Navbar_View_Navigation_Right_alphabg);
        
        // In the layout editor the background bitmap is not loaded and the inflated tree is never
        // added, so the preview shows none of these children.
        if(!this.isInEditMode()) {
        	Drawable feature = ImageLoader.loadRawBitmap(context, R.drawable.nav_bar_whitebg_2x);
        	navBgImage.setImageDrawable(feature);
        	
        	setNavGridVisible(false);
        	// Index 0 makes the bar the first child, drawn beneath any children declared on this
        	// view in XML.
        	addView(v, 0);
        	setSeparatorVisible(false);
        }
    }
    
    /**
     * Adds to the current margin, so calls accumulate: a margin of 10 with offset 5 applied twice
     * becomes 20. The cast expects rightLayout's parent to be a RelativeLayout.
     */
    public void adjustRightMargin(int offset) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightLayout.getLayoutParams();
        if(lp != null) {
        	lp.rightMargin += offset;
        	rightLayout.setLayoutParams(lp);
        }
    }
    
    /**
     * Unlike the margin methods, there is no null check on the layout params here.
     */
    public void setRightImageSize(int widthPx, int heightPx) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
        lp.width = widthPx;
        lp.height = heightPx;
        rightImage.setLayoutParams(lp);
    }
    
    /**
     * Each argument goes through HelaCommonUtil.dpToPx before setPadding, so callers pass dp
     * values and the view receives pixels.
     */
    public void setRightImagePaddingPx(int leftDp, int topDp, int rightDp, int bottomDp) {
        rightImage.setPadding(HelaCommonUtil.dpToPx((float) leftDp), HelaCommonUtil.dpToPx((float) topDp), 
                HelaCommonUtil.dpToPx((float) rightDp), HelaCommonUtil.dpToPx((float) bottomDp));
    }
    
    /**
     * INVISIBLE keeps the line's space in the layout, so toggling it does not move the other
     * children.
     */
    public void setSeparatorVisible(boolean bShow) {
        if(separatorLine != null)
            separatorLine.setVisibility(bShow ? VISIBLE : INVISIBLE);
    }
    
    /**
     * text1 and text2 are shown or hidden only when navGrid exists; without the grid, this call
     * leaves them untouched.
     */
    public void setNavGridVisible(boolean bShow) {
        if(navGrid != null) {
        	navGrid.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
        	if(text1 != null) {
        		text1.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
        	}
        	if(text2 != null) {
        		text2.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
        	}
        }
    }
    
    public void setBackVisible(boolean bShow) {
        if(backImage != null) {
            backImage.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
        }
    }
    
    /**
     * Uses GONE rather than INVISIBLE, so a hidden right area gives its space back to its
     * siblings.
     */
    public void setRightLayoutVisible(boolean bShow) {
    	if(rightLayout != null) {
            rightLayout.setVisibility(bShow ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * The click handler also turns clickability off on tap and back on 300 ms later, so a later
     * tap can override a value set here.
     */
    public void setRightClickable(boolean bClickable) {
        if(rightImage != null) {
        	rightImage.setClickable(bClickable);
        }
        if(rightText != null) {
        	rightText.setClickable(bClickable);
        }
    }
    
    public void setRightTextVisible(boolean bShow) {
    	rightText.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }
    
    public void setNavRightImageVisible(boolean bShow) {
    	rightImage.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }
    
    public void setBackClickable(boolean bClickable) {
        backImage.setClickable(bClickable);
    }
    
    /**
     * The RoundedImageView field is returned under the RecyclingImageView type, which it must
     * extend for this to compile.
     */
    public RecyclingImageView getNavRightImageView() {
    	return rightImage;
    }
    
    public String getNavRightText() {
    	return rightText.getText().toString();
    }
    
    public void setNavBgAlpha(float alpha) {
    	navBgImage.setAlpha(alpha);
    }
    
    public void setNavBgImage(int resId) {
        navBgImage.setImageResource(resId);
    }
    
    public void setNavLeftImage(int resId) {
        backImage.setImageResource(resId);
    }
    
    
    /**
     * A resId of 0 or below clears the image instead of loading a resource.
     */
    public void setNavRightImage(int resId) {
        if(resId > 0) {
            rightImage.setImageResource(resId);
        } else {
            rightImage.setImageDrawable(null);
        }
    }
    
    public void setNavRightImagePadding(int paddingDp) {
        setRightImagePaddingPx(paddingDp, paddingDp, paddingDp, paddingDp);
    }
    
    /**
     * Sets the margin outright, unlike adjustRightMargin, which adds to it.
     */
    public void setNavRightImageRightMargin(int rightMargin) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightLayout.getLayoutParams();
        if(lp != null) {
            lp.rightMargin = rightMargin;
            rightLayout.setLayoutParams(lp);
        }
    }
    
    public void setNavRightImageScaleType(ImageView.ScaleType scaleType) {
        rightImage.setScaleType(scaleType);
    }
    
    /**
     * Also forces the text visible, undoing any earlier setRightTextVisible(false).
     */
    public void setNavRightText(int resId) {
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(resId);
    }
    
    /**
     * The value is used as a color, not a color resource id, so resolve resources before calling.
     * The same applies to the other Color and Bg setters.
     */
    public void setNavRightTextColor(int colorId) {
    	rightText.setTextColor(colorId);
    }
    
    /**
     * Disabling also makes the text unclickable, so the click handler receives no taps from it.
     */
    public void setNavRightTextEnable(boolean bEnable) {
    	rightText.setEnabled(bEnable);
    	rightText.setClickable(bEnable);
    }
    
    public void setNavText1Bg(int colorId) {
        if(text1 != null) {
        	text1.setBackgroundColor(colorId);
        }
    }
    
    public void setNavText1BgDrawable(Drawable bgDrawable) {
        if(text1 != null) {
        	text1.setBackground(bgDrawable);
        }
    }
    
    public void setNavText1Color(int colorId) {
        if(text1 != null) {
            text1.setTextColor(colorId);
        }
    }
    
    /**
     * getString throws Resources.NotFoundException for an unknown id.
     */
    public void setNavText1Title(int resId) {
        if(text1 != null) {
            text1.setText(getResources().getString(resId));
        }
    }
    
    public void setNavText2Bg(int colorId) {
        if(text2 != null) {
        	text2.setBackgroundColor(colorId);
        }
    }
    
    public void setNavText2BgDrawable(Drawable bgDrawable) {
        if(text2 != null) {
        	text2.setBackground(bgDrawable);
        }
    }
    
    public void setNavText2Color(int colorId) {
        if(text2 != null) {
            text2.setTextColor(colorId);
        }
    }
    
    public void setNavText2Title(int resId) {
        if(text2 != null) {
        	text2.setText(getResources().getString(resId));
        }
    }
    
    /**
     * Ids of 0 or below are ignored, so the current title stays.
     */
    public void setNavTitle(int resId) {
    	if(resId > 0) {
    		setNavTitle(getResources().getString(resId));
    	}
    }
    
    public void setNavTitle(String title) {
    	if(titleText != null) {
    		titleText.setText(title);
    	}
    }
    
    public void setNavTitleTxtColor(int colorId) {
        if(titleText != null) {
            titleText.setTextColor(colorId);
        }
    }
    
    /**
     * One handler is attached to all five tappable children; calling again replaces the listener
     * and rebinds the same handler.
     */
    public void setNavigationBarListener(NavigationBarListener listener) {
        this.navigationListener = listener;
        if(backImage != null) {
        	backImage.setOnClickListener(clickListener);
        }
        if(rightImage != null) {
        	rightImage.setOnClickListener(clickListener);
        }
        if(text1 != null) {
        	text1.setOnClickListener(clickListener);
        }
        if(text2 != null) {
        	text2.setOnClickListener(clickListener);
        }
        if(rightText != null) {
        	rightText.setOnClickListener(clickListener);
        }
    }

    /**
     * Clearing clickable blocks repeat taps while the rotation plays, and clearAnimation stops any
     * earlier animation before a new one starts.
     */
    private void resetViewState(View v) {
        v.setClickable(false);
        v.clearAnimation();
        AnimationHelper.playPlaneRotation(this.context, v);
    }
    
    
    /**
     * Identifies which child was tapped by comparing it with the stored views. Only the right
     * image and right text are made clickable again after 300 ms.
     */
    private OnClickListener clickListener = new OnClickListener()
    {
         @Override
            public void onClick(final View view) {
                if(navigationListener != null) {
                    // The back callback fires 300 ms after the rotation starts. The back icon
                    // stays unclickable unless a caller re-enables it with setBackClickable.
                    if(view.equals(backImage)) {
                        resetViewState(backImage);
                        // Handler() binds to the current thread's looper; onClick runs on the UI
                        // thread, so the Runnable does too.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                navigationListener.onBackClick();
                            }
                        }, 300);
                    }
                    else if(view.equals(rightImage)) {
                    	// Here the listener is called at once, and only the re-enable of the image
                    	// is delayed.
                    	resetViewState(rightImage);
                    	navigationListener.onRightClick();
                    	new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rightImage.setClickable(true);
                            }
                        }, 300);
                    }
                    else if(view.equals(text1)) {
                    	// The grid texts get no animation and no repeat-tap guard.
                    	navigationListener.onText1Click();
                    }
                    else if(view.equals(text2)) {
                    	navigationListener.onText2Click();
                    }
                    else if(view.equals(rightText)) {
                    	// The right text reports onRightClick just like the right image, so the
                    	// listener cannot tell the two apart.
                    	resetViewState(rightText);
                    	navigationListener.onRightClick();
                    	new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rightText.setClickable(true);
                            }
                        }, 300);
                    }
                    
                }
        }
    };
    
    /**
     * Callbacks from the bar. onBackClick arrives 300 ms after the tap; the others arrive during
     * the tap.
     */
    public interface NavigationBarListener {
        void onBackClick();

        void onRightClick();

        void onText1Click();

        void onText2Click();
    }

}

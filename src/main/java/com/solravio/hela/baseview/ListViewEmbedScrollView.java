/*
 * List view that measures itself tall enough to show every row, so it can sit inside another
 * scrolling view and does not scroll on its own.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 将ListView嵌入到其他的滑动view中使用
 */
public class ListViewEmbedScrollView extends ListView {
    public ListViewEmbedScrollView(Context context) {
        super(context);
    }

    public ListViewEmbedScrollView(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    public ListViewEmbedScrollView(Context context,AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {

        // A MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
        // largest size that fits; AT_MOST with this bound lets the list add up the heights of all
        // its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec,expandSpec);
    }
}

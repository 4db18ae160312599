/*
 * Turns the list adapter into an endless pager. The count is Integer.MAX_VALUE, and each position
 * is folded onto the view list after a negative one is first shifted up by one list length. Every
 * page view shares one click handler, which reports the view's list index to the optional
 * PageClickListener. destroyItem here only logs and shifts negative positions and does not call
 * removeView.
 */
package com.solravio.hela.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.solravio.hela.util.LogUtil;

import java.util.List;

/**
 * A List based PagerAdapter that loops endlessly over its views.
 * Negative positions are wrapped into the list.
 */
public class LoopPagerAdapter extends ListPagerAdapter {

    public interface PageClickListener {

        void onPageClick(int position);

    }

    private String tag = LoopPagerAdapter.class.getSimpleName();

    private PageClickListener listener;

    private View.OnClickListener clickListener =  new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v instanceof View) {
                LogUtil.trace(tag);
                View view = (View)v;
                // The index is the view's place in the list, not the pager position; a view that
                // is not in the list gives -1.
                int position = views.indexOf(view);
                if (listener != null) {
                    listener.onPageClick(position);
                }
            }

        }

    };

    /**
     * @param list the list that is being displayed
     */
    public LoopPagerAdapter(List<View> list) {
        super(list);
        LogUtil.trace(tag);
    }

    private int wrapPosition(int position) {

        // On an empty list the position comes back unchanged instead of dividing by zero. Example:
        // size 3 and position 7 give 1.
        return views.size() > 0 ? position % views.size() : position;

    }

    @Override
    public int getCount() {

        return Integer.MAX_VALUE;

    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        if (position < 0) {
            LogUtil.debug(tag, "instantiateItem() got pos: %d", position);
            // Example: with size 3, position -2 becomes 1.
            position += views.size();
        }
        position = wrapPosition(position);
        View view = views.get(position);
        // The listener is attached each time the page is instantiated, so every page view shares
        // the one click handler.
        view.setOnClickListener(clickListener);
        try {
            collection.addView(view);
        } catch (Exception ex) {
            // whatever the error, can ignore
        }
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        if (position < 0) {
            LogUtil.debug(tag, "destroyItem() got pos: %d", position);
            position += views.size();
        }
    }

}

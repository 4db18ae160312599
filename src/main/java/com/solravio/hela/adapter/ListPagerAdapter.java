/*
 * Serves a ViewPager from a list of page views kept in views, which subclasses share.
 * instantiateItem folds the requested position onto the list, adds that view to the container and
 * returns the view itself as the page key. isViewFromObject matches keys by identity, and
 * destroyItem removes the view at the same folded index.
 */
package com.solravio.hela.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.solravio.hela.util.LogUtil;

import java.util.List;

/**
 * A List based PagerAdapter implementation.
 */
public abstract class ListPagerAdapter extends PagerAdapter {

    private static final String TAG = "f";

    protected List<View> views;

    /**
     * @param list the list that is being displayed
     */
    public ListPagerAdapter(List<View> list) {
        LogUtil.trace(TAG);
        setViews(list);
    }

    private int wrapPosition(int position) {

        // Requires a non-empty list, because with size 0 the remainder throws ArithmeticException.
        return position % views.size();

    }

    @Override
    public int getCount() {

        return views.size();

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;

    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        position = wrapPosition(position);
        View view = views.get(position);
        try {
            // An exception while adding, such as a view that already has a parent, is swallowed
            // and the view is still returned as the key.
            collection.addView(view);
        } catch (Exception ex) {
            // whatever the error, can ignore
        }
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        position = wrapPosition(position);
        collection.removeView(views.get(position));
    }

    public void setViews(List<View> list) {
        // Keeps the caller's list by reference.
        views = list;
    }

}

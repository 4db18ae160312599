/*
 * Serves a fixed String array to wheel views, returning null for any index outside the array.
 */
package com.solravio.hela.util;

/**
 * The simple Array wheel adapter
 */
public class ArrayWheelAdapter implements WheelAdapter {

    private String[] items;

    /**
     * Constructor
     * @param items the items
     */
    public ArrayWheelAdapter(String[] items) {
        this.items = items;
        // A null array throws NullPointerException here.
        LogUtil.debug("tag", "I am here " + this.items.length);
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return items[index];
        }
        return null;
    }

    public String[] getItems() {
        return items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public int getMaximumLength() {
        // Always reports 5, whatever the items' lengths.
        return 5;
    }
}

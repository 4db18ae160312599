/*
 * Builds a WheelView of six heights in a blank activity, starting at index 2 and not cyclic, and
 * moves it with synthetic touch sequences. drag sends down, move and up events seconds apart so no
 * fling starts. It then runs the main looper for a second so the wheel settles and fires
 * onScrollEnd, which records the chosen value. The row height turns drag distances into whole and
 * fractional row counts.
 */
package com.solravio.hela.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The wheel set up as SettingPersonInfoActivity.setupWheel does it, dragged by touch. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {
    private final String[] items = { "150cm", "160cm", "170cm", "180cm", "190cm", "200cm" };
    private final List<String> settled = new ArrayList<>();
    private WheelView wheel;
    private int row;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wheel = new WheelView(activity, null);
        activity.setContentView(wheel);
        wheel.setVisibleItems(7);
        wheel.setAdapter(new ArrayWheelAdapter(items));
        wheel.setCurrentItem(2);
        wheel.setCyclic(false);
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override public void onScrollStart(WheelView w) { }
            @Override public void onScrollEnd(WheelView w) { settled.add(w.getCurrentItemValue()); }
        });
        // a row is the text (18 sp) and half of it above and below
        row = 2 * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, activity.getResources().getDisplayMetrics());
    }

    /** A slow drag (no fling) by dy pixels, then the wheel settles. */
    private void drag(int dy) {
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        // Five seconds between events keep the velocity near zero, so the release starts no fling
        // and only the snap to the nearest row happens.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, 50, 400 + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_UP, 50, 400 + dy, 0));
        // Running the looper's delayed messages for one second lets the settle animation finish
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aDragPicksTheValueFromTheAdapter() {
        // Starting at index 2 ('170cm'), dragging up 2.25 rows moves forward two rows to index 4.
        // The leftover quarter is under half a row, so the wheel snaps back to '190cm'.
        drag(-2 * row - row / 4); // up two rows and a quarter: settles back on the second next
        assertEquals("190cm", wheel.getCurrentItemValue());
        // One drag ends in exactly one onScrollEnd, so one value is recorded.
        assertEquals(List.of("190cm"), settled);
    }

    @Test
    public void theWheelStopsAtItsEndsUnlessCyclic() {
        wheel.setCurrentItem(-1); // a value not in the list leaves the wheel where it is
        assertEquals("170cm", wheel.getCurrentItemValue());
        // Ten rows down from index 2 would pass index 0, so the non-cyclic wheel stops at '150cm'.
        drag(10 * row);
        assertEquals("150cm", wheel.getCurrentItemValue());
        wheel.setCyclic(true);
        // From index 0, going two rows back wraps around the six items: 0 - 2 + 6 = 4, which is
        // '190cm'.
        drag(row + row * 3 / 4); // a row and three quarters down: rounds up to two
        assertEquals("190cm", wheel.getCurrentItemValue());
        assertEquals(List.of("150cm", "190cm"), settled);
    }
}

/*
 * Shows seven day toggles plus a select-all radio button and keeps their state in selectedDays,
 * where index 0 is Monday and index 6 is Sunday. Day taps and select-all taps restyle the views,
 * keep the select-all flag in step, and notify the WeekdayListener. The state converts to and from
 * a 7-bit mask with bit i set for day i. setWeekdayMask does not notify the listener.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.LogUtil;

import java.util.ArrayList;

public class ReminderSelectWeekdayView extends HelaBaseView
{
    private static final String TAG = ReminderSelectWeekdayView.class.getSimpleName();
    
    private TableRow row = null;
    private TextView monView = null;
    private TextView tueView = null;
    private TextView wedView = null;
    private TextView thuView = null;
    private TextView friView = null;
    private TextView satView = null;
    private TextView sunView = null;
    private RadioButton selectAllButton = null;
    /**
     * The Boolean elements start as null; the constructor's setAllDaysChecked fills them before
     * any click reads them, because unboxing a null would throw.
     */
    private Boolean[] selectedDays = new Boolean[7];
    /**
     * Its order must match the switch in updateDayView so that a list index and a day index mean
     * the same day.
     */
    private ArrayList<TextView> dayViews;
    /**
     * Background for selected days; setTextBg changes it only for views styled afterwards.
     */
    private int selectedBgRes = R.drawable.round_addreminderbg;
    
    private WeekdayListener weekdayListener;
    
    public interface WeekdayListener {
        public void onWeekdaysChanged();
    }
    
    public ReminderSelectWeekdayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        LogUtil.enableTag(TAG);
        LayoutInflater mInflater = LayoutInflater.from(context);
        View v = mInflater.inflate(R.layout.view_reminder_select_weekday, null, true);
        setViewFromLayout(v);
        
        allSelected = true;
        // Every day starts selected, so a new view reports mask 127.
        setAllDaysChecked(allSelected);
        
        monView.setOnClickListener(dayClickListener);
        tueView.setOnClickListener(dayClickListener);
        wedView.setOnClickListener(dayClickListener);
        thuView.setOnClickListener(dayClickListener);
        friView.setOnClickListener(dayClickListener);
        satView.setOnClickListener(dayClickListener);
        sunView.setOnClickListener(dayClickListener);
        
        selectAllButton.setOnClickListener(selectAllClickListener);
        addView(v, 0);
    }
    
    /**
     * Returns 0 when the view is not found, so an unknown view is treated as Monday.
     */
    private int indexOfDayView(View view) {
    	int index = 0;
    	for (int i = 0; i < this.dayViews.size(); i++)
        {
            if (this.dayViews.get(i).equals(view))
            {
                // current i is day index;
                index = i;
                break;
            }
        }
    	return index;
    }
    
    /**
     * An index outside 0..6 returns without styling anything.
     */
    private void updateDayView(int index, boolean checked) {
    	TextView view;
    	
    	// index 0 is Monday, index 6 is Sunday
    	switch (index)
        {
            case 0:
                view = this.monView;
                break;
            case 1:
                view = this.tueView;
                break;
            case 2:
                view = this.wedView;
                break;
            case 3:
                view = this.thuView;
                break;
            case 4:
                view = this.friView;
                break;
            case 5:
                view = this.satView;
                break;
            case 6:
                view = this.sunView;
                break;
            default:
                return;
        }
    	
    	this.styleDayView(view, checked);
    }
    
    private OnClickListener dayClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            if (view instanceof TextView)
            {
                TextView textView = (TextView) view;
                int index = indexOfDayView(textView);
                
                // update button state
                selectedDays[index] = !selectedDays[index];
                styleDayView(textView, selectedDays[index]);
                // Selecting a day checks the select-all button only when all seven are now on.
                // Deselecting any day always unchecks it.
                if (selectedDays[index])
                {
                    // check all buttons
                    boolean isAllSelected = true;
                    for (int i = 0; i < selectedDays.length; i++)
                    {
                        if (!selectedDays[i])
                        {
                            isAllSelected = false;
                            break;
                        }
                    }
                    
                    if (isAllSelected)
                    {
                        allSelected = true;
                        selectAllButton.setChecked(allSelected);
                    }
                }
                else
                {
                    allSelected = false;
                    selectAllButton.setChecked(allSelected);
                }
                
                if (weekdayListener != null)
                {
                    weekdayListener.onWeekdaysChanged();
                }
            }
        }
    };
    
    private boolean allSelected = true;
    /**
     * Toggles the stored flag instead of reading the radio button's state, then applies it to all
     * seven days.
     */
    private OnClickListener selectAllClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            allSelected = !allSelected;
            setAllDaysChecked(allSelected);
            
            if (weekdayListener != null)
            {
                weekdayListener.onWeekdaysChanged();
            }
        }
    };
    
    private void styleDayView(TextView textView, boolean selected)
    {
        if (selected)
        {
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundResource(selectedBgRes);
        }
        else
        {
            textView.setTextColor(getResources().getColor(R.color.tortavia_font_black));
            textView.setBackgroundResource(R.drawable.round_graybg);
        }
    }
    
    private void setAllDaysChecked(boolean checked)
    {
        // The radio button is set first, then each day is restyled and its flag stored.
        selectAllButton.setChecked(checked);
        for (int i = 0; i < selectedDays.length; i++)
        {
        	updateDayView(i, checked);
            
            selectedDays[i] = checked;
        }
    }

    /**
     * Example: Monday, Wednesday and Sunday give 1 + 4 + 64 = 69.
     */
    public int getWeekdayMask()
    {
        int mask = 0;
        for (int i = 0; i < selectedDays.length; i++)
        {
            if (selectedDays[i])
            {
                mask |= (1 << i);
            }
        }
        return mask;
    }
    
    /**
     * Bits above bit 6 are ignored. A clear bit unchecks select-all, but a full mask of 127 leaves
     * the flag and button as they were.
     */
    public void setWeekdayMask(int mask)
    {
        for (int i = 0; i < selectedDays.length; i++)
        {
            selectedDays[i] = (mask & (1 << i)) > 0 ? true : false;
            
            updateDayView(i, selectedDays[i]);
            
            if (!selectedDays[i])
            {
                allSelected = false;
                selectAllButton.setChecked(allSelected);
            }
        }
    }
    
    /**
     * Applies to the select-all button and all seven day views alike.
     */
    public void setWeekdaysEnabled(boolean bEnabled) {
    	selectAllButton.setEnabled(bEnabled);
        monView.setEnabled(bEnabled);
        tueView.setEnabled(bEnabled);
        wedView.setEnabled(bEnabled);
        thuView.setEnabled(bEnabled);
        friView.setEnabled(bEnabled);
        satView.setEnabled(bEnabled);
        sunView.setEnabled(bEnabled);
    }
    
    public int getReminderWeekdays()
    {
        // bit mask for weekday, bit 0 is Monday
        return getWeekdayMask();
    }
    
    public void setTextBg(int bgResId) {
        this.selectedBgRes = bgResId;
    }
    
    protected void setViewFromLayout(View v) {
        monView = (TextView) v.findViewById(R.id.txtv_reminder_selectMon);
        tueView = (TextView) v.findViewById(R.id.txtv_reminder_selectTue);
        wedView = (TextView) v.findViewById(R.id.txtv_reminder_selectWed);
        thuView = (TextView) v.findViewById(R.id.txtv_reminder_selectThu);
        friView = (TextView) v.findViewById(R.id.txtv_reminder_selectFri);
        satView = (TextView) v.findViewById(R.id.txtv_reminder_selectSat);
        sunView = (TextView) v.findViewById(R.id.txtv_reminder_selectSun);

        selectAllButton = (RadioButton) v.findViewById(R.id.radioButton_reminder_selectall);
        
        dayViews = new ArrayList<TextView>();
        dayViews.add(monView);
        dayViews.add(tueView);
        dayViews.add(wedView);
        dayViews.add(thuView);
        dayViews.add(friView);
        dayViews.add(satView);
        dayViews.add(sunView);
    }

    /**
     * The listener is called after every user tap on a day or on select-all.
     */
    public  void setWeekdayCtrlOnClickListener(WeekdayListener listener)
    {
        weekdayListener = listener;
    }
}

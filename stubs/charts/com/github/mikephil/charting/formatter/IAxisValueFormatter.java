// Stands in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no served repository holds: keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}

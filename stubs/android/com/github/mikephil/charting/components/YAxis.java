// Stand-in for MPAndroidChart 2.x (not served by the registry): only the members DashboardGraphFragment calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/** A value axis with a fixed or automatic minimum and a label formatter. */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private Float axisMinValue = null;
    private YAxisValueFormatter valueFormatter = null;

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public Float getAxisMinValue() {
        return axisMinValue;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The label of one value: the formatter's, or the plain number without one. */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }
}

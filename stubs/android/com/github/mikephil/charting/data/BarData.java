// Stand-in for MPAndroidChart 2.x (not served by the registry): only the members DashboardGraphFragment calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** X labels and one data set. */
public class BarData {
    private final List<String> xVals;
    private final BarDataSet dataSet;

    public BarData(List<String> xVals, BarDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public BarDataSet getDataSet() {
        return dataSet;
    }

    /** The highest bar, 0 when there are none. */
    public float getYMax() {
        float max = 0f;
        for (BarEntry entry : dataSet.getEntries()) {
            max = Math.max(max, entry.getVal());
        }
        return max;
    }
}

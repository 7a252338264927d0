// Stand-in for MPAndroidChart 2.x (not served by the registry): only the members DashboardGraphFragment calls.
package com.github.mikephil.charting.utils;

/** Zoom limits, kept as set: the stand-in never zooms, so no scale exceeds them. */
public class ViewPortHandler {
    private float maxScaleX = Float.MAX_VALUE;
    private float maxScaleY = Float.MAX_VALUE;

    public void setMaximumScaleX(float scale) {
        maxScaleX = scale;
    }

    public void setMaximumScaleY(float scale) {
        maxScaleY = scale;
    }

}

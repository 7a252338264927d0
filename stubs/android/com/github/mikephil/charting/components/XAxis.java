// Stand-in for MPAndroidChart 2.x (not served by the registry): only the members DashboardGraphFragment calls.
package com.github.mikephil.charting.components;

/** The x axis: labels under (or over) the bars. */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}

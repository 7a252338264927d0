// Stand-in for MPAndroidChart 2.x (not served by the registry): only the members DashboardGraphFragment calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Draws one bar per entry at its x index, the left axis with its labels and grid, the x labels,
 * and the marker over a tapped bar. The legend, the description and the bar values, which the app
 * turns off, are kept as set but not drawn.
 */
public class BarChart extends View {
    private static final int Y_LABEL_COUNT = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * The right axis is kept as set but never drawn, whereas MPAndroidChart draws it whenever it
     * is enabled, as it is by default.
     */
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private BarData data = null;
    private MarkerView markerView = null;
    private Highlight highlight = null;
    private String description = "Description";
    private boolean drawBarShadow = true;
    private boolean drawGridBackground = true;

    public BarChart(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public MarkerView getMarkerView() {
        return markerView;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /** null or an empty array hides the marker; otherwise the first highlight is shown. */
    public void highlightValues(Highlight[] highlights) {
        highlight = (highlights == null || highlights.length == 0) ? null : highlights[0];
        BarEntry entry = highlight != null ? findEntry(highlight.getXIndex()) : null;
        if (entry == null) {
            highlight = null;
        } else if (markerView != null) {
            markerView.refresh(entry, highlight);
        }
        invalidate();
    }

    private BarEntry findEntry(int xIndex) {
        if (data == null) {
            return null;
        }
        for (BarEntry entry : data.getDataSet().getEntries()) {
            if (entry.getXIndex() == xIndex) {
                return entry;
            }
        }
        return null;
    }

    // Layout of the plot area inside the view.
    private float contentLeft() {
        if (!axisLeft.isEnabled()) {
            return getPaddingLeft() + 4 * density;
        }
        float widest = 0;
        for (float value : yLabelValues()) {
            widest = Math.max(widest, paint.measureText(axisLeft.getFormattedLabel(value)));
        }
        return getPaddingLeft() + widest + 8 * density;
    }

    private float contentRight() {
        return getWidth() - getPaddingRight() - 8 * density;
    }

    private float labelHeight() {
        return paint.getFontSpacing() + 4 * density;
    }

    private float contentTop() {
        return getPaddingTop() + 8 * density + (xAxis.getPosition() == XAxis.XAxisPosition.TOP ? labelHeight() : 0);
    }

    private float contentBottom() {
        float bottom = getHeight() - getPaddingBottom() - 4 * density;
        if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            bottom -= labelHeight();
        }
        return bottom;
    }

    private float yMin() {
        return axisLeft.getAxisMinValue() != null ? axisLeft.getAxisMinValue() : 0f;
    }

    /** The axis top: the highest bar rounded up to a whole step. */
    private float yMax() {
        float max = data != null ? data.getYMax() : 1f;
        return yMin() + step(max) * Y_LABEL_COUNT;
    }

    /**
     * Steps are whole numbers of at least 1. With a minimum of 0 and a top bar of 0.3, the range
     * becomes 1 and the step ceil(0.2) = 1, so the axis runs from 0 to 5. MPAndroidChart instead
     * picks fractional steps for small ranges.
     */
    private float step(float max) {
        float range = Math.max(max - yMin(), 1f);
        return (float) Math.ceil(range / Y_LABEL_COUNT);
    }

    private float[] yLabelValues() {
        float max = data != null ? data.getYMax() : 1f;
        float step = step(max);
        float[] values = new float[Y_LABEL_COUNT + 1];
        for (int i = 0; i <= Y_LABEL_COUNT; i++) {
            values[i] = yMin() + step * i;
        }
        return values;
    }

    private float valueToY(float value) {
        float top = contentTop();
        float bottom = contentBottom();
        return bottom - (value - yMin()) / (yMax() - yMin()) * (bottom - top);
    }

    private float slotWidth() {
        int count = data != null ? Math.max(data.getXVals().size(), 1) : 1;
        return (contentRight() - contentLeft()) / count;
    }

    private float barCenterX(int xIndex) {
        return contentLeft() + slotWidth() * (xIndex + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            paint.setColor(Color.GRAY);
            canvas.drawText("No chart data available.", getPaddingLeft(), getHeight() / 2f, paint);
            return;
        }
        float left = contentLeft();
        float right = contentRight();
        float top = contentTop();
        float bottom = contentBottom();

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }

        if (axisLeft.isEnabled()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            for (float value : yLabelValues()) {
                float y = valueToY(value);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setColor(axisLeft.getGridColor());
                    canvas.drawLine(left, y, right, y, paint);
                }
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(axisLeft.getFormattedLabel(value), left - 4 * density, y + paint.getTextSize() / 3, paint);
            }
            if (axisLeft.isDrawAxisLineEnabled()) {
                paint.setColor(axisLeft.getGridColor());
                canvas.drawLine(left, top, left, bottom, paint);
            }
        }

        BarDataSet dataSet = data.getDataSet();
        float barWidth = slotWidth() * 0.7f;
        List<BarEntry> entries = dataSet.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            BarEntry entry = entries.get(i);
            float x = barCenterX(entry.getXIndex());
            if (drawBarShadow) {
                paint.setColor(Color.rgb(215, 215, 215));
                canvas.drawRect(x - barWidth / 2, top, x + barWidth / 2, bottom, paint);
            }
            paint.setColor(dataSet.getColor(i));
            canvas.drawRect(x - barWidth / 2, valueToY(entry.getVal()), x + barWidth / 2, bottom, paint);
        }

        if (xAxis.isEnabled()) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(xAxis.getTextColor());
            float labelY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? bottom + paint.getFontSpacing() : top - 4 * density;
            List<String> labels = data.getXVals();
            // Labels wider than a bar's column skip columns so that they do not overlap.
            float widest = 0;
            for (String label : labels) {
                widest = Math.max(widest, paint.measureText(label) + 4 * density);
            }
            int every = Math.max(1, (int) Math.ceil(widest / slotWidth()));
            for (int i = 0; i < labels.size(); i++) {
                if ((labels.size() - 1 - i) % every == 0) {
                    canvas.drawText(labels.get(i), barCenterX(i), labelY, paint);
                }
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(xAxis.getGridColor());
                    canvas.drawLine(barCenterX(i), top, barCenterX(i), bottom, paint);
                    paint.setColor(xAxis.getTextColor());
                }
            }
        }

        // Only the marker shows the highlighted bar, whereas MPAndroidChart also paints over the
        // bar in its highlight colour.
        BarEntry highlighted = highlight != null ? findEntry(highlight.getXIndex()) : null;
        if (markerView != null && highlighted != null) {
            markerView.draw(canvas, barCenterX(highlighted.getXIndex()), valueToY(highlighted.getVal()));
        }
    }

    /** A tap on a bar's column highlights it; a tap elsewhere clears the highlight. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finished tap is handled, whereas MPAndroidChart also drags and pinch-zooms. A
        // second tap on the highlighted bar clears the highlight in MPAndroidChart, but here the
        // same bar stays highlighted.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();
            Highlight tapped = null;
            if (data != null && x >= contentLeft() && x < contentRight() && y >= contentTop() && y <= contentBottom()) {
                tapped = new Highlight((int) ((x - contentLeft()) / slotWidth()));
            }
            highlightValues(tapped != null ? new Highlight[]{tapped} : null);
            performClick();
        }
        return true;
    }
}

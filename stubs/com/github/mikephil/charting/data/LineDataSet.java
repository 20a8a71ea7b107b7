// Stand-in for the MPAndroidChart chart library (not served by Maven Central): only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/** A line's entries and how it is drawn. */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private int color = Color.BLUE;
    private int circleColor = Color.BLUE;
    private float circleRadius = 4f;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean highlightEnabled = true;
    private int highLightColor = Color.BLACK;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<Entry>();
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    /** Value labels are not drawn by this stand-in. */
    public void setValueTextSize(float size) {
    }

    /**
     * Only the first colour is kept, while the library keeps them all and can colour the line's
     * segments in turn.
     */
    public void setColors(int[] colors) {
        color = colors[0];
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    /**
     * Ignored here, since circles are drawn filled; the library punches a hole of this radius in
     * each.
     */
    public void setCircleHoleRadius(float radius) {
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    /**
     * Ignored here, so the vertical highlight line still shows; the library turns its highlight
     * lines off with this.
     */
    public void setDrawHighlightIndicators(boolean enabled) {
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public int getHighLightColor() {
        return highLightColor;
    }
}

// Stand-in for the MPAndroidChart chart library (not served by Maven Central): only the members the app calls.
// A plain View that draws its data sets as lines on two axes, with the marker over a tapped point.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.YAxisRenderer;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final YAxisRenderer rendererRightYAxis = new YAxisRenderer();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] extraOffsets = new float[4];
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;
    private boolean highlightPerTap = true;
    private LineData data;
    private MarkerView marker;
    private Entry highlighted;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public YAxisRenderer getRendererRightYAxis() {
        return rendererRightYAxis;
    }

    /** Zooming is not offered by this stand-in. */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Ignored here, so scaling never happens, while in the library scaling is on by default.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * Ignored here, so a drag highlights nothing, while the library moves the highlight along a
     * drag by default.
     */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public LineData getLineData() {
        return data;
    }

    public void clear() {
        setData(null);
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Draws at once; the stand-in does not animate. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    private boolean hasEntries() {
        if (data == null || data.getDataSets() == null) return false;
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() > 0) return true;
        }
        return false;
    }

    /** {minX, maxX, minY, maxY} over all entries; the x minimum honours the x axis's. */
    private float[] bounds() {
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                b[0] = Math.min(b[0], e.getX());
                b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], e.getY());
                b[3] = Math.max(b[3], e.getY());
            }
        }
        // A set x minimum only lowers the axis start here, never raises it, and the y axes'
        // minimums are not read at all; the library uses a set minimum as given.
        b[0] = Math.min(b[0], xAxis.getAxisMinimum(b[0]));
        if (b[1] == b[0]) b[1] = b[0] + 1;
        if (b[3] == b[2]) {
            b[2] -= 1;
            b[3] += 1;
        }
        return b;
    }

    /** Evenly spaced label values from min to max, on multiples of the granularity when set. */
    private static void computeEntries(AxisBase axis, float min, float max) {
        int count = Math.max(2, axis.getLabelCount());
        float step = (max - min) / (count - 1);
        if (axis.getGranularity() > 0) {
            step = Math.max(axis.getGranularity(), (float) Math.ceil(step / axis.getGranularity()) * axis.getGranularity());
            count = (int) Math.floor((max - min) / step) + 1;
        }
        axis.mEntries = new float[count];
        for (int i = 0; i < count; i++) axis.mEntries[i] = min + i * step;
        axis.mEntryCount = count;
    }

    private float textSize() {
        return 10 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(textSize());
        if (!hasEntries()) {
            paint.setColor(noDataTextColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float[] b = bounds();
        computeEntries(xAxis, b[0], b[1]);
        computeEntries(axisLeft, b[2], b[3]);
        // Only the right axis's line is ever drawn below, while the library also draws its labels
        // and grid lines by default.
        computeEntries(axisRight, b[2], b[3]);

        float leftLabels = 0;
        if (axisLeft.isDrawLabelsEnabled()) {
            for (int i = 0; i < axisLeft.mEntryCount; i++) {
                leftLabels = Math.max(leftLabels, paint.measureText(axisLeft.getFormattedLabel(axisLeft.mEntries[i])) + 4);
            }
        }
        float left = extraOffsets[0] + leftLabels;
        float top = extraOffsets[1] + textSize();
        float right = getWidth() - extraOffsets[2];
        float bottom = getHeight() - extraOffsets[3] - 2 * textSize();

        // y labels and grid lines
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < axisLeft.mEntryCount; i++) {
            float y = yPos(axisLeft.mEntries[i], b, top, bottom);
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(left, y, right, y, paint);
            }
            if (axisLeft.isDrawLabelsEnabled()) {
                paint.setColor(axisLeft.getTextColor());
                paint.setTypeface(axisLeft.getTypeface());
                canvas.drawText(axisLeft.getFormattedLabel(axisLeft.mEntries[i]), left - 2, y, paint);
            }
        }
        if (axisLeft.isDrawZeroLineEnabled() && b[2] < 0 && b[3] > 0) {
            paint.setColor(Color.GRAY);
            float y = yPos(0, b, top, bottom);
            canvas.drawLine(left, y, right, y, paint);
        }
        // x labels and grid lines
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < xAxis.mEntryCount; i++) {
            float x = xPos(xAxis.mEntries[i], b, left, right);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, top, x, bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                paint.setColor(xAxis.getTextColor());
                paint.setTypeface(xAxis.getTypeface());
                float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom + textSize() + 2 : top - 2;
                canvas.drawText(xAxis.getFormattedLabel(xAxis.mEntries[i]), x, y, paint);
            }
        }
        paint.setColor(Color.GRAY);
        if (axisLeft.isDrawAxisLineEnabled()) canvas.drawLine(left, top, left, bottom, paint);
        if (axisRight.isDrawAxisLineEnabled()) canvas.drawLine(right, top, right, bottom, paint);
        if (xAxis.isDrawAxisLineEnabled()) canvas.drawLine(left, bottom, right, bottom, paint);

        // the lines, their points and the highlight
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry a = set.getEntryForIndex(i - 1);
                Entry c = set.getEntryForIndex(i);
                canvas.drawLine(xPos(a.getX(), b, left, right), yPos(a.getY(), b, top, bottom),
                        xPos(c.getX(), b, left, right), yPos(c.getY(), b, top, bottom), paint);
            }
            paint.setStrokeWidth(0);
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    canvas.drawCircle(xPos(e.getX(), b, left, right), yPos(e.getY(), b, top, bottom),
                            set.getCircleRadius() * getResources().getDisplayMetrics().density, paint);
                }
            }
            // Only a vertical line marks the highlight here, while the library also draws a
            // horizontal one by default.
            if (highlighted != null && set.isHighlightEnabled()) {
                paint.setColor(set.getHighLightColor());
                float x = xPos(highlighted.getX(), b, left, right);
                canvas.drawLine(x, top, x, bottom, paint);
            }
        }
        if (highlighted != null && marker != null) {
            marker.draw(canvas, xPos(highlighted.getX(), b, left, right), yPos(highlighted.getY(), b, top, bottom));
        }
        if (description.getText() != null && description.getText().length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), right, getHeight() - extraOffsets[3], paint);
        }
    }

    private static float xPos(float x, float[] b, float left, float right) {
        return left + (x - b[0]) / (b[1] - b[0]) * (right - left);
    }

    private static float yPos(float y, float[] b, float top, float bottom) {
        return bottom - (y - b[2]) / (b[3] - b[2]) * (bottom - top);
    }

    /** A tap highlights the entry of data set 0 nearest in x and shows the marker over it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightPerTap || !hasEntries() || event.getAction() != MotionEvent.ACTION_UP) {
            return highlightPerTap && hasEntries();
        }
        float[] b = bounds();
        float left = extraOffsets[0];
        float right = getWidth() - extraOffsets[2];
        float x = b[0] + (event.getX() - left) / Math.max(1, right - left) * (b[1] - b[0]);
        ILineDataSet set = data.getDataSets().get(0);
        Entry nearest = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) nearest = e;
        }
        // A second tap on the same entry keeps it highlighted here, while the library clears the
        // highlight instead.
        highlighted = nearest;
        if (nearest != null && marker != null) {
            marker.refreshContent(nearest, new Highlight(nearest.getX(), nearest.getY()));
        }
        invalidate();
        return true;
    }
}

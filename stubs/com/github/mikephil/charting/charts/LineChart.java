// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts.LineChart), which is not
// served: a small View that draws the data sets as lines on a Canvas, with axes, grid, labels from the
// axes' formatters, a tap highlight and the marker view. Only the members the app calls; no zooming.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final YAxisRenderer rendererLeftYAxis = new YAxisRenderer(), rendererRightYAxis = new YAxisRenderer();
    private final Paint xLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG), linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private MarkerView marker;
    private LineDataSet highlightedSet;
    private Entry highlighted;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    private float offsetLeft, offsetTop, offsetRight, offsetBottom, phaseX = 1f;
    private boolean highlightPerTap = true;
    // Content area and value ranges of the last draw; a tap is mapped back through them.
    private float contentLeft, contentTop, contentRight, contentBottom, xMin, xMax, yMin, yMax;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        axisLeft.setDrawZeroLine(true);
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

    /** Zooming is not drawn by this stand-in. */
    public void setPinchZoom(boolean enabled) {
    }

    /** Zooming is not drawn by this stand-in. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** Dragging does not move the highlight in this stand-in. */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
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

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        notifyDataSetChanged();
    }

    public LineData getLineData() {
        return data;
    }

    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Draws the lines from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private List<LineDataSet> visibleSets() {
        List<LineDataSet> sets = new ArrayList<>();
        if (data != null && data.getDataSets() != null) {
            for (ILineDataSet set : data.getDataSets()) {
                if (set != null && set.getEntryCount() > 0) {
                    sets.add((LineDataSet) set);
                }
            }
        }
        return sets;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        List<LineDataSet> sets = visibleSets();
        if (sets.isEmpty()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(noDataTextColor);
            paint.setTextSize(12 * dp);
            paint.setTextAlign(Paint.Align.CENTER);
            if (noDataText != null) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        computeRanges(sets);
        Paint leftPaint = labelPaint(rendererLeftYAxis.getPaintAxisLabels(), axisLeft, dp);
        Paint rightPaint = labelPaint(rendererRightYAxis.getPaintAxisLabels(), axisRight, dp);
        Paint bottomPaint = labelPaint(xLabelPaint, xAxis, dp);
        float textHeight = bottomPaint.getTextSize();
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        contentLeft = getPaddingLeft() + offsetLeft + labelWidth(axisLeft, leftPaint) + 4 * dp;
        contentRight = getWidth() - getPaddingRight() - offsetRight - labelWidth(axisRight, rightPaint) - 4 * dp;
        contentTop = getPaddingTop() + offsetTop + (xLabels && !xBottom ? textHeight + 4 * dp : textHeight / 2);
        contentBottom = getHeight() - getPaddingBottom() - offsetBottom - (xLabels && xBottom ? textHeight + 4 * dp : textHeight / 2);
        if (contentRight <= contentLeft || contentBottom <= contentTop) {
            return;
        }

        Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStrokeWidth(dp / 2);
        // Y axes: grid lines, axis lines and labels at the computed values.
        for (int side = 0; side < 2; side++) {
            YAxis axis = side == 0 ? axisLeft : axisRight;
            if (!axis.isEnabled()) {
                continue;
            }
            Paint paint = side == 0 ? leftPaint : rightPaint;
            paint.setTextAlign(side == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (int i = 0; i < axis.mEntryCount; i++) {
                float y = toPixelY(axis.mEntries[i]);
                if (axis.isDrawGridLinesEnabled()) {
                    gridPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(contentLeft, y, contentRight, y, gridPaint);
                }
                if (axis.isDrawLabelsEnabled()) {
                    String label = axis.getValueFormatter().getFormattedValue(axis.mEntries[i], axis);
                    float x = side == 0 ? contentLeft - 4 * dp : contentRight + 4 * dp;
                    canvas.drawText(label, x, y + paint.getTextSize() / 3, paint);
                }
            }
            if (axis.isDrawAxisLineEnabled()) {
                gridPaint.setColor(Color.GRAY);
                float x = side == 0 ? contentLeft : contentRight;
                canvas.drawLine(x, contentTop, x, contentBottom, gridPaint);
            }
            if (axis.isDrawZeroLineEnabled() && yMin <= 0 && yMax >= 0) {
                gridPaint.setColor(Color.GRAY);
                canvas.drawLine(contentLeft, toPixelY(0), contentRight, toPixelY(0), gridPaint);
            }
        }
        // X axis: grid lines, axis line and labels.
        if (xAxis.isEnabled()) {
            bottomPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < xAxis.mEntryCount; i++) {
                float x = toPixelX(xAxis.mEntries[i]);
                if (xAxis.isDrawGridLinesEnabled()) {
                    gridPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(x, contentTop, x, contentBottom, gridPaint);
                }
                if (xLabels) {
                    String label = xAxis.getValueFormatter().getFormattedValue(xAxis.mEntries[i], xAxis);
                    float y = xBottom ? contentBottom + 2 * dp + textHeight : contentTop - 4 * dp;
                    canvas.drawText(label, x, y, bottomPaint);
                }
            }
            if (xAxis.isDrawAxisLineEnabled()) {
                gridPaint.setColor(Color.GRAY);
                float y = xBottom ? contentBottom : contentTop;
                canvas.drawLine(contentLeft, y, contentRight, y, gridPaint);
            }
        }

        // The lines, drawn up to the animation's phase, with their circles.
        for (LineDataSet set : sets) {
            int shown = Math.max(1, (int) Math.ceil(phaseX * set.getEntryCount()));
            Path path = new Path();
            for (int i = 0; i < shown; i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    path.moveTo(toPixelX(e.getX()), toPixelY(e.getY()));
                } else {
                    path.lineTo(toPixelX(e.getX()), toPixelY(e.getY()));
                }
            }
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(set.color);
            linePaint.setStrokeWidth(set.lineWidth * dp);
            canvas.drawPath(path, linePaint);
            if (set.drawCircles) {
                linePaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < shown; i++) {
                    Entry e = set.getEntryForIndex(i);
                    linePaint.setColor(set.circleColor);
                    canvas.drawCircle(toPixelX(e.getX()), toPixelY(e.getY()), set.circleRadius * dp, linePaint);
                    linePaint.setColor(Color.WHITE);
                    canvas.drawCircle(toPixelX(e.getX()), toPixelY(e.getY()), set.circleHoleRadius * dp, linePaint);
                }
            }
        }

        if (highlighted != null) {
            drawHighlight(canvas, dp);
        }
        if (description.isEnabled() && description.getText() != null && description.getText().length() > 0) {
            Paint paint = labelPaint(new Paint(Paint.ANTI_ALIAS_FLAG), description, dp);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - offsetRight - 4 * dp,
                    getHeight() - getPaddingBottom() - offsetBottom - 4 * dp, paint);
        }
    }

    private void drawHighlight(Canvas canvas, float dp) {
        float px = toPixelX(highlighted.getX()), py = toPixelY(highlighted.getY());
        if (highlightedSet.drawHighlightIndicators) {
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(dp);
            linePaint.setColor(highlightedSet.highLightColor);
            canvas.drawLine(px, contentTop, px, contentBottom, linePaint);
            canvas.drawLine(contentLeft, py, contentRight, py, linePaint);
        }
        if (marker == null) {
            return;
        }
        marker.refreshContent(highlighted, new Highlight(highlighted.getX(), highlighted.getY()));
        MPPointF offset = marker.getOffset();
        // Kept inside the view, as the library does: a marker that would leave the top goes below.
        float left = Math.max(0, Math.min(px + offset.x, getWidth() - marker.getWidth()));
        float top = py + offset.y < 0 ? py : Math.min(py + offset.y, getHeight() - marker.getHeight());
        canvas.save();
        canvas.translate(left, top);
        marker.draw(canvas);
        canvas.restore();
    }

    /** A tap highlights the nearest point of the first highlightable line; tapping it again clears it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightPerTap || visibleSets().isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Entry nearest = null;
            LineDataSet nearestSet = null;
            for (LineDataSet set : visibleSets()) {
                for (int i = 0; set.highlightEnabled && i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    if (nearest == null || Math.abs(toPixelX(e.getX()) - event.getX()) < Math.abs(toPixelX(nearest.getX()) - event.getX())) {
                        nearest = e;
                        nearestSet = set;
                    }
                }
            }
            highlighted = nearest == highlighted ? null : nearest;
            highlightedSet = nearestSet;
            invalidate();
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void computeRanges(List<LineDataSet> sets) {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (LineDataSet set : sets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xAxis.isAxisMinCustom()) {
            xMin = xAxis.getAxisMinimum();
        }
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        // As in the library: 10 % space above and below the values, and a span of 2 around one value.
        float range = yMax - yMin;
        if (range == 0) {
            yMin -= 1;
            yMax += 1;
        } else {
            yMin -= range * 0.1f;
            yMax += range * 0.1f;
        }
        computeAxisValues(axisLeft, yMin, yMax);
        computeAxisValues(axisRight, yMin, yMax);
        computeAxisValues(xAxis, xMin, xMax);
    }

    /** Label values at a rounded step, never finer than the axis's granularity, as the library does. */
    private static void computeAxisValues(AxisBase axis, float min, float max) {
        int count = axis.getLabelCount();
        double range = Math.abs(max - min);
        if (count == 0 || range <= 0 || Double.isInfinite(range)) {
            axis.mEntries = new float[0];
            axis.mEntryCount = 0;
            return;
        }
        double interval = roundToNextSignificant(range / count);
        if (axis.isGranularityEnabled() && interval < axis.getGranularity()) {
            interval = axis.getGranularity();
        }
        double magnitude = Math.pow(10, (int) Math.log10(interval));
        if ((int) (interval / magnitude) > 5) {
            interval = Math.floor(10 * magnitude);
        }
        double first = Math.ceil(min / interval) * interval;
        double last = Math.nextUp(Math.floor(max / interval) * interval);
        int n = 0;
        for (double f = first; f <= last; f += interval) {
            n++;
        }
        axis.mEntries = new float[n];
        axis.mEntryCount = n;
        for (int i = 0; i < n; i++) {
            axis.mEntries[i] = (float) (first + i * interval);
        }
    }

    private static double roundToNextSignificant(double number) {
        if (Double.isInfinite(number) || Double.isNaN(number) || number == 0) {
            return 0;
        }
        float magnitude = (float) Math.pow(10, 1 - (int) Math.ceil(Math.log10(Math.abs(number))));
        return Math.round(number * magnitude) / magnitude;
    }

    private static Paint labelPaint(Paint paint, ComponentBase component, float dp) {
        paint.setAntiAlias(true);
        paint.setColor(component.getTextColor());
        paint.setTypeface(component.getTypeface());
        paint.setTextSize(10 * dp);
        return paint;
    }

    private static float labelWidth(YAxis axis, Paint paint) {
        float width = 0;
        if (axis.isEnabled() && axis.isDrawLabelsEnabled()) {
            for (int i = 0; i < axis.mEntryCount; i++) {
                width = Math.max(width, paint.measureText(axis.getValueFormatter().getFormattedValue(axis.mEntries[i], axis)));
            }
        }
        return width;
    }

    private float toPixelX(float x) {
        return contentLeft + (x - xMin) / (xMax - xMin) * (contentRight - contentLeft);
    }

    private float toPixelY(float y) {
        return contentBottom - (y - yMin) / (yMax - yMin) * (contentBottom - contentTop);
    }
}

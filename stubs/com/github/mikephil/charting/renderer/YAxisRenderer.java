// Stand-in for MPAndroidChart (not served): com.github.mikephil.charting.renderer.YAxisRenderer; only
// the label paint the chart draws an axis's labels with.
package com.github.mikephil.charting.renderer;

import android.graphics.Paint;

public class YAxisRenderer {
    private final Paint paintAxisLabels = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Paint getPaintAxisLabels() {
        return paintAxisLabels;
    }
}

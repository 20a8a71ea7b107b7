// Stand-in for the MPAndroidChart chart library (not served by Maven Central): only the members the app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Paint;

/** Holds the paint a y axis's labels are drawn with. */
public class YAxisRenderer {
    /**
     * Nothing draws with it here, unlike the library.
     */
    private final Paint paintAxisLabels = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Paint getPaintAxisLabels() {
        return paintAxisLabels;
    }
}

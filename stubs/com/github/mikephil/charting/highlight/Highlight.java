// Stand-in for MPAndroidChart (not served): com.github.mikephil.charting.highlight.Highlight, the
// highlighted point's values.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x, y;

    public Highlight(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}

// Stand-in for the MPAndroidChart chart library (not served by Maven Central): only the members the app calls.
package com.github.mikephil.charting.components;

/** Text drawn in the chart's lower right corner. */
public class Description {
    /**
     * Empty here, unlike the library's "Description Label" default.
     */
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

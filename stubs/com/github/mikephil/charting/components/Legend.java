// Stand-in for MPAndroidChart (not served): com.github.mikephil.charting.components.Legend. The chart
// stand-in draws no legend; the app only turns it off.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

/* Stand-in for MPAndroidChart's y axis; see BarChart. */
package com.github.mikephil.charting.components;

public class YAxis {

    private boolean drawAxisLine = true;

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }

    public boolean isDrawAxisLine() { return drawAxisLine; }
}

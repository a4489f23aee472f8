/* Stand-in for MPAndroidChart's x axis; see BarChart. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

/**
 * Position offers only TOP and BOTTOM, where the library's XAxisPosition also has BOTH_SIDED,
 * TOP_INSIDE and BOTTOM_INSIDE.
 */
public class XAxis {

    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean drawAxisLine = true, drawGridLines = true;
    private IndexAxisValueFormatter valueFormatter;

    public void setPosition(XAxisPosition pos) { position = pos; }

    public XAxisPosition getPosition() { return position; }

    /** Bars stand one apart already, so the granularity changes nothing here. */
    public void setGranularity(float granularity) { }

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }

    public boolean isDrawAxisLine() { return drawAxisLine; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public boolean isDrawGridLines() { return drawGridLines; }

    public void setValueFormatter(IndexAxisValueFormatter formatter) { valueFormatter = formatter; }

    public IndexAxisValueFormatter getValueFormatter() { return valueFormatter; }
}

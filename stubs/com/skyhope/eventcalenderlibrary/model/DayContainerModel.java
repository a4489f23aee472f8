/* Stand-in for the skyhope EventCalender library's tapped day; see CalenderEvent. */
package com.skyhope.eventcalenderlibrary.model;

public class DayContainerModel {

    private final long timeInMillisecond;

    public DayContainerModel(long timeInMillisecond) {
        this.timeInMillisecond = timeInMillisecond;
    }

    public long getTimeInMillisecond() {
        return timeInMillisecond;
    }
}

/* Stand-in for the skyhope EventCalender library's event; see CalenderEvent. */
package com.skyhope.eventcalenderlibrary.model;

public class Event {

    private final long time;
    private final String eventText;
    private final int color;

    public Event(long time, String eventText, int color) {
        this.time = time;
        this.eventText = eventText;
        this.color = color;
    }

    public long getTime() {
        return time;
    }

    public String getEventText() {
        return eventText;
    }

    public int getColor() {
        return color;
    }
}

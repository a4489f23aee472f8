/* Stand-in for the skyhope EventCalender library's day listener; see CalenderEvent. */
package com.skyhope.eventcalenderlibrary.listener;

import com.skyhope.eventcalenderlibrary.model.DayContainerModel;

public interface CalenderDayClickListener {
    void onGetDay(DayContainerModel dayContainerModel);
}

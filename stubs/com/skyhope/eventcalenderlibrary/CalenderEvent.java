/*
 * Stand-in for the skyhope EventCalender library (served by no registry here): a month calendar
 * with previous and next month. Each day holding an Event is marked in that event's colour; a tap
 * on a day hands the day to the CalenderDayClickListener.
 */
package com.skyhope.eventcalenderlibrary;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skyhope.eventcalenderlibrary.listener.CalenderDayClickListener;
import com.skyhope.eventcalenderlibrary.model.DayContainerModel;
import com.skyhope.eventcalenderlibrary.model.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalenderEvent extends LinearLayout {

    private final List<Event> events = new ArrayList<>();
    private final Calendar month = Calendar.getInstance();
    private final TextView title;
    private final LinearLayout weeks;
    private CalenderDayClickListener dayClickListener;

    public CalenderEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(v -> moveMonth(-1));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(v -> moveMonth(1));
        header.addView(previous);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header);
        weeks = new LinearLayout(context);
        weeks.setOrientation(VERTICAL);
        addView(weeks);
        month.set(Calendar.DAY_OF_MONTH, 1);
        draw();
    }

    private void moveMonth(int by) {
        month.add(Calendar.MONTH, by);
        draw();
    }

    public void addEvent(Event event) {
        events.add(event);
        draw();
    }

    public void removeEvent(Event event) {
        events.remove(event);
        draw();
    }

    public void initCalderItemClickCallback(CalenderDayClickListener listener) {
        dayClickListener = listener;
    }

    /** One row a week; each day's cell carries its time (midnight) as its tag. */
    private void draw() {
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        weeks.removeAllViews();
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int cell = 0; cell < lead + days; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(getContext());
                weeks.addView(week);
            }
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 12, 0, 12);
            if (cell >= lead) {
                long time = day.getTimeInMillis();
                tv.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                tv.setTag(time);
                for (Event e : events) {
                    if (sameDay(e.getTime(), time)) {
                        tv.setBackgroundColor(e.getColor());
                        tv.setTextColor(Color.WHITE);
                        break;
                    }
                }
                tv.setOnClickListener(v -> {
                    if (dayClickListener != null) {
                        dayClickListener.onGetDay(new DayContainerModel(time));
                    }
                });
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            week.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        while (week != null && week.getChildCount() < 7) {
            week.addView(new TextView(getContext()), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private static boolean sameDay(long a, long b) {
        Calendar ca = Calendar.getInstance(), cb = Calendar.getInstance();
        ca.setTimeInMillis(a);
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}

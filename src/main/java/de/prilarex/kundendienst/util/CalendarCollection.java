/*
 * Pairs a date string with an event message, and keeps one static list shared by all callers.
 */
package de.prilarex.kundendienst.util;

import java.util.ArrayList;

public class CalendarCollection {

    public String date;
    /**
     * Starts empty rather than null.
     */
    public String event_message = "";
    public static ArrayList<CalendarCollection> date_collection_arr = new ArrayList<>();

    public CalendarCollection(String date) {

        this.date = date;
    }

}

/*
 * Holds one notification: its id, type, texts, creation timestamp, and read, archive and deleted
 * flags. Through the longer constructor it also holds a location plus start and end times in epoch
 * milliseconds. getFormattedDateTime turns those times into a short display string in the fixed
 * GMT+8 zone, and toString dumps the fields as JSON through Gson.
 */
package com.obrerio.nyum.models;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.TimeZone;

public class Notification {
    int id;
    int type;
    String title;
    String desc;
    long timestamp;
    boolean isRead;

    String location;
    long startTime;
    long endTime;

    boolean isArchive;
    boolean isDeleted;

    /**
     * Leaves location null and both times at 0, so getFormattedDateTime returns null for
     * notifications built this way.
     */
    public Notification(int id, int type, String title, String desc, long timestamp, boolean isRead, boolean isArchive, boolean isDeleted) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.desc = desc;
        this.timestamp = timestamp;
        this.isRead = isRead;
        this.isArchive = isArchive;
        this.isDeleted = isDeleted;
    }

    public Notification(int id, int type, String title, String desc, String location, long startTime, long endTime, long timestamp, boolean isRead, boolean isArchive, boolean isDeleted) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.desc = desc;
        this.location = location;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timestamp = timestamp;
        this.isRead = isRead;
        this.isArchive = isArchive;
        this.isDeleted = isDeleted;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getLocation() {
        return location;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isRead() {
        return isRead;
    }

    public boolean isArchive() {
        return isArchive;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public void setArchive(boolean archive) {
        isArchive = archive;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    /**
     * Returns null unless startTime is positive. The start is printed as day/month/year without
     * zero padding, then as a 12-hour time with a dot and two-digit minutes; for example, 14:05
     * gives "2.05pm".
     */
    public String getFormattedDateTime() {
        if (this.startTime > 0) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            startCal.setTimeInMillis(this.startTime);
            String toReturn = startCal.get(Calendar.DAY_OF_MONTH)+"/"+(startCal.get(Calendar.MONTH)+1)+"/"+startCal.get(Calendar.YEAR);
            // HOUR reads 0 at both midnight and noon, so it is shown as 12 and AM_PM picks the
            // suffix: 00:30 gives "12.30am".
            toReturn += " "+(startCal.get(Calendar.HOUR) == 0?12:startCal.get(Calendar.HOUR))+"."+String.format("%02d", startCal.get(Calendar.MINUTE))+(startCal.get(Calendar.AM_PM) == Calendar.AM?"am":"pm");

            // An endTime of 0 or less leaves only the start. Otherwise " - " and the end time
            // follow, with the end date on a new line when it falls on another day.
            if (this.endTime > 0) {
                toReturn += " - ";

                Calendar endCal = Calendar.getInstance();
                endCal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                endCal.setTimeInMillis(this.endTime);
                if (!isSameDay(startCal, endCal)) {
                    toReturn += "\n"+endCal.get(Calendar.DAY_OF_MONTH)+"/"+(endCal.get(Calendar.MONTH)+1)+"/"+endCal.get(Calendar.YEAR);
                }

                toReturn += " "+(endCal.get(Calendar.HOUR) == 0?12:endCal.get(Calendar.HOUR))+"."+String.format("%02d", endCal.get(Calendar.MINUTE))+(endCal.get(Calendar.AM_PM) == Calendar.AM?"am":"pm");
            }

            return toReturn;

        } else return null;
    }

    /**
     * Both calendars must use the same zone for a match to mean the same local day. The YEAR check
     * keeps DAY_OF_YEAR from matching across different years.
     */
    private boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.MONTH) == second.get(Calendar.MONTH)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public String toString() {
        // Gson writes every non-transient field and, by default, leaves out null ones such as an
        // unset location.
        return new Gson().toJson(this);
    }
}

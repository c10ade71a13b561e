/*
 * Carries one calendar event instance as plain fields that are set and read one at a time, with no
 * checks between them. The one derived value is getDurationMillis, which turns the duration string
 * into milliseconds. The status constants reuse the values from Android's
 * CalendarContract.Instances, so eventStatus can be compared directly with what that provider
 * reports.
 */
package com.selderen.emitlibrary.CustomObjects;

import android.provider.CalendarContract.Instances;

public class CalendarEvent
{
    public static final int STATUS_CONFIRMED = Instances.STATUS_CONFIRMED;
    public static final int STATUS_CANCELLED = Instances.STATUS_CANCELED;

    private long calendarID;
    private long eventID;
    private String title;
    private long dtStart;
    private long dtEnd;
    private String duration;
    private String rRule;
    private String eventTimeZone;
    private int eventStatus;
    private long originalInstance;
    private String originalEventID;
    private int eventColour;

    public void setCalendarID(long calendarID)
    {
        this.calendarID = calendarID;
    }

    public void setEventID(long eventID)
    {
        this.eventID = eventID;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setDtStart(long dtStart)
    {
        this.dtStart = dtStart;
    }

    public void setDtEnd(long dtEnd)
    {
        this.dtEnd = dtEnd;
    }

    public void setDuration(String duration)
    {
        this.duration = duration;
    }

    public void setRRule(String rRule)
    {
        this.rRule = rRule;
    }

    public void setEventTimeZone(String eventTimeZone)
    {
        this.eventTimeZone = eventTimeZone;
    }

    public void setEventStatus(int eventStatus)
    {
        this.eventStatus = eventStatus;
    }

    public void setOriginalInstance(long originalInstance)
    {
        this.originalInstance = originalInstance;
    }

    public void setOriginalEventID(String originalEventID)
    {
        this.originalEventID = originalEventID;
    }

    public void setEventColour(int eventColour)
    {
        this.eventColour = eventColour;
    }

    public long getCalendarID()
    {
        return calendarID;
    }

    public long getEventID()
    {
        return eventID;
    }

    public String getTitle()
    {
        return title;
    }

    public long getDtStart()
    {
        return dtStart;
    }

    public long getDtEnd()
    {
        return dtEnd;
    }

    public String getDuration()
    {
        return duration;
    }

    public long getDurationMillis()
    {
        // Removes every 'P' and 'S', parses what is left as seconds, then multiplies by 1000, so
        // 'P3600S' becomes 3600 and then 3,600,000. Any other letter left in the string, such as
        // the 'T' and 'H' in 'PT1H', makes Long.parseLong throw NumberFormatException. A null
        // duration throws NullPointerException.
        return (Long.parseLong(this.duration.replace("P", "").replace("S", "")) * 1000);
    }

    public String getRRule()
    {
        return rRule;
    }

    public String getEventTimeZone()
    {
        return eventTimeZone;
    }

    public int getEventStatus()
    {
        return eventStatus;
    }

    public long getOriginalInstance()
    {
        return originalInstance;
    }

    public String getOriginalEventID()
    {
        return originalEventID;
    }

    public int getEventColour()
    {
        return eventColour;
    }
}

/*
 * Holds one deadline as plain fields with setters and getters. A new instance starts as
 * STATUS_CONFIRMED and is stamped with its creation time; it becomes STATUS_REMOVED only when a
 * caller sets that status.
 */
package com.selderen.emitlibrary.CustomObjects;

import org.joda.time.DateTime;

public class Deadline
{
    public static final int STATUS_REMOVED = 0;
    public static final int STATUS_CONFIRMED = 1;

    private long deadlineID;
    private String title;
    private long dtEnd;
    private String eventTimeZone;
    private int status = STATUS_CONFIRMED;
    /**
     * A Joda DateTime built with no arguments is the current instant, so created_at holds epoch
     * milliseconds from construction until setCreatedAt replaces it.
     */
    private long created_at = (new DateTime()).getMillis();

    public void setDeadlineID(long deadlineID)
    {
        this.deadlineID = deadlineID;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setDtEnd(long dtEnd)
    {
        this.dtEnd = dtEnd;
    }

    public void setEventTimeZone(String eventTimeZone) { this.eventTimeZone = eventTimeZone; }

    public void setStatus(int status) { this.status = status; }

    public void setCreatedAt(long created_at)
    {
        this.created_at = created_at;
    }

    /**
     * The primitive long fields are boxed into Long on return, so these getters never return null.
     */
    public Long getDeadlineID()
    {
        return deadlineID;
    }

    public String getTitle()
    {
        return title;
    }

    public Long getDtEnd()
    {
        return dtEnd;
    }

    public String getEventTimeZone()
    {
        return eventTimeZone;
    }

    public int getStatus()
    {
        return status;
    }

    public Long getCreatedAt()
    {
        return created_at;
    }
}

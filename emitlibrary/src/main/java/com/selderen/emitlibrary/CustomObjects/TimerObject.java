/*
 * Holds one timer's ID, title, type, status and timing values, filled and read through setters and
 * getters with no checks or derived values. Nothing here ties durationLeft, originalDuration and
 * dtEnd together, so any agreement between them is up to the code that sets them.
 */
package com.selderen.emitlibrary.CustomObjects;

public class TimerObject
{
    private int timerID;
    private String title;
    private int timerType;
    private int status;
    /**
     * The three timing fields start at 0 when never set, so a fresh timer reports zero durations
     * and a zero end value.
     */
    private long originalDuration = 0;
    private long durationLeft = 0;
    private long dtEnd = 0;

    public void setTimerID(int timerID)
    {
        this.timerID = timerID;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setTimerType(int timerType)
    {
        this.timerType = timerType;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setOriginalDuration(long originalDuration)
    {
        this.originalDuration = originalDuration;
    }

    public void setDurationLeft(long durationLeft)
    {
        this.durationLeft = durationLeft;
    }

    public void setDtEnd(long dtEnd)
    {
        this.dtEnd = dtEnd;
    }

    public int getTimerID()
    {
        return timerID;
    }

    public String getTitle()
    {
        return title;
    }

    public int getTimerType()
    {
        return timerType;
    }

    public int getStatus()
    {
        return status;
    }

    public long getOriginalDuration()
    {
        return originalDuration;
    }

    public long getDurationLeft()
    {
        return durationLeft;
    }

    public long getDtEnd()
    {
        return dtEnd;
    }
}

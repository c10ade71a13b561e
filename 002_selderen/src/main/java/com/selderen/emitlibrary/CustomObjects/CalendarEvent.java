package com.selderen.emitlibrary.CustomObjects;

/**
 * Status values are 1 and 2, so an unset eventStatus of 0 matches neither constant.
 */
public class CalendarEvent {
    public static final int STATUS_CONFIRMED = 1;
    public static final int STATUS_CANCELLED = 2;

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

    public void setCalendarID(long id) { calendarID = id; }
    public void setEventID(long id) { eventID = id; }
    public void setTitle(String t) { title = t; }
    public void setDtStart(long time) { dtStart = time; }
    public void setDtEnd(long time) { dtEnd = time; }
    public void setDuration(String dur) { duration = dur; }
    public void setRRule(String rule){ rRule = rule; }
    public void setEventTimeZone(String tz){ eventTimeZone = tz; }
    public void setEventStatus(int status) { eventStatus = status; }
    public void setOriginalInstance(long inst) { originalInstance = inst; }
    public void setOriginalEventID(String orig) { originalEventID = orig; }
    public void setEventColour(int c) { eventColour = c; }

    public long getCalendarID(){ return calendarID;}
    public long getEventID(){ return eventID; }
    public String getTitle(){ return title; }
    public long getDtStart(){ return dtStart; }
    public long getDtEnd(){return dtEnd; }
    public String getDuration(){ return duration; }
    /**
     * Only the letters P and S are removed, so "P3600S" gives 3600 seconds, that is 3600000 ms.
     * Anything else left, such as "PT1H" or a null duration, makes this throw.
     */
    public long getDurationMillis() {
        String rest = duration.replace("P","").replace("S","");
        long sec = Long.parseLong(rest);
        return sec*1000;
    }
    public String getRRule(){ return rRule; }
    public String getEventTimeZone(){ return eventTimeZone; }
    public int getEventStatus() { return eventStatus; }
    public long getOriginalInstance() { return originalInstance; }
    public String getOriginalEventID() { return originalEventID; }
    public int getEventColour() { return eventColour; }

}

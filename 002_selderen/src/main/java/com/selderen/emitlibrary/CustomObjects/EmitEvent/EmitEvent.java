package com.selderen.emitlibrary.CustomObjects.EmitEvent;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * dtStart, dtEnd and created_at are epoch-millisecond values; created_at defaults to construction
 * time.
 */
public class EmitEvent{
    public static final int FACETYPE_PROGRESS = 0;
    public static final int FACETYPE_COUNTDOWN_START = 1;
    public static final int FACETYPE_COUNTDOWN_END = 2;
    public static final int FACETYPE_CYCLE = 4;
    public static final int FACETYPE_DAY_MORNING = 10;
    public static final int FACETYPE_DAY_EVENING = 11;

    /**
     * NEVER_SYNC and the status values share one field's space: 0, -1, 2 and 1 are all distinct,
     * so an unset status reads as NEVER_SYNC.
     */
    public static final int NEVER_SYNC = 0;
    public static final int STATUS_REMOVED = -1;
    public static final int STATUS_DEFAULT = 2;
    public static final int STATUS_CONFIRMED = 1;

    private int faceType;
    private long localEventID;
    /**
     * Starts at 1 and rises by one per version history entry, so it equals history size plus one
     * unless history is seeded elsewhere.
     */
    private int currentVersion = 1;
    private String title;
    private String eventTimeZone;
    private long dtStart;
    private long dtEnd;
    private String duration;
    private String rRule;
    /**
     * Never initialised here, so updateResult throws NullPointerException until results is filled
     * by other means.
     */
    private ArrayList<Result> results;
    private int eventStatus;
    private ArrayList<Version> versionHistory = new ArrayList<>();
    private long created_at = new DateTime().getMillis();
    private ArrayList<Integer> extraReminders = new ArrayList<>();

    public void setLocalEventID(long id) { localEventID = id; }
    public void setFaceType(int type){ faceType = type; }
    public void setTitle(String t){ title = t; }
    public void setEventTimeZone(String tz) { eventTimeZone = tz; }
    public void setDtStart(long start){ dtStart = start; }
    public void setDtEnd(long end){ dtEnd = end; }
    public void setDuration(String dur){ duration = dur; }
    public void setRRule(String rule){ rRule = rule; }
    public void setEventStatus(int status){eventStatus = status;}
    public void updateResult(Result res){ results.add(res); }
    public void updateVersionHistory(Version v){
        versionHistory.add(v);
        currentVersion++;
    }
    public void setCreatedAt(long time) { created_at = time; }
    /**
     * Copies the argument; a null list throws.
     */
    public void setExtraReminders(ArrayList<Integer> e) { extraReminders = new ArrayList<>(e); }

    /**
     * Getters box long to Long; the value is never null.
     */
    public Long getLocalEventID() { return localEventID; }
    public int getFaceType(){ return faceType; }
    public String getTitle(){ return title; }
    public String getEventTimeZone() { return eventTimeZone; }
    public Long getDtStart(){ return dtStart; }
    public Long getDtEnd() { return dtEnd; }
    public String getDuration(){ return duration; }
    public String getRRule(){ return rRule; }
    public int getEventStatus(){return eventStatus;}
    public ArrayList<Result> getResult(){ return results; }
    public int getVersion(){ return currentVersion; }
    public ArrayList<Version> getVersionHistory(){ return versionHistory; }
    public Long getCreatedAt() { return created_at; }
    public ArrayList<Integer> getExtraReminders() {return extraReminders; }
}

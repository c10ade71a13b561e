/*
 * Holds one event's scheduling data along with two logs that are only ever appended to: outcome
 * Results and a Version history. Plain setters and getters fill and read the fields. The list
 * getters return the live lists, so a caller who changes them changes the event. Each
 * updateVersionHistory call both records a Version and bumps currentVersion, so the counter and
 * the history length always move together.
 */
package com.selderen.emitlibrary.CustomObjects.EmitEvent;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class EmitEvent {
    public static final int FACETYPE_PROGRESS = 0;//default
    public static final int FACETYPE_COUNTDOWN_START = 1;
    public static final int FACETYPE_COUNTDOWN_END = 2;
    public static final int FACETYPE_CYCLE = 4;
    public static final int FACETYPE_DAY_MORNING = 10;
    public static final int FACETYPE_DAY_EVENING = 11;

    public static final int STATUS_REMOVED = -1;
    public static final int STATUS_DEFAULT = 2;
    public static final int STATUS_CONFIRMED = 1;

    public static final int NEVER_SYNC = 0;

    private long localEventID;
    /**
     * Left unset, this stays 0, which equals FACETYPE_PROGRESS.
     */
    private int faceType;
    private String title;
    private String eventTimeZone;
    private long dtStart;
    private long dtEnd;
    private String duration;
    private String rRule;
    private int eventStatus;
    private ArrayList<Result> results = new ArrayList<>();
    /**
     * Starts at 1 and rises by one per updateVersionHistory call, so after n calls it is n + 1
     * while versionHistory holds n entries.
     */
    private int currentVersion = 1;
    private ArrayList<Version> versionHistory = new ArrayList<>();
    /**
     * Defaults to the construction time in epoch milliseconds via Joda DateTime, and setCreatedAt
     * can overwrite it.
     */
    private long created_at = new DateTime().getMillis();
    private ArrayList<Integer> extraReminders = new ArrayList<>();

    public void setLocalEventID(long localEventID) {
        this.localEventID = localEventID;
    }

    public void setFaceType(int faceType) {
        this.faceType = faceType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEventTimeZone(String eventTimeZone) {
        this.eventTimeZone = eventTimeZone;
    }

    public void setDtStart(long dtStart) {
        this.dtStart = dtStart;
    }

    public void setDtEnd(long dtEnd) {
        this.dtEnd = dtEnd;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setRRule(String rRule) {
        this.rRule = rRule;
    }

    public void setEventStatus(int eventStatus) {
        this.eventStatus = eventStatus;
    }

    /**
     * Appends rather than replaces, so every outcome reported stays in results in call order.
     */
    public void updateResult(Result result) {
        results.add(result);
    }

    public void updateVersionHistory(Version version) {
        versionHistory.add(version);
        currentVersion++;
    }

    public void setCreatedAt(long created_at) {
        this.created_at = created_at;
    }

    public void setExtraReminders(ArrayList<Integer> reminders) {
        // Copies the given list, so later changes to the caller's list don't reach this event.
        this.extraReminders = new ArrayList<>(reminders);
    }

    public Long getLocalEventID() {
        return localEventID;
    }

    public int getFaceType() {
        return faceType;
    }

    public String getTitle() {
        return title;
    }

    public String getEventTimeZone() {
        return eventTimeZone;
    }

    public Long getDtStart() {
        return dtStart;
    }

    public Long getDtEnd() {
        return dtEnd;
    }

    public String getDuration() {
        return duration;
    }

    public String getRRule() {
        return rRule;
    }

    public int getEventStatus() {
        return eventStatus;
    }

    public ArrayList<Result> getResult() {
        return results;
    }

    public int getVersion() {
        return currentVersion;
    }

    public ArrayList<Version> getVersionHistory() {
        return versionHistory;
    }

    public Long getCreatedAt() {
        return created_at;
    }

    /**
     * Returns the stored list itself; unlike the setter, this makes no copy.
     */
    public ArrayList<Integer> getExtraReminders() {
        return extraReminders;
    }

}

/*
 * Models a named sequence of timed Process steps, plus flags for auto-start, no-pause, no-reset
 * and whether it was added to the watch. Each Process keeps its duration as "HH:MM:SS" text.
 * getTotalDuration parses these and sums them into milliseconds, and getTotalDurationString turns
 * that sum back into the same text layout. setProcesses must be called before any total or count
 * method, since those methods read the list directly.
 */
package com.selderen.emitlibrary.CustomObjects.Procedure;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class Procedure {
    public static final int STATUS_REMOVED = 0;
    public static final int STATUS_CONFIRMED = 1;

    private long procedureID;
    private String procedureTitle;
    private ArrayList<Process> processes;
    private boolean isAutoStart;
    private boolean isNoPause;
    private boolean isNoReset;
    private int status;
    private boolean isAddedToWatch = false;
    private long created_at;

    public Procedure(){
        // 1 is STATUS_CONFIRMED, and created_at takes the construction time in epoch milliseconds.
        status = 1;//default
        created_at = new DateTime().getMillis();
    }

    public void setProcedureID(long procedureID) {
        this.procedureID = procedureID;
    }

    public void setProcedureTitle(String procedureTitle) {
        this.procedureTitle = procedureTitle;
    }

    public void setProcesses(ArrayList<Process> processes) {
        this.processes = processes;
    }

    public void setAutoStart(boolean autoStart) {
        this.isAutoStart = autoStart;
    }

    public void setNoPause(boolean noPause) {
        this.isNoPause = noPause;
    }

    public void setNoReset(boolean noReset) {
        this.isNoReset = noReset;
    }

    public void setStatus(int sts) {
        this.status = sts;
    }

    public void setAddedToWatch(boolean addedToWatch) {
        this.isAddedToWatch = addedToWatch;
    }

    public void setCreatedAt(long created_at) {
        this.created_at = created_at;
    }

    public Long getProcedureID() {
        return procedureID;
    }

    public String getProcedureTitle() {
        return procedureTitle;
    }

    public ArrayList<Process> getProcesses() {
        return processes;
    }

    public boolean isAutoStart() {
        return isAutoStart;
    }
    public boolean isNoPause() {
        return isNoPause;
    }
    public boolean isNoReset() {
        return isNoReset;
    }

    public int getStatus(){
        return status;
    }

    public boolean isAddedToWatch() {
        return isAddedToWatch;
    }

    public Long getCreatedAt(){
        return created_at;
    }

    public Long getTotalDuration(){
        long procedureDuration = 0;
        for (Process process:processes){
            // Each string needs at least three colon-separated integer parts: fewer parts throw
            // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException. For
            // example, "01:02:03" gives (3600 + 120 + 3) * 1000 = 3,723,000 ms, and an empty list
            // gives 0.
            String[] durationArray = process.getDurationString().split(":");
            long processDuration = ((Integer.parseInt(durationArray[0])*3600) + (Integer.parseInt(durationArray[1])*60) +
                    Integer.parseInt(durationArray[2])) * 1000;
            procedureDuration += processDuration;
        }
        return procedureDuration;
    }

    public String getTotalDurationString(){
        long millis = getTotalDuration();
        // Splits the total by subtracting whole larger units: 3,723,000 ms gives 1 hour, 62 - 60 =
        // 2 minutes and 3723 - 3720 = 3 seconds, so "01:02:03". Hours do not wrap at 24, and
        // Locale.UK fixes ASCII digits.
        return String.format(Locale.UK, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    public Integer getTotalNumberOfProcess(){
        return processes.size();
    }
}

/*
 * One named step that holds its duration as "HH:MM:SS" text.
 */
package com.selderen.emitlibrary.CustomObjects.Procedure;

public class Process {
    private String processTitle;
    private String durationString;

    public Process(String processTitle, String durationString){
        this.processTitle = processTitle;
        this.durationString = durationString;
    }

    public void setProcessTitle(String processTitle) {
        this.processTitle = processTitle;
    }

    public void setDurationString(String durationString) {
        this.durationString = durationString;
    }


    public String getProcessTitle() {
        return processTitle;
    }
    public String getDurationString() {
        return durationString;
    }

    /**
     * Parses on each call rather than at construction, so a malformed string only fails here; e.g.
     * "00:01:30" gives (0 + 60 + 30) * 1000 = 90,000 ms.
     */
    public long getDurationMillis(){
        String[] durationArray = durationString.split(":");
        return ((Integer.parseInt(durationArray[0])*3600) + (Integer.parseInt(durationArray[1])*60) +
                Integer.parseInt(durationArray[2])) * 1000;
    }
}

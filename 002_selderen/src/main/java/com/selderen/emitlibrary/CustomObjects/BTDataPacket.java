package com.selderen.emitlibrary.CustomObjects;

import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;

import java.util.ArrayList;

/**
 * Settable payload: events and procedures start empty, not null, while the other fields stay null
 * or zero until set.
 */
public class BTDataPacket {
    private long latestLauncherVersion;
    private String latestLauncherChecksum;
    private String emitName;
    private EmitEvent dailyCycle;
    private ArrayList<EmitEvent> events = new ArrayList<>();
    private ArrayList<Procedure> procedures = new ArrayList<>();

    public void setLatestLauncherVersion(long latestLauncherVersion) {
        this.latestLauncherVersion = latestLauncherVersion;
    }

    public void setLatestLauncherChecksum(String latestLauncherChecksum) {
        this.latestLauncherChecksum = latestLauncherChecksum;
    }

    public void setEmitName(String emitName) { this.emitName = emitName; }
    public void setDailyCycle(EmitEvent disp) { dailyCycle = disp; }
    /**
     * Copies the given list, so later changes to the caller's list do not reach this packet; a
     * null argument throws.
     */
    public void setEvents(ArrayList<EmitEvent> disp) { events = new ArrayList<>(disp); }
    public void setProcedures(ArrayList<Procedure> disp) { procedures = new ArrayList<>(disp); }

    public long getLatestLauncherVersion() {
        return latestLauncherVersion;
    }


    public String getLatestLauncherChecksum() {
        return latestLauncherChecksum;
    }

    public String getEmitName() { return emitName; }
    public EmitEvent getDailyCycle(){ return dailyCycle; }
    /**
     * Returns the live list, so changes by the caller do change this packet.
     */
    public ArrayList<EmitEvent> getEvents(){ return events; }
    public ArrayList<Procedure> getProcedures(){ return procedures; }

}

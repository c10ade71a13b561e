/*
 * Holds a launcher version and checksum, a name, one EmitEvent for the daily cycle, and lists of
 * EmitEvents and Procedures in a single object. Every field is filled by a setter and read back by
 * a getter, with no checks between them. Both lists start empty, and their setters copy the input,
 * so the list getters never return null.
 */
package com.selderen.emitlibrary.CustomObjects;

import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;

import java.util.ArrayList;

public class BTDataPacket
{
    private long latestLauncherVersion;
    private String latestLauncherChecksum;
    private String emitName;
    private EmitEvent dailyCycle;
    private ArrayList<EmitEvent> events = new ArrayList<>();
    private ArrayList<Procedure> procedures = new ArrayList<>();

    public void setLatestLauncherVersion(long latestLauncherVersion)
    {
        this.latestLauncherVersion = latestLauncherVersion;
    }

    public void setLatestLauncherChecksum(String latestLauncherChecksum)
    {
        this.latestLauncherChecksum = latestLauncherChecksum;
    }

    public void setEmitName(String emitName)
    {
        this.emitName = emitName;
    }

    public void setDailyCycle(EmitEvent dailyCycle)
    {
        this.dailyCycle = dailyCycle;
    }

    public void setEvents(ArrayList<EmitEvent> events)
    {
        // Copies the given list into a new ArrayList, so later changes to the caller's list do not
        // reach this packet. The elements themselves are shared, and passing a null list throws
        // NullPointerException.
        this.events = new ArrayList<>(events);
    }

    public void setProcedures(ArrayList<Procedure> procedures)
    {
        this.procedures = new ArrayList<>(procedures);
    }

    public long getLatestLauncherVersion()
    {
        return latestLauncherVersion;
    }

    public String getLatestLauncherChecksum()
    {
        return latestLauncherChecksum;
    }

    public String getEmitName()
    {
        return emitName;
    }

    public EmitEvent getDailyCycle()
    {
        return dailyCycle;
    }

    /**
     * Returns the stored list itself, so a caller that edits it changes this packet.
     */
    public ArrayList<EmitEvent> getEvents()
    {
        return events;
    }

    public ArrayList<Procedure> getProcedures()
    {
        return procedures;
    }
}

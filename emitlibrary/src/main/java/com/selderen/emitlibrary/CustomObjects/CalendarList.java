/*
 * Holds one calendar's id, display name, account name, account type and colour as plain fields,
 * each set and read through its own setter and getter with no checks, so a field that is never set
 * keeps Java's default of 0 or null.
 */
package com.selderen.emitlibrary.CustomObjects;

/**
 * Plain holder of one calendar row of the device's calendar provider.
 */
public class CalendarList
{
    /**
     * Stays 0 until setID is called, so a zero id means no id was set.
     */
    private long ID;
    private String displayName;
    private String accountName;
    private String accountType;
    private int colour;

    public void setID(long ID)
    {
        this.ID = ID;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType)
    {
        this.accountType = accountType;
    }

    public void setColour(int colour)
    {
        this.colour = colour;
    }

    public long getID()
    {
        return ID;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public String getAccountType()
    {
        return accountType;
    }

    public int getColour()
    {
        return colour;
    }
}

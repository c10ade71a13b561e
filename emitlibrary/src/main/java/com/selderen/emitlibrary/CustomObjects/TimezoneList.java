/*
 * Keeps a table of time zones as five parallel lists, where a single index across all of them
 * describes one zone. Each add method appends to only one list, so a caller must add to every list
 * for each zone to keep the indexes aligned. Lookups map between ID and display name by position,
 * getTimezoneOptions copies the names into an array, and sortByOffset reorders all five lists
 * together by raw offset.
 */
package com.selderen.emitlibrary.CustomObjects;

import com.selderen.emitlibrary.CustomHelper.IndexSorter;

import java.util.ArrayList;

public class TimezoneList
{
    private ArrayList<String> timezoneIDs = new ArrayList<>();
    private ArrayList<String> displayNames = new ArrayList<>();
    private ArrayList<Integer> rawOffsets = new ArrayList<>();
    private ArrayList<Long> hourOffsets = new ArrayList<>();
    private ArrayList<Long> minuteOffsets = new ArrayList<>();

    public void addTimezoneID(String timezoneID)
    {
        this.timezoneIDs.add(timezoneID);
    }

    public void addDisplayName(String displayName)
    {
        this.displayNames.add(displayName);
    }

    public void addRawOffset(int rawOffset)
    {
        this.rawOffsets.add(rawOffset);
    }

    public void addHourOffset(long hourOffset)
    {
        this.hourOffsets.add(hourOffset);
    }

    public void addMinuteOffset(long minuteOffset)
    {
        this.minuteOffsets.add(minuteOffset);
    }

    public ArrayList<String> getAllTimezoneID()
    {
        return timezoneIDs;
    }

    public ArrayList<String> getAllDisplayName()
    {
        return displayNames;
    }

    public ArrayList<Integer> getAllRawOffset()
    {
        return rawOffsets;
    }

    public ArrayList<Long> getAllHourOffset()
    {
        return hourOffsets;
    }

    public ArrayList<Long> getAllMinuteOffset()
    {
        return minuteOffsets;
    }

    public String getTimezoneID(String displayName)
    {
        // indexOf matches with equals and stops at the first hit, so when names are duplicated the
        // first zone is returned; null comes back when nothing matches.
        int positionInList = this.displayNames.indexOf(displayName);

        if (positionInList > -1)
        {
            return this.timezoneIDs.get(positionInList);
        }

        return null;
    }

    public String getDisplayName(String timezoneID)
    {
        int positionInList = this.timezoneIDs.indexOf(timezoneID);

        if (positionInList > -1)
        {
            return this.displayNames.get(positionInList);
        }

        return null;
    }

    public int getPositionInList(String timezoneID)
    {
        int positionInList = this.timezoneIDs.indexOf(timezoneID);

        // A missing ID yields 0, the same result as the first entry, so a caller cannot tell a
        // miss from a match at the top.
        return positionInList < 0 ? 0 : positionInList;
    }


    public CharSequence[] getTimezoneOptions()
    {
        CharSequence[] timezoneOptions = new CharSequence[this.displayNames.size()];
        for (int i = 0; i < timezoneOptions.length; i++)
        {
            timezoneOptions[i] = this.displayNames.get(i);
        }

        return timezoneOptions;
    }

    public void sortByOffset()
    {
        // Sorts positions rather than the lists: raw offsets [60, -300, 0] give indexes [1, 2, 0],
        // and each list is rebuilt in that order, with equal offsets keeping their added order.
        // Every list must have at least as many entries as rawOffsets or get throws
        // IndexOutOfBoundsException, and a null offset throws NullPointerException during the
        // sort.
        Integer[] sortedRawOffsets = this.rawOffsets.toArray(new Integer[this.rawOffsets.size()]);

        IndexSorter<Integer> indexSorter = new IndexSorter<Integer>(sortedRawOffsets);
        indexSorter.sort();

        ArrayList<String> newTimezoneIDs = new ArrayList<>();
        ArrayList<String> newDisplayNames = new ArrayList<>();
        ArrayList<Integer> newRawOffsets = new ArrayList<>();
        ArrayList<Long> newHourOffsets = new ArrayList<>();
        ArrayList<Long> newMinuteOffsets = new ArrayList<>();

        for (int currentIndex : indexSorter.getIndexes())
        {
            newTimezoneIDs.add(this.timezoneIDs.get(currentIndex));
            newDisplayNames.add(this.displayNames.get(currentIndex));
            newRawOffsets.add(this.rawOffsets.get(currentIndex));
            newHourOffsets.add(this.hourOffsets.get(currentIndex));
            newMinuteOffsets.add(this.minuteOffsets.get(currentIndex));
        }

        // The new lists replace the old ones only after all five are built, so lists returned
        // earlier by the getAll methods keep the old order.
        this.timezoneIDs = newTimezoneIDs;
        this.displayNames = newDisplayNames;
        this.rawOffsets = newRawOffsets;
        this.hourOffsets = newHourOffsets;
        this.minuteOffsets = newMinuteOffsets;
    }
}

package com.selderen.emitlibrary.CustomObjects;

import com.selderen.emitlibrary.CustomHelper.IndexSorter;

import java.util.ArrayList;

/**
 * Five parallel lists: entry i of each list describes the same timezone, so every add must go to
 * all five in step or lookups and sortByOffset mismatch.
 */
public class TimezoneList {
    private ArrayList<String> timezoneIDs = new ArrayList<>();
    private ArrayList<String> displayNames = new ArrayList<>();
    private ArrayList<Integer> rawOffsets = new ArrayList<>();
    private ArrayList<Long> hourOffsets = new ArrayList<>();
    private ArrayList<Long> minuteOffsets = new ArrayList<>();

    public void addTimezoneID(String t) { timezoneIDs.add(t); }
    public void addDisplayName(String d) { displayNames.add(d); }
    public void addRawOffset(int r) { rawOffsets.add(r); }
    public void addHourOffset(long h) { hourOffsets.add(h); }
    public void addMinuteOffset(long m) { minuteOffsets.add(m); }

    public ArrayList<String> getAllTimezoneID() { return timezoneIDs; }
    public ArrayList<String> getAllDisplayName() { return displayNames; }
    public ArrayList<Integer> getAllRawOffset() { return rawOffsets; }
    public ArrayList<Long> getAllHourOffset() { return hourOffsets; }
    public ArrayList<Long> getAllMinuteOffset() { return minuteOffsets; }

    public String getTimezoneID(String fromDisplayName) {
        int idx = displayNames.indexOf(fromDisplayName);

        // Returns the first match when names repeat; null when absent.
        if (idx > -1)
            return timezoneIDs.get(idx);
        else
            return null;
    }

    public String getDisplayName(String fromTimezoneID) {
        int idx = timezoneIDs.indexOf(fromTimezoneID);

        if (idx > -1)
            return displayNames.get(idx);
        else
            return null;
    }

    /**
     * An unknown ID falls back to position 0 instead of -1.
     */
    public int getPositionInList(String timezoneID) {
        int idx = timezoneIDs.indexOf(timezoneID);
        return idx > -1 ? idx : 0;
    }

    /**
     * The first parameter is a timezone ID when usingTimezoneID is true, otherwise a display name;
     * 0 is returned when not found, which cannot be told apart from a real zero offset.
     */
    public int getRawOffset(String fromDisplayName, boolean usingTimezoneID) {
        int idx;

        if (usingTimezoneID) {
            idx = timezoneIDs.indexOf(fromDisplayName);
            if (idx > -1)
                return rawOffsets.get(idx);
        }
        else {
            idx = displayNames.indexOf(fromDisplayName);
            if (idx > -1)
                return rawOffsets.get(idx);
        }

        return 0;
    }

    public CharSequence[] getTimezoneOptions() {
        int len = displayNames.size();
        CharSequence[] timezoneOptions = new CharSequence[len];
        for (int i = 0; i < len; ++i) {
            timezoneOptions[i] = displayNames.get(i);
        }

        return timezoneOptions;
    }

    /**
     * Sorts all five lists ascending by raw offset with one shared permutation, keeping rows
     * aligned; zones with equal offsets keep their insertion order.
     */
    public void sortByOffset() {
        Integer[] arrOffsetInteger = new Integer[rawOffsets.size()];
        Integer[] arrOffsetIntegerSorted = rawOffsets.toArray(arrOffsetInteger);
        IndexSorter<Integer> is = new IndexSorter<Integer>(arrOffsetIntegerSorted);
        is.sort();

        ArrayList<String> tempIDs = new ArrayList<>();
        ArrayList<String> tempNames = new ArrayList<>();
        ArrayList<Integer> tempRawOffsets = new ArrayList<>();
        ArrayList<Long> tempHourOffsets = new ArrayList<>();
        ArrayList<Long> tempMinuteOffsets = new ArrayList<>();

        for (int idx : is.getIndexes()) {
            tempIDs.add(timezoneIDs.get(idx));
            tempNames.add(displayNames.get(idx));
            tempRawOffsets.add(rawOffsets.get(idx));
            tempHourOffsets.add(hourOffsets.get(idx));
            tempMinuteOffsets.add(minuteOffsets.get(idx));

        }

        // New lists replace the old ones, so lists got from the getters before sorting keep the
        // old order.
        timezoneIDs = tempIDs;
        displayNames = tempNames;
        rawOffsets = tempRawOffsets;
        hourOffsets = tempHourOffsets;
        minuteOffsets = tempMinuteOffsets;
    }

}

/*
 * Immutable record that names one EmitEvent field by a FIELD_ constant and holds a value for it as
 * text.
 */
package com.selderen.emitlibrary.CustomObjects.EmitEvent;

public class VersionDetails {
    public static final int FIELD_FACETYPE = 0;
    public static final int FIELD_TITLE = 1;
    public static final int FIELD_EVENT_TIMEZONE = 2;
    public static final int FIELD_DTSTART = 3;
    public static final int FIELD_DTEND = 4;
    public static final int FIELD_DURATION = 5;
    public static final int FIELD_RRULE = 6;
    public static final int FIELD_EVENT_STATUS = 7;
    public static final int FIELD_EVENT_REMINDERS = 8;

    private int fieldID;
    private String originalValue;

    /**
     * Any int is accepted as fieldID, and numeric fields such as FIELD_DTSTART have to be passed
     * in already turned into a String.
     */
    public VersionDetails(int fieldID, String originalValue) {
        this.fieldID = fieldID;
        this.originalValue = originalValue;
    }

    public int getFieldID() {
        return fieldID;
    }

    public String getOriginalValue() {
        return originalValue;
    }

}

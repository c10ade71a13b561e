package com.selderen.emitlibrary.CustomObjects;

import android.content.Context;

import com.selderen.emitlibrary.R;

public class Reminder {
    public static final int UNIT_CUSTOM = 0;
    public static final int UNIT_MINUTES = 1;
    public static final int UNIT_HOURS = 60;
    public static final int UNIT_DAYS = 1440;

    private int minutesInAdvance;
    private String description;

    /**
     * Custom reminder: zero minutes, description is the custom label.
     */
    public Reminder(Context context) {
        this(context, 0, UNIT_CUSTOM);
    }

    public Reminder(Context context, int value, int unit) {
        // The unit constants are minutes per unit, so value 2 with UNIT_HOURS gives 120 minutes.
        minutesInAdvance = value * unit;
        StringBuilder descBuilder = new StringBuilder();

        if (unit == UNIT_CUSTOM)
            descBuilder.append(context.getResources().getString(R.string.custom));
        else {
            // An unit outside the constants yields no count text but still gets the in-advance
            // suffix.
            if (unit == UNIT_DAYS)
                descBuilder.append(context.getResources().getQuantityString(R.plurals.days, value, value).toLowerCase());
            else if (unit == UNIT_HOURS)
                descBuilder.append(context.getResources().getQuantityString(R.plurals.hours, value, value).toLowerCase());
            else if (unit == UNIT_MINUTES)
                descBuilder.append(context.getResources().getQuantityString(R.plurals.minutes, value, value).toLowerCase());

            descBuilder.append(context.getResources().getString(R.string.in_advance));
        }

        description = descBuilder.toString();
    }

    public String getDescription() {
        return description;
    }

    public int getMinutesInAdvance() {
        return minutesInAdvance;
    }
}

/*
 * Builds a reminder from an amount and a unit, storing its lead time in minutes and a localized
 * description taken from the library's string and plural resources. Each unit constant is a number
 * of minutes, so it also serves as the conversion factor; UNIT_CUSTOM is zero.
 */
package com.selderen.emitlibrary.CustomObjects;

import android.content.Context;

import com.selderen.emitlibrary.R;

public class Reminder
{
    public static final int UNIT_CUSTOM = 0;
    public static final int UNIT_DAYS = 1440;
    public static final int UNIT_HOURS = 60;
    public static final int UNIT_MINUTES = 1;

    private String description;
    private int minutesInAdvance;

    public Reminder(Context context)
    {
        this(context, 0, UNIT_CUSTOM);
    }

    public Reminder(Context context, int timeBeforeEvent, int unit)
    {
        // For example, 2 with UNIT_DAYS gives 2880 minutes, while UNIT_CUSTOM always gives 0
        // whatever the amount.
        this.minutesInAdvance = timeBeforeEvent * unit;
        StringBuilder stringBuilder = new StringBuilder();

        if (unit == UNIT_CUSTOM)
        {
            stringBuilder.append(context.getResources().getString(R.string.custom));
        }
        else
        {
            if (unit == UNIT_DAYS)
            {
                // getQuantityString chooses the plural form for the count and formats the count
                // into it. The result is lowercased before the in_advance text is appended. A unit
                // that matches none of the constants gets only that suffix.
                stringBuilder.append(context.getResources().getQuantityString(R.plurals.days, timeBeforeEvent, timeBeforeEvent).toLowerCase());
            }
            else if (unit == UNIT_HOURS)
            {
                stringBuilder.append(context.getResources().getQuantityString(R.plurals.hours, timeBeforeEvent, timeBeforeEvent).toLowerCase());
            }
            else if (unit == UNIT_MINUTES)
            {
                stringBuilder.append(context.getResources().getQuantityString(R.plurals.minutes, timeBeforeEvent, timeBeforeEvent).toLowerCase());
            }

            stringBuilder.append(context.getResources().getString(R.string.in_advance));
        }

        this.description = stringBuilder.toString();
    }

    public String getDescription()
    {
        return description;
    }

    public int getMinutesInAdvance()
    {
        return minutesInAdvance;
    }
}

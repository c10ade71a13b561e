/*
 * Boots the phone app in Robolectric with native graphics after installing a calendar provider
 * that holds two calendars under one account. It then prints every visible non-empty text of the
 * window, depth-first, and renders the window into a PNG file. The calendars are inserted before
 * the activity is built, so anything it reads while starting finds them.
 */
package com.selderen.emitandroid;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the phone app as its host would: registers the device's calendar provider (the stand-in
 * in stubs/) with the device's calendars, launches MainActivity, prints the texts on screen, one a
 * line, and saves a screenshot to target/phone-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    /** The device's calendars: one account holding two calendars, as a phone's accounts would. */
    static void installDeviceCalendars() {
        // Registers the provider under the calendar contract's authority, so the application's
        // content resolver routes calendar URIs to it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String[][] calendars = {{"Personal", "FF4285F4"}, {"Work", "FF0B8043"}};
        for (String[] calendar : calendars) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendar[0]);
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, "sam+emit@example.com");
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
            // The eight hex digits are parsed as a long and narrowed to int, so an alpha of FF
            // gives a negative ARGB int; Integer.parseInt would throw on such a value.
            values.put(CalendarContract.Calendars.CALENDAR_COLOR, (int) Long.parseLong(calendar[1], 16));
            resolver.insert(CalendarContract.Calendars.CONTENT_URI, values);
        }
    }

    @Test
    public void start() throws Exception {
        installDeviceCalendars();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);

        // setup() has laid out the decor view, so its size sizes the bitmap; createBitmap rejects
        // a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/phone-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void printTexts(View view) {
        // An invisible or gone view is skipped along with its whole subtree, even if its children
        // are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Drives the main activity under Robolectric to check that it opens on the home screen and that
 * each navigation menu entry swaps the matching screen into the fragment container, including the
 * activity-list screen's nested to-do list.
 */
package com.selderen.emitandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import com.selderen.emitandroid.ActivityListMode.ActivityListRoot;
import com.selderen.emitandroid.ActivityListMode.ToDo.ToDoList;
import com.selderen.emitandroid.BluetoothMode.SearchDevice;
import com.selderen.emitandroid.BluetoothMode.WatchSettings;
import com.selderen.emitandroid.CalendarMode.CalenderTerms;
import com.selderen.emitandroid.PreviewMode.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clicks the menu item on the activity's shadow, then idles the main looper so the fragment
     * transaction it triggers is committed before the container is read; without the idle, the
     * previous screen would still be found.
     */
    private static Fragment open(MainActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void startsOnHomeAndTheMenuOpensEachScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof Home);

        assertTrue(open(activity, R.id.menu_calendar) instanceof CalenderTerms);
        Fragment lists = open(activity, R.id.menu_activity_list);
        assertTrue(lists instanceof ActivityListRoot);
        // The activity-list screen must already hold the to-do list in its own child container
        // when it opens, with no further clicks.
        assertTrue(lists.getChildFragmentManager().findFragmentById(R.id.list_container) instanceof ToDoList);
        assertTrue(open(activity, R.id.menu_search_watch) instanceof SearchDevice);
        assertTrue(open(activity, R.id.menu_watch_name) instanceof WatchSettings);
        assertTrue(open(activity, R.id.menu_faces) instanceof Home);
    }
}

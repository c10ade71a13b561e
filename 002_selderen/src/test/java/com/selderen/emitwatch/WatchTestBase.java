/*
 * Each test calls start() to build and resume a new launcher activity, then uses controller to
 * drive its lifecycle and activity to reach its views. A @Before method fixes Joda's default zone
 * and an @After method resets Joda's clock and the hotspot flag, since both are static and would
 * otherwise carry over between tests. packet(), store() and storePacket() write a packet as JSON
 * into the settings before start(), which is how the tests give the launcher its faces. The
 * finders return the vertical pager of rows, a row's fragment by class, and the middle row's pager
 * and shown page; click(), swipe() and sideKey() idle the looper after their input.
 */
package com.selderen.emitwatch;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selderen.emitlibrary.CustomObjects.BTDataPacket;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomWidgets.VerticalViewPager;
import com.selderen.emitwatch.MiddleRow.MiddleContainer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * What the watch tests share: the device's hotspot, starting the launcher, a stored packet, and
 * finding rows and pages.
 */
@Config(shadows = WatchTestBase.Hotspot.class)
abstract class WatchTestBase {
    /**
     * Kept so tests can pause, resume, stop and destroy the activity.
     */
    ActivityController<BaseActivity> controller;
    BaseActivity activity;

    /** The device's hotspot, which the SDK this host runs does not have. */
    @Implements(WifiManager.class)
    public static class Hotspot extends ShadowWifiManager {
        /**
         * Static because Robolectric creates the shadow instances, so tests set the flag on the
         * class; volatile so a write from the test thread is seen by any thread that reads it.
         */
        static volatile boolean on;

        @Implementation
        protected boolean isWifiApEnabled() {
            return on;
        }
    }

    /** The zone the launcher sets at its start when no sync has set one. */
    @Before
    public void watchZone() {
        // Joda's default zone is global, so a sync that sets another zone would leak into later
        // tests without this reset; the faces also use this zone.
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/London"));
    }

    @After
    public void systemClockAndHotspotOff() {
        // Undoes setCurrentMillisOffset, and turns the static hotspot flag off for the next test.
        DateTimeUtils.setCurrentMillisSystem();
        Hotspot.on = false;
    }

    void start() {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle then runs the work it posted.
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    /** A packet as the phone sends it: its daily cycle and the given faces. */
    static BTDataPacket packet(EmitEvent... faces) {
        BTDataPacket packet = new BTDataPacket();
        packet.setEmitName("Kitchen watch");
        // Id 0 and face type 4, starting today at 08:15 in the default zone, with the end at the
        // epoch.
        EmitEvent dailyCycle = face(0, "Daily cycle", 4, new DateTime().withTime(8, 15, 0, 0), new DateTime(0));
        // P66900S is 18 h 35 min, so with the daily rule the cycle runs from 08:15 to 02:50 the
        // next day.
        dailyCycle.setDuration("P66900S");
        dailyCycle.setRRule("FREQ=DAILY;INTERVAL=1");
        packet.setDailyCycle(dailyCycle);
        packet.setEvents(new ArrayList<>(Arrays.asList(faces)));
        return packet;
    }

    /** What a sync leaves stored: the phone's packet. */
    static void store(BTDataPacket packet) {
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("DataPacket", new Gson().toJson(packet)).commit();
    }

    static void storePacket(EmitEvent... faces) {
        store(packet(faces));
    }

    static EmitEvent face(long id, String title, int faceType, DateTime start, DateTime end) {
        EmitEvent face = new EmitEvent();
        face.setLocalEventID(id);
        face.setTitle(title);
        face.setFaceType(faceType);
        face.setDtStart(start.getMillis());
        // Start and end are stored in epoch milliseconds.
        face.setDtEnd(end.getMillis());
        face.setEventTimeZone("Europe/London");
        face.setEventStatus(EmitEvent.STATUS_CONFIRMED);
        return face;
    }

    VerticalViewPager rows() {
        return activity.findViewById(R.id.verticalViewPager);
    }

    <T extends Fragment> T row(Class<T> type) {
        // Returns the first top-level fragment of the class, and fails the test if there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    ViewPager middlePager() {
        return row(MiddleContainer.class).getView().findViewById(R.id.viewPager);
    }

    /** The page the middle row shows. */
    Fragment middlePage() {
        ViewPager pager = middlePager();
        // The pager keeps neighbouring pages attached, so a view in this pager is not enough; the
        // page whose user-visible hint is set is the one shown.
        for (Fragment page : row(MiddleContainer.class).getChildFragmentManager().getFragments()) {
            if (page.getView() != null && page.getView().getParent() == pager && page.getUserVisibleHint()) {
                return page;
            }
        }
        throw new AssertionError("no page");
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        // Idles so that work posted by the click runs before the caller's assertions.
        ShadowLooper.idleMainLooper();
    }

    void swipe(View view, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Ten moves, 10 ms apart, each a tenth of the way; from 320 to 80 the finger moves 24 px
        // at a time.
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, toY, 0));
        ShadowLooper.idleMainLooper();
        // The second idle lets the pager settle on its new page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The side key, pressed briefly or held. */
    void sideKey(boolean hold) {
        long down = SystemClock.uptimeMillis();
        // Key code 24, flagged as from the system, is the key the tests use as the side key.
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, 24, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
        if (hold) {
            // A hold adds a repeat of the key-down with repeat count 1 and the long-press flag,
            // 600 ms after the first.
            activity.dispatchKeyEvent(new KeyEvent(down, down + 600, KeyEvent.ACTION_DOWN, 24, 1, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_LONG_PRESS));
        }
        activity.dispatchKeyEvent(new KeyEvent(down, down + 700, KeyEvent.ACTION_UP, 24, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
        ShadowLooper.idleMainLooper();
    }

}

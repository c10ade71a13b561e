/*
 * Robolectric tests that start the launcher, often after storing a packet of faces in its
 * settings, and check what each row shows and how it reacts to swipes, clicks, the side key,
 * sensors and system broadcasts. The activity, the vertical pager of rows and the middle row's
 * pager are reached through the shared helpers, so each test works only on what the launcher
 * builds. Work the launcher posts runs only when the test idles the main looper, so nearly every
 * action is followed by an idle before its assertions. Time moves by idling the looper and, for
 * faces that end, by shifting Joda's clock.
 */
package com.selderen.emitwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selderen.emitwatch.BottomRow.BottomContainer;
import com.selderen.emitwatch.MiddleRow.Countdown;
import com.selderen.emitwatch.MiddleRow.DailyCycle;
import com.selderen.emitwatch.MiddleRow.Progress;
import com.selderen.emitwatch.TopRow.TopContainer;
import com.selderen.emitwatch.Utility.Services.VolumeService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WatchRowsTest extends WatchTestBase {

    /**
     * Swipes must change rows whatever page the inner pagers show, and the middle row must keep
     * its page while the rows move.
     */
    @Test
    public void theStartShowsTheDailyCycleAndTheRowsPageVerticallyFromAnyPage() {
        DateTime now = new DateTime();
        // Meeting runs from an hour ago to an hour ahead and Holiday starts in two days, so the
        // daily cycle is not the only page.
        storePacket(face(1, "Meeting", 0, now.minusHours(1), now.plusHours(1)), face(3, "Holiday", 1, now.plusDays(2), now.plusDays(9)));
        start();
        // The rows are numbered 0 to 2 from the top, and the launcher is expected to open on the
        // middle row.
        assertEquals(1, rows().getCurrentItem());
        assertTrue(middlePage() instanceof DailyCycle);
        // Either wording is accepted because the time of day of the run decides where it falls in
        // the daily cycle.
        assertTrue(text(middlePage(), R.id.topTextView).matches("Daily cycle (ends|starts) in "));
        // Three two-digit fields split by colons, such as 07:41:09.
        assertTrue(text(middlePage(), R.id.middleTextView).matches("\\d\\d:\\d\\d:\\d\\d"));

        // The middle row is left on its second page so the last assertion can show that it was
        // kept.
        middlePager().setCurrentItem(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The drag runs from 80 % to 20 % of the height, so the finger moves up and the next row
        // down comes in; with a height of 400 it goes from 320 to 80.
        swipe(rows(), rows().getHeight() * 0.8f, rows().getHeight() * 0.2f);
        assertEquals(2, rows().getCurrentItem());
        ((ViewPager) row(BottomContainer.class).getView().findViewById(R.id.viewPager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A drag from 20 % down to 80 % goes back one row.
        swipe(rows(), rows().getHeight() * 0.2f, rows().getHeight() * 0.8f);
        assertEquals(1, rows().getCurrentItem());
        swipe(rows(), rows().getHeight() * 0.2f, rows().getHeight() * 0.8f);
        assertEquals(0, rows().getCurrentItem());
        assertEquals(1, middlePager().getCurrentItem());
    }

    @Test
    public void storedFacesShowAndAFaceThatEndsLeavesAfterItsTransition() {
        DateTime now = new DateTime();
        // Tea ends five seconds after the test starts, and Holiday starts two days and an hour
        // ahead.
        storePacket(face(1, "Meeting", 0, now.minusHours(1), now.plusHours(1)),
                face(2, "Tea", 2, now.minusMinutes(5), now.plusSeconds(5)),
                face(3, "Holiday", 1, now.plusDays(2).plusHours(1), now.plusDays(9)));
        start();
        // Four pages: the daily cycle and the three faces.
        assertEquals(4, middlePager().getAdapter().getCount());
        middlePager().setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(middlePage() instanceof Countdown);
        assertEquals("Tea", text(middlePage(), R.id.topTextView));
        middlePager().setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue(middlePage() instanceof Progress);
        assertEquals("Meeting", text(middlePage(), R.id.middleTextView));
        middlePager().setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        assertEquals("Holiday", text(middlePage(), R.id.topTextView));
        // The extra hour in Holiday's start keeps it above two whole days while the test runs.
        assertEquals("2 Days", text(middlePage(), R.id.middleTextView));

        middlePager().setCurrentItem(1);
        // the screen goes off and on: the countdown goes on from the time left
        controller.pause().resume();
        // Six seconds take Tea past its end, yet its countdown page is still expected to show.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // The ternary gives an empty string when another page shows, so the assertion fails on the
        // compare and text() is never called on a page without this view.
        assertEquals("Tea", middlePage() instanceof Countdown ? text(middlePage(), R.id.topTextView) : "");
        // Only Joda's clock moves 40 seconds ahead; the looper's clock does not, and the @After
        // method resets the offset.
        DateTimeUtils.setCurrentMillisOffset(40000);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        // Tea's page is gone, leaving the daily cycle, Meeting and Holiday.
        assertEquals(3, middlePager().getAdapter().getCount());
    }

    @Test
    public void theTopRowShowsTheDateAndTheBatteryLevel() {
        start();
        // The date and battery views sit in the first child fragment of the top row.
        Fragment systemInfo = row(TopContainer.class).getChildFragmentManager().getFragments().get(0);
        assertEquals(new DateTime().toString("MMM dd"), text(systemInfo, R.id.tv_date));
        // The broadcast is sticky so the launcher also gets it if it registers its receiver after
        // the send.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        View battery = systemInfo.getView().findViewById(R.id.iv_battery);
        // Level 45 of scale 100 is 45 %, which is expected to show as the battery_50 drawable.
        assertEquals(R.drawable.battery_50, shadowOf(battery.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theBluetoothThatIsOnAtLaunchShowsAsOnAndEachPlatformSwitchTearsItsLinkDownForTheRelaunch() throws Exception {
        // Bluetooth is on before the launcher starts, which is the launch state the test name
        // refers to.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        Fragment bottom = row(BottomContainer.class);
        View btn_connection = bottom.getView().findViewById(R.id.btn_connection);
        assertEquals(R.drawable.btn_bluetooth_normal, shadowOf(btn_connection.getBackground()).getCreatedFromResId());

        // A click on the platform button switches to iOS, stores the choice in the settings and
        // finishes the activity so it can relaunch.
        click(bottom, R.id.btn_platform);
        assertEquals(R.drawable.btn_ios, shadowOf(bottom.getView().findViewById(R.id.btn_platform).getBackground()).getCreatedFromResId());
        assertFalse(activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("isPlatformAndroid", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relaunchOverlay).getVisibility());
        assertEquals(activity.getString(R.string.switch_to_ios), ((TextView) activity.findViewById(R.id.tv_switch_platform)).getText().toString());
        assertTrue(activity.isFinishing());
        controller.pause();
        // The Bluetooth link is expected to be torn down by the time the activity pauses.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // the home launcher starts again on iOS, whose hotspot the device brings up and down, and
        // from there back on Android
        controller.stop().destroy();
        // The new activity reads the stored choice, so it starts on iOS.
        start();
        assertFalse(activity.isPlatformAndroid());
        // The shadow's flag is static, so the running launcher sees the hotspot come up.
        Hotspot.on = true;
        btn_connection = row(BottomContainer.class).getView().findViewById(R.id.btn_connection);
        // The button is polled up to 500 times, 10 ms apart with the looper idled, because the
        // hotspot state reaches it only after the launcher's own work.
        for (int wait = 0; wait < 500 && shadowOf(btn_connection.getBackground()).getCreatedFromResId() != R.drawable.btn_wifi_on; wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(R.drawable.btn_wifi_on, shadowOf(btn_connection.getBackground()).getCreatedFromResId());
        click(row(BottomContainer.class), R.id.btn_platform);
        controller.pause().stop().destroy();
        // The hotspot is turned off before the relaunch on Android.
        Hotspot.on = false;
        start();
        assertTrue(activity.isPlatformAndroid());
    }

    @Test
    public void thePedometerSwitchCountsTheStepsOfAWalkThatTheTopRowShows() {
        // The accelerometer must be added to the sensor manager before start() so the launcher can
        // find one.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        start();
        TextView steps = row(TopContainer.class).getView().findViewById(R.id.tv_steps);
        assertEquals("Disabled", steps.getText().toString());
        Fragment bottom = row(BottomContainer.class);
        click(bottom, R.id.btn_pedometer);
        // Enabling the pedometer resets the shown count to zero.
        assertEquals("0", steps.getText().toString());

        // 10 s of walking at two steps a second, sampled 50 times a second
        for (int sample = 0; sample < 500; sample++) {
            // Samples are 1/50 s apart, so 500 of them span 10 s; the timestamp is in nanoseconds.
            double t = sample / 50.0;
            // The z value swings by 3 around 9.81 at 2 Hz, giving 20 peaks in 10 s; the bounds of
            // 18 to 20 leave room for the first steps that may not be counted.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp((long) (t * 1e9))
                    .setValues(new float[]{0.3f, 0.2f, (float) (9.81 + 3 * Math.sin(2 * Math.PI * 2 * t))}).build());
        }
        int counted = Integer.parseInt(steps.getText().toString());
        assertTrue("counted " + counted, counted >= 18 && counted <= 20);

        click(bottom, R.id.btn_pedometer);
        assertEquals("Disabled", steps.getText().toString());
        // Switching off must also unregister the activity as the sensor listener.
        assertFalse(sensors.hasListener(activity));
    }

    @Test
    public void thePowerOverlayOpensAndCloses() {
        start();
        Fragment bottom = row(BottomContainer.class);
        View overlay = activity.findViewById(R.id.powerOverlay);
        click(bottom, R.id.btn_power);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        activity.findViewById(R.id.btn_no_power_off).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        click(bottom, R.id.btn_power);
        // A short press of the side key while the overlay is open must hide it.
        sideKey(false);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void holdingTheSideKeyListsTheFacesAndATapJumpsToOne() {
        DateTime now = new DateTime();
        storePacket(face(1, "Meeting", 0, now.minusHours(1), now.plusHours(1)), face(3, "Holiday", 1, now.plusDays(2), now.plusDays(9)));
        start();
        // The rows start on the top one so the test can check that holding the key brings back the
        // middle row.
        rows().setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        sideKey(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previewOverlay).getVisibility());
        assertEquals(1, rows().getCurrentItem());
        RecyclerView list = activity.findViewById(R.id.previewRecycleView);
        // Three entries: the daily cycle and the two faces; position 2 is Holiday.
        assertEquals(3, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder holiday = list.findViewHolderForAdapterPosition(2);
        assertEquals("Holiday", ((TextView) holiday.itemView.findViewById(R.id.title)).getText().toString());
        holiday.itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.previewOverlay).getVisibility());
        // The tap closes the list and turns the middle row to Holiday's page, its second face
        // after the daily cycle at 0.
        assertEquals(2, middlePager().getCurrentItem());
    }

    @Test
    public void aShortPressOfTheSideKeyLocksTheScreen() {
        start();
        sideKey(false);
        assertTrue(((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void theScreenTurningOffStartsTheVolumeServiceAndTurningOnStopsIt() throws Exception {
        start();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // The screen-off broadcast must start the service, which Robolectric records without
        // creating it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VolumeService.class.getName(), started.getComponent().getClassName());
        // The service is built from the recorded intent so its media session can be checked.
        VolumeService service = Robolectric.buildService(VolumeService.class, started).create().get();
        // The session field is private and read by reflection; an active session is what the test
        // takes as the service being in effect.
        Field session = VolumeService.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        assertTrue(((android.support.v4.media.session.MediaSessionCompat) session.get(service)).isActive());

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // The screen-on broadcast must stop the same service.
        assertEquals(VolumeService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}

/*
 * Runs the watch launcher's main activity. It builds a three-row vertical pager of fragments and
 * applies device-wide settings at start-up. It also keeps a Bluetooth or Wi-Fi hotspot link to a
 * phone, over which the phone syncs the clock, time zone, face data and, when newer, a launcher
 * APK. The connectionHandler callback drives that sync as a request-reply exchange: each complete
 * framed message is answered with the next empty request packet, and the server restarts on end,
 * disconnect, an unknown header or repeated checksum failure. Listener slots filled through the
 * setOn... methods receive row updates, while the FragmentInterface methods change the second
 * row's mode, set or cancel AlarmManager alarms kept in faceList and timerList, and toggle the
 * pedometer. Fired alarms come back through OnAlarmFinishedReceiver as notification overlay
 * entries, and platform, time zone, name and the last packet persist in the "setting" preferences.
 */
package com.selderen.emitwatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.WearableRecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selderen.emitlibrary.BluetoothController;
import com.selderen.emitlibrary.ConnectionConstant;
import com.selderen.emitlibrary.CustomObjects.BTDataPacket;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.Pedometer.StepDetector;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;
import com.selderen.emitlibrary.CustomObjects.TimerObject;
import com.selderen.emitlibrary.CustomObjects.TimezoneList;
import com.selderen.emitlibrary.CustomWidgets.CustomCurvedLayoutManager;
import com.selderen.emitlibrary.CustomWidgets.VerticalViewPager;
import com.selderen.emitwatch.BottomRow.BottomContainer;
import com.selderen.emitwatch.MiddleRow.MiddleContainer;
import com.selderen.emitwatch.TopRow.TopContainer;
import com.selderen.emitwatch.Utility.Broadcasts.AdminReceiver;
import com.selderen.emitwatch.Utility.Broadcasts.AlarmReceiver;
import com.selderen.emitwatch.Utility.Broadcasts.ResetVariableReceiver;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;
import com.selderen.emitwatch.Utility.Services.VolumeService;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The active platform chooses between bluetoothController and wifiController in the connection
 * paths. The listener fields stay null until the matching setOn... method is called, so a call
 * through one before that throws; a few callers catch this, others do not.
 */
public class BaseActivity extends AppCompatActivity
        implements FragmentInterface, SensorEventListener {
    /**
     * Second-row modes. viewPagerMode only ever holds MODE_FACE or MODE_TIMER; the two _RESET
     * values are passed to changeSecondRowMode, which maps them back after cancelling that mode's
     * alarms.
     */
    public static final int MODE_FACE = 0;
    public static final int MODE_FACE_RESET = 1;
    public static final int MODE_TIMER = 2;
    public static final int MODE_TIMER_RESET = 3;

    /**
     * Current second-row mode. It starts at 0, i.e. MODE_FACE, and picks which content the preview
     * shows and how an arriving alarm is routed.
     */
    public int viewPagerMode;
    private VerticalViewPager verticalViewPager;
    VerticalFragmentPagerAdapter verticalFragmentPagerAdapter;

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    //  Variables for Pedometer
    private int stepCounter = 0;
    /**
     * Turns raw accelerometer samples from onSensorChanged into step callbacks that increment
     * stepCounter.
     */
    private StepDetector stepDetector;
    /**
     * Non-null exactly while the pedometer is switched on; isPedometerActive reads this.
     */
    Sensor accelerometer;
    SensorManager sensorManager;

    //  Variables for Bluetooth Connection
    private final int KEYCODE_MODIFIED_POWER = 24;
    /**
     * Compared with the latest launcher version in each received data packet; a higher advertised
     * version makes the watch request the new APK after the face data.
     */
    final long LauncherVersion = 11L;
    BluetoothController bluetoothController;
    WifiController wifiController;
    private BluetoothStateReceiver bluetoothStateReceiver;
    WifiManager wifiManager;
    private Intent volumeService;
    /**
     * Last link state recorded by the receivers or the handler, replayed to the listener by
     * updateConnectionState.
     */
    private int connectionState;
    /**
     * Assigned only in setPlatform during onCreate; a platform switch is stored in preferences and
     * takes effect on the next launch.
     */
    boolean isPlatformAndroid = true;   //  True for Android, false for iOS
    /**
     * Timers registered by fragments; onPause cancels them all and onResume starts a fresh list,
     * so timers from before a pause are dropped.
     */
    ArrayList<CountDownTimer> countDownTimers;

    //  Timer, Face checking on start up
    ArrayList<PendingIntent> timerList;
    /**
     * faceList and timerList hold the PendingIntents of alarms set by setAlarm, so a
     * MODE_FACE_RESET or MODE_TIMER_RESET can cancel them; each reset replaces the list with an
     * empty one.
     */
    ArrayList<PendingIntent> faceList;
    PowerManager powerManager;
    /**
     * Bright screen lock held during a phone transmission: acquired on the transmission-start byte
     * and released on end, disconnect, an unrecognised message or too many checksum failures.
     */
    PowerManager.WakeLock wakeLock;

    private WakefulnessBroadcastReceiver wakefulnessBroadcastReceiver;
    private OnAlarmFinishedReceiver onAlarmFinishedReceiver;
    private OnVariableResetReceiver onVariableResetReceiver;

    //  Overlays (Top Layer)
    private View notificationOverlay;
    private WearableRecyclerView notificationRecycleView;
    private NotificationRecyclerViewAdapter notificationRecyclerViewAdapter;
    private View powerOverlay;
    private View previewOverlay;
    private PreviewRecyclerViewAdapter previewRecyclerViewAdapter;
    private View relaunchOverlay;

    //  Interfaces (Listener)
    private ConnectionStateInterface connectionStateListener;
    private FirstRowInterface onFirstRowUpdateListener;
    private PedometerInterface onPedometerUpdateListener;
    private SecondRowInterface onSecondRowUpdateListener;
    private ThirdRowInterface onThirdRowUpdateListener;
    private SecondRowTimerInterface onTimerUpdateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  Base XML
        setContentView(R.layout.base_activity);

        //  Get a room for our SharedPreferences
        pref = getSharedPreferences("setting", MODE_PRIVATE);
        // The editor is kept and reused for every write in this class, and each write is committed
        // synchronously.
        editor = pref.edit();

        //  Initial setup
        initialSetup();

        //  Countdown List
        countDownTimers = new ArrayList<>();

        //  ViewPagerMode
        verticalViewPager = (VerticalViewPager) findViewById(R.id.verticalViewPager);
        // The pager holds the top, middle and bottom row fragments; item 1 is the middle row, the
        // one scrollToSecondRow returns to.
        verticalFragmentPagerAdapter = new VerticalFragmentPagerAdapter(getSupportFragmentManager());
        verticalViewPager.setAdapter(verticalFragmentPagerAdapter);
        verticalViewPager.setCurrentItem(1);    //  Default for second row

        //  Bluetooth Setup
        bluetoothController = new BluetoothController(BaseActivity.this, connectionHandler);

        //  WifiController
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Both controllers are built here whatever the platform; onPause nulls only the active one
        // and onResume rebuilds it.
        wifiController = new WifiController(wifiManager, connectionHandler);

        //  If it is android platform
        if (isPlatformAndroid) {
            // The receiver captures this controller instance; onPause drops both and onResume
            // creates them again together, so they stay paired.
            bluetoothStateReceiver = new BluetoothStateReceiver(bluetoothController);
            registerBluetoothStateReceiver();
            //  Start the server for listening connection if bluetooth is on; no state change is
            //  broadcast for an adapter that is on already
            if (bluetoothController.isBluetoothEnabled()) {
                connectionState = ConnectionConstant.STATE_ON;
                bluetoothController.setDiscoverable();
                bluetoothController.restartServer();
            }
        }

        //  Register broadcast
        wakefulnessBroadcastReceiver = new WakefulnessBroadcastReceiver();
        // Screen on/off broadcasts are only delivered to receivers registered at runtime, so this
        // one is registered here and removed in onDestroy.
        registerWakefulnessBroadcastReceiver();
        onAlarmFinishedReceiver = new OnAlarmFinishedReceiver();
        registerOnAlarmFinishedReceiver();
        onVariableResetReceiver = new OnVariableResetReceiver();
        registerOnVariableResetReceiver();
        // The same intent is used by the screen receiver to start and stop the service and by
        // onDestroy to stop it.
        volumeService = new Intent(this, VolumeService.class);

        //  Hide screen off overlay
        findViewById(R.id.screenOffOverlay).setVisibility(View.GONE);

        //  Wake Lock
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE keeps the screen on a little longer after release; the lock is created
        // once and reused for every transmission.
        wakeLock = powerManager.newWakeLock(
                PowerManager.ON_AFTER_RELEASE
                        | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "emit:BluetoothWakeLock"
        );
    }

    @Override
    protected void onResume() {
        // A new list on each resume; the timers of the old one were cancelled in onPause.
        countDownTimers = new ArrayList<>();

        //  AudioManager for mute phone
        AudioManager audioManager;

        //  Silent mode
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The ringer is set to silent on every resume, not only at start-up.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        //  Reinitialize connection controller
        if (isPlatformAndroid) {
            // onPause nulls the active controller, so it is rebuilt here before the connection is
            // turned on.
            if (bluetoothController == null) {
                bluetoothController = new BluetoothController(BaseActivity.this, connectionHandler);
            }
        } else {
            if (wifiController == null) {
                wifiController = new WifiController(wifiManager, connectionHandler);
            }
        }

        // Uses the controller rebuilt above; a failure is only printed, so the rest of resume
        // still runs.
        try {
            //  Turn on connection
            turnOnConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //  Re-register bluetooth state receiver
        if (bluetoothStateReceiver == null && isPlatformAndroid) {
            // Only Android registers this receiver, matching onPause, which only unregisters it on
            // Android.
            bluetoothStateReceiver = new BluetoothStateReceiver(bluetoothController);
            registerBluetoothStateReceiver();
        }

        // On a resume before the second-row listener is set, the call on it throws; the catch logs
        // it and skips hiding the screen-off overlay.
        try {
            //  Resetting second row
            if (viewPagerMode == MODE_FACE) {
                // In face mode the page index is saved, the faces reset, which cancels face
                // alarms, and the same index restored; in timer mode only resetFaceFragments is
                // called and the mode is kept.
                int currentPos = onSecondRowUpdateListener.getCurrentPage();
                changeSecondRowMode(MODE_FACE_RESET);
                onSecondRowUpdateListener.moveToPage(currentPos);
            } else {
                resetFaceFragments();
            }

            //  Hide screen off overlay
            findViewById(R.id.screenOffOverlay).setVisibility(View.GONE);
        } catch (Exception e) {
            Log.i("Expected Error", "onCreate");
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        //  Cancel all countdown timer
        cancelCountDownTimers();

        // Only the active platform's link is torn down and its controller nulled; onResume relies
        // on that null to rebuild it.
        if (isPlatformAndroid) {
            //  Stop all threads and turn off bluetooth
            bluetoothController.stopAllThread();
            // Bluetooth is switched off on every pause and on again in onResume, so the Bluetooth
            // link exists between those two callbacks.
            bluetoothController.disableBluetooth();
            bluetoothController = null;

            //  Unregister Bluetooth State receiver
            if (bluetoothStateReceiver != null) {
                unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
        } else {
            //  Stop all threads and turn off hotspot
            wifiController.stopAllThread();
            wifiController.turnOffHotspot();
            wifiController = null;
        }

        //  Hide screen off overlay
        findViewById(R.id.screenOffOverlay).setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered only if still held, since onPause may already have removed
        // the Bluetooth one and nulled it.
        super.onDestroy();
        if (bluetoothStateReceiver != null) {
            unregisterReceiver(bluetoothStateReceiver);
            bluetoothStateReceiver = null;
        }

        if (wakefulnessBroadcastReceiver != null) {
            unregisterReceiver(wakefulnessBroadcastReceiver);
            wakefulnessBroadcastReceiver = null;
        }

        if (onAlarmFinishedReceiver != null) {
            unregisterReceiver(onAlarmFinishedReceiver);
            onAlarmFinishedReceiver = null;
        }

        if (onVariableResetReceiver != null) {
            unregisterReceiver(onVariableResetReceiver);
            onVariableResetReceiver = null;
        }

        //  Stop volume service if activity is destroyed
        stopService(volumeService);
    }

    /*  Manage all countdown timers */
    //  CountDownTimer: Register
    @Override
    public void registerCountDownTimer(CountDownTimer countDownTimer) {
        // Registered timers are the ones cancelCountDownTimers stops when the activity pauses.
        countDownTimers.add(countDownTimer);
    }

    //  CountDownTimer: Unregister
    @Override
    public void unregisterCountDownTimer(CountDownTimer countDownTimer) {
        countDownTimers.remove(countDownTimer);
    }

    //  CountDownTimer: Cancel
    public void cancelCountDownTimers() {
        // Cancels without clearing the list; onResume replaces the list instead.
        for (CountDownTimer timer : countDownTimers) {
            timer.cancel();
        }
    }

    /*  Manage PowerButton */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // startTracking is needed for onKeyLongPress to be called and for the matching up event to
        // carry FLAG_TRACKING.
        if (keyCode == KEYCODE_MODIFIED_POWER) {
            event.startTracking();
        }
        // Every key down is consumed, not only the tracked one, so no key press reaches the
        // default handling.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            // The flags must equal exactly FROM_SYSTEM plus TRACKING, so an up event with any
            // further flag falls through to super. A short press closes the power overlay if it is
            // open and otherwise locks the screen.
            if (keyCode == KEYCODE_MODIFIED_POWER && event.getFlags() == (KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_TRACKING)) {
                if (powerOverlay.getVisibility() == View.VISIBLE) {
                    hidePowerOffOverlay();
                } else {
                    lock();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KEYCODE_MODIFIED_POWER) {
            // A long press opens the preview list of the current mode's items.
            showPreviewOverlay(viewPagerMode);
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    //  Lock the watch
    private void lock() {

        // Locking only happens while the screen is on; with the screen off the press does nothing
        // here.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        //  check if screen is on
        if (pm.isScreenOn()) {
            //  create instance of DevicePolicyManager
            DevicePolicyManager policy = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            // lockNow throws SecurityException unless AdminReceiver is an active device admin; the
            // catch sends the user to the system screen that grants it.
            try {
                //  lock screen
                policy.lockNow();
            } catch (SecurityException e) {
                Toast.makeText(this, "must enable device administrator", Toast.LENGTH_LONG).show();

                //  component of the class extending DeviceAdminReceiver
                ComponentName admin = new ComponentName(this, AdminReceiver.class);

                //  create intent for launching the device admin settings menu
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);

                //  launch the device admin settings menu
                startActivity(intent);
            }
        }
    }

    /* Receive Wakefulness state (Screen State) */
    private void registerWakefulnessBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(wakefulnessBroadcastReceiver, intentFilter);
    }

    /**
     * Runs once from onCreate. setTimezone runs before setupPedometer, so the midnight reset is
     * computed in the stored zone, and each overlay is found before anything shows or hides it.
     */
    private void initialSetup() {
        setPlatform();
        setTimezone();
        replaceKingWearBackground();
        changeScreenTimeOut();
        muteSystemVolume();
        turnOffWifi();
        setupPreviewOverlay();
        setupNotificationOverlay();
        setupPowerOffOverlay();
        setupRelaunchOverlay();
        setupPedometer();
        initiateTimerList();
        initiateFaceList();
        invokeSuperUserAccess();
    }

    private void setPlatform() {
        // Defaults to Android when no choice has been stored.
        isPlatformAndroid = pref.getBoolean("isPlatformAndroid", true);
    }

    private void setTimezone() {
        // The stored zone, rewritten by each successful sync, defaults to Europe/London and is
        // applied both to the system and to Joda's default zone, which every new DateTime in this
        // class uses.
        String timezone = pref.getString("Timezone", "Europe/London");

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setTimeZone(timezone);

        DateTimeZone dateTimeZone = DateTimeZone.forID(timezone);
        DateTimeZone.setDefault(dateTimeZone);
    }

    private void replaceKingWearBackground() {
        // Sets the system wallpaper from a raw resource; a failure is printed and start-up
        // continues.
        WallpaperManager instance = WallpaperManager.getInstance(getApplicationContext());

        try {
            instance.setResource(R.raw.watch_background);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the system setting directly; any failure is only printed.
     */
    private void changeScreenTimeOut() {
        try {
            //  To 60 seconds
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutes five audio streams at start-up; onResume separately sets the ringer to silent.
     */
    private void muteSystemVolume() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
            audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            audioManager.setStreamMute(AudioManager.STREAM_RING, true);
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //  Turn off WiFi
    private void turnOffWifi() {
        (( WifiManager ) getApplicationContext().getSystemService( Context.WIFI_SERVICE )).setWifiEnabled( false );
    }

    /**
     * Starts an su process through Runtime.exec; an exception is printed and setup continues.
     */
    private void invokeSuperUserAccess() {
        try {
            Runtime.getRuntime().exec("su");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the raw JSON received from the phone under DataPacket; getDataPacket parses the same
     * text back.
     */
    public void updateDataPacket(String btDataPacket) {
        editor.putString("DataPacket", btDataPacket);
        editor.commit();
    }

    @Override
    public BTDataPacket getDataPacket() {
        BTDataPacket dataPacket;
        // An empty string means no packet has been received yet.
        String dataPacketJSON = pref.getString("DataPacket", "");
        if (!dataPacketJSON.isEmpty()) {

            // Gson throws on text that is not valid JSON, so a corrupt stored value fails here.
            dataPacket = new Gson().fromJson(dataPacketJSON, BTDataPacket.class);
        } else {
            // Without a stored packet, a default one is built with the default name and the
            // default daily cycle.
            dataPacket = new BTDataPacket();
            dataPacket.setEmitName(getString(R.string.default_name));
            dataPacket.setDailyCycle(getDefaultDailyCycle());
        }
        return dataPacket;
    }

    @Override
    public EmitEvent getDefaultDailyCycle() {
        // A stored EditDailyCycle JSON wins; otherwise a daily cycle is built from fixed values.
        String json = pref.getString("EditDailyCycle", "");
        if (json.isEmpty()) {
            EmitEvent dailyCycle = new EmitEvent();
            TimezoneList timezoneList = getTimezoneObjects();
            DateTimeZone dateTimeZone = DateTimeZone.getDefault();

            // Maps Joda's default zone ID through the list built by getTimezoneObjects.
            String timezoneID = timezoneList.getTimezoneID(dateTimeZone.getID());
            // Today at 08:15 in the default zone; seconds and milliseconds are kept from the
            // current time.
            DateTime dtStart = new DateTime().withHourOfDay(8).withMinuteOfHour(15);
            // 18 h 35 min = 64800 + 2100 = 66900 s, giving the ISO 8601 duration P66900S; from
            // 08:15 the cycle ends at 02:50 the next day.
            int dayLength = 18 * 60 * 60 + 35 * 60;
            String duration = "P" + Integer.toString(dayLength) + "S";
            String rRule = "FREQ=DAILY;INTERVAL=1";

            dailyCycle.setLocalEventID(0L);
            //  Daily cycle face type
            dailyCycle.setFaceType(EmitEvent.FACETYPE_CYCLE);
            dailyCycle.setTitle(getString(R.string.recurrence_daily_cycle));
            dailyCycle.setEventTimeZone(timezoneID);
            dailyCycle.setDtStart(dtStart.getMillis());
            dailyCycle.setDtEnd(0L);
            dailyCycle.setDuration(duration);
            dailyCycle.setRRule(rRule);
            dailyCycle.setEventStatus(EmitEvent.STATUS_DEFAULT);
            return dailyCycle;
        } else {
            EmitEvent dailyCycle = new Gson().fromJson(json, EmitEvent.class);
            return dailyCycle;
        }
    }

    @Override
    public String getEmitName() {
        return pref.getString("emitName", "myemit");
    }

    public void updateEmitName(String emitName) {
        editor.putString("emitName", emitName);
        editor.commit();
    }

    /**
     * Builds the time zone picker data from Joda's zone IDs, skipping every ID that contains GMT,
     * then sorts the entries by offset.
     */
    public static TimezoneList getTimezoneObjects() {
        TimezoneList timezoneList = new TimezoneList();
        Set<String> timezoneIDs = DateTimeZone.getAvailableIDs();
        for (String timezoneID : timezoneIDs) {
            if (!timezoneID.contains("GMT")) {
                TimeZone tz = TimeZone.getTimeZone(timezoneID);

                // The raw offset ignores daylight saving, so each zone is listed by its standard
                // offset.
                int rawOffset = tz.getRawOffset();
                long hourOffset = TimeUnit.MILLISECONDS.toHours(rawOffset);
                // Minutes left after the whole hours, made positive: Asia/Kolkata has 19800000 ms,
                // 5 hours and 330 - 300 = 30 minutes; America/St_Johns has -3 hours and -210 -
                // (-180) = -30, shown as 30.
                long minuteOffset = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) -
                        TimeUnit.HOURS.toMinutes(hourOffset);
                minuteOffset = Math.abs(minuteOffset);

                // The area name is the text after the last slash with underscores as spaces, e.g.
                // America/New_York gives New York; an ID without a slash is used whole.
                String areaName = timezoneID.substring(timezoneID.lastIndexOf("/") + 1).replace("_", " ");
                String displayName;
                // A negative hour prints its own minus sign, so only the positive branch adds a
                // plus: (GMT+5:30) Kolkata, (GMT-3:30) St Johns.
                if (hourOffset >= 0) {
                    //  Positive Offset
                    displayName = String.format(Locale.UK, "(GMT+%d:%02d) %s",
                            hourOffset,
                            minuteOffset,
                            areaName);
                } else {
                    //  Negative Offset
                    displayName = String.format(Locale.UK, "(GMT%d:%02d) %s",
                            hourOffset,
                            minuteOffset,
                            areaName);
                }
                // Each zone adds one entry to each of the five lists, so an index addresses the
                // same zone in all of them.
                timezoneList.addTimezoneID(timezoneID);
                timezoneList.addDisplayName(displayName);
                timezoneList.addRawOffset(rawOffset);
                timezoneList.addHourOffset(hourOffset);
                timezoneList.addMinuteOffset(minuteOffset);
            }
        }
        timezoneList.sortByOffset();
        return timezoneList;
    }

    /*  Manage Platform    */
    @Override
    public void updateCurrentPlatform(boolean isPlatformAndroid) {
        //  The running platform stays in the field, so onPause tears down its own link; the
        //  stored choice takes effect when the launcher starts again
        editor.putBoolean("isPlatformAndroid", isPlatformAndroid);
        // commit writes before finish runs, so the next launch reads the new platform.
        editor.commit();

        // The overlay text is chosen from the value just stored.
        showRelaunchOverlay();
        finish();
    }

    @Override
    public boolean isPlatformAndroid() {
        return isPlatformAndroid;
    }

    /* Manage Connection  */
    @Override
    public void updateConnectionState() {
        // Replays the last recorded state to the current listener, e.g. one set after the state
        // changed.
        connectionStateListener.setState(connectionState);
    }

    @Override
    public boolean isConnectionEnabled() {
        // Reads the controller of the active platform, which is null between onPause and onResume.
        if (isPlatformAndroid) {
            return bluetoothController.isBluetoothEnabled();
        } else {
            return wifiController.isHotspotEnabled();
        }
    }

    @Override
    public void turnOnConnection() {
        // Only asks for the radio to come on; the server is started later, by
        // BluetoothStateReceiver on Android or by the STATE_ON message for the hotspot.
        if (isPlatformAndroid) {
            bluetoothController.enableBluetooth();
        } else {
            wifiController.turnOnHotspot();
        }
    }

    @Override
    public void turnOffConnection() {
        if (isPlatformAndroid) {
            // The true argument is passed only in this path; onPause uses the no-argument form.
            bluetoothController.stopAllThread(true);
            bluetoothController.disableBluetooth();
        } else {
            wifiController.stopAllThread();
            wifiController.turnOffHotspot();
        }
    }

    /* Bluetooth Controls   */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        /**
         * The controller given at registration, which onResume keeps paired with the activity
         * field.
         */
        private BluetoothController bluetoothController;

        public BluetoothStateReceiver(BluetoothController bluetoothController) {
            this.bluetoothController = bluetoothController;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String msg = "";

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // With ERROR as default, an intent lacking the extra matches none of the branches
                // and only logs an empty message.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                // STATE_ON records the state, tells the listener, makes the adapter discoverable
                // and restarts the server; connectionStateListener must be set by then or this
                // throws.
                if (state == BluetoothAdapter.STATE_ON) {
                    connectionState = ConnectionConstant.STATE_ON;
                    connectionStateListener.setState(ConnectionConstant.STATE_ON);
                    msg = "Bluetooth ready to be connected.";
                    bluetoothController.setDiscoverable();
                    bluetoothController.restartServer();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    connectionState = ConnectionConstant.STATE_OFF;
                    connectionStateListener.setState(ConnectionConstant.STATE_OFF);
                    msg = "Bluetooth disabled.";
                } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                    msg = "Turning on Bluetooth";
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    msg = "Turning off Bluetooth (State OFF will not be shown in logcat if exiting the app)";
                }
            }
            Log.i("Bluetooth", msg);
        }
    }

    /* Connection State Interface  */
    public interface ConnectionStateInterface {
        void setState(int state);
    }

    //  Set ConnectionStateInterface
    public void setConnectionStateListener(ConnectionStateInterface listener) {
        // Replaced on each call; only one listener is held.
        this.connectionStateListener = listener;
    }

    //  Listen for Bluetooth adapter state changes
    private void registerBluetoothStateReceiver() {
        IntentFilter bluetoothStateIntentFilter = new IntentFilter();
        bluetoothStateIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, bluetoothStateIntentFilter);
    }

    /* Handle connections  */
    private Handler connectionHandler = new Handler(new Handler.Callback() {
        // The handler is a field initialiser, so it exists before onCreate passes it to the
        // controllers, and being built without a Looper on the main thread its callbacks run
        // there, where the UI calls below are allowed. msgBuilder collects the payload of the
        // message being received across read chunks and is replaced on each header chunk.
        private StringBuilder msgBuilder;

        //  Timers
        private DateTime watchFirstPulse;

        // Filled from the time data: indexes 0 and 1 hold the phone's two pulse times as read by
        // DateTime.parse, index 2 a zone ID; updateWatchData reads them.
        private ArrayList<String> timestamps;

        //  Data packet
        private String faceDataPacketJSON;

        //  Launcher variables
        private long latestLauncherVersion;
        // Expected APK checksum taken from the face data and handed to BuildAPKTask.
        private String latestChecksum;

        //  Check variables
        int errorCounter = 0;
        // errorCounter counts consecutive checksum failures and any passing check resets it. The
        // isFor flags record which header began the message being assembled; the first three are
        // cleared when their message is processed.
        boolean isForTimePulse = false;
        boolean isForTimeData = false;
        boolean isForFaceData = false;
        boolean isForLauncherAPK = false;

        @Override
        public boolean handleMessage(Message msg) {
            // msg.what carries either a link state or MESSAGE_READ with one received chunk.
            switch (msg.what) {
                case ConnectionConstant.STATE_ON:
                    // ON and OFF are acted on only for the hotspot; on Android,
                    // BluetoothStateReceiver handles adapter state instead.
                    if (!isPlatformAndroid) {
                        Log.i("Connection", "Wifi is on.");
                        connectionState = ConnectionConstant.STATE_ON;
                        // The catch covers a hotspot report that arrives before the listener is
                        // set.
                        try {
                            wifiController.restartServer();
                            connectionStateListener.setState(ConnectionConstant.STATE_ON);
                        } catch (Exception e) {
                            Log.i("Connection", "System is not ready yet");
                        }
                    }
                    break;
                case ConnectionConstant.STATE_OFF:
                    if (!isPlatformAndroid) {
                        Log.i("Connection", "Wifi is off.");
                        connectionState = ConnectionConstant.STATE_OFF;
                        try {
                            connectionStateListener.setState(ConnectionConstant.STATE_OFF);
                        } catch (Exception e) {
                            Log.i("Connection", "System is not ready yet");
                        }
                    }
                    break;

                case ConnectionConstant.STATE_CONNECTED:
                    Log.i("Connection", "Connected to a device");
                    connectionState = ConnectionConstant.STATE_CONNECTED;
                    connectionStateListener.setState(ConnectionConstant.STATE_CONNECTED);
                    break;
                case ConnectionConstant.STATE_DISCONNECTED:
                    try {
                        // WakeLock.release throws when the lock is not held, as with a disconnect
                        // outside a transmission, so it is wrapped.
                        wakeLock.release();
                    } catch (Exception e) {
                        Log.i("Wake Lock", "Cannot release wake lock");
                    }
                    Log.i("Connection", "Disconnected from a device");
                    connectionState = ConnectionConstant.STATE_DISCONNECTED;
                    connectionStateListener.setState(ConnectionConstant.STATE_DISCONNECTED);
                    // After a disconnect the server is restarted only while the link is still on,
                    // so the phone can connect again.
                    if (isPlatformAndroid) {
                        try {
                            if (bluetoothController.isBluetoothEnabled()) {
                                bluetoothController.restartServer();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (wifiController.isHotspotEnabled()) {
                            wifiController.restartServer();
                        }
                    }
                    break;
                case ConnectionConstant.MESSAGE_READ:
                    // obj is the read buffer and arg1 the number of valid bytes in it.
                    byte[] dataReceived = (byte[]) msg.obj;
                    // The whole buffer becomes a string; the substring below keeps only the first
                    // length characters.
                    String dataHex = new String(dataReceived);
                    int length = msg.arg1;
                    // The first and last valid bytes frame each chunk: a header byte starts a new
                    // message, an end-stream byte ends it, and a chunk with neither is a middle
                    // part appended whole. length must be at least 1 for these reads.
                    int firstByte = dataReceived[0];
                    int lastByte = dataReceived[length - 1];
                    // offsetStart strips a header byte and offsetEnd the end marker from the text
                    // that is appended.
                    int offsetStart = 0, offsetEnd = 0;

                    //  Check message header
                    if (firstByte == ConnectionConstant.byteTimePulse) {
                        Log.i("Connection", "First byte: Time Pulse");
                        // Each header starts a new buffer, dropping any unfinished message.
                        msgBuilder = new StringBuilder();
                        //  Information needed
                        watchFirstPulse = new DateTime();
                        // watchFirstPulse, taken on arrival just above, anchors the clock sync;
                        // offsetStart stays 0 since this payload is never read.
                        isForTimePulse = true;
                    } else if (firstByte == ConnectionConstant.byteTimeData) {
                        Log.i("Connection", "First byte: Time Data");
                        msgBuilder = new StringBuilder();
                        offsetStart = 1;
                        isForTimeData = true;
                    } else if (firstByte == ConnectionConstant.byteFaceData) {
                        Log.i("Connection", "First byte: Face Data");
                        msgBuilder = new StringBuilder();
                        offsetStart = 1;
                        isForFaceData = true;
                    } else if (firstByte == ConnectionConstant.byteLauncherAPK) {
                        Log.i("Connection", "First byte: Launcher APK");
                        msgBuilder = new StringBuilder();
                        offsetStart = 1;
                        isForLauncherAPK = true;
                    } else if (firstByte == ConnectionConstant.byteStartTransmission) {
                        //  Transmission start: wake lock, respond with an empty packet
                        wakeLock.acquire(4 * 60 * 60 * 1000L /*4 hours*/);
                        // The reply asks the phone for the time pulse; returning here skips the
                        // framing, as this control byte carries no payload.
                        Log.i("Connection", "First byte: Transmission Start");
                        if (isPlatformAndroid) {
                            bluetoothController.sendEmptyPacket(ConnectionConstant.TIME_PULSE);
                        } else {
                            wifiController.sendEmptyPacket(ConnectionConstant.TIME_PULSE);
                        }
                        return false;
                    } else if (firstByte == ConnectionConstant.byteEndTransmission) {
                        Log.i("Connection", "First byte: Transmission End");
                        // End of transmission: the server restarts for the next phone connection
                        // and the wake lock is released.
                        if (isPlatformAndroid) {
                            bluetoothController.restartServer();
                        } else {
                            wifiController.restartServer();
                        }
                        wakeLock.release();
                        return false;
                    }

                    //  Last byte 3 marks the end of a message
                    if (lastByte == ConnectionConstant.byteEndStream) {
                        // Example: a 5-byte chunk of header, a, b, c and end marker gives
                        // substring(1, 4) = abc.
                        offsetEnd = 1;
                    }
                    dataHex = dataHex.substring(offsetStart, length - offsetEnd);
                    msgBuilder.append(dataHex);

                    //  Take action after reading message
                    if (lastByte == ConnectionConstant.byteEndStream) {
                        // A complete message is answered by its flag. Time pulse asks for time
                        // data; good time data asks for face data and bad time data for a new
                        // pulse; good face data syncs and then asks for the APK or ends; bad face
                        // data asks for the face data again.
                        if (isForTimePulse) {
                            Log.i("Connection", "Process Time Pulse");
                            if (isPlatformAndroid) {
                                bluetoothController.sendEmptyPacket(ConnectionConstant.TIME_DATA);
                            } else {
                                wifiController.sendEmptyPacket(ConnectionConstant.TIME_DATA);
                            }
                            Log.i("Connection", "Finish Time Pulse");
                            isForTimePulse = false;
                        } else if (isForTimeData) {
                            Log.i("Connection", "Process Time Data");
                            //  CheckSum
                            String content = msgBuilder.toString();
                            // The last 64 characters are the checksum and the rest is the body,
                            // e.g. 100 characters split into 36 of body and 64 of checksum; fewer
                            // than 64 characters make substring throw.
                            int contentLength = content.length();

                            String bodyHex = content.substring(0, contentLength - 64);
                            String checksum = content.substring(contentLength - 64, contentLength);
                            byte[] checksum_cal = ConnectionConstant.calculateCheckSum(bodyHex.getBytes());
                            // The received checksum is compared as text with the library's
                            // checksum of the body bytes.
                            if (checksum.equals(new String(checksum_cal))) {
                                errorCounter = 0;
                                //  Decode Ascii list of time as timestamp
                                String bodyAscii = ConnectionConstant.decodeMsg(bodyHex);
                                // The TypeToken gives Gson the generic list type, so the items
                                // come back as Strings.
                                timestamps = new Gson().fromJson(bodyAscii, new TypeToken<ArrayList<String>>() {
                                }.getType());
                                if (isPlatformAndroid) {
                                    bluetoothController.sendEmptyPacket(ConnectionConstant.FACE_DATA);
                                } else {
                                    wifiController.sendEmptyPacket(ConnectionConstant.FACE_DATA);
                                }
                            } else {
                                //  Checksum check fail
                                errorCounter++;
                                // A failed time checksum asks for a new time pulse, so the pulse
                                // and the time data are sent again together.
                                if (isPlatformAndroid) {
                                    bluetoothController.sendEmptyPacket(ConnectionConstant.TIME_PULSE);
                                } else {
                                    wifiController.sendEmptyPacket(ConnectionConstant.TIME_PULSE);
                                }
                            }
                            Log.i("Connection", "Finish Time Data");
                            isForTimeData = false;
                        } else if (isForFaceData) {
                            Log.i("Connection", "Process Face Data");
                            //  Get information
                            //  Part 1: The ASCII of JSON
                            //  Part 2: Checksum
                            String content = msgBuilder.toString();
                            int contentLength = content.length();

                            String bodyHex = content.substring(0, contentLength - 64);
                            String checksum = content.substring(contentLength - 64, contentLength);
                            byte[] checksum_cal = ConnectionConstant.calculateCheckSum(bodyHex.getBytes());
                            if (checksum.equals(new String(checksum_cal))) {
                                errorCounter = 0;
                                //  Decode Ascii list of detail as datapacket JSON
                                faceDataPacketJSON = ConnectionConstant.decodeMsg(bodyHex);

                                // updateWatchData sends the next request itself, so this branch
                                // sends no reply.
                                updateWatchData();
                            } else {
                                //  Check sum check fail
                                errorCounter++;
                                // A failed face checksum asks only for the face data again.
                                if (isPlatformAndroid) {
                                    bluetoothController.sendEmptyPacket(ConnectionConstant.FACE_DATA);
                                } else {
                                    wifiController.sendEmptyPacket(ConnectionConstant.FACE_DATA);
                                }
                            }
                            Log.i("Connection", "Finish Face Data");
                            isForFaceData = false;
                        } else if (isForLauncherAPK) {
                            Log.i("Connection", "Process Launcher APK");
                            // The APK text is written and hashed off the main thread; the task
                            // sends the end request and releases the wake lock after a successful
                            // write.
                            new BuildAPKTask(BaseActivity.this, latestChecksum).execute(msgBuilder.toString());
                        } else {
                            // A complete message with no flag set had no recognised header, so the
                            // exchange is abandoned and the server restarted.
                            Log.i("Connection-Error1", "Could not recognise first byte");

                            if (isPlatformAndroid) {
                                bluetoothController.restartServer();
                            } else {
                                wifiController.restartServer();
                            }
                            wakeLock.release();
                        }

                        // Checked after every complete message: the third consecutive checksum
                        // failure gives up on the transmission and clears the count.
                        if (errorCounter > 2) {
                            Log.i("Connection-Error2", "Could not pass integrity test");
                            //  The next transmission starts with a clean count
                            errorCounter = 0;
                            if (isPlatformAndroid) {
                                bluetoothController.restartServer();
                            } else {
                                wifiController.restartServer();
                            }
                            wakeLock.release();
                        }
                    }
                    break;
            }
            return false;
        }

        private void updateWatchData() {
            // Relies on the time data of the same transmission; timestamps that are null or hold
            // fewer than 3 items throw here.
            long phoneFirstPulse = DateTime.parse(timestamps.get(0)).getMillis();
            long phoneSecondPulse = DateTime.parse(timestamps.get(1)).getMillis();
            String phoneTimeZone = timestamps.get(2);

            //  Sync the watch clock with the phone
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Clock sync: the phone's first pulse time, plus half the gap to its second pulse,
            // plus the watch time elapsed since the watch received the first pulse, plus 1000 ms
            // on Android. Example: pulses 400 ms apart and 5000 ms elapsed on the watch give the
            // first pulse time + 200 + 5000 + 1000 ms.
            long delay = phoneSecondPulse - phoneFirstPulse;
            long now = DateTime.now().getMillis();
            int calibration = 0;
            if (isPlatformAndroid) {
                calibration = 1000;
            }
            am.setTime(phoneFirstPulse + (delay / 2) + now - watchFirstPulse.getMillis() + calibration);

            //  Timezone
            DateTimeZone dateTimeZone = DateTimeZone.forID((String) phoneTimeZone);
            // The zone is applied to Joda and to the system and stored, so setTimezone reapplies
            // it on the next start.
            DateTimeZone.setDefault(dateTimeZone);
            am.setTimeZone(phoneTimeZone);
            editor.putString("Timezone", phoneTimeZone);
            editor.commit();

            //  Update watch data, refresh all fragments
            BTDataPacket dataPacket = new Gson().fromJson(faceDataPacketJSON, BTDataPacket.class);
            // The raw JSON is stored rather than the parsed object, so getDataPacket parses the
            // same text.
            updateDataPacket(faceDataPacketJSON);
            updateEmitName(dataPacket.getEmitName());

            //  Compare Launcher Versions
            latestLauncherVersion = dataPacket.getLatestLauncherVersion();
            // A newer advertised launcher requests the APK and leaves postConnection to
            // BuildAPKTask; otherwise the end of transmission is requested and the views are
            // refreshed now.
            if (latestLauncherVersion > LauncherVersion) {
                latestChecksum = dataPacket.getLatestLauncherChecksum();
                if (isPlatformAndroid) {
                    bluetoothController.sendEmptyPacket(ConnectionConstant.LAUNCHER_APK);
                } else {
                    wifiController.sendEmptyPacket(ConnectionConstant.LAUNCHER_APK);
                }
            } else {
                //  Request for Turning off connection
                if (isPlatformAndroid) {
                    bluetoothController.sendEmptyPacket(ConnectionConstant.TRANSMISSION_END);
                } else {
                    wifiController.sendEmptyPacket(ConnectionConstant.TRANSMISSION_END);
                }
                postConnection();
            }
        }
    });

    /**
     * Static with a weak reference, so the running task does not hold the activity. It copies the
     * controllers and the platform when built, so it replies over the link that was active when
     * the APK message arrived.
     */
    private static class BuildAPKTask extends AsyncTask<String, Integer, String> {
        private String latestChecksum;
        private boolean isUsingBluetooth;
        private WeakReference<BaseActivity> activityReference;
        private BluetoothController bluetoothController;
        private WifiController wifiController;

        private BuildAPKTask(BaseActivity context, String latestChecksum) {
            this.activityReference = new WeakReference<>(context);
            // The reference is read right after creation, while the caller still holds the
            // activity.
            BaseActivity activity = activityReference.get();
            this.bluetoothController = activity.bluetoothController;
            this.wifiController = activity.wifiController;
            this.latestChecksum = latestChecksum;
            this.isUsingBluetooth = activity.isPlatformAndroid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            int len;
            int size = 0;
            byte[] buf = new byte[8192];
            BaseActivity activity = activityReference.get();
            String apkFile = "emitWatch.apk";
            String checksum = "";
            // The received text's bytes are read back in chunks of up to 8192 bytes.
            byte[] contentHex = strings[0].getBytes();

            //  The file is closed however the writing ends
            try (FileOutputStream outputStream = activity.openFileOutput(apkFile, Context.MODE_WORLD_READABLE)) {
                // Each chunk is decoded by the library, and the decoded bytes are both written to
                // the file and fed to SHA-256, so the digest covers exactly the written content.
                InputStream inputStream = new ByteArrayInputStream(contentHex);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                while ((len = inputStream.read(buf)) != -1) {
                    byte[] temp = new byte[len];
                    System.arraycopy(buf, 0, temp, 0, len);
                    byte[] data = ConnectionConstant.decodeMsg(temp);
                    outputStream.write(data);
                    digest.update(data);
                    size += len;
                }
                // The digest is encoded by the library and compared in onPostExecute with the face
                // data's checksum; if an exception is thrown first, checksum stays empty.
                checksum = new String(ConnectionConstant.encodeMsg(digest.digest()));
                Log.i("Launcher APK", "Successful created APK file.");
                Log.i("Launcher APK: receive", "" + contentHex.length);
                Log.i("Launcher APK: real size", "" + size);
                Log.i("Launcher APK: checksum", "" + checksum);
                outputStream.close();

                //  Request for connection termination
                if (isUsingBluetooth) {
                    bluetoothController.sendEmptyPacket(ConnectionConstant.TRANSMISSION_END);
                } else {
                    wifiController.sendEmptyPacket(ConnectionConstant.TRANSMISSION_END);
                }
                // Released only after a successful write; the catch branches below do not touch
                // the wake lock.
                activity.wakeLock.release();
            } catch (IOException e) {
                Log.i("File Error", "Could not write new APK file.", e);
            } catch (NoSuchAlgorithmException e) {
                Log.i("Checksum Error - APK", "Could not generate checksum.", e);
            } catch (Exception e) {
                Log.i("APK", "", e);
            }
            return checksum;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            BaseActivity activity = activityReference.get();
            // The views are refreshed whether or not the checksum matches.
            activity.postConnection();
            // Only a matching checksum launches the patcher package.
            if (s.equals(latestChecksum)) {
                updateLauncherAPK();
            }
        }

        private void updateLauncherAPK() {
            BaseActivity activity = activityReference.get();
            // getLaunchIntentForPackage returns null when that package is not installed, and then
            // nothing is launched.
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.selderen.emitwatchpatcher");
            if (launchIntent != null) {
                activity.startActivity(launchIntent);
            }
        }
    }

    //  Show views after successful connection
    private void postConnection() {
        // Runs after the last reply of a sync: closes both overlays, resets the faces, which
        // cancels face alarms, tells the top and bottom rows of the change and vibrates for 150
        // ms.
        hideNotificationOverlay();
        hidePreviewOverlay();
        changeSecondRowMode(MODE_FACE_RESET);
        onFirstRowUpdateListener.notifySystemChange();
        onThirdRowUpdateListener.notifySystemChange();
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(150);
    }

    /* First Row Interface    */
    public interface FirstRowInterface {
        void notifySystemChange();
    }

    //  Updates When System Change
    public void setOnFirstRowUpdateListener(FirstRowInterface listener) {
        // Single slot; postConnection calls it without a null check, so it must be set before a
        // sync completes.
        this.onFirstRowUpdateListener = listener;
    }

    /* Third Row Interface    */
    public interface ThirdRowInterface {
        void notifySystemChange();
    }

    //  Updates When System Change
    public void setOnThirdRowUpdateListener(ThirdRowInterface listener) {
        this.onThirdRowUpdateListener = listener;
    }


    /* Second Row Interface    */
    public interface SecondRowInterface {
        void resetFaceFragments();

        void changeViewPagerMode(int mode);

        boolean hasRunningTimer();

        /**
         * Returns the items of the given mode; the preview and the alarm receiver treat them as
         * EmitEvent or TimerObject.
         */
        ArrayList getModeContent(int mode);

        int getCurrentPage();

        void moveToPage(int position);

        void moveToPage(int position, boolean isForNotification);
    }

    //  Set SecondRowInterface
    public void setOnSecondRowUpdateListener(SecondRowInterface listener) {
        // Single slot; onResume's use is inside a catch, while the mode, preview and alarm paths
        // call it directly.
        this.onSecondRowUpdateListener = listener;
    }

    /**
     * A plain mode equal to the current one returns early without scrolling; reset modes always
     * pass, since viewPagerMode never holds them. A reset cancels every stored alarm of that kind
     * and starts a new empty list, and the listener receives the mode as passed, reset values
     * included.
     */
    @Override
    public void changeSecondRowMode(int mode) {
        //  Prevent repeated operation on the same mode
        if (mode == viewPagerMode) return;

        if (mode == MODE_FACE) {
            viewPagerMode = MODE_FACE;
        } else if (mode == MODE_FACE_RESET) {
            viewPagerMode = MODE_FACE;

            //  Stop all removed face
            for (PendingIntent pendingIntent : faceList) {
                stopAlarm(pendingIntent);
            }

            initiateFaceList();
        } else if (mode == MODE_TIMER) {
            viewPagerMode = MODE_TIMER;
        } else if (mode == MODE_TIMER_RESET) {
            viewPagerMode = MODE_TIMER;

            //  Stop all removed timers
            for (PendingIntent pendingIntent : timerList) {
                stopAlarm(pendingIntent);
            }

            initiateTimerList();
        }
        // The pager returns to the middle row before the listener changes the row's content.
        scrollToSecondRow();
        onSecondRowUpdateListener.changeViewPagerMode(mode);
    }

    public void resetFaceFragments() {
        onSecondRowUpdateListener.resetFaceFragments();
    }

    /* Timer Interface    */
    public interface SecondRowTimerInterface {
        void addTimer();

        void removeTimer(int position);

        void updateTimer(int position, TimerObject timer);

        void addProcedureAsTimers(Procedure procedure);
    }

    //  Set TimerInterface
    public void setOnTimerUpdateListener(SecondRowTimerInterface listener) {
        this.onTimerUpdateListener = listener;
    }

    @Override
    public void addTimer() {
        // Switches to timer mode, a no-op if already there, before delegating the new timer.
        changeSecondRowMode(MODE_TIMER);
        onTimerUpdateListener.addTimer();
    }

    /**
     * Cancels every stored timer alarm before the procedure's timers are added; timerList itself
     * is not replaced here.
     */
    @Override
    public void addProcedureAsTimers(Procedure procedure) {
        //  Stop all removed timers
        for (PendingIntent pendingIntent : timerList) {
            stopAlarm(pendingIntent);
        }

        onTimerUpdateListener.addProcedureAsTimers(procedure);
    }

    @Override
    public void removeTimer(int position, int timerID) {
        // Cancels this timer's alarm by its ID, then removes the item at position.
        stopAlarm_Timer(timerID);
        onTimerUpdateListener.removeTimer(position);
    }

    @Override
    public void removeAllTimers() {
        //  Reset the whole secondRow, cancelling the timers' alarms
        changeSecondRowMode(MODE_TIMER_RESET);
    }

    @Override
    public void updateTimer(int position, TimerObject timer) {
        onTimerUpdateListener.updateTimer(position, timer);
    }

    /* Manage top layer  */
    private void setupPreviewOverlay() {
        // Builds the preview list once with empty content; showPreviewOverlay reloads it each time
        // it opens.
        previewOverlay = findViewById(R.id.previewOverlay);
        previewRecyclerViewAdapter = new PreviewRecyclerViewAdapter(new ArrayList());

        CustomCurvedLayoutManager curvedChildLayoutManager =
                new CustomCurvedLayoutManager(getApplicationContext());

        WearableRecyclerView previewRecycleView;
        previewRecycleView = (WearableRecyclerView)
                findViewById(R.id.previewRecycleView);

        previewRecycleView.setLayoutManager(curvedChildLayoutManager);
        previewRecycleView.setAdapter(previewRecyclerViewAdapter);

        Button btn_showFaces = (Button) findViewById(R.id.btn_showFaces);
        Button btn_showTimers = (Button) findViewById(R.id.btn_showTimers);

        // Each button switches the mode and redraws the preview for it, leaving the overlay open.
        btn_showFaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSecondRowMode(MODE_FACE);
                showPreviewOverlay(MODE_FACE);
            }
        });
        btn_showTimers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSecondRowMode(MODE_TIMER);
                showPreviewOverlay(MODE_TIMER);
            }
        });
        // Hidden at start; previewOverlay is looked up before this call.
        hidePreviewOverlay();
    }

    /**
     * Highlights the given mode's button, reloads the list from the second row, shows the overlay
     * and scrolls back to the middle row; the second-row listener must be set.
     */
    private void showPreviewOverlay(int mode) {
        Button btn_showFaces = (Button) findViewById(R.id.btn_showFaces);
        Button btn_showTimers = (Button) findViewById(R.id.btn_showTimers);
        if (mode == MODE_FACE) {
            btn_showFaces.setBackgroundResource(R.color.colourShadowGrey);
            btn_showTimers.setBackgroundResource(R.color.colourBlack);

        } else if (mode == MODE_TIMER) {
            btn_showFaces.setBackgroundResource(R.color.colourBlack);
            btn_showTimers.setBackgroundResource(R.color.colourShadowGrey);
        }
        previewRecyclerViewAdapter.reloadContent(onSecondRowUpdateListener.getModeContent(mode));
        previewRecyclerViewAdapter.notifyDataSetChanged();
        previewOverlay.setVisibility(View.VISIBLE);
        scrollToSecondRow();
    }

    private void hidePreviewOverlay() {
        previewOverlay.setVisibility(View.GONE);
    }

    /**
     * Shows the second row's faces or timers as a curved list; tapping a row moves the second row
     * to that item and closes the preview.
     */
    private class PreviewRecyclerViewAdapter extends
            RecyclerView.Adapter<PreviewRecyclerViewAdapter.PreviewItem> {

        private ArrayList modeContents;
        /**
         * Timer status values as read from TimerObject.getStatus.
         */
        final int STATUS_PAUSED = 0;
        final int STATUS_RUNNING = 1;
        final int STATUS_ENDED = 2;

        private PreviewRecyclerViewAdapter(ArrayList modeContents) {
            this.reloadContent(modeContents);
        }

        private void reloadContent(ArrayList modeContents) {
            // A copy of the list, so later changes to the second row's list do not alter the rows
            // until the next reload.
            this.modeContents = new ArrayList(modeContents);
        }

        @Override
        public PreviewItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wearable_list_item, parent, false);
            return new PreviewItem(itemView);
        }

        @Override
        public void onBindViewHolder(final PreviewItem holder, int position) {
            int iconRes = 0;
            String title = "";

            //  Update Views; a recycled row may come bold from a running timer
            holder.title.setTypeface(null, Typeface.NORMAL);
            Object content = modeContents.get(position);
            // Rows are typed by instance; any other type keeps an empty title and icon 0.
            if (content instanceof TimerObject) {
                //  For Timer
                TimerObject timer = (TimerObject) content;
                title = timer.getTitle();
                int status = timer.getStatus();

                // Position 0 is the timer settings row whatever its status; running timers get a
                // bold italic title.
                if (position == 0) {
                    title = getString(R.string.timer_setting);
                    iconRes = R.drawable.ic_timer_setting;
                } else if (status == STATUS_PAUSED || status == STATUS_ENDED) {
                    iconRes = R.drawable.ic_timer_off_white;
                } else if (status == STATUS_RUNNING) {
                    iconRes = R.drawable.ic_timer_white;
                    holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD_ITALIC);
                }
            } else if (content instanceof EmitEvent) {
                EmitEvent event = (EmitEvent) content;
                title = event.getTitle();
                int faceType = event.getFaceType();
                // Position 0 of the faces always gets the day icon; face types not listed keep
                // icon 0.
                if (position == 0) {
                    iconRes = R.drawable.ic_day;
                } else if (faceType == EmitEvent.FACETYPE_PROGRESS) {
                    iconRes = R.drawable.ic_outline_progress;
                } else if (faceType == EmitEvent.FACETYPE_COUNTDOWN_START) {
                    iconRes = R.drawable.ic_countdown_to_start;
                } else if (faceType == EmitEvent.FACETYPE_COUNTDOWN_END) {
                    iconRes = R.drawable.ic_countdown_to_end;
                }
            }
            holder.icon.setBackgroundResource(iconRes);
            holder.title.setText(title);

            // Handle item clicks
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so the index is current even if
                    // rows moved after binding.
                    onSecondRowUpdateListener.moveToPage(holder.getAdapterPosition());
                    hidePreviewOverlay();
                }
            });
        }

        @Override
        public int getItemCount() {
            return modeContents.size();
        }

        private class PreviewItem extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView title;

            PreviewItem(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                title = (TextView) itemView.findViewById(R.id.title);
            }
        }
    }

    /*  Alarm Control (Receive from Alarms)  */
    private class OnAlarmFinishedReceiver extends BroadcastReceiver {

        /**
         * Handles the GetAlarmDetails broadcast: checks the extras, finds the alarm's item in its
         * mode's list, queues a notification and moves the second row to the item.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without extras is ignored.
            if (intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                // The -1 defaults mark missing extras, rejected just below; a faceType left at -1
                // is read by Notification as TYPE_TIMER.
                int mode = extras.getInt("Mode", -1);
                long alarmID = extras.getLong("AlarmID", -1);
                String title = extras.getString("Title", "(No Title)");
                int faceType = extras.getInt("FaceType", -1);
                int minutesInAdvance = extras.getInt("MinutesInAdvance", 0);
                Log.i("FaceAlarm", String.format(Locale.UK, "received %d", alarmID));

                if (mode < 0 || alarmID < 0) {
                    //  Wrong sets of details
                    return;
                }

                int contentIndex = -1;
                // Searches the list of the alarm's own mode, not the current one; an item removed
                // after its alarm was set is not found, and the alarm is then ignored.
                ArrayList contents = onSecondRowUpdateListener.getModeContent(mode);
                Object content;

                //  Search for the content with the alarmID
                for (int i = 0; i < contents.size(); i++) {
                    content = contents.get(i);
                    if (content instanceof EmitEvent) {
                        EmitEvent event = (EmitEvent) content;
                        if (event.getLocalEventID() == alarmID) {
                            contentIndex = i;
                            break;
                        }
                    } else if (content instanceof TimerObject) {
                        TimerObject timer = (TimerObject) content;
                        if (timer.getTimerID() == alarmID) {
                            contentIndex = i;
                            break;
                        }
                    }
                }

                if (contentIndex < 0) {
                    //  Didn't find it
                    return;
                }

                // The preview is hidden first so it does not cover the page being shown.
                boolean isForNotification = true;
                hidePreviewOverlay();

                Notification notification;
                // Faces use the three-argument constructor, so their timerID stays 0; timers pass
                // the alarm ID narrowed to int.
                if (mode == MODE_FACE) {
                    Log.i("FaceType-Received", Integer.toString(faceType));
                    notification = new Notification(faceType, title, minutesInAdvance);
                } else {
                    notification = new Notification((int) alarmID, faceType, title, minutesInAdvance);
                }
                notificationRecyclerViewAdapter.addNotification(notification);
                // Here the overlay opens only once more than one notification is queued, scrolled
                // to the newest; a single face notification may still open it below.
                int size = notificationRecyclerViewAdapter.getItemCount();
                if (size > 1) {
                    showNotificationOverlay();
                    notificationRecycleView.scrollToPosition(size - 1);
                }

                // Same mode: jump to the item. Face alarm in timer mode: switch only if no timer
                // is running, so a running timer stays on screen. Timer alarm in face mode: always
                // switch.
                if (viewPagerMode == mode) {
                    onSecondRowUpdateListener.moveToPage(contentIndex, isForNotification);
                } else if (mode == MODE_FACE) {
                    if (!onSecondRowUpdateListener.hasRunningTimer()) {
                        changeSecondRowMode(MODE_FACE);
                        onSecondRowUpdateListener.moveToPage(contentIndex, isForNotification);
                        showNotificationOverlay();
                    }
                } else {
                    changeSecondRowMode(MODE_TIMER);
                    onSecondRowUpdateListener.moveToPage(contentIndex, isForNotification);
                }

                scrollToSecondRow();

                //  Vibrate
                Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                // An 800 ms vibration for every alarm that reaches here, including a face alarm
                // that did not switch the row.
                v.vibrate(800);
            }
        }
    }

    private void registerOnAlarmFinishedReceiver() {
        // Listens for the custom GetAlarmDetails action.
        IntentFilter intentFilter = new IntentFilter("GetAlarmDetails");
        registerReceiver(onAlarmFinishedReceiver, intentFilter);
    }

    //  Initiate timerList if it was cleared
    private void initiateTimerList() {
        timerList = new ArrayList<>();
    }

    //  Initiate faceList if it was cleared
    public void initiateFaceList() {
        faceList = new ArrayList<>();
    }

    /* Timer notification */
    //  Stop Timer Alarm (stop when specific timer is reset)
    @Override
    public void stopAlarm_Timer(int timerID) {
        //  Stop the alarm
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        // Rebuilds a PendingIntent with the same request code and an intent for the same receiver;
        // PendingIntent matching ignores extras, so this cancels the alarm setAlarm set for this
        // timer ID.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, timerID, alarmIntent, 0);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

    //  Stop alarm by pending intent (stop when the whole timer list is reset)
    public void stopAlarm(PendingIntent pendingIntent) {
        //  Stop the alarm
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

    /**
     * Faces get one alarm per reminder plus one at the event time, timers one at their end time,
     * and each PendingIntent is added to faceList or timerList for later cancelling; objects of
     * any other type are ignored.
     */
    @Override
    public void setAlarm(Object object) {
        PendingIntent pendingIntent;
        AlarmManager manager;
        Intent alarmIntent;
        int requestCode;
        if (object instanceof EmitEvent) {
            EmitEvent event = (EmitEvent) object;
            ArrayList<Integer> extraReminder = event.getExtraReminders();
            // Appends 0 to the reminder list returned by the event, which adds the alarm at the
            // event time itself.
            extraReminder.add(0);
            for (int minutesInAdvance : extraReminder) {
                //  ID of the alarm
                long id = event.getLocalEventID();
                //  Read as a long, so a long id and reminder do not overflow the parse
                requestCode = (int) Long.parseLong(id + "000" + minutesInAdvance);

                //  Set the alarm
                alarmIntent = new Intent(this, AlarmReceiver.class);
                alarmIntent.putExtra("Mode", MODE_FACE);
                alarmIntent.putExtra("AlarmID", id);
                alarmIntent.putExtra("Title", event.getTitle());
                alarmIntent.putExtra("FaceType", event.getFaceType());
                Log.i("FaceType", Integer.toString(event.getFaceType()));
                alarmIntent.putExtra("MinutesInAdvance", minutesInAdvance);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same code, so setting an event again refreshes its title and type.
                pendingIntent = PendingIntent.getBroadcast(this, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                //  Set up when it should set alarm
                DateTimeZone eventTimezone = DateTimeZone.forID(event.getEventTimeZone());
                // The alarm time is the end, or the start for countdown-to-start faces.
                DateTime end = new DateTime(event.getDtEnd());
                //  Countdown to start fires on the start time
                if (event.getFaceType() == EmitEvent.FACETYPE_COUNTDOWN_START) {
                    end = new DateTime(event.getDtStart());
                }
                end.withZone(eventTimezone);
                long nowMillis = new DateTime().getMillis();
                // Example: an end at 18:00 with 30 minutes in advance fires at 17:30, and 0 fires
                // at 18:00.
                long reminderFireAt = end.getMillis() - (minutesInAdvance * 60 * 1000);

                //  Set the alarm if time has not exceeded
                if (nowMillis < reminderFireAt) {
                    manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP with setExact wakes the device at that exact wall-clock time.
                    manager.setExact(AlarmManager.RTC_WAKEUP, reminderFireAt, pendingIntent);
                    Log.i("FaceAlarm", String.format(Locale.UK, "set face reminder %d %d", id, minutesInAdvance));

                    //  Add the pendingIntent to faceList, to cancel when we are resetting (selecting new face)
                    faceList.add(pendingIntent);
                }
            }
        } else if (object instanceof TimerObject) {
            TimerObject timer = (TimerObject) object;
            //  ID of the alarm
            requestCode = timer.getTimerID();

            //  Set the alarm
            alarmIntent = new Intent(this, AlarmReceiver.class);
            // Mode and AlarmID are the extras the alarm receiver requires; the ID is widened to
            // long to match the face extras.
            alarmIntent.putExtra("Mode", MODE_TIMER);
            alarmIntent.putExtra("AlarmID", (long) timer.getTimerID());
            alarmIntent.putExtra("Title", timer.getTitle());
            //  A timer id comes again after a reset, so the extras are replaced
            pendingIntent = PendingIntent.getBroadcast(this, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Timer alarms are set even if their end has passed; AlarmManager then fires them at
            // once.
            manager.setExact(AlarmManager.RTC_WAKEUP, timer.getDtEnd(), pendingIntent);
            Log.i("FaceAlarm", String.format(Locale.UK, "set timer alarm %d", timer.getTimerID()));

            //  Add the pendingIntent to timerList, to cancel when we are resetting
            timerList.add(pendingIntent);
        }
    }

    @Override
    public void setAlarms(ArrayList objects) {
        for (Object object : objects) {
            setAlarm(object);
        }
    }

    /* Pedometer    */
    public interface PedometerInterface {
        void updateStepCounter(String stepCounter);
    }

    public void setOnPedometerUpdateListener(PedometerInterface listener) {
        this.onPedometerUpdateListener = listener;
    }

    @Override
    public String getPedometerSteps() {
        // Returned as text so it can be shown directly.
        return "" + stepCounter;
    }

    private void setupPedometer() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Starts disabled; if the pedometer listener is not set yet, the catch in
        // changePedometerState absorbs the update.
        changePedometerState(false);
        stepDetector = new StepDetector();
        // Each detected step increments stepCounter and pushes the new count to the pedometer
        // listener, which must be set by then.
        stepDetector.registerListener(new StepDetector.StepListener() {
            @Override
            public void step(long timeNs) {
                Log.i("Detected", Integer.toBinaryString(stepCounter));
                stepCounter++;
                onPedometerUpdateListener.updateStepCounter(Integer.toString(stepCounter));
            }
        });

        //  Set the new alarm to reset variable
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, ResetVariableReceiver.class);
        // Request code 0 and no flags, so setting up again reuses the same PendingIntent and the
        // repeating alarm is replaced rather than added twice.
        PendingIntent pendingIntent = PendingIntent.
                getBroadcast(this, 0, alarmIntent, 0);
        // Start of tomorrow in Joda's default zone, set earlier by setTimezone; at 15:00 on one
        // day it gives 00:00 of the next, and INTERVAL_DAY then repeats it every 24 hours.
        DateTime midnight = new DateTime().plusDays(1).withMillisOfDay(0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, midnight.getMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    @Override
    public boolean isPedometerActive() {
        return accelerometer != null;
    }

    @Override
    public void changePedometerState(boolean toState) {
        // true looks up the default accelerometer and registers for it; false unregisters it and
        // clears the field.
        if (toState) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The fastest sampling rate feeds StepDetector every sample the sensor delivers.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            try {
                onPedometerUpdateListener.updateStepCounter(Integer.toString(stepCounter));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Unregisters before the field is cleared; the display then shows Disabled.
            sensorManager.unregisterListener(this, accelerometer);
            accelerometer = null;
            try {
                onPedometerUpdateListener.updateStepCounter("Disabled");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerOnVariableResetReceiver() {
        IntentFilter intentFilter = new IntentFilter("ResetPedometer");
        registerReceiver(onVariableResetReceiver, intentFilter);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Passes the event timestamp and the x, y and z values to the step detector.
            stepDetector.updateAccel(event.timestamp, event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /*  Reset Variables (e.g. Pedometer) */
    private class OnVariableResetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("ResetPedometer", "Received");
            // The midnight alarm zeroes the count; stepCounter is held only in this field.
            stepCounter = 0;

            onPedometerUpdateListener.updateStepCounter(Integer.toString(stepCounter));
        }
    }

    /*  Notification Overlay    */
    private void setupNotificationOverlay() {
        notificationOverlay = findViewById(R.id.notificationOverlay);
        notificationRecyclerViewAdapter = new NotificationRecyclerViewAdapter();

        CustomCurvedLayoutManager curvedChildLayoutManager =
                new CustomCurvedLayoutManager(getApplicationContext());

        notificationRecycleView = (WearableRecyclerView)
                findViewById(R.id.notificationRecycleView);

        notificationRecycleView.setLayoutManager(curvedChildLayoutManager);
        notificationRecycleView.setAdapter(notificationRecyclerViewAdapter);

        Button btn_closeNotificationOverlay = (Button) findViewById(R.id.btn_closeNotificationOverlay);
        // Closing the overlay also clears every queued notification, so the next alarm starts a
        // new list.
        btn_closeNotificationOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNotificationOverlay();
                notificationRecyclerViewAdapter.resetAdapter();
            }
        });

        hideNotificationOverlay();
    }

    private void showNotificationOverlay() {
        notificationOverlay.setVisibility(View.VISIBLE);
        scrollToSecondRow();
    }

    private void hideNotificationOverlay() {
        notificationOverlay.setVisibility(View.GONE);
    }

    public class NotificationRecyclerViewAdapter extends
            RecyclerView.Adapter<NotificationRecyclerViewAdapter.NotificationItem> {

        /**
         * Alarm notifications shown in the overlay, oldest first.
         */
        ArrayList<Notification> notificationList = new ArrayList();

        private NotificationRecyclerViewAdapter() {
        }

        @Override
        public NotificationItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_list_item, parent, false);

            return new NotificationItem(itemView);
        }

        @Override
        public void onBindViewHolder(final NotificationItem holder, int position) {
            //  Update Views
            Notification notification = notificationList.get(position);

            holder.icon.setBackgroundResource(notification.getIconRes());
            holder.title.setText(notification.getTitle());
            holder.status.setText(notification.getStatus());

        }

        @Override
        public int getItemCount() {
            return notificationList.size();
        }

        /**
         * A timer notification, face type below zero, is dropped when one with the same timer ID
         * is already queued, so a timer shows once until the list is cleared; face notifications
         * are always added.
         */
        private void addNotification(Notification notification) {
            //  Prevent the timer will receive multiple alarm
            if (notification.getFaceType() < 0) {
                for (Notification n : notificationList) {
                    if (n.getFaceType() < 0 &&
                            n.getTimerID() == notification.getTimerID()) {
                        return;
                    }
                }
            }

            notificationList.add(notification);
            notifyDataSetChanged();
        }

        private void resetAdapter() {
            notificationList = new ArrayList<>();
            notifyDataSetChanged();
        }

        private class NotificationItem extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView title;
            TextView status;

            NotificationItem(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                title = (TextView) itemView.findViewById(R.id.title);
                status = (TextView) itemView.findViewById(R.id.status);
            }
        }
    }

    private class Notification {
        /**
         * TYPE_TIMER is the face type used for timers. The UNIT values double as minutes per unit,
         * 60 per hour and 1440 per day; UNIT_ENDED marks a zero lead time.
         */
        private static final int TYPE_TIMER = -1;
        private static final int UNIT_ENDED = 0;
        private static final int UNIT_MINUTES = 1;
        private static final int UNIT_HOURS = 60;
        private static final int UNIT_DAYS = 1440;

        private int timerID;
        private int faceType;
        private int iconRes;
        private String title;
        private String status;

        //  Constructor for timers
        private Notification(int timerID, int faceType, String faceTitle, int minuteInAdvance) {
            // Timer notifications reuse the face constructor for the icon and status, then add the
            // timer ID.
            this(faceType, faceTitle, minuteInAdvance);

            this.timerID = timerID;
        }

        //  Constructor for face
        private Notification(int faceType, String faceTitle, int minuteInAdvance) {
            this.title = faceTitle;
            this.faceType = faceType;

            //  Face types: 0 duration, 1 countdown to start, 2 countdown to end, 10 sleep, 11 waking
            if (faceType == TYPE_TIMER) {
                iconRes = R.drawable.ic_timer_off_white;
            } else if (faceType == EmitEvent.FACETYPE_COUNTDOWN_START) {
                iconRes = R.drawable.ic_countdown_to_start;
            } else if (faceType == EmitEvent.FACETYPE_COUNTDOWN_END) {
                iconRes = R.drawable.ic_countdown_to_end;
            } else if (faceType == EmitEvent.FACETYPE_PROGRESS) {
                iconRes = R.drawable.ic_outline_progress;
            } else if (faceType == 11) {
                iconRes = R.drawable.ic_sun;
            } else if (faceType == 10) {
                iconRes = R.drawable.ic_moon;
            }

            //  Analyzing time
            int interval = 0;
            // Picks the largest whole unit: 2880 minutes gives 2 days, 120 gives 2 hours, and 90
            // stays 90 minutes since it is not a multiple of 60.
            int unit = 0;

            //  ended
            if (minuteInAdvance == 0) {
                interval = minuteInAdvance;
                unit = UNIT_ENDED;
                //  days only
            } else if ((minuteInAdvance % UNIT_DAYS) == 0) {
                interval = minuteInAdvance / UNIT_DAYS;
                unit = UNIT_DAYS;
                //  hours only
            } else if ((minuteInAdvance % UNIT_HOURS) == 0) {
                interval = minuteInAdvance / UNIT_HOURS;
                unit = UNIT_HOURS;
                //  minutes only
            } else {
                interval = minuteInAdvance;
                unit = UNIT_MINUTES;
            }

            StringBuilder builder = new StringBuilder();
            // The wording treats TYPE_TIMER and types 2, 0 and 10 as ends and types 1 and 11 as
            // starts; any other type gets no prefix, only the interval.
            if (faceType == TYPE_TIMER || faceType == 2 ||
                    faceType == 0 || faceType == 10) {
                if (minuteInAdvance == 0) {
                    builder.append(getString(R.string.ended));
                } else {
                    builder.append(getString(R.string.ends_in));
                }
            } else if (faceType == 1 ||
                    faceType == 11) {
                if (minuteInAdvance == 0) {
                    builder.append(getString(R.string.started));
                } else {
                    builder.append(getString(R.string.starts_in));
                }
            }

            // The plural text for the interval is appended in lower case; a zero lead time adds
            // nothing after ended or started.
            if (unit != UNIT_ENDED) {
                if (unit == UNIT_MINUTES) {
                    builder.append(getResources().getQuantityString(R.plurals.minutes, interval, interval).toLowerCase());
                } else if (unit == UNIT_HOURS) {
                    builder.append(getResources().getQuantityString(R.plurals.hours, interval, interval).toLowerCase());
                } else {
                    builder.append(getResources().getQuantityString(R.plurals.days, interval, interval).toLowerCase());
                }
            }

            status = builder.toString();
        }

        private int getTimerID() {
            return timerID;
        }

        private int getFaceType() {
            return faceType;
        }

        private int getIconRes() {
            return iconRes;
        }

        private String getTitle() {
            return title;
        }

        private String getStatus() {
            return status;
        }
    }

    /*  Power Off Overlay   */
    private void setupPowerOffOverlay() {
        powerOverlay = findViewById(R.id.powerOverlay);
        // This button sends the system shutdown request with confirmation off; the other button
        // only hides the overlay.
        Button btn_power_off = (Button) findViewById(R.id.btn_power_off);
        btn_power_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
                intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        Button btn_no_power_off = (Button) findViewById(R.id.btn_no_power_off);
        btn_no_power_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePowerOffOverlay();
            }
        });

        hidePowerOffOverlay();
    }

    @Override
    public void showPowerOffOverlay() {
        powerOverlay.setVisibility(View.VISIBLE);
    }

    private void hidePowerOffOverlay() {
        powerOverlay.setVisibility(View.GONE);
    }

    /*  Relaunch Overlay   */
    private void setupRelaunchOverlay() {
        relaunchOverlay = findViewById(R.id.relaunchOverlay);
        hideRelaunchOverlay();
    }

    public void showRelaunchOverlay() {
        TextView tv_switch_platform = (TextView) findViewById(R.id.tv_switch_platform);

        // Reads the value updateCurrentPlatform has just stored, so the text names the platform
        // being switched to.
        if (pref.getBoolean("isPlatformAndroid", true)) {
            tv_switch_platform.setText(getString(R.string.switch_to_android));
        } else {
            tv_switch_platform.setText(getString(R.string.switch_to_ios));
        }
        relaunchOverlay.setVisibility(View.VISIBLE);
    }

    private void hideRelaunchOverlay() {
        relaunchOverlay.setVisibility(View.GONE);
    }

    /*  Broadcast Manager   */
    private class WakefulnessBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The volume service runs only while the screen is off; onDestroy also stops it.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                //  Starting the volume service
                startService(volumeService);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                //  Termination of the volume service
                stopService(volumeService);
            }
        }
    }

    /*  Scroll Behaviour    */
    private class VerticalFragmentPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Three fixed rows, created once with the adapter; the same fragment objects are returned
         * for their positions.
         */
        ArrayList<Fragment> verticalFragments;

        private VerticalFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            setup();
        }

        private void setup() {
            //  Create Fragment
            this.verticalFragments = new ArrayList<>();
            this.verticalFragments.add(TopContainer.newInstance());
            this.verticalFragments.add(MiddleContainer.newInstance());
            this.verticalFragments.add(BottomContainer.newInstance());
        }

        @Override
        public int getCount() {
            return verticalFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return verticalFragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every item as changed on notifyDataSetChanged
            // and rebuild it.
            return POSITION_NONE;
        }
    }

    private void scrollToSecondRow() {
        // Scrolls by one pager height, which is where the middle of the three rows sits.
        verticalViewPager.smoothScrollTo(0, verticalViewPager.getHeight(), 800);
    }
}

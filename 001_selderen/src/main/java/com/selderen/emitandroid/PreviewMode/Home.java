/*
 * Shows the preview home screen: a swipeable pager of watch faces and a Bluetooth status bar that
 * drives data exchange with a paired watch. When the view is created, the host supplies the daily
 * cycle followed by the sorted face entries, and that list feeds the pager and the edit, delete
 * and notification buttons. A BluetoothController reports connection events through the handler.
 * The handler reads request header bytes from the watch, answers each request when its
 * end-of-stream byte arrives, and streams the bundled launcher package in a background task. Two
 * broadcast receivers are registered while the view is being set up and unregistered on detach:
 * one keeps the status controls in step with the adapter state, and one refreshes the "last sync"
 * text once a minute.
 */
package com.selderen.emitandroid.PreviewMode;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.BluetoothController;
import com.selderen.emitlibrary.ConnectionConstant;
import com.selderen.emitlibrary.CustomHelper.IndexSorter;
import com.selderen.emitlibrary.CustomObjects.BTDataPacket;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

/**
 * The host activity must implement FragmentInterface, which onAttach enforces. onViewCreated then
 * builds every control and both receivers, and onDetach releases the receivers and stops Bluetooth
 * work.
 */
public class Home extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach. The button listeners, the receivers and the handler
     * all call through it, so they assume the fragment is attached.
     */
    private FragmentInterface mListener;
    private DateTimeChangeReceiver dateTimeChangeReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Created in onViewCreated with the handler below. The handler receives its connection-state
     * and read messages.
     */
    private BluetoothController bluetoothController;

    /**
     * Page to select when the pager is built. It is read from the arguments in onCreate and
     * defaults to the first page, the daily cycle.
     */
    private int requestPageIndex = 0;
    /**
     * False only for instances made by noBTInstance. onViewCreated then leaves the adapter off
     * even when a watch is recorded and permission is held.
     */
    private boolean enableBTOnLoad = true;
    /**
     * Sent unchanged in every face-data packet built by the handler's constructFaceData.
     */
    final long LatestLauncherVersion = 11;
    /**
     * Converted to upper case once, then placed in every face-data packet next to the version
     * above.
     */
    final String LatestLauncherChecksum = "cfa421c5ce78a09fb923226cd80c6b2841c78dc530f99cda95027a35ba099599".toUpperCase();

    public static Home newInstance() {
        return new Home();
    }

    /**
     * Opens Home without turning Bluetooth on automatically. The status controls are still set up,
     * so the user can turn it on from the status button.
     */
    public static Home noBTInstance() {
        Home fragment = new Home();
        Bundle args = new Bundle();
        args.putBoolean("enableBTOnLoad", false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The index counts the daily cycle as page 0 and the add-face slide as the last page. For
     * example, with two saved faces, index 3 selects the add-face slide.
     */
    public static Home newInstance(int requestPageIndex) {
        Home fragment = new Home();
        Bundle args = new Bundle();
        args.putInt("requestPageIndex", requestPageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, both fields keep their defaults: page 0 and Bluetooth enabled on
        // load.
        if (this.getArguments() != null) {
            this.requestPageIndex = this.getArguments().getInt("requestPageIndex", 0);
            this.enableBTOnLoad = this.getArguments().getBoolean("enableBTOnLoad", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.preview_home, container, false);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // View pager & scroll buttons
        ArrayList<EmitEvent> faceList = new ArrayList<EmitEvent>();
        // The daily cycle must stay at index 0. The pager adapter, the notification button and the
        // delete button all treat position 0 as the daily cycle and use the position directly as a
        // list index.
        faceList.add(mListener.loadDailyCycle());
        faceList.addAll(mListener.loadSortedFaceEntry());
        setupViewPager(view, faceList);
        setupNotificationButton(view);
        setupScrollButtons(view);

        // Add, edit and delete face buttons
        setupAddFaceButton(view);
        // The edit and delete buttons share this same list object with the adapter, so a pager
        // position maps to the same entry in all three.
        setupEditFaceButton(view, faceList);
        setupDeleteFaceButton(view, faceList);

        // Bluetooth Controller
        this.bluetoothController = new BluetoothController(this.getContext(), this.handler);

        // Bluetooth State receiver
        TextView tv_bluetooth_not_supported = (TextView) view.findViewById(R.id.tv_bluetooth_not_supported);
        // The receiver is only created when an adapter exists. Its constructor also sets which
        // status control is shown at start.
        if (this.bluetoothController.isBluetoothSupported()) {
            tv_bluetooth_not_supported.setVisibility(View.INVISIBLE);
            this.bluetoothStateReceiver = new BluetoothStateReceiver(this.bluetoothController, view);
            registerBluetoothStateReceiver();

            // isEmitFound is false when the host has no recorded watch address. Bluetooth is
            // therefore switched on here only when all three conditions hold.
            if (this.bluetoothController.isLocationPermissionGranted() && this.bluetoothStateReceiver.isEmitFound && this.enableBTOnLoad) {
                this.bluetoothController.enableBluetooth();
            }
        } else {
            tv_bluetooth_not_supported.setVisibility(View.VISIBLE);
        }

        // Setup last sync text
        updateLastSyncText();
        registerDateTimeReceiver();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here makes a host that lacks the interface fail at attach time, not later at
        // the first callback.
        if (context instanceof FragmentInterface) {
            mListener = (FragmentInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // The Bluetooth receiver is null when the device has no adapter, so it is only
        // unregistered when it was registered.
        if (this.bluetoothStateReceiver != null) {
            getContext().unregisterReceiver(this.bluetoothStateReceiver);
        }
        if (this.dateTimeChangeReceiver != null) {
            getContext().unregisterReceiver(this.dateTimeChangeReceiver);
        }

        // Turns the adapter off, stops the controller's threads and stops any discovery when the
        // screen goes away, whatever the connection state.
        this.bluetoothController.disableBluetooth();
        this.bluetoothController.stopAllThread();
        this.bluetoothController.stopDiscovery();
    }

    /**
     * Builds the pager and keeps the "<" and ">" buttons matched to the page: the left button is
     * hidden on page 0 and the right button on the add-face slide.
     */
    private void setupViewPager(View view, ArrayList<EmitEvent> faceEntries) {
        // Set the view pager adapter with 1 extra slide for the add face option
        ViewPager vpPreview = (ViewPager) view.findViewById(R.id.vpPreview);
        // The adapter adds one slide after the entries for adding a face, so its count is
        // faceEntries.size() + 1.
        // The pages belong to Home, so their timers and views go with it.
        final FacePagerAdapter adapter = new FacePagerAdapter(getChildFragmentManager(), faceEntries);
        vpPreview.setAdapter(adapter);
        // The page count, captured once. The listener compares against it to detect the last page,
        // the add-face slide.
        final int containerSize = adapter.size;

        final Button btn_scroll_left = (Button) view.findViewById(R.id.btn_scroll_left);
        final Button btn_scroll_right = (Button) view.findViewById(R.id.btn_scroll_right);
        vpPreview.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Example with two faces: there are four pages. Page 0 hides "<", page 3 hides
                // ">", and pages 1 and 2 show both.
                if (position == 0) {
                    btn_scroll_left.setVisibility(View.GONE);
                    btn_scroll_right.setVisibility(View.VISIBLE);
                } else if (position == containerSize - 1) {
                    btn_scroll_left.setVisibility(View.VISIBLE);
                    btn_scroll_right.setVisibility(View.GONE);
                } else {
                    btn_scroll_left.setVisibility(View.VISIBLE);
                    btn_scroll_right.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Configure page requested
        if (this.requestPageIndex <= faceEntries.size()) {
            vpPreview.setCurrentItem(this.requestPageIndex);
        }
        // These branches cover only the edge pages. A middle page keeps the button visibility the
        // layout sets. An index larger than the entry count leaves the pager on page 0 without
        // changing any button.
        if (this.requestPageIndex == 0) {
            btn_scroll_left.setVisibility(View.GONE);
            btn_scroll_right.setVisibility(View.VISIBLE);
        } else if (this.requestPageIndex == faceEntries.size()) {
            btn_scroll_left.setVisibility(View.VISIBLE);
            btn_scroll_right.setVisibility(View.GONE);
        }
    }

    /* For the "Notifications" button */
    private void setupNotificationButton(final View parentView) {
        Button btn_notifications = (Button) parentView.findViewById(R.id.btn_notifications);
        btn_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is read back from the pager on each click, so it reflects the pages
                // currently shown.
                ViewPager vpPreview = (ViewPager) parentView.findViewById(R.id.vpPreview);
                FacePagerAdapter pagerAdapter = (FacePagerAdapter) vpPreview.getAdapter();
                int containerSize = pagerAdapter.getCount();
                int position = vpPreview.getCurrentItem();

                // The add-face slide has no event behind it. Any other position, the daily cycle
                // included, indexes straight into the adapter's event list.
                if (position == containerSize - 1) {
                    Toast.makeText(getContext(), "Not applicable to this page", Toast.LENGTH_SHORT).show();
                    return;
                }
                int faceIndex = position;

                EmitEvent event = pagerAdapter.events.get(faceIndex);
                // The list is copied so the event's own reminders are not changed. Adding 0 puts
                // in the reminder at the moment the countdown ends.
                ArrayList<Integer> reminders = new ArrayList<>(event.getExtraReminders());
                reminders.add(0);

                // The sorter works on an array and returns an index order. The loop below rebuilds
                // the reminders in that order.
                Integer[] reminderArr = reminders.toArray(new Integer[reminders.size()]);
                IndexSorter<Integer> sorter = new IndexSorter<>(reminderArr);
                sorter.sort();
                ArrayList<Integer> reminderList = new ArrayList<>();
                for (Integer index : sorter.getIndexes()) {
                    reminderList.add(reminders.get(index));
                }

                ScrollView scrollView = new ScrollView(getContext());
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                );

                LinearLayout reminderLayout = new LinearLayout(getContext());
                reminderLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                );
                reminderLayout.setOrientation(LinearLayout.VERTICAL);
                reminderLayout.setVerticalScrollBarEnabled(true);

                for (int reminder : reminderList) {
                    StringBuilder sb = new StringBuilder();
                    // Reminders are counted in minutes, and the largest whole unit is used. For
                    // example, 2880 shows as 2 days, 120 as 2 hours, and 90 as 90 minutes because
                    // it is neither a whole day nor a whole hour.
                    if (reminder == 0) {
                        sb.append("when countdown ends");
                    } else if (reminder % 1440 == 0) {
                        int time = reminder/1440;
                        sb.append(getResources().getQuantityString(R.plurals.days, time, time).toLowerCase());
                        sb.append(getString(R.string.in_advance));
                    } else if (reminder % 60 == 0) {
                        int time = reminder/60;
                        sb.append(getResources().getQuantityString(R.plurals.hours, time, time).toLowerCase());
                        sb.append(getString(R.string.in_advance));
                    } else {
                        sb.append(getResources().getQuantityString(R.plurals.minutes, reminder, reminder).toLowerCase());
                        sb.append(getString(R.string.in_advance));
                    }

                    // One inflated row per reminder, stacked in the vertical layout. The scroll
                    // view lets long lists stay reachable.
                    View fragment_notification = getLayoutInflater().inflate(R.layout.dialog_notifications, null);
                    TextView tv_reminder = (TextView) fragment_notification.findViewById(R.id.reminder);
                    tv_reminder.setText(sb.toString());
                    reminderLayout.addView(fragment_notification);
                }
                scrollView.addView(reminderLayout);

                String dialogTitle = "Reminder: " + event.getTitle();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                // Not cancelable, so the dialog closes only through the OK button.
                builder.setCancelable(false);
                builder.setTitle(dialogTitle);
                builder.setView(scrollView);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                  }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The window size can only be set after show(). The dialog is widened to 95% of
                // the screen width, for example 1026 px on a 1080 px display.
                int width = (int) (displayMetrics.widthPixels * 0.95f);

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
                layoutParams.width = width;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                alertDialog.getWindow().setAttributes(layoutParams);
            }
        });
    }


    /* For the "<" and ">" buttons to navigate between view pages */
    private void setupScrollButtons(View view) {
        final Button btn_scroll_left = (Button) view.findViewById(R.id.btn_scroll_left);
        final Button btn_scroll_right = (Button) view.findViewById(R.id.btn_scroll_right);
        final ViewPager vpPreview = (ViewPager) view.findViewById(R.id.vpPreview);
        btn_scroll_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = vpPreview.getCurrentItem();
                // The "<" button is hidden on page 0, which keeps it from being pressed on the
                // first page.
                vpPreview.setCurrentItem(currentItem-1, true);
            }
        });
        btn_scroll_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = vpPreview.getCurrentItem();
                vpPreview.setCurrentItem(currentItem+1, true);
            }
        });
    }

    private void setupAddFaceButton(View view) {
        final Button btn_add_face = (Button) view.findViewById(R.id.btn_add_face);
        btn_add_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a face is left to the host. This fragment does not change its list here.
                mListener.toAddFace();
            }
        });
    }

    private void setupEditFaceButton(View view, final ArrayList<EmitEvent> faceList) {
        final ViewPager vpPreview = (ViewPager) view.findViewById(R.id.vpPreview);
        Button btn_edit_face = (Button) view.findViewById(R.id.btn_edit_face);
        btn_edit_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable edit when on the Add Face page
                int selectedPos = vpPreview.getCurrentItem();
                // Position 0, the daily cycle, passes this check and can be edited. Only the
                // add-face slide, at index faceList.size(), is refused.
                if (selectedPos < faceList.size()) {
                    EmitEvent event = faceList.get(selectedPos);
                    mListener.toEditFace(event);
                } else {
                    Toast.makeText(getContext(), getString(R.string.face_not_editable), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupDeleteFaceButton(final View view, final ArrayList<EmitEvent> faceList) {
        final ViewPager vpPreview = (ViewPager) view.findViewById(R.id.vpPreview);
        Button btn_delete_face = (Button) view.findViewById(R.id.btn_delete_face);
        btn_delete_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int selectedPos = vpPreview.getCurrentItem();
                // Neither the daily cycle nor the add-face slide can be removed. Every page in
                // between is a saved face.
                if (selectedPos == 0 || selectedPos == faceList.size()) {
                    Toast.makeText(getContext(), getString(R.string.face_not_deletable), Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                    builder.setCancelable(true);
                    builder.setMessage(getString(R.string.dialog_confirm_remove_face));
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // The entry is not deleted. A copy with status REMOVED is passed to
                            // the host as an edit. Only face type, title, time zone, start, end,
                            // duration and recurrence rule are carried over.
                            EmitEvent oldEntry = faceList.get(selectedPos);
                            EmitEvent newEntry = new EmitEvent();
                            newEntry.setFaceType(oldEntry.getFaceType());
                            newEntry.setTitle(oldEntry.getTitle());
                            newEntry.setEventTimeZone(oldEntry.getEventTimeZone());
                            newEntry.setDtStart(oldEntry.getDtStart());
                            newEntry.setDtEnd(oldEntry.getDtEnd());
                            newEntry.setDuration(oldEntry.getDuration());
                            newEntry.setRRule(oldEntry.getRRule());
                            newEntry.setEventStatus(EmitEvent.STATUS_REMOVED);

                            // The host first stores the replacement and is then asked to show Home
                            // on the page before the removed one. For example, removing page 2
                            // reopens the screen on page 1.
                            mListener.editFaceEntry(oldEntry, newEntry);
                            mListener.toHome(selectedPos - 1);
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = (int) (displayMetrics.widthPixels * 0.95f);

                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
                    layoutParams.width = width;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    alertDialog.getWindow().setAttributes(layoutParams);
                }
            }
        });
    }

    /**
     * Page 0 is built from events[0] as the daily cycle. Pages 1 to size-2 show the matching event
     * as a progress or countdown face. The last page is the add-face slide, which has no event.
     */
    private class FacePagerAdapter extends FragmentStatePagerAdapter {
        private int size;
        private ArrayList<EmitEvent> events;

        private FacePagerAdapter(FragmentManager fm, ArrayList<EmitEvent> entries) {
            super(fm);
            this.events = entries;
            // One more page than there are entries. For example, a daily cycle plus two faces
            // gives four pages.
            size = this.events.size() + 1; // include AddPage slide
        }

        @Override
        public int getCount() { return size; }

        @Override
        public Fragment getItem(int pageNumber) {
            if (pageNumber == 0) {
                return DailyCycle.newInstance(events.get(pageNumber));
            } else if (pageNumber == this.size - 1) {
                return AddPage.newInstance();
            } else {
                EmitEvent event = events.get(pageNumber);
                // Only FACETYPE_PROGRESS gets a progress face. Every other face type falls through
                // to a countdown.
                if (event.getFaceType() == EmitEvent.FACETYPE_PROGRESS) {
                    return Progress.newInstance(event);
                } else {
                    return Countdown.newInstance(event);
                }
            }
        }

        /**
         * Returning POSITION_NONE makes the pager treat every page as changed, so pages are
         * rebuilt whenever the adapter reports a data change.
         */
        @Override
        public int getItemPosition(Object object) { return POSITION_NONE; }
    }

    /**
     * Formats the time since the last sync, using only its largest nonzero unit, and shows it
     * underlined on the Bluetooth-off button. It reads getView(), so it needs the view to exist.
     */
    private void updateLastSyncText() {
        long lastSync = this.mListener.getLastSync();
        StringBuilder lastSyncString = new StringBuilder();

        lastSyncString.append(getString(R.string.bluetooth_state_off));

        // A stored sync time of 0 means no sync has ever happened. The closing text is appended
        // only in the else branch.
        if (lastSync == 0) {
            lastSyncString.append(getString(R.string.never));
        } else {
            long now = new DateTime().getMillis();
            Period lastSyncPeriod = new Period(lastSync, now);
            int years = lastSyncPeriod.getYears();
            int months = lastSyncPeriod.getMonths();
            // Period splits long spans into weeks and days, so weeks are folded back in. For
            // example, 10 days comes back as 1 week and 3 days, and 3 + 7 × 1 gives 10.
            int days = lastSyncPeriod.getDays() + (7 * lastSyncPeriod.getWeeks());
            int hours = lastSyncPeriod.getHours();
            int minutes = lastSyncPeriod.getMinutes();
            
            // Only the first nonzero unit from years down to minutes is shown. Under a minute, the
            // "moment" text is used.
            if (years > 0) {
                lastSyncString.append(getResources().getQuantityString(R.plurals.years, years, years).toLowerCase());
            } else if (months > 0) {
                lastSyncString.append(getResources().getQuantityString(R.plurals.months, months, months).toLowerCase());
            } else if (days > 0) {
                lastSyncString.append(getResources().getQuantityString(R.plurals.days, days, days).toLowerCase());
            } else if (hours > 0) {
                lastSyncString.append(getResources().getQuantityString(R.plurals.hours, hours, hours).toLowerCase());
            } else if (minutes > 0) {
                lastSyncString.append(getResources().getQuantityString(R.plurals.minutes, minutes, minutes).toLowerCase());
            } else {
                lastSyncString.append(getString(R.string.moment));
            }
        
            lastSyncString.append(getString(R.string.bluetooth_state_off_end));
        }
        String viewText = lastSyncString.toString();
        
        SpannableString content = new SpannableString(viewText);
        // The span covers the whole text, so the full label is underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        Button btn_bluetooth_off = (Button) getView().findViewById(R.id.btn_bluetooth_off);
        btn_bluetooth_off.setText(content);
    }

    private void registerDateTimeReceiver() {
        // The system sends ACTION_TIME_TICK each minute, which keeps the relative sync text
        // current while the screen is open.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        this.dateTimeChangeReceiver = new DateTimeChangeReceiver();
        getContext().registerReceiver(this.dateTimeChangeReceiver, intentFilter);
    }

    private class DateTimeChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            updateLastSyncText();
        }
    }

    public void grantLocationPermission() {
        // Runtime permission requests exist only from API 23. The answer comes back in
        // onRequestPermissionsResult with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, BluetoothController.REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case BluetoothController.REQUEST_LOCATION_PERMISSION:
                // The request code matches grantLocationPermission. If the request is cancelled,
                // the result arrays are empty.
                if (grantResults.length == 0) return;
                // With permission granted but no recorded watch, the user is pointed to the
                // search-device button and no connection is tried.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!this.bluetoothStateReceiver.isEmitFound) {
                        bluetoothStateReceiver.changeControlVisibilities(new int[] { R.id.btn_no_emit_record });
                        return;
                    }
                    // As when Home opens with the permission: the client needs the watch, and an
                    // adapter that is already on sends no state change.
                    this.bluetoothController.setEmitWatch(mListener.getEmitMAC());
                    if (this.bluetoothController.isBluetoothEnabled()) {
                        bluetoothStateReceiver.changeControlVisibilities(new int[] { R.id.btn_bluetooth_on, R.id.pb_bluetooth_on });
                        this.bluetoothController.restartClient();
                    } else {
                        this.bluetoothController.enableBluetooth();
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getContext(), getString(R.string.bluetooth_location_denied), Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    private void registerBluetoothStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(this.bluetoothStateReceiver, intentFilter);
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        private View parentView;
        private BluetoothController bluetoothController;
        private ArrayList<Integer> bluetoothViewIDs;
        private AnimationDrawable animation_turning_on;
        private AnimationDrawable animation_turning_off;
        public boolean isEmitFound = true;

        /**
         * Caches the controls and animations first, then picks the starting status control.
         * Missing permission wins over a missing watch record, and a recorded watch starts a
         * client at once if the adapter is already on.
         */
        public BluetoothStateReceiver(BluetoothController bluetoothController, View view) {
            this.bluetoothController = bluetoothController;
            this.parentView = view;
            setupIDArray();
            setupButtons();
            setupAnimationDrawables();

            String emitMAC = mListener.getEmitMAC();
            // Set before the permission check, so the flag is right even when the constructor
            // returns early. onViewCreated and onReceive read it.
            if (emitMAC.isEmpty()) {
                this.isEmitFound = false;
            }
            if (!this.bluetoothController.isLocationPermissionGranted()) {
                changeControlVisibilities(new int[] { R.id.btn_bluetooth_no_permission });
                return;
            }
            if (emitMAC.isEmpty()) {
                changeControlVisibilities(new int[] { R.id.btn_no_emit_record });
                return;
            }
            // The client needs the watch address before restartClient is called.
            this.bluetoothController.setEmitWatch(emitMAC);
            if (bluetoothController.isBluetoothEnabled()) {
                changeControlVisibilities(new int[] { R.id.btn_bluetooth_on, R.id.pb_bluetooth_on });
                bluetoothController.restartClient();
            } else {
                changeControlVisibilities(new int[] { R.id.btn_bluetooth_off });
            }
        }

        private void setupButtons() {
            Button btn_no_emit_record = (Button) this.parentView.findViewById(R.id.btn_no_emit_record);
            Button btn_bluetooth_on = (Button) this.parentView.findViewById(R.id.btn_bluetooth_on);
            Button btn_bluetooth_off = (Button) this.parentView.findViewById(R.id.btn_bluetooth_off);
            Button btn_bluetooth_connected = (Button) this.parentView.findViewById(R.id.btn_bluetooth_connected);
            Button btn_bluetooth_no_permission = (Button) this.parentView.findViewById(R.id.btn_bluetooth_no_permission);

            btn_no_emit_record.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mListener.toSearchDevice();
                }
            });

            // Both the "on" and the "connected" buttons turn the adapter off. The resulting state
            // broadcast then updates the controls.
            btn_bluetooth_on.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bluetoothController.disableBluetooth();
                }
            });

            // Turning the adapter on does not change the controls here. The STATE_TURNING_ON and
            // STATE_ON broadcasts handled in onReceive do that.
            btn_bluetooth_off.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bluetoothController.enableBluetooth();
                }
            });

            btn_bluetooth_connected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bluetoothController.disableBluetooth();
                }
            });

            btn_bluetooth_no_permission.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens a dialog explaining the location permission. Its request button calls
                    // grantLocationPermission and then closes the dialog.
                    View dialog = getLayoutInflater().inflate(R.layout.dialog_body_location_permission, null);
                    TextView tv_location_warning = (TextView) dialog.findViewById(R.id.tv_location_warning);
                    tv_location_warning.setMovementMethod(LinkMovementMethod.getInstance());
                    tv_location_warning.setLinkTextColor(getResources().getColor(R.color.colourBrightBlue));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                    builder.setCancelable(true);
                    builder.setView(dialog);
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    // The dialog's buttons are looked up after show(), because that is when the
                    // dialog's view hierarchy is created.
                    Button btn_exit = (Button) alertDialog.findViewById(R.id.btn_exit);
                    btn_exit.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });

                    Button btn_request_permission = (Button) alertDialog.findViewById(R.id.btn_request_permission);
                    btn_request_permission.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            grantLocationPermission();
                            alertDialog.dismiss();
                        }
                    });

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int screenWidth = displayMetrics.widthPixels;
                    int screenHeight = displayMetrics.heightPixels;

                    // Margins are given in dp and scaled by the host's pixel density. For example,
                    // at scale 3.0 on a 1080×1920 screen, the window is 1080-48-48 = 984 px wide,
                    // 1920-288-120 = 1512 px tall, and sits 120 px above the bottom.
                    float scale = mListener.getPixelDensity();
                    int marginLeft = Math.round(16 * scale);
                    int marginRight = Math.round(16 * scale);
                    int marginTop = Math.round(96 * scale);
                    int marginBot = Math.round(40 * scale);

                    WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
                    layoutParams.width = screenWidth - marginLeft - marginRight;
                    layoutParams.height = screenHeight - marginTop - marginBot;
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    layoutParams.y = marginBot;
                    alertDialog.getWindow().setAttributes(layoutParams);
                    alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.rectangle_dark_grey);

                    // Stretch the dialog body to the dialog window height
                    ViewGroup.LayoutParams dialog_params = dialog.getLayoutParams();
                    dialog_params.height = layoutParams.height;
                    dialog.setLayoutParams(dialog_params);
                }
            });
        }

        /**
         * Lists every view the status area can show. changeControlVisibilities hides any of these
         * that is not named in a call.
         */
        private void setupIDArray(){
            this.bluetoothViewIDs = new ArrayList<Integer>();
            this.bluetoothViewIDs.add(R.id.btn_no_emit_record);
            this.bluetoothViewIDs.add(R.id.btn_bluetooth_on);
            this.bluetoothViewIDs.add(R.id.btn_bluetooth_off);
            this.bluetoothViewIDs.add(R.id.btn_bluetooth_connected);
            this.bluetoothViewIDs.add(R.id.btn_bluetooth_no_permission);
            this.bluetoothViewIDs.add(R.id.tv_bluetooth_transferring);
            this.bluetoothViewIDs.add(R.id.tv_bluetooth_patching);
            this.bluetoothViewIDs.add(R.id.tv_bluetooth_integrity);
            this.bluetoothViewIDs.add(R.id.tv_bluetooth_turning_on);
            this.bluetoothViewIDs.add(R.id.tv_bluetooth_turning_off);
            this.bluetoothViewIDs.add(R.id.image_bluetooth_turning_on);
            this.bluetoothViewIDs.add(R.id.image_bluetooth_turning_off);
            this.bluetoothViewIDs.add(R.id.pb_bluetooth_on);
        }

        /**
         * The two image views are expected to have AnimationDrawable backgrounds, which are cast
         * directly here.
         */
        private void setupAnimationDrawables() {
            ImageView iv_bluetooth_turning_on = (ImageView) parentView.findViewById(R.id.image_bluetooth_turning_on);
            animation_turning_on = (AnimationDrawable) iv_bluetooth_turning_on.getBackground();
            ImageView iv_bluetooth_turning_off = (ImageView) parentView.findViewById(R.id.image_bluetooth_turning_off);
            animation_turning_off = (AnimationDrawable) iv_bluetooth_turning_off.getBackground();
        }

        /**
         * Shows the given views and hides every other tracked status view. For example,
         * {btn_bluetooth_on, pb_bluetooth_on} leaves those two visible and sets the other eleven
         * to GONE.
         */
        public void changeControlVisibilities(int[] newVisibleIDs) {
            ArrayList<Integer> toBeHidden = new ArrayList<>(this.bluetoothViewIDs);
            for (int id : newVisibleIDs) {
                parentView.findViewById(id).setVisibility(View.VISIBLE);

                // The ids are handled in order, and an id that is not an animation view stops both
                // animations. In a mixed list, the last id decides whether an animation keeps
                // running.
                if (id == R.id.tv_bluetooth_turning_on || id == R.id.image_bluetooth_turning_on) {
                    this.animation_turning_on.start();
                } else if (id == R.id.tv_bluetooth_turning_off || id == R.id.image_bluetooth_turning_off) {
                    this.animation_turning_off.start();
                } else {
                    this.animation_turning_on.stop();
                    this.animation_turning_off.stop();
                }

                // An id that is not in the tracked list is still made visible but is never hidden
                // by later calls.
                int index = toBeHidden.indexOf(id);
                if (toBeHidden.indexOf(id) > -1) {
                    toBeHidden.remove(index);
                }
            }
            // Because of the removals above, the ids left here are exactly the tracked views that
            // were not asked for.
            for (int id : toBeHidden) {
                parentView.findViewById(id).setVisibility(View.GONE);
            }
        }

        public void setPatchingProgress(int progress) {
            // A fixed locale keeps the number formatting the same on every device. For example,
            // progress 42 appends "42%" to the patching label.
            String viewText = String.format(Locale.UK, "%s%d%%", getString(R.string.bluetooth_state_patching), progress);
            TextView tv_bluetooth_patching = (TextView) parentView.findViewById(R.id.tv_bluetooth_patching);
            tv_bluetooth_patching.setText(viewText);
        }

        public void onReceive(Context context, Intent intent) {
            String message = "";
            String action = intent.getAction();

            // Missing permission, then a missing watch, override any adapter state in that order,
            // just as in the constructor.
            if (!this.bluetoothController.isLocationPermissionGranted()) {
                changeControlVisibilities(new int[] { R.id.btn_bluetooth_no_permission });
                return;
            }
            if (!this.isEmitFound) {
                changeControlVisibilities(new int[] { R.id.btn_no_emit_record });
                return;
            }
            
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // If the broadcast has no state extra, ERROR is used. It matches no branch, so the
                // controls stay as they are and an empty message is logged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // Once the adapter reports it is on, the client is restarted so it can connect to
                // the watch set earlier.
                if (state == BluetoothAdapter.STATE_ON) {
                    changeControlVisibilities(new int[] { R.id.btn_bluetooth_on, R.id.pb_bluetooth_on });
                    this.bluetoothController.restartClient();
                    message = "Bluetooth ready to be connected.";
                } else 
                if (state == BluetoothAdapter.STATE_OFF) {
                    changeControlVisibilities(new int[] { R.id.btn_bluetooth_off });
                    message = "Bluetooth disabled.";
                } else
                if (state == BluetoothAdapter.STATE_TURNING_ON) {
                    changeControlVisibilities(new int[] { R.id.tv_bluetooth_turning_on, R.id.image_bluetooth_turning_on });
                    message = "Turning on Bluetooth";
                } else
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    changeControlVisibilities(new int[] { R.id.tv_bluetooth_turning_off, R.id.image_bluetooth_turning_off });
                    message = "Turning off Bluetooth (State OFF will not be shown in logcat if exiting the app)";
                }
            }
            Log.i("Bluetooth", message);
        }
    }

    /**
     * Created when Home is constructed, so messages run on the looper of the thread that creates
     * the fragment. The fields below keep the request state between messages.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        // Starts with the time-pulse timestamp. The time-data request then adds a second timestamp
        // and the default zone id, and that list is sent as the time data.
        private ArrayList<String> timestamps;
        private boolean isForTimePulse;
        private boolean isForTimeData;
        private boolean isForFaceData;
        private boolean isForLauncherChecksum;
        private boolean isForLauncherAPK;

        // Collects what the watch receives as face data: its name, the launcher version and
        // checksum, the daily cycle, the confirmed face entries and the active procedures.
        private BTDataPacket constructFaceData() {
            BTDataPacket dataPacket = new BTDataPacket();
            dataPacket.setEmitName(mListener.getEmitName());
            dataPacket.setLatestLauncherVersion(LatestLauncherVersion);
            dataPacket.setLatestLauncherChecksum(LatestLauncherChecksum);
            dataPacket.setDailyCycle(mListener.loadDailyCycle());
            dataPacket.setEvents(mListener.loadConfirmedFaceEntry());
            dataPacket.setProcedures(mListener.loadActiveProcedures());

            return dataPacket;
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // A new connection clears the pending-request flags, so requests from an earlier
                // link are not answered. It then tells the watch the transmission may start.
                case ConnectionConstant.STATE_CONNECTED: {
                    bluetoothStateReceiver.changeControlVisibilities(new int[] { R.id.btn_bluetooth_connected });
                    Log.i("Connection", "Connected to a device");
                    this.isForTimePulse = false;
                    this.isForTimeData = false;
                    this.isForFaceData = false;
                    this.isForLauncherAPK = false;
                    bluetoothController.sendEmptyPacket(ConnectionConstant.TRANSMISSION_START);
                    break;
                }
                // A failed connection turns the adapter off. The resulting state broadcast then
                // resets the status controls.
                case ConnectionConstant.STATE_CONNECTION_FAILED: {
                    Log.i("Bluetooth", "Connection Failed");
                    bluetoothController.disableBluetooth();
                    break;
                }
                case ConnectionConstant.MESSAGE_READ: {
                    byte[] request = (byte[]) msg.obj;
                    int count = msg.arg1;
                    // Each byte in the read buffer is treated as a header. Request bytes only set
                    // flags, and the first end-stream or end-transmission byte ends the processing
                    // of this buffer.
                    for (int cursor = 0; cursor < count; cursor++) {
                        byte header = request[cursor];
                        if (header == ConnectionConstant.byteTimePulse) {
                            Log.i("Bluetooth", "Time Pulse");
                            // A time pulse starts a fresh timestamp list. A time-data header adds
                            // to that list, so it expects a pulse before it on the same link.
                            this.timestamps = new ArrayList<>();
                            this.timestamps.add(new DateTime().toString());
                            this.isForTimePulse = true;
                        } else if (header == ConnectionConstant.byteTimeData) {
                            Log.i("Bluetooth", "Time Data");
                            this.timestamps.add(new DateTime().toString());
                            this.timestamps.add(DateTimeZone.getDefault().toString());
                            this.isForTimeData = true;
                        } else if (header == ConnectionConstant.byteFaceData) {
                            Log.i("Bluetooth", "Face Data");
                            this.isForFaceData = true;
                        } else if (header == ConnectionConstant.byteLauncherAPK) {
                            Log.i("Bluetooth", "Launcher APK");
                            this.isForLauncherAPK = true;
                        } else if (header == ConnectionConstant.byteEndStream) {
                            // At the end of a request, only one reply is sent, chosen in order:
                            // time pulse, time data, face data, launcher package. Only the flag
                            // for that reply is cleared.
                            bluetoothStateReceiver.changeControlVisibilities(new int[] { R.id.tv_bluetooth_transferring });

                            if (this.isForTimePulse) {
                                bluetoothController.sendEmptyPacket(ConnectionConstant.TIME_PULSE);
                                this.isForTimePulse = false;
                            } else if (this.isForTimeData) {
                                bluetoothController.sendTimeData(this.timestamps);
                                this.isForTimeData = false;
                            } else if (this.isForFaceData) {
                                bluetoothController.sendFaceData(constructFaceData());
                                this.isForFaceData = false;
                            } else if (this.isForLauncherAPK) {
                                // The bundled launcher package is loaded by name from the raw
                                // resources and streamed off the main thread by SendFileTask.
                                InputStream apkFileStream = getResources().openRawResource( getResources().getIdentifier(
                                    "emitwatch","raw", "com.selderen.emitandroid")
                                );
                                new SendFileTask(Home.this).execute(apkFileStream);
                                this.isForLauncherAPK = false;
                            }
                            return false;
                        } else if (header == ConnectionConstant.byteEndTransmission) {
                            Log.i("Bluetooth", "Transmission End");
                            // The watch's end-of-transmission byte closes the session. The adapter
                            // is turned off, then the sync time is recorded.
                            bluetoothController.disableBluetooth();
                            manageBTMessage();
                            return false;
                        }
                    }
                    break;
                }
                case ConnectionConstant.STATE_DISCONNECTED: {
                    Log.i("Bluetooth", "Disconnected from a device");
                    bluetoothController.disableBluetooth();
                    break;
                }
            }
            return false;
        }
    });

    /**
     * Marks a finished exchange: shows the connected control, stores the current time as the last
     * sync through the host, and refreshes the relative sync text at once.
     */
    private void manageBTMessage() {
        bluetoothStateReceiver.changeControlVisibilities(new int[] { R.id.btn_bluetooth_connected });
        mListener.updateLastSync(new DateTime().getMillis());
        updateLastSyncText();
    }

    /**
     * Streams the launcher package to the watch: a header byte, then encoded chunks of up to 4096
     * bytes, then an end-of-stream byte. Percentage progress is shown in the patching label.
     */
    private static class SendFileTask extends AsyncTask<InputStream, Integer, Integer> {
        byte[] buffer = new byte[4096];
        int length;
        int chunkNumber = 1;

        private BluetoothStateReceiver bluetoothStateReceiver;
        private BluetoothController bluetoothController;
        private WeakReference<Home> homeReference;

        /**
         * The receiver and controller are read from the fragment once, at construction. Only the
         * fragment itself is held weakly, for the toast in onPostExecute.
         */
        private SendFileTask(Home homeFragment) {
            homeReference = new WeakReference<>(homeFragment);
            Home home = homeReference.get();
            this.bluetoothStateReceiver = home.bluetoothStateReceiver;
            this.bluetoothController = home.bluetoothController;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the patching label is visible
            // before the first progress update.
            bluetoothStateReceiver.changeControlVisibilities(new int[] { R.id.tv_bluetooth_patching });
        }

        @Override
        protected Integer doInBackground(InputStream... params) {
            // Get the file (inputStream will be existing APK), closed when the transfer ends
            try (InputStream inputStream = params[0]) {
                // The percentage is measured against this starting byte count from available().
                int fileSize = inputStream.available();
                int cumulativeSize = 0;
                byte[] bytesToSend;

                // The header byte is written raw, while each chunk after it goes through
                // encodeMsg.
                bluetoothController.basicWrite(new byte[]{ConnectionConstant.byteLauncherAPK});
                while ((this.length = inputStream.read(buffer)) != -1) {
                    bytesToSend = new byte[this.length];
                    System.arraycopy(buffer, 0, bytesToSend, 0, this.length);

                    // Only the bytes read this time are copied, so a short final chunk is not
                    // padded with old buffer contents.
                    byte[] encoded = ConnectionConstant.encodeMsg(bytesToSend);
                    bluetoothController.basicWrite(encoded);
                    cumulativeSize += this.length;

                    // Progress is rounded up. For a 10000-byte file, chunks of 4096, 4096 and 1808
                    // bytes report 41%, 82% and 100%.
                    double percentage = Math.ceil((cumulativeSize * 100.0) / fileSize);
                    publishProgress((int)percentage);
                    Log.i("Bluetooth", "Launcher APK - chunk " + chunkNumber + ", Length: " + this.length + " bytes");
                    chunkNumber++;
                }
                bluetoothController.basicWrite(new byte[]{ConnectionConstant.byteEndStream});
            } catch (IOException e) {
                Log.i("APK Error", "Could not process patch file", e);
                // On a read failure, the watch is sent end-of-transmission, so the exchange is
                // closed rather than left waiting for more chunks.
                bluetoothController.basicWrite(new byte[] { ConnectionConstant.byteEndTransmission });
                // The failure is told on the main thread, in onPostExecute
                return 0;
            }
            return 100;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            this.bluetoothStateReceiver.setPatchingProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A result of 0 comes only from the IOException path. The label is still set to 100%
            // afterwards in both cases.
            if (result == 0) {
                Toast.makeText(homeReference.get().getContext(), "Could not process patch file", Toast.LENGTH_SHORT).show();
            }
            this.bluetoothStateReceiver.setPatchingProgress(100);
        }
    }
}

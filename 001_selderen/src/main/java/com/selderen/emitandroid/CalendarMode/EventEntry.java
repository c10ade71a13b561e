/*
 * Screen for creating a new calendar event or editing an existing one, with optional weekly
 * recurrence. The two factory methods store either a chosen start day or a JSON copy of the event
 * in the arguments, and onCreate reads them back. onViewCreated then sets up the calendar spinner,
 * the recurrence controls and the date, time and timezone buttons, and fills them with defaults or
 * with the edited event's values. The text shown on those buttons is the form's state. Save reads
 * it back, builds the weekly rule, rejects a missing title, missing weekdays or an overlap, and
 * adds or updates the event through CalendarLibrary. The host activity must implement
 * FragmentInterface, which onAttach enforces and which supplies the account list, the pixel
 * density and the navigation back to the event picker.
 */
package com.selderen.emitandroid.CalendarMode;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CalendarLibrary;
import com.selderen.emitlibrary.CustomObjects.CalendarEvent;
import com.selderen.emitlibrary.CustomObjects.CalendarList;
import com.selderen.emitlibrary.CustomObjects.TimezoneList;
import com.selderen.emitlibrary.CustomWidgets.ArrayAdapters.CalendarArrayAdapter;
import com.selderen.emitlibrary.CustomWidgets.CustomSpinner;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Exactly one of selectedDate and calendarEventToEdit is normally set, and that choice switches
 * every setup method between new-event defaults and pre-filling from the stored event.
 */
public class EventEntry extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; spinner setup, cancel and save all
     * call through it, so they rely on the fragment being attached.
     */
    private FragmentInterface mListener;
    /**
     * Day chosen in the event picker; only read when no event is being edited, and it stays null
     * on the edit path.
     */
    private DateTime selectedDate;
    /**
     * Copy rebuilt from JSON in onCreate; it is not the caller's object, so changes are written
     * back only through CalendarLibrary.editEvent with the same event ID.
     */
    private CalendarEvent calendarEventToEdit;

    /**
     * Stores only the epoch milliseconds, because a Bundle cannot hold a DateTime; onCreate
     * rebuilds it in the default zone.
     */
    public static EventEntry createNewEvent(DateTime selectedDate) {
        EventEntry fragment = new EventEntry();
        Bundle args = new Bundle();
        args.putLong("selectedDateMillis", selectedDate.getMillis());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The event is serialized with Gson into a string argument so it survives in the Bundle;
     * onCreate deserializes it back into a CalendarEvent.
     */
    public static EventEntry editEvent(CalendarEvent calendarEvent) {
        EventEntry fragment = new EventEntry();
        Bundle args = new Bundle();
        args.putString("calendarEventToEdit", new Gson().toJson(calendarEvent));
        fragment.setArguments(args);
        return fragment;
    }

    public EventEntry() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A zero or missing millis value means "no date given", so the edit path, which never
        // writes that key, leaves selectedDate null.
        if (getArguments() != null) {
            if (getArguments().getLong("selectedDateMillis", 0) > 0) {
                selectedDate = new DateTime(getArguments().getLong("selectedDateMillis"));
            }

            // The empty-string default makes a missing key skip deserialization instead of handing
            // null to isEmpty().
            if (!getArguments().getString("calendarEventToEdit", "").isEmpty()) {
                String jsonArrayList = getArguments().getString("calendarEventToEdit");
                calendarEventToEdit = new Gson().fromJson(jsonArrayList, CalendarEvent.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_event_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The spinner needs mListener, which onAttach has set by now. The radio group is wired
        // before it reads the rule, so checking a radio from the stored rule also unchecks the
        // other two.
        setupSpinner(view);
        setupRecurrenceSwitch(view);
        setupRecurrenceRadioGroup(view);
        setupButtonFunctions(view);
        setupButtonText(view);
        setupSaveFunction(view);

        // The title is filled last, and only when editing; a new event starts with whatever the
        // layout holds.
        if (calendarEventToEdit != null)
            ((EditText)view.findViewById(R.id.et_eventTitle)).setText(calendarEventToEdit.getTitle());
    }

    /**
     * Builds the BYDAY part of the rule from the seven toggles, Sunday first, each code followed
     * by a comma. Example: with Monday and Friday on, the string is prefix + Mo-code + "," +
     * Fr-code + ","; the cut at the last comma drops the trailing comma and ";" is appended. Save
     * treats a null result as "no weekday chosen" and refuses to save.
     */
    private String byDayString(View parentView) {
        ToggleButton tb_sunday = (ToggleButton)parentView.findViewById(R.id.btn_sunday);
        ToggleButton tb_monday = (ToggleButton)parentView.findViewById(R.id.btn_monday);
        ToggleButton tb_tuesday = (ToggleButton)parentView.findViewById(R.id.btn_tuesday);
        ToggleButton tb_wednesday = (ToggleButton)parentView.findViewById(R.id.btn_wednesday);
        ToggleButton tb_thursday = (ToggleButton)parentView.findViewById(R.id.btn_thursday);
        ToggleButton tb_friday = (ToggleButton)parentView.findViewById(R.id.btn_friday);
        ToggleButton tb_saturday = (ToggleButton)parentView.findViewById(R.id.btn_saturday);

        String weekday_until;
        String byday = getString(R.string.rrule_byday);

        if (tb_sunday.isChecked()) byday += getString(R.string.rrule_byday_su) + ",";
        if (tb_monday.isChecked()) byday += getString(R.string.rrule_byday_mo) + ",";
        if (tb_tuesday.isChecked()) byday += getString(R.string.rrule_byday_tu) + ",";
        if (tb_wednesday.isChecked()) byday += getString(R.string.rrule_byday_we) + ",";
        if (tb_thursday.isChecked()) byday += getString(R.string.rrule_byday_th) + ",";
        if (tb_friday.isChecked()) byday += getString(R.string.rrule_byday_fr) + ",";
        if (tb_saturday.isChecked()) byday += getString(R.string.rrule_byday_sa) + ",";

        // If no toggle added anything, the string still equals the bare prefix resource and the
        // method falls through to return null.
        if (!byday.matches(getString(R.string.rrule_byday))) {
            weekday_until = byday.substring(0, byday.lastIndexOf(","));
            weekday_until += ";";
            return weekday_until;
        }

        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time so the later calls through mListener never hit a host of the
        // wrong type.
        if (context instanceof FragmentInterface) {
            mListener = (FragmentInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep the activity after detaching; callbacks that run
        // after this would find mListener null.
        mListener = null;
    }

    private void setupSpinner(View parentView) {
        CustomSpinner spinnerCalendarAccounts = (CustomSpinner)parentView.findViewById(R.id.spinner_calendar_accounts);
        // The spinner lists the calendars of the accounts chosen in preferences; save repeats this
        // same lookup and indexes it by the spinner position, so both lists must come back in the
        // same order.
        ArrayList<String> accounts = mListener.getCalendarAccountPreference();
        ArrayList<CalendarList> userSettings = CalendarLibrary.getCalendarObjects(getContext(), accounts);
        CalendarArrayAdapter spinnerAdapter = new CalendarArrayAdapter(getContext(), userSettings);
        // The drop-down is pushed 40 density-independent units below the spinner, e.g. a density
        // of 2.0 gives Math.round(80.0) = 80 px.
        spinnerCalendarAccounts.setDropDownVerticalOffset(Math.round(40 * mListener.getPixelDensity()));
        spinnerCalendarAccounts.setAdapter(spinnerAdapter);
        // Swaps the background drawable between open and closed while the drop-down is showing.
        spinnerCalendarAccounts.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                spinnerCalendarAccounts.setBackgroundResource(R.drawable.custom_spinner_main_open);
            }

            @Override
            public void onSpinnerClosed() {
                spinnerCalendarAccounts.setBackgroundResource(R.drawable.custom_spinner_main_closed);
            }
        });

        // When editing, the spinner is positioned on the event's own calendar.
        if (calendarEventToEdit != null) {
            // The loop does not stop at the first match, so if several entries share the ID, the
            // last one stays selected.
            for (int i = 0; i < userSettings.size(); i++) {
                if (userSettings.get(i).getID() == calendarEventToEdit.getCalendarID()) {
                    spinnerCalendarAccounts.setSelection(i);
                }
            }
        }
    }

    private void setupRecurrenceSwitch(View parentView) {
        Switch switchRecurrence = (Switch)parentView.findViewById(R.id.switch_recurrence);
        final ConstraintLayout recurrence_container = (ConstraintLayout)parentView.findViewById(R.id.recurrence_container);
        recurrence_container.setVisibility(View.GONE); //Hidden until recurrence is switched on
        // The switch alone controls whether the recurrence section is shown; save separately
        // checks isChecked() to decide whether to build a rule.
        switchRecurrence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) recurrence_container.setVisibility(View.VISIBLE);
                else recurrence_container.setVisibility(View.GONE);
            }
        });

        // An edited event with a rule turns the switch on, which fires the listener and shows the
        // section. An edited event without a rule is left in the layout's state.
        if (calendarEventToEdit != null) {
            if (calendarEventToEdit.getRRule() != null) {
                switchRecurrence.setChecked(true);
            }
        } else {
            switchRecurrence.setChecked(false);
        }
    }

    /**
     * The three recurrence-end radios are kept mutually exclusive by their own listeners below:
     * checking one unchecks the other two. The surrounding rows and the text fields check their
     * radio when tapped or focused.
     */
    private void setupRecurrenceRadioGroup(View parentView) {
        final RadioButton radio_recurrence_forever = (RadioButton)parentView.findViewById(R.id.radio_recurrence_forever);
        final ConstraintLayout radio_recurrence_end_date_container = (ConstraintLayout)parentView.findViewById(R.id.radio_recurrence_end_date_container);
        final RadioButton radio_recurrence_end_date = (RadioButton)parentView.findViewById(R.id.radio_recurrence_end_date);
        final ConstraintLayout radio_recurrence_occurrence_container = (ConstraintLayout)parentView.findViewById(R.id.radio_recurrence_occurrence_container);
        final RadioButton radio_recurrence_occurrence = (RadioButton)parentView.findViewById(R.id.radio_recurrence_occurrence);
        final EditText et_recurrence_end_date = (EditText)parentView.findViewById(R.id.et_recurrence_end_date);
        final EditText et_recurrence_occurrence = (EditText)parentView.findViewById(R.id.et_recurrence_occurrence);
        final EditText et_week_count = (EditText)parentView.findViewById(R.id.et_week_count);

        // Unchecking the other radios fires their listeners with isChecked false, which do
        // nothing, so the three listeners do not call each other in a loop.
        radio_recurrence_forever.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radio_recurrence_end_date.setChecked(false);
                    radio_recurrence_occurrence.setChecked(false);
                }
            }
        });

        radio_recurrence_end_date.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radio_recurrence_forever.setChecked(false);
                    radio_recurrence_occurrence.setChecked(false);
                }
            }
        });

        radio_recurrence_occurrence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radio_recurrence_forever.setChecked(false);
                    radio_recurrence_end_date.setChecked(false);
                }
            }
        });

        // Tapping anywhere in the row selects the radio, not only on the button itself.
        radio_recurrence_end_date_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radio_recurrence_end_date.setChecked(true);
            }
        });

        radio_recurrence_occurrence_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radio_recurrence_occurrence.setChecked(true);
            }
        });

        // Picking an end date selects "end date" mode, and the picker writes the chosen date into
        // this field. Save later reads it through convertToDateTime together with the end time
        // button.
        et_recurrence_end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radio_recurrence_end_date.setChecked(true);
                Button btn_startDate = (Button)parentView.findViewById(R.id.btn_startDate);
                CalendarLibrary.showDatePickerDialog(getContext(), btn_startDate, et_recurrence_end_date);
            }
        });

        et_recurrence_occurrence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radio_recurrence_occurrence.setChecked(true);
            }
        });

        // Keeps the occurrence count inside the range the resources allow: a value above 99 is
        // replaced with the max resource and the cursor is moved to the end, and 0 is replaced
        // with the default resource. Calling setText here fires this watcher again with the new
        // text.
        et_recurrence_occurrence.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                String count = s.toString();
                if (!count.isEmpty()) {
                    if (Integer.parseInt(count) > 99) {
                        et_recurrence_occurrence.setText(getString(R.string.recurrence_occurrence_max));
                        et_recurrence_occurrence.setSelection(et_recurrence_occurrence.getText().length());
                    } else if (Integer.parseInt(count) == 0) {
                        et_recurrence_occurrence.setText(getString(R.string.recurrence_occurrence_default));
                    }
                }
            }
        });

        // Gaining focus selects "occurrence" mode. Losing focus with an empty field refills the
        // default, so save does not find the field empty in the usual case.
        et_recurrence_occurrence.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    radio_recurrence_occurrence.setChecked(true);
                } else if (et_recurrence_occurrence.getText().toString().isEmpty()) {
                    et_recurrence_occurrence.setText(getString(R.string.recurrence_occurrence_default));
                }
            }
        });

        // The week interval gets the same limits as the occurrence count, using the same max and
        // default resources.
        et_week_count.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                String count = s.toString();
                if (!count.isEmpty()) {
                    if (Integer.parseInt(count) > 99) {
                        et_week_count.setText(getString(R.string.recurrence_occurrence_max));
                        et_week_count.setSelection(et_week_count.getText().length());
                    } else if (Integer.parseInt(count) == 0) {
                        et_week_count.setText(getString(R.string.recurrence_occurrence_default));
                    }
                }
            }
        });

        // Refills an empty interval with the default when focus leaves. Save also falls back to
        // "1" if the field is still empty.
        et_week_count.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && et_week_count.getText().toString().isEmpty()) {
                    et_week_count.setText(getString(R.string.recurrence_occurrence_default));
                }
            }
        });

        if (calendarEventToEdit != null) {
            if (calendarEventToEdit.getRRule() != null) {
                // The stored rule is split on ";" and each part is matched by substring. This
                // restores COUNT, UNTIL, INTERVAL and BYDAY, and ignores parts such as FREQ or
                // WKST that the form builds itself.
                String[] rrules = calendarEventToEdit.getRRule().split(";");
                for (String rrule : rrules) {
                    if (rrule.contains("COUNT")) {
                        radio_recurrence_occurrence.setChecked(true);
                        et_recurrence_occurrence.setText(rrule.replace("COUNT=", ""));
                    }

                    // UNTIL is stored as the UTC instant "yyyyMMddTHHmmssZ" (a bare date counts
                    // from midnight UTC). It is shown as its date in the event's timezone.
                    if (rrule.contains("UNTIL")) {
                        radio_recurrence_end_date.setChecked(true);
                        // The parser reads in UTC, and the printer is given the event's zone
                        // below. So the end date shown is the UTC instant's calendar day in that
                        // zone, which can be a day earlier or later than the raw digits.
                        DateTimeFormatter formatDate = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss").withZoneUTC();
                        DateTimeFormatter printDate = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
                        rrule = rrule.replace("UNTIL=","").replace("Z","");
                        // A bare "yyyyMMdd" gets "T000000" appended so the one pattern parses both
                        // forms.
                        DateTime dt = formatDate.parseDateTime(rrule.contains("T") ? rrule : rrule + "T000000");
                        String timezone = calendarEventToEdit.getEventTimeZone();
                        dt = dt.withZone(DateTimeZone.forID(timezone));
                        et_recurrence_end_date.setText(dt.toString(printDate));
                    }

                    if (rrule.contains("INTERVAL")) {
                        et_week_count.setText(rrule.replace("INTERVAL=", ""));
                    }

                    // The key "BYDAY=" contains none of the seven two-letter day codes, so only
                    // the days listed after it turn on their toggles. Toggles are only ever
                    // switched on here, never off.
                    if (rrule.contains("BYDAY")) {
                        if (rrule.contains("SU")) {
                            ((ToggleButton)parentView.findViewById(R.id.btn_sunday)).setChecked(true);
                        }

                        if (rrule.contains("MO")) {
                            ((ToggleButton)parentView.findViewById(R.id.btn_monday)).setChecked(true);
                        }

                        if (rrule.contains("TU")) {
                            ((ToggleButton)parentView.findViewById(R.id.btn_tuesday)).setChecked(true);
                        }

                        if (rrule.contains("WE")) {
                            ((ToggleButton)parentView.findViewById(R.id.btn_wednesday)).setChecked(true);
                        }

                        if (rrule.contains("TH")) {
                            ((ToggleButton)parentView.findViewById(R.id.btn_thursday)).setChecked(true);
                        }

                        if (rrule.contains("FR")) {
                            ((ToggleButton)parentView.findViewById(R.id.btn_friday)).setChecked(true);
                        }

                        if (rrule.contains("SA")) {
                            ((ToggleButton)parentView.findViewById(R.id.btn_saturday)).setChecked(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Wires the date, time, timezone and cancel buttons. The date and time pickers receive all
     * four start/end buttons plus a flag for which side was tapped, so the library can read and
     * rewrite the button texts that save later parses.
     */
    private void setupButtonFunctions(View parentView) {
        final Button btn_startDate = (Button)parentView.findViewById(R.id.btn_startDate);
        final Button btn_endDate = (Button)parentView.findViewById(R.id.btn_endDate);
        final Button btn_startTime = (Button)parentView.findViewById(R.id.btn_startTime);
        final Button btn_endTime = (Button)parentView.findViewById(R.id.btn_endTime);
        final Button btn_timezone_help = (Button)parentView.findViewById(R.id.btn_timezone_help);
        final Button btn_timezone = (Button)parentView.findViewById(R.id.btn_timezone);
        Button btn_cancel = (Button)parentView.findViewById(R.id.btn_cancel);

        btn_startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalendarLibrary.showDatePickerDialog(getContext(), btn_startDate, btn_endDate, btn_startTime, btn_endTime, true);
            }
        });

        btn_endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalendarLibrary.showDatePickerDialog(getContext(), btn_startDate, btn_endDate, btn_startTime, btn_endTime, false);
            }
        });

        btn_startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalendarLibrary.showTimePickerDialog(getContext(), btn_startDate, btn_endDate, btn_startTime, btn_endTime, true);
            }
        });

        btn_endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalendarLibrary.showTimePickerDialog(getContext(), btn_startDate, btn_endDate, btn_startTime, btn_endTime, false);
            }
        });

        // Shows the timezone help message in a dialog stretched to 95% of the screen width, e.g.
        // 1080 px wide gives (int)(1080 * 0.95f) = 1026 px.
        btn_timezone_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                builder.setTitle(getString(R.string.timezone_help));
                builder.setMessage(getString(R.string.timezone_help_msg));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, null);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(alertDialog.getWindow().getAttributes());
                // The height stays WRAP_CONTENT so the dialog fits the message rather than filling
                // the screen.
                lp.width = (int)(width * 0.95f);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                alertDialog.getWindow().setAttributes(lp);
            }
        });

        // Offers every timezone option as a single-choice list. Only the button text changes on
        // OK; save maps that display text back to a zone ID with getTimezoneID.
        btn_timezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TimezoneList timezoneList = CalendarLibrary.getTimezoneObjects();
                // The preselected row is the device's default zone, not the zone already shown on
                // the button.
                final int idx = timezoneList.getPositionInList(DateTimeZone.getDefault().getID());
                final CharSequence[] items = timezoneList.getTimezoneOptions();

                LayoutInflater factory = getLayoutInflater();
                View alertView = factory.inflate(R.layout.dialog_title_general, null);
                TextView dialogTitle = (TextView)alertView.findViewById(R.id.title);
                dialogTitle.setText(R.string.dialog_timezone_title);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                builder.setCustomTitle(alertView);
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The checked row is read from the dialog's list when OK is pressed,
                        // because setSingleChoiceItems was given no click listener.
                        int selectedIdx = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
                        btn_timezone.setText(items[selectedIdx]);
                    }
                });

                builder.setSingleChoiceItems(items, idx, null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(alertDialog.getWindow().getAttributes());
                lp.width = (int)(width * 0.95f);
                // This list dialog is given 95% of both width and height, unlike the message
                // dialogs, which only set the width.
                lp.height = (int)(height * 0.95f);

                alertDialog.getWindow().setAttributes(lp);
            }
        });

        // Asks before leaving the form. Discard returns to the event picker, at the edited event's
        // start when editing, or with no date for a new event.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.dialog_discard_changes));
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                builder.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (calendarEventToEdit == null) {
                            mListener.toEventPicker();
                        } else {
                            // new DateTime().withMillis keeps the default zone and only replaces
                            // the instant with the stored start.
                            mListener.toEventPicker(new DateTime().withMillis(calendarEventToEdit.getDtStart()));
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(alertDialog.getWindow().getAttributes());
                lp.width = (int)(width * 0.95f);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                alertDialog.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Fills the date, time and timezone buttons. Their text is what save parses back, so the
     * printed formats must stay the ones convertToDateTime reads.
     */
    private void setupButtonText(View parentView) {
        Button btn_startDate = (Button)parentView.findViewById(R.id.btn_startDate);
        Button btn_endDate = (Button)parentView.findViewById(R.id.btn_endDate);
        Button btn_startTime = (Button)parentView.findViewById(R.id.btn_startTime);
        Button btn_endTime = (Button)parentView.findViewById(R.id.btn_endTime);
        Button btn_timezone_help = (Button)parentView.findViewById(R.id.btn_timezone_help);
        Button btn_timezone = (Button)parentView.findViewById(R.id.btn_timezone);
        String startDate;
        String startTime;
        String endDate;
        String endTime;
        String currentTimezone;

        // The help button shows the timezone label followed by the superscript-question resource,
        // rendered as HTML so the markup in the resource applies.
        btn_timezone_help.setText(Html.fromHtml(
                String.format(Locale.UK, "%s%s", getString(R.string.timezone), getString(R.string.superscript_question))));

        DateTimeFormatter fmtDate = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
        DateTimeFormatter fmtTime = DateTimeFormat.forPattern("HH:mm");
        TimezoneList timezoneList = CalendarLibrary.getTimezoneObjects();
        DateTimeZone timezone = DateTimeZone.getDefault();

        if (calendarEventToEdit == null) {
            // A new event starts on the day picked in EventPicker, at the time of day it is now.
            DateTime time = new DateTime().withDate(selectedDate.toLocalDate());

            // Round the start up to the next quarter hour, carrying into the next hour/day
            int minutes = 15* ((time.getMinuteOfHour() / 15) + 1) % 60;
            // Worked values: at :37, 37/15 = 2, plus 1 = 3, times 15 = 45, so the start is :45. At
            // :50, 4 * 15 = 60 and 60 % 60 = 0, so hourExtra is 1 and the start is the next hour
            // at :00; at 23:50 this moves into the next day. At :00 the result is :15, so the
            // start always moves forward.
            int hourExtra = minutes == 0 ? 1 : 0;
            DateTime start = time.plusHours(hourExtra).withMinuteOfHour(minutes);

            startDate = start.toString(fmtDate);
            startTime = start.toString(fmtTime);

            // A new event defaults to one hour long. The end date is derived from the end instant,
            // so a late start can end on the following day.
            endDate = start.plusHours(1).toString(fmtDate);
            endTime = start.plusHours(1).toString(fmtTime);

            // A new event shows the device's default zone, which save then turns back into an ID.
            currentTimezone = timezoneList.getDisplayName(timezone.getID());
        } else {
            // Stored times are printed in the event's timezone, the one save reads them in.
            fmtDate = fmtDate.withZone(DateTimeZone.forID(calendarEventToEdit.getEventTimeZone()));
            // The time printer is given the zone set on the date printer, so both print in the
            // event's timezone.
            fmtTime = fmtTime.withZone(fmtDate.getZone());
            startDate = fmtDate.print(calendarEventToEdit.getDtStart());
            startTime = fmtTime.print(calendarEventToEdit.getDtStart());

            // Save writes a duration only for recurring events. A duration such as "P5400S" has
            // "P" and "S" stripped, giving 5400 s, or 5 400 000 ms, added to the start to get the
            // end shown.
            if (calendarEventToEdit.getDuration() != null) {
                long durationInMillis =
                        Long.parseLong(
                                calendarEventToEdit.getDuration()
                                .replace("P","")
                                .replace("S","")
                        ) * 1000;
                endDate = fmtDate.print(calendarEventToEdit.getDtStart() + durationInMillis);
                endTime = fmtTime.print(calendarEventToEdit.getDtStart() + durationInMillis);
            } else {
                // A non-recurring event uses its stored end instant directly.
                endDate = fmtDate.print(calendarEventToEdit.getDtEnd());
                endTime = fmtTime.print(calendarEventToEdit.getDtEnd());
            }

            // The stored zone ID is turned into the same display name the timezone dialog uses, so
            // save can map it back.
            currentTimezone = timezoneList.getDisplayName(calendarEventToEdit.getEventTimeZone());
        }

        btn_startDate.setText(startDate);
        btn_startTime.setText(startTime);
        btn_endDate.setText(endDate);
        btn_endTime.setText(endTime);
        btn_timezone.setText(currentTimezone);
    }

    /**
     * The save handler reads everything from the views when tapped, not from state kept while
     * editing. Checks run in order (title, weekday selection, overlap), and any failure shows a
     * message and returns before anything is written.
     */
    private void setupSaveFunction(final View parentView) {
        Button btn_save = (Button)parentView.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn_startDate = (Button)parentView.findViewById(R.id.btn_startDate);
                Button btn_startTime = (Button)parentView.findViewById(R.id.btn_startTime);
                Button btn_endDate = (Button)parentView.findViewById(R.id.btn_endDate);
                Button btn_endTime = (Button)parentView.findViewById(R.id.btn_endTime);
                Button btn_timezone = (Button)parentView.findViewById(R.id.btn_timezone);
                Switch switch_recurrence = (Switch)parentView.findViewById(R.id.switch_recurrence);
                EditText et_week_count = (EditText)parentView.findViewById(R.id.et_week_count);
                RadioButton radio_recurrence_end_date = (RadioButton)parentView.findViewById(R.id.radio_recurrence_end_date);
                EditText et_recurrence_end_date = (EditText)parentView.findViewById(R.id.et_recurrence_end_date);
                RadioButton radio_recurrence_occurrence = (RadioButton)parentView.findViewById(R.id.radio_recurrence_occurrence);
                EditText et_recurrence_occurrence = (EditText)parentView.findViewById(R.id.et_recurrence_occurrence);
                final EditText et_eventTitle = (EditText)parentView.findViewById(R.id.et_eventTitle);

                String recurrenceValue = "";
                String duration = "";
                CustomSpinner calendarAccountSpinner = (CustomSpinner)parentView.findViewById(R.id.spinner_calendar_accounts);
                ArrayList<String> accounts = mListener.getCalendarAccountPreference();
                // The selected calendar is found by position in a fresh copy of the calendar list,
                // matching the list built in setupSpinner.
                long calID = CalendarLibrary.getCalendarObjects(getContext(), accounts).get(calendarAccountSpinner.getSelectedItemPosition()).getID();
                String timezoneID;

                String title = et_eventTitle.getText().toString();

                if (title.isEmpty()) {
                    Toast.makeText(getContext(), getString(R.string.event_error_no_title), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Get timezone ID from the timezone shown on the timezone button
                timezoneID = CalendarLibrary.getTimezoneObjects().getTimezoneID(btn_timezone.getText().toString());

                // Start and end date/time
                long startDateTime = CalendarLibrary.convertToDateTime(btn_startDate, btn_startTime, timezoneID);
                // Start and end are both read in the zone picked on the button, giving epoch
                // milliseconds.
                long endDateTime = CalendarLibrary.convertToDateTime(btn_endDate, btn_endTime, timezoneID);

                // Setup recurrence if necessary
                if (switch_recurrence.isChecked()) {
                    // The duration is the length of one occurrence in whole seconds, e.g. 10:00 to
                    // 11:30 gives 5 400 000 ms, which becomes "P5400S"; any leftover milliseconds
                    // are dropped by the integer division.
                    long millirange = endDateTime - startDateTime;
                    duration = "P" + Long.toString(millirange / 1000) + "S";

                    // Recurrence is only weekly, so at least one weekday must be toggled, or the
                    // save is refused.
                    String byday = byDayString(parentView);
                    if (byday == null) {
                        Toast.makeText(getContext(), getString(R.string.event_error_recurrence_weekly_none), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String interval = et_week_count.getText().toString();

                    if (interval.isEmpty()) interval = "1";
                    // Worked shape: with interval "2", this becomes the interval resource followed
                    // by "2;". The rule is then the weekly-frequency resource, ";", the BYDAY
                    // part, which already ends in ";", this part, and the week-start resource.
                    interval = getString(R.string.rrule_interval) + interval + ";";
                    recurrenceValue = getString(R.string.rrule_freq_weekly) + ";" + byday + interval + getString(R.string.rrule_wkst);

                    // At most one limit is appended: UNTIL when the end-date radio is on, COUNT
                    // when the occurrence radio is on, and neither for "forever".
                    if (radio_recurrence_end_date.isChecked()) {
                        DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyyMMdd").withZoneUTC();
                        DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HHmmss").withZoneUTC();
                        // The UNTIL instant combines the end-date field's date with the end-time
                        // button's time, read in the event's zone.
                        long millis = CalendarLibrary.convertToDateTime(et_recurrence_end_date, btn_endTime, timezoneID);
                        // Both dateFormat and timeFormat print in UTC, as the appended "Z" says.
                        String date = dateFormat.print(millis);
                        String time = timeFormat.print(millis);
                        recurrenceValue += getString(R.string.rrule_until) + date + "T" + time + "Z" + ";";
                    } else if (radio_recurrence_occurrence.isChecked()) {
                        String count = et_recurrence_occurrence.getText().toString();
                        // An empty count falls back to a single occurrence.
                        if (count.isEmpty()) count = "1";
                        recurrenceValue += getString(R.string.rrule_count) + count + ";";
                    }

                    // The complete rule and the first occurrence's span are passed to the library.
                    // If it reports an overlap, a dialog that cannot be dismissed by tapping
                    // outside shows the error, and the save stops.
                    if (CalendarLibrary.isOverlapped(recurrenceValue, startDateTime, endDateTime)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                        builder.setCancelable(false);
                        builder.setMessage(getString(R.string.recurrence_error_overlap));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int width = metrics.widthPixels;

                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(alertDialog.getWindow().getAttributes());
                        lp.width = (int)(width * 0.95f);
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                        alertDialog.getWindow().setAttributes(lp);
                        return;
                    }
                }

                // Empty strings become null, so a non-recurring event is stored with no duration
                // and no rule. That null is what setupRecurrenceSwitch and setupButtonText check
                // when the event is edited again.
                if (duration.isEmpty()) duration = null;
                if (recurrenceValue.isEmpty()) recurrenceValue = null;

                CalendarEvent calendarEvent = new CalendarEvent();
                calendarEvent.setCalendarID(calID);
                calendarEvent.setTitle(title);
                calendarEvent.setDtStart(startDateTime);
                calendarEvent.setDtEnd(endDateTime);
                calendarEvent.setDuration(duration);
                calendarEvent.setRRule(recurrenceValue);
                calendarEvent.setEventTimeZone(timezoneID);
                calendarEvent.setEventStatus(CalendarEvent.STATUS_CONFIRMED);
                // Each saved event is marked confirmed and given original instance 0, for both new
                // and edited events.
                calendarEvent.setOriginalInstance(0L);

                if (calendarEventToEdit == null) {
                    CalendarLibrary.addEvent(getContext(), calendarEvent);
                } else {
                    // Reusing the stored event ID is what makes editEvent update the existing
                    // entry instead of creating one; all other fields come from the form.
                    calendarEvent.setEventID(calendarEventToEdit.getEventID());
                    CalendarLibrary.editEvent(getContext(), calendarEvent);
                }

                // After saving, the picker opens at the new start instant, in the default zone.
                mListener.toEventPicker(new DateTime().withMillis(startDateTime));
            }
        });
    }
}

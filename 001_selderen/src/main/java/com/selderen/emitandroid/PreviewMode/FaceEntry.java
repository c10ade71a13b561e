/*
 * Drives a form screen that creates or edits one calendar event, called a face, and hands the
 * result to the host activity. One of three factory methods stores the event as Gson JSON plus an
 * optional mode in the arguments. onCreate turns them back into eventToEdit and mode, and
 * onViewCreated wires each group of widgets and fills them from that event when one is present.
 * Save reads every widget back, turns the dates into millisecond timestamps in the chosen timezone
 * and, when recurrence is on, builds a weekly rule with a duration. It then passes a new event to
 * the host as a create or an edit. Delete, shown only in edit mode, sends a removed-status copy
 * through the same edit call.
 */
package com.selderen.emitandroid.PreviewMode;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CalendarLibrary;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.FaceType;
import com.selderen.emitlibrary.CustomObjects.Reminder;
import com.selderen.emitlibrary.CustomObjects.TimezoneList;
import com.selderen.emitlibrary.CustomWidgets.ArrayAdapters.FaceTypeArrayAdapter;
import com.selderen.emitlibrary.CustomWidgets.ArrayAdapters.ReminderArrayAdapter;
import com.selderen.emitlibrary.CustomWidgets.CustomSpinner;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Fragment whose behaviour hinges on two fields set in onCreate: eventToEdit, which is null for a
 * blank form, and mode. Edit mode means a non-null event with mode at or below zero.
 * Create-from-source fills the form from an event, but saves it as a new one and hides delete.
 */
public class FaceEntry extends Fragment {

    /**
     * Mode value stored only by createFace(EmitEvent). Any mode above zero makes save create a new
     * event and hides the delete button, even though the form is prefilled.
     */
    private static final int CREATE_FROM_SOURCE = 10;

    /**
     * Host activity, cast in onAttach and cleared in onDetach. setupSpinner calls getPixelDensity
     * on it, so the fragment must be attached before onViewCreated runs, which the fragment
     * lifecycle ensures.
     */
    private FragmentInterface mListener;
    /**
     * Event decoded from the arguments. It stays null for the no-argument factory, and every setup
     * method treats null as blank create mode.
     */
    private EmitEvent eventToEdit;
    /**
     * Face types in spinner order, built in onViewCreated. Save indexes this list with the
     * spinner's selected position, so its order must match the adapter built from it.
     */
    private ArrayList<FaceType> faceTypes;
    /**
     * Zero unless the arguments carry a positive mode. Edit and create-from-source both pass the
     * event under the same key and are told apart only by this value.
     */
    private int mode = 0;

    /* factory methods */

    public static FaceEntry createFace() {
        // No arguments are set, so onCreate leaves eventToEdit null and mode at zero, which gives
        // an empty create form.
        FaceEntry createFaceFragment = new FaceEntry();
        return createFaceFragment;
    }

    public static FaceEntry createFace(EmitEvent eventToGetInfoFrom) { // create from
        FaceEntry createFaceFragment = new FaceEntry();

        Bundle args = new Bundle();
        Gson gson = new Gson();
        // The event travels as a JSON string in the argument bundle and is rebuilt as a new object
        // in onCreate. Changes made here to the caller's object after this call do not reach the
        // form.
        args.putString("event", gson.toJson(eventToGetInfoFrom));
        // Marks the form as prefilled but new: save asks the host for a fresh local ID, and the
        // delete button is hidden.
        args.putInt("mode", CREATE_FROM_SOURCE);
        createFaceFragment.setArguments(args);

        return createFaceFragment;
    }

    public static FaceEntry editFace(EmitEvent eventToEdit) {
        FaceEntry editFaceFragment = new FaceEntry();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        // Only the event is stored, so mode stays zero, and save and delete act on the stored
        // event's local ID.
        args.putString("event", gson.toJson(eventToEdit));
        editFaceFragment.setArguments(args);

        return editFaceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent for the no-argument factory; both fields then keep their defaults.
        if (getArguments() != null) {
            String eventToEditJSON = getArguments().getString("event");
            Gson gson = new Gson();
            eventToEdit = gson.fromJson(eventToEditJSON, EmitEvent.class);
            // getInt with a default of 0 returns 0 when the key is missing, as it is for editFace.
            // Only a positive value replaces the default mode.
            if(getArguments().getInt("mode", 0) > 0){
                mode = getArguments().getInt("mode");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        return inflater.inflate(R.layout.preview_face_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The face types must exist before the spinner is built, because the spinner adapter and
        // the save handler both read this same list.
        faceTypes = getFaceTypes();
        setupSpinner(view, faceTypes, eventToEdit);

        // The recurrence switch, the end-option group and the reminders each fill themselves from
        // eventToEdit when it is set. Each one reads the event directly, not the other widgets.
        setupRecurrenceSwitch( view );
        setupRecurrenceRadioGroup( view );
        setupReminderGroup( view );

        // Click handlers go on before the date and time texts are written. The texts come either
        // from the event in its own timezone or from a rounded default start time.
        setupButtonFunctions( view );
        setupButtonText( view );

        // Save, browse and delete read the widgets only when tapped, so they see whatever the
        // setup above and the user left in them.
        setupSaveFunction( view );
        setupBrowseFunction ( view );
        setupDeleteFunction( view );

        // initializing values if editing
        if (eventToEdit != null) {
            // The title is the only field filled here; the other fields were filled by their own
            // setup methods above.
            EditText et_eventTitle = view.findViewById(R.id.et_eventTitle);
            et_eventTitle.setText(eventToEdit.getTitle());
        }
    }

    /**
     * Binds the face-type spinner to the list and keeps each of the four date and time buttons
     * enabled only when the chosen face uses that end.
     */
    private void setupSpinner(View view, ArrayList<FaceType> faceTypes, EmitEvent eventToEdit) {
        final View parentView = view;

        final CustomSpinner spinner = view.findViewById(R.id.spinner_face_type);

        FaceTypeArrayAdapter faceTypeArrayAdapter = new FaceTypeArrayAdapter(getContext(), faceTypes);

        // The drop-down offset is the host's pixel density value times 40, rounded; a value of 2.0
        // gives 80 pixels.
        spinner.setDropDownVerticalOffset(Math.round(mListener.getPixelDensity() * 40.0F));
        spinner.setAdapter(faceTypeArrayAdapter);

        // The events listener does nothing but swap the open and closed background drawables.
        spinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                // change view background to open selector graphic
                spinner.setBackgroundResource(R.drawable.custom_spinner_main_open);
            }

            @Override
            public void onSpinnerClosed() {
                // change view background to closed selector graphic
                spinner.setBackgroundResource(R.drawable.custom_spinner_main_closed);
            }
        });

        // Fires for user picks and also for the setSelection call below, so in edit mode the right
        // buttons are enabled for the stored face type.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Button btn_startDate = parentView.findViewById(R.id.btn_startDate);
                Button btn_endDate = parentView.findViewById(R.id.btn_endDate);
                Button btn_startTime = parentView.findViewById(R.id.btn_startTime);
                Button btn_endTime = parentView.findViewById(R.id.btn_endTime);

                // Positions follow getFaceTypes. Positions 0 (progress) and 1 (cycle) use both
                // ends, 2 (countdown to start) uses only the start, and 3 (countdown to end) uses
                // only the end.
                if (position < 2) {
                    btn_startDate.setEnabled(true);
                    btn_endDate.setEnabled(true);
                    btn_startTime.setEnabled(true);
                    btn_endTime.setEnabled(true);
                } else if (position == 2) {
                    btn_startDate.setEnabled(true);
                    btn_endDate.setEnabled(false);
                    btn_startTime.setEnabled(true);
                    btn_endTime.setEnabled(false);
                } else {
                    btn_startDate.setEnabled(false);
                    btn_endDate.setEnabled(true);
                    btn_startTime.setEnabled(false);
                    btn_endTime.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (eventToEdit != null) {
            // A face type that matches none of the cases keeps index 0, the progress entry.
            int index = 0;

            // maps the stored face type to its position in the spinner
            switch (eventToEdit.getFaceType()) {
                case EmitEvent.FACETYPE_CYCLE:
                    index = 1;
                    break;
                case EmitEvent.FACETYPE_COUNTDOWN_START:
                    index = 2;
                    break;
                case EmitEvent.FACETYPE_COUNTDOWN_END:
                    index = 3;
                    break;
                case EmitEvent.FACETYPE_PROGRESS:
                    index = 0;
                    break;
            }

            spinner.setSelection(index);
        }
    }

    private void setupRecurrenceSwitch(View view) {
        // The recurrence settings stay hidden until the switch is on.
        final Switch recurrence_switch = view.findViewById(R.id.switch_recurrence);
        final ConstraintLayout recurrence_container = view.findViewById(R.id.recurrence_container);
        recurrence_container.setVisibility(View.GONE);

        // The listener is attached before the initial setChecked below, so turning the switch on
        // for an event that has a rule also shows the container.
        recurrence_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    recurrence_container.setVisibility(View.VISIBLE);
                } else {
                    recurrence_container.setVisibility(View.GONE);
                }
            }
        });

        if (eventToEdit != null) {
            // Any non-null rule counts as recurrence, whatever it contains.
            if(eventToEdit.getRRule() != null){ //there is recurrence
                recurrence_switch.setChecked(true);
            }
        }else{ //new event
            // Create mode starts unchecked; the container is already hidden above.
            recurrence_switch.setChecked(false);
        }

    }

    /**
     * Wires the three recurrence end choices (forever, until a date, after a count) and the week
     * interval field, then restores them from the stored rule.
     */
    private void setupRecurrenceRadioGroup(View view) {
        final View parentView = view;

        final RadioButton radio_recurrence_forever = view.findViewById(R.id.radio_recurrence_forever);
        final ConstraintLayout radio_recurrence_end_date_container = view.findViewById(R.id.radio_recurrence_end_date_container);
        final RadioButton radio_recurrence_end_date = view.findViewById(R.id.radio_recurrence_end_date);
        final ConstraintLayout radio_recurrence_occurrence_container = view.findViewById(R.id.radio_recurrence_occurrence_container);
        final RadioButton radio_recurrence_occurrence = view.findViewById(R.id.radio_recurrence_occurrence);

        final EditText et_recurrence_end_date = view.findViewById(R.id.et_recurrence_end_date);
        final EditText et_recurrence_occurrence = view.findViewById(R.id.et_recurrence_occurrence);

        final EditText et_week_count = view.findViewById(R.id.et_week_count);

        // The three buttons are kept exclusive by hand: checking one unchecks the other two. The
        // listener that then fires for an unchecked button does nothing, so these calls do not
        // chain.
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

        // Tapping anywhere in a row's container checks that row's button.
        radio_recurrence_end_date_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio_recurrence_end_date.setChecked(true);
            }
        });

        radio_recurrence_occurrence_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio_recurrence_occurrence.setChecked(true);
            }
        });

        // Opening the date picker for the end date also selects the until option. The start date
        // button is passed to the picker together with the field that receives the date.
        et_recurrence_end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio_recurrence_end_date.setChecked(true);
                Button startDateBtn = parentView.findViewById(R.id.btn_startDate);
                CalendarLibrary.showDatePickerDialog(getContext(), startDateBtn, et_recurrence_end_date);
            }
        });

        // A tap on the count field selects the count option, just as gaining focus does below.
        et_recurrence_occurrence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio_recurrence_occurrence.setChecked(true);
            }
        });

        // Clamps the occurrence count. Text above 99 becomes the max string, with the cursor moved
        // to the end, and 0 becomes the default string. These setText calls run this watcher again
        // on the new text.
        et_recurrence_occurrence.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();

                if (!temp.isEmpty()) {
                    // Typing 150 replaces the text with the max string, and typing 0 replaces it
                    // with the default string; 1 to 99 are left alone.
                    if (Integer.parseInt(temp) > 99) {
                        et_recurrence_occurrence.setText(getString(R.string.recurrence_occurrence_max));
                        et_recurrence_occurrence.setSelection(et_recurrence_occurrence.getText().length());
                    } else if (Integer.parseInt(temp) == 0) {
                        et_recurrence_occurrence.setText(getString(R.string.recurrence_occurrence_default));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        et_recurrence_occurrence.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus selects the count option. Losing focus with the field empty writes
                // the default string back.
                if (hasFocus) {
                    radio_recurrence_occurrence.setChecked(true);
                } else {
                    if (et_recurrence_occurrence.getText().toString().isEmpty()) {
                        et_recurrence_occurrence.setText(getString(R.string.recurrence_occurrence_default));
                    }
                }
            }
        });

        // The same 1 to 99 clamp as the occurrence field, applied to the week interval.
        et_week_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();

                if (!temp.isEmpty()) {
                    if (Integer.parseInt(temp) > 99) {
                        et_week_count.setText(getString(R.string.recurrence_occurrence_max));
                        et_week_count.setSelection(et_week_count.getText().length());
                    } else if (Integer.parseInt(temp) == 0) {
                        et_week_count.setText(getString(R.string.recurrence_occurrence_default));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        et_week_count.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unlike the count field, gaining focus here does not change any radio button;
                // only an empty field on blur is refilled.
                if (!hasFocus) {
                    if (et_week_count.getText().toString().isEmpty()) {
                        et_week_count.setText(getString(R.string.recurrence_occurrence_default));
                    }
                }
            }
        });

        if (eventToEdit != null && eventToEdit.getRRule() != null) {
            // Rebuilds the form from the stored rule by splitting it on ";" and testing each part
            // by substring, so the order of the parts does not matter.
            String[] recurrenceInfo = eventToEdit.getRRule().split(";");
            for (String s : recurrenceInfo) {

                // A part COUNT=5 checks the count option and puts 5 in the count field.
                if (s.contains("COUNT")) {
                    radio_recurrence_occurrence.setChecked(true);
                    et_recurrence_occurrence.setText(s.replace("COUNT=",""));
                }

                if (s.contains("UNTIL")) {
                    radio_recurrence_end_date.setChecked(true);

                    // The first formatter parses the stored UTC stamp. The second prints the date
                    // in the same pattern as the start date button.
                    DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss").withZoneUTC();
                    DateTimeFormatter dateFormatter_2 = DateTimeFormat.forPattern("EEE, dd MMM yyyy");

                    // UNTIL is written by save as the UTC instant yyyyMMdd + "T" + HHmmss + "Z"
                    // (a bare date counts from midnight UTC). Dropping the "Z" leaves the text
                    // that is parsed.
                    String dateTimeStamp = s.replace("UNTIL=","").replace("Z", "");
                    String dateStamp = dateTimeStamp.contains("T") ? dateTimeStamp : dateTimeStamp + "T000000";
                    // For a part UNTIL=yyyyMMddT140000Z, the parsed text is yyyyMMddT140000, read
                    // as 14:00 UTC.
                    DateTime untilDateTime = dateFormatter.parseDateTime(dateStamp);

                    String timezoneID = eventToEdit.getEventTimeZone();
                    // The UNTIL instant is shown as its date in the event's timezone.
                    untilDateTime = untilDateTime.withZone(DateTimeZone.forID(timezoneID));
                    // With an event zone eight hours ahead of UTC, a 20:00 UTC instant shows as
                    // the following day's date.
                    et_recurrence_end_date.setText(untilDateTime.toString(dateFormatter_2));
                }

                // A part INTERVAL=2 puts 2 in the week count field, which the clamp watcher then
                // checks.
                if (s.contains("INTERVAL")) {
                    et_week_count.setText(s.replace("INTERVAL=",""));
                }

                // Each day code is searched for anywhere in the BYDAY part; a part that lists MO
                // and FR checks the Monday and Friday buttons.
                if (s.contains("BYDAY")) {
                    if (s.contains("SU"))
                        ((ToggleButton) parentView.findViewById(R.id.btn_sunday)).setChecked(true);
                    if (s.contains("MO"))
                        ((ToggleButton) parentView.findViewById(R.id.btn_monday)).setChecked(true);
                    if (s.contains("TU"))
                        ((ToggleButton) parentView.findViewById(R.id.btn_tuesday)).setChecked(true);
                    if (s.contains("WE"))
                        ((ToggleButton) parentView.findViewById(R.id.btn_wednesday)).setChecked(true);
                    if (s.contains("TH"))
                        ((ToggleButton) parentView.findViewById(R.id.btn_thursday)).setChecked(true);
                    if (s.contains("FR"))
                        ((ToggleButton) parentView.findViewById(R.id.btn_friday)).setChecked(true);
                    if (s.contains("SA"))
                        ((ToggleButton) parentView.findViewById(R.id.btn_saturday)).setChecked(true);
                }
            }

        }
    }

    /**
     * Lets the user add and remove reminder rows. Each row holds a spinner of preset times plus a
     * custom entry, and in edit mode one row is rebuilt for each stored reminder.
     */
    private void setupReminderGroup(View view){
        Button add_reminder_btn = view.findViewById(R.id.btn_add_reminder);
        final LinearLayout reminder_container = view.findViewById(R.id.reminder_container);

        add_reminder_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap inflates a fresh row with its own adapter and list, so custom entries
                // added in one row do not appear in the others.
                final View reminder_row = getLayoutInflater().inflate(R.layout.preview_reminder_row, null);
                final CustomSpinner spinner = reminder_row.findViewById(R.id.spinner_reminder_time);

                // setting up adapters
                ReminderArrayAdapter adapter = new ReminderArrayAdapter(getContext(), getDefaultList());
                spinner.setAdapter(adapter);
                spinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
                    @Override
                    public void onSpinnerOpened() {
                        // change view background to open selector graphic
                        spinner.setBackgroundResource(R.drawable.reminder_spinner_main_open);
                    }

                    @Override
                    public void onSpinnerClosed() {
                        // change view background to closed selector graphic
                        spinner.setBackgroundResource(R.drawable.reminder_spinner_main_closed);
                    }
                });

                // setting up the adapter's onClickListeners
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // The last entry is the custom placeholder, since both getDefaultList and the
                    // OK handler below keep it last. Selecting it opens a dialog that asks for a
                    // number and a unit.
                    @Override
                    public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) { // parent = spinner
                        // when custom option is selected
                        if (position == parent.getAdapter().getCount() - 1) {

                            // showing the popup for custom reminder
                            View customReminderView = getLayoutInflater().inflate(R.layout.dialog_custom_reminder, null);

                            // getting UI elements
                            final EditText et_value = customReminderView.findViewById(R.id.value);
                            final Spinner units = customReminderView.findViewById(R.id.unit);
                            // The unit labels come from getUnits, and their positions decide which
                            // unit the OK handler uses.
                            final ArrayList<String> unit_options = getUnits();
                            ArrayAdapter<String> unit_adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, unit_options);
                            units.setAdapter(unit_adapter);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                            // The dialog cannot be cancelled by tapping outside it, so the user
                            // must press cancel or OK, and both move the spinner off the
                            // placeholder.
                            builder.setCancelable(false);
                            builder.setTitle(getString(R.string.dialog_custom_reminder));
                            builder.setView(customReminderView);
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel falls back to the first preset, five minutes.
                                    parent.setSelection(0);
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String inputValue = et_value.getText().toString();
                                    // An empty value also falls back to the first preset.
                                    if (inputValue.isEmpty()) { // no value is selected
                                        parent.setSelection(0);
                                    }else{
                                        // Unit positions follow getUnits: 0 is minutes, 1 is
                                        // hours, and anything else is days.
                                        int index = units.getSelectedItemPosition(); // index refers to the unit type
                                        Reminder customReminder;

                                        ArrayList<Reminder> data = ((ReminderArrayAdapter) parent.getAdapter()).getData();

                                        switch (index){
                                            case 0: // minute
                                                customReminder = new Reminder(getContext(), Integer.parseInt(inputValue), Reminder.UNIT_MINUTES);
                                                break;
                                            case 1: // hour
                                                customReminder = new Reminder(getContext(), Integer.parseInt(inputValue), Reminder.UNIT_HOURS);
                                                break;
                                            default: // day
                                                customReminder = new Reminder(getContext(), Integer.parseInt(inputValue), Reminder.UNIT_DAYS);
                                                break;
                                        }

                                        // shifting the custom option one down the spinner
                                        data.set(data.size() - 1, customReminder);
                                        // The placeholder is added again at the end, so the list
                                        // grows by one each time. From the seven defaults, the
                                        // custom reminder takes index 6, the new placeholder index
                                        // 7, and the list has eight entries.
                                        data.add(new Reminder(getContext()));

                                        // A new adapter is built on the changed list and set on
                                        // the spinner. Index size-2, the new custom reminder, is
                                        // then selected.
                                        ReminderArrayAdapter adapter = new ReminderArrayAdapter(getContext(), data);
                                        ((CustomSpinner) parent).setAdapter(adapter);
                                        parent.setSelection(data.size() - 2);
                                    }

                                    dialog.dismiss();
                                }
                            });

                            AlertDialog dialog = builder.create(); //needs to create first, or else getWindow() will be null before getting the reference
                            dialog.show();
                            // Clearing these window flags and forcing the soft input visible make
                            // the keyboard appear for the value field as soon as the dialog opens.
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            et_value.requestFocus();

                            // setting dimensions for the AlertDialog
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int screenWidth = displayMetrics.widthPixels;

                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                            layoutParams.copyFrom(dialog.getWindow().getAttributes());
                            // The width is 95% of the screen width, truncated: a screen 1080
                            // pixels wide gives a dialog 1026 pixels wide. The height wraps the
                            // content.
                            layoutParams.width = (int) (screenWidth * 0.95f);
                            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            dialog.getWindow().setAttributes(layoutParams);
                        }
                    }

                    // unit list for custom reminder
                    private ArrayList<String> getUnits() {
                        // Each label joins the unit string and the in-advance string with no
                        // separator. The order minutes, hours, days sets the index mapping in the
                        // OK handler.
                        ArrayList<String> units = new ArrayList<>();
                        units.add(String.format(Locale.UK, "%s%s", getString(R.string.minutes), getString(R.string.in_advance)));
                        units.add(String.format(Locale.UK, "%s%s", getString(R.string.hours), getString(R.string.in_advance)));
                        units.add(String.format(Locale.UK, "%s%s", getString(R.string.days), getString(R.string.in_advance)));
                        return units;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // removing a reminder row
                final Button btn_remove_reminder = reminder_row.findViewById(R.id.btn_remove_reminder);

                btn_remove_reminder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing a row drops its reminder, since save reads only the rows still
                        // in the container.
                        reminder_container.removeView(reminder_row);
                    }
                });

                // adding a new reminder row to the reminder container
                reminder_container.addView(reminder_row);
            }
        });

        // setting up UI if editing filling in existing reminders if editing
        if(eventToEdit != null){
            ArrayList<Integer> selectedReminders = eventToEdit.getExtraReminders();

            // performClick runs the add handler at once, so the row just added is child i and can
            // be looked up straight after.
            for(int i = 0; i < selectedReminders.size(); i++){
                add_reminder_btn.performClick();

                View reminderRowParent = reminder_container.getChildAt(i);
                CustomSpinner spinner = reminderRowParent.findViewById(R.id.spinner_reminder_time);

                int value = selectedReminders.get(i);

                // Stored values are minutes. The values 5, 10, 15, 30, 60 and 1440 match presets 0
                // to 5 of getDefaultList.
                switch(value){
                    case 5:
                        spinner.setSelection(0);
                        break;
                    case 10:
                        spinner.setSelection(1);
                        break;
                    case 15:
                        spinner.setSelection(2);
                        break;
                    case 30:
                        spinner.setSelection(3);
                        break;
                    case 60:
                        spinner.setSelection(4);
                        break;
                    case 1440:
                        spinner.setSelection(5);
                        break;
                    default: // case custom
                        ArrayList<Reminder> data = ((ReminderArrayAdapter) spinner.getAdapter()).getData();
                        Reminder customReminder;

                        int intervalValue;
                        int unit;

                        // Any other value is shown as a custom reminder in the largest unit that
                        // divides it exactly, trying days first, then hours, then minutes.
                        if(value % Reminder.UNIT_DAYS == 0){ // day
                            intervalValue = value / Reminder.UNIT_DAYS;
                            unit = Reminder.UNIT_DAYS;
                        }else if(value % Reminder.UNIT_HOURS == 0){ // hour
                            intervalValue = value / Reminder.UNIT_HOURS;
                            unit = Reminder.UNIT_HOURS;
                        }else{ // minute
                            intervalValue = value;
                            unit = Reminder.UNIT_MINUTES;
                        }

                        customReminder = new Reminder(getContext(), intervalValue, unit);

                        // shifting data one down the spinner
                        data.set(data.size() - 1, customReminder);
                        data.add(new Reminder(getContext()));

                        ReminderArrayAdapter adapter = new ReminderArrayAdapter(getContext(), data);
                        spinner.setAdapter(adapter);
                        // Index size-2 is the custom reminder just placed in front of the new
                        // placeholder, the same layout the custom dialog produces.
                        spinner.setSelection(data.size() - 2);

                        break;
                }
            }
        }
    }

    /**
     * Attaches handlers to the date, time, timezone, help and cancel buttons. The date and time
     * pickers get all four date and time buttons plus a flag for which end is being set: true for
     * the start, false for the end.
     */
    private void setupButtonFunctions(View view){
        final Button btn_startDate = view.findViewById(R.id.btn_startDate);
        final Button btn_endDate = view.findViewById(R.id.btn_endDate);
        final Button btn_startTime = view.findViewById(R.id.btn_startTime);
        final Button btn_endTime = view.findViewById(R.id.btn_endTime);

        Button btn_timezone_help = view.findViewById(R.id.btn_timezone_help);
        final Button btn_timezone = view.findViewById(R.id.btn_timezone);

        final Button btn_cancel = view.findViewById(R.id.btn_cancel);

        btn_startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each picker receives all four buttons, so setting one end can update the texts
                // of the others inside CalendarLibrary.
                CalendarLibrary.showDatePickerDialog(getContext(), btn_startDate, btn_endDate, btn_startTime, btn_endTime, true);
            }
        });

        btn_endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarLibrary.showDatePickerDialog(getContext(), btn_startDate, btn_endDate, btn_startTime, btn_endTime, false);
            }
        });

        btn_startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarLibrary.showTimePickerDialog(getContext(), btn_startDate, btn_endDate, btn_startTime, btn_endTime, true);
            }
        });

        btn_endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarLibrary.showTimePickerDialog(getContext(), btn_startDate, btn_endDate, btn_startTime, btn_endTime, false);
            }
        });

        btn_timezone_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Help opens a plain message dialog that closes with OK or by cancelling.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

                builder.setTitle(getString(R.string.timezone_help));
                builder.setMessage(getString(R.string.timezone_help_msg));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, null);

                AlertDialog dialog = builder.create();
                dialog.show();

                // setting dimensions for the AlertDialog
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = (int) (screenWidth * 0.95f);
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(layoutParams);
            }
        });

        btn_timezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getting default timezone
                TimezoneList timezoneObjects = CalendarLibrary.getTimezoneObjects();
                // The checked row starts at the device's default zone, not at the zone the button
                // currently shows.
                int selectedPosition = timezoneObjects.getPositionInList(DateTimeZone.getDefault().getID());

                final CharSequence[] options = timezoneObjects.getTimezoneOptions();

                View titleView = getLayoutInflater().inflate(R.layout.dialog_title_general, null);
                ((TextView) titleView.findViewById(R.id.title)).setText(R.string.dialog_timezone_title);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                builder.setCustomTitle(titleView);
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK reads the checked row and writes its label to the button. Save later
                        // turns that label back into a zone ID with getTimezoneID.
                        int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        btn_timezone.setText(options[index]);
                    }
                });
                builder.setSingleChoiceItems(options, selectedPosition, null);


                AlertDialog dialog = builder.create(); //needs to create first, or else getWindow() will be null before getting the reference
                dialog.show();

                // setting dimensions for the AlertDialog
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = (int) (screenWidth * 0.95f);
                // This dialog takes 95% of the screen in both directions so the long list fits. On
                // a 1080 by 2160 pixel screen, that is 1026 by 2052.
                layoutParams.height = (int) (screenHeight * 0.95f);
                dialog.getWindow().setAttributes(layoutParams);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks before discarding changes. Only the discard button leaves the form, through
                // toHome, and nothing is saved.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.dialog_discard_changes));
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mListener.toHome();
                    }
                });

                AlertDialog dialog = builder.create(); //needs to create first, or else getWindow() will be null before getting the reference
                dialog.show();

                // setting dimensions for the AlertDialog
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = (int) (screenWidth * 0.95f);
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(layoutParams);
            }
        });
    }

    private void setupButtonText(View view){
        // Fills the date, time and timezone buttons, either with a rounded default or with the
        // stored event's values.
        Button btn_startDate = view.findViewById(R.id.btn_startDate);
        Button btn_endDate = view.findViewById(R.id.btn_endDate);
        Button btn_startTime = view.findViewById(R.id.btn_startTime);
        Button btn_endTime = view.findViewById(R.id.btn_endTime);

        Button btn_timezone_help = view.findViewById(R.id.btn_timezone_help);
        /* Note:
        this must use a set text with setText(Html.fromHtml(STRING));
        in xml, <sup> change the size of the subsequent character to be superscript, but the tv_timezone_help will still be large.
        (look up superscript attribute for android:textAppearance styles)
        */
        btn_timezone_help.setText(Html.fromHtml(String.format(Locale.UK,"%s%s",getString(R.string.timezone), getString(R.string.superscript_question))));

        Button btn_timezone = view.findViewById(R.id.btn_timezone);

        // This date pattern matches the one used to show the recurrence end date.
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
        DateTimeFormatter dateFormatter_2 = DateTimeFormat.forPattern("HH:mm");
        TimezoneList timezoneObjects= CalendarLibrary.getTimezoneObjects();
        DateTimeZone defaultTimezone = DateTimeZone.getDefault();

        if (eventToEdit == null) {
            // create mode, setting defaults
            DateTime dateTime_now = new DateTime();

            // getting the time that is 15 mins ahead of the current time
            // e.g. if current time is 5.59PM, dateTime_startTime will point to 6.15PM
            int mins = (((dateTime_now.getMinuteOfHour() / 15) + 1) * 15) % 60;
            // When the minutes wrap to 0, the hour moves up by one, and plusHours carries across
            // midnight: from 23:50 the start is 00:00 on the next day.
            int buffer = mins == 0 ? 1 : 0;
            // With the time at 17:52, 52/15 is 3, so mins is 60 mod 60 = 0 and buffer is 1, giving
            // 18:00. The seconds and milliseconds of now are kept, though the HH:mm text does not
            // show them.
            DateTime start = dateTime_now.plusHours(buffer).withMinuteOfHour(mins);
            String startDate_text = start.toString(dateFormatter);
            String startTime_text = start.toString(dateFormatter_2);

            // The end is one hour after the start. From 17:07 the end is 18:15.
            String endDate_text = start.plusHours(1).toString(dateFormatter);
            String endTime_text = start.plusHours(1).toString(dateFormatter_2);

            // The button shows the display name of the device's default zone, and save maps the
            // name back to an ID.
            String timezone_text = timezoneObjects.getDisplayName(defaultTimezone.getID());

            btn_startDate.setText(startDate_text);
            btn_startTime.setText(startTime_text);
            btn_endDate.setText(endDate_text);
            btn_endTime.setText(endTime_text);
            btn_timezone.setText(timezone_text);

        } else {
            // edit mode, setting to be from event, in its own timezone, the one save reads it in
            dateFormatter = dateFormatter.withZone(DateTimeZone.forID(eventToEdit.getEventTimeZone()));
            // The time formatter takes the same zone as the date formatter, so both halves of each
            // end agree.
            dateFormatter_2 = dateFormatter_2.withZone(dateFormatter.getZone());
            String timezone_text = "";
            String startDate_text = dateFormatter.print(eventToEdit.getDtStart());
            String startTime_text = dateFormatter_2.print(eventToEdit.getDtStart());

            String endDate_text;
            String endTime_text;

            if (eventToEdit.getDuration() != null) { // if the event has a duration, use that value to calculate the end date and end time
                // The stored duration has the form P<seconds>S. Stripping P and S leaves seconds,
                // which are turned into milliseconds. P3600S added to a 17:15 start gives an 18:15
                // end.
                long durationMillis = Long.parseLong(eventToEdit.getDuration().replace("P", "").replace("S", "")) * 1000;
                endDate_text = dateFormatter.print(eventToEdit.getDtStart() + durationMillis);
                endTime_text = dateFormatter_2.print(eventToEdit.getDtStart() + durationMillis);
            } else { // otherwise take the end timestamps provided
                endDate_text = dateFormatter.print(eventToEdit.getDtEnd());
                endTime_text = dateFormatter_2.print(eventToEdit.getDtEnd());
            }

            // The stored zone ID is shown by its display name, the same form the timezone dialog
            // writes.
            timezone_text = timezoneObjects.getDisplayName(eventToEdit.getEventTimeZone());

            btn_startDate.setText(startDate_text);
            btn_startTime.setText(startTime_text);
            btn_endDate.setText(endDate_text);
            btn_endTime.setText(endTime_text);
            btn_timezone.setText(timezone_text);
        }

    }

    /**
     * Offers two sources to copy an event from, and hands navigation to the host.
     */
    private void setupBrowseFunction (View view) {
        final Button btn_browse = view.findViewById(R.id.btn_browse);

        btn_browse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] options = {getString(R.string.dialog_browse_from_calendar), getString(R.string.dialog_browse_from_todo_list)};

                View titleView = getLayoutInflater().inflate(R.layout.dialog_title_general, null);
                ((TextView) titleView.findViewById(R.id.title)).setText(R.string.dialog_browse_from);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                builder.setCustomTitle(titleView);
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before navigating. Index 0 goes to the event
                        // picker, and index 1 goes to the activity list with the argument 0.
                        int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        dialog.dismiss();

                        switch(index){
                            case 0:
                                mListener.toEventPicker();
                                break;
                            case 1:
                                mListener.toActivityList(0);
                                break;
                        }
                    }
                });
                // Row 0, the calendar source, starts checked.
                builder.setSingleChoiceItems(options, 0, null);

                AlertDialog dialog = builder.create(); //needs to create first, or else getWindow() will be null before getting the reference
                dialog.show();

                // setting dimensions for the AlertDialog
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = (int) (screenWidth * 0.95f);
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(layoutParams);
            }
        });
    }

    /**
     * Reads every widget and checks the title, the weekdays and then overlap, in that order,
     * before building the event. Each failed check shows a message and returns without saving.
     */
    private void setupSaveFunction(View view) {
        final View parentView = view;

        Button btn_save = view.findViewById(R.id.btn_save);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomSpinner spinner = parentView.findViewById(R.id.spinner_face_type);
                EditText et_eventTitle = parentView.findViewById(R.id.et_eventTitle);
                Button startDateBtn = parentView.findViewById(R.id.btn_startDate);
                Button startTimeBtn = parentView.findViewById(R.id.btn_startTime);
                Button endDateBtn = parentView.findViewById(R.id.btn_endDate);
                Button endTimeBtn = parentView.findViewById(R.id.btn_endTime);
                Button timezoneBtn = parentView.findViewById(R.id.btn_timezone);

                Switch recurrence_switch = parentView.findViewById(R.id.switch_recurrence);
                EditText et_week_count = parentView.findViewById(R.id.et_week_count);
                RadioButton radio_recurrence_end_date = parentView.findViewById(R.id.radio_recurrence_end_date);
                EditText et_recurrence_end_date = parentView.findViewById(R.id.et_recurrence_end_date);
                RadioButton radio_recurrence_occurrence = parentView.findViewById(R.id.radio_recurrence_occurrence);
                EditText et_recurrence_occurrence = parentView.findViewById(R.id.et_recurrence_occurrence);

                String title = et_eventTitle.getText().toString();

                if (title.isEmpty()) { // if title is empty, notify user and quit save process
                    Toast.makeText(getContext(), getString(R.string.event_error_no_title), Toast.LENGTH_SHORT).show();
                } else {
                    // default values
                    long timestamp_start = 0;
                    long timestamp_end = 0;
                    // duration and rrule stay null for a one-off event, and both timestamps are
                    // then stored.
                    String duration = null;
                    String rrule = null;

                    TimezoneList timezoneList = CalendarLibrary.getTimezoneObjects();
                    // The button holds a display name, so the zone ID is looked up from it before
                    // any dates are converted.
                    String timezoneID = timezoneList.getTimezoneID(timezoneBtn.getText().toString());

                    // converting start and end dates and times into a UNIX: timestamp_start and timestamp_end
                    timestamp_start = CalendarLibrary.convertToDateTime(startDateBtn, startTimeBtn, timezoneID);
                    timestamp_end = CalendarLibrary.convertToDateTime(endDateBtn, endTimeBtn, timezoneID);

                    if (recurrence_switch.isChecked()) { //recurrence is constructed and replaces timestamp_end with the duration
                        // The timestamps are in milliseconds, so the gap is divided by 1000: 17:15
                        // to 18:15 gives P3600S.
                        duration = "P" + Long.toString((timestamp_end - timestamp_start) / 1000) + "S";

                        String byDay = byDayString(parentView);
                        if (byDay == null) {  // if week day is empty, notify user and quit save process
                            Toast.makeText(getContext(), getString(R.string.event_error_recurrence_weekly_none), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String interval = et_week_count.getText().toString();
                        // An empty interval becomes 1, and the interval part is the interval
                        // string, the number and ";".
                        interval = interval.isEmpty() ? "1" : interval;
                        String rrule_interval = String.format("%s%s;", getString(R.string.rrule_interval), interval);

                        // The rule is the weekly frequency string, a ";", the BYDAY part (which
                        // already ends in ";") and the interval part. Any end part appended below
                        // also ends in ";".
                        rrule = String.format("%s;%s%s", getString(R.string.rrule_freq_weekly), byDay, rrule_interval);

                        if (radio_recurrence_end_date.isChecked()) {
                            DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyyMMdd").withZoneUTC();
                            DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HHmmss").withZoneUTC();

                            // The until instant combines the recurrence end date with the end time
                            // button, read in the event zone, and is then printed in UTC.
                            long timestamp_until = CalendarLibrary.convertToDateTime(et_recurrence_end_date, endTimeBtn, timezoneID);
                            String dateStamp = dateFormatter.print(timestamp_until);
                            String timeStamp = timeFormatter.print(timestamp_until);

                            // The timestamp is printed in UTC in yyyyMMdd'T'HHmmss form with a "Z"
                            // suffix and a trailing ";". The reader above depends on this layout.
                            String timestamp = String.format("%sT%sZ;", dateStamp, timeStamp);

                            rrule += String.format("%s%s", getString(R.string.rrule_until), timestamp);
                        } else if (radio_recurrence_occurrence.isChecked()) {
                            String occurrenceCount = et_recurrence_occurrence.getText().toString();
                            // An empty count becomes 1. With the forever option checked, neither
                            // branch runs and the rule has no end part.
                            occurrenceCount = occurrenceCount.isEmpty() ? "1" : occurrenceCount;
                            String occurrences = String.format("%s%s;", getString(R.string.rrule_count), occurrenceCount);
                            rrule += occurrences;
                        }

                        //checking for overlap
                        if (CalendarLibrary.isOverlapped(rrule, timestamp_start, timestamp_end)) {
                            // If the library reports an overlap for this rule and these times, a
                            // blocking message is shown and save stops, leaving the form as it is.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                            builder.setCancelable(false);
                            builder.setMessage(getString(R.string.recurrence_error_overlap));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog dialog = builder.create(); //needs to create first, or else getWindow() will be null before getting the reference
                            dialog.show();

                            // setting dimensions for the AlertDialog
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int screenWidth = displayMetrics.widthPixels;

                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                            layoutParams.copyFrom(dialog.getWindow().getAttributes());
                            layoutParams.width = (int) (screenWidth * 0.95f);
                            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            dialog.getWindow().setAttributes(layoutParams);
                            return;
                        }

                        // recurring events are stored with a duration instead of an end timestamp
                        timestamp_end = 0;
                    }

                    // The face type comes from the list that fills the spinner, indexed by the
                    // selected position.
                    int desiredFaceType = faceTypes.get(spinner.getSelectedItemPosition()).getFaceType();

                    //reminders
                    LinearLayout reminder_container = parentView.findViewById(R.id.reminder_container);
                    ArrayList<Integer> selectedItemList = new ArrayList<>();

                    // Each remaining reminder row contributes its selected minutes. Duplicates and
                    // values at or below zero are dropped, so two rows both on ten minutes give
                    // one entry of 10.
                    for (int i = 0; i < reminder_container.getChildCount(); i++) {
                        // referencing the spinner in each reminder row
                        CustomSpinner timeSpinner = reminder_container.getChildAt(i).findViewById(R.id.spinner_reminder_time);
                        Reminder selectedItem = (Reminder) timeSpinner.getSelectedItem();

                        if (selectedItemList.indexOf(selectedItem.getMinutesInAdvance()) == -1 && selectedItem.getMinutesInAdvance() > 0) { //only add uniques and valid entries into the event.mins_notify list
                            selectedItemList.add(selectedItem.getMinutesInAdvance());

                        }
                    }

                    // A new event is always built; the stored one is passed separately to the edit
                    // call.
                    EmitEvent event = new EmitEvent();
                    event.setFaceType(desiredFaceType);
                    event.setTitle(title);
                    event.setEventTimeZone(timezoneID);
                    event.setDtStart(timestamp_start);
                    event.setDtEnd(timestamp_end);
                    event.setDuration(duration);
                    event.setRRule(rrule);
                    event.setExtraReminders(selectedItemList);
                    event.setEventStatus(EmitEvent.STATUS_CONFIRMED);

                    // Edit mode keeps the stored local ID and passes both the old and new events.
                    // Create and create-from-source ask the host for a new local ID.
                    if (eventToEdit != null && mode <= 0) {
                        // edit mode
                        event.setLocalEventID(eventToEdit.getLocalEventID());
                        mListener.editFaceEntry(eventToEdit, event);
                    } else {
                        // create mode
                        event.setLocalEventID(mListener.getLocalEmitEventID());
                        mListener.createFaceEntry(event);
                    }

                    // The form returns to home after either call.
                    mListener.toHome();

                }
            }
        });
    }

    private void setupDeleteFunction(View view) {
        Button btn_delete = view.findViewById(R.id.btn_delete);

        // Shown only in edit mode; create-from-source hides it as well.
        if (eventToEdit != null && mode <= 0) {
            btn_delete.setVisibility(View.VISIBLE);
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                    builder.setCancelable(true);
                    builder.setMessage(getString(R.string.dialog_confirm_remove_face));
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Delete is an edit: a new event built from the stored event's fields,
                            // with removed status, is passed with the original to editFaceEntry.
                            EmitEvent event = new EmitEvent();
                            event.setFaceType(eventToEdit.getFaceType());
                            event.setTitle(eventToEdit.getTitle());
                            event.setEventTimeZone(eventToEdit.getEventTimeZone());
                            event.setDtStart(eventToEdit.getDtStart());
                            event.setDtEnd(eventToEdit.getDtEnd());
                            event.setDuration(eventToEdit.getDuration());
                            event.setRRule(eventToEdit.getRRule());
                            event.setEventStatus(EmitEvent.STATUS_REMOVED);

                            mListener.editFaceEntry(eventToEdit, event);
                            mListener.toHome();
                        }
                    });

                    AlertDialog dialog = builder.create(); //needs to create first, or else getWindow() will be null before getting the reference
                    dialog.show();

                    // setting dimensions for the AlertDialog
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int screenWidth = displayMetrics.widthPixels;

                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(dialog.getWindow().getAttributes());
                    layoutParams.width = (int) (screenWidth * 0.95f);
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.getWindow().setAttributes(layoutParams);
                }
            });
        } else { //can't remove if it hasn't been created, or if you are creating an event
            btn_delete.setVisibility(View.GONE);
        }
    }

    private ArrayList<FaceType> getFaceTypes(){
        // The order here sets the spinner positions: 0 is progress, 1 cycle, 2 countdown to start
        // and 3 countdown to end. The switch in setupSpinner and its enable rules depend on this
        // order.
        ArrayList<FaceType> faceTypes = new ArrayList<>();

        // progress face type
        FaceType progressFaceType = new FaceType();
        progressFaceType.setIcon_ResID(R.drawable.ic_outline_progress);
        progressFaceType.setDescription(getString(R.string.progress));
        progressFaceType.setFaceType(EmitEvent.FACETYPE_PROGRESS);

        // countdown to both face type
        FaceType bothFaceType = new FaceType();
        bothFaceType.setIcon_ResID(R.drawable.ic_countdown_both);
        bothFaceType.setDescription(getString(R.string.countdown_both));
        bothFaceType.setFaceType(EmitEvent.FACETYPE_CYCLE);

        // countdown to start face type
        FaceType startFaceType = new FaceType();
        startFaceType.setIcon_ResID(R.drawable.ic_countdown_to_start);
        startFaceType.setDescription(getString(R.string.countdown_start));
        startFaceType.setFaceType(EmitEvent.FACETYPE_COUNTDOWN_START);

        // countdown to end face type
        FaceType endFaceType = new FaceType();
        endFaceType.setIcon_ResID(R.drawable.ic_countdown_to_end);
        endFaceType.setDescription(getString(R.string.countdown_end));
        endFaceType.setFaceType(EmitEvent.FACETYPE_COUNTDOWN_END);

        faceTypes.add(progressFaceType);
        faceTypes.add(bothFaceType);
        faceTypes.add(startFaceType);
        faceTypes.add(endFaceType);

        return faceTypes;
    }

    /**
     * Builds the BYDAY part from the checked day buttons, Sunday to Saturday, or returns null when
     * none is checked. With Monday and Friday checked, the result is the prefix, mo, ",", fr and
     * ";".
     */
    private String byDayString(View view){
        ToggleButton btn_sunday = view.findViewById(R.id.btn_sunday);
        ToggleButton btn_monday = view.findViewById(R.id.btn_monday);
        ToggleButton btn_tuesday = view.findViewById(R.id.btn_tuesday);
        ToggleButton btn_wednesday = view.findViewById(R.id.btn_wednesday);
        ToggleButton btn_thursday = view.findViewById(R.id.btn_thursday);
        ToggleButton btn_friday = view.findViewById(R.id.btn_friday);
        ToggleButton btn_saturday = view.findViewById(R.id.btn_saturday);

        String byDay = getString(R.string.rrule_byday);

        if (btn_sunday.isChecked())
            byDay += getString(R.string.rrule_byday_su) + ",";
        if (btn_monday.isChecked())
            byDay += getString(R.string.rrule_byday_mo) + ",";
        if (btn_tuesday.isChecked())
            byDay += getString(R.string.rrule_byday_tu) + ",";
        if (btn_wednesday.isChecked())
            byDay += getString(R.string.rrule_byday_we) + ",";
        if (btn_thursday.isChecked())
            byDay += getString(R.string.rrule_byday_th) + ",";
        if (btn_friday.isChecked())
            byDay += getString(R.string.rrule_byday_fr) + ",";
        if (btn_saturday.isChecked())
            byDay += getString(R.string.rrule_byday_sa) + ",";

        // The prefix is matched as a regular expression against the whole string; a match means no
        // day was appended.
        if (byDay.matches(getString(R.string.rrule_byday))) { // if empty
            byDay = null;
        } else {
            // Only the trailing comma is cut off, and ";" takes its place so the interval part can
            // follow directly.
            int index = byDay.lastIndexOf(",");
            byDay = byDay.substring(0, index);
            byDay += ";";
        }

        return byDay;
    }

    private ArrayList<Reminder> getDefaultList(){
        // Seven entries. The last, built without a value, is the custom placeholder that the row
        // spinner watches for, and the order of the presets fixes the indexes used when restoring
        // reminders.
        ArrayList<Reminder> list = new ArrayList<>();

        // list = {minute * 5, minute * 10, minute * 15, minute * 30, hour * 1, day * 1, custom}
        list.add(new Reminder(getContext(), 5, Reminder.UNIT_MINUTES));
        list.add(new Reminder(getContext(), 10, Reminder.UNIT_MINUTES));
        list.add(new Reminder(getContext(), 15, Reminder.UNIT_MINUTES));
        list.add(new Reminder(getContext(), 30, Reminder.UNIT_MINUTES));
        list.add(new Reminder(getContext(), 1, Reminder.UNIT_HOURS));
        list.add(new Reminder(getContext(), 1, Reminder.UNIT_DAYS));
        list.add(new Reminder(getContext()));

        return list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentInterface. Otherwise attaching throws, before any view
        // code can call the listener.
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
        // The listener is cleared so the fragment holds no reference to the host after detaching.
        mListener = null;
    }
}

/*
 * Shows one calendar event's details and offers edit, delete and add-to-watch actions for it. The
 * event arrives as Gson JSON in the fragment arguments and is restored in onCreate. onViewCreated
 * fills in the times, the calendar name and the colours. When the event has a duration,
 * onViewCreated also loads the stored event by ID and turns its recurrence rule into a day list
 * and an end description. The button handlers read the shared calendarEvent and originalEvent
 * fields and hand navigation to the host through the FragmentInterface captured in onAttach, so
 * they rely on onViewCreated having run first.
 */
package com.selderen.emitandroid.CalendarMode;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CalendarLibrary;
import com.selderen.emitlibrary.CustomObjects.CalendarEvent;
import com.selderen.emitlibrary.CustomObjects.CalendarList;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EventSummary extends Fragment {
    /**
     * The event being shown, decoded from the arguments in onCreate; it is also changed and
     * re-added when a single occurrence is deleted.
     */
    private CalendarEvent calendarEvent;
    /**
     * The stored event loaded by calendar and event ID, set only in onViewCreated when the shown
     * event has a duration; it stays null otherwise or when the lookup finds nothing, and the
     * delete and add-to-watch handlers branch on that null.
     */
    private CalendarEvent originalEvent;

    /**
     * Host callbacks for navigation and preferences, valid between onAttach and onDetach.
     */
    private FragmentInterface mListener;

    public EventSummary() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EventSummary.
     */
    public static EventSummary newInstance(CalendarEvent calendarEvent) {
        EventSummary fragment = new EventSummary();
        Bundle args = new Bundle();

        Gson gson = new Gson();
        // The event is stored as a JSON string under the "calendarEvent" key, which must match the
        // key read back in onCreate.
        String jsonEvent = gson.toJson(calendarEvent);
        args.putString("calendarEvent", jsonEvent);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments calendarEvent stays null, and onViewCreated dereferences it right
        // away.
        if (getArguments() != null) {
            String jsonEvent = getArguments().getString("calendarEvent");
            Gson gson = new Gson();
            calendarEvent = gson.fromJson(jsonEvent, CalendarEvent.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_event_summary, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView tv_title = (TextView) view.findViewById(R.id.tv_eventTitle);
        TextView tv_start = (TextView) view.findViewById(R.id.tv_eventStart);
        TextView tv_end = (TextView) view.findViewById(R.id.tv_eventEnd);
        ConstraintLayout recurrenceLayout = (ConstraintLayout) view.findViewById(R.id.layout_recurrence_details);

        // Start and end share one pattern with weekday, day, month, year and 24-hour time.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("EEE, dd MMM yyyy, HH:mm");
        String startString = new DateTime(calendarEvent.getDtStart()).toString(dtf);
        String startEndString;
        // An event without a duration is shown with its own end time and no recurrence panel; one
        // with a duration gets its end from start plus getDurationMillis, and the recurrence
        // details are shown.
        if (calendarEvent.getDuration() == null) {
            startEndString = new DateTime(calendarEvent.getDtEnd()).toString(dtf);
            recurrenceLayout.setVisibility(View.GONE);
        } else {
            startEndString = new DateTime(calendarEvent.getDtStart() + calendarEvent.getDurationMillis()).toString(dtf);
            ImageView recurring = view.findViewById(R.id.image_recurring);
            recurring.setVisibility(View.VISIBLE);
            recurrenceLayout.setVisibility(View.VISIBLE);

            // The recurrence rule and the series start come from the stored event rather than from
            // the passed-in instance.
            originalEvent = CalendarLibrary.getEventByID(getActivity(),
                    calendarEvent.getCalendarID(), calendarEvent.getEventID());
            if (originalEvent != null) {
                TextView tv_start_date = (TextView) view.findViewById(R.id.tv_start_date);
                TextView tv_repeat_days = (TextView) view.findViewById(R.id.tv_repeat_days);
                TextView tv_recurrence_end = (TextView) view.findViewById(R.id.tv_end);

                DateTimeFormatter ddf = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
                // The series start is printed without a time, using the date-only pattern.
                tv_start_date.setText(getString(R.string.start_from) + ddf.print(originalEvent.getDtStart()));

                // The rule is taken as semicolon-separated parts, and each part is matched by
                // whether it contains one of the rrule_* resource strings.
                String[] parts = originalEvent.getRRule().split(";");

                // days starts with the rule label resource, and each matched weekday adds its
                // short name followed by ", ".
                String days = getString(R.string.calendar_event_recurrence_rule);
                // end keeps the no_end text unless an until or count part replaces it; if both
                // appear, the later part wins.
                String end = getString(R.string.no_end);
                String part = "";

                for (String singlePart : parts) {
                    if (singlePart.contains(getString(R.string.rrule_byday))) {
                        singlePart = singlePart.replace(getString(R.string.rrule_byday), "");
                        String[] by_days = singlePart.split(",");
                        // Each comma-separated token maps to at most one weekday, checked in order
                        // Sunday to Saturday; a token that matches none adds nothing.
                        for (String by_day : by_days) {
                            if (by_day.contains(getString(R.string.rrule_byday_su))) {
                                days += getString(R.string.sunday_short);
                                days += ", ";
                            } else if (by_day.contains(getString(R.string.rrule_byday_mo))) {
                                days += getString(R.string.monday_short);
                                days += ", ";
                            } else if (by_day.contains(getString(R.string.rrule_byday_tu))) {
                                days += getString(R.string.tuesday_short);
                                days += ", ";
                            } else if (by_day.contains(getString(R.string.rrule_byday_we))) {
                                days += getString(R.string.wednesday_short);
                                days += ", ";
                            } else if (by_day.contains(getString(R.string.rrule_byday_th))) {
                                days += getString(R.string.thursday_short);
                                days += ", ";
                            } else if (by_day.contains(getString(R.string.rrule_byday_fr))) {
                                days += getString(R.string.friday_short);
                                days += ", ";
                            } else if (by_day.contains(getString(R.string.rrule_byday_sa))) {
                                days += getString(R.string.saturday_short);
                                days += ", ";
                            }
                        }
                    } else if (singlePart.contains(getString(R.string.rrule_until))) {
                        singlePart = singlePart.replace(getString(R.string.rrule_until), "");
                        // Only the part before the first "T" is kept and parsed as yyyyMMdd, so
                        // any time of day in the until value is ignored and the date is shown with
                        // the date-only pattern.
                        String[] parts2 = singlePart.split("T");
                        singlePart = parts2[0];
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd");
                        DateTime date = formatter.parseDateTime(singlePart);
                        end = getString(R.string.until) + date.toString(ddf);
                    } else if (singlePart.contains(getString(R.string.rrule_count))) {
                        singlePart = singlePart.replace(getString(R.string.rrule_count), "");
                        // The count both picks the plural form and fills the format argument; a
                        // count of 3 selects the "other" or matching quantity string and prints 3.
                        // Text that is not a number throws NumberFormatException.
                        int count = Integer.parseInt(singlePart);
                        end = getResources().getQuantityString(R.plurals.ends_after_x_occurrences, count, count);
                    }
                }

                part = days.toString();

                // The last comma is cut off together with everything after it. With two days
                // matched, "label Mon, Wed, " becomes "label Mon, Wed". When there is no comma at
                // all, the day text is left empty, even though days began with the label.
                int index = part.lastIndexOf(",");
                if (index > -1) {
                    String finalString = part.substring(0, index);
                    tv_repeat_days.setText(finalString);
                } else {
                    tv_repeat_days.setText("");
                }

                tv_recurrence_end.setText(end);
            }
        }

        String title = calendarEvent.getTitle();
        // A blank title is replaced by the no_title resource so the header is never empty.
        if (title.isEmpty()) {
            title = getString(R.string.no_title);
        }
        tv_title.setText(title);
        tv_start.setText(String.format("%1s %2s", getString(R.string.calendar_event_start), startString));
        tv_end.setText(String.format("%1s %2s", getString(R.string.calendar_event_end), startEndString));

        // The calendar list is scanned in order and the first entry whose ID equals the event's
        // calendar ID gives the name; if none matches, the name stays empty and only the label is
        // shown.
        ArrayList<CalendarList> calendarLists = CalendarLibrary.getCalendarObjects(getContext(), mListener.getCalendarAccountPreference());
        String calendarName = "";
        for (int i = 0; i < calendarLists.size(); i++) {
            if (calendarLists.get(i).getID() == calendarEvent.getCalendarID()) {
                calendarName = calendarLists.get(i).getDisplayName();
                break;
            }
        }
        TextView t = (TextView) view.findViewById(R.id.tv_calendar_account);
        t.setText(String.format("%1s %2s", getString(R.string.calendar), calendarName));

        ((ConstraintLayout) view.findViewById(R.id.layout_calendar_account)).setBackgroundColor(calendarEvent.getEventColour());
        ((ConstraintLayout) view.findViewById(R.id.layout_event_content)).setBackgroundColor(calendarEvent.getEventColour() - 1711276032);

        // The handlers wired here read originalEvent, so they must be set up after the recurrence
        // lookup above.
        setupEditButton(view);
        setupDeleteButton(view);
        setupAddToWatchButton(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement FragmentInterface fails at attach time, before any
        // handler can use mListener.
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
        // The listener is cleared so the detached activity is not retained; handlers that run
        // after this would find it null.
        mListener = null;
    }

    /**
     * Both the button and its surrounding layout open the editor with the current event; the
     * layout forwards its tap through performClick so the two run the same code.
     */
    private void setupEditButton(View view) {
        final Button btn_edit = (Button) view.findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.toEventEdit(calendarEvent);
            }
        });

        ConstraintLayout layout = (ConstraintLayout) view.findViewById(R.id.layout_edit);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_edit.performClick();
            }
        });
    }

    /**
     * Offers a plain confirm dialog when there is no loaded series and a two-choice dialog
     * otherwise; both return to the event picker at this occurrence's start after deleting.
     */
    private void setupDeleteButton(View view) {
        final Button btn_delete = (Button) view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a loaded stored event the whole event is deleted by its ID once the user
                // confirms.
                if (originalEvent == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                    builder.setCancelable(true);
                    builder.setMessage(getString(R.string.dialog_confirm_remove_event));
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CalendarLibrary.deleteEvent(getContext(), calendarEvent.getEventID());
                            mListener.toEventPicker(new DateTime().withMillis(calendarEvent.getDtStart()));
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // The dialog is widened to 95% of the screen width after show, because the
                    // window attributes are in place only then; on a 1080-pixel-wide screen that
                    // is (int)(1080 * 0.95) = 1026 pixels.
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int deviceWidth = metrics.widthPixels;

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = (int) (deviceWidth * 0.95f);
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.getWindow().setAttributes(lp);
                } else {
                    // Option 0 deletes the whole series and option 1 deletes only this occurrence;
                    // the order of this array sets the positions checked in the positive handler.
                    final CharSequence[] deleteOptions = {getString(R.string.dialog_delete_event_all), getString(R.string.dialog_delete_event_one)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AlertDialog alert = (AlertDialog) dialog;
                            // The single-choice list has no listener of its own, so the choice is
                            // read from the list view's checked position when Delete is pressed.
                            int position = alert.getListView().getCheckedItemPosition();
                            if (position == 0) {
                                CalendarLibrary.deleteEvent(getContext(), calendarEvent.getEventID());
                            } else {
                                // A single occurrence is removed by adding a cancelled exception
                                // event that points at the series through its original event ID
                                // and uses this occurrence's start as the original instance time.
                                long dtStart = calendarEvent.getDtStart();
                                calendarEvent.setOriginalInstance(dtStart);
                                calendarEvent.setEventStatus(CalendarContract.Events.STATUS_CANCELED);
                                calendarEvent.setOriginalEventID(Long.toString(calendarEvent.getEventID()));
                                calendarEvent.setOriginalInstance(dtStart);
                                CalendarLibrary.addEvent(getContext(), calendarEvent);
                            }
                            // The picker is opened at the occurrence's start whichever option was
                            // chosen.
                            mListener.toEventPicker(new DateTime().withMillis(calendarEvent.getDtStart()));
                        }
                    });

                    // Item 0 is preselected, so pressing Delete without changing the choice
                    // deletes the whole series.
                    builder.setSingleChoiceItems(deleteOptions, 0, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int deviceWidth = metrics.widthPixels;

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = (int) (deviceWidth * 0.95f);
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.getWindow().setAttributes(lp);
                }
            }
        });

        ConstraintLayout layout = (ConstraintLayout) view.findViewById(R.id.layout_delete);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_delete.performClick();
            }
        });
    }

    /**
     * Builds a countdown-end watch face from the shown event and passes it to the host; the layout
     * forwards taps to the button.
     */
    private void setupAddToWatchButton(View view) {
        final Button btn_add_to_watch = (Button) view.findViewById(R.id.btn_add_to_watch);
        btn_add_to_watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmitEvent emitEvent = new EmitEvent();
                emitEvent.setFaceType(EmitEvent.FACETYPE_COUNTDOWN_END);
                emitEvent.setTitle(calendarEvent.getTitle());
                emitEvent.setDtStart(calendarEvent.getDtStart());
                emitEvent.setDtEnd(calendarEvent.getDtEnd());
                emitEvent.setEventTimeZone(calendarEvent.getEventTimeZone());
                // Duration and rule are copied only when the shown instance starts at the same
                // time as the stored series. Any other occurrence is sent with just its own start
                // and end, without recurrence.
                if (originalEvent != null) {
                    if (originalEvent.getDtStart() == calendarEvent.getDtStart()) {
                        emitEvent.setDuration(calendarEvent.getDuration());
                        emitEvent.setRRule(calendarEvent.getRRule());
                    }
                }
                mListener.toAddFace(emitEvent);
            }
        });

        ConstraintLayout layout = (ConstraintLayout) view.findViewById(R.id.layout_add_to_watch);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_add_to_watch.performClick();
            }
        });
    }
}

/*
 * Shows a month calendar with dots on days that have events, and below it a list of the events
 * that start on the selected day. The shown date comes from an optional millisecond argument or
 * from now. selectedDate then follows day taps, month scrolls and the header's date picker, and
 * the add button passes it on. Each month change clears the calendar's dots, re-adds them from
 * CalendarLibrary.getAllEvents for the new date and reloads the day list, all filtered by the
 * host's chosen calendar accounts. Moving to calendar management, event creation or an event's
 * details goes through the host, which must implement FragmentInterface.
 */
package com.selderen.emitandroid.CalendarMode;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CalendarLibrary;
import com.selderen.emitlibrary.CustomObjects.CalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EventPicker#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EventPicker extends Fragment {
    /**
     * Date to open on, in epoch milliseconds; 0 stands for no requested date and makes
     * onViewCreated use the current time.
     */
    private long requestDateMillis = 0;

    /**
     * The day the screen is on: set by taps, month scrolls and the date picker, and handed to
     * toEventCreate by the add button.
     */
    private DateTime selectedDate;
    private DateTimeFormatter formatter;
    private FragmentInterface mListener;

    private Button btn_calendar_header;

    public EventPicker() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static EventPicker newInstance() {
        // No arguments are set, so onCreate leaves requestDateMillis at 0 and the screen opens on
        // the current date.
        return new EventPicker();
    }

    public static EventPicker newInstance(DateTime datetime) {
        EventPicker fragment = new EventPicker();
        Bundle args = new Bundle();
        // Stored under the same key that onCreate reads back.
        args.putLong("requestDate", datetime.getMillis());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            requestDateMillis = getArguments().getLong("requestDate");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_event_picker, container, false);
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {
        // Header format is the full month name followed by the four-digit year.
        formatter = DateTimeFormat.forPattern("MMMM yyyy");
        if (requestDateMillis==0) {
            selectedDate = new DateTime();
        } else {
            // withMillis keeps the default time zone of a fresh DateTime while moving it to the
            // requested instant.
            selectedDate = new DateTime().withMillis(requestDateMillis);
        }

        btn_calendar_header = parentView.findViewById(R.id.btn_calendar_header);
        final CompactCalendarView calendarView = (CompactCalendarView) parentView.findViewById(R.id.calendarView);
        // Use three-letter abbreviations
        calendarView.setUseThreeLetterAbbreviation(true);
        calendarView.shouldDrawIndicatorsBelowSelectedDays(true);
        calendarView.setFirstDayOfWeek(Calendar.SUNDAY);
        // The header, calendar page, dots and day list are all set from the same selectedDate, so
        // they agree on first display.
        changeCalendarHeader(selectedDate.toDate());
        calendarView.setCurrentDate(selectedDate.toDate());
        addEventDecorators(calendarView, selectedDate.toDate());
        loadEvents(parentView, selectedDate.toDate());

        final CompactCalendarView finalCalendarView = calendarView;
        final View finalParentView = parentView;

        calendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date date) {
                // Only the day list is reloaded; the dots stay because the month has not changed.
                selectedDate = selectedDate.withMillis(date.getTime());
                loadEvents(parentView, date);
            }

            @Override
            public void onMonthScroll(final Date firstDayOfNewMonth) {
                // A scroll selects the first day of the new month. The header and the cleared list
                // update at once, while the dots and events reload 300 ms later through the
                // calendar view's postDelayed.
                selectedDate = selectedDate.withMillis(firstDayOfNewMonth.getTime());
                changeCalendarHeader(firstDayOfNewMonth);
                LinearLayout summaryContainer = finalParentView.findViewById(R.id.event_brief_container);
                summaryContainer.removeAllViews();
                finalCalendarView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is left to load once the fragment has been detached.
                        if (mListener == null) return;
                        // Old dots are removed before the new month's are added, so they do not
                        // pile up across scrolls.
                        finalCalendarView.removeAllEvents();
                        addEventDecorators(finalCalendarView, firstDayOfNewMonth);
                        loadEvents(parentView, firstDayOfNewMonth);
                    }
                }, 300);
            }
        });

        Button btn_manage = parentView.findViewById(R.id.btn_manage);
        btn_manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.toManageCalendars();
            }
        });

        Button btn_previous_month = parentView.findViewById(R.id.btn_previous_month);
        btn_previous_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarView.scrollLeft();
            }
        });

        Button btn_next_month = parentView.findViewById(R.id.btn_next_month);
        btn_next_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarView.scrollRight();
            }
        });

        Button btn_add = parentView.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.toEventCreate(selectedDate);
            }
        });

        btn_calendar_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog.OnDateSetListener date =new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker counts months from 0 and Joda from 1, so month 0 becomes 1.
                        // withDate keeps the current time of day.
                        DateTime dateTime = new DateTime().withDate(year, monthOfYear+1 , dayOfMonth);
                        // The picked day becomes the selected one, as a tap on it would.
                        selectedDate = dateTime;
                        changeCalendarHeader(dateTime.toDate());
                        calendarView.setCurrentDate(dateTime.toDate());
                        // Jumping to a picked date resets the dots and list the same way a month
                        // scroll does, but without the delay.
                        calendarView.removeAllEvents();
                        addEventDecorators(calendarView, dateTime.toDate());
                        loadEvents(parentView, dateTime.toDate());
                    }
                };

                // The picker opens on today's date, not on selectedDate.
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog timePickerDialog = new DatePickerDialog(getContext(), R.style.DateTimePickerTheme, date, year, month, day);
                timePickerDialog.show();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    private void changeCalendarHeader(Date date){
        // Called with the shown date whenever the visible month changes.
        DateTime currentDate = new DateTime(date);
        String currentYearMonth = currentDate.toString(formatter);
        btn_calendar_header.setText(currentYearMonth);
    }

    private void loadEvents(View parentView, Date date) {
        // Builds the day list for the given date, replacing whatever was listed before.
        final DateTime date_dateTime = new DateTime(date);
        // The day's window runs from midnight at the start of the date, in the default zone, to
        // midnight of the next day. For example, an event starting at 23:59 is kept, while one
        // starting exactly at the next midnight is not.
        DateTime startOfDay = new DateTime(date_dateTime.getYear(),date_dateTime.getMonthOfYear(), date_dateTime.getDayOfMonth(), 0,0);
        final DateTime endOfDay = startOfDay.plusDays(1);
        LinearLayout summaryContainer = parentView.findViewById(R.id.event_brief_container);
        summaryContainer.removeAllViews();
        // Events are fetched for the host's chosen accounts, then narrowed to this day by the
        // start-time check below.
        ArrayList<CalendarEvent> calendarEvents = CalendarLibrary.getAllEvents(getActivity(), mListener.getCalendarAccountPreference(), date_dateTime);
        for (final CalendarEvent eventSummary: calendarEvents){
            // Only the start time is tested, so an event that began the day before and runs into
            // this day is skipped.
            if (eventSummary.getDtStart()<startOfDay.getMillis()||eventSummary.getDtStart()>=endOfDay.getMillis()){
                continue;
            }
            View eventBrief = getLayoutInflater().inflate(R.layout.calendar_event_brief, null);
            TextView tv_eventTitle = eventBrief.findViewById(R.id.tv_eventTitle);
            TextView tv_eventStart = eventBrief.findViewById(R.id.tv_eventStart);
            TextView tv_eventEnd = eventBrief.findViewById(R.id.tv_eventEnd);
            // A local formatter, separate from the month header's field, giving the full date and
            // a 24-hour time.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm");
            String startStr = "";
            String endStr = "";
            DateTime startTime = new DateTime(eventSummary.getDtStart(), DateTimeZone.getDefault());
            DateTime endTime;
            // With no duration, the stored end time is used. With a duration, the end is the start
            // plus its length in milliseconds and the recurring icon is shown; e.g. the start plus
            // 3,600,000 ms ends one hour later.
            if (eventSummary.getDuration()==null){
                endTime = new DateTime(eventSummary.getDtEnd(), DateTimeZone.getDefault());
            } else {
                endTime = new DateTime(eventSummary.getDtStart()+eventSummary.getDurationMillis(), DateTimeZone.getDefault());
                ImageView image_recurring = eventBrief.findViewById(R.id.image_recurring);
                image_recurring.setVisibility(View.VISIBLE);
            }
            startStr = startTime.toString(formatter);
            endStr = endTime.toString(formatter);

            String title = eventSummary.getTitle();
            // An empty title is replaced by the no-title text so the row never shows a blank
            // title.
            if (title.isEmpty()){
                title = getString(R.string.no_title);
            }
            tv_eventTitle.setText(title);
            // Each line shows its label followed by the formatted time, separated by a space.
            tv_eventStart.setText(String.format(Locale.UK, "%1s %2s", getString(R.string.calendar_event_start), startStr));
            tv_eventEnd.setText(String.format(Locale.UK, "%1s %2s", getString(R.string.calendar_event_end),endStr));

            View calendar_colour = eventBrief.findViewById(R.id.calendar_colour);
            calendar_colour.setBackgroundColor(eventSummary.getEventColour());

            final ImageButton btn_go_to_details = eventBrief.findViewById(R.id.btn_go_to_details);
            btn_go_to_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.toEventSummary(eventSummary);
                }
            });

            ConstraintLayout layout_event_brief = eventBrief.findViewById(R.id.layout_event_brief);
            // A tap anywhere on the row acts as a tap on its details button, so both lead to
            // toEventSummary for this event.
            layout_event_brief.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btn_go_to_details.performClick();
                }
            });

            summaryContainer.addView(eventBrief);
        }
    }

    private void addEventDecorators(CompactCalendarView compactCalendarView, Date date) {
        // Adds one dot per fetched event, coloured like the event and placed at its start time;
        // callers clear the old dots first when the month changes.
        DateTime dateTime = new DateTime(date);
        ArrayList<CalendarEvent> calendarEvents = CalendarLibrary.getAllEvents(getActivity(), mListener.getCalendarAccountPreference(), dateTime);
        for (CalendarEvent eventSummary: calendarEvents){
            Event event = new Event(eventSummary.getEventColour(), eventSummary.getDtStart());
            compactCalendarView.addEvent(event);
        }
    }
}

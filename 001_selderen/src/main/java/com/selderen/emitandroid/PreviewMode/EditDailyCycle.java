/*
 * Edits a daily time window by its start and end times of day. It loads the window from the host,
 * shows both times as HH:mm on buttons that open a time picker, and on save reads the labels back.
 * It rejects equal times and turns the two times into a start instant plus a duration in seconds.
 * It then stores these with the device zone on the event, hands the event back to the host and
 * returns home.
 */
package com.selderen.emitandroid.PreviewMode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CalendarLibrary;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EditDailyCycle extends Fragment {
    private FragmentInterface mListener;

    public EditDailyCycle(){
    }

    public static EditDailyCycle newInstance(){
        EditDailyCycle fragment = new EditDailyCycle();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.preview_daily_cycle_edit, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // The host supplies the event, and the same object is changed and passed back on save.
        final EmitEvent dailyCycle = mListener.loadDailyCycle();

        //create viewholder variables
        final Button btn_day_start = (Button) view.findViewById(R.id.btn_day_start);
        final Button btn_day_end = (Button) view.findViewById(R.id.btn_day_end);
        Button btn_save = (Button) view.findViewById(R.id.btn_save);

        // Save reads the times back from the button labels with this pattern, so whatever ends up
        // on them must parse as HH:mm.
        final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");

        //convert duration string into millis to joda time then display on textview
        long durationMillis = Long.parseLong(dailyCycle.getDuration().replace("P", "").replace("S", "")) * 1000;
        //convert long from dtStart into DateTime
        DateTime begin = new DateTime(dailyCycle.getDtStart());
        //end DateTime is plus duration of begin
        DateTime end = begin.plus(durationMillis);

        // The end label is start plus the stored duration. For example, 22:00 and "P28800S" shows
        // 06:00.
        btn_day_start.setText(begin.toString(timeFormatter));
        btn_day_end.setText(end.toString(timeFormatter));

        //dialog creation for time picker
        btn_day_start.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                CalendarLibrary.showTimePickerDialog(getContext(), (Button) v);
            }
        });

        btn_day_end.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                CalendarLibrary.showTimePickerDialog(getContext(), (Button) v);
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //return error toast when begin and end time has same value
                if(btn_day_start.getText().toString().matches(btn_day_end.getText().toString())){
                    // Both labels are HH:mm made only of digits and a colon, so the regex match
                    // amounts to string equality. Equal times would give a zero-length window.
                    Toast toast = Toast.makeText(getContext(), R.string.daily_cycle_error, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                //parse begin and end time into joda DateTime
                DateTime beginTime = timeFormatter.parseDateTime(btn_day_start.getText().toString());
                // With only hours and minutes in the pattern, Joda fills in the date as 1970-01-01
                // in the default zone. Only the time of day of the saved start is meaningful, and
                // DailyCycle moves it to today anyway.
                DateTime endTime = timeFormatter.parseDateTime(btn_day_end.getText().toString());
                //check if end time is before current day
                if(endTime.isBefore(beginTime)){
                    // An end earlier than the start means the window crosses midnight. For
                    // example, 22:00 to 06:00 becomes 8 h, 28800000 ms, saved as "P28800S".
                    endTime = endTime.plusDays(1);
                }
                //subtract endTime and beginTime to get time span of the day
                long spanMillis =  endTime.getMillis() - beginTime.getMillis();

                //duration in iCal style (set as seconds)
                String duration = "P"+Long.toString(spanMillis/1000)+"S";

                DateTimeZone eventZone = DateTimeZone.getDefault();
                String eventZoneString = eventZone.getID();

                //update event class
                dailyCycle.setDtStart(beginTime.getMillis());
                dailyCycle.setDuration(duration);
                // The zone ID is stored with the start because the start instant was parsed in the
                // device's default zone.
                dailyCycle.setEventTimeZone(eventZoneString);

                //update timer in preview mode
                mListener.updateDailyCycle(dailyCycle);

                //return to home
                mListener.toHome();
            }
        });
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // A host without FragmentInterface fails at attach, since save and loading both depend on
        // it.
        if(context instanceof FragmentInterface) {
            mListener = (FragmentInterface) context;
        }
        else{
            throw new RuntimeException(context.toString()
            + " must implement FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}

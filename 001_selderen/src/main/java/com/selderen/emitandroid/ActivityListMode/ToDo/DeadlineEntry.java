/*
 * Lets the user make one deadline. The end starts one hour ahead with the minutes cleared, and the
 * date and time pickers rewrite two buttons. Save reads those button texts back into a Deadline,
 * which the host stores before the to-do list is shown again. Cancel returns to that list without
 * storing anything. All storage and navigation go through the host's FragmentInterface, which is
 * bound in onAttach and dropped in onDetach.
 */
package com.selderen.emitandroid.ActivityListMode.ToDo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selderen.emitandroid.ActivityListMode.ActivityListRoot;
import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CalendarLibrary;
import com.selderen.emitlibrary.CustomObjects.Deadline;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Creates a deadline from a title and an end date and time, and returns to the to-do list.
 */
public class DeadlineEntry extends Fragment {
    /**
     * The hosting activity, set only while attached; every click handler below calls it.
     */
    private FragmentInterface mListener;

    public static DeadlineEntry newInstance() {
        return new DeadlineEntry();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.deadline_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final EditText et_deadlineTitle = view.findViewById(R.id.et_deadlineTitle);
        final Button btn_endDate = view.findViewById(R.id.btn_endDate);
        final Button btn_endTime = view.findViewById(R.id.btn_endTime);

        // The default end is the next full hour.
        DateTime end = new DateTime().plusHours(1).withMinuteOfHour(0);
        // At 14:37 the end becomes 15:37 and then 15:00. Seconds are not cleared, but neither
        // pattern shows them. Save reads the end back from these two texts, so these are the
        // patterns that convertToDateTime is handed.
        btn_endDate.setText(end.toString("EEE, dd MMM yyyy"));
        btn_endTime.setText(end.toString("HH:mm"));
        btn_endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is given the button itself, because the button's text is the only
                // place this fragment keeps the chosen end until save.
                CalendarLibrary.showDatePickerDialog(getContext(), btn_endDate);
            }
        });
        btn_endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarLibrary.showTimePickerDialog(getContext(), btn_endTime);
            }
        });

        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.toActivityList(ActivityListRoot.MODE_TODO);
            }
        });

        Button btn_save = view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means a title of only spaces counts as empty: it is refused with
                // a toast and the screen stays open.
                String title = et_deadlineTitle.getText().toString().trim();
                if (title.isEmpty()) {
                    Toast.makeText(getContext(), getString(R.string.event_error_no_title), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The same zone id converts the button texts and is stored with the deadline, so
                // the stored instant and its zone agree.
                String timezoneID = DateTimeZone.getDefault().getID();

                Deadline deadline = new Deadline();
                // The id is taken only after the title check passes, because each call to
                // getLocalDeadlineID advances a stored counter and a refused save would otherwise
                // use one up.
                deadline.setDeadlineID(mListener.getLocalDeadlineID());
                deadline.setTitle(title);
                deadline.setDtEnd(CalendarLibrary.convertToDateTime(btn_endDate, btn_endTime, timezoneID));
                deadline.setEventTimeZone(timezoneID);
                // Stored before navigating, so the list screen shown next can already load it.
                mListener.createDeadline(deadline);
                mListener.toActivityList(ActivityListRoot.MODE_TODO);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without FragmentInterface is refused at once, so mListener is set whenever the
        // fragment is attached.
        if (context instanceof FragmentInterface) {
            mListener = (FragmentInterface) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}

/*
 * Shows one stored deadline with its title and end, and offers two actions. Delete asks for
 * confirmation, then hands the host the original and a copy marked removed, so the stored entry is
 * replaced by id rather than dropped; the to-do list is then shown again. Add to watch builds a
 * countdown face from the deadline and opens the face editor with it, storing nothing itself. The
 * deadline arrives as JSON in the arguments and is decoded once in onCreate.
 */
package com.selderen.emitandroid.ActivityListMode.ToDo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selderen.emitandroid.ActivityListMode.ActivityListRoot;
import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CustomObjects.Deadline;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;

import org.joda.time.format.DateTimeFormat;

/**
 * Shows one deadline and lets the user delete it or add it to the watch as a countdown to its
 * end.
 */
public class DeadlineSummary extends Fragment {
    private FragmentInterface mListener;
    /**
     * Decoded from the arguments in onCreate, so onViewCreated and the handlers work on a newly
     * built object and not on the caller's.
     */
    private Deadline deadline;

    /**
     * The deadline travels as Gson JSON in the arguments, as the other summaries do.
     */
    public static DeadlineSummary newInstance(Deadline deadline) {
        DeadlineSummary fragment = new DeadlineSummary();
        Bundle args = new Bundle();
        // A string survives the arguments Bundle being saved and restored, and onCreate decodes it
        // the same way whether the fragment is new or recreated.
        args.putString("deadline", new Gson().toJson(deadline));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deadline = new Gson().fromJson(getArguments().getString("deadline"), Deadline.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.deadline_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView tv_deadlineTitle = view.findViewById(R.id.tv_deadlineTitle);
        TextView tv_deadlineEnd = view.findViewById(R.id.tv_deadlineEnd);
        tv_deadlineTitle.setText(deadline.getTitle());
        // The end is an instant in milliseconds; the printer turns it into weekday, day, month,
        // year and 24-hour time, placed after the label.
        tv_deadlineEnd.setText(getString(R.string.deadline_end)
                + DateTimeFormat.forPattern("EEE, dd MMM yyyy, HH:mm").print(deadline.getDtEnd()));

        Button btn_delete = view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                alert.setMessage(getString(R.string.dialog_remove_deadline));
                alert.setNegativeButton(R.string.cancel, null);
                alert.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every field the summary knows is copied by hand, and then only the
                        // status changes. A field added to Deadline must be copied here too, or
                        // the removed copy replaces the stored entry without it.
                        Deadline removed = new Deadline();
                        removed.setDeadlineID(deadline.getDeadlineID());
                        removed.setTitle(deadline.getTitle());
                        removed.setDtEnd(deadline.getDtEnd());
                        removed.setEventTimeZone(deadline.getEventTimeZone());
                        removed.setCreatedAt(deadline.getCreatedAt());
                        removed.setStatus(Deadline.STATUS_REMOVED);
                        // The original serves as the key: the host finds the stored entry by its
                        // id and puts the removed copy in its place.
                        mListener.editDeadline(deadline, removed);
                        mListener.toActivityList(ActivityListRoot.MODE_TODO);
                    }
                });
                alert.create().show();
            }
        });

        Button btn_add_to_watch = view.findViewById(R.id.btn_add_to_watch);
        btn_add_to_watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A countdown to the end; the face starts when it is made.
                EmitEvent emitEvent = new EmitEvent();
                emitEvent.setFaceType(EmitEvent.FACETYPE_COUNTDOWN_END);
                emitEvent.setTitle(deadline.getTitle());
                // The start is now, unless the deadline has already passed; then start and end are
                // equal. With the end at 10:00 and now at 11:00, both are 10:00, so the start
                // never lies after the end.
                emitEvent.setDtStart(Math.min(System.currentTimeMillis(), deadline.getDtEnd()));
                emitEvent.setDtEnd(deadline.getDtEnd());
                emitEvent.setEventTimeZone(deadline.getEventTimeZone());
                // Nothing is stored here; the face editor receives the event as its source.
                mListener.toAddFace(emitEvent);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The same refusal as in the entry screen keeps mListener set while attached.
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

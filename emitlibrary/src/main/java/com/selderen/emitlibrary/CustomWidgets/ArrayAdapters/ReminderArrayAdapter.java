/*
 * Feeds a spinner with reminders, showing each one's description as text in both the closed
 * spinner and the dropdown. Views are inflated fresh from separate layouts on each call and filled
 * from the list given to the constructor, which the base adapter also uses for its count. Dropdown
 * rows pick one of four backgrounds by position so the top, bottom and lone rows can be styled
 * apart. getData hands callers a copy of the current list.
 */
package com.selderen.emitlibrary.CustomWidgets.ArrayAdapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selderen.emitlibrary.CustomObjects.Reminder;
import com.selderen.emitlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class ReminderArrayAdapter extends ArrayAdapter<String> {

    private final List<Reminder> mData;
    private final int mSelectedResource;
    private final int mDropdownResource;
    private final LayoutInflater mInflater;
    private final Context mContext;

    //constructor
    public ReminderArrayAdapter(@NonNull Context context, @NonNull List objects) {
        super(context, R.layout.reminder_spinner_selected, 0, objects);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        //Save list of data passed to constructor
        this.mData = objects;
        //save resource IDs
        mSelectedResource = R.layout.reminder_spinner_selected;
        mDropdownResource = R.layout.reminder_spinner_dropdown;

    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view = mInflater.inflate(mDropdownResource, parent, false);
        TextView textView = view.findViewById(R.id.dropdown_content); //put data in

        textView.setText(mData.get(position).getDescription());

        ConstraintLayout layout = view.findViewById(R.id.layout_dropdown); //change layout
        // The size test runs first so a one-item list gets the lone-row background, since its
        // single row is both first and last. With four items, position 0 is first, 3 is last, and
        // 1 and 2 are middle.
        if (mData.size() == 1) { //only item
            layout.setBackgroundResource(R.drawable.reminder_spinner_dropdown_only);
        } else if (position == 0) { //first item
            layout.setBackgroundResource(R.drawable.reminder_spinner_dropdown_first);
        } else if (position == mData.size() - 1) { //last item
            layout.setBackgroundResource(R.drawable.reminder_spinner_dropdown_last);
        } else { //all others
            layout.setBackgroundResource(R.drawable.reminder_spinner_dropdown_middle);
        }

        return view;
    }

    @Override @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = mInflater.inflate(mSelectedResource, parent, false);
        TextView textView = view.findViewById(R.id.selected_content);

        textView.setText(mData.get(position).getDescription());

        return view;
    }

    /**
     * Returns a new list holding the same Reminder objects, so adding or removing entries in the
     * result leaves the adapter's list unchanged, though the Reminder objects themselves are
     * shared.
     */
    public ArrayList<Reminder> getData() {
        return new ArrayList<>(mData);
    }
}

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

// This class will tell the spinner how to inflate the dropdown view and the selected view
public class ReminderArrayAdapter extends ArrayAdapter<String> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<Reminder> mData;
    private final int mDropdownResource;
    private final int mSelectedResource;

    /**
     * Elements must be Reminder objects; the raw list is stored and cast to Reminder when rows are
     * built.
     */
    public ReminderArrayAdapter (@NonNull Context context, @NonNull List data) {
        super(context, R.layout.reminder_spinner_selected, 0, data);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData = data;
        mSelectedResource = R.layout.reminder_spinner_selected;
        mDropdownResource = R.layout.reminder_spinner_dropdown;
    }

    /**
     * Four backgrounds are chosen so the rounded corners land on the outer edges of the list.
     */
    @Override
    public View getDropDownView (int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflate the drop down view
        View view = mInflater.inflate(mDropdownResource, parent ,false);

        // Initialise the content to be set
        TextView dropdown_content;

        // Set content
        dropdown_content = view.findViewById(R.id.dropdown_content);

        // Populate content with respective data
        dropdown_content.setText(mData.get(position).getDescription());

        // Pick a different background for the only, first, last and middle items to give the designed look
        ConstraintLayout layout_dropdown = view.findViewById(R.id.layout_dropdown);

        // If only 1 item in dropdown, apply both top and bottom curves
        if(mData.size() == 1)
            layout_dropdown.setBackgroundResource(R.drawable.reminder_spinner_dropdown_only);
        else if(position == 0)
            layout_dropdown.setBackgroundResource(R.drawable.reminder_spinner_dropdown_first);
        else if(position == (mData.size() - 1))
            layout_dropdown.setBackgroundResource(R.drawable.reminder_spinner_dropdown_last);
        else
            layout_dropdown.setBackgroundResource(R.drawable.reminder_spinner_dropdown_middle);

        // With one item, the "only" background wins over first and last. With two items, position
        // 0 gets "first" and position 1 gets "last".
        return view;
    }

    /**
     * The selected view shows only the description; unlike the dropdown row, it has no
     * position-dependent background.
     */
    @Override
    @NonNull
    public View getView (int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflate the selected view
        View view = mInflater.inflate(mSelectedResource, parent, false);

        TextView selected_content;

        // Set content
        selected_content = view.findViewById(R.id.selected_content);

        // Populate content with respective data
        selected_content.setText(mData.get(position).getDescription());

        return view;
    }

    /**
     * Returns a new ArrayList, so adding or removing entries on the result does not change the
     * adapter's list.
     */
    public ArrayList<Reminder> getData() {
        return new ArrayList<>(mData);
    }
}

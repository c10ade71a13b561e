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

import com.selderen.emitlibrary.CustomObjects.CalendarList;
import com.selderen.emitlibrary.R;

import java.util.List;

// This class will tell the spinner how to inflate the dropdown view and the selected view
public class CalendarArrayAdapter extends ArrayAdapter<String> {
    private final LayoutInflater mInflater;
    private final List<CalendarList> mData;
    private final int mDropdownResource;
    private final int mSelectedResource;

    /**
     * The list is stored unchecked as List<CalendarList>, so every element must be a CalendarList
     * or getView/getDropDownView will throw ClassCastException when reading it.
     */
    public CalendarArrayAdapter (@NonNull Context context, @NonNull List data) {
        // The layout passed to super is only a default; both getView and getDropDownView inflate
        // their own layouts and never use the superclass one.
        super(context, R.layout.calendar_spinner_selected, 0, data);
        mInflater = LayoutInflater.from(context);
        mData = data;
        mSelectedResource = R.layout.calendar_spinner_selected;
        mDropdownResource = R.layout.calendar_spinner_dropdown;
    }


    /**
     * A new row is inflated on every call and convertView is ignored, so each call builds a fresh
     * view for the row.
     */
    @Override
    public View getDropDownView (int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflate dropdown view
        View view = mInflater.inflate(mDropdownResource, parent, false);

        // Initialise content
        TextView dropdown_content;
        View calendar_colour;

        // Set content
        dropdown_content = view.findViewById(R.id.dropdown_content);
        calendar_colour = view.findViewById(R.id.calendar_colour);

        // Populate content with data
        dropdown_content.setText(mData.get(position).getDisplayName());
        // getColour() is used as a colour int, not a resource ID, so it must already hold the
        // colour value.
        calendar_colour.setBackgroundColor(mData.get(position).getColour());

        // For the last item in the list, make the background different to give the designed look
        ConstraintLayout layout_dropdown = view.findViewById(R.id.layout_dropdown);

        // Only the final row gets the "last" background; with a single item, that item is also the
        // last one (position 0 == size - 1).
        if(position == (mData.size() - 1))
            layout_dropdown.setBackgroundResource(R.drawable.custom_spinner_dropdown_last);
        else
            layout_dropdown.setBackgroundResource(R.drawable.custom_spinner_dropdown_middle);

        return view;
    }

    /**
     * The closed spinner shows the selected item with its own layout, separate from the dropdown
     * rows.
     */
    @Override
    @NonNull
    public View getView (int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflate selected view
        View view = mInflater.inflate(mSelectedResource, parent, false);

        TextView selected_content;
        View calendar_colour;

        // Set the content
        selected_content = view.findViewById(R.id.selected_content);
        calendar_colour = view.findViewById(R.id.calendar_colour);

        // Populate content with data
        selected_content.setText(mData.get(position).getDisplayName());
        calendar_colour.setBackgroundColor(mData.get(position).getColour());

        return view;
    }


}

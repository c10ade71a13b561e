/*
 * Feeds a spinner with calendar entries, drawing each one as its display name beside a swatch
 * filled with its colour. Both the closed spinner view and each dropdown row are built by
 * inflating a fresh layout, then filled from the entry at the given position in the list passed to
 * the constructor. The base adapter also takes its item count from that list. Dropdown rows give
 * the final entry its own background so the list's bottom edge can be styled apart from the rows
 * above it.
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

import com.selderen.emitlibrary.CustomObjects.CalendarList;
import com.selderen.emitlibrary.R;

import java.util.List;

public class CalendarArrayAdapter extends ArrayAdapter<String> {

    /**
     * Same list handed to the superclass, which sizes the spinner from it, so the positions passed
     * to both view methods index into it directly.
     */
    private final List<CalendarList> mData;
    private final int mSelectedResource;
    private final int mDropdownResource;
    private final LayoutInflater mInflater;

    public CalendarArrayAdapter(@NonNull Context context, @NonNull List objects) {
        super(context, R.layout.calendar_spinner_selected, 0, objects);

        mInflater = LayoutInflater.from(context);
        this.mData = objects;
        mSelectedResource = R.layout.calendar_spinner_selected;
        mDropdownResource = R.layout.calendar_spinner_dropdown;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view = mInflater.inflate(mDropdownResource, parent, false);
        TextView textView = view.findViewById(R.id.dropdown_content);
        View colourView = view.findViewById(R.id.calendar_colour);
        textView.setText(mData.get(position).getDisplayName());
        colourView.setBackgroundColor(mData.get(position).getColour());

        ConstraintLayout layout = view.findViewById(R.id.layout_dropdown);
        // With three entries, position 2 gets the last-row background and positions 0 and 1 the
        // middle one; a single entry counts as last.
        if (position == mData.size() - 1) {
            layout.setBackgroundResource(R.drawable.custom_spinner_dropdown_last);
        } else {
            layout.setBackgroundResource(R.drawable.custom_spinner_dropdown_middle);
        }

        return view;
    }

    @Override @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = mInflater.inflate(mSelectedResource, parent, false);
        TextView textView = view.findViewById(R.id.selected_content);
        View colourView = view.findViewById(R.id.calendar_colour);
        textView.setText(mData.get(position).getDisplayName());
        colourView.setBackgroundColor(mData.get(position).getColour());

        return view;
    }
}

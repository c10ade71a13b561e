package com.selderen.emitlibrary.CustomWidgets.ArrayAdapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selderen.emitlibrary.CustomObjects.FaceType;
import com.selderen.emitlibrary.R;

import java.util.List;

// This class will tell the spinner how to inflate the dropdown view and the selected view
public class FaceTypeArrayAdapter extends ArrayAdapter<String> {
    private final LayoutInflater mInflater;
    private final Context mContext;
    private final List<FaceType> mData;
    private final int mDropdownResource;
    private final int mSelectedResource;

    /**
     * Elements must be FaceType; mData is assigned from the unchecked list and cast to FaceType on
     * every read.
     */
    public FaceTypeArrayAdapter (@NonNull Context context, @NonNull List data) {
        super(context, R.layout.face_type_spinner_selected, 0, data);
        // The context is kept because icons are resolved through Context.getDrawable, which the
        // inflater does not provide.
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData = data;
        mSelectedResource = R.layout.face_type_spinner_selected;
        mDropdownResource = R.layout.face_type_spinner_dropdown;
    }

    /**
     * convertView is ignored, so a new row is inflated for every position shown.
     */
    @Override
    public View getDropDownView (int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflate the drop down view
        View view = mInflater.inflate(mDropdownResource, parent ,false);

        // Initialise the content to be set
        TextView dropdown_content;
        ImageView icon;

        // Set content
        dropdown_content = view.findViewById(R.id.dropdown_content);
        icon = view.findViewById(R.id.icon);

        // Populate content with respective data
        dropdown_content.setText(mData.get(position).getDescription());
        // getIcon_ResID() must return a valid drawable resource ID; Context.getDrawable throws
        // Resources.NotFoundException for an unknown one.
        icon.setImageDrawable(mContext.getDrawable(mData.get(position).getIcon_ResID()));

        // For the last item in the list, make the background different to give the designed look
        ConstraintLayout layout_dropdown = view.findViewById(R.id.layout_dropdown);

        // The "last" background goes only on the final row; every other row, including the first,
        // uses the "middle" background.
        if(position == (mData.size() - 1))
            layout_dropdown.setBackgroundResource(R.drawable.custom_spinner_dropdown_last);
        else
            layout_dropdown.setBackgroundResource(R.drawable.custom_spinner_dropdown_middle);

        return view;
    }

    /**
     * The selected view reads the same FaceType as the dropdown row, so the closed spinner matches
     * the highlighted entry.
     */
    @Override
    @NonNull
    public View getView (int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflate the selected view
        View view = mInflater.inflate(mSelectedResource, parent, false);

        TextView selected_content;
        ImageView icon_selected;

        // Set content
        selected_content = view.findViewById(R.id.selected_content);
        icon_selected = view.findViewById(R.id.icon);

        // Populate content with respective data
        selected_content.setText(mData.get(position).getDescription());
        // The same resource ID used for the dropdown icon is resolved again here for the selected
        // view.
        icon_selected.setImageDrawable(mContext.getDrawable(mData.get(position).getIcon_ResID()));


        return view;
    }
}

/*
 * Feeds a spinner with face types, showing each as its description next to an icon loaded from the
 * drawable resource ID the entry holds. The closed spinner view and every dropdown row are
 * inflated anew from separate layouts, then filled from the entry at the requested position. The
 * list given to the constructor is also handed to the base adapter, which takes its item count
 * from it. Only the final dropdown row gets a distinct background.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.selderen.emitlibrary.CustomObjects.FaceType;
import com.selderen.emitlibrary.R;

import java.util.List;

public class FaceTypeArrayAdapter extends ArrayAdapter<String> {

    private final List<FaceType> mData;
    private final int mSelectedResource;
    private final int mDropdownResource;
    private final LayoutInflater mInflater;
    /**
     * Kept to turn each entry's icon resource ID into a drawable whenever a row is built.
     */
    private final Context mContext;

    //constructor
    public FaceTypeArrayAdapter(@NonNull Context context, @NonNull List objects) {
        super(context, R.layout.face_type_spinner_selected, 0, objects);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        //Save list of data passed to constructor
        this.mData = objects;
        //save resource IDs
        mSelectedResource = R.layout.face_type_spinner_selected;
        mDropdownResource = R.layout.face_type_spinner_dropdown;

    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view = mInflater.inflate(mDropdownResource, parent, false);
        TextView textView = view.findViewById(R.id.dropdown_content);
        ImageView imageView = view.findViewById(R.id.icon);

        textView.setText(mData.get(position).getDescription());
        // The stored ID must name a drawable resource, since getDrawable throws if it does not
        // resolve.
        imageView.setImageDrawable(mContext.getDrawable(mData.get(position).getIcon_ResID()));

        ConstraintLayout layout = view.findViewById(R.id.layout_dropdown);
        // For a two-entry list, position 1 gets the last-row background and position 0 the middle
        // one.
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
        ImageView imageView = view.findViewById(R.id.icon);

        textView.setText(mData.get(position).getDescription());
        // The closed view shows the same icon and description as the matching dropdown row, only
        // in the selected-item layout.
        imageView.setImageDrawable(mContext.getDrawable(mData.get(position).getIcon_ResID()));

        return view;
    }
}

package com.belrazo.binder.location;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of places in the picker (nearby places or search results): the name over the address. The
 * row at selectedPosition is shown activated.
 */
public class PlaceListAdapter extends ArrayAdapter<LocationPlace> {
    public int selectedPosition = 0;

    public PlaceListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_activated_2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext())
                .inflate(android.R.layout.simple_list_item_activated_2, parent, false);
        LocationPlace place = getItem(position);
        // A place without a name shows its address as the title.
        String name = TextUtils.isEmpty(place.getName()) ? place.getAddress() : place.getName();
        ((TextView) row.findViewById(android.R.id.text1)).setText(name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(place.getAddress());
        row.setActivated(position == selectedPosition);
        return row;
    }
}

/*
 * List adapter for location names that highlights the row whose model id equals selectedLocationId
 * with the cellbg drawable. Row ids come from the models rather than positions, and
 * setSelectedLocationId does not refresh rows by itself.
 */
package com.renvovia.audiotraffichills.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvovia.audiotraffichills.R;
import com.renvovia.audiotraffichills.models.LocationModel;

import java.util.ArrayList;
import java.util.Collection;

public class LocationsAdapter extends ArrayAdapter<LocationModel> {

    private final LayoutInflater inflater;
    /**
     * -1 highlights no row unless a location has id -1.
     */
    private long selectedLocationId = -1;

    public LocationsAdapter(Context context) {
        super(context, -1, new ArrayList<LocationModel>());
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * One add per item, so with ArrayAdapter's default notifyOnChange each addition notifies the
     * list.
     */
    public void addAllItems(Collection<? extends LocationModel> locations) {
        for (LocationModel location : locations) {
            add(location);
        }
    }

    public long getSelectedLocationId() {
        return selectedLocationId;
    }

    public void setSelectedLocationId(long selectedLocationId) {
        this.selectedLocationId = selectedLocationId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.location_item, parent, false);
        }
        TextView locTitleView = (TextView) view
                .findViewById(R.id.locItemTxtView);
        locTitleView.setBackgroundColor(Color.TRANSPARENT);
        LocationModel location = getItem(position);
        locTitleView.setText(location.getName());
        // Both branches set the background because a recycled view would otherwise keep an earlier
        // row's highlight.
        if (getItemId(position) == selectedLocationId) {
            view.setBackgroundResource(R.drawable.cellbg);
        } else {
            view.setBackgroundResource(android.R.color.transparent);
        }
        return view;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }
}

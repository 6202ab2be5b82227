/*
 * Binds a list of RedeemLocations to reusable rows and keeps exactly one of them marked as
 * selected. The screen hands over the list with setLocations. getView fills each row from its
 * entry and gives it a click listener. The listener changes the selection flags on the shared
 * entries, redraws every row, then passes the tapped entry's coordinates to the LocationCallback.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrinex.R;
import com.dalrinex.models.RedeemLocations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of redemption locations. Tapping a row selects it alone and reports its position.
 */
public class LocationListAdapter extends BaseAdapter {

    /**
     * Receives the coordinates of the row the user tapped, after the list has already been redrawn
     * with the new selection.
     */
    public interface LocationCallback {
        void onLocationChanged(double latitude, double longitude);
    }

    private final Context context;
    private final LocationCallback callback;
    /**
     * Starts empty, so the list shows no rows until setLocations is called.
     */
    private List<RedeemLocations> locations = new ArrayList<>();

    public LocationListAdapter(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Keeps the caller's list itself, not a copy, so flags set later on its entries show on the
     * next redraw; a null list makes getCount throw.
     */
    public void setLocations(List<RedeemLocations> locations) {
        this.locations = locations;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public RedeemLocations getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change if the list is re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered, so every field below must be set again on
        // each call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.niki_location_row, parent, false);
        final RedeemLocations location = getItem(position);
        ((TextView) row.findViewById(R.id.locationName)).setText(location.getName());
        ((TextView) row.findViewById(R.id.locationAddress)).setText(location.getAddress());
        ((TextView) row.findViewById(R.id.locationDistance)).setText(location.getDistance() >= 0
                ? String.format(Locale.US, "%.1f miles", location.getDistance()) : "");
        // Both branches set a colour, so a recycled row that was highlighted does not keep its old
        // background.
        row.setBackgroundColor(location.isSelected() ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (RedeemLocations other : locations) {
                    // Compares by identity, so two entries with equal fields are still told apart
                    // and only the tapped one stays selected.
                    other.setSelected(other == location);
                }
                // Redraws all rows so the previously selected row loses its highlight before the
                // callback runs.
                notifyDataSetChanged();
                callback.onLocationChanged(location.getLatitude(), location.getLongitude());
            }
        });
        return row;
    }
}

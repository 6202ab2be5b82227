/*
 * Stand-in for Google Play services (not the real library): only the members this module calls,
 * doing their work through the platform. See README.md.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * Keeps the camera and the markers in memory and shows them in a plain view: the first line is
 * the camera, then one clickable line per marker that calls the marker-click listener.
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final LinearLayout view;
    private final TextView cameraLine;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(LinearLayout view) {
        this.view = view;
        cameraLine = new TextView(view.getContext());
        cameraLine.setText("Camera not set");
        view.addView(cameraLine);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getPosition());
        TextView markerView = new TextView(view.getContext());
        markerView.setText("Marker " + describe(marker.getPosition()));
        markerView.setTextColor(Color.HSVToColor(new float[]{options.getIcon().getHue(), 1, 0.8f}));
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        view.addView(markerView);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraLine.setText("Camera " + describe(update.target) + " zoom " + update.zoom);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    private static String describe(LatLng position) {
        return String.format(Locale.US, "%.5f, %.5f", position.latitude, position.longitude);
    }
}

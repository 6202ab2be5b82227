/*
 * Shows a list and map of redemption locations passed in as a JSON string extra, ordering them
 * and, when location access is available, setting each entry's distance from the device's last
 * known position. onCreate parses the list and calls requestLocation. Without either location
 * permission, requestLocation sorts and displays the list at once. Otherwise it builds a
 * GoogleApiClient whose onConnected sets distances first; both paths then select the first entry,
 * hand the list to the adapter and call initMap. Once the map is ready, showMarkers links marker
 * taps to list selection, while list rows move the camera through locationListener.
 */
package com.dalrinex.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrinex.R;
import com.dalrinex.adapters.LocationListAdapter;
import com.dalrinex.utils.AppUtils;
import com.dalrinex.utils.Logger;
import com.dalrinex.models.RedeemLocations;
import com.dalrinex.widgets.NikiCustomTextView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NikiRedeemptionLocations extends NikiBaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private ListView listView;
    private LocationListAdapter adapter;
    /**
     * Parsed in onCreate; this one list object is sorted, given distances and selection flags, and
     * handed to the adapter, so the map, the list and the marker handler all work on the same
     * entries.
     */
    private List<RedeemLocations> locations;
    protected GoogleApiClient apiClient;
    private GoogleMap googleMap;
    private Marker lastMarker;

    /**
     * Passed to the adapter so a row can move the map; calls are ignored until onMapReady stores
     * googleMap, or when AppUtils.isAppInstalled returns false for the given package.
     */
    LocationListAdapter.LocationCallback locationListener = new LocationListAdapter.LocationCallback() {
        @Override
        public void onLocationChanged(double latitude, double longitude) {
            if (AppUtils.isAppInstalled(NikiRedeemptionLocations.this, "com.google.android.apps.maps"))
                if (googleMap != null)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redemption_locations);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // May be null when the extra is absent; then the list stays empty and nothing is sorted,
        // selected or mapped.
        String redeemptionLocations = getIntent().getStringExtra("redemptionLocations");

        NikiCustomTextView textView = findViewById(R.id.title);

        toolbar.setNavigationIcon(R.drawable.ic_niki_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = findViewById(R.id.redemlist);
        adapter = new LocationListAdapter(this, locationListener);

        listView.setAdapter(adapter);
        locations = new ArrayList<>();

        if (redeemptionLocations != null) {
            try {
                Type type = new TypeToken<List<RedeemLocations>>() {
                }.getType();
                // Gson needs the TypeToken to keep the generic element type; a malformed string
                // throws before addAll runs, so the list stays empty and the screen still opens.
                locations.addAll(new Gson().fromJson(redeemptionLocations, type));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // For example, three parsed entries give the title "3 Redemption Locations"; an empty list
        // falls back to the plain title.
        if (locations != null && locations.size() > 0) {
            textView.setText(locations.size() + " Redemption Locations");
        } else {
            textView.setText("Redemption Locations");
        }

        // Runs after the adapter and list exist, because both branches of requestLocation end by
        // filling the adapter and starting the map.
        requestLocation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // apiClient is only built when a location permission is held or on older API levels, so it
        // can be null here.
        if (apiClient != null)
            apiClient.disconnect();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initMap() {
        // Get the SupportMapFragment and request notification
        // when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.addressMap);

        // The map loads asynchronously, and markers can only be added after onMapReady stores it,
        // which is why showMarkers is called from the callback.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;

                showMarkers();
            }
        });
    }

    private void showMarkers() {
        if (AppUtils.isAppInstalled(this, "com.google.android.apps.maps"))
            if (googleMap != null) {
                for (int i = 0; i < locations.size(); i++) {
                    // Each location gets one red marker at its coordinates; lastMarker ends up
                    // holding the marker of the final entry.
                    lastMarker = googleMap.addMarker(new MarkerOptions().draggable(true).position(new LatLng(locations.get(i).getLatitude(), locations.get(i).getLongitude())).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                }

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker m) {
                        // Markers carry no link to their row, so the matching entry is found by
                        // comparing its latitude and longitude exactly with the marker position.
                        for (int i = 0; i < locations.size(); i++) {
                            if (locations.get(i).getLatitude() == m.getPosition().latitude && locations.get(i).getLongitude() == m.getPosition().longitude) {

                                // Clears every other selection before marking the match so the
                                // adapter shows one selected row, then scrolls the list to that
                                // position.
                                for (int j = 0; j < locations.size(); j++) {
                                    if (j != i)
                                        locations.get(j).setSelected(false);
                                }

                                locations.get(i).setSelected(true);
                                adapter.notifyDataSetChanged();
                                listView.setSelection(i);
                                listView.requestFocus();
                            }
                        }
                        // Returning false keeps the map's default marker-click behaviour rather
                        // than consuming the event.
                        return false;
                    }
                });

                // Centres at zoom 15 on the first entry, which after sorting is the one already
                // marked selected.
                if (locations.size() > 0) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locations.get(0).getLatitude(), locations.get(0).getLongitude()), 15));
                }
            }
    }

    /**
     * Connects asynchronously; only onConnected goes on to fill the list and start the map, while
     * a failed connection just writes a log entry.
     */
    protected synchronized void buildApiClient() {
        //Initializing google api client
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.log("onConnectionFailed", connectionResult.toString());
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.log("onConnectionFailed", "Connection suspended");
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            // With no cached fix this returns null: no distances are set, and the list is shown in
            // the order it has without permission.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // Distances are set only when a last location exists; sorting then follows
            // RedeemLocations' own ordering, and the first entry after sorting becomes the
            // selected one.
            if (locations != null && locations.size() > 0) {
                if (lastLocation != null) {
                    double latitude = lastLocation.getLatitude();
                    double longitude = lastLocation.getLongitude();

                    for (int i = 0; i < locations.size(); i++) {
                        double distance = distance(locations.get(i).getLatitude(), locations.get(i).getLongitude(), latitude, longitude);

                        Logger.log("Distance*******", distance + "");
                        locations.get(i).setDistance(distance);
                    }
                }

                Collections.sort(locations);
                locations.get(0).setSelected(true);

                // The adapter receives the list only after sorting and selection, and initMap
                // follows so the markers and camera use the same order.
                adapter.setLocations(locations);
                initMap();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Great-circle distance in miles (spherical law of cosines)
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        // Example: two points on the equator one degree of longitude apart give cos(1°), acos
        // returns 1°, and 1 × 60 × 1.1515 ≈ 69.09 miles; 60 turns degrees of arc into nautical
        // miles and 1.1515 scales to statute miles.
        double theta = lon1 - lon2;
        double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta));
        dist = Math.acos(dist);
        dist = toDegrees(dist);
        dist = dist * 60 * 1.1515;

        return dist;
    }

    private double toRadians(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double toDegrees(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * Only checks permissions and never asks for them; on API 23 and later the result picks the
     * branch, and below that the client is built directly.
     */
    private void requestLocation() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without either permission no distances are computed, but the same sort,
                    // first-entry selection, adapter update and map start as in onConnected still
                    // take place.
                    if (locations != null && locations.size() > 0) {
                        Collections.sort(locations);
                        locations.get(0).setSelected(true);

                        adapter.setLocations(locations);
                        initMap();
                    }
                } else {
                    buildApiClient();
                }
            } else {
                buildApiClient();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

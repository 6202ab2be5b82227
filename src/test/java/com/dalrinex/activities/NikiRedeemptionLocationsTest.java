/*
 * Tests the redemption locations screen, which is opened with a JSON list in the
 * "redemptionLocations" extra. With location permission and a last known fix, the list is sorted
 * nearest first. The list and the map keep the same single selection, and a selection from either
 * side moves the camera. Without permission the JSON order is kept. Bad JSON leaves an empty list
 * and an uncounted title. The toolbar's up button closes the screen.
 */
package com.dalrinex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrinex.R;
import com.dalrinex.models.RedeemLocations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NikiRedeemptionLocationsTest {
    /**
     * Listed far-first on purpose: seen from 19.0, 72.8 the entries lie 0.01°, 0.1°, and 0.2° by
     * 0.1° away, so sorting must reverse them into Near, Middle, Far.
     */
    private static final String LOCATIONS = "["
            + "{\"name\":\"Far\",\"address\":\"3 Far Road\",\"latitude\":19.2,\"longitude\":72.9},"
            + "{\"name\":\"Near\",\"address\":\"1 Near Road\",\"latitude\":19.01,\"longitude\":72.8},"
            + "{\"name\":\"Middle\",\"address\":\"2 Middle Road\",\"latitude\":19.1,\"longitude\":72.8}]";

    private NikiRedeemptionLocations open(String json) {
        NikiRedeemptionLocations activity = Robolectric.buildActivity(NikiRedeemptionLocations.class,
                new Intent().putExtra("redemptionLocations", json)).setup().get();
        // Lets any work the screen posted during setup run before assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String title(NikiRedeemptionLocations activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listIsSortedByDistanceAndFollowsTheMap() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.0);
        here.setLongitude(72.8);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Registers a package by that name with the shadow package manager, so a lookup of that
        // name finds it.
        shadowOf(context.getPackageManager()).installPackage(maps);

        NikiRedeemptionLocations activity = open(LOCATIONS);
        // The title carries the entry count when the JSON parses.
        assertEquals("3 Redemption Locations", title(activity));
        ListView list = (ListView) activity.findViewById(R.id.redemlist);
        String[] order = {"Near", "Middle", "Far"};
        for (int i = 0; i < 3; i++) {
            RedeemLocations location = (RedeemLocations) list.getAdapter().getItem(i);
            assertEquals(order[i], location.getName());
            // Right after opening, only the first entry, here the nearest, is selected.
            assertEquals(i == 0, location.isSelected());
        }

        ViewGroup map = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.addressMap).getView();
        // Here the map fragment's view has four children: a text describing the camera, then three
        // more; clicking the last one selects the third list entry.
        assertEquals(4, map.getChildCount());
        // The camera starts on the selected entry, Near, printed to five decimals with zoom 15.
        assertEquals("Camera 19.01000, 72.80000 zoom 15.0", ((TextView) map.getChildAt(0)).getText().toString());

        map.getChildAt(3).performClick();
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 2, ((RedeemLocations) list.getAdapter().getItem(i)).isSelected());
        }

        // Inflates a fresh row for Middle; its click listener selects that entry and calls back
        // with 19.1, 72.8, which moves the camera.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("Camera 19.10000, 72.80000 zoom 15.0", ((TextView) map.getChildAt(0)).getText().toString());
        assertTrue(((RedeemLocations) list.getAdapter().getItem(1)).isSelected());
    }

    @Test
    public void withPermissionButNoFixTheListStillShows() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is granted but no fix was set, so the entries get no distance, yet all three
        // still show and the first is selected.
        ListAdapter adapter = ((ListView) open(LOCATIONS).findViewById(R.id.redemlist)).getAdapter();
        assertEquals(3, adapter.getCount());
        assertTrue(((RedeemLocations) adapter.getItem(0)).isSelected());
    }

    @Test
    public void badJsonLeavesTheListEmpty() {
        NikiRedeemptionLocations activity = open("not json");
        // Without a parsed list, the title has no count.
        assertEquals("Redemption Locations", title(activity));
        assertEquals(0, ((ListView) activity.findViewById(R.id.redemlist)).getAdapter().getCount());
    }

    @Test
    public void withoutPermissionTheOrderStaysAndBackCloses() {
        NikiRedeemptionLocations activity = open(LOCATIONS);
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.redemlist)).getAdapter();
        // Without permission nothing is sorted, so Far, first in the JSON, stays first and is
        // selected.
        assertEquals("Far", ((RedeemLocations) adapter.getItem(0)).getName());
        assertTrue(((RedeemLocations) adapter.getItem(0)).isSelected());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                // The toolbar's navigation button is an ImageButton child; every such child is
                // clicked, and the screen must finish.
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}

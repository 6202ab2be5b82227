package com.dalrinex.models;

/**
 * One entry of the "redemptionLocations" JSON list. The screen sets distance and selected.
 */
public class RedeemLocations implements Comparable<RedeemLocations> {
    private String name;
    private String address;
    private double latitude;
    private double longitude;
    /**
     * Miles from the last known position; negative while unknown.
     */
    private double distance = -1;
    private boolean selected;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Nearest first.
     */
    @Override
    public int compareTo(RedeemLocations other) {
        return Double.compare(distance, other.distance);
    }
}

/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: one location
 * result with its type code, time, coordinates and radius.
 */
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeServerError = 167;

    private final int locType;
    private final String time;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public BDLocation(int locType, String time, double latitude, double longitude, float radius) {
        this.locType = locType;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public int getLocType() {
        return locType;
    }

    public String getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}

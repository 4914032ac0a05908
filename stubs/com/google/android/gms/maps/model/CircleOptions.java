/*
 * Stand-in for Google Maps' CircleOptions (com.google.android.gms.maps.model, not served by any registry),
 * written from this app's calls: a circle to add to a map.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private LatLng mCenter;
    private double mRadius;
    private float mStrokeWidth;
    private int mFillColor;
    private int mStrokeColor;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    /** @param radius in meters */
    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    @Override
    public String toString() {
        return "Circle[" + mRadius + "m around " + mCenter + ", stroke " + mStrokeWidth + " #"
                + Integer.toHexString(mStrokeColor) + ", fill #" + Integer.toHexString(mFillColor) + "]";
    }
}

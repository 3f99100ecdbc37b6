/*
 * Stand-in for the Baidu map SDK's Overlay: a layer MapView draws over the map and offers taps
 * to, top layer first. Written for this project from the calls its code makes.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Overlay {

    /**
     * Draws this layer; the map view's projection places geographic points.
     */
    protected void draw(Canvas canvas, MapView mapView) {
    }

    /**
     * A tap on the map at point p.
     *
     * @return true when this layer used the tap
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}

/*
 * Stand-in for the Baidu map SDK's MapController: moves and zooms its MapView. Written for this
 * project from the calls its code makes.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Whether taps on the map reach the overlays.
     */
    public void enableClick(boolean enable) {
        mapView.setTapEnabled(enable);
    }

    /**
     * @return the zoom level in effect, clamped to the map's range
     */
    public int setZoom(int zoomLevel) {
        return mapView.setZoomLevel(zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    /**
     * Moves the map so point is in the centre (at once; there is no animation here).
     */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }
}

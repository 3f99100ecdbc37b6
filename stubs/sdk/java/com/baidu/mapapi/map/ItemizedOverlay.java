/*
 * Stand-in for the Baidu map SDK's ItemizedOverlay: markers added with addItem, drawn with their
 * bottom centre on their point; a tap on a marker calls onTap(index). Like the SDK, it draws and
 * hit-tests the items it was given with addItem. Written for this project from the calls its code
 * makes.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay extends Overlay {

    private final Drawable defaultMarker;

    private final MapView mapView;

    private final List<OverlayItem> items = new ArrayList<OverlayItem>();

    public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        this.defaultMarker = defaultMarker;
        this.mapView = mapView;
    }

    public void addItem(OverlayItem item) {
        items.add(item);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /** Removes every item added with addItem. */
    public void removeAll() {
        items.clear();
        if (mapView != null) {
            mapView.refresh();
        }
    }

    protected OverlayItem createItem(int i) {
        return items.get(i);
    }

    public int size() {
        return items.size();
    }

    /**
     * A tap on item index.
     *
     * @return true when the tap was used
     */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * Finds the topmost marker under p and hands its index to onTap(int).
     */
    @Override
    public boolean onTap(GeoPoint p, MapView map) {
        Point tap = map.toPixels(p);
        for (int i = items.size() - 1; i >= 0; i--) {
            Rect bounds = markerBounds(items.get(i), map);
            if (bounds != null && bounds.contains(tap.x, tap.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    @Override
    protected void draw(Canvas canvas, MapView map) {
        for (OverlayItem item : items) {
            Rect bounds = markerBounds(item, map);
            if (bounds != null) {
                Drawable marker = markerOf(item);
                marker.setBounds(bounds);
                marker.draw(canvas);
            }
        }
    }

    private Drawable markerOf(OverlayItem item) {
        return item.getMarker() != null ? item.getMarker() : defaultMarker;
    }

    private Rect markerBounds(OverlayItem item, MapView map) {
        Drawable marker = markerOf(item);
        if (marker == null || item.getPoint() == null) {
            return null;
        }
        Point pt = map.toPixels(item.getPoint());
        int w = Math.max(marker.getIntrinsicWidth(), 1);
        int h = Math.max(marker.getIntrinsicHeight(), 1);
        return new Rect(pt.x - w / 2, pt.y - h, pt.x - w / 2 + w, pt.y);
    }
}

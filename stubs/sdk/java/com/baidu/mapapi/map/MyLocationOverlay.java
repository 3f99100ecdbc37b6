/*
 * Stand-in for the Baidu map SDK's MyLocationOverlay: the layer that shows the device's own
 * position, with a compass mark when enabled. Nothing in the project feeds it a position, so only
 * the compass is drawn. Written for this project from the calls its code makes.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class MyLocationOverlay extends Overlay {

    private final MapView mapView;

    private boolean compassEnabled = false;

    public MyLocationOverlay(MapView mapView) {
        this.mapView = mapView;
    }

    public boolean enableCompass() {
        compassEnabled = true;
        mapView.refresh();
        return true;
    }

    @Override
    protected void draw(Canvas canvas, MapView map) {
        if (!compassEnabled) {
            return;
        }
        float density = map.getResources().getDisplayMetrics().density;
        float r = 14 * density;
        float cx = r + 8 * density;
        float cy = r + 8 * density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(200, 255, 255, 255));
        canvas.drawCircle(cx, cy, r, paint);
        Path needle = new Path();
        needle.moveTo(cx, cy - r * 0.8f);
        needle.lineTo(cx - r * 0.3f, cy);
        needle.lineTo(cx + r * 0.3f, cy);
        needle.close();
        paint.setColor(Color.RED);
        canvas.drawPath(needle, paint);
    }
}

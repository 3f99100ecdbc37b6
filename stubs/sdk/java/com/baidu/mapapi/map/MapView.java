/*
 * Stand-in for the Baidu map SDK's MapView. There are no map tiles here: it renders a plain
 * Web-Mercator tile grid around its centre at its zoom level, draws its overlays over it, places
 * its child views (MapView.LayoutParams) at their geographic points, and turns drags into pans,
 * taps into overlay taps and double taps (when enabled) into zooming. Written for this project
 * from the calls its code makes.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    private static final int MIN_ZOOM = 3;

    private static final int MAX_ZOOM = 19;

    private static final int TILE = 256;

    private final MapController controller = new MapController(this);

    private final List<Overlay> overlays = new ArrayList<Overlay>();

    /** The SDK's default centre, Tian'anmen in Beijing. */
    private GeoPoint center = new GeoPoint(39915000, 116404000);

    private int zoom = 12;

    private boolean tapEnabled = true;

    private boolean builtInZoomControls = false;

    private boolean doubleClickZooming = false;

    private final Paint gridPaint = new Paint();

    private final Paint controlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Rect zoomInRect = new Rect();

    private final Rect zoomOutRect = new Rect();

    private GestureDetector gestureDetector;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        gridPaint.setColor(Color.rgb(0xD6, 0xCF, 0xC0));
        gridPaint.setStrokeWidth(1);
        controlPaint.setTextAlign(Paint.Align.CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                setCenter(fromPixels(getWidth() / 2 + Math.round(distanceX), getHeight() / 2 + Math.round(distanceY)));
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return handleTap((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!doubleClickZooming) {
                    return handleTap((int) e.getX(), (int) e.getY());
                }
                setCenter(fromPixels((int) e.getX(), (int) e.getY()));
                setZoomLevel(zoom + 1);
                return true;
            }
        });
    }

    public MapController getController() {
        return controller;
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
        invalidate();
    }

    public void setDoubleClickZooming(boolean on) {
        doubleClickZooming = on;
    }

    /**
     * The overlays, bottom first; callers add and remove layers on this list.
     */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    /**
     * Redraws after overlays or items changed.
     */
    public void refresh() {
        requestLayout();
        postInvalidate();
    }

    /**
     * Empty here; in the SDK this pauses the map along with the activity.
     */
    public void onPause() {
    }

    public void onResume() {
        refresh();
    }

    public void destroy() {
        overlays.clear();
        removeAllViews();
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    void setCenter(GeoPoint point) {
        center = point;
        refresh();
    }

    int setZoomLevel(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        refresh();
        return zoom;
    }

    void setTapEnabled(boolean enabled) {
        tapEnabled = enabled;
    }

    /**
     * Screen position of a geographic point.
     */
    public Point toPixels(GeoPoint p) {
        double x = worldX(p.getLongitudeE6() / 1e6) - worldX(center.getLongitudeE6() / 1e6) + getWidth() / 2.0;
        double y = worldY(p.getLatitudeE6() / 1e6) - worldY(center.getLatitudeE6() / 1e6) + getHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /**
     * Geographic point under a screen position.
     */
    public GeoPoint fromPixels(int x, int y) {
        double size = worldSize();
        double wx = worldX(center.getLongitudeE6() / 1e6) + x - getWidth() / 2.0;
        double wy = worldY(center.getLatitudeE6() / 1e6) + y - getHeight() / 2.0;
        double lon = wx / size * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
    }

    private double worldSize() {
        return (double) TILE * (1L << zoom);
    }

    private double worldX(double lon) {
        return (lon + 180.0) / 360.0 * worldSize();
    }

    private double worldY(double lat) {
        double phi = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * worldSize();
    }

    private boolean handleTap(int x, int y) {
        if (builtInZoomControls && zoomInRect.contains(x, y)) {
            setZoomLevel(zoom + 1);
            return true;
        }
        if (builtInZoomControls && zoomOutRect.contains(x, y)) {
            setZoomLevel(zoom - 1);
            return true;
        }
        if (!tapEnabled) {
            return false;
        }
        GeoPoint p = fromPixels(x, y);
        List<Overlay> layers = new ArrayList<Overlay>(overlays);
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i).onTap(p, this)) {
                return true;
            }
        }
        return performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xED, 0xE8, 0xDC));
        // Tile borders of the current zoom level.
        double originX = worldX(center.getLongitudeE6() / 1e6) - getWidth() / 2.0;
        double originY = worldY(center.getLatitudeE6() / 1e6) - getHeight() / 2.0;
        float startX = (float) (-(originX % TILE));
        float startY = (float) (-(originY % TILE));
        for (float x = startX; x < getWidth(); x += TILE) {
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        for (float y = startY; y < getHeight(); y += TILE) {
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this);
        }
        if (builtInZoomControls) {
            drawZoomControls(canvas);
        }
    }

    private void drawZoomControls(Canvas canvas) {
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        int margin = size / 4;
        zoomInRect.set(getWidth() - margin - size, getHeight() - margin - 2 * size, getWidth() - margin,
                getHeight() - margin - size);
        zoomOutRect.set(zoomInRect.left, zoomInRect.bottom, zoomInRect.right, zoomInRect.bottom + size);
        controlPaint.setColor(Color.argb(220, 255, 255, 255));
        canvas.drawRect(zoomInRect, controlPaint);
        canvas.drawRect(zoomOutRect, controlPaint);
        controlPaint.setColor(Color.DKGRAY);
        controlPaint.setTextSize(size * 0.7f);
        canvas.drawText("+", zoomInRect.exactCenterX(), zoomInRect.bottom - size * 0.25f, controlPaint);
        canvas.drawText("-", zoomOutRect.exactCenterX(), zoomOutRect.bottom - size * 0.25f, controlPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Rect frame = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect anchor;
            if (lp.point != null) {
                // A child with a point hangs from it: with BOTTOM|CENTER_HORIZONTAL its bottom
                // centre is on the point.
                Point pt = toPixels(lp.point);
                anchor = new Rect(pt.x, pt.y, pt.x, pt.y);
            } else {
                anchor = new Rect(0, 0, getWidth(), getHeight());
            }
            Gravity.apply(lp.align, child.getMeasuredWidth(), child.getMeasuredHeight(), anchor, frame);
            child.layout(frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.CENTER);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, null, LayoutParams.CENTER);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(getContext(), attrs);
        return new LayoutParams(p.width, p.height, null, LayoutParams.CENTER);
    }

    /**
     * Places a child view on the map: at a geographic point when point is set, otherwise within
     * the map view; align is a Gravity value (81 = BOTTOM | CENTER_HORIZONTAL).
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int CENTER = Gravity.CENTER;

        public GeoPoint point;

        public int align;

        public LayoutParams(int width, int height, GeoPoint point, int align) {
            super(width, height);
            this.point = point;
            this.align = align;
        }
    }
}

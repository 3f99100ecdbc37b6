/*
 * Hosts two child views for a video call in a RelativeLayout: a remote video view that fills the
 * visible window frame and a preview SurfaceView that is given to Capture and kept above it.
 * Native rendering is registered when the layout attaches and unregistered when it detaches.
 * Requests to add, delete, resize or show a view go through add_view, delete_view, resize_preview
 * and show_view. Each one either posts a Runnable to the UI thread, when there is work and the
 * layout is attached, or completes at once. Either way the request ends in a _complete_render call
 * that carries its action code.
 */
package com.solrebex.tsm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

class VideoView extends RelativeLayout {

    private boolean isDebug = true;
    private int iCameraNo = 0;
    private int iCameraRot = 0;

    /**
     * View type codes: VT_REMOTE selects mRV and VT_PREVIEW selects mLV in every dispatcher.
     */
    private static final int VT_REMOTE = 0;
    private static final int VT_PREVIEW = 1;
    /**
     * Action codes passed back to native code through complete_action once a request finishes.
     */
    private static final int aAddView = 0;
    private static final int aDelView = 1;
    private static final int aResizeView = 2;
    private static final int aShowView = 3;
    private static final int aResizeFrame = 4;

    /**
     * Both views are null until add_view_impl creates them and are set back to null by
     * del_view_impl; the dispatchers test this to decide whether any work is needed.
     */
    private SurfaceView mLV = null;
    private RemoteVideoView mRV = null;
    /**
     * Guards the one-time setup in onAttachedToWindow and decides whether the dispatchers post to
     * the UI thread or complete at once.
     */
    private boolean isAttached = false;
    /**
     * Preview rectangle, created with the preview and updated by each resize.
     */
    private Rect rcLV = null;

    private boolean LVvisible = false;
    private boolean RVvisible = false;

    public VideoView(Context context) {
        super(context);
        Logging.LogDebugPrint(isDebug, "VV:<init>");
        isAttached = false;

        setVisibility(View.VISIBLE);
        setBackgroundColor(Color.TRANSPARENT);
        setDrawingCacheEnabled(false);
        setClipChildren(true);

        iCameraNo = 1;
        iCameraRot = 0;
        mLV = null;
        mRV = null;
        rcLV = null;
        LVvisible = false;
        RVvisible = false;

        // Fixed ids: 100 for this layout, 101 for the remote view and 102 for the preview.
        setId(100);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        Logging.LogDebugPrint(isDebug, "VV:onWindowVisibilityChanged %d", visibility);
        super.onWindowVisibilityChanged(visibility);

        // When both views exist, removing and re-adding the preview makes it the last child again,
        // so it stays drawn over the remote view when the window visibility changes.
        if (mRV != null && mLV != null) {
            removeView(mLV);
            addView(mLV);
            requestLayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Logging.LogDebugPrint(isDebug, "VV:onAttachedToWindow");
        super.onAttachedToWindow();
        // The flag makes the setup run only once per attach.
        if (!isAttached) {
            Logging.LogDebugPrint(isDebug, "VV:attach");

            setKeepScreenOn(true);
            // Native rendering is registered before the views exist; the 0,0,1,1 geometry is a
            // placeholder, since the remote view takes the window frame size and the preview can
            // be resized later through resize_preview.
            _register_vv_render();
            add_view_impl(VT_REMOTE, 0, 0, 1, 1);
            add_view_impl(VT_PREVIEW, 0, 0, 1, 1);
            isAttached = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Logging.LogDebugPrint(isDebug, "VV:onDetachedFromWindow");
        // isAttached is cleared first, so any dispatcher called from here on completes at once
        // instead of posting to the UI thread.
        if (isAttached) {
            isAttached = false;

            _unregister_vv_render();
            del_view_impl(VT_REMOTE);
            del_view_impl(VT_PREVIEW);
            removeAllViews();

            setKeepScreenOn(false);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Creates the requested view only while it is still null, so a repeated add changes nothing
     * except moving the preview to the front.
     */
    private void add_view_impl(int type, int x, int y, int w, int h) {
        RelativeLayout.LayoutParams lp;

        Logging.LogDebugPrint(isDebug, "VV:>add view impl %d", type);
        // The remote view ignores x, y, w and h and fills the visible display frame at 0,0; for
        // example, a 1080x1920 frame gives a 1080x1920 view and layout.
        if (type == VT_REMOTE && mRV == null) {
            android.graphics.Rect screenSize = new android.graphics.Rect();

            getWindowVisibleDisplayFrame(screenSize);
            w = screenSize.width();
            h = screenSize.height();
            Logging.LogDebugPrint(isDebug, "VV:create view %d %d,%d %dx%d", type, x, y, screenSize.width(), screenSize.height());

            mRV = new RemoteVideoView(getContext(), screenSize.width(), screenSize.height());
            mRV.setId(101);
            lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            addView(mRV, lp);
            RVvisible = false;
        }

        if (type == VT_PREVIEW && mLV == null) {
            Logging.LogDebugPrint(isDebug, "VV:create view %d %d,%d %dx%d", type, x, y, w, h);

            rcLV = new Rect(x, y, w, h);
            mLV = new SurfaceView(getContext());
            // The surface is placed above the window and handed to the object returned by
            // Capture.create().
            mLV.setZOrderOnTop(true);

            Capture.create().setSurface(mLV);
            mLV.setId(102);
            lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = x;
            lp.topMargin = y;
            addView(mLV, lp);
            LVvisible = false;
        }
        // Whichever type was added, the preview is moved to the last child so it stays above the
        // remote view.
        if (mLV != null)
            bringChildToFront(mLV);
        Logging.LogDebugPrint(isDebug, "VV:<add view impl %d", type);
    }

    /**
     * Posts only when the view is missing and the layout is attached; if the view exists or the
     * layout is detached, aAddView is reported at once and nothing is created. getContext() must
     * be an Activity for the cast to succeed.
     */
    private void add_view(int type, int x, int y, int w, int h) throws InterruptedException {
        Logging.LogDebugPrint(isDebug, "VV:add_view %d", type);

        View v = (type == VT_PREVIEW) ? mLV : mRV;
        if (v == null && isAttached)
            ((Activity) getContext()).runOnUiThread(new VideoView.add_view(type, x, y, w, h));
        else
            complete_action(type, aAddView);
    }

    private void del_view_impl(int type) {
        Logging.LogDebugPrint(isDebug, "VV:>del view impl %d", type);
        Method mSurfaceRelease;

        // Surface.release is found by reflection; if the lookup throws, the views are still
        // removed but their surfaces are not released here.
        try {
            mSurfaceRelease = Surface.class.getMethod("release");
        } catch (Exception ex) {
            mSurfaceRelease = null;
        }

        if (type == VT_REMOTE && mRV != null) {
            Logging.LogDebugPrint(isDebug, "VV:remove view %d", type);

            // Rendering is paused and the view hidden before it leaves the layout.
            mRV.onPause();
            mRV.setVisibility(View.GONE);

            removeView(mRV);
            if (mSurfaceRelease != null)
                try {
                    mSurfaceRelease.invoke(mRV.getHolder().getSurface());
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            mRV = null;
            RVvisible = false;
        }
        if (type == VT_PREVIEW && mLV != null) {
            Logging.LogDebugPrint(isDebug, "VV:remove view %d", type);

            mLV.setVisibility(View.GONE);

            removeView(mLV);
            if (mSurfaceRelease != null)
                try {
                    mSurfaceRelease.invoke(mLV.getHolder().getSurface());
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            mLV = null;
            rcLV = null;
            RVvisible = false;
        }
        Logging.LogDebugPrint(isDebug, "VV:<del view impl %d", type);
    }

    /**
     * Posts only when the view exists and the layout is attached; deleting a missing view, or any
     * view while detached, reports aDelView at once.
     */
    private void delete_view(int type) throws InterruptedException {
        Logging.LogDebugPrint(isDebug, "VV:delete_view %d", type);

        View v = (type == VT_PREVIEW) ? mLV : mRV;
        if (v != null && isAttached)
            ((Activity) getContext()).runOnUiThread(new VideoView.delete_view(type));
        else
            complete_action(type, aDelView);
    }

    /**
     * Replaces the preview's layout params with a w x h box at margins x and y; for example, 10,20
     * 160x120 puts it 10 px from the left and 20 px from the top. With no preview it only forces a
     * layout.
     */
    private void resize_preview_impl(int x, int y, int w, int h) {
        RelativeLayout.LayoutParams params;

        Logging.LogDebugPrint(isDebug, String.format("VV:>resize preview impl %d,%d %dx%d", x, y, w, h));
        if (mLV != null) {
            params = new RelativeLayout.LayoutParams(w, h);
            params.leftMargin = x;
            params.topMargin = y;

            mLV.setLayoutParams(params);
            rcLV.set(x, y, w, h);
        }
        forceLayout();
    }

    /**
     * Resizing applies only to the preview; without one, or when detached, aResizeView is reported
     * at once.
     */
    private void resize_preview(int x, int y, int w, int h) throws InterruptedException {
        Logging.LogDebugPrint(isDebug, "VV:resize_view %d,%d %dx%d", x, y, w, h);
        if (mLV != null && isAttached)
            ((Activity) getContext()).runOnUiThread(new VideoView.ResizePreview(x, y, w, h));
        else
            complete_action(VT_PREVIEW, aResizeView);
    }

    private void show_view_impl(int type, int bShow) {
        // 0 and 4 are View.VISIBLE and View.INVISIBLE, so a hidden view keeps its place in the
        // layout.
        int v = (bShow != 0) ? 0 : 4;

        Logging.LogDebugPrint(isDebug, "VV:>show view impl %d %d", type, v);
        // The remote view also resumes or pauses rendering along with its visibility.
        if (type == VT_REMOTE && mRV != null) {
            mRV.setVisibility(v);
            if (bShow != 0)
                mRV.onResume();
            else
                mRV.onPause();

            RVvisible = (bShow != 0);
        }
        // For the preview only the LVvisible flag changes; its visibility is left as it is.
        if (type == VT_PREVIEW && mLV != null)
            LVvisible = (bShow != 0);
        if (mLV != null)
            bringChildToFront(mLV);
        Logging.LogDebugPrint(isDebug, "VV:<show view impl %d %d", type, v);
    }

    private void show_view(int type, int bShow) {
        Logging.LogDebugPrint(isDebug, "VV:show_view %d %d", type, bShow);

        View v = (type == VT_PREVIEW) ? mLV : mRV;
        if (v != null && isAttached)
            ((Activity) getContext()).runOnUiThread(new VideoView.show_view(type, bShow));
        else
            complete_action(type, aShowView);
    }

    /**
     * Every request path ends here and passes its action code to native code.
     */
    private void complete_action(int view_type, int action) {
        Logging.LogDebugPrint(isDebug, "VV:%d action %d completed", view_type, action);
        _complete_render(action);
    }

    private native void _complete_render(int action);

    private native void _register_vv_render();

    private native void _unregister_vv_render();

    /**
     * These viewport calls forward to the remote view only while it exists; with no remote view
     * they do nothing.
     */
    public void externalRegisterViewport(Object viewPort) {
        if (mRV != null)
            mRV.registerViewport(viewPort);
    }

    public void externalUnregisterViewport(Object viewPort) {
        if (mRV != null)
            mRV.unregisterViewport(viewPort);
    }

    public void externalUpdateAll() {
        if (mRV != null)
            mRV.update_frame();
    }

    /**
     * Each Runnable captures a request's arguments so the UI thread can perform it and then report
     * completion in the same run.
     */
    class add_view implements Runnable {
        private int mType = 0;
        private int mX = 0;
        private int mY = 0;
        private int mW = 1;
        private int mH = 1;

        add_view(int type, int x, int y, int w, int h) {
            mType = type;
            mX = x;
            mY = y;
            mW = w;
            mH = h;
        }

        public void run() {
            add_view_impl(mType, mX, mY, mW, mH);
            complete_action(mType, aAddView);
        }
    }

    class delete_view implements Runnable {
        private int mType = 0;

        delete_view(int type) {
            mType = type;
        }

        public void run() {
            del_view_impl(mType);
            complete_action(mType, aDelView);
        }
    }

    class ResizePreview implements Runnable {
        int mX;
        int mY;
        int mW;
        int mH;

        ResizePreview(int x, int y, int w, int h) {
            mX = x;
            mY = y;
            mW = w;
            mH = h;
        }

        public void run() {
            resize_preview_impl(mX, mY, mW, mH);
            complete_action(VT_PREVIEW, aResizeView);
            // Layout and redraw are requested after the completion is reported.
            requestLayout();
            invalidate();
        }
    }

    class show_view implements Runnable {
        private int mType;
        private int mShow;

        show_view(int type, int bShow) {
            mType = type;
            mShow = bShow;
        }

        public void run() {
            show_view_impl(mType, mShow);
            complete_action(mType, aShowView);
        }
    }
}

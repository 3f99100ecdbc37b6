/*
 * Holds one remote video frame in a direct byte buffer, which outside code fills through
 * externalGetBuffer, and draws it with OpenGL ES 1.1 as a textured rectangle plus a quality
 * indicator. externalResize sets the frame and view sizes and marks the viewport for
 * reconfiguration. renderViewport is called with the surface size; when needed it rebuilds the
 * geometry and texture through reconfigure, uploads the frame when needRedraw is set, and then
 * draws. The frame fields are read and replaced under the object's lock, which makeBuffer and the
 * external getters share.
 */
package com.solrebex.tsm;

import android.view.Display;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

public class ViewPort {

    private static boolean isDebug = true;
    /**
     * Six vertices: two triangles drawn as one strip.
     */
    private static final int VERTS = 6;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texBuffer;
    private ShortBuffer indexBuffer;

    private int frameWidth;
    private int frameHeight;
    private int frameStride;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int texWidth;
    private int texHeight;
    private ByteBuffer frameData;
    interface VPListener {
        void updateSize(int w, int h);

        void updateFrame();
    }

    private VPListener listener;
    QualityScale scale = new QualityScale();
    Display m_Display = null;
    /**
     * needReconfigure asks for new geometry and texture on the next render; needRedraw asks for
     * the frame to be uploaded again.
     */
    private boolean needReconfigure = true;
    private boolean needRedraw = false;
    private int frameFormat = 8;
    /**
     * -1 means the full size is not yet known; resizeView fills it from the first view size.
     */
    private int fullWidth = -1;
    private int fullHeight = -1;
    /**
     * Stays -1 until reconfigure generates the texture.
     */
    private int texID = -1;
    private int frameAllocatedSize;


    /**
     * The buffers use native byte order because GL reads them directly: 72 bytes for 6 vertices of
     * 3 floats, 48 for 6 pairs of texture coordinates, and 12 for 6 short indices.
     */
    private ViewPort() {
        ByteBuffer vbb = ByteBuffer.allocateDirect(VERTS * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();

        ByteBuffer tbb = ByteBuffer.allocateDirect(VERTS * 2 * 4);
        tbb.order(ByteOrder.nativeOrder());
        texBuffer = tbb.asFloatBuffer();

        ByteBuffer ibb = ByteBuffer.allocateDirect(VERTS * 2);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
    }

    /**
     * Display whose size bounds the quality indicator.
     */
    public void setDisplay(Display display) {
        m_Display = display;
    }

    /**
     * Create a new Viewport.
     */
    public static ViewPort externalCreateViewport() {
        Logging.LogDebugPrint(isDebug, "ViewPort: externalCreateViewport()");
        ViewPort res = new ViewPort();
        return res;
    }

    public void ForceReconfigure() {
        needReconfigure = true;
    }

    /**
     * Set the size of this view port and of its frame in pixels.
     */
    public void externalResize(int x, int y, int viewW, int viewH, int frameW, int frameH) {
        Logging.LogDebugPrint(isDebug, "ViewPort: externalResize() - view (%d, %d) %dx%d, frame %dx%d", x, y, viewW, viewH, frameW, frameH);
        // The frame buffer is sized before the view geometry; the listener then gets the view's
        // right and bottom edges, so x 10 with width 100 gives 110.
        makeBuffer(frameW, frameH);

        resizeView(x, y, viewW, viewH);

        if (listener != null) {
            listener.updateSize(x + viewW, y + viewH);
        }
    }

    /**
     * Runs only when the frame size changes. Rows are frameW*2 bytes, two bytes per pixel to match
     * the GL_UNSIGNED_SHORT_5_6_5 upload, and the buffer holds texHeight rows; for example, a
     * 320-wide frame gives a 640-byte stride.
     */
    private synchronized void makeBuffer(int frameW, int frameH) {
        if (frameW != frameWidth || frameH != frameHeight) {
            frameWidth = frameW;
            frameHeight = frameH;
            texWidth = Utils.clp2(frameW);
            texHeight = Utils.clp2(frameH);
            frameStride = frameWidth * 2;

            int sizeToAlloc = frameStride * texHeight;
            // The buffer is only reallocated to grow; a smaller frame reuses the larger one.
            if (frameData == null || sizeToAlloc > frameAllocatedSize) {
                frameAllocatedSize = sizeToAlloc;
                frameData = ByteBuffer.allocateDirect(frameAllocatedSize);
                Logging.LogDebugPrint(isDebug, "MAKE_BUFFER allocation " + frameAllocatedSize);
            }
            frameData.order(ByteOrder.nativeOrder());
            frameData.position(0);
            frameData.position(0);
            needReconfigure = true;
        }
    }

    private void resizeView(int x, int y, int viewW, int viewH) {
        // An unchanged rectangle leaves the current configuration in place.
        if (x != viewX || y != viewY || viewW != viewWidth || viewH != viewHeight) {
            viewX = x;
            viewY = y;
            viewWidth = viewW;
            viewHeight = viewH;
            // Only the first size seen sets the full size; after that it follows the surface size
            // passed to renderViewport.
            if (fullWidth == -1 && fullHeight == -1) {
                fullWidth = viewWidth;
                fullHeight = viewHeight;
            }
            needReconfigure = true;
        }
    }

    void setFullSize(int fullWidth, int fullHeight) {
        this.fullWidth = fullWidth;
        this.fullHeight = fullHeight;
        needReconfigure = true;
    }

    void renderViewport(GL11 gl, int w, int h) {
        // Nothing is drawn until a frame size has been set.
        if (frameWidth == 0 || frameHeight == 0) {
            return;
        }
        // The surface size becomes the full size, so a surface resize triggers reconfiguration.
        if (w != fullWidth || h != fullHeight) {
            setFullSize(w, h);
        }
        // Reconfiguring allocates an empty texture, so needRedraw is forced to upload the frame
        // again.
        if (needReconfigure) {
            needRedraw = true;
            reconfigure(gl);
        }
        // reconfigure returns early and leaves needReconfigure true while any size is zero, and
        // drawing is skipped in that case.
        if (needReconfigure) {
            return;
        }
        gl.glBindTexture(GL11.GL_TEXTURE_2D, texID);
        checkGlError(gl);
        gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        checkGlError(gl);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Only when the frame is marked dirty, it is copied into the top-left frameWidth x
        // frameHeight area of the texture.
        if (needRedraw) {
            gl.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, frameWidth, frameHeight, GL11.GL_RGB,
                    GL11.GL_UNSIGNED_SHORT_5_6_5, frameData);
        }
        checkGlError(gl);
        gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
        gl.glEnable(GL11.GL_TEXTURE_2D);
        gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texBuffer);
        // The texture is unbound and the color reset to white before the indicator is drawn.
        gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, VERTS, GL11.GL_UNSIGNED_SHORT, indexBuffer);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        checkGlError(gl);
        gl.glColor4f(1, 1, 1, 1);
        scale.draw(gl);
        needRedraw = false;
    }

    /**
     * Rebuilds the geometry and allocates the texture for the current sizes.
     */
    void reconfigure(GL11 gl) {
        Logging.LogDebugPrint(isDebug, "ViewPort: reconfigure()");
        if (frameWidth == 0 || frameHeight == 0 || fullWidth == 0 || fullHeight == 0) {
            Logging.LogDebugPrint(isDebug, "ViewPort: reconfigure() - width or height is zero");
            return;
        }
        // The texture name is generated once and reused by later reconfigures.
        if (texID == -1) {
            // Initialise our texture
            int[] textures = new int[1];
            gl.glGenTextures(1, textures, 0);
            texID = textures[0];
        }

        needReconfigure = false;
        // View edges map to 1 - 2*pos/full and are doubled when stored; with a full width of 800,
        // a view x of 0 and a width of 400, left is 1 and rigth is 0, stored as 2 and 0.
        float left = 1.f - 2.f * (float) viewX / (float) fullWidth;
        float top = 1.f - 2.f * (float) viewY / (float) fullHeight;
        float rigth = 1.f - 2.f * (float) (viewX + viewWidth) / (float) fullWidth;
        float bottom = 1.f - 2.f * (float) (viewY + viewHeight) / (float) fullHeight;

        float ind_right = rigth;
        float ind_top = top;
        // The indicator's corner comes from the display size, kept from going below the view's
        // right and top edges, and is then doubled like the vertices.
        if (m_Display != null) {
            ind_right = 1.f - 2.f * (float) m_Display.getWidth() / (float) fullWidth;
            if (ind_right < rigth) {
                ind_right = rigth;
            }
            ind_top = 1.f - 2.f * (float) m_Display.getHeight() / (float) fullHeight;
            if (ind_top < top) {
                ind_top = top;
            }
        }
        ind_right *= 2;
        ind_top *= 2;
        scale.InitScale(ind_right, ind_top, fullWidth, fullHeight);
        Logging.LogDebugPrint(isDebug, "ViewPort : RECONF %d %d %d %d %d %d", viewX, viewY, viewWidth, viewHeight, fullWidth, fullHeight);
        Logging.LogDebugPrint(isDebug, "ViewPort : RECONF %f %f %f %f", left, rigth, top, bottom);

        float z = 0.5f;
        float[] coords = {
                left, top, z,
                left, bottom, z,
                rigth, top, z,
                rigth, bottom, z,
                rigth, top, z,
                left, bottom, z,
        };
        for (int i = 0; i < VERTS; i++) {
            for (int j = 0; j < 3; j++) {
                vertexBuffer.put(coords[i * 3 + j] * 2.0f);
            }
        }

        // dw and dh are the share of the texture the frame fills, so only that part is sampled;
        // for example, a 320-wide frame in a 512-wide texture gives 0.625.
        float dw = (float) frameWidth / (float) texWidth;
        float dh = (float) frameHeight / (float) texHeight;
        float[] texCoords = new float[]{
                0, 0, 0,
                0, dh, 0,
                dw, 0, 0,
                dw, dh, 0,
                dw, 0, 0,
                0, dh, 0
        };
        // The table has three columns per vertex, but only the first two are copied, so the zero
        // third column is skipped.
        for (int i = 0; i < VERTS; i++) {
            for (int j = 0; j < 2; j++) {
                texBuffer.put(texCoords[i * 3 + j]);
            }
        }
        for (int i = 0; i < VERTS; i++) {
            indexBuffer.put((short) i);
        }
        // Rewinding lets GL read from the start and lets the next reconfigure overwrite from index
        // 0.
        vertexBuffer.position(0);
        texBuffer.position(0);
        indexBuffer.position(0);

        gl.glBindTexture(GL11.GL_TEXTURE_2D, texID);
        checkGlError(gl);
        gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        checkGlError(gl);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        checkGlError(gl);

        // A null data pointer only allocates texWidth x texHeight storage; the pixels come later
        // from glTexSubImage2D.
        gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, texWidth, texHeight, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_SHORT_5_6_5, null);

        checkGlError(gl);
    }

    void release() {
    }

    /**
     * Callers write pixels into this buffer; makeBuffer replaces it when it must grow, so a buffer
     * fetched before that resize is no longer the one uploaded.
     */
    public synchronized Object externalGetBuffer() {
        return frameData;
    }

    public synchronized int externalGetFormat() {
        return frameFormat;
    }

    public synchronized int externalGetFrameWidth() {
        return frameWidth;
    }

    public synchronized int externalGetFrameStride() {
        return frameStride;
    }

    public synchronized int externalGetFrameHeight() {
        return frameHeight;
    }

    public void externalSetCallQuality(int quality) {
        scale.SetLevel(quality);
    }

    /**
     * Marks the frame dirty so the next renderViewport uploads it.
     */
    void externalUpdateRemoteFrame() {
        needRedraw = true;
    }

    /**
     * GL errors are logged, not thrown.
     */
    private void checkGlError(GL11 gl) {
        int err = gl.glGetError();
        if (err != 0) {
            Logging.LogDebugPrint(isDebug, "R:OGLES error %d", err);
        }
    }

    /**
     * rl must not be null, because the current right and bottom edges are sent to it at once.
     */
    void SetListener(VPListener rl) {
        listener = rl;
        listener.updateSize(viewX + viewWidth, viewY + viewHeight);
    }
}

package com.solrebex.tsm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * Call quality indicator drawn over the remote video: up to five rising bars in the corner
 * given to InitScale, lit up to the current level.
 */
public class QualityScale {

    private static final int BARS = 5;

    private final FloatBuffer vertexBuffer;

    private int level = 0;

    public QualityScale() {
        // 5 bars × 4 vertices × 3 floats × 4 bytes = 240 bytes. The buffer is direct and in native
        // order, as glVertexPointer needs.
        ByteBuffer vbb = ByteBuffer.allocateDirect(BARS * 4 * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
    }

    /**
     * Lays the bars out from the corner (right, top) in the view's coordinates, each bar about 8
     * pixels wide on a full view of fullW x fullH.
     */
    public void InitScale(float right, float top, int fullW, int fullH) {
        // 16 units over the full size in GL's -1..1 span (width 2) is 8 pixels. For example, fullW
        // 640 gives barW 0.025, which is 0.025 / 2 × 640 = 8 px.
        float barW = 16.f / fullW;
        float unitH = 16.f / fullH;
        vertexBuffer.position(0);
        for (int i = 0; i < BARS; i++) {
            // right is the screen's left edge in this view's mirrored x, so bars grow leftwards.
            float x0 = right + (BARS - i) * barW * 1.5f;
            // Bars sit 1.5 widths apart, which leaves a half-bar gap between them.
            float x1 = x0 - barW;
            // All bars share the bottom edge, BARS units below top. Bar i is i + 1 units tall, so
            // the fifth bar reaches top.
            float y0 = top - unitH * BARS;
            float y1 = y0 + unitH * (i + 1);
            // Vertex order (x0,y0), (x1,y0), (x0,y1), (x1,y1) makes one quad as a 4-vertex
            // triangle strip.
            float[] quad = { x0, y0, 0, x1, y0, 0, x0, y1, 0, x1, y1, 0 };
            vertexBuffer.put(quad);
        }
        // Rewound because glVertexPointer reads from the buffer's position.
        vertexBuffer.position(0);
    }

    /**
     * @param level 0 to 5
     */
    public void SetLevel(int level) {
        // Clamped to 0..BARS: 7 gives 5, and -1 gives 0.
        this.level = Math.max(0, Math.min(BARS, level));
    }

    public void draw(GL11 gl) {
        // Texturing is off so the bars draw in flat colour. It is not turned back on here.
        gl.glDisable(GL11.GL_TEXTURE_2D);
        gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
        for (int i = 0; i < BARS; i++) {
            if (i < level) {
                gl.glColor4f(0.2f, 0.9f, 0.2f, 1f);
            } else {
                gl.glColor4f(0.4f, 0.4f, 0.4f, 0.6f);
            }
            // Bar i's four vertices start at index i × 4.
            gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, i * 4, 4);
        }
        // Resets the colour so that later drawing is not tinted.
        gl.glColor4f(1, 1, 1, 1);
    }
}

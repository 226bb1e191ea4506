package gl.texture;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import rs.lib.mp.pixi.Painter;

/**
 * Quad buffer
 */
public final class QuadBuffer {
    private FloatBuffer vertexBuffer;

    private final int vertexCount;

    /**
     * Draw Quad
     *
     * @param transform     position rectangle
     * @param tex_transform texture coordinate rectangle
     */
    public final void drawQuad(Painter transform, Painter tex_transform) {
        // Interleaved x, y, u, v per vertex, in the order top-left, top-right, bottom-left,
        // bottom-right. This order forms two triangles as a triangle strip (GL_TRIANGLE_STRIP).
        float[] vertices = {transform.getLeft(), transform.getTop(), tex_transform.getLeft(), tex_transform.getTop(), transform.getRight(), transform.getTop(), tex_transform.getRight(), tex_transform.getTop(), transform.getLeft(), transform.getBottom(), tex_transform.getLeft(), tex_transform.getBottom(), transform.getRight(), transform.getBottom(), tex_transform.getRight(), tex_transform.getBottom()};
        ((Buffer) this.vertexBuffer).rewind();
        this.vertexBuffer.put(vertices);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        // Position is attribute 0 starting at float 0 and the texture coordinate is attribute 1
        // starting at float 2. The 16-byte stride is one vertex of 4 floats. The shader must use
        // these locations.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, ((Buffer) this.vertexBuffer).position(0));
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, ((Buffer) this.vertexBuffer).position(2));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.vertexCount);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(0);
    }

    public QuadBuffer() {
        this.vertexCount = 4;
        // 4 vertices × 4 floats × 4 bytes = 64 bytes. The buffer is direct and in native order, as
        // GL needs for client-side arrays.
        this.vertexBuffer = ByteBuffer.allocateDirect(4 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}

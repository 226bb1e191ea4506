/*
 * Stores x, y and z in one float array. Reads of the x-y pair return fresh Vector2 objects, while
 * setXY and normalize write into the array in place.
 */
package gl.texture;

/**
 * Simple 3D vector, built on Vector2 for its pairs
 */
public final class Vector3 {
    /**
     * Always three floats: x, y then z.
     */
    private float[] components;

    public Vector3(float x, float y, float z) {
        this.components = new float[]{x, y, z};
    }

    public final float getZ() {
        return this.components[2];
    }

    /**
     * A new vector of x and y.
     */
    public final Vector2 getXY() {
        // Changing the returned vector leaves this one as it was.
        return new Vector2(this.components[0], this.components[1]);
    }

    public final void setXY(Vector2 vector2) {
        // Copies the values, so the given Vector2 is not kept.
        this.components[0] = vector2.getX();
        this.components[1] = vector2.getY();
    }

    /**
     * The point's place in a plane of constant z: a new vector of x and y. Subtracting a ray's
     * planar part times eye.z / ray.z from the eye's gives where the ray meets the plane z = 0.
     */
    public final Vector2 getPlanar() {
        return getXY();
    }

    public final void normalize() {
        // Changes this vector in place. A zero vector gives NaN components.
        float f = (float) (1.0d / Math.sqrt((this.components[0] * this.components[0]) + (this.components[1] * this.components[1]) + (this.components[2] * this.components[2])));
        for (int i = 0; i < 3; i++) {
            this.components[i] = this.components[i] * f;
        }
    }
}

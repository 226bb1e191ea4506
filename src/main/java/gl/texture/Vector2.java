/*
 * A mutable 2D float vector stored in a two-element array. The arithmetic methods return new
 * vectors, while normalize and the setters change this one in place.
 */
package gl.texture;

/**
 * Simple 2D vector
 */
public final class Vector2 {
    private float[] components;

    public final float getComponent(int i) {
        return this.components[i];
    }

    public final Vector2 transform(Matrix2 matrix2) {
        // Uses matrix elements 0 and 2 for the new x and elements 1 and 3 for the new y: x' = x·m0
        // + y·m2, y' = x·m1 + y·m3.
        return new Vector2((getX() * matrix2.getElement(0)) + (getY() * matrix2.getElement(2)), (getX() * matrix2.getElement(1)) + (getY() * matrix2.getElement(3)));
    }

    public final Vector2 rotate(float angle) {
        // angle is in degrees and turns counterclockwise in a y-up frame: (1, 0) rotated by 90
        // gives about (0, 1).
        float rad = ((float) Math.PI) * angle / 180.0f;
        float sinT = (float) Math.sin(rad);
        float cosT = (float) Math.cos(rad);
        return new Vector2((this.components[0] * cosT) - (this.components[1] * sinT), (this.components[0] * sinT) + (this.components[1] * cosT));
    }

    public final float[] toArray() {
        // Returns the backing array itself, so writes to it change this vector.
        return this.components;
    }

    public final float getX() {
        return this.components[0];
    }

    public final float getY() {
        return this.components[1];
    }

    public final Vector2 subtract(Vector2 vector2) {
        float[] own = this.components;
        float[] other = vector2.components;
        return new Vector2(own[0] - other[0], own[1] - other[1]);
    }

    public final Vector2 times(float scale) {
        float[] values = this.components;
        return new Vector2(values[0] * scale, values[1] * scale);
    }

    public final void normalize() {
        // Scales in place to length 1: (3, 4) has length 5 and becomes (0.6, 0.8). A zero vector
        // gets NaN components, since 0 times infinity is NaN.
        float invLength = (float) (1.0d / Math.sqrt((this.components[0] * this.components[0]) + (this.components[1] * this.components[1])));
        this.components[0] = this.components[0] * invLength;
        this.components[1] = this.components[1] * invLength;
    }

    public final Vector2 add(Vector2 vector2) {
        float[] own = this.components;
        float[] other = vector2.components;
        return new Vector2(own[0] + other[0], own[1] + other[1]);
    }

    public final void setX(float x) {
        this.components[0] = x;
    }

    public final void setY(float y) {
        this.components[1] = y;
    }

    public final Vector2 scaled(float scale) {
        float[] values = this.components;
        // Gives the same result as times.
        return new Vector2(values[0] * scale, values[1] * scale);
    }

    @Override
    public String toString() {
        return "x:" + getX() + " y:" + getY();
    }

    public Vector2() {
        this.components = new float[2];
    }

    public Vector2(float x, float y) {
        this.components = new float[2];
        this.components[0] = x;
        this.components[1] = y;
    }

    public Vector2(Vector2 vector2) {
        this.components = new float[2];
        float[] values = this.components;
        float[] source = vector2.components;
        // The components are copied, so the new vector does not share the source's array.
        values[0] = source[0];
        values[1] = source[1];
    }

    public Vector2(float value) {
        this.components = new float[2];
        this.components[0] = value;
        this.components[1] = value;
    }

}

/*
 * Pairs two Vector2 columns. getElement and toArray expose the same four floats, one by index and
 * the other as a fresh array.
 */
package gl.texture;

/**
 * 2x2 matrix stored by columns: the first column is the current vector, the second the previous
 * one (a touch's new and last point, or a rotation's two columns).
 */
public final class Matrix2 {
    private Vector2 current;

    private Vector2 previous;

    /**
     * Every element is f; -1 marks "no touch".
     */
    public Matrix2(float f) {
        // Each column gets its own Vector2, so changing one does not change the other.
        this.current = new Vector2(f);
        this.previous = new Vector2(f);
    }

    /**
     * Column-major: 0 and 1 are the current column, 2 and 3 the previous one.
     */
    public final float getElement(int i) {
        // Index 3 picks the previous column and component 3 % 2 = 1, its y.
        return (i < 2 ? this.current : this.previous).getComponent(i % 2);
    }

    /**
     * A new array of the four elements in column-major order, as a vec4 or mat2 uniform takes it.
     */
    public final float[] toArray() {
        return new float[]{this.current.getX(), this.current.getY(), this.previous.getX(), this.previous.getY()};
    }

    public final Vector2 getCurrent() {
        return this.current;
    }

    /**
     * Keeps the vector itself, not a copy.
     */
    public final void setCurrent(Vector2 vector2) {
        this.current = vector2;
    }

    public final void setPrevious(Vector2 vector2) {
        // Like setCurrent, this stores the reference itself.
        this.previous = vector2;
    }
}

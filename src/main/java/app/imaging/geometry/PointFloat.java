/*
 * Mutable float coordinate pair with public fields and no checks.
 */
package app.imaging.geometry;

public class PointFloat {
    public float x;
    public float y;

    public PointFloat(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

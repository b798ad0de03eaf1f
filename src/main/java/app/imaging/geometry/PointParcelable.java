/*
 * Mutable float x and y pair; it declares no interfaces or methods.
 */
package app.imaging.geometry;

public class PointParcelable {
    public float x;
    public float y;

    public PointParcelable(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

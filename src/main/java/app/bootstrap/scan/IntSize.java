/*
 * Plain mutable pair with public fields and no checks; negative numbers are kept as given.
 */
package app.bootstrap.scan;

/**
 * A pair of ints; page rows keep each crop point as the JSON of one (x in width, y in height).
 */
public class IntSize {
    public int width;
    public int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

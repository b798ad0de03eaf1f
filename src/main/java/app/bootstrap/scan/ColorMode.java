/*
 * Each constant carries an explicit code; a row stores value, not the ordinal.
 */
package app.bootstrap.scan;

/**
 * Page filters. value is what a page row keeps in colorFilter.
 */
public enum ColorMode {
    COLOR(0),
    GRAY_SCALE(1),
    BLACK_WHITE(2),
    PHOTOGRAPH(3);

    public final int value;

    ColorMode(int value) {
        this.value = value;
    }
}

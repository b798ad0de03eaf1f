/*
 * Camera flash setting, off or on.
 */
package billing.support;

public enum FlashMode {
    OFF,
    ON
}

/*
 * Gesture kinds; TAP is the only one.
 */
package shared.device.support;

public enum GestureType {
    TAP
}

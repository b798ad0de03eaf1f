/*
 * Autofocus choices; FOCUS_WITH_MARKER is the only one.
 */
package shared.device.support;

public enum AutoFocusMode {
    FOCUS_WITH_MARKER
}

/*
 * Immutable pair of the file an update step dealt with and its numeric outcome code.
 */
package app.hotupdate.event;

/**
 * Result of one update step: 0 current, 1 downloaded, 2 failed, 3 reset, -1 config request failed.
 */
public class UpdateEvent {
    public final String fileName;
    public final int code;

    public UpdateEvent(String fileName, int code) {
        this.fileName = fileName;
        this.code = code;
    }
}

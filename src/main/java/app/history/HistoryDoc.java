/*
 * Holds one history entry, which is just a reference to its file.
 */
package app.history;

import java.io.File;

public class HistoryDoc {

    public File file;
}

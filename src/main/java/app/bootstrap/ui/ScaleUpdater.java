/*
 * Runs when the turn animation ends: it stores the final angle on the editor and invalidates the
 * crop view so that it redraws at that angle.
 */
package app.bootstrap.ui;

import com.sysafen.scan.ui.DocumentEditActivity;

/**
 * End of the page editor's turn animation: keeps the new angle for the save.
 */
public class ScaleUpdater implements Runnable {
    private final DocumentEditActivity activity;
    private final float degree;

    public ScaleUpdater(DocumentEditActivity activity, float degree) {
        this.activity = activity;
        this.degree = degree;
    }

    @Override
    public void run() {
        activity.rotateDegree = degree;
        activity.cropView.invalidate();
    }
}

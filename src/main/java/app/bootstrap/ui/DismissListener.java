/*
 * Only dismisses the dialog; the result screen stays open, and nothing is exported or finished.
 */
package app.bootstrap.ui;

import android.content.DialogInterface;

import com.sysafen.scan.ui.DocumentResultActivity;

/**
 * Back dialog after an export: closes the dialog and stays on the screen.
 */
public class DismissListener implements DialogInterface.OnClickListener {

    public final DocumentResultActivity activity;

    public DismissListener(DocumentResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

/*
 * Dismisses the dialog first, then finishes the result activity; these are the same steps as
 * CloseDialogListener, wired to the dialog shown after an export.
 */
package app.bootstrap.ui;

import android.content.DialogInterface;

import com.sysafen.scan.ui.DocumentResultActivity;

/**
 * Back dialog after an export: closes the dialog, then leaves the screen.
 */
public class ExitAfterDismissListener implements DialogInterface.OnClickListener {

    public final DocumentResultActivity activity;

    public ExitAfterDismissListener(DocumentResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}

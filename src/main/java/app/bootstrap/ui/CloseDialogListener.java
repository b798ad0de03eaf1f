/*
 * Dismisses the dialog before finishing the result activity, so the dialog is gone by the time its
 * window closes.
 */
package app.bootstrap.ui;

import android.content.DialogInterface;

import com.sysafen.scan.ui.DocumentResultActivity;

/**
 * Back dialog before any export: the user leaves without exporting.
 */
public class CloseDialogListener implements DialogInterface.OnClickListener {

    public final DocumentResultActivity activity;

    public CloseDialogListener(DocumentResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}

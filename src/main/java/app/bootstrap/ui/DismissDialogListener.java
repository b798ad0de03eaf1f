/*
 * Click handler that only dismisses the given dialog. It sets no export format and starts no
 * export.
 */
package app.bootstrap.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.sysafen.scan.ui.PdfToImageActivity;

public class DismissDialogListener implements View.OnClickListener {

    public final PdfToImageActivity activity;
    public final AlertDialog dialog;

    public DismissDialogListener(PdfToImageActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}

/*
 * Click handler for the export dialog's confirm button. It closes the dialog, turns the state of
 * the first two check boxes into a format code stored on the activity, and then starts the export.
 */
package app.bootstrap.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.sysafen.scan.ui.PdfToImageActivity;

public class ConfirmExportClickListener implements View.OnClickListener {

    public final PdfToImageActivity activity;
    public final AlertDialog dialog;
    public final AppCompatCheckBox firstCheckBox;
    public final AppCompatCheckBox secondCheckBox;

    public ConfirmExportClickListener(PdfToImageActivity activity,
                                      AlertDialog dialog,
                                      AppCompatCheckBox firstCheckBox,
                                      AppCompatCheckBox secondCheckBox) {
        this.activity = activity;
        this.dialog = dialog;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // The first box wins if both are checked. With neither checked the code falls to 3, which
        // ConvertPagesTask writes as WebP.
        if (firstCheckBox.isChecked()) {
            activity.exportFormat = 1;
        } else if (secondCheckBox.isChecked()) {
            activity.exportFormat = 2;
        } else {
            activity.exportFormat = 3;
        }
        // The format is stored on the activity before export starts because ConvertPagesTask reads
        // activity.exportFormat when it writes each page.
        PdfToImageActivity.exportPdf(activity);
    }
}

/*
 * After dismissing, it reuses the activity's own click routing with the export button id, so the
 * export sheet opens as if that button had been tapped.
 */
package app.bootstrap.ui;

import android.content.DialogInterface;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.DocumentResultActivity;

/**
 * Back dialog before any export: closes the dialog and opens the export sheet instead of leaving.
 */
public class ExportClickListener implements DialogInterface.OnClickListener {

    public final DocumentResultActivity activity;

    public ExportClickListener(DocumentResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.onViewClicked(R.id.btn_export);
    }
}

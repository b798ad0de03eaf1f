/*
 * Click handler that makes three check boxes behave as one choice by checking the third and
 * clearing the other two. With the first two clear, ConfirmExportClickListener falls through to
 * format 3, which ConvertPagesTask writes as WebP.
 */
package app.bootstrap.ui;

import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.sysafen.scan.ui.PdfToImageActivity;

public class SelectThirdOptionListener implements View.OnClickListener {

    public final PdfToImageActivity activity;
    public final AppCompatCheckBox firstCheckBox;
    public final AppCompatCheckBox secondCheckBox;
    public final AppCompatCheckBox thirdCheckBox;

    public SelectThirdOptionListener(PdfToImageActivity activity,
                                     AppCompatCheckBox firstCheckBox,
                                     AppCompatCheckBox secondCheckBox,
                                     AppCompatCheckBox thirdCheckBox) {
        this.activity = activity;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.thirdCheckBox = thirdCheckBox;
    }

    @Override
    public void onClick(View v) {
        firstCheckBox.setChecked(false);
        secondCheckBox.setChecked(false);
        // Setting the box to true, rather than toggling it, means a repeat click on the same
        // option leaves it selected.
        thirdCheckBox.setChecked(true);
    }
}

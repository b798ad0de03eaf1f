/*
 * Shows a full-width bottom sheet with PNG, PDF and cancel choices. The choice is reported through
 * clickListener as which=1 for PNG and which=2 for PDF, always with a null dialog argument. Cancel
 * only closes the sheet, and a tap from any other view is ignored without dismissing. The dialog,
 * its window placement and its click wiring are all built in onCreateDialog.
 */
package app.ui.sharedoc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.idevsze.office.scanner.R;

public class ShareDocDialog extends DialogFragment implements View.OnClickListener
{
	/**
	 * Optional; when it is null, choosing a format only dismisses the sheet.
	 */
	public DialogInterface.OnClickListener clickListener;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id){
			case R.id.btn_png:
				if (clickListener != null) {
					// The dialog argument is null, so listeners must rely on which alone.
					clickListener.onClick(null, 1);
				}
				break;
			case R.id.btn_pdf:
				if (clickListener != null) {
					clickListener.onClick(null, 2);
				}
				break;
			case R.id.cancel:
				break;
			default: return;
		}
		// Allowing state loss lets the sheet close even after the host has saved its instance
		// state.
		dismissAllowingStateLoss();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

		// 初始化dialog
		Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_BottomSheet);
		dialog.setContentView(R.layout.layout_bottom_dialog_share_doc);
		dialog.setCanceledOnTouchOutside(true);

		Window window = dialog.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		// Anchoring to the bottom at match-parent width makes the dialog look like a bottom sheet.
		lp.gravity = Gravity.BOTTOM;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		View png = dialog.findViewById(R.id.btn_png);
		View pdf = dialog.findViewById(R.id.btn_pdf);
		png.setOnClickListener(this);
		pdf.setOnClickListener(this);
		dialog.findViewById(R.id.cancel).setOnClickListener(this);

		return dialog;
	}
}

/*
 * A DialogFragment that builds its own plain Dialog styled as a bottom sheet. Both buttons go to
 * the fragment's onClick, which passes only the delete button on to clickListener and then closes
 * the sheet either way.
 */
package app.scan.core.ui.sharedoc;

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

/**
 * Bottom sheet asking to confirm removing the last page; confirming reports which = 1 through
 * clickListener, cancel only closes the sheet.
 */
public class DeleteConfirmDialog extends DialogFragment implements View.OnClickListener {
    public DialogInterface.OnClickListener clickListener;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_delete && clickListener != null) {
            // The dialog argument is null, so the receiver must rely on which alone.
            clickListener.onClick(null, 1);
        }
        // dismissAllowingStateLoss avoids an exception when the click lands after the host has
        // saved its state.
        dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_BottomSheet);
        dialog.setContentView(R.layout.layout_bottom_dialog_delete_confirm);
        // Tapping outside cancels the sheet without calling clickListener.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The attributes are changed after setContentView and written back, which pins the sheet
        // to the bottom at full width.
        window.setAttributes(lp);
        dialog.findViewById(R.id.btn_delete).setOnClickListener(this);
        dialog.findViewById(R.id.cancel).setOnClickListener(this);
        return dialog;
    }
}

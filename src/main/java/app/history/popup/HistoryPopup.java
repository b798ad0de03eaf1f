/*
 * Shows a small popup menu of copy, delete, share and rename actions for one history item, and
 * dims the host activity while the menu is open. The constructor inflates the menu and hides
 * actions according to mode. It also installs a PopupDismissListener, which restores full window
 * alpha when the popup closes. onClick dispatches each tap. For delete, share and rename, onClick
 * casts actionListener to ItemActionBridge to reach the owning activity's adapter and the item's
 * position. The listener therefore has to be set to such a bridge before those actions are tapped.
 * After a handled tap the popup dismisses itself.
 */
package app.history.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.bootstrap.ui.ItemActionBridge;
import app.ui.RenameCancelListener;
import app.bootstrap.ui.RenameListener;

import app.history.HistoryDoc;
import app.history.adapter.HistoryAdapter;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.HomeActivity;

import java.io.File;
import java.util.List;

public class HistoryPopup extends PopupWindow implements View.OnClickListener {
    public View contentView;
    /**
     * Must be an Activity, because the constructor and the dismiss listener cast it to one in
     * order to change the window alpha.
     */
    public Context context;
    public int mode;
    /**
     * Left null by the constructor and assigned from outside; the click handler requires it to be
     * an ItemActionBridge for delete, share and rename.
     */
    public PopupActionListener actionListener;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.pop_copy:
                // copy has no action; only the listener is required
                if (actionListener == null) {
                    throw new NullPointerException();
                }
                break;
            case R.id.pop_delete:
            {
                // The bridge carries both the owning activity, through which the adapter is
                // reached, and the position of the item the menu was opened for.
                ItemActionBridge bridge = (ItemActionBridge) actionListener;
                // The file is deleted from storage first, and then its entry is taken out of the
                // adapter's backing list.
                bridge.owner.activity.adapter.getItem(bridge.position).file.delete();
                HistoryAdapter adapter = bridge.owner.activity.adapter;
                int position = bridge.position;
                adapter.getData().remove(position);
                adapter.notifyItemRemoved(position);
                List<HistoryDoc> data = adapter.getData();
                if ((data != null ? data.size() : 0) == 0) {
                    adapter.notifyDataSetChanged();
                }
                // Rebinds every row from the removed position to the end so that their child-click
                // positions match the shortened list. For example, with 5 items, deleting position
                // 1 leaves 4 items, and the range (1, 3) rebinds positions 1 to 3.
                adapter.notifyItemRangeChanged(position, adapter.getData().size() - position);
                bridge.owner.activity.adapter.notifyDataSetChanged();
                break;
            }
            case R.id.pop_share:
            {
                ItemActionBridge bridge = (ItemActionBridge) actionListener;
                File file = bridge.owner.activity.adapter.getItem(bridge.position).file;
                HomeActivity activity = bridge.owner.activity;
                String absolutePath = file.getAbsolutePath();
                if (activity == null) {
                    throw new NullPointerException();
                }
                // From Android N onward the file is shared as a FileProvider content URI whose
                // authority is the package name followed by ".provider"; older versions get a
                // plain file URI.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(activity,
                        activity.getApplicationContext().getPackageName() + ".provider", new File(absolutePath))
                        : Uri.fromFile(new File(absolutePath)));
                // A wildcard type lets any app that accepts ACTION_SEND appear in the chooser,
                // whatever the file's format.
                intent.setType("*/*");
                activity.startActivity(Intent.createChooser(intent, "Share"));
                break;
            }
            case R.id.pop_rename:
            {
                ItemActionBridge bridge = (ItemActionBridge) actionListener;
                View renameView = LayoutInflater.from(bridge.owner.activity).inflate(R.layout.layout_pdf_rename, null);
                InputMethodManager inputMethodManager = (InputMethodManager) renameView.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard request is skipped if the input method service is unavailable.
                if (inputMethodManager != null) {
                    renameView.requestFocus();
                    // The keyboard request is made before the rename dialog is built.
                    inputMethodManager.showSoftInput(renameView, InputMethodManager.SHOW_IMPLICIT);
                }
                EditText editText = renameView.findViewById(R.id.pdf_rename_et);
                // Renaming itself happens in RenameListener, which receives the bridge and the
                // text field. Cancel goes to RenameCancelListener with the same bridge.
                new AlertDialog.Builder(bridge.owner.activity)
                        .setTitle(bridge.owner.activity.getResources().getString(R.string.more_rename_dialog_title))
                        .setView(renameView).setPositiveButton(android.R.string.ok, new RenameListener(bridge, editText))
                        .setNegativeButton(android.R.string.cancel, new RenameCancelListener(bridge)).create().show();
                break;
            }
            default:
                break;
        }
        dismiss();
    }

    /**
     * Has no methods; the click handler expects the object assigned to actionListener to be an
     * ItemActionBridge.
     */
    public interface PopupActionListener{
    }

    /**
     * Mode 1 hides rename and copy, mode 2 hides copy, and mode 3 hides rename; any other value
     * leaves all four actions visible.
     */
    public HistoryPopup(Context context, int mode) {
        super(context);
        this.context = context;
        this.mode = mode;

        contentView = LayoutInflater.from(context).inflate(R.layout.layout_history_pop_window, null);
        View pop_copy = contentView.findViewById(R.id.pop_copy);
        View pop_delete = contentView.findViewById(R.id.pop_delete);
        View pop_share = contentView.findViewById(R.id.pop_share);
        View pop_rename = contentView.findViewById(R.id.pop_rename);
        pop_copy.setOnClickListener(this);
        pop_delete.setOnClickListener(this);
        pop_share.setOnClickListener(this);
        pop_rename.setOnClickListener(this);
        switch (this.mode) {
            case 1:
                pop_rename.setVisibility(View.GONE);
                pop_copy.setVisibility(View.GONE);
                break;
            case 2:
                pop_copy.setVisibility(View.GONE);
                break;
            case 3:
                pop_rename.setVisibility(View.GONE);
                break;
        }
        setContentView(contentView);

        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable lets a touch outside the menu close it, which
        // triggers the alpha restore.
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // A fully transparent background means the popup draws nothing behind its own layout.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);
        // Dims the activity as soon as the popup is constructed, not when it is shown.
        setWindowAlpha((Activity) context, 0.8f);
        setOnDismissListener(new PopupDismissListener(this));
    }

    /**
     * Changes the alpha of the whole activity window and adds the dim-behind flag. The dismiss
     * path calls this again with 1.0, which restores opacity but leaves the flag set.
     */
    public final void setWindowAlpha(Activity context, float alpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = alpha;
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }
}

/*
 * Reads the trimmed name, finds the row through the bridge and renames the file on disk; the model
 * and its single adapter row change only when the rename succeeds.
 */
package app.bootstrap.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.history.HistoryDoc;
import app.history.adapter.HistoryAdapter;

import java.io.File;

/**
 * OK in the rename dialog: renames the row's file to the typed name (keeping its extension) and
 * shows the new name in the list.
 */
public class RenameListener implements DialogInterface.OnClickListener {
    public final ItemActionBridge bridge;
    public final EditText editText;

    public RenameListener(ItemActionBridge bridge, EditText editText) {
        this.bridge = bridge;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = editText.getText().toString().trim();
        HistoryAdapter adapter = bridge.owner.activity.adapter;
        HistoryDoc doc = adapter.getItem(bridge.position);
        // An empty or all-space name skips the rename and only closes the dialog.
        if (name.length() > 0) {
            String oldName = doc.file.getName();
            int dot = oldName.lastIndexOf('.');
            // dot > 0 means a name that only starts with a dot, such as .scan, has no extension;
            // report.pdf gives .pdf.
            String extension = dot > 0 ? oldName.substring(dot) : "";
            // A typed name that already ends with the extension is not doubled: notes.pdf stays as
            // it is, while notes becomes notes.pdf.
            File renamed = new File(doc.file.getParentFile(), name.endsWith(extension) ? name : name + extension);
            // An existing target is never overwritten; if renameTo fails, the row keeps its old
            // file and nothing is redrawn.
            if (!renamed.exists() && doc.file.renameTo(renamed)) {
                doc.file = renamed;
                adapter.notifyItemChanged(bridge.position);
            }
        }
        dialog.dismiss();
    }
}

/*
 * Restores the host activity window to full opacity when its HistoryPopup closes, undoing the 0.8
 * alpha set at construction.
 */
package app.history.popup;

import android.app.Activity;
import android.widget.PopupWindow;

public class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final HistoryPopup popup;

    public PopupDismissListener(HistoryPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onDismiss() {
        this.popup.setWindowAlpha((Activity) this.popup.context, 1.0f);
    }
}

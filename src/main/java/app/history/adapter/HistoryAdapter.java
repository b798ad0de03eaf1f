/*
 * Binds each HistoryDoc to one row of the item_history_doc_scan layout; the base quick adapter
 * calls convert for every row it binds. A row shows only the file's name, with the ad container
 * hidden and the info card shown. Taps on the more button and the info view are not handled here;
 * they are reported through the base adapter's child-click mechanism.
 */
package app.history.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.history.HistoryDoc;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import com.idevsze.office.scanner.R;

import java.io.File;
import java.util.List;

public class HistoryAdapter extends BaseQuickAdapter<HistoryDoc, BaseViewHolder> {
    public HistoryAdapter(List<HistoryDoc> data) {
        super(R.layout.item_history_doc_scan, data);
    }

    @Override
    public void convert(BaseViewHolder helper, HistoryDoc item) {
        CardView cardView = helper.getView(R.id.cardView_info);
        RelativeLayout relativeLayout = helper.getView(R.id.rl_native_ads);
        // A null entry throws before the visibility or text of the row is touched.
        if (item == null) {
            throw new NullPointerException();
        }
        // The ad container is always hidden and the info card always shown.
        relativeLayout.setVisibility(View.GONE);
        cardView.setVisibility(View.VISIBLE);
        File file = item.file;
        ((TextView) helper.getView(R.id.tv_name)).setText(file.getName());
        // Registering these ids as child clicks lets the listener set on the adapter receive taps
        // on them along with this row's position.
        helper.addOnClickListener(R.id.btn_more);
        helper.addOnClickListener(R.id.info);
    }
}

/*
 * Binds a list of document pages into a two-column grid of draggable cards, each showing a page
 * image and a page label. convert sizes the item and its two nested card views from parentWidth,
 * which the constructor takes as the width of the list. It then loads the page's image file and
 * formats the label from the item's position.
 */
package app.pdf.export.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.model.DocPageModel;

import java.util.List;
import java.util.Locale;

public class PageThumbnailAdapter extends BaseItemDraggableAdapter {

    public int parentWidth;

    public PageThumbnailAdapter(List<DocPageModel> data, int width) {
        super(R.layout.item_document_result, data);
        parentWidth = width;
    }

    @Override
    public void convert(BaseViewHolder helper, Object object) {
        DocPageModel item = (DocPageModel) object;
        View card = helper.getView(R.id.card);
        ViewGroup.LayoutParams params = card.getLayoutParams();
        // Two columns share the width minus 2.5 spacing units. For example, parentWidth 1080 and a
        // spacing of 16 px give lrPadding 40 and a card width of (1080 - 40) / 2 = 520.
        int lrPadding = (int) (2.5f * context.getResources().getDimensionPixelSize(R.dimen.spacing));
        params.width = (parentWidth - lrPadding) / 2;
        card.setLayoutParams(params);

        View cardView = helper.getView(R.id.cardView);
        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
        // The inner card is 97% of the card width, in a 3:4 portrait shape. A width of 520 gives
        // 504 wide (504.4 truncated) and 504 * 4 / 3 = 672 tall.
        layoutParams.width  = (int) (params.width * 0.97f);
        layoutParams.height = layoutParams.width * 4/3;
        cardView.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams itemParams = helper.itemView.getLayoutParams();
        // The row item takes a full half of parentWidth, 540 in the example, which is wider than
        // the card inside it.
        itemParams.width = parentWidth / 2;
        helper.itemView.setLayoutParams(itemParams);

        ImageView imageView = helper.getView(R.id.iv_doc);
        String path = item.getFile();
        // Memory and disk caching are both off, so a page file changed under the same path is
        // loaded again rather than served from cache.
        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        Glide.with(context).load(path).apply(requestOptions).into(imageView);

        TextView pageNumber = helper.getView(R.id.tv_page_number);
        // The label comes from the layout position rather than from the item. Numbers below 10 get
        // a leading zero after the plus sign, so position 4 shows "+05" and position 11 shows
        // "+12".
        int pageNum = helper.getLayoutPosition() + 1;
        String formattedText = "";
        if (pageNum < 10) {
            formattedText = String.format(Locale.ENGLISH, "+0%d", pageNum);
        } else {
            formattedText = String.format(Locale.ENGLISH, "+%d", pageNum);
        }
        pageNumber.setText(formattedText);
    }
}

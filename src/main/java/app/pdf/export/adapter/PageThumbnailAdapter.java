package app.pdf.export.adapter;

import a.a.b.a.g.k;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import c.b.a.i;
import c.b.a.i$a;
import c.b.a.n.n.j;
import c.b.a.n.p.b.g_2;
import c.b.a.n.p.b.n;
import c.b.a.r.d_2;
import c.b.a.t.h_2;
import c.c.a.c.a.b_2;
import c.c.a.c.a.f_2;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.model.DocPageModel;

import java.util.List;
import java.util.Locale;

/**
 * Lays out page thumbnails two to a row, with sizes derived from the parent width passed in.
 */
public class PageThumbnailAdapter extends b_2 {

    public int parentWidth;

    public PageThumbnailAdapter(List<DocPageModel> data, int width) {
        super(R.layout.item_document_result, data);
        parentWidth = width;
    }

    @Override
    public void a(f_2 helper, Object object) {
        DocPageModel item = (DocPageModel) object;
        View frameLayout = helper.b(R.id.card);
        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
        // Horizontal padding is 2.5 spacing units, and each card gets half of the rest. With
        // parentWidth 1080 and spacing 16, padding is 40 and the card is 520.
        int lrPadding = (int) (2.5f * p.getResources().getDimensionPixelSize(R.dimen.spacing));
        params.width = (parentWidth - lrPadding) / 2;
        frameLayout.setLayoutParams(params);

        View constraintLayout = helper.b(R.id.cardView);
        ViewGroup.LayoutParams layoutParams = constraintLayout.getLayoutParams();
        // The inner card is 97% of the card width, in a 3:4 portrait shape. From 520 this gives a
        // width of 504 and a height of 672.
        layoutParams.width  = (int) (params.width * 0.97f);
        layoutParams.height = layoutParams.width * 4/3;
        constraintLayout.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams imageParams = helper.itemView.getLayoutParams();
        // The item view itself takes exactly half the parent width, so two items fill a row.
        imageParams.width = parentWidth / 2;
        helper.itemView.setLayoutParams(imageParams);

        ImageView imageView = (ImageView) helper.b(R.id.iv_doc);
        Context context = p;
        String path = item.getFile();
        d_2 requestOptions = new d_2().a(j.a).a(true);
        c.b.a.j manager = c.b.a.c_2.c(context);
        i request = new i(manager.a, manager, Drawable.class, manager.b);
        request.h = path;
        request.j_2 = true;
        request.a(requestOptions);
        h_2.a();
        k.a(imageView, "Argument must not be null");

        // Pick a transformation that matches the view's scale type
        d_2 viewOptions = request.f;
        if (!d_2.b(viewOptions.a_5, 2048) && viewOptions.n && imageView.getScaleType() != null) {
            switch (i$a.$SwitchMap$android$widget$ImageView$ScaleType[imageView.getScaleType().ordinal()]) {
                case 1:
                    viewOptions = viewOptions.clone().a(c.b.a.n.p.b.j.b, new g_2());
                    break;
                case 2:
                    viewOptions = viewOptions.clone().a(c.b.a.n.p.b.j.c_4, new c.b.a.n.p.b.h_2());
                    viewOptions.y = true;
                    break;
                case 3:
                case 4:
                case 5:
                    viewOptions = viewOptions.clone().a(c.b.a.n.p.b.j.a, new n());
                    viewOptions.y = true;
                    break;
                case 6:
                    viewOptions = viewOptions.clone().a(c.b.a.n.p.b.j.c_4, new c.b.a.n.p.b.h_2());
                    viewOptions.y = true;
                    break;
                default:
                    break;
            }
        }

        Class resourceClass = request.c_4;
        c.b.a.r.g.d_2 target;
        if (Bitmap.class.equals(resourceClass)) {
            target = new c.b.a.r.g.b_2(imageView);
        } else {
            // Only Bitmap and Drawable resource classes have a target. Any other class throws.
            // This request is built for Drawable, so it takes the second branch.
            if (!Drawable.class.isAssignableFrom(resourceClass)) {
                throw new IllegalArgumentException("Unhandled class: " + resourceClass
                        + ", try .as*(Class).transcode(ResourceTranscoder)");
            }
            target = new c.b.a.r.g.c_2(imageView);
        }
        request.a(target, null, viewOptions);

        TextView pageNumber = (TextView) helper.b(R.id.tv_page_number);
        // The label is 1-based and zero-padded to two digits with a "+" prefix. Position 0 shows
        // "+01" and position 11 shows "+12". Locale.ENGLISH keeps the digits ASCII.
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

package shared.pdf.viewer.core.listener;

/** Stand-in for the PDF view library's page-change callback. */
public interface PageChangeListener {
    void onPageChanged(int page, int pageCount);
}

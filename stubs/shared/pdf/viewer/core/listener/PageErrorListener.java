package shared.pdf.viewer.core.listener;

/** Stand-in for the PDF view library's page-error callback. */
public interface PageErrorListener {
    void onPageError(int page, Throwable t);
}

package shared.pdf.viewer.core.source;

import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;

/** Stand-in for the PDF view library's file source: opens the file with OpenPDF's reader. */
public class PdfFileSource {
    public final File file;

    public PdfFileSource(File file) {
        this.file = file;
    }

    public PdfReader open(String password) throws IOException {
        return new PdfReader(file.getAbsolutePath(), password == null ? null : password.getBytes());
    }
}

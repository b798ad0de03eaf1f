/*
 * Plain holder with one public, mutable text field and no checks.
 */
package app.scanner.core.ui.ocr;

/**
 * Posted by EditActivity with the edited text; ResultActivity shows it.
 */
public class OcrResultEvent {
    public String text;

    public OcrResultEvent(String text) {
        this.text = text;
    }
}

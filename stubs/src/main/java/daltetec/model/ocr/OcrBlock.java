// Stand-in for the host application that loads this plug-in: the OCR page model.
package daltetec.model.ocr;

/** A block of text with a box and a confidence, such as a field label or value. */
public class OcrBlock extends OcrUnit {

    private String text;

    public OcrBlock(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text == null ? "" : text;
    }
}

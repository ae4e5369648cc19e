// Stand-in for the host application that loads this plug-in: the OCR page model.
package daltetec.model.ocr;

/** One recognised character. */
public class OcrChar extends OcrUnit {

    private char value;

    public OcrChar(char value) {
        this.value = value;
    }

    @Override
    public String getText() {
        return String.valueOf(value);
    }
}

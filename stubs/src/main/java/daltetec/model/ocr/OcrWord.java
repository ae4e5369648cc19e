// Stand-in for the host application that loads this plug-in: the OCR page model.
package daltetec.model.ocr;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/** A word: built from chars, or from its text alone (a "dynamic" word, with no chars). */
public class OcrWord extends OcrUnit {

    private String text;
    private final List<OcrChar> chars = new ArrayList<>();

    public OcrWord() {
    }

    public OcrWord(String text) {
        this.text = text;
    }

    public void add(OcrChar c) {
        chars.add(c);
    }

    public List<OcrChar> getChars() {
        return chars;
    }

    public boolean hasChars() {
        return !getText().isEmpty();
    }

    /** The concatenation of the chars, or the word's own text when it has no chars. */
    @Override
    public String getText() {
        if (chars.isEmpty()) {
            return text == null ? "" : text;
        }
        StringBuilder sb = new StringBuilder();
        chars.forEach(c -> sb.append(c.getText()));
        return sb.toString();
    }

    @Override
    protected List<List<? extends OcrUnit>> childLists() {
        return List.of(chars);
    }

    /** Replaces the chars with one per character of the text, splitting the word box evenly. */
    public void generateChildren() {
        String t = getText();
        chars.clear();
        Rectangle2D.Double box = getbBox();
        for (int i = 0; i < t.length(); i++) {
            OcrChar c = new OcrChar(t.charAt(i));
            copyTextAttrsTo(c);
            if (box != null) {
                double w = box.width / t.length();
                c.setbBox(new Rectangle2D.Double(box.x + i * w, box.y, w, box.height));
            }
            chars.add(c);
        }
    }

    /** Keeps the word's text and drops its chars. */
    void convertToDynamic() {
        text = getText();
        chars.clear();
    }

    @Override
    public void determineTextAttrs() {
        super.determineTextAttrs();
        inheritTextAttrs(chars);
    }
}

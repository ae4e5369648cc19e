// Stand-in for the host application that loads this plug-in: the OCR page model.
package daltetec.model.ocr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A line of words. */
public class OcrLine extends OcrUnit {

    private final List<OcrWord> words = new ArrayList<>();

    public void add(OcrWord word) {
        words.add(word);
    }

    public List<OcrWord> getWords() {
        return words;
    }

    /** The chars of all the words, in order. */
    public List<OcrChar> getChars() {
        List<OcrChar> chars = new ArrayList<>();
        words.forEach(w -> chars.addAll(w.getChars()));
        return chars;
    }

    public boolean hasChars() {
        return words.stream().anyMatch(OcrWord::hasChars);
    }

    /** The words joined by a space. */
    @Override
    public String getText() {
        return words.stream().map(OcrWord::getText).collect(Collectors.joining(" "));
    }

    @Override
    protected List<List<? extends OcrUnit>> childLists() {
        return List.of(words);
    }

    @Override
    public void determineTextAttrs() {
        super.determineTextAttrs();
        inheritTextAttrs(words);
    }
}

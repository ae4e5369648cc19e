// Stand-in for the host application that loads this plug-in: the OCR page model.
package daltetec.model.ocr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A paragraph of lines. */
public class OcrParagraph extends OcrUnit {

    private final List<OcrLine> lines = new ArrayList<>();

    public void add(OcrLine line) {
        lines.add(line);
    }

    public List<OcrLine> getLines() {
        return lines;
    }

    public boolean hasLines() {
        return !lines.isEmpty();
    }

    /** The lines joined by a newline. */
    @Override
    public String getText() {
        return lines.stream().map(OcrLine::getText).collect(Collectors.joining("\n"));
    }

    @Override
    protected List<List<? extends OcrUnit>> childLists() {
        return List.of(lines);
    }
}

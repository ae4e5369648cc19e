// Stand-in for the host application that loads this plug-in: the OCR page model.
package daltetec.model.ocr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A text zone: it holds paragraphs, or lines directly. */
public class OcrZone extends OcrUnit {

    public enum ZoneOrientation { Normal }

    private ZoneOrientation orientation;
    private final List<OcrParagraph> paragraphs = new ArrayList<>();
    private final List<OcrLine> lines = new ArrayList<>();

    public void setOrientation(ZoneOrientation orientation) {
        this.orientation = orientation;
    }

    public void add(OcrParagraph paragraph) {
        paragraphs.add(paragraph);
    }

    public void add(OcrLine line) {
        lines.add(line);
    }

    public boolean hasParagraphs() {
        return !paragraphs.isEmpty();
    }

    /** The lines of the paragraphs, then the zone's own lines. */
    public List<OcrLine> getLines() {
        List<OcrLine> all = new ArrayList<>();
        paragraphs.forEach(p -> all.addAll(p.getLines()));
        all.addAll(lines);
        return all;
    }

    /** The lines joined by a newline. */
    @Override
    public String getText() {
        return getLines().stream().map(OcrLine::getText).collect(Collectors.joining("\n"));
    }

    @Override
    protected List<List<? extends OcrUnit>> childLists() {
        return List.of(paragraphs, lines);
    }
}

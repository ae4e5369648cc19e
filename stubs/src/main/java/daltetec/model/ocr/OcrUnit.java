// Stand-in for the host application that loads this plug-in: the OCR page model.
package daltetec.model.ocr;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A node of the OCR tree. Boxes are relative to the page (0..1). Font attributes left null (and a
 * language below 0) mean "not known".
 */
public abstract class OcrUnit {

    public enum FontType { SansSerif, Serif }

    private Rectangle2D.Double bBox;
    private double confidence;
    private Double baseLine;
    private Float pointSize;
    private FontType fontType;
    private int language = -1;
    private Boolean bold;
    private Boolean italic;
    private Boolean underline;
    private Boolean smallcaps;
    private Boolean strikethrough;

    public abstract String getText();

    /** The lists holding this unit's children, so that the tree operations can walk and prune them. */
    protected List<List<? extends OcrUnit>> childLists() {
        return List.of();
    }

    protected List<OcrUnit> children() {
        List<OcrUnit> all = new ArrayList<>();
        childLists().forEach(all::addAll);
        return all;
    }

    /** Drops, at every level, the units that are left without text. */
    public void prune() {
        for (List<? extends OcrUnit> list : childLists()) {
            list.forEach(OcrUnit::prune);
            list.removeIf(u -> u.getText().isBlank());
        }
    }

    /** Gives each container the union of its children's boxes: when it has no box, or always if force. */
    public void determineBoxes(boolean force) {
        List<OcrUnit> children = children();
        children.forEach(c -> c.determineBoxes(force));
        Rectangle2D union = union(children);
        if (union != null && (bBox == null || force)) {
            setbBox(union);
        }
    }

    /** Grows each container's box so that it encloses all of its children's boxes. */
    public void adjustBBoxes() {
        List<OcrUnit> children = children();
        children.forEach(OcrUnit::adjustBBoxes);
        Rectangle2D union = union(children);
        if (union != null) {
            setbBox(bBox == null ? union : bBox.createUnion(union));
        }
    }

    private static Rectangle2D union(List<OcrUnit> units) {
        Rectangle2D union = null;
        for (OcrUnit u : units) {
            if (u.bBox != null) {
                union = union == null ? (Rectangle2D) u.bBox.clone() : union.createUnion(u.bBox);
            }
        }
        return union;
    }

    /** Gives each container the mean confidence of its children. */
    public void adjustConfidences() {
        List<OcrUnit> children = children();
        if (children.isEmpty()) {
            return;
        }
        double sum = 0;
        for (OcrUnit c : children) {
            c.adjustConfidences();
            sum += c.confidence;
        }
        confidence = sum / children.size();
    }

    /** Carries font attributes up from chars to words to lines, where the container has none. */
    public void determineTextAttrs() {
        children().forEach(OcrUnit::determineTextAttrs);
    }

    /** Fills each attribute this unit lacks with the value most of the given units have. */
    void inheritTextAttrs(List<? extends OcrUnit> from) {
        if (pointSize == null) {
            pointSize = mostCommon(from, u -> u.pointSize);
        }
        if (fontType == null) {
            fontType = mostCommon(from, u -> u.fontType);
        }
        if (language < 0) {
            Integer lang = mostCommon(from, u -> u.language < 0 ? null : u.language);
            language = lang == null ? language : lang;
        }
        if (bold == null) {
            bold = mostCommon(from, u -> u.bold);
        }
        if (italic == null) {
            italic = mostCommon(from, u -> u.italic);
        }
        if (underline == null) {
            underline = mostCommon(from, u -> u.underline);
        }
        if (smallcaps == null) {
            smallcaps = mostCommon(from, u -> u.smallcaps);
        }
        if (strikethrough == null) {
            strikethrough = mostCommon(from, u -> u.strikethrough);
        }
    }

    /** Copies this unit's font attributes, baseline and confidence to another unit. */
    void copyTextAttrsTo(OcrUnit u) {
        u.confidence = confidence;
        u.baseLine = baseLine;
        u.pointSize = pointSize;
        u.fontType = fontType;
        u.language = language;
        u.bold = bold;
        u.italic = italic;
        u.underline = underline;
        u.smallcaps = smallcaps;
        u.strikethrough = strikethrough;
    }

    private static <T> T mostCommon(List<? extends OcrUnit> units, Function<OcrUnit, T> attr) {
        Map<T, Integer> counts = new LinkedHashMap<>();
        for (OcrUnit u : units) {
            T value = attr.apply(u);
            if (value != null) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        T best = null;
        int bestCount = 0;
        for (Map.Entry<T, Integer> e : counts.entrySet()) {
            if (e.getValue() > bestCount) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }

    public Rectangle2D.Double getbBox() {
        return bBox;
    }

    public void setbBox(Rectangle2D r) {
        bBox = r == null ? null : new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public Double getBaseLine() {
        return baseLine;
    }

    public void setBaseLine(double baseLine) {
        this.baseLine = baseLine;
    }

    public Float getPointSize() {
        return pointSize;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    public void setFontType(FontType fontType) {
        this.fontType = fontType;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setSmallcaps(boolean smallcaps) {
        this.smallcaps = smallcaps;
    }

    public void setStrikethrough(boolean strikethrough) {
        this.strikethrough = strikethrough;
    }
}

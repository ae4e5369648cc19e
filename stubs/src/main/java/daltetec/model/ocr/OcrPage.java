// Stand-in for the host application that loads this plug-in: the OCR page model.
package daltetec.model.ocr;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One page: its zones of recognised text and any loose text blocks. Its box is the unit square;
 * the transformation is kept as the six values of AffineTransform.getMatrix so that it saves as JSON.
 */
public class OcrPage extends OcrUnit {

    private int width;
    private int height;
    private double dpiX;
    private double dpiY;
    private char rejectChar;
    private String sourceImgHash;
    private double[] transformation;
    private final List<OcrZone> zones = new ArrayList<>();
    private final List<OcrBlock> blocks = new ArrayList<>();

    public void add(OcrZone zone) {
        zones.add(zone);
    }

    public void add(OcrBlock block) {
        blocks.add(block);
    }

    public List<OcrZone> getZones() {
        return zones;
    }

    public List<OcrBlock> getBlocks() {
        return blocks;
    }

    public boolean hasZones() {
        return !zones.isEmpty();
    }

    /** All the lines of all the zones, in order. */
    public List<OcrLine> getLines() {
        List<OcrLine> lines = new ArrayList<>();
        zones.forEach(z -> lines.addAll(z.getLines()));
        return lines;
    }

    /** The lines joined by a newline. */
    @Override
    public String getText() {
        return getLines().stream().map(OcrLine::getText).collect(Collectors.joining("\n"));
    }

    @Override
    protected List<List<? extends OcrUnit>> childLists() {
        return List.of(zones);
    }

    /** Keeps each word's text and drops its chars. */
    public void convertWordsToDynamic() {
        getLines().forEach(l -> l.getWords().forEach(OcrWord::convertToDynamic));
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDpiX(double dpiX) {
        this.dpiX = dpiX;
    }

    public double getDpiY() {
        return dpiY;
    }

    public void setDpiY(double dpiY) {
        this.dpiY = dpiY;
    }

    public void setRejectChar(char rejectChar) {
        this.rejectChar = rejectChar;
    }

    public String getSourceImgHash() {
        return sourceImgHash;
    }

    public void setSourceImgHash(String sourceImgHash) {
        this.sourceImgHash = sourceImgHash;
    }

    /** The page's transformation; the identity when none was set. */
    public AffineTransform getTransformation() {
        return transformation == null ? new AffineTransform() : new AffineTransform(transformation);
    }

    public void setTransformation(AffineTransform at) {
        if (at == null) {
            transformation = null;
            return;
        }
        transformation = new double[6];
        at.getMatrix(transformation);
    }
}

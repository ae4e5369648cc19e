/*
 * Converts one page of a Google Document AI v1 Document into this project's OCR model: an OcrPage
 * holding zones built from blocks, lines built from lines, and words built from tokens. Every
 * bounding poly goes through getBBox, which maps normalized coordinates to page pixels, undoes the
 * page transforms, undoes the detected rotation plus skew through a G2DHelper, and returns a box
 * relative to the page. The constructor fixes orientation, rotation and the original image size,
 * then builds the zones and lines. Callers then pass tokens one by one to registerToken and finish
 * with getPage. The token path and getPage rely on _text, _ocrPage and _lines, which are set only
 * when prepareForTokenProcessing is true.
 */
package daltetec.google.documentai;

import com.google.cloud.documentai.v1.BoundingPoly;
import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.Document.Page.Layout.Orientation;
import com.google.cloud.documentai.v1.NormalizedVertex;
import com.imagetrust.tc.model.object.NuanceOcrConfig;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import org.apache.commons.io.EndianUtils;

import daltetec.extract.OcrException;
import daltetec.geom.Vector2D;
import daltetec.model.ocr.OcrChar;
import daltetec.model.ocr.OcrLine;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.model.ocr.OcrUnit;
import daltetec.model.ocr.OcrUnit.FontType;
import daltetec.model.ocr.OcrWord;
import daltetec.model.ocr.OcrZone;
import daltetec.util.G2DHelper;
import daltetec.util.G2DUtils;

import static com.google.cloud.documentai.v1.Document.Page.Layout.Orientation.ORIENTATION_UNSPECIFIED;
import static com.google.cloud.documentai.v1.Document.Page.Layout.Orientation.PAGE_UP;
import static java.lang.Math.abs;
import static java.lang.Math.toDegrees;

class OcrPageAssemblerV1 {

    /**
     * Zones in block order; initLines walks these to place each line.
     */
    private final List<OcrZone> _zones = new ArrayList<>();

    /**
     * Lines across all zones in the order they were added; registerToken searches this list for
     * each word's container.
     */
    private final List<OcrLine> _lines = new ArrayList<>();
    private final Document.Page _page;
    /**
     * Predominant block orientation, or the token orientation when the blocks give no single
     * winner.
     */
    private final Document.Page.Layout.Orientation _orPage;
    /**
     * Predominant token orientation; only Document AI lines with exactly this orientation become
     * OcrLines.
     */
    private final Document.Page.Layout.Orientation _orTokens;
    private OcrPage _ocrPage;
    /**
     * Whole-degree page orientation plus the measured skew, e.g. 90 + (-1.2) = 88.8.
     */
    private final double _rot;
    /**
     * Image width before rotation; equals the passed pixel height when the orientation is 90 or
     * 270.
     */
    private final int _imgOrigWidth;
    private final int _imgOrigHeight;
    private final double _origDpiX;
    private final double _origDpiY;
    private final G2DHelper _helper;
    /**
     * Maps normalized page coordinates to pixels of the unrotated source image, built by
     * getTransformToOur.
     */
    private final AffineTransform _getBackToOurPixels;
    private String _text;
    private boolean _generateChildrenChars;
    /**
     * Fraction of a box's height taken as the text baseline and as the glyph height when
     * estimating point size.
     */
    private static final float BASELINE_RATIO = 0.80f;
    /**
     * True on big-endian hosts, so matrix bytes are always read in the host's native byte order.
     */
    private static final boolean _directDoubles = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    /**
     * Sorts by top edge; the difference is scaled by 10000 and cast to int, so tops closer than
     * 0.0001 compare equal (0.12345 vs 0.1234 gives 0.5, which truncates to 0).
     */
    private static final Comparator<? super OcrLine>
            LINE_VERTICAL_SORTER =
            (o1, o2) -> (int) ((o1.getbBox().getY() - o2.getbBox().getY()) * 10000);


    OcrPageAssemblerV1(Document doc, int pageNo, int pxWidth, int pxHeight, double dpiX, double dpiY)
            throws NoninvertibleTransformException {
        this(doc, pageNo, pxWidth, pxHeight, dpiX, dpiY, false);
    }

    OcrPageAssemblerV1(Document doc, int pageNo, int pxWidth, int pxHeight, double dpiX,
                       double dpiY, boolean generateChildrenChars)
            throws NoninvertibleTransformException {
        this(doc, pageNo, pxWidth, pxHeight, dpiX, dpiY, true, generateChildrenChars);
    }

    OcrPageAssemblerV1(Document doc, int pageNo, int pxWidth, int pxHeight, double dpiX,
                       double dpiY, boolean prepareForTokenProcessing,
                       boolean generateChildrenChars)
            throws NoninvertibleTransformException {
        _generateChildrenChars = generateChildrenChars;
        _page = doc.getPages(pageNo);
        // The full text is needed only to resolve token text anchors, so it is skipped when tokens
        // will not be processed.
        if (prepareForTokenProcessing) {
            _text = doc.getText();
        }
        // Must come before the slope is measured, because getSlopeAngle maps vertices through this
        // transform.
        _getBackToOurPixels = getTransformToOur();
        Orientation
                op =
                getPredominantOrientation(
                        _page.getBlocksList().stream()
                                .map(Document.Page.Block::getLayout)
                                .collect(Collectors.toList())
                );
        _orTokens =
                getPredominantOrientation(_page.getTokensList().stream()
                                                  .map(Document.Page.Token::getLayout)
                                                  .collect(Collectors.toList()));
        // Blocks decide the orientation unless they tie or are absent, in which case the tokens
        // decide.
        _orPage = op == ORIENTATION_UNSPECIFIED ? _orTokens : op;
        int rot = getOrientation(_orPage);
        // getSlopeAngle reads _orPage, so _orPage has to be assigned before this call.
        double slope = getSlopeAngle();
        _rot = rot + slope;
        // rot % 180 is 90 only for PAGE_RIGHT and PAGE_LEFT; e.g. rot 90 with 1000x2000 px input
        // gives an original width of 2000 and height of 1000, and the DPI values swap in the same
        // way.
        boolean swapDims = (rot % 180) > 0;
        _imgOrigWidth = swapDims ? pxHeight : pxWidth;
        _imgOrigHeight = swapDims ? pxWidth : pxHeight;
        _origDpiX = swapDims ? dpiY : dpiX;
        _origDpiY = swapDims ? dpiX : dpiY;
        // The helper is given the negated rotation so shapes can be turned back into the unrotated
        // image frame.
        _helper = new G2DHelper(_imgOrigWidth, _imgOrigHeight, -_rot);
        if (!prepareForTokenProcessing) {
            return;
        }
        initPage();
        for (Document.Page.Block block : _page.getBlocksList()) {
            OcrZone z = new OcrZone();
            // Every block becomes an upright zone whose box comes from getBBox, so it is already
            // corrected for rotation.
            z.setOrientation(OcrZone.ZoneOrientation.Normal);
            z.setbBox(getBBox(block.getLayout().getBoundingPoly()));
            _ocrPage.add(z);
            _zones.add(z);
        }
        // Lines are matched against the zone boxes, so this must run after all zones exist.
        initLines();

    }

    /**
     * Finalizes the page in a fixed order: pruning, then box and confidence adjustment, then
     * baseline filling from the adjusted line boxes, then text attributes.
     */
    OcrPageInfo getPage() {
        _ocrPage.prune();
        _ocrPage.determineBoxes(false);
        _ocrPage.adjustBBoxes();
        _ocrPage.adjustConfidences();
        fixFontstuff();
        _ocrPage.determineTextAttrs();
        return new OcrPageInfo(() -> _ocrPage, _rot);
    }

    public double getRotation() {
        return _rot;
    }

    public double getSlopeAngle() {
        double
                degBlocks =
                getBestSlopeApprox(_page.getBlocksList().stream()
                                           .map(Document.Page.Block::getLayout)
                                           .collect(Collectors.toList()), _orPage,
                                   _getBackToOurPixels
                );
        double
                degLines =
                getBestSlopeApprox(_page.getLinesList().stream()
                                           .map(Document.Page.Line::getLayout)
                                           .collect(Collectors.toList()), PAGE_UP,
                                   _getBackToOurPixels
                );
        double degres;
        if (abs(degBlocks) > abs(degLines)) {
            degres = degBlocks;
        } else {
            degres = degLines;
        }
        return degres;
    }

    private void initPage() {
        // Only the first detected language counts; an empty list falls back to English.
        int plang = getLang(_page.getDetectedLanguagesList());
        _ocrPage = getOcrPage(_imgOrigWidth, _imgOrigHeight, _origDpiX, _origDpiY, plang);
        AffineTransform at = new AffineTransform();
        // With no page transforms the page keeps the identity transformation.
        if (_page.getTransformsCount() > 0) {
            at.concatenate(getTransform(_page.getTransformsList()));
        }
        _ocrPage.setTransformation(at);
    }

    static OcrPage getOcrPage(int imgOrigWidth, int imgOrigHeight, double origDpiX, double origDpiY,
                              int plang) {
        OcrPage ocrPage = new OcrPage();
        // The page box is the unit square because every child box is stored relative to the page.
        ocrPage.setbBox(new Rectangle2D.Double(0, 0, 1, 1));
        ocrPage.setWidth(imgOrigWidth);
        ocrPage.setHeight(imgOrigHeight);
        ocrPage.setDpiX(origDpiX);
        ocrPage.setDpiY(origDpiY);
        ocrPage.setLanguage(plang);
        // U+FFFD, the Unicode replacement character, marks rejected characters.
        ocrPage.setRejectChar('\ufffd');
        return ocrPage;
    }

    /**
     * A line is added to each zone that contains the center of its box, sorted top to bottom
     * within that zone; lines whose center lies in no zone are dropped.
     */
    private void initLines() {
        List<Document.Page.Line>
                lines =
                _page.getLinesList().stream().filter(l -> l.getLayout().getOrientation() ==
                                                          (_orTokens)).collect(
                        Collectors.toList());
        for (OcrZone z : _zones) {
            List<OcrLine>
                    inzone =
                    lines.stream().filter(l -> inBBox(l.getLayout().getBoundingPoly(), z))
                            .map(this::mkLine).sorted(LINE_VERTICAL_SORTER)
                            .collect(Collectors.toList());
            inzone.forEach(l -> {
                z.add(l);
                _lines.add(l);
            });
        }
    }

    /**
     * Containment is tested on the center of the poly's bounding box, so a line that partly sticks
     * out of a zone still counts.
     */
    private boolean inBBox(BoundingPoly poly, OcrUnit u) {
        Rectangle2D lp = getBBox(poly);
        return u.getbBox().contains(G2DUtils.getCenter(lp));
    }

    private OcrLine mkLine(Document.Page.Line line) {
        OcrLine l = new OcrLine();
        l.setbBox(getBBox(line.getLayout().getBoundingPoly()));
        return l;
    }

    /**
     * Scales normalized coordinates to page pixels, then applies the inverse of the page's
     * transforms (preConcatenate applies it after the scale); throws if the combined transform
     * cannot be inverted.
     */
    private AffineTransform getTransformToOur()
            throws NoninvertibleTransformException {
        AffineTransform
                at =
                AffineTransform.getScaleInstance(_page.getDimension().getWidth(),
                                                 _page.getDimension().getHeight()
                );
        at.preConcatenate(getTransform(_page.getTransformsList()).createInverse());
        return at;
    }


    /**
     * Takes the first edge, vertex 0 to vertex 1, of each layout with the given orientation, maps
     * it to pixels and keeps the angle of the longest one; with no matching layout the angle
     * passed on is 0. Each matching poly needs at least two vertices.
     */
    private static double getBestSlopeApprox(
            List<Document.Page.Layout> layoutList,
            Orientation or,
            AffineTransform backToOurPixels) {
        double lBest = 0, rBest = 0;

        for (Document.Page.Layout l : layoutList) {
            Orientation lOrientation = l.getOrientation();
            if (lOrientation == or) {
                List<NormalizedVertex> vl = l.getBoundingPoly().getNormalizedVerticesList();
                NormalizedVertex nvo = vl.get(0);
                NormalizedVertex nv1 = vl.get(1);
                Point2D po = new Point2D.Double(nvo.getX(), nvo.getY());
                Point2D p1 = new Point2D.Double(nv1.getX(), nv1.getY());
                po = backToOurPixels.transform(po, null);
                p1 = backToOurPixels.transform(p1, null);
                Vector2D v1 = new Vector2D(p1.getX() - po.getX(), p1.getY() - po.getY());
                double r1 = toDegrees(v1.getAngle());
                double l1 = v1.getLength();
                if (l1 > lBest) {
                    lBest = l1;
                    rBest = r1;
                }
            }
        }
        return G2DUtils.getSkew(rBest);
    }


    /**
     * Counts layouts per orientation and returns the single most frequent one; an empty list or a
     * tie for the top count, e.g. three PAGE_UP and three PAGE_RIGHT, gives
     * ORIENTATION_UNSPECIFIED.
     */
    public static Orientation getPredominantOrientation(List<Document.Page.Layout> layouts) {
        if (layouts.isEmpty()) {return ORIENTATION_UNSPECIFIED;}
        HashMap<Orientation, Integer> counts = new HashMap<>(Orientation.values().length);
        for (Document.Page.Layout l : layouts) {
            Orientation or = l.getOrientation();
            int c = counts.getOrDefault(or, 0);
            counts.put(or, c + 1);
        }
        OptionalInt max = counts.values().stream().mapToInt(Integer::intValue).max();
        if (!max.isPresent()) {return ORIENTATION_UNSPECIFIED;}
        List<Map.Entry<Orientation, Integer>> maxed = counts.entrySet().stream()
                .filter(v -> v.getValue() == max.getAsInt()).collect(Collectors.toList());
        if (maxed.size() > 1) {return ORIENTATION_UNSPECIFIED;}
        return maxed.get(0).getKey();
    }


    /**
     * Maps an orientation to whole degrees, with unspecified treated as upright; null or any other
     * enum value raises an AssertionError.
     */
    public static int getOrientation(Orientation o) {
        if (o == null) {
            throw new AssertionError("Orientation is null!");
        }
        switch (o) {
            case PAGE_UP:
            case ORIENTATION_UNSPECIFIED:
                return 0;
            case PAGE_RIGHT:
                return 90;
            case PAGE_DOWN:
                return 180;
            case PAGE_LEFT:
                return 270;
            default:
                throw new AssertionError(o.name());
        }
    }

    private int getLang(List<Document.Page.DetectedLanguage> l) {
        if (l.isEmpty()) {
            return NuanceOcrConfig.NuanceOcrLanguage.LANG_ENG.getCsdkId();
        } else {
            return getLang(l.get(0).getLanguageCode());
        }
    }

    /**
     * Drops any subtag after the first hyphen before the ISO 639-1 lookup, so "en-US" becomes
     * "en".
     */
    private int getLang(String lang) {
        if (lang.contains("-")) {
            lang = lang.substring(0, lang.indexOf('-'));
        }
        return NuanceOcrConfig.NuanceOcrLanguage.fromISO639_1(lang).getCsdkId();
    }

    /**
     * Concatenates the matrices in list order, so when the result is applied to a point the last
     * matrix in the list acts first.
     */
    static AffineTransform getTransform(List<Document.Page.Matrix> transformsList) {
        AffineTransform tr = new AffineTransform();
        for (Document.Page.Matrix matrix : transformsList) {
            tr.concatenate(getTransform(matrix));
        }
        return tr;
    }

    /* 00 01 02
     * 03 04 05
     * 06 07 08
     *
     * Java:
     * m00 m01 m02
     * m10 m11 m12
     *
     * xo
     * yo
     *
     * xn = xo*m00 + yo*m01 + m02
     */
    public static AffineTransform getTransform(Document.Page.Matrix matrix) {
        // The data holds a row-major 3x3 matrix of 8-byte doubles; only the first two rows are
        // read, so at least 48 bytes are needed and the bottom row is ignored.
        final byte[] data = matrix.getData().toByteArray();
        final double m00 = getNativeOrderDouble(data, 0); // 00
        final double m01 = getNativeOrderDouble(data, 8); // 01
        final double m02 = getNativeOrderDouble(data, 16); // 02
        final double m10 = getNativeOrderDouble(data, 24);// 03
        final double m11 = getNativeOrderDouble(data, 32);// 04
        final double m12 = getNativeOrderDouble(data, 40);// 05

        // AffineTransform takes its arguments column by column, hence m10 comes before m01.
        return new AffineTransform(m00, m10, m01, m11, m02, m12);
    }

    /**
     * A ByteBuffer reads big-endian by default and EndianUtils reads little-endian, so either
     * branch matches the host order.
     */
    static double getNativeOrderDouble(byte[] bytes, int index) {
        if (_directDoubles) {
            final ByteBuffer bb = ByteBuffer.wrap(bytes);
            return bb.getDouble(index);
        } else {
            return EndianUtils.readSwappedDouble(bytes, index);
        }
    }


    /**
     * A token is dropped when its text is blank, when it is too short, or when no line contains
     * the center of its box; otherwise the word joins the first such line in _lines order.
     */
    void registerToken(Document.Page.Token token) throws OcrException {
        OcrWord w = getWord(token);
        if (w == null) {
            return;
        }
        OcrLine l = findContainer(_lines, w.getbBox());
        if (l == null) {
            return;
        }
        l.add(w);
    }

    /**
     * Tokens 7 px tall or less are skipped, e.g. a relative height of 0.002 on a 3000 px page is 6
     * px. Font attributes get fixed defaults, and the language falls back to the page's when the
     * token lists none.
     */
    private OcrWord getWord(Document.Page.Token token) {
        String text = getTextFromAnchor(token.getLayout().getTextAnchor()).trim();
        if (text.isEmpty()) {
            return null;
        }

        Rectangle2D bbox = getBBox(token.getLayout().getBoundingPoly());
        double pxHeight = bbox.getHeight() * _ocrPage.getHeight();
        if (pxHeight <= 7) {return null;}
        float ptSize = calcPoints(bbox);
        OcrWord w = new OcrWord(text);
        w.setbBox(bbox);
        w.setBaseLine(bbox.getY() + (bbox.getHeight() * BASELINE_RATIO));
        w.setPointSize(ptSize);
        w.setConfidence(token.getLayout().getConfidence());
        w.setBold(false);
        w.setFontType(FontType.Serif);
        w.setItalic(false);
        List<Document.Page.DetectedLanguage> langList = token.getDetectedLanguagesList();
        if (langList.isEmpty()) {
            w.setLanguage(_ocrPage.getLanguage());
        } else {
            w.setLanguage(getLang(langList));
        }
        w.setSmallcaps(false);
        w.setStrikethrough(false);
        w.setUnderline(false);
        if (_generateChildrenChars) {
            w.generateChildren();
        }
        return w;
    }

    /**
     * @param poly
     * @return a rectangle representing the bounding box of the poly, relative to the page
     */
    public Rectangle2D getBBox(BoundingPoly poly) {
        // The four-vertex path is moved to original-image pixels, rotated back, made relative, and
        // then reduced to its axis-aligned bounds.
        Shape r = bboxToPath(poly);
        r = _getBackToOurPixels.createTransformedShape(r);
        r = _helper.untranslateShape(r);
        r = _helper.getRel(r);
        Rectangle2D box = r.getBounds2D();
        return new Rectangle2D.Double(box.getMinX(), box.getMinY(), box.getMaxX() - box.getMinX(), box.getMaxY() - box.getMinY());
    }

    public AffineTransform getGoogleTransform() {
        return getTransform(_page.getTransformsList());
    }

    /**
     * @param poly
     * @return a rectangle representing the normalized bounding box of the poly
     */
    //TODO: add support for non-rectanglular bounding polys.
    @Deprecated
    static Rectangle2D getRectNorm(BoundingPoly poly) {
        // Treats vertex 0 and vertex 2 as opposite corners, so the result is right only when the
        // poly is an axis-aligned rectangle in that vertex order.
        List<NormalizedVertex> verts = poly.getNormalizedVerticesList();
        NormalizedVertex v0 = verts.get(0);
        NormalizedVertex v2 = verts.get(2);
        return new Rectangle2D.Double(v0.getX(), v0.getY(), v2.getX() - v0.getX(),
                                      v2.getY() - v0.getY()
        );
    }

    /**
     * Uses the first four normalized vertices; the path stays open, which does not change its
     * bounds.
     */
    static Path2D bboxToPath(BoundingPoly poly) {
        List<NormalizedVertex> verts = poly.getNormalizedVerticesList();
        Point2D v0 = vertexToPoint(verts.get(0));
        Point2D v1 = vertexToPoint(verts.get(1));
        Point2D v2 = vertexToPoint(verts.get(2));
        Point2D v3 = vertexToPoint(verts.get(3));
        return pointsToPath(v0, v1, v2, v3);
    }

    static Path2D bboxToPathPdf(BoundingPoly poly, double normToPointsX, double normToPointsY) {
        List<NormalizedVertex> verts = poly.getNormalizedVerticesList();
        Point2D v0 = vertexToPdfPoint(verts.get(0), normToPointsX, normToPointsY);
        Point2D v1 = vertexToPdfPoint(verts.get(1), normToPointsX, normToPointsY);
        Point2D v2 = vertexToPdfPoint(verts.get(2), normToPointsX, normToPointsY);
        Point2D v3 = vertexToPdfPoint(verts.get(3), normToPointsX, normToPointsY);
        return pointsToPath(v0, v1, v2, v3);
    }


    /**
     * Flips y because PDF space grows upward; e.g. y 0.25 with 792 pt gives 594.
     */
    static Point2D vertexToPdfPoint(NormalizedVertex p, double normToPointsX,
                                    double normToPointsY) {
        return new Point2D.Double(p.getX() * normToPointsX, (1 - p.getY()) * normToPointsY);
    }

    static Point2D vertexToPoint(NormalizedVertex p) {
        return new Point2D.Double(p.getX(), p.getY());
    }

    /**
     * Returns null for fewer than two points, so callers must supply at least two.
     */
    static Path2D pointsToPath(Point2D... points) {
        if (points.length < 2) {
            return null;
        }
        Path2D p = new Path2D.Double();
        p.moveTo(points[0].getX(), points[0].getY());
        for (int i = 1; i < points.length; i++) {
            p.lineTo(points[i].getX(), points[i].getY());
        }
        return p;
    }

    /**
     * Linear scan that returns the first unit in list order containing the box's center, or null.
     */
    private static <U extends OcrUnit> U findContainer(List<U> map, Rectangle2D bBox) {
        for (U u : map) {
            if (u.getbBox().contains(bBox.getCenterX(), bBox.getCenterY())) {
                return u;
            }
        }
        return null;
    }


    private String getTextFromAnchor(Document.TextAnchor textAnchor) {
        return getTextFromAnchor(textAnchor, _text);
    }

    /**
     * Joins the anchored segments after removing newlines from each; segment indices are cast from
     * long to int and must lie within fullText.
     */
    public static String getTextFromAnchor(Document.TextAnchor textAnchor, String fullText) {
        StringBuilder builder = new StringBuilder();
        for (Document.TextAnchor.TextSegment segment : textAnchor.getTextSegmentsList()) {
            String
                    t =
                    fullText.substring((int) segment.getStartIndex(),
                                       (int) segment.getEndIndex()
                    );
            t = t.replace("\n", "");
            builder.append(t);
        }
        return builder.toString();
    }

    /**
     * Flags boxes more than 30 times taller than wide, using vertices 0 and 2 as corners; e.g.
     * width 0.01 and height 0.4 give 40, which is true. A zero width gives infinity, which is also
     * true.
     */
    static boolean hasBadRatio(Document.Page.Layout l) {
        NormalizedVertex v0 = l.getBoundingPoly().getNormalizedVertices(0);
        NormalizedVertex v2 = l.getBoundingPoly().getNormalizedVertices(2);
        Rectangle2D.Double
                r =
                new Rectangle2D.Double(v0.getX(), v0.getY(), (v2.getX() - v0.getX()),
                                       (v2.getY() - v0.getY())
                );
        double f = abs(r.getHeight() / r.getWidth());
        return f > 30;
    }

    /**
     * Pixel glyph height is 80% of the box height, divided by pixels per point (dpi / 72), then
     * rounded to half points; e.g. 0.01 x 3300 px = 33 px, times 0.8 = 26.4, divided by 300 / 72 =
     * 6.336, which rounds to 6.5.
     */
    private float calcPoints(Rectangle2D bbox) {
        double dpi = _ocrPage.getDpiY();
        int ph = _ocrPage.getHeight();
        double pxHeight = bbox.getHeight() * ph;
        pxHeight *= BASELINE_RATIO;
        double px = dpi / 72;
        double ptSize = pxHeight / px;

        ptSize = Math.round(ptSize * 2) / 2.0f; // round to nearest 0.5 pt
        return (float) ptSize;
    }

    /**
     * Sets any missing line baseline at 80% of the line box height; a line that already has a
     * baseline passes it on instead. Its words and characters get that value only where they have
     * none.
     */
    private void fixFontstuff() {
        List<OcrLine> lines = _ocrPage.getLines();
        for (OcrLine l : lines) {
            Rectangle2D.Double bb = l.getbBox();
            double
                    baseline =
                    bb.y + (bb.height * BASELINE_RATIO); // estimated baseline based off rect dims
            if (l.getBaseLine() == null) {
                l.setBaseLine(baseline);
            } else {
                baseline = l.getBaseLine();
            }
            List<OcrWord> words = l.getWords();
            for (OcrWord w : words) {
                if (w.getBaseLine() == null) {
                    w.setBaseLine(baseline);
                }
            }
            List<OcrChar> chars = l.getChars();
            for (OcrChar c : chars) {
                if (c.getBaseLine() == null) {
                    c.setBaseLine(baseline);
                }
            }
        }
    }


}

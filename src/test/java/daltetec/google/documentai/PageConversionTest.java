/*
 * Checks how GoogleDocumentAIEngineV1.convert turns one Document AI page into an OcrPage: which
 * tokens become words in which lines, how blocks give zones, and how the page orientation sets the
 * image rotation. document builds a fixed page with one block, two lines and four tokens at a
 * chosen orientation; ReplayEngineTest reuses it as a stored result. The third and fourth
 * arguments of convert act as the image width and height: the empty page keeps 480 as its height,
 * and the page turned by 90 degrees takes 2000 as its width.
 */
package daltetec.google.documentai;

import static daltetec.google.documentai.DocumentAIConverterV1Test.anchor;
import static daltetec.google.documentai.DocumentAIConverterV1Test.box;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.cloud.documentai.v1.BoundingPoly;
import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.Document.Page.Layout;
import com.google.cloud.documentai.v1.Document.Page.Layout.Orientation;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import daltetec.model.ocr.OcrLine;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;

class PageConversionTest {

    /**
     * Each line and token anchors to the first occurrence of its text here, so the words must stay
     * distinct. "Outside" gets a token but no line.
     */
    private static final String TEXT = "Hello world\nTiny\nOutside\n";

    private static Layout layout(String text, BoundingPoly box, Orientation orientation) {
        // A null text leaves the layout without a text anchor; only the block is built this way.
        Layout.Builder layout = Layout.newBuilder().setBoundingPoly(box).setOrientation(orientation).setConfidence(0.9f);
        if (text != null) {
            layout.setTextAnchor(anchor(TEXT, text));
        }
        return layout.build();
    }

    private static Document.Page.Token token(String text, BoundingPoly box, Orientation orientation) {
        return Document.Page.Token.newBuilder().setLayout(layout(text, box, orientation)).build();
    }

    /**
     * The block spans y 0.1 to 0.5. "Tiny" spans y 0.3 to 0.305, so it is 0.005 × 1000 = 5 px tall
     * upright. Its width is 0.3 − 0.1 = 0.2 of the page.
     */
    static Document document(Orientation o) {
        return Document.newBuilder().setText(TEXT).addPages(Document.Page.newBuilder().setPageNumber(1)
                .setDimension(Document.Page.Dimension.newBuilder().setWidth(1000).setHeight(1000).setUnit("pixels"))
                .addBlocks(Document.Page.Block.newBuilder().setLayout(layout(null, box(0.1, 0.1, 0.9, 0.5), o)))
                .addLines(Document.Page.Line.newBuilder().setLayout(layout("Hello world", box(0.1, 0.1, 0.9, 0.2), o)))
                .addLines(Document.Page.Line.newBuilder().setLayout(layout("Tiny", box(0.1, 0.3, 0.9, 0.305), o)))
                .addTokens(token("Hello", box(0.1, 0.1, 0.4, 0.2), o))
                .addTokens(token("world", box(0.5, 0.1, 0.9, 0.2), o))
                .addTokens(token("Tiny", box(0.1, 0.3, 0.3, 0.305), o))
                .addTokens(token("Outside", box(0.1, 0.8, 0.3, 0.9), o)))
                .build();
    }

    private static List<String> lines(OcrPage page) {
        return page.getLines().stream().map(OcrLine::getText).collect(Collectors.toList());
    }

    @Test
    void tokensGoIntoTheirLinesAndZones() throws Exception {
        OcrPageInfo info = GoogleDocumentAIEngineV1.convert(document(Orientation.PAGE_UP), 0, 1000, 1000, 300, 300, false);
        OcrPage page = info.getOcrPage();

        // "Tiny" is 5 px tall and "Outside" lies in no line: both are dropped.
        assertEquals(List.of("Hello world"), lines(page));
        // The single block is expected to become the only zone.
        assertEquals(1, page.getZones().size());
        // The first word's box is expected to keep the token's normalized x of 0.1, not the pixel
        // value 100.
        assertEquals(0.1, page.getLines().get(0).getWords().get(0).getbBox().x, 1e-6);
        // PAGE_UP means no turn, so the rotation is 0.
        assertEquals(0.0, info.getImageRotation(), 1e-9);
    }

    @Test
    void sidewaysPagesTurnAndEmptyPagesKeepTheirSize() throws Exception {
        OcrPageInfo info = GoogleDocumentAIEngineV1.convert(document(Orientation.PAGE_RIGHT), 0, 1000, 2000, 300, 300, false);
        // PAGE_RIGHT is expected to give a rotation of 90 and to swap the sides, so the width
        // becomes 2000. After the turn, Tiny's width of 0.2 × 1000 = 200 px becomes its height.
        assertEquals(90, info.getImageRotation(), 1e-9);
        assertEquals(2000, info.getOcrPage().getWidth());
        // Upright, the thin "Tiny" token is 200 px tall, so it stays.
        assertEquals(List.of("Hello world", "Tiny"), lines(info.getOcrPage()));

        // The page has no dimension, blocks, lines or tokens, so its size can only come from the
        // arguments, 640 and 480.
        Document empty = Document.newBuilder().addPages(Document.Page.newBuilder().setPageNumber(1)).build();
        OcrPage page = GoogleDocumentAIEngineV1.convert(empty, 0, 640, 480, 300, 300, false).getOcrPage();
        assertEquals(480, page.getHeight());
        assertEquals(0, page.getLines().size());
    }
}

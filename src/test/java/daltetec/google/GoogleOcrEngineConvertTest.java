/*
 * Unit tests of GoogleOcrEngine.convert and its rotation helpers, fed hand-built Vision responses
 * instead of live calls. Small builders assemble symbols, words, single-paragraph blocks and
 * one-page responses. convert turns each response and a RenditionInfo into an OcrPageInfo. The
 * tests check its lines, zones, normalized boxes, rotation and page size against numbers traced
 * from the builders' coordinates.
 */
package daltetec.google;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import scanclient.model.index.OCRProfile;
import scanclient.util.EncryptUtils;

import daltetec.google.dto.response.Block;
import daltetec.google.dto.response.BoundingPoly;
import daltetec.google.dto.response.BreakType;
import daltetec.google.dto.response.DetectedBreak;
import daltetec.google.dto.response.FullTextAnnotation;
import daltetec.google.dto.response.GVisionResponse;
import daltetec.google.dto.response.Page;
import daltetec.google.dto.response.Paragraph;
import daltetec.google.dto.response.Symbol;
import daltetec.google.dto.response.TextProperty;
import daltetec.google.dto.response.Word;
import daltetec.model.ocr.OcrLine;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;

class GoogleOcrEngineConvertTest {

    /**
     * One engine, made from profile(), serves every test in the class.
     */
    private final GoogleOcrEngine engine = new GoogleOcrEngine(profile(), 1);

    /**
     * A Vision profile with the host and an encrypted key; ConfigFromProfileTest reads it too.
     */
    static OCRProfile profile() {
        OCRProfile profile = new OCRProfile();
        profile.setEngine(RecognitionEngine.OCR_GOOGLE);
        profile.addParameter("google_host", "https://vision.googleapis.com");
        profile.addParameter("google_key", EncryptUtils.encryptString("secret-key"));
        return profile;
    }

    /** A symbol 20 px wide at (x, y), h px tall, with an optional break after it. */
    private static Symbol symbol(char c, int x, int y, int h, BreakType br) {
        // Vertices run top-left, top-right, bottom-right, bottom-left, the order getPolyRotation
        // reads as 0 degrees; property stays null when no break is given.
        Symbol s = new Symbol();
        s.text = String.valueOf(c);
        s.confidence = 0.9f;
        s.boundingBox = BoundingPoly.of(x, y, x + 20, y, x + 20, y + h, x, y + h);
        if (br != null) {
            s.property = new TextProperty();
            s.property.detectedBreak = new DetectedBreak();
            s.property.detectedBreak.type = br;
        }
        return s;
    }

    private static Word word(Symbol... symbols) {
        Word w = new Word();
        w.symbols = symbols;
        // The word box only copies the first symbol's box, which is enough here because the tests
        // check only where a line starts.
        w.boundingBox = symbols[0].boundingBox;
        return w;
    }

    private static Block block(BoundingPoly box, Word... words) {
        // Every block wraps exactly one paragraph that shares the block's box.
        Block b = new Block();
        b.boundingBox = box;
        b.confidence = 0.9f;
        Paragraph p = new Paragraph();
        p.boundingBox = box;
        p.words = words;
        b.paragraphs = new Paragraph[]{p};
        return b;
    }

    private static GVisionResponse response(int width, int height, Block... blocks) {
        // Builds a single response holding a single page, the shape a one-image annotate call
        // gives.
        Page page = new Page();
        page.width = width;
        page.height = height;
        page.confidence = 0.9f;
        page.blocks = blocks;
        GVisionResponse response = new GVisionResponse();
        response.responses = new GVisionResponse.Response[]{new GVisionResponse.Response()};
        response.responses[0].fullTextAnnotation = new FullTextAnnotation();
        response.responses[0].fullTextAnnotation.pages = new Page[]{page};
        return response;
    }

    private static List<String> lineTexts(OcrPage page) {
        List<String> texts = new ArrayList<>();
        for (OcrLine line : page.getLines()) {
            texts.add(line.getText());
        }
        return texts;
    }

    @Test
    void breaksSplitLinesAndHyphenAddsAChar() {
        // At y 100 the symbols A, B (SPACE) and c, d (HYPHEN) form line one. At y 200 come E, F,
        // an apostrophe only 7 px tall with LINE_BREAK, and then a 5 px period.
        Block block = block(BoundingPoly.of(100, 100, 900, 100, 900, 300, 100, 300),
                word(symbol('A', 100, 100, 30, null), symbol('B', 120, 100, 30, BreakType.SPACE)),
                word(symbol('c', 200, 100, 30, null), symbol('d', 220, 100, 30, BreakType.HYPHEN)),
                word(symbol('E', 100, 200, 30, null), symbol('F', 120, 200, 30, null),
                     symbol('\'', 140, 200, 7, BreakType.LINE_BREAK)),
                word(symbol('.', 160, 200, 5, null)));

        // Page and rendition are both 1000 x 2000, so box coordinates are divided by 1000 across.
        OcrPageInfo info = engine.convert(response(1000, 2000, block), new RenditionInfo(1000, 2000, 300, 300, "h"));
        OcrPage page = info.getOcrPage();

        assertEquals(1, page.getZones().size());
        // The hyphen break ends the line and adds U+2010; symbols 7 px tall or less are left out.
        assertEquals(List.of("AB cd\u2010", "EF"), lineTexts(page));
        // The first line keeps two words, AB and cd.
        assertEquals(2, page.getLines().get(0).getWords().size());
        // Line boxes are fractions of the page width: A starts at 100 of 1000 px, which gives 0.1.
        assertEquals(0.1, page.getLines().get(0).getbBox().x, 1e-9);
        // Every box is upright, so no rotation is reported.
        assertEquals(0.0, info.getImageRotation());
    }

    @Test
    void pageRotationIsTheBlocksMajorityAndSwapsThePageSize() {
        // Text turned 90 degrees clockwise: the first vertex is the top-right corner of the box.
        BoundingPoly turned = BoundingPoly.of(900, 100, 900, 500, 800, 500, 800, 100);
        // In the upright box the first vertex is the top-left corner and the second lies to its
        // right.
        BoundingPoly upright = BoundingPoly.of(100, 100, 500, 100, 500, 200, 100, 200);
        // Two turned blocks outvote one upright block; an empty block array gives 0.
        assertEquals(90, GoogleOcrEngine.getPageRotation(new Block[]{block(turned), block(turned), block(upright)}));
        assertEquals(0, GoogleOcrEngine.getPageRotation(new Block[0]));
        // The first vertex is bottom-right and the second lies to its left, so the text is upside
        // down and reads as 180.
        assertEquals(180, GoogleOcrEngine.getPolyRotation(BoundingPoly.of(500, 200, 100, 200, 100, 100, 500, 100)));
        // The first vertex is bottom-left and the second lies above it, which reads as 270.
        assertEquals(270, GoogleOcrEngine.getPolyRotation(BoundingPoly.of(100, 500, 100, 100, 200, 100, 200, 500)));

        Block text = block(turned, word(symbol('X', 800, 100, 40, null)));
        // The page is 2000 x 1000 with text turned 90 degrees, so the OCR page reports the swapped
        // size, 1000 x 2000.
        OcrPageInfo info = engine.convert(response(2000, 1000, text), new RenditionInfo(2000, 1000, 300, 300, "h"));
        assertEquals(90, info.getImageRotation());
        assertEquals(1000, info.getOcrPage().getWidth());
        assertEquals(2000, info.getOcrPage().getHeight());
    }

    @Test
    void aResponseWithoutTextGivesAnEmptyPageOfTheRenditionSize() {
        // A response with neither annotation nor error: the page takes the rendition's 640 x 480
        // and has no zones.
        GVisionResponse response = new GVisionResponse();
        response.responses = new GVisionResponse.Response[]{new GVisionResponse.Response()};
        OcrPage page = engine.convert(response, new RenditionInfo(640, 480, 200, 200, "h")).getOcrPage();
        assertEquals(640, page.getWidth());
        assertEquals(0, page.getZones().size());
    }
}

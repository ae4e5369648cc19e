// Stand-in for Google's Cloud endpoints (OAuth, Vision, Cloud Storage, Document AI): page images and OCR through the tesseract CLI.
package googlestandin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Turns document bytes into page images (ImageIO for PNG/JPEG/TIFF/GIF/BMP, PDFBox for PDF) and
 * page images into text layout (blocks, paragraphs, lines, words in pixels) by running
 * {@code tesseract <png> stdout tsv}.
 */
final class Tesseract {

    /** Resolution at which PDF pages are rendered. */
    static final int PDF_DPI = 200;

    /** Languages given to tesseract (Debian package tesseract-ocr-eng), and their ISO 639-1 code. */
    static final String TESSERACT_LANG = "eng";
    /**
     * Every page is reported with this one fixed language, unlike Vision, which detects the
     * languages found in the text and reports them on each page, block, paragraph and word.
     */
    static final String LANGUAGE_CODE = "en";

    private Tesseract() {
    }

    /** A recognized word: text, pixel box and confidence 0..1. */
    record Word(String text, Rectangle box, float confidence) {
    }

    /**
     * Vision's text layout has no line level: its words sit directly under paragraphs and are
     * split further into symbols. Here lines come from tesseract's line_num, and words are not
     * split into symbols.
     */
    record Line(List<Word> words) {
        Rectangle box() {
            return union(words.stream().map(Word::box).toList());
        }

        float confidence() {
            return (float) words.stream().mapToDouble(Word::confidence).average().orElse(0);
        }
    }

    record Paragraph(List<Line> lines) {
        Rectangle box() {
            return union(lines.stream().map(Line::box).toList());
        }

        float confidence() {
            return average(lines.stream().flatMap(l -> l.words().stream()).toList());
        }
    }

    record Block(List<Paragraph> paragraphs) {
        Rectangle box() {
            return union(paragraphs.stream().map(Paragraph::box).toList());
        }

        float confidence() {
            return average(paragraphs.stream().flatMap(p -> p.lines().stream())
                    .flatMap(l -> l.words().stream()).toList());
        }
    }

    /** The OCR result of one page image. */
    record Page(int width, int height, List<Block> blocks) {
        float confidence() {
            return average(words());
        }

        List<Line> lines() {
            return blocks.stream().flatMap(b -> b.paragraphs().stream())
                    .flatMap(p -> p.lines().stream()).toList();
        }

        List<Word> words() {
            return lines().stream().flatMap(l -> l.words().stream()).toList();
        }
    }

    /** A page image and the resolution to tell tesseract (0 when unknown). */
    record PageImage(BufferedImage image, int dpi) {
    }

    /** Whether the mime type is one whose pages this stand-in can read. */
    static boolean isSupported(String mimeType) {
        return switch (baseMimeType(mimeType)) {
            case "application/pdf", "image/png", "image/jpeg", "image/jpg", "image/tiff",
                    "image/gif", "image/bmp" -> true;
            default -> false;
        };
    }

    private static String baseMimeType(String mimeType) {
        String m = mimeType == null ? "" : mimeType;
        int semi = m.indexOf(';');
        return (semi >= 0 ? m.substring(0, semi) : m).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Reads every page of a document: each frame of an image (multi-page TIFF included), or each
     * page of a PDF rendered at {@link #PDF_DPI}.
     *
     * @throws IOException when the bytes cannot be read as the given type
     */
    static List<PageImage> readPages(byte[] data, String mimeType) throws IOException {
        if ("application/pdf".equals(baseMimeType(mimeType))) {
            List<PageImage> pages = new ArrayList<>();
            try (PDDocument pdf = Loader.loadPDF(data)) {
                PDFRenderer renderer = new PDFRenderer(pdf);
                for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                    pages.add(new PageImage(renderer.renderImageWithDPI(i, PDF_DPI, ImageType.GRAY), PDF_DPI));
                }
            }
            if (pages.isEmpty()) {
                throw new IOException("The PDF has no pages");
            }
            return pages;
        }
        return readImages(data);
    }

    /** Reads every frame of an image in any format ImageIO knows. */
    static List<PageImage> readImages(byte[] data) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("Unsupported or corrupt image data");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                List<PageImage> pages = new ArrayList<>();
                int count = reader.getNumImages(true);
                for (int i = 0; i < count; i++) {
                    pages.add(new PageImage(reader.read(i), 0));
                }
                if (pages.isEmpty()) {
                    throw new IOException("The image has no frames");
                }
                return pages;
            } catch (RuntimeException e) {
                throw new IOException("Unreadable image: " + e.getMessage(), e);
            } finally {
                reader.dispose();
            }
        }
    }

    /** Runs tesseract on a page image and groups its words into blocks, paragraphs and lines. */
    static Page ocr(PageImage pageImage) throws IOException {
        BufferedImage image = pageImage.image();
        Path png = Files.createTempFile("standin-ocr-", ".png");
        try {
            if (!ImageIO.write(writable(image), "png", png.toFile())) {
                throw new IOException("Could not write the page image as PNG");
            }
            String tsv = run(png, pageImage.dpi());
            return parseTsv(tsv, image.getWidth(), image.getHeight());
        } finally {
            Files.deleteIfExists(png);
        }
    }

    /** An image the PNG writer accepts: custom or translucent images are drawn onto white RGB. */
    private static BufferedImage writable(BufferedImage image) {
        int type = image.getType();
        boolean plain = type == BufferedImage.TYPE_BYTE_GRAY || type == BufferedImage.TYPE_BYTE_BINARY
                || type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_3BYTE_BGR;
        if (plain) {
            return image;
        }
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        return rgb;
    }

    private static String run(Path png, int dpi) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("tesseract", png.toString(), "stdout", "-l", TESSERACT_LANG));
        if (dpi > 0) {
            cmd.add("--dpi");
            cmd.add(Integer.toString(dpi));
        }
        cmd.add("tsv");
        Path err = Files.createTempFile("standin-ocr-", ".err");
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(err.toFile());
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p;
            try {
                p = pb.start();
            } catch (IOException e) {
                throw new IOException("tesseract could not be started (apt-get install -y tesseract-ocr "
                        + "tesseract-ocr-eng): " + e.getMessage(), e);
            }
            p.getOutputStream().close();
            byte[] out = p.getInputStream().readAllBytes();
            try {
                if (!p.waitFor(5, TimeUnit.MINUTES)) {
                    p.destroyForcibly();
                    throw new IOException("tesseract timed out");
                }
            } catch (InterruptedException e) {
                p.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for tesseract", e);
            }
            if (p.exitValue() != 0) {
                throw new IOException("tesseract failed (exit " + p.exitValue() + "): "
                        + Files.readString(err, StandardCharsets.UTF_8).trim());
            }
            return new String(out, StandardCharsets.UTF_8);
        } finally {
            Files.deleteIfExists(err);
        }
    }

    /**
     * Parses tesseract's TSV (level page_num block_num par_num line_num word_num left top width
     * height conf text), keeping the words (level 5) with text, in reading order.
     */
    static Page parseTsv(String tsv, int width, int height) {
        Map<Integer, Map<Integer, Map<Integer, List<Word>>>> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\r?\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0])) {
                continue;
            }
            String text = f[11].trim();
            if (text.isEmpty()) {
                continue;
            }
            int block = Integer.parseInt(f[2]);
            int par = Integer.parseInt(f[3]);
            int line = Integer.parseInt(f[4]);
            // Boxes are upright pixel rectangles, at least 1 pixel wide and high. Vision gives
            // bounding polygons of four vertices instead.
            Rectangle box = new Rectangle(Integer.parseInt(f[6]), Integer.parseInt(f[7]),
                    Math.max(1, Integer.parseInt(f[8])), Math.max(1, Integer.parseInt(f[9])));
            float conf = Math.max(0f, Math.min(1f, Float.parseFloat(f[10]) / 100f));
            blocks.computeIfAbsent(block, k -> new LinkedHashMap<>())
                    .computeIfAbsent(par, k -> new LinkedHashMap<>())
                    .computeIfAbsent(line, k -> new ArrayList<>())
                    .add(new Word(text, box, conf));
        }
        List<Block> result = new ArrayList<>();
        for (Map<Integer, Map<Integer, List<Word>>> pars : blocks.values()) {
            List<Paragraph> paragraphs = new ArrayList<>();
            for (Map<Integer, List<Word>> lines : pars.values()) {
                paragraphs.add(new Paragraph(lines.values().stream().map(Line::new).toList()));
            }
            result.add(new Block(paragraphs));
        }
        return new Page(width, height, result);
    }

    static Rectangle union(List<Rectangle> boxes) {
        Rectangle r = null;
        for (Rectangle b : boxes) {
            r = r == null ? new Rectangle(b) : r.union(b);
        }
        return r == null ? new Rectangle() : r;
    }

    private static float average(List<Word> words) {
        return (float) words.stream().mapToDouble(Word::confidence).average().orElse(0);
    }

    /** Whether the tesseract command can be run. */
    static boolean available() {
        try {
            Process p = new ProcessBuilder("tesseract", "--version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}

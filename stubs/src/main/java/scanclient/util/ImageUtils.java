// Stand-in for the host application that loads this plug-in: page sizes of image and PDF files.
package scanclient.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import com.imagetrust.tc.model.object.RenditionInfo;

/**
 * Images keep the resolution their metadata gives (72 dpi when it gives none); PDF pages are
 * rendered at 200 dpi. Each page's hash is the MD5 of the file's bytes and the page index.
 */
public class ImageUtils {

    private static final double DEFAULT_DPI = 72;
    private static final double PDF_DPI = 200;

    public static RenditionInfo getImageSize(File file) {
        return getRenditionSizes(file).get(0);
    }

    /** One RenditionInfo per page of the file. */
    public static List<RenditionInfo> getRenditionSizes(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            List<RenditionInfo> pages = new ArrayList<>();
            if (FileType.detect(file) == FileType.PDF) {
                try (PDDocument pdf = Loader.loadPDF(bytes)) {
                    for (PDPage page : pdf.getPages()) {
                        boolean sideways = page.getRotation() % 180 != 0;
                        int w = (int) Math.round(page.getCropBox().getWidth() * PDF_DPI / 72);
                        int h = (int) Math.round(page.getCropBox().getHeight() * PDF_DPI / 72);
                        pages.add(new RenditionInfo(sideways ? h : w, sideways ? w : h, PDF_DPI, PDF_DPI,
                                md5(bytes, pages.size())));
                    }
                }
                return pages;
            }
            try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
                if (!readers.hasNext()) {
                    throw new IOException("Not a readable image: " + file);
                }
                ImageReader reader = readers.next();
                reader.setInput(iis);
                int count = reader.getNumImages(true);
                for (int i = 0; i < count; i++) {
                    IIOMetadata metadata = reader.getImageMetadata(i);
                    double dpiX = dpi(metadata, "HorizontalPixelSize");
                    double dpiY = dpi(metadata, "VerticalPixelSize");
                    pages.add(new RenditionInfo(reader.getWidth(i), reader.getHeight(i), dpiX, dpiY, md5(bytes, i)));
                }
                reader.dispose();
            }
            return pages;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static double dpi(IIOMetadata metadata, String pixelSizeNode) {
        if (metadata == null || !metadata.isStandardMetadataFormatSupported()) {
            return DEFAULT_DPI;
        }
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");
        var nodes = root.getElementsByTagName(pixelSizeNode);
        if (nodes.getLength() == 0) {
            return DEFAULT_DPI;
        }
        double mmPerPixel = Double.parseDouble(((IIOMetadataNode) nodes.item(0)).getAttribute("value"));
        return mmPerPixel > 0 ? Math.round(25.4 / mmPerPixel) : DEFAULT_DPI;
    }

    private static String md5(byte[] bytes, int pageIndex) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            md.update(Integer.toString(pageIndex).getBytes());
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

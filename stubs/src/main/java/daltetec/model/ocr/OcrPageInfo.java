// Stand-in for the host application that loads this plug-in: the OCR page model.
package daltetec.model.ocr;

import com.google.gson.GsonBuilder;
import com.imagetrust.resources.Resource;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * An OCR page with the rotation of its image. The page is either built by a supplier or read from a
 * resource holding its JSON; either way it is made once and then kept.
 */
public class OcrPageInfo {

    private final Supplier<OcrPage> pageSupplier;
    private final Resource resource;
    private final double imageRotation;
    private final double[][] transformation;
    private OcrPage page;

    public OcrPageInfo(Supplier<OcrPage> pageSupplier, double imageRotation) {
        this(pageSupplier, imageRotation, null);
    }

    public OcrPageInfo(Supplier<OcrPage> pageSupplier, double imageRotation, double[][] transformation) {
        this.pageSupplier = pageSupplier;
        this.resource = null;
        this.imageRotation = imageRotation;
        this.transformation = transformation;
    }

    public OcrPageInfo(Resource resource, double imageRotation, double[][] transformation) {
        this.pageSupplier = null;
        this.resource = resource;
        this.imageRotation = imageRotation;
        this.transformation = transformation;
    }

    public synchronized OcrPage getOcrPage() {
        if (page == null) {
            page = pageSupplier != null ? pageSupplier.get() : readPage(resource);
        }
        return page;
    }

    private static OcrPage readPage(Resource resource) {
        try (Reader r = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
            return new GsonBuilder().serializeSpecialFloatingPointValues().create().fromJson(r, OcrPage.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public double getImageRotation() {
        return imageRotation;
    }

    /** The 2x3 affine matrix {{m00, m01, m02}, {m10, m11, m12}} given, or else the page's. */
    public double[][] getTransformation() {
        if (transformation != null) {
            return transformation;
        }
        AffineTransform at = getOcrPage().getTransformation();
        return new double[][] {
            {at.getScaleX(), at.getShearX(), at.getTranslateX()},
            {at.getShearY(), at.getScaleY(), at.getTranslateY()}
        };
    }

    public Optional<Resource> getResource() {
        return Optional.ofNullable(resource);
    }
}

/*
 * Test support that starts GoogleStandIn once per JVM from a properties file, builds the plug-in
 * factory and the profiles the tests use, and draws page images as PNG or multi-page TIFF files.
 * Every caller goes through standIn(). The first call also wipes the test bucket, and later calls
 * return the same instance. bucket() and awaitEmptyBucket() read the bucket straight from the
 * storage folder on disk, not through the service.
 */
package daltetec.google;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.imagetrust.config.ImageTrustConfiguration;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginWrapper;

import googlestandin.GoogleStandIn;
import scanclient.model.index.OCRProfile;
import scanclient.model.index.RecognitionProfile;
import scanclient.util.EncryptUtils;
import scanclient.util.ImageUtils;
import scanclient.util.Pair;

import daltetec.util.resource.FileSystemResource;

/** The Google stand-in, started once for all tests, and the documents and profiles the tests use. */
public final class StandInFixture {

    /**
     * Created on first use by standIn() and static, so all test classes share one service.
     */
    private static GoogleStandIn standIn;

    /**
     * Synchronized, so two first calls made at once can't start two instances.
     */
    public static synchronized GoogleStandIn standIn() throws IOException {
        if (standIn == null) {
            standIn = GoogleStandIn.start(Path.of("stubs/google-standin.properties"));
            // Each run starts from an empty bucket, whatever an earlier run left.
            try (Stream<Path> files = Files.walk(standIn.storageFolder().resolve("test-bucket"))) {
                // Reverse order deletes files before their folders; the bucket folder itself goes
                // too, and a missing folder means there is nothing to clear.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (NoSuchFileException e) {
                // nothing left
            }
        }
        return standIn;
    }

    /** The plug-in as the application creates it, initialized with short retry waits. */
    public static GoogleOcrPluginFactory factory() {
        // The wrapper names this factory class as the plug-in class and loads it with the test
        // class loader.
        GoogleOcrPluginFactory factory = new GoogleOcrPluginFactory(new PluginWrapper(new DefaultPluginManager(), new DefaultPluginDescriptor(
                "ocr-google", "", GoogleOcrPluginFactory.class.getName(), "1.0", "", "", ""), null,
                StandInFixture.class.getClassLoader()));
        factory.initialize(appConfig());
        return factory;
    }

    public static ImageTrustConfiguration appConfig() {
        Properties settings = new Properties();
        // Only the Document AI retry wait is set, to 1.
        settings.setProperty(GoogleOcrPluginFactory.PROP_GOOGLEDOCAI_RETRY_WAIT, "1");
        return new ImageTrustConfiguration(settings);
    }

    /**
     * The same parameters as GoogleOcrEngineConvertTest.profile, but the key is chosen by the
     * caller so that wrong keys can be tested.
     */
    public static OCRProfile visionProfile(String key) {
        OCRProfile profile = new OCRProfile();
        profile.setEngine(RecognitionEngine.OCR_GOOGLE);
        profile.addParameter("google_host", "https://vision.googleapis.com");
        profile.addParameter("google_key", EncryptUtils.encryptString(key));
        return profile;
    }

    /** A Document AI profile for one of the stand-in's processors, with a bucket. */
    public static <P extends RecognitionProfile> P docAiProfile(P profile, String processorId, String type) throws IOException {
        // The name carries the processor id, so each processor gets its own profile name.
        profile.setName("docai-" + processorId);
        profile.setEngine(RecognitionEngine.DOCUMENTAI_GOOGLE);
        profile.addParameter("docai_project_id", standIn().projectId());
        profile.addParameter("docai_location", "us");
        profile.addParameter("docai_bucket", "test-bucket");
        // The whole key file, encrypted, serves as the profile's key.
        profile.addParameter("docai_apikey", EncryptUtils.encryptString(Files.readString(standIn().keyFile())));
        profile.addParameter("docai_processor_id", processorId);
        profile.addParameter("docai_processor_type", type);
        // Only OCR profiles get these flags; a DocSplitProfile is left as it is.
        if (profile instanceof OCRProfile ocr) {
            ocr.setIntelligent(true);
            ocr.setIncludesEntities(true);
            ocr.setIncludesOcr(true);
            ocr.setIncludesResponse(true);
        }
        return profile;
    }

    public static File bucket() throws IOException {
        return standIn().storageFolder().resolve("test-bucket").toFile();
    }

    /** The engines clean the bucket up after handing over their results, so it empties a little later. */
    public static void awaitEmptyBucket() throws Exception {
        // Polls up to 100 times at 100 ms intervals, about 10 s in all, before the final
        // assertion.
        for (int i = 0; i < 100 && bucketFiles().length > 0; i++) {
            Thread.sleep(100);
        }
        // If the assertion fails, its message lists the names left in the bucket.
        assertEquals(0, bucketFiles().length, String.join(",", bucketFiles()));
    }

    private static String[] bucketFiles() throws IOException {
        // list() returns null when the folder doesn't exist, which counts as empty.
        String[] files = bucket().list();
        return files == null ? new String[0] : files;
    }

    /** A page image with one line of text per argument. */
    public static BufferedImage page(String... lines) {
        // The width is fixed at 1200 px, and the height is 150 px plus 90 px per line, so two
        // lines give 1200 x 330.
        BufferedImage image = new BufferedImage(1200, 150 + 90 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        for (int i = 0; i < lines.length; i++) {
            // Baselines fall at 120, 210, 300 and so on, all starting at x 80.
            g.drawString(lines[i], 80, 120 + 90 * i);
        }
        g.dispose();
        return image;
    }

    public static File png(File dir, String... lines) throws IOException {
        // nanoTime keeps file names apart within one temp folder.
        File file = new File(dir, "page-" + System.nanoTime() + ".png");
        ImageIO.write(page(lines), "png", file);
        return file;
    }

    /** A multi-page TIFF, one page per element. */
    public static File tiff(File dir, BufferedImage... pages) throws IOException {
        File file = new File(dir, "doc-" + System.nanoTime() + ".tif");
        // Takes the first TIFF writer ImageIO finds; next() throws if none is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // Sequence writing puts each image on its own page, and endWriteSequence must follow
            // the last one.
            writer.prepareWriteSequence(null);
            for (BufferedImage page : pages) {
                writer.writeToSequence(new IIOImage(page, null, null), null);
            }
            writer.endWriteSequence();
        }
        // The writer is disposed only after the output stream has closed.
        writer.dispose();
        return file;
    }

    /** The document as the application hands it to an engine: the file with its page renditions. */
    public static List<Pair<Resource, List<RenditionInfo>>> filePairs(File file) {
        // A single pair: the file resource and the rendition sizes ImageUtils reads from the file.
        return Collections.singletonList(new Pair<>(FileSystemResource.fromLeafFile(file), ImageUtils.getRenditionSizes(file)));
    }
}

// Stand-in for the host application that loads this plug-in: a short example doing the host's part, to run each job by hand.
package hostexample;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginWrapper;

import com.google.gson.Gson;
import com.imagetrust.config.ImageTrustConfiguration;
import com.imagetrust.resources.DirResource;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;

import scanclient.model.UuidUtil;
import scanclient.model.index.DocSplitProfile;
import scanclient.model.index.OCRProfile;
import scanclient.model.index.RecognitionProfile;
import scanclient.util.EncryptUtils;
import scanclient.util.FileType;
import scanclient.util.FileUtils;
import scanclient.util.ImageUtils;
import scanclient.util.Pair;

import daltetec.engines.docsplit.IntelligentDocSplitterEngine;
import daltetec.engines.docsplit.IntelligentDocSplitterResponse;
import daltetec.extract.ExternalEngine;
import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.IntelligentExtractionEngine;
import daltetec.extract.IntelligentExtractionResults;
import daltetec.extract.ResultResource;
import daltetec.google.GoogleOcrPluginFactory;
import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.extraction.EntityValue;
import daltetec.model.extraction.ExtractedEntity;
import daltetec.model.ocr.OcrLine;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.util.resource.FileSystemDirResource;
import daltetec.util.resource.FileSystemResource;

/**
 * Loads the plug-in as the application would and runs one job:
 * {@code HostExample SETTINGS auth|ocr FILE|extract FILE [DIR]|split FILE|reattach TASKID OPID FILE [DIR]|cancel FILE}.
 */
public class HostExample {

    private static final String[] PARAMETERS = {"google_host", "google_key", "docai_project_id", "docai_location",
            "docai_bucket", "docai_apikey", "docai_processor_id", "docai_processor_type", "docai_url_override"};

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            throw new IllegalArgumentException("usage: HostExample SETTINGS COMMAND [ARGS...]");
        }
        Properties settings = new Properties();
        try (Reader r = new FileReader(args[0])) {
            settings.load(r);
        }
        OCRProfile profile = new OCRProfile();
        fillProfile(profile, settings);
        profile.setIntelligent(Boolean.parseBoolean(settings.getProperty("profile.intelligent", "false")));
        profile.setIncludesEntities(Boolean.parseBoolean(settings.getProperty("profile.includesEntities", "false")));
        profile.setIncludesOcr(Boolean.parseBoolean(settings.getProperty("profile.includesOcr", "false")));
        profile.setIncludesResponse(Boolean.parseBoolean(settings.getProperty("profile.includesResponse", "false")));
        ImageTrustConfiguration appConfig = new ImageTrustConfiguration(settings);

        GoogleOcrPluginFactory factory = new GoogleOcrPluginFactory(new PluginWrapper(new DefaultPluginManager(), new DefaultPluginDescriptor(
                "ocr-google", "Google engines", GoogleOcrPluginFactory.class.getName(), "1.0", "", "", ""),
                null, HostExample.class.getClassLoader()));
        System.out.println("Plug-in " + profile.getEngine().getPluginId() + " serves " + profile.getEngine());
        factory.initialize(appConfig);
        ScheduledThreadPoolExecutor io = new ScheduledThreadPoolExecutor(2);
        ScheduledThreadPoolExecutor cpu = new ScheduledThreadPoolExecutor(2);
        ExternalEngine.Config engineConfig = factory.requiresExecutors(profile)
                ? new ExternalEngine.Config(appConfig, io, cpu) : new ExternalEngine.Config(appConfig, null, null);
        ExternalEngine engine = null;
        try {
            String command = args[1];
            if (command.equals("auth")) {
                factory.testAuthenticate(profile);
                System.out.println("Authenticated");
            } else if (command.equals("ocr")) {
                ExternalOcrEngine ocr = profile.getEngine() == RecognitionEngine.OCR_GOOGLE || factory.requiresExecutors(profile)
                        ? factory.createExternalOcrEngine(profile, engineConfig) : factory.createExternalOcrEngine(profile);
                engine = ocr;
                List<File> pages = pageImages(new File(args[2]));
                for (int i = 0; i < pages.size(); i++) {
                    OcrPageInfo info = ocr.getPage(FileSystemResource.fromLeafFile(pages.get(i)));
                    System.out.printf("Page %d (rotation %.1f):%n", i + 1, info.getImageRotation());
                    printLines(info.getOcrPage());
                }
            } else if (command.equals("split")) {
                DocSplitProfile splitProfile = new DocSplitProfile();
                fillProfile(splitProfile, settings);
                IntelligentDocSplitterEngine splitter = factory.createDocSplitEngine(splitProfile, false, engineConfig);
                engine = splitter;
                printSplits(splitter.splitDocument(UuidUtil.generateUuid(), filePairs(new File(args[2])), null).get());
            } else {
                IntelligentExtractionEngine extractor = factory.createIntelligentExtractionEngine(profile, engineConfig);
                engine = extractor;
                runExtraction(extractor, command, args);
            }
        } finally {
            if (engine != null) {
                engine.close();
            }
            factory.shutdown();
            io.shutdown();
            cpu.shutdown();
        }
    }

    private static void runExtraction(IntelligentExtractionEngine extractor, String command, String[] args) throws Exception {
        if (command.equals("reattach")) {
            Object result = extractor.reattachToExistingRequest(args[2], args[3], filePairs(new File(args[4])),
                    resultsDir(args, 5)).get();
            if (result instanceof IntelligentDocSplitterResponse) {
                printSplits((IntelligentDocSplitterResponse) result);
            } else {
                printResults((IntelligentExtractionResults) result);
            }
            return;
        }
        String taskId = UuidUtil.generateUuid();
        CompletableFuture<String> opId = new CompletableFuture<>();
        var future = extractor.extractEntitiesForDocument(taskId, filePairs(new File(args[2])), resultsDir(args, 3), opId);
        System.out.println("Task " + taskId);
        opId.thenAccept(id -> System.out.println("Operation " + id));
        if (command.equals("cancel")) {
            extractor.cancelTask(taskId);
            try {
                future.get();
                System.out.println("The extraction completed before the cancel took effect");
            } catch (CancellationException | ExecutionException e) {
                Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
                System.out.println("The extraction ended with " + cause.getClass().getSimpleName()
                        + (cause instanceof CancellationException ? " (cancelled)" : ": " + cause.getMessage()));
            }
            return;
        }
        if (!command.equals("extract")) {
            throw new IllegalArgumentException("Unknown command " + command);
        }
        printResults(future.get());
    }

    private static void fillProfile(RecognitionProfile profile, Properties settings) throws IOException {
        profile.setName(settings.getProperty("profile.name"));
        profile.setEngine(RecognitionEngine.valueOf(settings.getProperty("engine")));
        for (String key : PARAMETERS) {
            String value = settings.getProperty(key);
            if (value != null && !value.isBlank()) {
                if (key.equals("docai_apikey")) {
                    value = EncryptUtils.encryptString(FileUtils.readFromFile(new File(value)));
                } else if (key.equals("google_key")) {
                    value = EncryptUtils.encryptString(value);
                }
                profile.addParameter(key, value);
            }
        }
    }

    private static List<Pair<Resource, List<RenditionInfo>>> filePairs(File file) {
        return Collections.singletonList(new Pair<>(FileSystemResource.fromLeafFile(file), ImageUtils.getRenditionSizes(file)));
    }

    private static DirResource resultsDir(String[] args, int index) {
        if (args.length <= index) {
            return null;
        }
        File dir = new File(args[index]);
        dir.mkdirs();
        return new FileSystemDirResource(dir);
    }

    /** The file itself when it is a single image, else one PNG per page in a temporary folder. */
    private static List<File> pageImages(File file) throws IOException {
        FileType type = FileType.detect(file);
        List<BufferedImage> images = new ArrayList<>();
        if (type == FileType.PDF) {
            try (PDDocument pdf = Loader.loadPDF(file)) {
                for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                    images.add(new PDFRenderer(pdf).renderImageWithDPI(i, 200));
                }
            }
        } else if (ImageUtils.getRenditionSizes(file).size() > 1) {
            try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
                ImageReader reader = ImageIO.getImageReaders(iis).next();
                reader.setInput(iis);
                for (int i = 0; i < reader.getNumImages(true); i++) {
                    images.add(reader.read(i));
                }
            }
        } else {
            return List.of(file);
        }
        List<File> pages = new ArrayList<>();
        File dir = java.nio.file.Files.createTempDirectory("pages").toFile();
        for (BufferedImage image : images) {
            File page = new File(dir, "page-" + (pages.size() + 1) + ".png");
            ImageIO.write(image, "png", page);
            page.deleteOnExit();
            pages.add(page);
        }
        dir.deleteOnExit();
        return pages;
    }

    private static void printLines(OcrPage page) {
        for (OcrLine line : page.getLines()) {
            System.out.println("  " + line.getText());
        }
    }

    private static void printSplits(IntelligentDocSplitterResponse response) {
        for (IntelligentDocSplitterResponse.SplitInfo split : response.splitterResult.splits) {
            System.out.printf("Document of type %s ends at page %d (confidence %.2f)%n", split.docType,
                    split.docLastPage + 1, split.confidence);
        }
    }

    private static void printResults(IntelligentExtractionResults results) throws IOException {
        for (ResultResource raw : results.getRawResponses()) {
            System.out.println("Raw response: " + raw.getResource().getAsFile());
        }
        for (IntelligentExtractionResults.Builder.EntityBuilder entities : results.getEntityResults()) {
            EntityExtractionData data = entities.getExtractionData();
            if (entities.getResource() != null) {
                System.out.println("Entities: " + entities.getResource().getAsFile());
                try (Reader r = new FileReader(entities.getResource().getAsFile(), StandardCharsets.UTF_8)) {
                    data = new Gson().fromJson(r, EntityExtractionData.class);
                }
            }
            if (data != null) {
                for (ExtractedEntity entity : data.getEntities()) {
                    System.out.println("Entity " + entity.getName() + ":");
                    for (EntityValue value : entity.getValues()) {
                        System.out.println("  " + (value == null ? "(none)" : describe(value)));
                    }
                }
            }
        }
        for (IntelligentExtractionResults.Builder.OCRBuilder ocr : results.getOcrResults()) {
            System.out.printf("OCR page %d (rotation %.1f)%s:%n", ocr.getPageNum() + 1, ocr.getRotation(),
                    ocr.getResource() == null ? "" : " " + ocr.getResource().getAsFile());
            OcrPage page = ocr.getResource() == null ? ocr.getOcrPage()
                    : new OcrPageInfo(ocr.getResource(), ocr.getRotation(), null).getOcrPage();
            printLines(page);
        }
    }

    private static String describe(EntityValue value) {
        StringBuilder s = new StringBuilder(value.getText());
        if (value.getNumberValue() != null) {
            s.append(" [number ").append(value.getNumberValue()).append(']');
        }
        if (value.getDateValue() != null) {
            s.append(" [date ").append(value.getDateValue()).append(']');
        }
        if (value.getDateTimeValue() != null) {
            s.append(" [date-time ").append(value.getDateTimeValue()).append(']');
        }
        if (value.getStringValue() != null) {
            s.append(" [text ").append(value.getStringValue()).append(']');
        }
        return s.toString();
    }
}

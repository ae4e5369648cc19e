/*
 * Runs each job the plug-in offers against the services GoogleStandIn starts: Vision OCR, Document
 * AI OCR, inline and bucket extraction, splitting, reattaching, cancelling and authentication.
 * Every engine is created through GoogleOcrPluginFactory, as the application creates it. The
 * factory and the executor config are built once before all tests and shut down once after them.
 * Documents are PNG or multi-page TIFF files drawn by StandInFixture. Tests that go through the
 * bucket end by waiting until the engines have deleted their files, so later tests start from an
 * empty bucket.
 */
package daltetec.google;

import static daltetec.google.StandInFixture.bucket;
import static daltetec.google.StandInFixture.docAiProfile;
import static daltetec.google.StandInFixture.filePairs;
import static daltetec.google.StandInFixture.page;
import static daltetec.google.StandInFixture.png;
import static daltetec.google.StandInFixture.tiff;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.documentai.v1.BatchDocumentsInputConfig;
import com.google.cloud.documentai.v1.BatchProcessRequest;
import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.DocumentOutputConfig;
import com.google.cloud.documentai.v1.DocumentProcessorServiceClient;
import com.google.cloud.documentai.v1.DocumentProcessorServiceSettings;
import com.google.cloud.documentai.v1.GcsDocument;
import com.google.cloud.documentai.v1.GcsDocuments;
import com.google.protobuf.util.JsonFormat;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanclient.model.UuidUtil;
import scanclient.model.index.DocSplitProfile;
import scanclient.model.index.OCRProfile;

import daltetec.engines.IntelligentEngine;
import daltetec.engines.docsplit.IntelligentDocSplitterEngine;
import daltetec.engines.docsplit.IntelligentDocSplitterResponse;
import daltetec.extract.ExternalEngine;
import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.IntelligentExtractionEngine;
import daltetec.extract.IntelligentExtractionResults;
import daltetec.extract.OcrException;
import daltetec.model.extraction.EntityValue;
import daltetec.model.extraction.ExtractedEntity;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.util.resource.FileSystemDirResource;
import daltetec.util.resource.FileSystemResource;

/** Each job, through the plug-in factory as the application calls it, against the Google stand-in. */
class PluginJobsTest {

    /**
     * Static, so one temp folder serves the whole class; file names carry nanoTime, so tests don't
     * overwrite each other's images.
     */
    @TempDir
    static Path dir;

    private static GoogleOcrPluginFactory factory;
    private static ExternalEngine.Config engineConfig;

    @BeforeAll
    static void start() throws Exception {
        // Starts the services and empties the bucket before the factory exists.
        StandInFixture.standIn();
        factory = StandInFixture.factory();
        // Two pools of two threads each, shared by every engine the tests create.
        engineConfig = new ExternalEngine.Config(StandInFixture.appConfig(), new ScheduledThreadPoolExecutor(2),
                new ScheduledThreadPoolExecutor(2));
    }

    @AfterAll
    static void stop() {
        // Shuts the factory down first, then the pools its engines ran on.
        factory.shutdown();
        engineConfig.getIOExecutor().get().shutdown();
        engineConfig.getCPUExecutor().get().shutdown();
    }

    /**
     * An extraction engine on a fresh Document AI profile for the named processor and processor
     * type.
     */
    private static IntelligentExtractionEngine extractor(String processorId, String type) throws Exception {
        return factory.createIntelligentExtractionEngine(docAiProfile(new OCRProfile(), processorId, type), engineConfig);
    }

    /**
     * Finds an entity by name in the first entity result; orElseThrow fails the test if the entity
     * is missing.
     */
    private static ExtractedEntity entity(IntelligentExtractionResults results, String name) {
        return results.getEntityResults().get(0).getExtractionData().getEntities().stream()
                .filter(e -> e.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Joins a page's line texts with newlines, the form the expected strings use.
     */
    private static String text(OcrPage page) {
        return page.getLines().stream().map(l -> l.getText()).collect(Collectors.joining("\n"));
    }

    @Test
    void visionOcrOfAPage() throws Exception {
        // Two lines drawn in one PNG; Vision must return them as two separate lines.
        File image = png(dir.toFile(), "Hello stand-in world", "Second line here");
        try (ExternalOcrEngine engine = factory.createExternalOcrEngine(StandInFixture.visionProfile("standin-vision-key"),
                engineConfig)) {
            // The second argument comes back as the page's source image hash.
            OcrPageInfo info = engine.getPage(FileSystemResource.fromLeafFile(image), "hash");
            assertEquals("Hello stand-in world\nSecond line here", text(info.getOcrPage()));
            assertEquals("hash", info.getOcrPage().getSourceImgHash());
        }
    }

    @Test
    void visionAuthenticationChecksTheKey() throws Exception {
        // The right key authenticates without throwing, while a wrong key must raise OcrException
        // carrying the service's message.
        factory.testAuthenticate(StandInFixture.visionProfile("standin-vision-key"));
        OcrException e = assertThrows(OcrException.class,
                () -> factory.testAuthenticate(StandInFixture.visionProfile("wrong-key")));
        assertTrue(e.getMessage().contains("API key not valid"), e.getMessage());
    }

    @Test
    void documentAiOcrOfAPage() throws Exception {
        File image = png(dir.toFile(), "Document pages read here");
        // Made without the shared engine config, unlike the Vision engine above.
        try (ExternalOcrEngine engine = factory.createExternalOcrEngine(docAiProfile(new OCRProfile(), "ocr-processor", "OCR"))) {
            assertEquals("Document pages read here", text(engine.getPage(FileSystemResource.fromLeafFile(image)).getOcrPage()));
        }
        // The service's refusal fails the call instead of leaving it waiting.
        try (ExternalOcrEngine engine = factory.createExternalOcrEngine(docAiProfile(new OCRProfile(), "no-such-processor", "OCR"))) {
            assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> assertThrows(OcrException.class, () -> engine.getPage(FileSystemResource.fromLeafFile(image))));
        }
    }

    @Test
    void inlineExtractionWritesEntitiesPagesAndTheRawResponse() throws Exception {
        // Three drawn lines; the invoice processor must find the INVOICE heading and a total.
        File image = png(dir.toFile(), "INVOICE", "Total: 12.50", "Date: 2024-03-15");
        // A fresh folder, so the file count below sees only this task's output.
        File results = Files.createDirectories(dir.resolve("inline")).toFile();
        try (IntelligentExtractionEngine engine = extractor("invoice-processor", "INVOICE")) {
            // Passing a results folder makes the job write its files there.
            IntelligentExtractionResults r = engine.extractEntitiesForDocument("inline-task", filePairs(image),
                    new FileSystemDirResource(results)).get();

            // One file gives one raw response, and that response holds the drawn text.
            assertEquals(1, r.getRawResponses().size());
            assertTrue(Files.readString(r.getRawResponses().get(0).getResource().getAsFile().toPath()).contains("INVOICE"));
            IntelligentExtractionResults.Builder.OCRBuilder ocr = r.getOcrResults().get(0);
            // The OCR result is rebuilt into an OcrPageInfo from its resource and rotation so that
            // its text can be read.
            assertEquals("INVOICE\nTotal: 12.50\nDate: 2024-03-15",
                    text(new OcrPageInfo(ocr.getResource(), ocr.getRotation(), null).getOcrPage()));
            assertTrue(Files.readString(r.getEntityResults().get(0).getResource().getAsFile().toPath()).contains("\"total\""));
            // Three files: the raw response, the entities and the OCR page.
            assertEquals(3, results.list().length);
        }
    }

    @Test
    void extractionThroughTheBucketEmptiesItAfterwards() throws Exception {
        // Six pages, no results folder and an operation-id future: this run goes through the
        // bucket as a batch operation.
        File doc = tiff(dir.toFile(), page("Page one", "Total: 1.00"), page("Page two", "Total: 2.00"),
                page("Page three", "Total: 3.00"), page("Page four", "Total: 4.00"), page("Page five", "Total: 5.00"),
                page("Page six", "Total: 6.00"));
        try (IntelligentExtractionEngine engine = extractor("invoice-processor", "INVOICE")) {
            // Completed with the batch operation's name, which holds an /operations/ segment.
            CompletableFuture<String> opId = new CompletableFuture<>();
            IntelligentExtractionResults r = engine.extractEntitiesForDocument("bucket-task", filePairs(doc), null, opId).get();

            assertTrue(opId.get().contains("/operations/"), opId.get());
            // One OCR result per page, six in all.
            assertEquals(6, r.getOcrResults().size());
            List<Double> totals = entity(r, "total").getValues().stream().map(EntityValue::getNumberValue)
                    .collect(Collectors.toList());
            // Totals follow page order, so the first one is 1.00.
            assertEquals(1.0, totals.get(0));
            // The bucket is emptied only after the results are handed over, so the test waits for
            // it.
            StandInFixture.awaitEmptyBucket();
        }
    }

    @Test
    void splitEndsADocumentWhereTheFirstLineChanges() throws Exception {
        // The first lines read INVOICE, INVOICE, RECEIPT. With zero-based pages, the first
        // document ends at page 1 and the second at page 2.
        File doc = tiff(dir.toFile(), page("INVOICE", "one"), page("INVOICE", "two"), page("RECEIPT", "three"));
        try (IntelligentDocSplitterEngine engine = factory.createDocSplitEngine(
                docAiProfile(new DocSplitProfile(), "lending-processor", "LENDING"), false, engineConfig)) {
            IntelligentDocSplitterResponse response = engine.splitDocument("split-task", filePairs(doc), null).get();
            assertEquals(List.of(1L, 2L), response.splitterResult.splits.stream().map(s -> s.docLastPage)
                    .collect(Collectors.toList()));
        }
    }

    @Test
    void reattachReadsTheResultsOfAnOperationStartedBefore() throws Exception {
        // Another run of the application uploaded the document and started the operation.
        File image = png(dir.toFile(), "Total: 7.25");
        // Reads credentials from the key file GoogleStandIn provides, so that the upload and the
        // batch below run outside the engine.
        GoogleCredentials creds = GoogleCredentials.fromStream(new FileInputStream(StandInFixture.standIn().keyFile().toFile()));
        // The object is named taskId/analysis-input-0, the same pattern the stored-results helper
        // below uses.
        new GoogleStorageAPI(new GoogleStorageAPI.GoogleStorageConfig("p", creds, null)).uploadToCloudStorage(
                ByteBuffer.wrap(Files.readAllBytes(image.toPath())), "test-bucket", "reattach-task/analysis-input-0").get();
        String opId;
        try (DocumentProcessorServiceClient client = DocumentProcessorServiceClient.create(DocumentProcessorServiceSettings
                .newBuilder().setCredentialsProvider(FixedCredentialsProvider.create(
                        creds.createScoped(DocumentProcessorServiceSettings.getDefaultServiceScopes()))).build())) {
            // Starts a batch on the invoice processor straight through the client, with output
            // under the task's folder, and keeps only the operation name.
            opId = client.batchProcessDocumentsAsync(BatchProcessRequest.newBuilder()
                    .setName("projects/p/locations/us/processors/invoice-processor")
                    .setInputDocuments(BatchDocumentsInputConfig.newBuilder().setGcsDocuments(GcsDocuments.newBuilder()
                            .addDocuments(GcsDocument.newBuilder().setGcsUri("gs://test-bucket/reattach-task/analysis-input-0")
                                    .setMimeType("image/png"))))
                    .setDocumentOutputConfig(DocumentOutputConfig.newBuilder().setGcsOutputConfig(
                            DocumentOutputConfig.GcsOutputConfig.newBuilder().setGcsUri("gs://test-bucket/reattach-task")))
                    .build()).getName();
        }

        try (IntelligentExtractionEngine engine = extractor("invoice-processor", "INVOICE")) {
            // Reattaches by task id and operation name, and the results come back as if the engine
            // had started the batch.
            IntelligentExtractionResults r = engine.<IntelligentExtractionResults>reattachToExistingRequest(
                    "reattach-task", opId, filePairs(image), null).get();
            assertEquals(7.25, entity(r, "total").getValues().get(0).getNumberValue());
            StandInFixture.awaitEmptyBucket();
        }
    }

    /** Results a batch left in the bucket for a task whose operation is gone, read back by reattaching. */
    private static <R> R reattachToStored(IntelligentEngine engine, String taskId, String json, File doc) throws Exception {
        // Writes the JSON under the task folder, then the last segment of the operation name, then
        // 0.
        File stored = new File(bucket(), taskId + "/gone/0/analysis-input-0-0.json");
        stored.getParentFile().mkdirs();
        Files.writeString(stored.toPath(), json);
        // The operation named here is gone, so the stored file is the only source of results; the
        // wait is capped at 30 s.
        return engine.<R>reattachToExistingRequest(taskId, "projects/p/locations/us/operations/gone", filePairs(doc), null)
                .get(30, TimeUnit.SECONDS);
    }

    @Test
    void reattachReadsTheResultsLeftInTheBucketWhenTheOperationIsGone() throws Exception {
        File image = png(dir.toFile(), "INVOICE");
        // Page number 1, reused and then extended with a dimension by the documents below.
        Document.Page.Builder page = Document.Page.newBuilder().setPageNumber(1);
        // One invoice entity anchored to a default page ref: a single split that ends at page 0.
        Document split = Document.newBuilder().addPages(page).addEntities(Document.Entity.newBuilder().setType("invoice")
                .setPageAnchor(Document.PageAnchor.newBuilder().addPageRefs(Document.PageAnchor.PageRef.newBuilder()))).build();
        try (IntelligentDocSplitterEngine engine = factory.createDocSplitEngine(
                docAiProfile(new DocSplitProfile(), "lending-processor", "LENDING"), false, engineConfig)) {
            IntelligentDocSplitterResponse response = reattachToStored(engine, "gone-split", JsonFormat.printer().print(split), image);
            assertEquals(List.of(0L), response.splitterResult.splits.stream().map(s -> s.docLastPage).collect(Collectors.toList()));
        }
        try (IntelligentExtractionEngine engine = extractor("invoice-processor", "INVOICE")) {
            // The 1200 x 240 px image at 72 dpi, measured in inches.
            Document inches = Document.newBuilder().addPages(page.setDimension(Document.Page.Dimension.newBuilder()
                    .setWidth(1200 / 72f).setHeight(240 / 72f).setUnit("inch"))).build();
            IntelligentExtractionResults r = reattachToStored(engine, "gone-inch", JsonFormat.printer().print(inches), image);
            // 16.67 inches at 72 dpi gives back 1200 px.
            assertEquals(1200, r.getOcrResults().get(0).getOcrPage().getWidth());

            // A unit the engine can't read and a result that isn't a document fail the task.
            Document cm = Document.newBuilder().addPages(page.setDimension(Document.Page.Dimension.newBuilder().setUnit("cm"))).build();
            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> reattachToStored(engine, "gone-cm", JsonFormat.printer().print(cm), image));
            assertTrue(e.getCause().getMessage().contains("unsupported page dimension unit"), e.getCause().getMessage());
            // Content that isn't JSON fails too, wrapped in ExecutionException.
            assertThrows(ExecutionException.class, () -> reattachToStored(engine, "gone-json", "not a document", image));
        }
        // Stored files from the failed reattaches must be cleaned up as well.
        StandInFixture.awaitEmptyBucket();
    }

    @Test
    void cancelledExtractionEndsCancelled() throws Exception {
        // Cancelled right after starting: the future must fail with CancellationException as its
        // cause, and the bucket must still be emptied.
        File doc = tiff(dir.toFile(), page("a"), page("b"), page("c"), page("d"), page("e"), page("f"));
        try (IntelligentExtractionEngine engine = extractor("invoice-processor", "INVOICE")) {
            var future = engine.extractEntitiesForDocument("cancel-task", filePairs(doc), null);
            engine.cancelTask("cancel-task");
            ExecutionException e = assertThrows(ExecutionException.class, future::get);
            assertInstanceOf(CancellationException.class, e.getCause());
            StandInFixture.awaitEmptyBucket();
        }
    }

    @Test
    void documentAiAuthenticationTriesTheProcessorAndTheBucket() throws Exception {
        // A successful check leaves no object named authentication behind in the bucket.
        factory.testAuthenticate(docAiProfile(new OCRProfile(), "ocr-processor", "OCR"));
        assertFalse(new File(bucket(), "authentication").exists());
        // An unknown processor fails authentication.
        assertThrows(Exception.class, () -> factory.testAuthenticate(docAiProfile(new OCRProfile(), "no-such-processor", "OCR")));
    }
}

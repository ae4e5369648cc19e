/*
 * Runs the Document AI extraction engine end to end in its test mode, in which it takes its result
 * from a file already stored in the fixture's bucket. The test writes a stored Document as JSON
 * under the results prefix, builds a six-page TIFF and sets the system properties that select test
 * mode. It then asks the plug-in factory for an engine and checks that it is a GoogDocAITestEngine
 * whose entity value and OCR text both come from the stored file. The finally block shuts
 * everything down and deletes the written file and its folders so the bucket ends empty.
 */
package daltetec.google.documentai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.Document.Page.Layout.Orientation;
import com.google.protobuf.util.JsonFormat;
import com.google.type.Money;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanclient.model.index.OCRProfile;

import daltetec.extract.ExternalEngine;
import daltetec.extract.IntelligentExtractionEngine;
import daltetec.extract.IntelligentExtractionResults;
import daltetec.google.GoogleOcrPluginFactory;
import daltetec.google.StandInFixture;

class ReplayEngineTest {

    @TempDir
    Path dir;

    @Test
    void replaysStoredResultsOfABatch() throws Exception {
        // A stored result, as a batch left it under the prefix in the bucket.
        Document stored = PageConversionTest.document(Orientation.PAGE_UP).toBuilder()
                .addEntities(DocumentAIConverterV1Test.entity("total", "Hello", 0).setNormalizedValue(
                        Document.Entity.NormalizedValue.newBuilder().setMoneyValue(Money.newBuilder().setUnits(9))))
                .build();
        // The file sits two folders deep, under replay-results and then run. Files.delete removes
        // only an empty folder, so finally deletes the file first, then run, then replay-results.
        File results = new File(StandInFixture.bucket(), "replay-results/run/analysis-input-0-0.json");
        results.getParentFile().mkdirs();
        // JsonFormat prints the proto in its standard JSON mapping.
        Files.writeString(results.toPath(), JsonFormat.printer().print(stored));
        File doc = StandInFixture.tiff(dir.toFile(), StandInFixture.page("a"), StandInFixture.page("b"),
                StandInFixture.page("c"), StandInFixture.page("d"), StandInFixture.page("e"), StandInFixture.page("f"));

        // With the first property set, the factory is expected to build a GoogDocAITestEngine. The
        // prefix must equal the replay-results folder written above.
        System.setProperty("imagetrust_test_intelligent", "true");
        System.setProperty("test_intelligent_sleep_ms", "100");
        System.setProperty("test_intelligent_results_prefix", "replay-results");
        GoogleOcrPluginFactory factory = StandInFixture.factory();
        // The same two-thread executor fills both executor slots of the engine config.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
        // try-with-resources closes the engine before the finally block runs its cleanup.
        try (IntelligentExtractionEngine engine = factory.createIntelligentExtractionEngine(
                StandInFixture.docAiProfile(new OCRProfile(), "invoice-processor", "INVOICE"),
                new ExternalEngine.Config(StandInFixture.appConfig(), executor, executor))) {
            assertInstanceOf(GoogDocAITestEngine.class, engine);
            // get() blocks until the engine has produced its results.
            IntelligentExtractionResults r = engine.extractEntitiesForDocument("replay-task", StandInFixture.filePairs(doc),
                    null).get();

            assertEquals(9.0, r.getEntityResults().get(0).getExtractionData().getEntities().get(0).getValues().get(0)
                    .getNumberValue());
            assertEquals("Hello world", r.getOcrResults().get(0).getOcrPage().getLines().get(0).getText());
        } finally {
            System.clearProperty("imagetrust_test_intelligent");
            factory.shutdown();
            executor.shutdown();
            Files.delete(results.toPath());
            Files.delete(results.getParentFile().toPath());
            Files.delete(results.getParentFile().getParentFile().toPath());
            StandInFixture.awaitEmptyBucket();
        }
    }
}

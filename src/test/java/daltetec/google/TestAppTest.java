/*
 * Runs TestApp.main on an invoice image, then checks what it prints and the three files it leaves
 * in the working folder. The folder is listed before and after the run, so only new names are
 * counted, read and deleted. Standard output is captured and restored around the call.
 */
package daltetec.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daltetec.google.documentai.GoogleDocumentAIEngineV1;

class TestAppTest {

    @TempDir
    Path dir;

    @Test
    void extractsIntoTheWorkingFolder() throws Exception {
        File image = StandInFixture.png(dir.toFile(), "Total: 3.50");
        List<String> before = Arrays.asList(new File(".").list());
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        List<File> written = new ArrayList<>();
        try {
            // Captures standard output so the results message can be found.
            System.setOut(new PrintStream(printed, true));
            TestApp.main(new String[]{"invoice-processor", "INVOICE", StandInFixture.standIn().keyFile().toString(),
                    image.getPath()});
        } finally {
            System.setOut(stdout);
            // Runs even if main throws, along with restoring standard output and collecting the
            // new files.
            GoogleDocumentAIEngineV1.shutdownStatic();
            for (String name : new File(".").list()) {
                // Any name absent before the run counts as written by it.
                if (!before.contains(name)) {
                    written.add(new File(name));
                }
            }
        }
        StringBuilder results = new StringBuilder();
        for (File file : written) {
            results.append(Files.readString(file.toPath()));
            // Deleted so the working folder ends up as it was before the test.
            Files.delete(file.toPath());
        }
        assertTrue(printed.toString().contains("RESULTS ARE GENERATED UNDER"), printed.toString());
        // The raw response, the entities and the page.
        assertEquals(3, written.size());
        assertTrue(results.toString().contains("\"total\""), results.toString());
    }
}

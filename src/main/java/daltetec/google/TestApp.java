/*
 * Command-line harness that runs the Document AI engine once against a single local file. It
 * builds an intelligent Document AI profile from the arguments and from the project id found in
 * the JSON key file. It then initializes the engine's static state and builds an extraction engine
 * with single-thread executors. Depending on the processor type, it splits the document and prints
 * the splits, or extracts entities into the working directory. The executors are shut down in
 * finally.
 */
package daltetec.google;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.imagetrust.resources.DirResource;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import scanclient.model.UuidUtil;
import scanclient.model.index.OCRProfile;
import scanclient.util.EncryptUtils;
import scanclient.util.FileType;
import scanclient.util.FileUtils;
import scanclient.util.ImageUtils;
import scanclient.util.Pair;

import daltetec.engines.docsplit.IntelligentDocSplitterResponse;
import daltetec.extract.GoogleDocumentAIProcessorType;
import daltetec.google.documentai.GoogleDocumentAIConfig;
import daltetec.google.documentai.GoogleDocumentAIEngineV1;
import daltetec.util.resource.FileSystemDirResource;
import daltetec.util.resource.FileSystemResource;

public class TestApp {

    public static void main (String[] args) throws Exception {
        // The arguments are positional: processor id, processor type, key file path, then document
        // path.
        if(args.length!=4) throw new IllegalArgumentException("Need 4 program arguments: processorId, processorType, jsonKeyFilePath, IMAGE  path");
        // These single-thread pools provide the IO and CPU executors the engine requires. They are
        // shut down in finally so the JVM can exit.
        ScheduledExecutorService ioBoundExecutor = Executors.newScheduledThreadPool(1);
        ScheduledExecutorService cpuBoundExecutor = Executors.newScheduledThreadPool(1);
        try {
            OCRProfile profile = new OCRProfile();
            profile.setIncludesEntities(true);
            profile.setIncludesOcr(true);
            profile.setIntelligent(true);
            profile.setIncludesResponse(true);
            profile.setEngine(RecognitionEngine.DOCUMENTAI_GOOGLE);
            profile.setName("TestGoogleDocAI");

            String processorId = args[0];
            String processorType = args[1];
            File jsonKeyFilePath = new File(args[2]);
            File doc = new File(args[3]);
            FileType docType = FileType.detect(doc);

            String projectId = null;

            // Only supported images and PDFs are accepted. The message for a rejected file names
            // its extension.
            if(!FileType.isSupportedImage(docType) && FileType.PDF!=docType) {
                throw new IllegalArgumentException(String.format("Doc type '%s' is unsupported", FileUtils.extractFileExtension(doc.getAbsolutePath())));
            }

            Gson gson = new GsonBuilder().create();
            try (Reader r = new FileReader(jsonKeyFilePath)) {
                @SuppressWarnings("unchecked")
                Map<String,String> map = gson.fromJson(r, Map.class);
                // The key file is read as a generic map, and only its "project_id" entry is used,
                // which becomes the docai_project_id parameter.
                projectId = map.get("project_id");
            }

            profile.addParameter("docai_location", GoogleDocumentAIConfig.LOCATION_CODE_US);
            profile.addParameter("docai_bucket", "documentai-test-iac");
            profile.addParameter("docai_project_id", projectId);
            // The full key file text is encrypted and stored as the docai_apikey parameter.
            profile.addParameter("docai_apikey", EncryptUtils.encryptString(FileUtils.readFromFile(jsonKeyFilePath)));
            profile.addParameter("docai_processor_id", processorId);
            profile.addParameter("docai_processor_type", processorType);

            // The static initialization, here with one consumer thread, must come before the
            // engine is built and used, as the plugin's initialize does.
            GoogleDocumentAIEngineV1.initializeStatic(1);
            GoogleDocumentAIEngineV1 engine = new GoogleDocumentAIEngineV1.BuilderExtraction(profile)
                    .setIoExecutor(ioBoundExecutor)
                    .setCpuExecutor(cpuBoundExecutor)
                    .setRetryTimeWait(30)
                    .setMaxRetryCount(10)
                    .build();

            String taskId = UuidUtil.generateUuid();
            System.out.printf("Using taskId=%s",taskId);

            // valueOf requires an exact enum constant name and throws IllegalArgumentException
            // otherwise. That happens only after the engine has been built.
            GoogleDocumentAIProcessorType procTypeEnum = GoogleDocumentAIProcessorType.valueOf(processorType);
            if (procTypeEnum == GoogleDocumentAIProcessorType.LENDING || procTypeEnum == GoogleDocumentAIProcessorType.PROCUREMENT) {

                // Splitting gets the file paired with one default RenditionInfo and null as its
                // third argument. get() blocks until the split finishes.
                IntelligentDocSplitterResponse splitterResponse = engine.splitDocument(taskId, Collections.singletonList(new Pair<>(FileSystemResource.fromLeafFile(doc), Collections.singletonList(new RenditionInfo()))), null).get();

                System.out.println("RESULT:");
                System.out.println(gson.toJson(splitterResponse.splitterResult.splits));

            } else {
                // Extraction, unlike splitting, is given rendition sizes read from the file
                // itself.
                List<RenditionInfo> renditionInfos = ImageUtils.getRenditionSizes(doc);

                // The extraction results are written under the current working directory, whose
                // URI is printed afterwards.
                DirResource resultsDir = new FileSystemDirResource(new File("."));
                engine.extractEntitiesForDocument (
                        taskId,
                        Collections.singletonList(new Pair<Resource,List<RenditionInfo>>(FileSystemResource.fromLeafFile(doc), renditionInfos)),
                        resultsDir).get();

                System.out.println("RESULTS ARE GENERATED UNDER "+resultsDir.getURI());
            }

        } finally {
            ioBoundExecutor.shutdown();
            cpuBoundExecutor.shutdown();
        }
    }

}

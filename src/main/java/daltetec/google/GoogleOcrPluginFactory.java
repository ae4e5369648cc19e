/*
 * Plugs Google's OCR engine and Document AI engine into the host's external-engine system. A
 * static block maps two recognition engine kinds to one plugin id. initialize and shutdown start
 * and stop the static state that Document AI engines share, so initialize must come before any
 * Document AI engine is used. Each create method picks the engine from the profile's engine kind.
 * OCR_GOOGLE yields a GoogleOcrEngine, and any other kind goes to a Document AI builder. The
 * intelligent variants all pass through createIntelligentEngine, which requires executors and
 * applies the retry settings.
 */
package daltetec.google;

import com.imagetrust.config.ImageTrustConfiguration;
import com.imagetrust.tc.model.object.RecognitionEngine;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

import scanclient.model.index.DocSplitProfile;
import scanclient.model.index.OCRProfile;

import daltetec.engines.IntelligentEngine;
import daltetec.engines.docsplit.IntelligentDocSplitterEngine;
import daltetec.extract.ExternalEngine;
import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.IntelligentExtractionEngine;
import daltetec.google.documentai.GoogleDocumentAIEngineV1;

public class GoogleOcrPluginFactory extends Plugin implements ExternalEngine.Factory {

    private final static String PLUGIN_ID = "ocr-google";

    public static final String PROP_GOOGLEDOCAI_QUEUE_CONSUMER_THREADS = "ocr.googledocai.queue.consumer.threads";
    public static final String PROP_GOOGLEDOCAI_RETRY_WAIT = "ocr.googledocai.retry.wait";
    public static final String PROP_GOOGLEDOCAI_MAX_RETRIES = "ocr.googledocai.max.retries";

    static {
        // Runs once at class load, so that a lookup for either engine kind resolves to this plugin
        // id.
        RecognitionEngine.registerPluginFactory(RecognitionEngine.OCR_GOOGLE,PLUGIN_ID);
        RecognitionEngine.registerPluginFactory(RecognitionEngine.DOCUMENTAI_GOOGLE,PLUGIN_ID);
    }

    public GoogleOcrPluginFactory(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Override public void initialize(ImageTrustConfiguration config) {
        // The queue consumer thread count defaults to 2 when the property is absent.
        int queueConsumerCount = config.getInteger(PROP_GOOGLEDOCAI_QUEUE_CONSUMER_THREADS).orElse(2);
        GoogleDocumentAIEngineV1.initializeStatic(queueConsumerCount);
    }

    @Override public void shutdown() {
        GoogleDocumentAIEngineV1.shutdownStatic();
    }

    @Override public ExternalOcrEngine createExternalOcrEngine(OCRProfile profile) {
        if(profile.getEngine() == RecognitionEngine.OCR_GOOGLE) {
            // Without an engine config the plain OCR engine gets a thread count of 1. The overload
            // below reads ocr.dispatch.threads instead, which defaults to 10.
            return new GoogleOcrEngine(profile, 1);
        }
        // Any engine kind other than OCR_GOOGLE falls through to Document AI here, restricted to
        // synchronous OCR and built without executors or retry settings.
        return new GoogleDocumentAIEngineV1.BuilderExtraction(profile).onlySynchronousOCR().build();
    }
    @Override public ExternalOcrEngine createExternalOcrEngine(OCRProfile profile, ExternalEngine.Config engineConfig) {
        if(profile.getEngine() == RecognitionEngine.OCR_GOOGLE) {
            return new GoogleOcrEngine(profile, engineConfig.getAppConfig().getInteger("ocr.dispatch.threads").orElse(10));
        }
        return createIntelligentExtractionEngine(profile,engineConfig);
    }

    @Override public IntelligentDocSplitterEngine createDocSplitEngine(DocSplitProfile profile, boolean serializeResponse, ExternalEngine.Config engineConfig) {
        return createIntelligentEngine(new GoogleDocumentAIEngineV1.BuilderClassification(profile,serializeResponse), engineConfig);
    }

    @Override public IntelligentExtractionEngine createIntelligentExtractionEngine(OCRProfile profile, ExternalEngine.Config engineConfig) {
        return createIntelligentEngine(new GoogleDocumentAIEngineV1.BuilderExtraction(profile), engineConfig);
    }
    /**
     * The cast to V is unchecked, so a builder whose product does not match the caller's expected
     * type fails only at the call site. Missing executors throw NullPointerException before build
     * runs. The retry wait defaults to 30 and the maximum retry count to 10.
     */
    private <V extends IntelligentEngine> V createIntelligentEngine(ExternalEngine.Builder builder,ExternalEngine.Config engineConfig) {
        return (V) builder
                .setIoExecutor(engineConfig.getIOExecutor().orElseThrow(()->new NullPointerException("required IO executor cannot be null")))
                .setCpuExecutor(engineConfig.getCPUExecutor().orElseThrow(()->new NullPointerException("required CPU executor cannot be null")))
                .setRetryTimeWait(engineConfig.getAppConfig().getInteger(PROP_GOOGLEDOCAI_RETRY_WAIT).orElse(30))
                .setMaxRetryCount(engineConfig.getAppConfig().getInteger(PROP_GOOGLEDOCAI_MAX_RETRIES).orElse(10))
                .build();
    }

    @Override public void testAuthenticate(OCRProfile profile) throws Exception {
        switch (profile.getEngine()) {
            case DOCUMENTAI_GOOGLE:
                GoogleDocumentAIEngineV1.testAuthenticate(profile);
                break;
            case OCR_GOOGLE:
                GoogleOcrEngine.testAuthenticate(profile);
                break;
            default:
                // Only the two kinds registered in the static block are supported; any other kind
                // is rejected here.
                throw new RuntimeException("unsupported engine: "+profile.getEngine());
        }
    }

    @Override public boolean requiresExecutors(OCRProfile profile) {
        // Only intelligent Document AI profiles need executors, which matches the executors that
        // createIntelligentEngine demands.
        if(profile.getEngine() == RecognitionEngine.DOCUMENTAI_GOOGLE && profile.isIntelligent()) {
            return true;
        }
        return false;
    }
}

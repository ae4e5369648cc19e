// Stand-in for the host application that loads this plug-in: the contract between the host and a recognition plug-in.
package daltetec.extract;

import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import com.imagetrust.config.ImageTrustConfiguration;
import com.imagetrust.tc.model.object.RecognitionEngine;

import scanclient.model.index.DocSplitProfile;
import scanclient.model.index.OCRProfile;

import daltetec.engines.docsplit.IntelligentDocSplitterEngine;

public interface ExternalEngine extends AutoCloseable {

    RecognitionEngine getRecognitionEngine();

    @Override
    void close();

    /** What a plug-in offers the host: it builds engines for profiles. */
    interface Factory {

        void initialize(ImageTrustConfiguration config);

        void shutdown();

        ExternalOcrEngine createExternalOcrEngine(OCRProfile profile);

        ExternalOcrEngine createExternalOcrEngine(OCRProfile profile, Config engineConfig);

        IntelligentDocSplitterEngine createDocSplitEngine(DocSplitProfile profile, boolean serializeResponse, Config engineConfig);

        IntelligentExtractionEngine createIntelligentExtractionEngine(OCRProfile profile, Config engineConfig);

        void testAuthenticate(OCRProfile profile) throws Exception;

        boolean requiresExecutors(OCRProfile profile);
    }

    /** What the host hands an engine: its settings and, when the engine needs them, its executors. */
    class Config {

        private final ImageTrustConfiguration appConfig;
        private final ScheduledExecutorService ioExecutor;
        private final ScheduledExecutorService cpuExecutor;

        public Config(ImageTrustConfiguration appConfig, ScheduledExecutorService ioExecutor,
                      ScheduledExecutorService cpuExecutor) {
            this.appConfig = appConfig;
            this.ioExecutor = ioExecutor;
            this.cpuExecutor = cpuExecutor;
        }

        public ImageTrustConfiguration getAppConfig() {
            return appConfig;
        }

        public Optional<ScheduledExecutorService> getIOExecutor() {
            return Optional.ofNullable(ioExecutor);
        }

        public Optional<ScheduledExecutorService> getCPUExecutor() {
            return Optional.ofNullable(cpuExecutor);
        }
    }

    /** Carries the executors and the retry policy into an engine. */
    abstract class Builder<E> {

        protected ScheduledExecutorService ioExecutor;
        protected ScheduledExecutorService cpuExecutor;
        protected int maxRetryCount;
        protected int retryTimeWait;

        public Builder<E> setIoExecutor(ScheduledExecutorService ioExecutor) {
            this.ioExecutor = ioExecutor;
            return this;
        }

        public Builder<E> setCpuExecutor(ScheduledExecutorService cpuExecutor) {
            this.cpuExecutor = cpuExecutor;
            return this;
        }

        /** Seconds to wait before a retry. */
        public Builder<E> setRetryTimeWait(int retryTimeWait) {
            this.retryTimeWait = retryTimeWait;
            return this;
        }

        public Builder<E> setMaxRetryCount(int maxRetryCount) {
            this.maxRetryCount = maxRetryCount;
            return this;
        }

        public abstract E build();
    }
}

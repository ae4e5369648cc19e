// Stand-in for the host application that loads this plug-in: what an engine's results include, its executors and its retry policy.
package daltetec.concurrent;

import java.util.concurrent.ScheduledExecutorService;

public class ExternalEngineConfig {

    public final boolean includeEntityData;
    public final boolean includeOCRData;
    public final boolean includeResponse;
    public final ScheduledExecutorService ioBoundExecutor;
    public final ScheduledExecutorService cpuBoundExecutor;
    public final int maxRetryCount;
    /** Seconds to wait before a retry. */
    public final int retryTimeWait;

    public ExternalEngineConfig(boolean includeEntityData, boolean includeOCRData, boolean includeResponse,
                                ScheduledExecutorService ioBoundExecutor, ScheduledExecutorService cpuBoundExecutor,
                                int maxRetryCount, int retryTimeWait) {
        this.includeEntityData = includeEntityData;
        this.includeOCRData = includeOCRData;
        this.includeResponse = includeResponse;
        this.ioBoundExecutor = ioBoundExecutor;
        this.cpuBoundExecutor = cpuBoundExecutor;
        this.maxRetryCount = maxRetryCount;
        this.retryTimeWait = retryTimeWait;
    }

    public boolean checkEngineSetupForExtraction() {
        return ioBoundExecutor != null && cpuBoundExecutor != null;
    }

    public boolean checkEngineSetupForClassification() {
        return ioBoundExecutor != null && cpuBoundExecutor != null;
    }
}

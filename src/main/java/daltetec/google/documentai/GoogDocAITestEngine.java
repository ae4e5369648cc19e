/*
 * Stands in for the batch Document AI engine by overriding its two batch steps. Starting a batch
 * returns an already-completed future holding a fake operation, whose registered listeners are
 * fired once, after sleepMs, on the IO-bound scheduler. Reading results lists JSON blobs already
 * stored under resultsPrefix in the configured bucket, downloads each one and hands the document
 * to resultProcessor on the CPU queue. The operation's listener and executor lists are shared
 * between addListener and the scheduled task, and both lock on the operation object.
 */
package daltetec.google.documentai;

import com.google.api.core.ApiFuture;
import com.google.api.core.SettableApiFuture;
import com.google.api.gax.longrunning.OperationFuture;
import com.google.api.gax.longrunning.OperationSnapshot;
import com.google.api.gax.retrying.RetryingFuture;
import com.google.cloud.documentai.v1.BatchProcessMetadata;
import com.google.cloud.documentai.v1.BatchProcessResponse;
import com.google.cloud.documentai.v1.Document;
import com.google.cloud.storage.BlobInfo;
import com.imagetrust.resources.Resource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.UuidUtil;

import daltetec.concurrent.PriorityFunctions;

public class GoogDocAITestEngine extends GoogleDocumentAIEngineV1 {
    /**
     * Logs under the parent engine's class name, so its output shares that logger's category.
     */
    private static final Logger logger = LogManager.getLogger(GoogleDocumentAIEngineV1.class);

    /**
     * Delay in milliseconds between starting a batch and running the fake operation's listeners.
     */
    public int sleepMs;
    /**
     * Bucket path whose contents are read as results; blobs are listed under resultsPrefix + "/".
     */
    public String resultsPrefix;

    public GoogDocAITestEngine(int sleepMs, String resultsPrefix) {
        this.sleepMs = sleepMs;
        this.resultsPrefix = resultsPrefix;
    }

    // Fake operation that reports success and fires its listeners after a delay
    private static class CustomFuture implements OperationFuture<BatchProcessResponse, BatchProcessMetadata> {
        /**
         * Parallel lists: listener i runs on executor i, so both must only be appended together
         * under this object's lock.
         */
        private List<Runnable> listeners = new ArrayList<>();
        private List<Executor> executors = new ArrayList<>();

        @Override
        public String getName() throws InterruptedException, ExecutionException {
            // A fresh UUID on every call, so two calls return different names.
            return UuidUtil.generateUuid();
        }

        @Override
        public ApiFuture<OperationSnapshot> getInitialFuture() {
            throw new UnsupportedOperationException("UNIMPLEMENTED METHOD");
        }

        @Override
        @SuppressWarnings("unchecked")
        public RetryingFuture<OperationSnapshot> getPollingFuture() {
            // Polling ends when this operation does, so listeners of the polling future are this
            // operation's listeners; its other methods stay unimplemented.
            return (RetryingFuture<OperationSnapshot>) Proxy.newProxyInstance(RetryingFuture.class.getClassLoader(),
                    new Class<?>[]{RetryingFuture.class}, (proxy, method, args) -> {
                        if (!method.getName().equals("addListener")) {
                            throw new UnsupportedOperationException("UNIMPLEMENTED METHOD");
                        }
                        // Arguments arrive in addListener(Runnable, Executor) order.
                        addListener((Runnable) args[0], (Executor) args[1]);
                        return null;
                    });
        }

        @Override
        public ApiFuture<BatchProcessMetadata> peekMetadata() {
            // Same as getMetadata, so a peek also reports SUCCEEDED at once.
            return getMetadata();
        }

        @Override
        public ApiFuture<BatchProcessMetadata> getMetadata() {
            // The future is set before it is returned, so callers never wait for metadata and
            // always see SUCCEEDED.
            SettableApiFuture<BatchProcessMetadata> settable = SettableApiFuture.create();
            settable.set(BatchProcessMetadata.newBuilder()
                    .setState(BatchProcessMetadata.State.SUCCEEDED)
                    .build());
            return settable;
        }

        @Override
        public synchronized void addListener(Runnable runnable, Executor executor) {
            // The scheduled task runs once, so a listener added after it has run is never called.
            listeners.add(runnable);
            executors.add(executor);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            throw new UnsupportedOperationException("UNIMPLEMENTED METHOD");
        }

        @Override
        public boolean isCancelled() {
            throw new UnsupportedOperationException("UNIMPLEMENTED METHOD");
        }

        @Override
        public boolean isDone() {
            throw new UnsupportedOperationException("UNIMPLEMENTED METHOD");
        }

        @Override
        public BatchProcessResponse get() throws InterruptedException, ExecutionException {
            throw new UnsupportedOperationException("UNIMPLEMENTED METHOD");
        }

        @Override
        public BatchProcessResponse get(long l, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
            throw new UnsupportedOperationException("UNIMPLEMENTED METHOD");
        }
    }

    @Override
    protected CompletableFuture<OperationFuture<BatchProcessResponse, BatchProcessMetadata>> startBatchProcessing(
            String taskId, List<BlobInfo> blobInfos, List<Resource> documents) {
        CustomFuture cf = new CustomFuture();

        // One-shot task: after sleepMs it runs every listener registered so far on its own
        // executor.
        engineConfig.ioBoundExecutor.schedule(() -> {
            // The lock stops addListener from growing the lists while the loop reads them.
            synchronized (cf) {
                for (int i = 0; i < cf.listeners.size(); i++)
                    cf.executors.get(i).execute(cf.listeners.get(i));
            }
        }, sleepMs, TimeUnit.MILLISECONDS);

        // The outer future is complete immediately; the batch's end is signalled only through the
        // operation's listeners.
        return CompletableFuture.completedFuture(cf);
    }

    @Override
    protected CompletableFuture<Void> processAsyncResults(String taskId, Consumer<Document> resultProcessor) {
        logger.info("Start processing engine results for task {} under bucket {}", taskId, googleConfig.getBucketName());
        return storageAPI.forEachBlob(googleConfig.getBucketName(), resultsPrefix + "/", blob -> {
            // Checked per blob: once the task id is in cancelledTasks, the blob yields an
            // already-cancelled future instead of being processed.
            if (cancelledTasks.contains(taskId)) {
                CompletableFuture<Void> cf = new CompletableFuture<>();
                cf.cancel(true);
                return cf;
            }
            // E.g. "out/a-analysis-input-1.json" is processed, while "out/a.json" and directory
            // entries are skipped.
            if (!blob.isDirectory() && blob.getName().contains("analysis-input")
                    && blob.getName().endsWith(".json")) {
                logger.trace("Will process file {}", blob.getName());
                return downloadDocumentBlob(taskId, blob).thenComposeAsync((doc) -> {
                    // cf completes only after the CPU queue has run resultProcessor, so a blob
                    // counts as done once its document is processed, not once it is downloaded;
                    // a resultProcessor failure fails cf.
                    CompletableFuture<Void> cf = new CompletableFuture<>();
                    // Queued with the task id as its priority key; only RuntimeException is turned
                    // into a failed cf.
                    cpuQueue.enqueue(new PriorityFunctions.PriorityRunnable(() -> {
                        try {
                            resultProcessor.accept(doc);
                        } catch (RuntimeException e) {
                            cf.completeExceptionally(e);
                            return;
                        }
                        cf.complete(null);
                    }, taskId));
                    return cf;
                });
            } else {
                logger.trace("Will not process file {}", blob.getName());
            }
            // Reached only for skipped blobs, which count as finished at once.
            return CompletableFuture.completedFuture(null);
        }).exceptionally(e -> {
            // Removing the id only on cancellation lets a later run with the same task id proceed
            // instead of being cancelled again.
            if (e.getCause() instanceof CancellationException) {
                cancelledTasks.remove(taskId);
            }
            // Rethrowing keeps the returned future failed with the same exception.
            throw (CompletionException) e;
        });
    }
}

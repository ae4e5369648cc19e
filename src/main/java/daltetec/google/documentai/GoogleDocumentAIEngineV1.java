package daltetec.google.documentai;

import com.google.api.core.ApiFuture;
import com.google.api.gax.core.ExecutorProvider;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.longrunning.OperationFuture;
import com.google.api.gax.longrunning.OperationTimedPollAlgorithm;
import com.google.api.gax.retrying.RetrySettings;
import com.google.api.gax.retrying.TimedAttemptSettings;
import com.google.api.gax.retrying.TimedRetryAlgorithm;
import com.google.api.gax.rpc.ClientSettings;
import com.google.api.gax.rpc.InternalException;
import com.google.api.gax.rpc.InvalidArgumentException;
import com.google.api.gax.rpc.ResourceExhaustedException;
import com.google.api.gax.rpc.StatusCode;
import com.google.api.gax.rpc.UnimplementedException;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.documentai.v1.BatchDocumentsInputConfig;
import com.google.cloud.documentai.v1.BatchProcessMetadata;
import com.google.cloud.documentai.v1.BatchProcessRequest;
import com.google.cloud.documentai.v1.BatchProcessResponse;
import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.DocumentOutputConfig;
import com.google.cloud.documentai.v1.DocumentProcessorServiceClient;
import com.google.cloud.documentai.v1.DocumentProcessorServiceSettings;
import com.google.cloud.documentai.v1.GcsDocument;
import com.google.cloud.documentai.v1.GcsDocuments;
import com.google.cloud.documentai.v1.ProcessRequest;
import com.google.cloud.documentai.v1.ProcessResponse;
import com.google.cloud.documentai.v1.stub.DocumentProcessorServiceStubSettings;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.longrunning.GetOperationRequest;
import com.google.longrunning.Operation;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.FieldMask;
import com.google.protobuf.util.JsonFormat;
import com.imagetrust.resources.DirResource;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;

import java.awt.Dimension;
import java.awt.geom.NoninvertibleTransformException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.threeten.bp.Duration;

import scanclient.model.index.DocSplitProfile;
import scanclient.model.index.OCRProfile;
import scanclient.util.FileType;
import scanclient.util.FileUtils;
import scanclient.util.Holder;
import scanclient.util.ImageUtils;
import scanclient.util.Pair;
import scanclient.util.StringUtils;

import daltetec.async.ICompletableFuture;
import daltetec.async.MultiCancelCompletableFuture;
import daltetec.concurrent.ConsumedQueue;
import daltetec.concurrent.ExternalEngineConfig;
import daltetec.concurrent.PriorityFunctions;
import daltetec.engines.docsplit.IntelligentDocSplitterEngine;
import daltetec.engines.docsplit.IntelligentDocSplitterResponse;
import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.ExtractionException;
import daltetec.extract.GoogleDocumentAIProcessorType;
import daltetec.extract.IntelligentExtractionEngine;
import daltetec.extract.IntelligentExtractionResults;
import daltetec.extract.OcrException;
import daltetec.google.GoogleStorageAPI;
import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;
import com.diffplug.common.base.Errors;

/**
 * Google document AI engine implementation v1.
 */
public class GoogleDocumentAIEngineV1 implements IntelligentExtractionEngine,
                                                 IntelligentDocSplitterEngine,
                                                 ExternalOcrEngine {

    /** The EU DocAI endpoint. */
    private final static String EU_API_ENDPOINT = "eu-documentai.googleapis.com:443";
    /** The default DocAI endpoint. */
    private final static String DOC_AI_SUBDOMAIN = "documentai";
    /** The Eu DocAI endpoint subdomain. */
    private final static String DOC_AI_SUBDOMAIN_EU = "eu-documentai";

    /** The logger. */
    private static final Logger logger = LogManager.getLogger(GoogleDocumentAIEngineV1.class);

    /** The task blacklist. */
    protected final Set<String> cancelledTasks = Collections.synchronizedSet(new HashSet<>());

    /** The storage API. */
    protected GoogleStorageAPI storageAPI;

    /** The google config. */
    protected GoogleDocumentAIConfig googleConfig;

    /** The engine config. */
    protected ExternalEngineConfig engineConfig;

    /** The consumed queue. */
    private static ConsumedQueue<Runnable> consumedQueue;

    /** The IO bound tasks queue. */
    protected static ConsumedQueue<PriorityFunctions.PriorityRunnable> ioQueue;

    /** The CPU bound tasks queue. */
    protected static ConsumedQueue<PriorityFunctions.PriorityRunnable> cpuQueue;

    /** The document processor service client. */
    private DocumentProcessorServiceClient client = null;

    /** The mask of fields to include into the json response. */
    private static final FieldMask fieldMask;

    static {
        // Specify which fields to include in the file.
        final FieldMask.Builder bldr = FieldMask.newBuilder();
        // The mask lists every top-level Document field by its JSON name. Output written through
        // it keeps those fields.
        for (Descriptors.FieldDescriptor fieldDescr : Document.getDescriptor().getFields()) {
            bldr.addPaths(fieldDescr.getJsonName());
        }
        // Page subfields are listed one by one, so that everything except the page image can be
        // kept.
        for (Descriptors.FieldDescriptor fieldDescr : Document.Page.getDescriptor().getFields()) {
            if ("image".equalsIgnoreCase(fieldDescr.getName())) {
                // We don't need the page image rendering..
                continue;
            }
            bldr.addPaths("pages." + fieldDescr.getJsonName());
        }
        fieldMask = bldr.build();
    }

    /**
     * Instantiates a new Google document AI engine v1.
     */
    protected GoogleDocumentAIEngineV1() {
    }

    /**
     * Initialize the classes static fields.
     *
     * @param queueConsumerCount The consumed queue thread count.
     */
    public static void initializeStatic(int queueConsumerCount) {
        // Only the first call creates the queue; a later call keeps the existing queue and ignores
        // its thread count.
        if (consumedQueue == null) {
            consumedQueue = new ConsumedQueue<>(queueConsumerCount, Runnable::run,
                                                "docai-queue-consumer-%d", logger);
        }
    }

    /**
     * Shutdown the classes static fields.
     */
    public static void shutdownStatic() {
        // Nulling the queue lets initializeStatic create a fresh one. Until then, engine
        // initialization throws.
        if (consumedQueue != null) {
            consumedQueue.shutdownNow();
            consumedQueue = null;
        }
    }

    /**
     * Initialize a fully functional engine.
     *
     * @throws IOException if the credentials could not be initialized
     */
    private void initializeBase()
            throws IOException {
        // initializeStatic must have run before any engine instance is initialized.
        if (consumedQueue == null) {
            throw new IllegalStateException("Missing initialization of the consumption queue");
        }
        // The client is created once per instance; close() nulls it so the next initialization
        // builds a new one.
        if (client != null) {
            // should not occur but in case it does
            // what was available invalidated
            logger.trace("Skip client initialization since already available.");
            return;
        }
        Errors.rethrow().wrap(googleConfig::initCreds).run();

        logger.trace("Credentials initialized successfully");

        GoogleCredentials creds = googleConfig.getCreds()
                                              .createScoped(
                                                      DocumentProcessorServiceSettings.getDefaultServiceScopes());
        DocumentProcessorServiceSettings.Builder builder = DocumentProcessorServiceSettings.newBuilder()
                                                                                           .setCredentialsProvider(FixedCredentialsProvider.create(
                                                                                                   creds));

        // Starts from the library defaults for batch calls and raises only the total timeout to 5
        // hours.
        final RetrySettings.Builder batchRetryBldr = RetrySettings.newBuilder()
                                                                 .merge(DocumentProcessorServiceStubSettings.newBuilder()
                                                                                                            .batchProcessDocumentsSettings()
                                                                                                            .retrySettings())
                                                                 // Raise the max timeout overall
                                                                 .setTotalTimeout(
                                                                         Duration.ofHours(5));
        builder.batchProcessDocumentsSettings().setRetrySettings(batchRetryBldr.build());

        // The operation polling keeps the default intervals but may run for up to 5 hours before
        // the operation future gives up.
        final RetrySettings pollingRetrySett = RetrySettings.newBuilder()
                                                            .merge(builder.batchProcessDocumentsOperationSettings()
                                                                          .getPollingAlgorithm()
                                                                          .createFirstAttempt()
                                                                          .getGlobalSettings()
                                                                          .toBuilder())
                                                            // Raise the max timeout overall
                                                            .setTotalTimeout(
                                                                    Duration.ofHours(5))
                                                            .build();
        builder.batchProcessDocumentsOperationSettings()
               .setPollingAlgorithm(OperationTimedPollAlgorithm.create(pollingRetrySett));

        fixEndpoint(builder, googleConfig);
        if (engineConfig.ioBoundExecutor != null) {
            // shouldAutoClose is false, so closing the client leaves the shared IO executor
            // running.
            builder.setExecutorProvider(new ExecutorProvider() {
                @Override
                public boolean shouldAutoClose() {
                    return false;
                }

                @Override
                public ScheduledExecutorService getExecutor() {
                    return engineConfig.ioBoundExecutor;
                }
            });
        }
        // The queues are static and reassigned on every client creation, so all instances share
        // the queues of the most recently initialized one. The casts require both executors to be
        // ScheduledThreadPoolExecutor instances.
        ioQueue = new ConsumedQueue<>((ScheduledThreadPoolExecutor) engineConfig.ioBoundExecutor,
                                      PriorityFunctions.PriorityRunnable::run, logger);
        cpuQueue = new ConsumedQueue<>((ScheduledThreadPoolExecutor) engineConfig.cpuBoundExecutor,
                                       PriorityFunctions.PriorityRunnable::run, logger);

        logger.trace("Initializing {}", DocumentProcessorServiceClient.class.getName());
        client = DocumentProcessorServiceClient.create(builder.build());
        logger.trace("{} initialized", DocumentProcessorServiceClient.class.getName());

    }

    /**
     * Initialize an initialized extractor.
     *
     * @param async true if a fully pledged extractor is required, false for one that direct image submissions. The
     *              latter does not require a pre-configured bucket for operation.
     *
     * @throws IOException if the initialization could not be successfully completed.
     */
    private void initializeForExtraction(boolean async)
            throws IOException {
        if (async) {
            // The bucket path needs both IO and CPU executors, and the storage client runs on the
            // IO executor.
            if (!engineConfig.checkEngineSetupForExtraction()) {
                throw new IllegalStateException(
                        "IO and CPU executors must be provided for initialization of an Extraction engine");
            }

            initializeBase();

            // The storage client is created once and reused on later calls.
            if (storageAPI == null) {
                storageAPI = new GoogleStorageAPI(new GoogleStorageAPI.GoogleStorageConfig(googleConfig.getProjectId(),
                                                                                           googleConfig.getCreds(),
                                                                                           googleConfig.getUrlOverride()),
                                                  engineConfig.ioBoundExecutor);
            }
        } else {
            initializeBase();
        }
    }

    /**
     * Initialize for OCR processing.
     *
     * @throws IOException if the initialization could not be successfully completed
     */
    private void initializeForOCR()
            throws IOException {
        initializeBase();
    }

    /**
     * Test authentication based on config entry. In case of invalid credentials an exception is thrown.
     *
     * @param profile the profile to test.
     *
     * @throws Exception if the authentication failed
     */
    public static void testAuthenticate(OCRProfile profile)
            throws Exception {
        final GoogleDocumentAIConfig config = GoogleDocumentAIConfig.getConfigFromProfile(profile);
        Errors.rethrow().wrap(config::initCreds).run();

        logger.debug("Sending recognition request to DocumentAI");
        String name = String.format("projects/%s/locations/%s/processors/%s", config.getProjectId(),
                                    config.getLocation(), config.getProcessor());
        // An empty document with a made-up mime type cannot be processed, so a rejection as
        // INVALID_ARGUMENT proves the credentials passed authentication.
        ByteString content = ByteString.copyFrom(new byte[0]);
        final Document uploadDocument = Document.newBuilder().setContent(content)
                                                .setMimeType("application/random").build();
        final ProcessRequest req = ProcessRequest.newBuilder()
                                                 .setName(name)
                                                 .setInlineDocument(uploadDocument)
                                                 .build();

        GoogleCredentials creds = config.getCreds()
                                        .createScoped(
                                                DocumentProcessorServiceSettings.getDefaultServiceScopes());
        DocumentProcessorServiceSettings.Builder builder = DocumentProcessorServiceSettings.newBuilder()
                                                                                           .setCredentialsProvider(FixedCredentialsProvider.create(
                                                                                                   creds));
        fixEndpoint(builder, config);
        logger.debug("{} endpoint used: {}", GoogleDocumentAIEngineV1.class.getSimpleName(),
                     builder.getEndpoint());
        try (DocumentProcessorServiceClient client = DocumentProcessorServiceClient.create(
                builder.build())) {
            client.processDocument(req);
            logger.debug("Recognition request successful");
        } catch (Exception e) {
            if (e instanceof InvalidArgumentException
                && ((InvalidArgumentException) e).getStatusCode()
                                                 .getCode() == StatusCode.Code.INVALID_ARGUMENT) {
                // The empty request got past authentication and was only rejected as invalid
                logger.info("Google Document AI authentication successful");
                if (!StringUtils.nullOrEmpty(config.getBucketName())) {
                    testAuthenticateWithStorage(config);
                }
                return;
            } else {
                if (e instanceof UnimplementedException) {
                    // An unimplemented response is reported as a bad host, naming the URL
                    // override.
                    throw new UnimplementedException(
                            String.format("Host %s is invalid", config.getUrlOverride()), e,
                            ((UnimplementedException) e).getStatusCode(), false);
                } else {
                    throw e;
                }
            }
        }

        // Reached only when the empty request was accepted. The bucket test runs here too.
        if (!StringUtils.nullOrEmpty(config.getBucketName())) {
            testAuthenticateWithStorage(config);
        }
    }

    /**
     * Test authentication with storage.
     *
     * @param config the config
     *
     * @throws ExecutionException   wrapper for {@link GoogleStorageAPI#uploadToCloudStorage(Resource, String, String)}
     *                              exceptions
     * @throws InterruptedException wrapper for {@link GoogleStorageAPI#uploadToCloudStorage(Resource, String, String)}
     *                              exceptions
     */
    private static void testAuthenticateWithStorage(final GoogleDocumentAIConfig config)
            throws ExecutionException, InterruptedException {

        GoogleStorageAPI storageAPI = new GoogleStorageAPI(
                new GoogleStorageAPI.GoogleStorageConfig(config.getProjectId(), config.getCreds(),
                                                         config.getUrlOverride()));

        logger.info("Attempting authentication with Google Cloud Platform");
        final String filename = "authentication";
        // Writing and then deleting an empty "authentication" object checks that the credentials
        // can both write and delete in the bucket.
        storageAPI.uploadToCloudStorage(ByteBuffer.wrap(new byte[0]), config.getBucketName(),
                                        filename).get();
        storageAPI.deleteFromCloudStorage(config.getBucketName(), filename).get();

    }

    /**
     * Log the exception if the suppression flag is not up.
     *
     * @param logSomething a runnable that logs something
     * @param e            the exception object
     * @param suppress     the suppression flag
     */
    private void logException(Runnable logSomething, Throwable e, Holder<Boolean> suppress) {
        // Once one stage of a chain has logged a failure, it sets the flag. Later stages that see
        // the same failure then stay silent.
        if (suppress.get()) {
            return;
        }
        logException(logSomething, e);
    }

    /**
     * Log the exception.
     *
     * @param logSomething a runnable that logs something
     * @param e            the exception object
     */
    private void logException(Runnable logSomething, Throwable e) {
        // One level of CompletionException is unwrapped. Cancellations are never logged.
        if (e instanceof CompletionException) {
            e = e.getCause();
        }
        if (e instanceof CancellationException) {
            // Don't want to see cancellation stack traces
            return;
        }
        logSomething.run();
        logger.error("Error: ", e);
    }

    /**
     * Check whether a task has already posted results for its analysis.
     *
     * @param taskId The task Id.
     *
     * @return a future over the test result.
     */
    protected CompletableFuture<Boolean> hasResults(final String taskId) {
        logger.info("Checking if task {} has results in the bucket", taskId);
        // Find the results by browsing the filenames inside the output directory
        return storageAPI.someBlob(googleConfig.getBucketName(), taskId + "/",
                                   blob -> !blob.isDirectory() &&
                                           blob.getName().contains("analysis-input") &&
                                           blob.getName().endsWith(".json"));
    }

    /**
     * Process the engine's results asynchronously, returning a Future that indicates when the operation results
     * successfully processed.
     *
     * @param taskId          the task id to process results for
     * @param resultProcessor the result processor that will receive every processed file for the given task.
     *
     * @return a Future that is completed once the full result set has been processed.
     */
    protected CompletableFuture<Void> processAsyncResults(final String taskId,
                                                          final Consumer<Document> resultProcessor) {
        logger.info("Start processing engine results for task {} under bucket {}", taskId,
                    googleConfig.getBucketName());

        // Find the results by browsing the filenames inside the output directory
        return storageAPI.forEachBlob(googleConfig.getBucketName(),
                                                                      taskId + "/", blob -> {
                                                                          // A cancel request turns the current blob into an
                                                                          // already-cancelled future, which fails the walk
                                                                          // over the blobs. The handler below then clears the
                                                                          // flag.
                                                                          if (cancelledTasks.contains(
                                                                                  taskId)) {
                                                                              CompletableFuture<Void> cf = new CompletableFuture<>();
                                                                              cf.cancel(true);
                                                                              return cf;
                                                                          }
                                                                          // Only files under the task prefix whose names
                                                                          // contain "analysis-input" and end in ".json" are
                                                                          // treated as results. Every other object under the
                                                                          // prefix is skipped.
                                                                          if (!blob.isDirectory() &&
                                                                              blob.getName()
                                                                                  .contains(
                                                                                          "analysis-input") &&
                                                                              blob.getName()
                                                                                  .endsWith(
                                                                                          ".json")) {
                                                                              logger.trace(
                                                                                      "Will process file {}",
                                                                                      blob.getName());
                                                                              // The download timing covers the queue wait plus
                                                                              // download and JSON parsing in downloadDocumentBlob.
                                                                              final long downloadStart = System.currentTimeMillis();
                                                                              return downloadDocumentBlob(
                                                                                      taskId, blob)
                                                                                      .thenComposeAsync(
                                                                                              doc -> {
                                                                                                  resultsDownloadSummary().record(
                                                                                                          System.currentTimeMillis() -
                                                                                                          downloadStart);
                                                                                                  CompletableFuture<Void> cf = new CompletableFuture<>();
                                                                                                  // The result consumer runs on the CPU queue, with
                                                                                                  // the task id as priority key. cf completes only
                                                                                                  // after the consumer returns, so the walk waits for
                                                                                                  // every shard to be consumed; a consumer failure
                                                                                                  // fails cf and with it the walk.
                                                                                                  cpuQueue.enqueue(
                                                                                                          new PriorityFunctions.PriorityRunnable(
                                                                                                                  () -> {
                                                                                                                      final long resultsProcessingStart = System.currentTimeMillis();
                                                                                                                      try {
                                                                                                                          resultProcessor.accept(
                                                                                                                                  doc);
                                                                                                                      } catch (RuntimeException e) {
                                                                                                                          cf.completeExceptionally(e);
                                                                                                                          return;
                                                                                                                      }
                                                                                                                      resultsProcessingSummary().record(
                                                                                                                              System.currentTimeMillis() -
                                                                                                                              resultsProcessingStart);
                                                                                                                      cf.complete(
                                                                                                                              null);
                                                                                                                  },
                                                                                                                  taskId));
                                                                                                  return cf;
                                                                                              });
                                                                          }
                                                                          logger.trace(
                                                                                  "Will not process file {}",
                                                                                  blob.getName());
                                                                          return CompletableFuture.completedFuture(
                                                                                  null);
                                                                      }).exceptionally(e -> {
            // Only a cancellation forced above clears the cancel flag; other failures leave it in
            // place.
            if (e.getCause() instanceof CancellationException) {
                // We forced this one
                cancelledTasks.remove(taskId);
            }
            throw (CompletionException) e;
        });
    }

    /**
     * Start async batch processing according to the class engine configuration.
     *
     * @param taskId        the task identifier
     * @param blobInfos     sorted blob information
     * @param documentResources sorted original resource information
     *
     * @return a future that contains the information for the issued request.
     */
    protected CompletableFuture<OperationFuture<BatchProcessResponse, BatchProcessMetadata>> startBatchProcessing(
            final String taskId, final List<BlobInfo> blobInfos,
            final List<Resource> documentResources) {
        final CompletableFuture<OperationFuture<BatchProcessResponse, BatchProcessMetadata>> cf = new CompletableFuture<>();
        // An empty list fails the future instead of sending an empty batch.
        if (blobInfos.isEmpty()) {
            cf.completeExceptionally(new IllegalArgumentException("Empty blob infos list"));
            return cf;
        }
        // Only the first blob's bucket is compared; results are always written to the configured
        // bucket.
        if (!blobInfos.get(0).getBucket().equalsIgnoreCase(googleConfig.getBucketName())) {
            cf.completeExceptionally(new UnsupportedOperationException(String.format(
                    "Blob buckets %s cannot differ from configured bucket %s",
                    blobInfos.get(0).getBucket(), googleConfig.getBucketName())));
            return cf;
        }

        final GcsDocuments.Builder builder = GcsDocuments.newBuilder();
        final String processor = String.format("projects/%s/locations/%s/processors/%s",
                                               googleConfig.getProjectId(),
                                               googleConfig.getLocation(),
                                               googleConfig.getProcessor());

        // blobInfos and documentResources are index-aligned. The mime type for blob i comes from
        // resource i, so documentResources must be at least as long as blobInfos.
        for (int i = 0; i < blobInfos.size(); i++) {
            BlobInfo blobInfo = blobInfos.get(i);
            Resource doc = documentResources.get(i);
            final String gcsInputUri = GoogleStorageAPI.generateGcsUri(blobInfo.getBucket(),
                                                                 blobInfo.getName());
            final String mimeType = doc.getFileType().getMimeType().getValue();
            logger.debug("Executing document analysis for resource at uri {} ({})", gcsInputUri,
                         mimeType);
            builder.addDocuments(
                    GcsDocument.newBuilder().setGcsUri(gcsInputUri).setMimeType(mimeType).build());
        }

        final BatchDocumentsInputConfig batchInputConfig = BatchDocumentsInputConfig.newBuilder()
                                                                                    .setGcsDocuments(
                                                                                            builder.build())
                                                                                    .build();
        // Where to write results
        final String gcsOutputUri = GoogleStorageAPI.generateGcsUri(googleConfig.getBucketName(),
                                                              taskId);

        final DocumentOutputConfig.GcsOutputConfig gcsOutputConfig = DocumentOutputConfig.GcsOutputConfig.newBuilder()
                                                                                                          .setFieldMask(
                                                                                                                  fieldMask)
                                                                                                          .setGcsUri(
                                                                                                                  gcsOutputUri)
                                                                                                          .build();
        final DocumentOutputConfig outputConfig = DocumentOutputConfig.newBuilder()
                                                                     .setGcsOutputConfig(
                                                                             gcsOutputConfig)
                                                                     .build();

        final BatchProcessRequest request = BatchProcessRequest.newBuilder()
                                                               .setName(processor)
                                                               .setInputDocuments(batchInputConfig)
                                                               .setDocumentOutputConfig(
                                                                       outputConfig)
                                                               .build();
        logger.info("Sending document analysis request to DocumentAI for task {}", taskId);
        return retriableBatchRequest(taskId, request);
    }

    /**
     * Handles wrapping of batch processing request in case retry may be required to avoid resource exhaustion errors.
     *
     * @param taskId  the taskid for which the retry is happening only for usage in logging
     * @param request the request to process
     *
     * @return a completable future with the inner future for the request
     */
    private CompletableFuture<OperationFuture<BatchProcessResponse, BatchProcessMetadata>> retriableBatchRequest(
            final String taskId, final BatchProcessRequest request) {
        logger.debug("Retrying task {}", taskId);
        final Holder<Integer> remainingRetries = new Holder<>(engineConfig.maxRetryCount);
        final CompletableFuture<OperationFuture<BatchProcessResponse, BatchProcessMetadata>> cf = new CompletableFuture<>();
        final DistributionSummary summary = processingRetriesSummary();
        // Records the retries used. For example, with maxRetryCount 3 and one retry left at
        // completion, the value recorded is 2.
        cf.whenComplete((v, e) -> summary.record(
                engineConfig.maxRetryCount - remainingRetries.get()));
        final Counter retryCounter = resourceExhaustedCounter();
        final Holder<Runnable> processHolder = new Holder<>();
        processHolder.set(() -> {
            // remove() both tests and clears the cancel flag, so a cancel request is consumed by
            // the first check that sees it.
            if (cancelledTasks.remove(taskId)) {
                logger.debug("Task {} is cancelled, will not send for analysis", taskId);
                cf.cancel(true);
                return;
            }
            final OperationFuture<BatchProcessResponse, BatchProcessMetadata> opFuture = client.batchProcessDocumentsAsync(
                    request);

            final Holder<Function<ApiFuture<BatchProcessMetadata>, Runnable>> callbackHolder = new Holder<>();
            // Each metadata future resolves once per poll, so the callback is built per future. It
            // is kept in a holder so the WAITING branch can attach a fresh copy to the next poll's
            // metadata.
            Function<ApiFuture<BatchProcessMetadata>, Runnable> callback = metadataF -> () -> {
                if (cancelledTasks.remove(taskId)) {
                    cf.cancel(true);
                    opFuture.cancel(true);
                    return;
                }
                try {
                    BatchProcessMetadata metaResult = metadataF.get();
                    if (metaResult.getState() == BatchProcessMetadata.State.RUNNING ||
                        metaResult.getState() == BatchProcessMetadata.State.SUCCEEDED) {
                        logger.info("Task {} was accepted by Document AI engine (state={})", taskId,
                                    metaResult.getState().name());
                    } else if (metaResult.getState() == BatchProcessMetadata.State.WAITING) {
                        // will passively continue to be waiting.
                        logger.info("Task {} is still waiting to be accepted by the Document AI engine",
                                    taskId);
                        // WAITING leaves cf incomplete on purpose. The next poll's metadata
                        // re-runs this callback, and that repeats until the state changes or an
                        // exception arrives.
                        ApiFuture<BatchProcessMetadata> nextPollMetadata = opFuture.getMetadata();
                        nextPollMetadata.addListener(callbackHolder.get().apply(nextPollMetadata),
                                                     engineConfig.ioBoundExecutor);
                        // don't complete to wait passively for the callback to occur.
                        return;
                    } else {
                        // FAILED, CANCELLED and other states still complete cf with the operation,
                        // so the polling listener in sendDocumentForAnalysisAsync is what turns
                        // them into a failed result.
                        logger.warn(
                                "Task {} was not accepted successfully by Document AI engine (state={})",
                                taskId, metaResult.getState().name());
                    }
                    cf.complete(opFuture);
                } catch (Throwable t) {
                    // Only resource exhaustion causes a retry, and a retry resends the whole batch
                    // request through processHolder. Any other exception completes cf with the
                    // operation so the failure shows up when its polling future is read.
                    if (t instanceof ResourceExhaustedException ||
                        t.getCause() instanceof ResourceExhaustedException) {
                        retryCounter.increment();
                        if (remainingRetries.get() <= 0) {
                            logger.error(
                                    "Exhausted all retries but the service remains with no available resources");
                            cf.completeExceptionally(t);
                        } else {
                            remainingRetries.set(remainingRetries.get() - 1);
                            logger.warn(
                                    "Resource exhaustion error for task {}. Will retry in {}s (pending retries {})",
                                    taskId, engineConfig.retryTimeWait, remainingRetries.get());
                            try {
                                engineConfig.ioBoundExecutor.schedule(processHolder.get(),
                                                                      engineConfig.retryTimeWait,
                                                                      TimeUnit.SECONDS);
                            } catch (RejectedExecutionException rejex) {
                                cf.completeExceptionally(rejex);
                            }
                        }
                    } else {
                        // we don't care about the other exceptions
                        cf.complete(opFuture);
                    }
                }
            };
            callbackHolder.set(callback);
            ApiFuture<BatchProcessMetadata> metadata = opFuture.getMetadata();
            metadata.addListener(callback.apply(metadata), engineConfig.ioBoundExecutor);
            logger.info("Sent analysis request for task {}", taskId);
        });
        processHolder.get().run();
        return cf;
    }

    /**
     * Cleanup the files from GCS for which no further processing can take place.
     *
     * @param taskId      the taskId for which cleanup shall happen
     *
     * @return a void completable future to indicate the completion of the cleanup operation but without any further
     * chaining
     */
    private CompletableFuture<Void> cleanupStorage(final String taskId) {
        logger.info("Starting cleanup for analysis for task {}", taskId);
        // Deletes everything under the task prefix, inputs and results alike. Failures are logged
        // and never propagated, so the returned future always completes normally.
        return storageAPI.batchDeleteFromCloudStorage(googleConfig.getBucketName(), taskId + "/")
                         .thenAccept(results -> results.forEach((objectName, deleteSuccess) -> {
                             if (!deleteSuccess) {
                                 logger.error(
                                         "Failed to cleanup file {} from Google Cloud Storage! Must cleanup manually!",
                                         GoogleStorageAPI.generateGcsUri(
                                                 googleConfig.getBucketName(), objectName));
                                 return;
                             }
                             logger.trace("{} was deleted", objectName);
                         }))
                         .exceptionally(ex -> {
                             logger.error(
                                     "Failed to cleanup directory {} from Google Cloud Storage! Must cleanup manually!",
                                     GoogleStorageAPI.generateGcsUri(
                                             googleConfig.getBucketName(), taskId));
                             logger.error("Error: ", ex);
                             return null;
                         });
    }

    /**
     * Send document to the engine for analysis using async mode first storing the uploading to a bucket.
     *
     * @param taskId           the task id to prefix file with
     * @param documents        the image files to process
     * @param docShardHandler  the document shard handler
     * @param opIdRef          a reference to fill with the requested task operation id
     *
     * @return a future that completes when the entire post upload processing is complete
     *
     * @throws IOException in case some operation access the disk and returns a failure
     */
    CompletableFuture<Void> sendDocumentForAnalysisAsync(final String taskId,
                                                         final List<Resource> documents,
                                                         final Consumer<Document> docShardHandler,
                                                         final CompletableFuture<String> opIdRef)
            throws IOException {

        final Holder<Boolean> suppressLog = new Holder<>(false);
        initializeForExtraction(true);

        logger.debug("Sending document for asynchronous analysis");
        final String fileName = taskId + "/analysis-input";

        final long uploadStart = System.currentTimeMillis();
        // Upload the files to cloud storage
        final CompletableFuture<List<BlobInfo>> upload = storageAPI.uploadToCloudStorage(
                                                                           documents,
                                                                           googleConfig.getBucketName(), fileName)
                                                                   .exceptionally(e -> {
                                                                       logException(() -> logger.error(
                                                                               "Failed to upload the file to be extracted in GCP storage for task {}",
                                                                               taskId), e,
                                                                                    suppressLog);
                                                                       suppressLog.set(true);
                                                                       throw new CompletionException(
                                                                               e);
                                                                   });
        upload.whenComplete((unusedA, unusedB) -> gcsUploadSummary().record(
                System.currentTimeMillis() - uploadStart));

        // add to queue after upload is complete
        final CompletableFuture<Void> processing = upload.thenCompose(blobInfos -> {
            // The local copies are marked only after the upload succeeded, since the batch reads
            // its input from the bucket from here on.
            documents.forEach(Resource::markForDeletion);
            CompletableFuture<Void> cf = new CompletableFuture<>();
            final long queuedStart = System.currentTimeMillis();
            consumedQueue.enqueue(() -> {
                queuedForProcessingSummary().record(System.currentTimeMillis() - queuedStart);
                if (cancelledTasks.remove(taskId)) {
                    logger.debug("Task {} is cancelled, will not send for analysis", taskId);
                    cf.cancel(true);
                    return;
                }
                try {
                    final long processingStart = System.currentTimeMillis();
                    // This thread blocks on get() until the batch operation leaves its pending
                    // states. Each consumer thread of the consumed queue therefore holds one
                    // running batch, so the consumer count given to initializeStatic caps how many
                    // batches run at once.
                    startBatchProcessing(taskId, blobInfos, documents).thenCompose(opFuture -> {
                        CompletableFuture<Void> inner = new CompletableFuture<>();
                        final Holder<Runnable> lsrRef = new Holder<>();
                        lsrRef.set(() -> {
                            try {
                                logger.info("Callback for task {}", taskId);
                                // Note: Why is this not opFuture.get().getMetadata()?
                                final ApiFuture<BatchProcessMetadata> metadataF = opFuture.peekMetadata();
                                // The listener runs once, when polling has ended, so missing
                                // metadata fails the task.
                                if (metadataF == null) {
                                    logger.info("Poll metadata not yet present for task {}", taskId);
                                    inner.completeExceptionally(new ExtractionException(
                                            "Polling ended with no metadata for task " + taskId));
                                    return;
                                }
                                logger.info(
                                        "Found metadata future for task {} (done={}, cancelled={})",
                                        taskId, metadataF.isDone(), metadataF.isCancelled());
                                BatchProcessMetadata metadata = metadataF.get();
                                logger.info("Got metadata from future for task {}", taskId);
                                final BatchProcessMetadata.State opState = metadata.getState();

                                logger.info("Analysis state {} for task {}", opState.name(), taskId);
                                // SUCCEEDED lets the results stage start. FAILED and CANCELLED
                                // fail it with the per-document status messages appended.
                                if (opState == BatchProcessMetadata.State.SUCCEEDED) {
                                    inner.complete(null);
                                } else if (opState == BatchProcessMetadata.State.FAILED) {
                                    inner.completeExceptionally(new ExtractionException(
                                            "Document processing failed with message: " +
                                            metadata.getStateMessage() + "\n" +
                                            buildErrorMessage(metadata)));
                                } else if (opState == BatchProcessMetadata.State.CANCELLED) {
                                    inner.completeExceptionally(new CancellationException(
                                            "Document processing was cancelled with message: " +
                                            metadata.getStateMessage() + "\n" +
                                            buildErrorMessage(metadata)));
                                } else if (opState == BatchProcessMetadata.State.CANCELLING ||
                                           opState == BatchProcessMetadata.State.RUNNING ||
                                           opState == BatchProcessMetadata.State.WAITING) {
                                    // polling has ended (for example on its timeout), so
                                    // there is no later callback to wait for
                                    logger.info("Task {} is pending (state={})", taskId,
                                                opState.name());
                                    inner.completeExceptionally(new ExtractionException(
                                            "Polling ended while document processing was " +
                                            opState.name()));
                                } else {
                                    logger.error(
                                            "Batch processing listener triggered with an invalid state {}",
                                            opState.name());
                                    inner.completeExceptionally(new IllegalStateException(
                                            "Future completed with an unknown state " +
                                            opState.name()));
                                }
                                logger.info("Exiting Polling Future callback for task {}", taskId);
                            } catch (Exception e1) {
                                logger.error(
                                        "Exception on Metadata Future retrieval (metadata.get())",
                                        e1);
                                inner.completeExceptionally(e1);
                            }
                        });
                        opFuture.getPollingFuture()
                                .addListener(lsrRef.get(), engineConfig.ioBoundExecutor);
                        // The operation name lets a caller reattach later. If the name cannot be
                        // read, an empty string is stored.
                        opIdRef.complete(Errors.suppress().getWithDefault(opFuture::getName, ""));
                        return inner;

                    }).get();
                    cf.complete(null);
                    batchProcessingSummary().record(System.currentTimeMillis() - processingStart);
                } catch (InterruptedException | ExecutionException e) {
                    logger.error("Unable to start batch processing for task {}", taskId);
                    logger.error(e);
                    cf.completeExceptionally(ICompletableFuture.unwrapExecutionException(e));
                }
            });
            return cf;
        }).exceptionally(e -> { // take care of exceptions here
            logException(() -> logger.error("Failed to start analysis for task {}", taskId), e,
                         suppressLog);
            suppressLog.set(true);
            throw new CompletionException(ICompletableFuture.unwrapCompletionException(e));
        });

        // once the processing has started, results should be coming
        final CompletableFuture<Void> analysisCF = processing.thenCompose(unused -> {
            // after the processing is complete, results should be coming
            return processAsyncResults(taskId, docShardHandler);
        }).exceptionally(e -> { // take care of exceptions here
            logException(() -> logger.error("Failed to process analysis results for task {}",
                                            taskId), e, suppressLog);
            suppressLog.set(true);
            throw new CompletionException(ICompletableFuture.unwrapCompletionException(e));
        });
        // once done, cleanup resources taken up in analysis
        analysisCF.handle((v, e) -> {
            // Clearing the flag on every outcome except cancellation means a late cancel cannot
            // affect a later run that reuses the same task id. On cancellation the results stage
            // has already removed it.
            if (!(e instanceof CancellationException)) {
                // this is unwanted when completed without error or with errors that are not cancellation
                cancelledTasks.remove(taskId);
            }
            return cleanupStorage(taskId);
        });

        return analysisCF;
    }

    /**
     * Synchronous analysis.
     *
     * @param taskId the task id to assign
     * @param documentRes  the document resource to process
     * @param docShardHandler the document shard handler
     *
     * @return a completable future that is completed when all of the results have been consumed.
     *
     * @throws IOException in case of disk error
     */
    CompletableFuture<Void> sendDocumentForAnalysisSync(final String taskId,
                                                                  final Resource documentRes,
                                                                  final Consumer<Document> docShardHandler)
            throws IOException {
        // The inline path needs no bucket, so no storage client is created.
        initializeForExtraction(false);

        logger.debug("Sending document for synchronous analysis");
        CompletableFuture<Document> cf = new CompletableFuture<>();
        final Holder<Integer> remainingRetries = new Holder<>(engineConfig.maxRetryCount);
        final long queuedStart = System.currentTimeMillis();
        // The request goes through the consumed queue so the number of concurrent inline calls
        // stays within the consumer thread count.
        consumedQueue.enqueue(() -> {
            queuedForProcessingSummary().record(System.currentTimeMillis() - queuedStart);

            if (cancelledTasks.remove(taskId)) {
                logger.debug("Task {} is cancelled, will not send for analysis", taskId);
                cf.cancel(true);
                return;
            }
            final CompletableFuture<Document> recognitionFuture = new CompletableFuture<>();
            try (InputStream fis = documentRes.getInputStream()) {
                ByteBuffer bbImg = ByteBuffer.wrap(FileUtils.readBytes(fis));
                final long processingStart = System.currentTimeMillis();

                final Holder<Runnable> ref = new Holder<>();
                Runnable retriablePortion = () -> {
                    try {
                        final Document document = sendFileForRecognition(bbImg,
                                                                         documentRes.getFileType());
                        recognitionFuture.complete(document);
                    } catch (Throwable t) { // catch throwables because it will be stored inside the future and de-facto logged
                        // Only resource exhaustion is retried, up to maxRetryCount times, each
                        // after retryTimeWait seconds. The queue thread stays blocked on
                        // recognitionFuture.get() through the waits.
                        if (t instanceof ResourceExhaustedException ||
                            t.getCause() instanceof ResourceExhaustedException) {
                            // retry based on strategy
                            if (remainingRetries.get() <= 0) {
                                logger.error(
                                        "Exhausted all retries but the service remains with no available resources");
                                recognitionFuture.completeExceptionally(t);
                            } else {
                                remainingRetries.set(remainingRetries.get() - 1);
                                try {
                                    // Without an IO executor, a new daemon Timer thread is created
                                    // for each retry.
                                    if (engineConfig.ioBoundExecutor != null) {
                                        engineConfig.ioBoundExecutor.schedule(ref.get(),
                                                                              engineConfig.retryTimeWait,
                                                                              TimeUnit.SECONDS);
                                    } else {
                                        // use of a timer is a cost that might not be avoided
                                        (new Timer("docai-retry-timer", true)).schedule(
                                                new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        ref.get().run();
                                                    }
                                                }, TimeUnit.SECONDS.toMillis(engineConfig.retryTimeWait));
                                    }
                                } catch (RejectedExecutionException rejex) {
                                    recognitionFuture.completeExceptionally(rejex);
                                }
                            }
                        } else {
                            // could not recover, complete
                            recognitionFuture.completeExceptionally(t);
                        }
                    }
                };
                ref.set(retriablePortion);
                retriablePortion.run();
                final Document document = recognitionFuture.get();
                batchProcessingSummary().record(System.currentTimeMillis() - processingStart);
                cf.complete(document);

            } catch (Exception e) {
                cf.completeExceptionally(e);
            }
        });

        final Holder<Long> resultsProcStart = new Holder<>();
        // The shard handler runs asynchronously after the inline response arrives. The returned
        // future completes once the handler has consumed the single document.
        final CompletableFuture<Void> returnedCF = cf.thenAcceptAsync(docShardHandler);
        cf.whenComplete((doc, th) -> {
            resultsProcStart.set(System.currentTimeMillis());
        });
        returnedCF.whenComplete((u, th) -> {
            // Result-processing time is recorded only when the start time was captured.
            if (resultsProcStart.get() != null) {
                resultsProcessingSummary().record(
                        System.currentTimeMillis() - resultsProcStart.get());
            }
        });
        return returnedCF;

    }

    @Override
    public <R> ICompletableFuture<R> reattachToExistingRequest(String taskId, String opId,
                                                               List<Pair<Resource, List<RenditionInfo>>> filePairs,
                                                               final DirResource resultsDir)
            throws IOException, UncheckedIOException {
        if (filePairs.isEmpty()) {
            throw new IllegalArgumentException("No files were provided for extraction");
        }
        // Only one file per request is accepted; more than one is rejected before any work starts.
        if (filePairs.size() > 1) {
            throw new UnsupportedOperationException(String.format(
                    "The %s engine does not yet support multiple file extraction",
                    this.getClass().getName()));
        }
        final List<RenditionInfo> pageRendInfos = filePairs.stream()
                                                           .flatMap(pair -> pair.getB().stream())
                                                           .collect(Collectors.toList());
        // Reattaching reads results from the bucket, so the storage client is needed even though
        // nothing is uploaded.
        initializeForExtraction(true); // reattaching requires bucket init

        logger.debug("Reattaching to existing request for task {}", taskId);

        final TimedRetryAlgorithm polling = client.getSettings()
                                                  .batchProcessDocumentsOperationSettings()
                                                  .getPollingAlgorithm();
        final Holder<TimedAttemptSettings> lastRetry = new Holder<>(polling.createFirstAttempt());
        final CompletableFuture<Void> cf = new CompletableFuture<>();
        final Holder<Runnable> rRef = new Holder<>();
        final Runnable r = () -> {
            ApiFuture<Operation> opFuture = client.getOperationsClient()
                                                  .getOperationCallable()
                                                  .futureCall(GetOperationRequest.newBuilder()
                                                                                 .setName(opId)
                                                                                 .build());
            opFuture.addListener(() -> {
                try {
                    Operation operation = opFuture.get();
                    // shouldRetry is evaluated before the result is inspected. The client's
                    // polling algorithm, with its 5-hour total timeout, paces and bounds how long
                    // reattachment polls.
                    boolean shouldRetry = polling.shouldRetry(lastRetry.get());
                    if (operation.getResultCase() == Operation.ResultCase.RESULT_NOT_SET &&
                        shouldRetry) {
                        // Each attempt advances the timed attempt, so the delay before the next
                        // GetOperation call follows the polling algorithm's backoff.
                        lastRetry.set(polling.createNextAttempt(lastRetry.get()));
                        engineConfig.ioBoundExecutor.schedule(rRef.get(),
                                                              lastRetry.get()
                                                                       .getRetryDelay()
                                                                       .toMillis(),
                                                              TimeUnit.MILLISECONDS);
                    } else if (!shouldRetry) {
                        // timeout
                        cf.completeExceptionally(
                                new CancellationException("Operation polling timeout"));
                    } else {
                        // it resolved or it failed
                        if (operation.getError().getCode() == 0) {
                            cf.complete(null);
                        } else {
                            cf.completeExceptionally(
                                    new OcrException(operation.getError().getMessage()));
                        }
                    }
                } catch (Exception e) {
                    // seems the attachment has failed this should happen when the results have already been requested
                    try {
                        logger.warn(
                                "Reattach request for task {} with opId {} has failed with error {}",
                                taskId, opId, e.getMessage());
                        logger.info(
                                "Checking if task {} has already finished and posted results in the bucket",
                                taskId);
                        // A failed GetOperation may mean the operation is gone while its results
                        // are still in the bucket. Finding them is treated as success.
                        hasResults(taskId).thenAccept(hasRes -> {
                            if (hasRes) {
                                logger.info(
                                        "Found existing results for task {} with reattach opId {}",
                                        taskId, opId);
                                cf.complete(null);
                            } else {
                                logger.info(
                                        "No results found for task {} with reattach opId {}",
                                        taskId, opId);

                                // throw back the exception after unwrapping it
                                final Throwable unwrapped = ICompletableFuture.unwrapFutureRelatedExceptions(
                                        e);
                                // An invalid-argument failure is reported as
                                // IllegalArgumentException, wrapped in ExecutionException, when no
                                // results exist.
                                cf.completeExceptionally(new ExecutionException(
                                        unwrapped instanceof InvalidArgumentException
                                                ? new IllegalArgumentException(unwrapped)
                                                : unwrapped));
                            }
                        });
                    } catch (Exception ex) { // this likely won't happen but whatever
                        logger.error(
                                "Trying to check for existing results after failed reattach for task {} has failed",
                                taskId);
                        logger.error(ex);
                        cf.completeExceptionally(ex);
                    }
                }
            }, engineConfig.ioBoundExecutor);
        };
        rRef.set(r);
        r.run(); // trigger the first result check

        final GoogleDocumentAIProcessorType processorType = googleConfig.getProcessorType();
        // Processor types listed for document split are read as classification output; every other
        // type is read as extraction output.
        final DocumentAIConverterV1.ProcessorType converterType = Arrays.asList(
                                                          GoogleDocumentAIProcessorType.valuesForDocumentSplit())
                                                  .contains(processorType)
                                            ? DocumentAIConverterV1.ProcessorType.CLASSIFICATION
                                            : DocumentAIConverterV1.ProcessorType.EXTRACTION;
        final DocumentAIConverterV1 converter = new DocumentAIConverterV1(converterType);
        final List<WrappedOcrPageInfo> wopis = new ArrayList<>();
        // Results are only read after polling reports completion. For extraction the shard consumer
        // fills wopis, which the extraction callback reads afterwards; split shards go straight to
        // the converter.
        final CompletableFuture<Void> resultFuture = cf.thenCompose(unused -> processAsyncResults(
                taskId, converterType == DocumentAIConverterV1.ProcessorType.CLASSIFICATION
                        ? shard -> converter.processShards(shard)
                        : documentShardConsumer(taskId, converter, wopis, pageRendInfos, resultsDir)));
        resultFuture.handle((unused, e) -> {
            if (!(e instanceof CancellationException)) {
                // this is unwanted when completed without error or with errors that are not cancellation
                cancelledTasks.remove(taskId);
            }
            return cleanupStorage(taskId);
        });
        // Cancelling the returned future also cancels resultFuture.
        return (ICompletableFuture<R>) MultiCancelCompletableFuture.create(
                resultFuture.thenApply(unused -> {
                    if (converter.type == DocumentAIConverterV1.ProcessorType.EXTRACTION) {
                        return this.getExtractionResultsCallback(resultsDir, converter, wopis,
                                                                 pageRendInfos)
                                   .apply(unused);
                    } else {
                        return this.getDocSplitResultsCallback(resultsDir, converter).apply(unused);
                    }
                }), resultFuture);
    }

    /**
     * Extract entities for document passing the result to the correct place depending on whether the async/sync mode
     * was used.
     *
     * @param taskId      the task id associated to the file
     * @param filePairs   A collection of the files paired with their rendition info
     *
     * @return extraction results.
     *
     * @throws IOException in case the processing could not be completed.
     */
    public ICompletableFuture<IntelligentExtractionResults> extractEntitiesForDocument(
            final String taskId, final List<Pair<Resource, List<RenditionInfo>>> filePairs,
            final DirResource resultsDir) throws IOException {
        return extractEntitiesForDocument(taskId, filePairs, resultsDir,
                                          new CompletableFuture<>());
    }

    /**
     * Extract entities for document passing the result to the correct place depending on whether the async/sync mode
     * was used.
     *
     * @param taskId      the task id associated to the file
     * @param filePairs   A collection of the files paired with their rendition info
     * @param opIdRef     a reference to fill with the requested operation id if any
     *
     * @return extraction results.
     *
     * @throws IOException in case the processing could not be completed.
     */
    public ICompletableFuture<IntelligentExtractionResults> extractEntitiesForDocument(
            final String taskId, final List<Pair<Resource, List<RenditionInfo>>> filePairs,
            final DirResource resultsDir, final CompletableFuture<String> opIdRef)
            throws IOException, UncheckedIOException {
        // Clears any cancel flag left from an earlier run that used this task id, so a new request
        // does not start cancelled.
        cancelledTasks.remove(taskId);

        if (filePairs.isEmpty()) {
            throw new IllegalArgumentException("No files were provided for extraction");
        }
        if (filePairs.size() > 1) {
            throw new UnsupportedOperationException(String.format(
                    "The %s engine does not yet support multiple file extraction",
                    this.getClass().getName()));
        }
        logger.info("Start extracting document entities with taskId={}", taskId);
        // should have the same length as -filesPerImg
        final List<Resource> resources = filePairs.stream()
                                                  .map(Pair::getA)
                                                  .collect(Collectors.toList());
        final List<RenditionInfo> pageRendInfos = filePairs.stream()
                                                           .flatMap(pair -> pair.getB().stream())
                                                           .collect(Collectors.toList());
        // LAZY SHARDS PROCESSING IS NOT POSSIBLE UNLESS PROCESSING IS NOT FLAGGED FOR INTELLIGENT + OCR ONLY
        final int pageCount = pageRendInfos.size();
        final DocumentAIConverterV1 converter = new DocumentAIConverterV1(
                DocumentAIConverterV1.ProcessorType.EXTRACTION);
        final List<WrappedOcrPageInfo> wopis = new ArrayList<>(pageCount);
        // Anything above the sync page limit goes through the bucket-backed batch path. For
        // example, 6 pages go async and 5 pages go sync.
        boolean async = pageCount > getMaxSyncPageCount() || filePairs.size() > 1;
        CompletableFuture<Void> futureResult = async ? sendDocumentForAnalysisAsync(taskId,
                                                                                    resources,
                                                                                    documentShardConsumer(
                                                                                            taskId,
                                                                                            converter,
                                                                                            wopis,
                                                                                            pageRendInfos,
                                                                                            resultsDir),
                                                                                    opIdRef)
                                                     : sendDocumentForAnalysisSync(taskId,
                                                                                   filePairs.get(
                                                                                           0).getA(),
                                                                                   documentShardConsumer(
                                                                                           taskId,
                                                                                           converter,
                                                                                           wopis,
                                                                                           pageRendInfos,
                                                                                           resultsDir))
                                                                       .exceptionallyCompose(
                                                                               exc -> {
                                                                                   // An internal error on the inline request is retried
                                                                                   // once through the batch path. The IOException that
                                                                                   // path may throw is rethrown unchecked.
                                                                                   if (ICompletableFuture.unwrapFutureRelatedExceptions(
                                                                                           exc) instanceof InternalException) {
                                                                                       // on internal errors
                                                                                       // retry with async
                                                                                       return Errors.createRethrowing(
                                                                                               ioExc -> new UncheckedIOException(
                                                                                                       (IOException) ioExc))
                                                                                               .get(() -> sendDocumentForAnalysisAsync(
                                                                                                       taskId,
                                                                                                       resources,
                                                                                                       documentShardConsumer(
                                                                                                               taskId,
                                                                                                               converter,
                                                                                                               wopis,
                                                                                                               pageRendInfos,
                                                                                                               resultsDir),
                                                                                                       opIdRef));
                                                                                   } else {
                                                                                       throw new CompletionException(
                                                                                               exc);
                                                                                   }
                                                                               });
        // Cancelling the returned future also cancels the underlying analysis future.
        return (ICompletableFuture<IntelligentExtractionResults>) MultiCancelCompletableFuture.create(
                futureResult.thenApply(getExtractionResultsCallback(resultsDir, converter, wopis,
                                                                          pageRendInfos)),
                futureResult);
    }

    /**
     * Perform document split of an input document using an intelligent document splitting engine.
     *
     * @param taskId      the task id associated to the file
     * @param filePairs   A collection of the files paired with their rendition info
     *
     * @return the document splitting results
     *
     * @throws IOException in case the splitting fails
     */
    public ICompletableFuture<IntelligentDocSplitterResponse> splitDocument(final String taskId,
                                                                            final List<Pair<Resource, List<RenditionInfo>>> filePairs,
                                                                            final DirResource resultsDir)
            throws IOException {
        return splitDocument(taskId, filePairs, resultsDir, new CompletableFuture<>());
    }

    /**
     * Perform document split of an input document using an intelligent document splitting engine.
     *
     * @param taskId      the task id associated to the file
     * @param filePairs   A collection of the files paired with their rendition info
     * @param opIdRef     a place holder for the operation id to be filled if async mode is used
     *
     * @return the document splitting results
     *
     * @throws IOException in case the splitting fails
     */
    public ICompletableFuture<IntelligentDocSplitterResponse> splitDocument(final String taskId,
                                                                            final List<Pair<Resource, List<RenditionInfo>>> filePairs,
                                                                            final DirResource resultsDir,
                                                                            final CompletableFuture<String> opIdRef)
            throws IOException {
        if (filePairs.isEmpty()) {
            throw new IllegalArgumentException("No files were provided for extraction");
        }
        if (filePairs.size() > 1) {
            throw new UnsupportedOperationException(String.format(
                    "The %s engine does not yet support multiple file extraction",
                    this.getClass().getName()));
        }
        // Same stale-flag clearing as in extractEntitiesForDocument.
        cancelledTasks.remove(taskId);

        // should have the same length as -filesPerImg
        final List<Resource> resources = filePairs.stream()
                                                  .map(Pair::getA)
                                                  .collect(Collectors.toList());
        final List<RenditionInfo> pageRendInfos = filePairs.stream()
                                                           .flatMap(pair -> pair.getB().stream())
                                                           .collect(Collectors.toList());
        // LAZY SHARDS PROCESSING IS NOT POSSIBLE
        final int pageCount = pageRendInfos.size();
        logger.info("Start document splitting with taskId={}", taskId);
        final DocumentAIConverterV1 converter = new DocumentAIConverterV1(
                DocumentAIConverterV1.ProcessorType.CLASSIFICATION);
        final boolean async = pageCount > getMaxSyncPageCount() || filePairs.size() > 1;
        CompletableFuture<Void> futureResult = async ? sendDocumentForAnalysisAsync(taskId,
                                                                                    resources,
                                                                                    shard -> converter.processShards(
                                                                                            shard),
                                                                                    opIdRef)
                                                     : sendDocumentForAnalysisSync(taskId,
                                                                                   resources.get(
                                                                                           0),
                                                                                   shard -> converter.processShards(
                                                                                           shard));
        return (ICompletableFuture<IntelligentDocSplitterResponse>) MultiCancelCompletableFuture.create(
                futureResult.thenApply(getDocSplitResultsCallback(resultsDir, converter)),
                futureResult);
    }

    @Override
    public void cancelTask(final String taskId) {
        // The flag is consumed by the first check that sees it: before sending, in a batch
        // metadata callback, or while walking result blobs.
        cancelledTasks.add(taskId);
    }

    @Override
    public boolean supportsReattach() {
        return true;
    }

    /**
     * Get the callback for processing document split results.
     *
     * @param resultsDir      the directory where the results will be persisted
     * @param converter       the converter object used for converting documentai objects in module internal JSON format.
     *
     * @return the results
     */
    private Function<Void, IntelligentDocSplitterResponse> getDocSplitResultsCallback(
            final DirResource resultsDir, final DocumentAIConverterV1 converter) {
        return unused -> {
            try {
                final boolean serializeResults = resultsDir != null;
                final IntelligentDocSplitterResponse.Builder b = new IntelligentDocSplitterResponse.Builder();
                // The raw response is saved only when both a results directory and includeResponse
                // are set.
                if (serializeResults && engineConfig.includeResponse) {
                    // save raw response for debugging purposes
                    logger.debug("Including raw doc splitter response in results");
                    final Pair<Resource, String> pair = IntelligentDocSplitterEngine.saveDataAsResource(
                            resultsDir, documentShardsToJson(converter.parsedShards));
                    b.addRawResponse().setResource(pair.getA()).setResultUuid(pair.getB());
                }
                final List<IntelligentDocSplitterResponse.SplitInfo> splitInfos = converter.getDocSplitInfos();
                final IntelligentDocSplitterResponse.Builder.ResultBuilder resultBuilder = b.addResultBuilder();
                if (serializeResults) {
                    resultBuilder.setData(splitInfos);
                } else {
                    resultBuilder.setData(splitInfos);
                }
                return b.build();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /**
     * Get the callback for processing the results.
     *
     * @param resultsDir      the directory where the results will be persisted
     * @param converter       the converter object used for converting documentai objects in module internal JSON format.
     * @param wopis           the OCR page objects resulting from the processing
     *
     * @return the results
     */
    private Function<Void, IntelligentExtractionResults> getExtractionResultsCallback(
            final DirResource resultsDir, final DocumentAIConverterV1 converter,
            final List<WrappedOcrPageInfo> wopis, final List<RenditionInfo> pageRendInfos) {
        return unused -> {
            try {
                // A null resultsDir keeps all results in memory instead of saving them as
                // resources.
                final boolean serializeResults = resultsDir != null;

                final IntelligentExtractionResults.Builder b = new IntelligentExtractionResults.Builder();
                if (serializeResults && engineConfig.includeResponse) {
                    // save raw response for debugging purposes
                    logger.debug("Including raw extraction response in results");
                    final Pair<Resource, String> pair = IntelligentExtractionEngine.saveDataAsResource(
                            resultsDir, documentShardsToJson(converter.parsedShards));
                    b.addRawResponse().setResource(pair.getA()).setResultUuid(pair.getB());
                }

                if (engineConfig.includeEntityData) {
                    final EntityExtractionData extractedData = converter.getExtractedData();
                    // Page image hashes are added in rendition order, one per page of the input.
                    extractedData.addPageImageHashes(pageRendInfos.stream()
                                                                  .map(RenditionInfo::getMd5Hash)
                                                                  .collect(Collectors.toList()));
                    final IntelligentExtractionResults.Builder.EntityBuilder entityBuilder = b.addEntityResult();
                    if (serializeResults) {
                        final Pair<Resource, String> resPair = IntelligentExtractionEngine.saveDataAsResource(
                                resultsDir, extractedData);
                        entityBuilder.setResource(resPair.getA());
                        entityBuilder.setResultUuid(resPair.getB());
                    } else {
                        entityBuilder.setExtractionData(extractedData);
                    }
                }
                if (engineConfig.includeOCRData) {
                    logger.trace("Creating OCR results from {} WrappedOcrPageInfo objects",
                                 wopis == null ? 0 : wopis.size());
                    for (final WrappedOcrPageInfo wopi : wopis) {
                        final IntelligentExtractionResults.Builder.OCRBuilder ocrBuilder = b.addOCRResult()
                                                                                            .setPageNum(
                                                                                                    wopi.pageNum)
                                                                                            .setRotation(
                                                                                                    wopi.getImageRotation());
                        // A page that was not saved falls back to its in-memory OcrPage, even when
                        // a results directory is set.
                        if (serializeResults && wopi.getResource().isPresent()) {
                            ocrBuilder.setResource(wopi.getResource().get());
                            ocrBuilder.setResultUuid(wopi.resultUuid);
                        } else {
                            ocrBuilder.setOcrPage(wopi.getOcrPage());
                        }
                    }
                }
                return b.build();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /**
     * Create the callback that will process a document shard.
     *
     * @param taskId       the task id to record in the generated objects
     * @param converter    the converter object used for converting documentai objects in module internal JSON format.
     * @param wopis        WrappedOcrPageInfo list to fill
     * @param rendInfos    pairs
     * @param resultsDir   dir
     *
     * @return the consumer that will process the shard
     */
    private Consumer<Document> documentShardConsumer(final String taskId,
                                                     final DocumentAIConverterV1 converter,
                                                     final List<WrappedOcrPageInfo> wopis,
                                                     final List<RenditionInfo> rendInfos,
                                                     final DirResource resultsDir) {
        // Shard consumers may run concurrently on the CPU queue, so pages are added through a
        // synchronized view. The list order follows completion order, and each entry carries its
        // own page number.
        final List<WrappedOcrPageInfo> wopisSync = Collections.synchronizedList(wopis);

        final List<String> imgHashes = rendInfos.stream()
                                                .map(RenditionInfo::getMd5Hash)
                                                .collect(Collectors.toList());
        return documentShard -> {
            if (engineConfig.includeEntityData) {
                logger.trace("Processing shards for entities");
                converter.processShards(documentShard);
            }
            if (engineConfig.includeOCRData) {
                logger.trace("Processing shards for ocr");
                final List<Document.Page> pages = documentShard.getPagesList();
                final boolean serializeResults = resultsDir != null;
                for (int pgIdx = 0; pgIdx < pages.size(); pgIdx++) {
                    // this refers also to the class state
                    final Document.Page page = pages.get(pgIdx);
                    // Document AI page numbers are 1-based. rendInfos and imgHashes are indexed by
                    // the 0-based value, so they must list every page of the whole input in order,
                    // across all shards.
                    int pageNum = page.getPageNumber() - 1;
                    final RenditionInfo pRendInfo = rendInfos.get(pageNum);
                    // we need to take this approach of processing the pages here
                    // since when doing it separately (processing later from a list)
                    // we won't be able to identify the tokens which belong to the pages
                    double dpiX = pRendInfo.dpiXget();
                    double dpiY = pRendInfo.dpiYget();
                    int width = pRendInfo.getWidth();
                    int height = pRendInfo.getHeight();

                    // swap the dimensions for sideways pages
                    final Document.Page.Layout.Orientation orientation = page.getLayout().getOrientation();
                    // Sideways pages swap width and height so the box matches the page as Document
                    // AI laid it out.
                    if (orientation == Document.Page.Layout.Orientation.PAGE_LEFT ||
                        orientation == Document.Page.Layout.Orientation.PAGE_RIGHT) {
                        int tmp = width;
                        width = height;
                        height = tmp;
                    }
                    // handle any dimension swap that is required
                    final Document.Page.Dimension dim = page.getDimension();
                    final String unit = dim.getUnit();
                    // The rendition size is in pixels already, so a blank, "pixels" or inch unit
                    // keeps it. Any unit other than pixels or inches fails the whole shard.
                    if ("pixels".equals(unit) || unit.isBlank() || unit.contains("inch")) {
                        // values already in the correct format
                    } else {
                        throw new IllegalArgumentException(
                                "Google Document AI returned unsupported page dimension unit (not pixels nor inches)");
                    }

                    try {
                        // Per-character children are generated only when the page stays in memory,
                        // not when it is saved to resultsDir.
                        final OcrPageInfo opi = convert(documentShard, pgIdx, width, height, dpiX,
                                                        dpiY, !serializeResults);
                        OcrPage ocrPage = opi.getOcrPage();
                        ocrPage.setSourceImgHash(imgHashes.get(pageNum));
                        final WrappedOcrPageInfo wopi;
                        if (serializeResults) {
                            logger.trace("Generating OCR page {}/{} for task {}", pageNum,
                                    rendInfos.size(), taskId);
                            final Pair<Resource, String> pair = Errors.createRethrowing(origE -> new UncheckedIOException(
                                    (IOException) origE)).get(() -> IntelligentExtractionEngine.saveDataAsResource(
                                    resultsDir, ocrPage));
                            wopi = new WrappedOcrPageInfo(
                                    pair.getA(), opi.getImageRotation(), opi.getTransformation(),
                                    pageNum, pair.getB());
                        } else {
                            wopi = new WrappedOcrPageInfo(opi, pageNum);
                        }
                        wopisSync.add(wopi);
                    } catch (OcrException e) {
                        // Wrapped unchecked because this runs inside a Consumer. The exception
                        // fails the shard consumer and, through it, the results future.
                        throw new RuntimeException(e);
                    }
                }
                logger.trace("Create {} WrappedOcrPageInfo objects",
                             wopis == null ? 0 : wopis.size());
            }
        };
    }

    /**
     * Download analysis result.
     *
     * @param taskId the taskid of the original sending process
     * @param blob     the blob provided by Google Cloud Storage, downloaded and transformed into the Document format.
     *
     * @return the document from the resulting blob
     */
    protected CompletableFuture<Document> downloadDocumentBlob(final String taskId,
                                                            final Blob blob) {
        logger.trace("Downloading blob {} from storage", blob.getName());
        final CompletableFuture<byte[]> byteArrCF = new CompletableFuture<>();
        ioQueue.enqueue(new PriorityFunctions.PriorityRunnable(() -> {
            // The buffer is presized from the blob size. intValue() does not fit a blob over
            // Integer.MAX_VALUE bytes.
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream(blob.getSize().intValue())) {
                logger.trace("Start blob {} download for task {}", blob.getName(), taskId);
                blob.downloadTo(bos);
                logger.trace("Finished blob {} download for task {}", blob.getName(), taskId);
                byteArrCF.complete(bos.toByteArray());
            } catch (IOException | RuntimeException e) {
                logger.error("Exception on analysis result blob download", e);
                byteArrCF.completeExceptionally(e);
            }
        }, taskId));

        // The download runs on the IO queue and the JSON parse on the CPU queue, both keyed by the
        // task id.
        return byteArrCF.thenComposeAsync(docBytes -> {
            final CompletableFuture<Document> cf = new CompletableFuture<>();
            cpuQueue.enqueue(new PriorityFunctions.PriorityRunnable(() -> {
                final Document.Builder builder = Document.newBuilder();
                try (InputStream is = new ByteArrayInputStream(docBytes);
                     Reader reader = new BufferedReader(
                             new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    logger.trace("Start blob {} json parsing for task {}", blob.getName(), taskId);
                    // The parsed JSON is read as UTF-8 and merged into an empty builder, so the
                    // document holds exactly the fields the result file contains.
                    JsonFormat.parser().merge(reader, builder);
                    logger.trace("Finished blob {} json parsing for task {}", blob.getName(),
                                 taskId);
                } catch (IOException e) {
                    logger.error("Exception on analysis result deserialization", e);
                    cf.completeExceptionally(new UncheckedIOException(e));
                    return;
                }
                cf.complete(builder.build());
            }, taskId));
            return cf;
        });
    }

    /**
     * Send file for recognition to Google DocumentAI.
     *
     * @param bbFile      the file buffer (containing the image)
     * @param fileType    a file type identifier
     *
     * @return the resulting document
     */
    private Document sendFileForRecognition(final ByteBuffer bbFile, FileType fileType) {
        try {
            logger.debug("Sending recognition request to DocumentAI");
            String name = String.format("projects/%s/locations/%s/processors/%s",
                                        googleConfig.getProjectId(), googleConfig.getLocation(),
                                        googleConfig.getProcessor());
            // array() reads the whole backing array regardless of the buffer position, so callers
            // pass buffers made with ByteBuffer.wrap over the full file.
            ByteString content = ByteString.copyFrom(bbFile.array());
            final Document uploadDocument = Document.newBuilder().setContent(content)
                                                    .setMimeType(fileType.getMimeType().getValue())
                                                    .build();
            final ProcessRequest req = ProcessRequest.newBuilder()
                                                     .setName(name)
                                                     .setInlineDocument(uploadDocument)
                                                     .setFieldMask(fieldMask)
                                                     .build();
            final ProcessResponse response = client.processDocument(req);
            logger.debug("Recognition request successful");
            return response.getDocument();
        } catch (Exception e) {
            String msg = String.format("Google DocumentAI Document OCR error -> %s", e.getMessage());
            logger.error(msg, e);
            // Exceptions are rethrown unchanged so callers can still match
            // ResourceExhaustedException and InternalException.
            throw e;
        }
    }

    /**
     * Attempt to perform OCR for an image.
     *
     * @param inImage The image to OCR
     *
     * @return A DocumentAI document for the given image
     */
    Document getDoc(Resource inImage) {
        // initializeForOCR runs after the file is opened, so a missing file fails before any
        // client is created.
        File imgFile = inImage.getAsFile();
        try (FileInputStream fis = new FileInputStream(imgFile)) {
            initializeForOCR();
            ByteBuffer bbImg = ByteBuffer.wrap(FileUtils.readBytes(fis));

            return sendFileForRecognition(bbImg, FileType.detect(imgFile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The micrometer summary for the GCS upload.
     *
     * @return the micrometer summary.
     */
    private DistributionSummary gcsUploadSummary() {
        return generateSummary("gcsUpload");
    }

    /**
     * The micrometer summary for the waiting in the queue.
     *
     * @return the micrometer summary.
     */
    private DistributionSummary queuedForProcessingSummary() {
        return generateSummary("queuedForProcessing");
    }

    /**
     * The micrometer summary for the actual batch processing duration (request to processing complete).
     *
     * @return the micrometer summary.
     */
    private DistributionSummary batchProcessingSummary() {
        return generateSummary("batchProcessing");
    }

    /**
     * The micrometer summary for the results download.
     *
     * @return the micrometer summary.
     */
    private DistributionSummary resultsDownloadSummary() {
        return generateSummary("resultsDownload");
    }

    /**
     * The micrometer summary for the results processing.
     *
     * @return the micrometer summary.
     */
    private DistributionSummary resultsProcessingSummary() {
        return generateSummary("resultsProcessing");
    }

    /**
     * The micrometer summary for the processing retries count.
     *
     * @return the micrometer summary.
     */
    private DistributionSummary processingRetriesSummary() {
        return generateSummary("processingRetries");
    }

    /**
     * The micrometer counter for the resource exhausted errors.
     *
     * @return the micrometer counter.
     */
    private Counter resourceExhaustedCounter() {
        return Metrics.counter(String.format("%s.resourceExhausted.counter",
                                             GoogleDocumentAIEngineV1.class.getSimpleName()));
    }

    /**
     * The micrometer summary for the stage indicated by <b>type</b>.
     *
     * @return the micrometer summary.
     */
    private DistributionSummary generateSummary(String type) {
        return Metrics.summary(String.format("%s.%s.summary",
                                             GoogleDocumentAIEngineV1.class.getSimpleName(), type));
    }

    @Override
    public OcrPageInfo getPage(final Resource inImage) throws OcrException {
        return getPage(inImage, null);
    }

    @Override
    public OcrPageInfo getPage(Resource inImage, String imageHash) throws OcrException {
        try {
            initializeForOCR();

            logger.debug("Sending image for OCR");
            File imgFile = inImage.getAsFile();
            final CompletableFuture<Document> cf = new CompletableFuture<>();
            // The file is read and sent on a consumer thread, and the caller blocks on get() until
            // the response arrives.
            consumedQueue.enqueue(() -> {
                try (InputStream fis = inImage.getInputStream()) {
                    ByteBuffer bbImg = ByteBuffer.wrap(FileUtils.readBytes(fis));

                    cf.complete(sendFileForRecognition(bbImg, FileType.detect(imgFile)));
                } catch (IOException | RuntimeException e) {
                    cf.completeExceptionally(e);
                }
            });
            final Document doc = cf.get();
            // NOTE IMAGE SIZE IS NOT RELIABLE
            // GOOGLE DOESN'T EXPOSE IF THE INPUT IMAGE HAD ANY ROTATION
            // IMAGE DIMENSIONS NOT THE SAME AS PAGE DIMENSIONS
            final RenditionInfo rendInfo = ImageUtils.getImageSize(imgFile);
            // Only the first page of the response is converted, using the image file's own size
            // and DPI.
            final OcrPageInfo opi = convert(doc, 0, rendInfo.getWidth(), rendInfo.getHeight(),
                                            rendInfo.dpiXget(), rendInfo.dpiYget(), true);
            opi.getOcrPage().setSourceImgHash(imageHash);
            return opi;
        } catch (IOException | CompletionException e) {
            throw new UncheckedIOException(
                    (IOException) ICompletableFuture.unwrapCompletionException(e));
        } catch (Exception e) {
            throw e instanceof OcrException ? (OcrException) e : new OcrException(e);
        }
    }

    @Override
    public boolean hasDimensionLimitations() {
        return false;
    }

    @Override
    public Dimension getMaxDimensions() {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public Dimension getMinDimensions() {
        return new Dimension(0, 0);
    }

    @Override
    public boolean hasPixelLimitations() {
        return true;
    }

    @Override
    public long getMaxPixelCount() {
        // 40 × 1024 × 1024 − 1 = 41,943,039, one pixel below 40 MiPx.
        return 41_943_039L; // 40 Mega Pixels
    }

    @Override
    public RecognitionEngine getRecognitionEngine() {
        return RecognitionEngine.DOCUMENTAI_GOOGLE;
    }

    @Override
    public long getMaxFileSize() {
        if (googleConfig.canBatchProcess()) {
            // Integer.MAX_VALUE / 2 = 1,073,741,823 bytes, about 1 GiB, when batch processing is
            // available.
            return Integer.MAX_VALUE / 2;
        }
        // non-batch processing limitation
        return 20 * 1024 * 1024 - 1;
    }

    @Override
    public int getMaxPageCount() {
        // Page limits depend on the processor type; any type not listed here gets 50.
        switch (googleConfig.getProcessorType()) {
            case OCR:
                return 2000;
            case FORM_PARSER:
                return 100;
            case INVOICE:
                return 200;
        }
        // default
        return 50;
    }

    /**
     * Gets the max page count for sync processing requests.
     *
     * @return the max page count
     */
    private int getMaxSyncPageCount() {
        // Inputs with more pages than this go through the bucket-backed batch path.
        return 5;
    }

    /**
     * Close open resources in use by this instance.
     */
    public void close() {
        logger.info("Shutting down");
        if (client != null) {
            logger.info("Closing {}", DocumentProcessorServiceClient.class.getName());
            // A graceful shutdown gets up to 5 seconds, then the client is closed and forced down.
            // The shared IO executor is left running.
            client.shutdown();
            Errors.suppress().run(() -> client.awaitTermination(5, TimeUnit.SECONDS));
            client.close();
            client.shutdownNow();
            logger.info("{} closed", DocumentProcessorServiceClient.class.getName());
            client = null;
        }
    }

    /**
     * Build error message from data of the provided metadata.
     *
     * @param metadata the batch process metadata object
     *
     * @return the built error message
     */
    private String buildErrorMessage(BatchProcessMetadata metadata) {
        final StringJoiner msg = new StringJoiner("\n");
        // Adds one line per document status; the result is empty when the metadata lists no
        // statuses.
        metadata.getIndividualProcessStatusesList().forEach(
                processStatus -> msg.add(processStatus.getStatus().getMessage()));
        return msg.toString();
    }

    /**
     * Convert a Google Document AI Document page into an OcrPage.
     *
     * @param doc The Document to process
     * @param pageNo the 0 based page number to convert (the page should be contained within the provided document)
     * @param pageWidth the width of the processed page image
     * @param pageHeight the height of the processed page image
     * @param dpiX the DPI for the X axis which was used to render the rendition
     * @param dpiY the DPI for the Y axis which was used to render the rendition
     * @param generateChildrenChars Whether children characters will be generated or not.
     *
     * @return An ocr page for the given document shard page
     *
     * @throws OcrException If something goes wrong while reading the document
     */
    public static OcrPageInfo convert(Document doc, final int pageNo,
                                      final int pageWidth, final int pageHeight,
                                      final double dpiX, final double dpiY,
                                      boolean generateChildrenChars)
            throws OcrException {
        final int pc = doc.getPagesCount();
        // pageNo is 0-based, while the error message reports it 1-based. For example, pageNo 2 in
        // a 2-page shard reports "Page 3".
        if (pc <= pageNo) {
            throw new OcrException(
                    String.format("Page %d not found within provided Document shard", pageNo + 1));
        }
        final Document.Page page = doc.getPages(pageNo);
        // A page with no blocks and no tokens yields an empty OcrPage of the given size instead of
        // an error.
        if (page.getBlocksList().isEmpty() && page.getTokensList().isEmpty()) {
            logger.trace(
                    "No text found in Google DocumentAI response (no blocks & tokens). Generating empty OCR data structure.");
            return new OcrPageInfo(
                    () -> OcrPageAssemblerV1.getOcrPage(pageWidth, pageHeight, dpiX, dpiY, 0), 0.0);
        }

        // Google doesn't seem to find the children for each page separately, even if it fills in the document.pages[i].blocks, tokens arrays
        final OcrPageAssemblerV1 asm;
        try {
            asm = new OcrPageAssemblerV1(doc, pageNo, pageWidth, pageHeight, dpiX, dpiY,
                                         generateChildrenChars);
        } catch (NoninvertibleTransformException e) {
            throw new OcrException("Unable to process Google data", e);
        }

        final List<Document.Page.Token> tokens = page.getTokensList();
        // Tokens are registered in the order the response lists them.
        for (Document.Page.Token token : tokens) {
            asm.registerToken(token);
        }
        return asm.getPage();
    }

    /**
     * Convert document shards list to JSON.
     *
     * @param docShards the doc shards to convert
     *
     * @return the built json
     */
    private static String documentShardsToJson(final List<Document> docShards)
            throws IOException {
        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("[").append("\n");
        // Each shard is printed as JSON and joined into a JSON array. An empty list yields just
        // the brackets.
        for (int i = 0; i < docShards.size(); i++) {
            final Document shard = docShards.get(i);
            jsonBuilder.append(JsonFormat.printer().print(shard));
            if (i < docShards.size() - 1) {
                jsonBuilder.append(",").append("\n");
            }
        }
        jsonBuilder.append("\n").append("]");
        return jsonBuilder.toString();
    }

    /**
     * Builder that builds engine to be used for extraction.
     */
    public static class BuilderExtraction
            extends IntelligentExtractionEngine.Builder<GoogleDocumentAIEngineV1> {

        /**
         * Instantiates a new builder.
         *
         * @param profile the profile to build for
         */
        public BuilderExtraction(final OCRProfile profile) {
            super(profile);
        }

        @Override
        public GoogleDocumentAIEngineV1 build() {
            GoogleDocumentAIEngineV1 engine = new GoogleDocumentAIEngineV1();
            if (profile == null) {
                throw new IllegalStateException("Building the engine requires a non-null profile.");
            }
            // A system property swaps in GoogDocAITestEngine; the configuration below is applied
            // to whichever engine was chosen.
            if (Boolean.getBoolean("imagetrust_test_intelligent")) {
                engine = new GoogDocAITestEngine(
                        Integer.getInteger("test_intelligent_sleep_ms"),
                        System.getProperty("test_intelligent_results_prefix"));
            }
            engine.googleConfig = GoogleDocumentAIConfig.getConfigFromProfile(profile);
            engine.engineConfig = new ExternalEngineConfig(profile.isIncludesEntities(),
                                                           profile.isIncludesOcr(),
                                                           profile.isIncludesResponse(),
                                                           ioExecutor, cpuExecutor,
                                                           maxRetryCount, retryTimeWait);
            // Intelligent profiles that do not restrict themselves to synchronous OCR must have
            // both executors configured.
            if (profile.isIntelligent() && !onlySynchronousOCR &&
                !engine.engineConfig.checkEngineSetupForExtraction()) {
                throw new IllegalArgumentException(
                        "Engine configuration using bucket must provide a queue consumer count and both IO and CPU bound executors");
            }
            return engine;
        }
    }

    /**
     * Builder that builds engine to be used for classification.
     */
    public static class BuilderClassification
            extends IntelligentDocSplitterEngine.Builder<GoogleDocumentAIEngineV1> {

        /**
         * Instantiates a new builder.
         *
         * @param profile the profile to build for
         */
        public BuilderClassification(final DocSplitProfile profile, final boolean serializeResponse) {
            super(profile, serializeResponse);
        }

        @Override
        public GoogleDocumentAIEngineV1 build() {
            GoogleDocumentAIEngineV1 engine = new GoogleDocumentAIEngineV1();
            engine.googleConfig = GoogleDocumentAIConfig.getConfigFromProfile(profile);
            // Classification turns off entity and OCR data; only the raw-response flag comes from
            // the caller.
            engine.engineConfig = new ExternalEngineConfig(false, false, serializeResponse,
                                                           ioExecutor, cpuExecutor,
                                                           maxRetryCount, retryTimeWait);
            if (!engine.engineConfig.checkEngineSetupForClassification()) {
                throw new IllegalArgumentException(
                        "Engine configuration for classification must provide a queue consumer count and both IO and CPU bound executors");
            }
            return engine;
        }
    }

    /**
     * Fix the endpoint of the given client settings builder.
     *
     * @param builder the client setting builder to fix
     * @param googleConfig the google config
     */
    private static void fixEndpoint(final ClientSettings.Builder builder,
                                    final GoogleDocumentAIConfig googleConfig) {
        // Only the exact location "eu" selects the EU endpoint. Without an override, any other
        // location uses the library's default endpoint.
        boolean eu = GoogleDocumentAIConfig.LOCATION_CODE_EU.equals(googleConfig.getLocation());
        if (!StringUtils.nullOrEmpty(googleConfig.getUrlOverride())) {
            builder.setEndpoint(createOverriddenUrl(googleConfig.getUrlOverride(), eu));
        } else {
            if (eu) {
                builder.setEndpoint(EU_API_ENDPOINT);
            }
        }
    }

    /**
     * Create the overridden endpoint.
     *
     * @param domain the given domain
     * @param eu     true if endpoint to use is eu, else false
     *
     * @return the overridden endpoint
     */
    private static String createOverriddenUrl(String domain, boolean eu) {
        if (eu) {
            // The override is appended to the subdomain as given, with no separator added, so it
            // must carry its own leading dot and any port.
            return DOC_AI_SUBDOMAIN_EU + domain;
        }
        return DOC_AI_SUBDOMAIN + domain;
    }

    /**
     * A wrapper over the OcrPageInfo object that adds the pageNum field.
     */
    private static class WrappedOcrPageInfo extends OcrPageInfo {

        /** The page number. */
        public final int pageNum;

        /** The result uuid. */
        public String resultUuid;

        /**
         * Instantiates a new wrapped ocr page info.
         *
         * @param ocrResource   the ocr resource
         * @param imageRotation the image rotation
         * @param trfArr        the transformation array
         * @param pNum          the page number
         */
        public WrappedOcrPageInfo(Resource ocrResource, double imageRotation, double[][] trfArr,
                                  int pNum, String resultUuid) {
            super(ocrResource, imageRotation, trfArr);
            this.pageNum = pNum;
            // resultUuid is set only by this constructor; it stays null for pages kept in memory.
            this.resultUuid = resultUuid;
        }

        /**
         * Instantiates a new wrapped ocr page info.
         *
         * @param opi      the opi to wrap
         * @param pageNum the page number
         */
        public WrappedOcrPageInfo(final OcrPageInfo opi, int pageNum) {
            // give a new reference to the ocrpage object
            // so that the state of the wrapped doesn't
            // ruin the one of the original
            super(opi::getOcrPage, opi.getImageRotation(), opi.getTransformation());
            this.pageNum = pageNum;
        }

    }

}

/*
 * Wraps the Google Cloud Storage client to list, upload and delete blobs, returning
 * CompletableFutures. StorageOptions are built once in the constructor from the project,
 * credentials and optional host override, and each operation obtains the service from them. Every
 * public operation runs through call(). With an executor the work is asynchronous; without one it
 * runs on the caller's thread and returns an already completed future. An upload is skipped when a
 * blob of the same name and size already exists.
 */
package daltetec.google;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageBatch;
import com.google.cloud.storage.StorageBatchResult;
import com.google.cloud.storage.StorageOptions;
import com.imagetrust.resources.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.util.StringUtils;

import com.diffplug.common.base.Throwing;

/**
 * Responsible for interacting with the Google Cloud Storage API
 */
public class GoogleStorageAPI {

    private Logger logger = LogManager.getLogger(GoogleStorageAPI.class);

    private static final String SCHEME = "https://";
    private static final String STORAGE_SUBDOMAIN = "storage";

    /**
     * Stays null when the one-argument constructor is used, which makes call() run every operation
     * synchronously.
     */
    private ExecutorService executorService = null;
    private final GoogleStorageConfig config;
    private final StorageOptions options;

    public static class GoogleStorageConfig {
        public final String projectId;
        public final GoogleCredentials creds;
        public final String urlOverride;
        public GoogleStorageConfig(String projectId, GoogleCredentials creds, String urlOverride) {
            this.projectId = projectId;
            this.creds = creds;
            this.urlOverride = urlOverride;
        }
    }

    public GoogleStorageAPI(GoogleStorageConfig config) {
        this.config = config;
        this.options = buildOptions();
    }

    public GoogleStorageAPI(GoogleStorageConfig config, ExecutorService executorService) {
        this(config);
        this.executorService = executorService;
        logger.info("{} uses endpoint {}",GoogleStorageAPI.class.getSimpleName(),getOptions().getHost());
    }

    public StorageOptions buildOptions() {
        StorageOptions.Builder builder = StorageOptions.newBuilder()
                .setProjectId(config.projectId)
                .setCredentials(config.creds);

        // Nothing is inserted between "storage" and the override, so the override must carry
        // everything that follows in the host name, including any leading dot.
        if (!StringUtils.nullOrEmpty(config.urlOverride)) {
            // the override is appended to the storage subdomain
            builder.setHost(String.format("%s%s%s", SCHEME, STORAGE_SUBDOMAIN, config.urlOverride));
        }

        return builder.build();
    }

    public StorageOptions getOptions() {
        return options;
    }

    public static String generateGcsUri(String bucketName, String blobName) {
        return "gs://" + bucketName + "/" + blobName;
    }

    private Storage getStorage() {
        return getOptions().getService();
    }

    /**
     * @param prefix    Used as prefix in File storage.list()
     */
    public CompletableFuture<Boolean> someBlob(String bucketName, String prefix, Predicate<Blob> pred) {
        // call() yields a future whose value is itself a future, so thenCompose(identity) flattens
        // it. The scan stops at the first blob that passes the predicate. iterateAll fetches
        // further listing pages only as needed.
        return this.call(()-> {
            Storage storage = getStorage();
            Bucket bucket = storage.get(bucketName);
            Page<Blob> blobs = bucket.list(Storage.BlobListOption.prefix(prefix));
            for (Blob blob : blobs.iterateAll()) {
                if(pred.test(blob)) {
                    return CompletableFuture.completedFuture(true);
                }
            }
            return CompletableFuture.completedFuture(false);
        }, "someBlob").thenCompose(Function.identity());
    }

    public CompletableFuture<Void> forEachBlob(String bucketName, String prefix, Function<Blob, CompletableFuture<Void>> handler) {
        return this.call(()-> {
            Storage storage = getStorage();
            Bucket bucket = storage.get(bucketName);
            Page<Blob> blobs = bucket.list(Storage.BlobListOption.prefix(prefix));
            // The handlers are chained, so each one starts only after the previous handler's
            // future completes. If one completes exceptionally, the remaining handlers are
            // skipped. While the chain is still completed, a handler runs immediately inside this
            // loop.
            CompletableFuture<Void> cf = CompletableFuture.completedFuture(null);
            for (Blob blob : blobs.iterateAll()) {
                cf = cf.thenCompose((unused)->handler.apply(blob));
            }
            return cf;
        }, "forEachBlob").thenCompose(Function.identity());
    }

    /**
     * @param filePrefix    Used as the blob name; avoid weird characters
     */
    public CompletableFuture<BlobInfo> uploadToCloudStorage(Resource multiPageDoc, String bucketName, String filePrefix) {
        return uploadToCloudStorage(multiPageDoc::getInputStream, bucketName, filePrefix, multiPageDoc.length());
    }

    public CompletableFuture<List<BlobInfo>> uploadToCloudStorage(List<Resource> docs, String bucketName, String filePrefix) {
        // Each upload is started as soon as the loop reaches it, and thenCombine appends the
        // results in index order. A list of three documents with prefix "scan" produces blobs
        // scan-0, scan-1 and scan-2. An empty list yields a completed empty list, and any failed
        // upload fails the whole result.
        CompletableFuture<List<BlobInfo>> cf = CompletableFuture.completedFuture(new ArrayList<>());
        for (int i = 0; i < docs.size(); i++) {
            Resource doc = docs.get(i);
            String fileName = filePrefix + "-" + i;
            cf = cf.thenCombine(
                    uploadToCloudStorage(doc::getInputStream, bucketName, fileName, doc.length()), (list,blobInfo)->{ list.add(blobInfo); return list; });
        }
        return cf;
    }

    public CompletableFuture<BlobInfo> uploadToCloudStorage(ByteBuffer bb, String bucketName, String fileName) {
        // The entire backing array is uploaded regardless of the buffer's position and limit. The
        // buffer must therefore be array-backed, and its array must hold exactly the content.
        return uploadToCloudStorage(()->new ByteArrayInputStream(bb.array()), bucketName, fileName, bb.array().length);
    }

    /**
     * The stream supplier is invoked only when an upload is actually needed, so no stream is
     * opened when the upload is skipped.
     */
    private CompletableFuture<BlobInfo> uploadToCloudStorage(Throwing.Specific.Supplier<InputStream, IOException> isSupp, String bucketName, String fileName, long fileSize) {
        return this.call(()->{
            logger.debug("Preparing to upload file {} to Google Cloud Storage", fileName);
            Storage storage = getStorage();
            BlobId blobId = BlobId.of(bucketName, fileName);

            logger.debug("Using project {} in bucket {}", config.projectId , bucketName);
            if (!StringUtils.nullOrEmpty(config.urlOverride)) logger.debug("Using url override {}", config.urlOverride);

            // Check if the file has already been uploaded to Google Cloud Storage, which could occur if this was a repost of a job.
            // If the file has already been uploaded to Google Cloud Storage, the blobInfo can still be created and used for further processing
            BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();
            Blob blob = storage.get(blobId);

            if (blob != null) {
                // Only sizes are compared, so changed content of the same length counts as already
                // uploaded.
                if (blob.getSize() == fileSize) {
                    logger.info("File is already uploaded to Google Cloud Storage. This must be a repost operation.");
                    return blobInfo;
                } else {
                    // We may be in a situation where the same filename exists but the file contents are different in the case where an image
                    // was part of the original upload but it was edited from the client since then. In that case, re-upload it.
                    logger.warn("File seems to already exist on Google Cloud Storage but is of a different size. Must be a deprecated file that was since edited from a client. Will re-upload.");
                }
            }

            try(InputStream is = isSupp.get()) {
                storage.createFrom(blobInfo, is);
            } catch (IOException e) {
                // The IOException is wrapped because Supplier cannot throw checked exceptions.
                // With an executor it surfaces as an exceptional completion of the future; without
                // one it is thrown straight to the caller.
                throw new UncheckedIOException(e);
            }
            logger.debug("Upload successful");

            return blobInfo;
        },"uploadToCloudStorage");
    }

    public CompletableFuture<Boolean> deleteFromCloudStorage(String bucketName, String fileName) {
        return this.call(()->{
            logger.debug("Preparing to delete file {} from Google Cloud Storage", fileName);
            Storage storage = getStorage();
            BlobId blobId = BlobId.of(bucketName, fileName);

            logger.debug("Using project {} in bucket {}", config.projectId , bucketName);
            if (!StringUtils.nullOrEmpty(config.urlOverride)) logger.debug("Using url override {}", config.urlOverride);

            // Storage.delete returns false when the blob does not exist. That value is passed
            // through unchanged rather than raised as an error.
            boolean success = storage.delete(blobId);

            logger.debug("Deletion successful");
            return success;
        },"deleteFromCloudStorage");
    }

    /**
     * @param filePrefix    Matched against {@link Blob#getName()}
     * @return  {filename: true/false}
     */
    public CompletableFuture<Map<String, Boolean>> batchDeleteFromCloudStorage(String bucketName, String filePrefix) {
        // Collects every matching blob name across all pages before deleting anything, and does
        // both within the same call() task.
        return this.call(()->{

            Storage storage = getStorage();
            Bucket bucket = storage.get(bucketName);
            Page<Blob> blobs = bucket.list(Storage.BlobListOption.prefix(filePrefix));
            List<String> fileNames = new ArrayList<>();
            for (Blob blob : blobs.iterateAll()) {
                fileNames.add(blob.getName());
            }

            return batchDeleteFromCloudStorage(bucketName, fileNames);
        },"batchDeleteFromCloudStorage");
    }

    private Map<String, Boolean> batchDeleteFromCloudStorage(String bucketName, List<String> fileNames) {

        // An empty listing returns an empty map without creating or submitting a batch.
        if (fileNames.isEmpty()) {
            return Collections.emptyMap();

        } else {
            logger.debug("Preparing to delete {} files from Google Cloud Storage", fileNames.size());
            logger.debug("Using project {} in bucket {}", config.projectId , bucketName);
            if (!StringUtils.nullOrEmpty(config.urlOverride)) logger.debug("Using url override {}", config.urlOverride);

            Map<String, StorageBatchResult<Boolean>> results = new HashMap<>();

            Storage storage = getStorage();
            StorageBatch batch = storage.batch();
            try {
                for (String fileName : fileNames) {
                    BlobId blobId = BlobId.of(bucketName, fileName);
                    // batch.delete only queues the request. The returned result is filled in only
                    // after submit.
                    results.put(fileName, batch.delete(blobId));
                }
            } finally {
                // submit sits in finally so that requests queued before a failure are still sent.
                batch.submit();
            }

            // Reading each result happens after submit. The resulting map is keyed by blob name,
            // with true or false per deletion.
            return results.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e->e.getValue().get()));
        }
    }

    /**
     * Runs the supplier on the executor when one is set. Otherwise it runs inline, and any
     * exception is then thrown to the caller instead of being held in the future.
     */
    private <T> CompletableFuture<T> call(Supplier<T> supplier, String methodName) {
        if(executorService!=null) {
            logger.trace("Running {} under an executor thread",methodName);
            return CompletableFuture.supplyAsync(supplier, executorService);
        } else {
            logger.trace("Running {} under the calling thread",methodName);
            return CompletableFuture.completedFuture(supplier.get());
        }
    }

}

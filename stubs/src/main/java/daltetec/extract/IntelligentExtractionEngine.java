// Stand-in for the host application that loads this plug-in: an engine that extracts entities from documents.
package daltetec.extract;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.imagetrust.resources.DirResource;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RenditionInfo;

import scanclient.model.index.OCRProfile;
import scanclient.util.Pair;

import daltetec.async.ICompletableFuture;
import daltetec.engines.IntelligentEngine;

public interface IntelligentExtractionEngine extends IntelligentEngine, ExternalOcrEngine {

    ICompletableFuture<IntelligentExtractionResults> extractEntitiesForDocument(
            String taskId, List<Pair<Resource, List<RenditionInfo>>> filePairs, DirResource resultsDir) throws IOException;

    /** As above; opIdRef receives the id of the engine's operation when it starts one. */
    ICompletableFuture<IntelligentExtractionResults> extractEntitiesForDocument(
            String taskId, List<Pair<Resource, List<RenditionInfo>>> filePairs, DirResource resultsDir,
            CompletableFuture<String> opIdRef) throws IOException;

    static Pair<Resource, String> saveDataAsResource(DirResource dir, Object data) throws IOException {
        return IntelligentEngine.saveDataAsResource(dir, data);
    }

    abstract class Builder<E> extends ExternalEngine.Builder<E> {

        protected final OCRProfile profile;
        protected boolean onlySynchronousOCR;

        protected Builder(OCRProfile profile) {
            this.profile = profile;
        }

        /** The engine will only recognise single pages, so it needs no executors. */
        public Builder<E> onlySynchronousOCR() {
            this.onlySynchronousOCR = true;
            return this;
        }
    }
}

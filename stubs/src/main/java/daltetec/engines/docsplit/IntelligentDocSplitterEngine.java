// Stand-in for the host application that loads this plug-in: an engine that splits a document into documents.
package daltetec.engines.docsplit;

import java.io.IOException;
import java.util.List;

import com.imagetrust.resources.DirResource;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RenditionInfo;

import scanclient.model.index.DocSplitProfile;
import scanclient.util.Pair;

import daltetec.async.ICompletableFuture;
import daltetec.engines.IntelligentEngine;
import daltetec.extract.ExternalEngine;

public interface IntelligentDocSplitterEngine extends IntelligentEngine {

    ICompletableFuture<IntelligentDocSplitterResponse> splitDocument(
            String taskId, List<Pair<Resource, List<RenditionInfo>>> filePairs, DirResource resultsDir) throws IOException;

    static Pair<Resource, String> saveDataAsResource(DirResource dir, Object data) throws IOException {
        return IntelligentEngine.saveDataAsResource(dir, data);
    }

    abstract class Builder<E> extends ExternalEngine.Builder<E> {

        protected final DocSplitProfile profile;
        protected final boolean serializeResponse;

        protected Builder(DocSplitProfile profile, boolean serializeResponse) {
            this.profile = profile;
            this.serializeResponse = serializeResponse;
        }
    }
}

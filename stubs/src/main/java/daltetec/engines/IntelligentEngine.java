// Stand-in for the host application that loads this plug-in: an engine that runs long tasks on whole documents.
package daltetec.engines;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.google.gson.GsonBuilder;
import com.imagetrust.resources.DirResource;
import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RenditionInfo;

import scanclient.model.UuidUtil;
import scanclient.util.Pair;

import daltetec.async.ICompletableFuture;
import daltetec.extract.ExternalEngine;
import daltetec.util.resource.FileSystemResource;

public interface IntelligentEngine extends ExternalEngine {

    int getMaxPageCount();

    void cancelTask(String taskId);

    boolean supportsReattach();

    <R> ICompletableFuture<R> reattachToExistingRequest(String taskId, String opId,
                                                        List<Pair<Resource, List<RenditionInfo>>> filePairs,
                                                        DirResource resultsDir) throws IOException, UncheckedIOException;

    /**
     * Writes the data to a new file in the folder, text as it is and any other object as JSON, and
     * returns the file with the uuid that names it.
     */
    static Pair<Resource, String> saveDataAsResource(DirResource dir, Object data) throws IOException {
        String uuid = UuidUtil.generateUuid();
        String text = data instanceof String ? (String) data
                : new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(data);
        File file = new File(dir.getAsFile(), uuid + ".json");
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        return new Pair<>(FileSystemResource.fromLeafFile(file), uuid);
    }
}

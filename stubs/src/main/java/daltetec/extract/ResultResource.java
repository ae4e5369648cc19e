// Stand-in for the host application that loads this plug-in: a result saved as a file, named by its uuid.
package daltetec.extract;

import com.imagetrust.resources.Resource;

public class ResultResource {

    private Resource resource;
    private String resultUuid;

    public ResultResource setResource(Resource resource) {
        this.resource = resource;
        return this;
    }

    public ResultResource setResultUuid(String resultUuid) {
        this.resultUuid = resultUuid;
        return this;
    }

    /** The saved file, or null when the result is held in memory. */
    public Resource getResource() {
        return resource;
    }

    public String getResultUuid() {
        return resultUuid;
    }
}

// Stand-in for the host application that loads this plug-in: a folder resource.
package daltetec.util.resource;

import java.io.File;
import java.net.URI;

import com.imagetrust.resources.DirResource;

public class FileSystemDirResource implements DirResource {

    private final File dir;

    public FileSystemDirResource(File dir) {
        this.dir = dir;
    }

    @Override
    public File getAsFile() {
        return dir;
    }

    @Override
    public URI getURI() {
        return dir.toURI();
    }
}

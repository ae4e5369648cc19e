// Stand-in for the host application that loads this plug-in: a resource backed by a file.
package daltetec.util.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import com.imagetrust.resources.Resource;

import scanclient.util.FileType;

public class FileSystemResource implements Resource {

    private final File file;
    private volatile boolean markedForDeletion;

    private FileSystemResource(File file) {
        this.file = file;
    }

    public static FileSystemResource fromLeafFile(File file) {
        return new FileSystemResource(file);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public File getAsFile() {
        return file;
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public FileType getFileType() {
        return FileType.detect(file);
    }

    @Override
    public void markForDeletion() {
        markedForDeletion = true;
    }

    @Override
    public URI getURI() {
        return file.toURI();
    }
}

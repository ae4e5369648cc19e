// Stand-in for the host application that loads this plug-in: a document or result held by the host.
package com.imagetrust.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import scanclient.util.FileType;

public interface Resource {

    InputStream getInputStream() throws IOException;

    File getAsFile();

    long length();

    FileType getFileType();

    /** Marks the resource as no longer needed by the plug-in; the file itself is left in place. */
    void markForDeletion();

    URI getURI();
}

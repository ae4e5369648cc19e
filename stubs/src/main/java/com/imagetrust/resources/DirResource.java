// Stand-in for the host application that loads this plug-in: a folder that receives result files.
package com.imagetrust.resources;

import java.io.File;
import java.net.URI;

public interface DirResource {

    File getAsFile();

    URI getURI();
}

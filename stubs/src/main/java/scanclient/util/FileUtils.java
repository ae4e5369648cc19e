// Stand-in for the host application that loads this plug-in: file and stream helpers.
package scanclient.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    /** The extension without its dot, or an empty string when the name has none. */
    public static String extractFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String readFromFile(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(InputStream is) throws IOException {
        return is.readAllBytes();
    }

    public static long copyStream(InputStream is, OutputStream os) throws IOException {
        return is.transferTo(os);
    }
}

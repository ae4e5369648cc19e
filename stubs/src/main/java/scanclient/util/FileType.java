// Stand-in for the host application that loads this plug-in: file kinds detected by content.
package scanclient.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

public enum FileType {
    PDF("application/pdf", "%PDF"),
    TIFF("image/tiff", "II*\0", "MM\0*"),
    PNG("image/png", "\u0089PNG"),
    JPEG("image/jpeg", "\u00ff\u00d8\u00ff"),
    GIF("image/gif", "GIF8"),
    BMP("image/bmp", "BM"),
    UNKNOWN("application/octet-stream");

    private final MimeType mimeType;
    private final String[] signatures;

    FileType(String mimeType, String... signatures) {
        this.mimeType = new MimeType(mimeType);
        this.signatures = signatures;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public static boolean isSupportedImage(FileType type) {
        return type == TIFF || type == PNG || type == JPEG || type == GIF || type == BMP;
    }

    /** Detects the type from the file's first bytes. */
    public static FileType detect(File file) {
        byte[] head = new byte[8];
        int n;
        try (InputStream is = new FileInputStream(file)) {
            n = is.readNBytes(head, 0, head.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (FileType type : values()) {
            for (String signature : type.signatures) {
                byte[] sig = new byte[signature.length()];
                for (int i = 0; i < sig.length; i++) {
                    sig[i] = (byte) signature.charAt(i);
                }
                if (n >= sig.length && Arrays.equals(Arrays.copyOf(head, sig.length), sig)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }

    public static class MimeType {
        private final String value;

        MimeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}

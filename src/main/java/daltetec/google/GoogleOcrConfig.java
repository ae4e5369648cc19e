/*
 * Holds the settings for a Google OCR service: the host, the key and an optional connection limit,
 * with fixed limits on upload size and image dimensions. getConfigFromProfile builds instances
 * from a recognition profile and decrypts the stored key first. Equality and hashing compare only
 * host and key, and toString masks the key.
 */
package daltetec.google;

import java.util.Objects;
import java.util.Optional;

import scanclient.model.index.RecognitionProfile;
import scanclient.util.EncryptUtils;

public class GoogleOcrConfig {

    /**
     * 20 * 1024 * 1024 - 1 = 20971519 bytes, one byte below 20 MiB.
     */
    public final static int MAX_FILE_SIZE = 20 * 1024 * 1024 /*MB*/ - 1;
    public final static int MAX_WIDTH = Integer.MAX_VALUE;
    public final static int MAX_HEIGHT = Integer.MAX_VALUE;

    private String host;
    private String key;
    private int maxConnections;

    /**
     * Only this initializer assigns it, so isMinimizeWords returns true.
     */
    private boolean minimizeWords = true;

    private GoogleOcrConfig() {
    }

    public GoogleOcrConfig(String host, String key, int maxConnections) {
        this.host = host;
        this.key = key;
        this.maxConnections = maxConnections;
    }

    public String getHost() {
        return host;
    }

    public String getKey() {
        return key;
    }

    // Values below 1 mean "no limit configured"
    public Optional<Integer> getMaxConnections() {
        // For example, 0 or -5 gives Optional.empty(), and 8 gives Optional.of(8).
        return Optional.ofNullable(maxConnections < 1 ? null : maxConnections);
    }

    public boolean isMinimizeWords() {
        return minimizeWords;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GoogleOcrConfig that = (GoogleOcrConfig) o;

        // maxConnections and minimizeWords are left out, so configs that differ only in their
        // limit count as equal, and hashCode matches that.
        if (!Objects.equals(host, that.host)) return false;
        return Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        int result = Objects.hashCode(host);
        result = 31 * result + Objects.hashCode(key);
        return result;
    }

    @Override
    public String toString() {
        return "GoogleOcrConfig{" +
                "maxConnections=" + maxConnections +
                ", key=" + (key != null ? "'***'" : null) +
                ", host='" + host + '\'' +
                '}';
    }

    static GoogleOcrConfig getConfigFromProfile(RecognitionProfile profile, int maxConnections) {
        String host = profile.getParameter("google_host");
        String key = profile.getParameter("google_key");

        // A null or empty key is passed through without decrypting it. maxConnections comes from
        // the caller, not from the profile.
        return new GoogleOcrConfig(host, (key != null && !key.isEmpty()) ? EncryptUtils.decryptString(key) : key, maxConnections);
    }
}

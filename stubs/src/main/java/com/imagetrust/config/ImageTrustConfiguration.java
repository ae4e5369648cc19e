// Stand-in for the host application that loads this plug-in: the application's settings.
package com.imagetrust.config;

import java.util.Optional;
import java.util.Properties;

public class ImageTrustConfiguration {

    private final Properties properties;

    public ImageTrustConfiguration(Properties properties) {
        this.properties = properties;
    }

    /** The setting as a whole number, empty when it is not set. */
    public Optional<Integer> getInteger(String key) {
        String value = properties.getProperty(key);
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(Integer.valueOf(value.trim()));
    }
}

// Stand-in for the host application that loads this plug-in: the recognition engines and the plug-ins that serve them.
package com.imagetrust.tc.model.object;

import java.util.EnumMap;
import java.util.Map;

public enum RecognitionEngine {
    OCR_GOOGLE, DOCUMENTAI_GOOGLE;

    private static final Map<RecognitionEngine, String> pluginIds = new EnumMap<>(RecognitionEngine.class);

    /** Records that the plug-in with this id serves the engine. */
    public static synchronized void registerPluginFactory(RecognitionEngine engine, String pluginId) {
        pluginIds.put(engine, pluginId);
    }

    /** The id of the plug-in that serves this engine, or null when none registered. */
    public synchronized String getPluginId() {
        return pluginIds.get(this);
    }
}

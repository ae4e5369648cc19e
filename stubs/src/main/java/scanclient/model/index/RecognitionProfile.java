// Stand-in for the host application that loads this plug-in: a named recognition profile with its parameters.
package scanclient.model.index;

import java.util.HashMap;
import java.util.Map;

import com.imagetrust.tc.model.object.RecognitionEngine;

public class RecognitionProfile {

    private String name;
    private RecognitionEngine engine;
    private final Map<String, String> parameters = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RecognitionEngine getEngine() {
        return engine;
    }

    public void setEngine(RecognitionEngine engine) {
        this.engine = engine;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    /** The parameter's value, or null when it is not set. */
    public String getParameter(String key) {
        return parameters.get(key);
    }
}

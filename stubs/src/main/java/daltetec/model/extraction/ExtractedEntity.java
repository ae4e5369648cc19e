// Stand-in for the host application that loads this plug-in: the entity-extraction model.
package daltetec.model.extraction;

import java.util.ArrayList;
import java.util.List;

import daltetec.model.ocr.OcrBlock;

/**
 * A named entity with its label and its values. A multi-value entity (a table column) may hold null
 * values, which keep the row slots of the other columns aligned.
 */
public class ExtractedEntity {

    private final String name;
    private final boolean multivalue;
    private OcrBlock label;
    private final List<EntityValue> values = new ArrayList<>();
    private double confidence;

    public ExtractedEntity(String name, boolean multivalue) {
        this.name = name;
        this.multivalue = multivalue;
    }

    public String getName() {
        return name;
    }

    public boolean isMultivalue() {
        return multivalue;
    }

    public void setLabel(OcrBlock label) {
        this.label = label;
    }

    /** Replaces all values with this one. */
    public void setSingleValue(EntityValue value) {
        values.clear();
        values.add(value);
    }

    public void addMultiValue(EntityValue value) {
        values.add(value);
    }

    public List<EntityValue> getValues() {
        return values;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }
}

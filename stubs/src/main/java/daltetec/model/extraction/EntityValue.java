// Stand-in for the host application that loads this plug-in: the entity-extraction model.
package daltetec.model.extraction;

import java.time.LocalDate;
import java.time.LocalDateTime;

import daltetec.model.ocr.OcrBlock;

/**
 * One value of an entity: the text block it was read from and, where known, its typed form. Dates
 * are kept as ISO strings so that the value saves as JSON.
 */
public class EntityValue {

    private final OcrBlock block;
    private double confidence;
    private Double numberValue;
    private String dateValue;
    private String dateTimeValue;
    private String stringValue;

    public EntityValue(OcrBlock block) {
        this.block = block;
        this.confidence = block == null ? 0 : block.getConfidence();
    }

    public String getText() {
        return block == null ? null : block.getText();
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(double numberValue) {
        this.numberValue = numberValue;
    }

    public LocalDate getDateValue() {
        return dateValue == null ? null : LocalDate.parse(dateValue);
    }

    public void setDateValue(LocalDate date) {
        dateValue = date == null ? null : date.toString();
    }

    public LocalDateTime getDateTimeValue() {
        return dateTimeValue == null ? null : LocalDateTime.parse(dateTimeValue);
    }

    public void setDateTimeValue(LocalDateTime dateTime) {
        dateTimeValue = dateTime == null ? null : dateTime.toString();
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
}

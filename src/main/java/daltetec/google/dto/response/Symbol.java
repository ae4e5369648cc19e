/*
 * Holds one text unit with its properties, outline and confidence; Word concatenates each Symbol's
 * text and averages their confidence.
 */
package daltetec.google.dto.response;

public class Symbol {

    public TextProperty property;

    public BoundingPoly boundingBox;

    public String text;

    public float confidence;

    @Override
    public String toString() {
        return "Symbol{" +
                "property=" + property +
                ", text=" + text +
                ", confidence=" + confidence +
                '}';
    }
}

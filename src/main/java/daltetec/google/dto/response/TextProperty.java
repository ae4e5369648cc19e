/*
 * Groups detected languages and one detected break, and is held in the property field of both Word
 * and Symbol.
 */
package daltetec.google.dto.response;

public class TextProperty {

    public DetectedLanguage[] detectedLanguages;

    public DetectedBreak detectedBreak;

    @Override
    public String toString() {
        return "TextProperty{" +
                "detectedLanguages=" + detectedLanguages +
                ", detectedBreak=" + detectedBreak +
                '}';
    }
}

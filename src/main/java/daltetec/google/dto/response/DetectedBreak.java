/*
 * Wraps a single BreakType value and prints it in toString.
 */
package daltetec.google.dto.response;

public class DetectedBreak {

    public BreakType type;

    @Override
    public String toString() {
        return "DetectedBreak" +
                "{type=" + type +
                '}';
    }
}

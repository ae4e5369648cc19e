// Stand-in for the host application that loads this plug-in: the failure of an extraction.
package daltetec.extract;

public class ExtractionException extends Exception {

    public ExtractionException(String message) {
        super(message);
    }
}

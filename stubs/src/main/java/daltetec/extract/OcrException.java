// Stand-in for the host application that loads this plug-in: the failure of a recognition.
package daltetec.extract;

public class OcrException extends Exception {

    public OcrException(String message) {
        super(message);
    }

    public OcrException(Throwable cause) {
        super(cause);
    }

    public OcrException(String message, Throwable cause) {
        super(message, cause);
    }
}

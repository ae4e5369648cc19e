/*
 * Numeric code and message of a failure reported for one image.
 */
package daltetec.google.dto.response;

/**
 * Error reported for one image of the request.
 */
public class Error {

    public int code;

    public String message;
}

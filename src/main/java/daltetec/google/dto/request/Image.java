/*
 * Carries one image inline, as a text string inside a Request.
 */
package daltetec.google.dto.request;

public class Image {

    /**
     * The image bytes, Base64-encoded.
     */
    public String content;
}

/*
 * Text found for one image, split into pages.
 */
package daltetec.google.dto.response;

public class FullTextAnnotation {

    public Page[] pages;
}

/*
 * Each nested Response holds one image's text annotation and its error; either may be null.
 */
package daltetec.google.dto.response;

/**
 * Answer of an images:annotate call, one entry per requested image.
 */
public class GVisionResponse {

    public Response[] responses;

    public static class Response {

        public FullTextAnnotation fullTextAnnotation;

        public Error error;
    }
}

/*
 * Lists the detection features a request can ask for; document text detection is the only one.
 */
package daltetec.google.dto.request;

public enum FeatureType {
    DOCUMENT_TEXT_DETECTION
}

/*
 * Names one detection feature, by its FeatureType, to run on a request's image.
 */
package daltetec.google.dto.request;

public class Feature {

    public FeatureType type;
}

/*
 * Holds the per-image Request array that makes up the outgoing request body.
 */
package daltetec.google.dto.request;

/**
 * Body of an images:annotate call; one Request per image.
 */
public class GVisionRequest {

    public Request[] requests;
}

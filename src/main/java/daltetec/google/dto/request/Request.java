/*
 * Pairs one Image with the Features to run on it.
 */
package daltetec.google.dto.request;

public class Request {

    public Feature[] features;

    public Image image;
}

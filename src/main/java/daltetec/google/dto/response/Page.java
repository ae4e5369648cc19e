/*
 * One page of detected text: its size, confidence, properties and blocks.
 */
package daltetec.google.dto.response;

public class Page {

    public int width;

    public int height;

    public float confidence;

    public TextProperty property;

    public Block[] blocks;
}

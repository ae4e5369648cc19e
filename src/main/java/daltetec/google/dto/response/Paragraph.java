/*
 * One paragraph of a block: its box and its words.
 */
package daltetec.google.dto.response;

public class Paragraph {

    public BoundingPoly boundingBox;

    public Word[] words;
}

/*
 * One text block of a page: its box, its confidence and its paragraphs.
 */
package daltetec.google.dto.response;

public class Block {

    public BoundingPoly boundingBox;

    public float confidence;

    public Paragraph[] paragraphs;
}

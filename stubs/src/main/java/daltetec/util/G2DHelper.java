// Stand-in for the host application that loads this plug-in: geometry helpers.
package daltetec.util;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Maps shapes from a rotated page image back onto the upright page of the given size, in pixels,
 * and from pixels to page-relative (0..1) coordinates.
 */
public class G2DHelper {

    private final double width;
    private final double height;
    private final double angle;

    /**
     * @param width        the upright page width, in pixels
     * @param height       the upright page height, in pixels
     * @param angleDegrees the rotation that turns the image upright (clockwise on screen when positive)
     */
    public G2DHelper(double width, double height, double angleDegrees) {
        this.width = width;
        this.height = height;
        this.angle = angleDegrees;
    }

    /**
     * Rotates the shape by the angle about the centre of the rotated image and places that centre on
     * the centre of the upright page. After a quarter turn (give or take a skew) the rotated image has
     * the page's width and height swapped.
     */
    public Shape untranslateShape(Shape s) {
        boolean sideways = Math.floorMod(Math.round(angle / 90), 2) == 1;
        double imgWidth = sideways ? height : width;
        double imgHeight = sideways ? width : height;
        AffineTransform at = AffineTransform.getTranslateInstance(width / 2, height / 2);
        at.rotate(Math.toRadians(angle));
        at.translate(-imgWidth / 2, -imgHeight / 2);
        return at.createTransformedShape(s);
    }

    /** Scales pixel coordinates to page-relative ones: x by the width, y by the height. */
    public Shape getRel(Shape s) {
        return AffineTransform.getScaleInstance(1 / width, 1 / height).createTransformedShape(s);
    }
}

// Stand-in for the host application that loads this plug-in: geometry helpers.
package daltetec.util;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public final class G2DUtils {

    private G2DUtils() {
    }

    public static Point2D getCenter(Rectangle2D r) {
        return new Point2D.Double(r.getCenterX(), r.getCenterY());
    }

    /** The angle's signed offset, in degrees, from the nearest axis: 88 gives -2, 181 gives 1. */
    public static double getSkew(double angleDegrees) {
        return angleDegrees - 90 * Math.round(angleDegrees / 90);
    }
}

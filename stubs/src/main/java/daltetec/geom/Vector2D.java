// Stand-in for the host application that loads this plug-in: geometry helpers.
package daltetec.geom;

public class Vector2D {

    private final double x;
    private final double y;

    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** The angle from the x axis, in radians. */
    public double getAngle() {
        return Math.atan2(y, x);
    }

    public double getLength() {
        return Math.hypot(x, y);
    }
}

/*
 * Holds a four-corner polygon as a vertex array and converts it to and from java.awt shapes.
 * getPath traces the corners in order and closes the outline, and getBoundingBox takes that path's
 * integer bounds.
 */
package daltetec.google.dto.response;

import java.awt.Rectangle;
import java.awt.geom.Path2D;

public class BoundingPoly {

    public Vertex[] vertices;

    public Rectangle getBoundingBox() {
        return this.getPath().getBounds();
    }

    public Path2D getPath() {
        Path2D path = new Path2D.Double();
        path.moveTo(vertices[0].x, vertices[0].y);
        // Reads exactly indices 0 to 3, so vertices needs at least four non-null entries; any
        // extra ones are ignored.
        for (int i = 1; i <= 3; ++i) {
            path.lineTo(vertices[i].x, vertices[i].y);
        }
        path.closePath();
        return path;
    }

    public static BoundingPoly fromRectangle(Rectangle r) {
        // Corners run top-left, top-right, bottom-right, bottom-left; for example x=10, y=20,
        // width=5, height=3 gives (10,20), (15,20), (15,23), (10,23).
        return BoundingPoly.of(r.x, r.y,  r.x+r.width, r.y,  r.x+r.width, r.y+r.height, r.x, r.y+r.height);
    }

    public static BoundingPoly of(int x0, int y0,  int x1, int y1,  int x2, int y2, int x3, int y3) {
        BoundingPoly bp = new BoundingPoly();
        bp.vertices = new Vertex[4];
        bp.vertices[0] = new Vertex();
        bp.vertices[0].x = x0;
        bp.vertices[0].y = y0;
        bp.vertices[1] = new Vertex();
        bp.vertices[1].x = x1;
        bp.vertices[1].y = y1;
        bp.vertices[2] = new Vertex();
        bp.vertices[2].x = x2;
        bp.vertices[2].y = y2;
        bp.vertices[3] = new Vertex();
        bp.vertices[3].x = x3;
        bp.vertices[3].y = y3;
        return bp;
    }

    @Override
    public String toString() {
        return "BoundingPoly" +
                "{vertices=" + vertices +
                '}';
    }
}

/*
 * Integer point with directional comparisons against another point.
 */
package daltetec.google.dto.response;

public class Vertex {
    public int x;
    public int y;

    @Override
    public String toString() {
        return "Vertex{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }


    /**
     * The horizontal tests need a gap of more than one unit: with this.x=5, leftOf holds only for
     * v.x of 7 or more. The vertical tests are strict, with no margin.
     */
    public boolean leftOf(final Vertex v){
        return v.x > this.x + 1;
    }


    public boolean rightOf(final Vertex v){
        return v.x < this.x - 1;
    }


    public boolean aboveOf(final Vertex v){
        return v.y > this.y;
    }


    public boolean belowOf(final Vertex v){
        return v.y < this.y;
    }
}

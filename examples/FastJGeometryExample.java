/*
 * Builds a 10 x 10 square with a 2 x 2 hole and wraps it in FastJGeometry with every FastOp
 * enabled. It then asks that wrapper about three points, each wrapped with no FastOps, and prints
 * anyInteract, distance and isInside for each. Last, it measures the square against a second plain
 * polygon with JGeometry.distance alone.
 */
import java.util.EnumSet;

import oracle.spatial.geometry.FastJGeometry;
import oracle.spatial.geometry.FastJGeometry.FastOp;
import oracle.spatial.geometry.JGeometry;

/** A polygon with a hole, preprocessed, asked about a few points; then a general distance. */
public class FastJGeometryExample {
    public static void main(String[] args) throws Exception {
        // A 10 x 10 square with a 2 x 2 hole in its middle.
        JGeometry square = new JGeometry(JGeometry.GTYPE_POLYGON, 0, 0, 0, 0, new int[] { 1, 1003, 1, 11, 2003, 1 },
                new double[] { 0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 4, 4, 6, 4, 6, 6, 4, 6, 4, 4 });
        FastJGeometry fast = new FastJGeometry(square, 0.001, EnumSet.allOf(FastOp.class), false);
        double[][] points = { { 2, 2 }, { 5, 5 }, { 13, 14 } };
        String[] names = { "inside", "in the hole", "outside" };
        for (int i = 0; i < points.length; i++) {
            FastJGeometry pt = new FastJGeometry(new JGeometry(2001, 0, points[i][0], points[i][1], 0, null, null),
                    0.001, EnumSet.noneOf(FastOp.class), true);
            System.out.println(names[i] + " (" + points[i][0] + ", " + points[i][1] + "): anyInteract "
                    + fast.anyInteract(pt, 0.001) + ", distance " + fast.distance(pt)
                    + ", isInside " + pt.isInside(fast, 0.001));
        }
        // This square spans x 13 to 15, so its nearest edge lies 3 from the big square's edge at x
        // = 10, and the printed distance is 3.
        JGeometry other = new JGeometry(JGeometry.GTYPE_POLYGON, 0, 0, 0, 0, new int[] { 1, 1003, 1 },
                new double[] { 13, 0, 15, 0, 15, 2, 13, 2, 13, 0 });
        System.out.println("distance between two plain polygons: " + square.distance(other, 0.001));
    }
}

/*
 * Builds three-dimensional geometries. The element constructor leaves x, y and z as NaN, while the
 * point constructor carries its coordinates with no elements.
 */
package oracle.spatial.geometry;

/** A geometry of three dimensions (gtype 3xxx). */
public class J3D_Geometry extends JGeometry {
    public J3D_Geometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
        super(gtype, srid, Double.NaN, Double.NaN, Double.NaN, elemInfo, ordinates);
    }

    public J3D_Geometry(int gtype, int srid, double x, double y, double z) {
        super(gtype, srid, x, y, z, null, null);
    }
}

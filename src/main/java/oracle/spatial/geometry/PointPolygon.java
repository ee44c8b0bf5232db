package oracle.spatial.geometry;

import java.io.Serializable;

/** Point-in-polygon data of a planar polygon or multipolygon: its rings and their edges. */
final class PointPolygon implements Serializable {
    private final JGeometry.Parts parts;
    private double minEdge = Double.POSITIVE_INFINITY;

    /** @throws IllegalArgumentException for a geometry this data cannot serve */
    PointPolygon(JGeometry g) {
        // && binds first: refused when neither polygon type, or when geodetic.
        if (g.gtype != JGeometry.GTYPE_POLYGON && g.gtype != JGeometry.GTYPE_MULTIPOLYGON || g.isGeodetic())
            throw new IllegalArgumentException("Not a planar polygon or multipolygon");
        try {
            parts = new JGeometry.Parts(g, 1, 1);
        } catch (Exception x) {
            // Arcs and circles refused by Parts arrive as IllegalArgumentException.
            throw new IllegalArgumentException(x);
        }
        // With no edges minEdge stays infinity, so any tol >= 0 is applicable.
        for (double[] e : parts.edges)
            minEdge = Math.min(minEdge, Math.hypot(e[2] - e[0], e[3] - e[1]));
    }

    /** Whether the polygon stays valid at this tolerance: shorter than every edge. */
    boolean applicable(double tol) {
        return tol >= 0 && tol < minEdge;
    }

    /** A point within tol of an edge answers boundary; otherwise whether it lies in the area. */
    boolean anyInteract(double[] pt, double tol, boolean boundary) {
        // Edges come first, so a point near a hole's edge answers boundary, not false.
        for (double[] e : parts.edges)
            if (JGeometry.segDist(pt[0], pt[1], e) <= tol)
                return boundary;
        return parts.inArea(pt[0], pt[1]);
    }
}

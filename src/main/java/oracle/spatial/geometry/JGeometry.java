package oracle.spatial.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A geometry: a type code, an SRID, and either a single point or element triplets over the
 * ordinates. Its predicates measure in x and y; a z ordinate is carried, not measured.
 */
public class JGeometry implements Serializable {
    public static final int GTYPE_POLYGON = 2003;
    public static final int GTYPE_MULTIPOLYGON = 2007;

    /** Type code, dimension * 1000 + type (2001 point, 2002 line, 2003 polygon, 2005-2007 multi). */
    final int gtype;
    final int srid;
    final int dim;
    final double x, y, z;
    /** Triplets (offset counted from 1, element type, interpretation); null for a single point. */
    final int[] elemInfo;
    final double[] ordinates;
    /** dim minimums followed by dim maximums. */
    final double[] mbr;

    public JGeometry(int gtype, int srid, double x, double y, double z, int[] elemInfo, double[] ordinates) {
        this.gtype = gtype;
        this.srid = srid;
        // The thousands digit gives the dimension: 2003 gives 2, 3001 gives 3. dim is the ordinate
        // stride everywhere.
        this.dim = gtype / 1000;
        this.x = x;
        this.y = y;
        // Below three dimensions z is kept as NaN.
        this.z = dim == 3 ? z : Double.NaN;
        this.elemInfo = elemInfo;
        // A single point gets its ordinates from x, y (and z), so mbr and Parts see one vertex.
        // The ordinates argument is then ignored.
        this.ordinates = elemInfo != null ? ordinates : dim == 3 ? new double[] { x, y, z } : new double[] { x, y };
        // With no ordinates each minimum stays +infinity and each maximum -infinity. The square
        // with a hole gives {0, 0, 10, 10}.
        mbr = new double[2 * dim];
        for (int k = 0; k < dim; k++) {
            mbr[k] = Double.POSITIVE_INFINITY;
            mbr[k + dim] = Double.NEGATIVE_INFINITY;
            for (int i = k; i < this.ordinates.length; i += dim) {
                mbr[k] = Math.min(mbr[k], this.ordinates[i]);
                mbr[k + dim] = Math.max(mbr[k + dim], this.ordinates[i]);
            }
        }
    }

    public boolean isPoint() {
        // Only the last two digits count: 2001 and 3001 are points, 2005 is not.
        return gtype % 100 == 1;
    }

    /** The point's dim coordinates; null when this is not a point. */
    public double[] getPoint() {
        // Offsets count from 1, hence the minus one.
        int o = elemInfo == null ? 0 : elemInfo[0] - 1;
        return isPoint() ? Arrays.copyOfRange(ordinates, o, o + dim) : null;
    }

    public int getSRID() {
        return srid;
    }

    /** Coordinate system of an SRID: 4326 and 8307 (WGS 84 longitude/latitude) are geodetic. */
    static final class CoordSysInfo {
        private final boolean geodetic;

        CoordSysInfo(int srid) {
            // Every other SRID, 0 included, is planar.
            geodetic = srid == 4326 || srid == 8307;
        }

        boolean isGeodetic() {
            return geodetic;
        }
    }

    CoordSysInfo getCoordSysInfo() {
        return new CoordSysInfo(srid);
    }

    public boolean isGeodetic() {
        return getCoordSysInfo().isGeodetic();
    }

    /** Receives the elements of a geometry from parseGeometry. */
    interface GeomParser {
        void point(double x, double y);
        void linestring(List<LineStringInfo> list);
        void ring(boolean exterior, List<LineStringInfo> list);
        void circle(double cx, double cy, double r1, double r2, double rotation, double a2);
        void finish();
    }

    abstract static class LineStringInfo {
        abstract boolean isArc();
    }

    /** An element's vertices: first and last are the ordinate indices of its end vertices. */
    static class LineStringInfoOrdinates extends LineStringInfo {
        final boolean arc;
        final int first, last;

        LineStringInfoOrdinates(boolean arc, int first, int last) {
            this.arc = arc;
            this.first = first;
            this.last = last;
        }

        boolean isArc() {
            return arc;
        }
    }

    /** Walks the geometry's elements in order and hands each to p. */
    void parseGeometry(GeomParser p) throws Exception {
        if (elemInfo == null)
            p.point(x, y);
        else for (int i = 0; i < elemInfo.length; i += 3) {
            // An element ends where the next begins, and last indexes its final vertex. In the
            // square with a hole the exterior has off 0 and next offset 11, so last = 10 - 2 = 8.
            // The hole ends at 20 - 2 = 18.
            int off = elemInfo[i] - 1, type = elemInfo[i + 1], interp = elemInfo[i + 2];
            int last = (i + 3 < elemInfo.length ? elemInfo[i + 3] - 1 : ordinates.length) - dim;
            boolean ring = type == 1003 || type == 2003;
            if (type == 1) {
                // For type 1, interp is the number of points.
                for (int k = 0; k < interp; k++)
                    p.point(ordinates[off + k * dim], ordinates[off + k * dim + 1]);
            } else if ((type == 2 || ring) && (interp == 1 || interp == 2)) {
                // Interpretation 2 marks arcs; they are passed on here and refused in Parts.
                List<LineStringInfo> list = Collections.singletonList(new LineStringInfoOrdinates(interp == 2, off, last));
                if (ring)
                    p.ring(type == 1003, list);
                else
                    p.linestring(list);
            } else if (ring && interp == 4) {
                /* Circle through three points, found from the first one. */
                double x1 = ordinates[off], y1 = ordinates[off + 1], ax = ordinates[off + dim] - x1,
                        ay = ordinates[off + dim + 1] - y1, bx = ordinates[off + 2 * dim] - x1,
                        by = ordinates[off + 2 * dim + 1] - y1, a = ax * ax + ay * ay, b = bx * bx + by * by,
                        d = 2 * (ax * by - ay * bx), ux = (by * a - ay * b) / d, uy = (ax * b - bx * a) / d,
                        r = Math.hypot(ux, uy);
                // (ux, uy) is the circumcentre relative to the first point, and r is its distance
                // from that point. The circle goes out with equal radii, no rotation and a full
                // turn.
                p.circle(x1 + ux, y1 + uy, r, r, 0, 2 * Math.PI);
            } else {
                // Any other element, such as interpretation 3 or a compound type, stops the parse
                // here.
                throw new UnsupportedOperationException("element type " + type + ", interpretation " + interp);
            }
        }
        // Called once, after every element.
        p.finish();
    }

    /**
     * A geometry read into planar parts, x and y scaled by sx and sy: its points (as segments of
     * no length) and straight segments {x1, y1, x2, y2}, its ring edges apart, and its polygons,
     * each a list of rings (x, y vertices, the exterior first).
     */
    static final class Parts implements Serializable {
        final List<double[]> segs = new ArrayList<>(), edges = new ArrayList<>();
        final List<List<double[]>> polys = new ArrayList<>();

        Parts(final JGeometry g, final double sx, final double sy) throws Exception {
            g.parseGeometry(new GeomParser() {
                public void point(double x, double y) {
                    // A point becomes a segment of no length, so segDist and segSeg handle it like
                    // any segment.
                    segs.add(new double[] { x * sx, y * sy, x * sx, y * sy });
                }

                double[] read(List<LineStringInfo> list) {
                    LineStringInfoOrdinates l = (LineStringInfoOrdinates) list.get(0);
                    if (l.isArc())
                        throw new UnsupportedOperationException("Arcs are not supported");
                    // Holds (last - first) / dim + 1 vertices, x and y only. The exterior above
                    // gives (8 - 0) / 2 + 1 = 5 vertices, 10 doubles.
                    double[] v = new double[(l.last - l.first) / g.dim * 2 + 2];
                    for (int i = l.first, k = 0; i <= l.last; i += g.dim, k += 2) {
                        v[k] = g.ordinates[i] * sx;
                        v[k + 1] = g.ordinates[i + 1] * sy;
                    }
                    // n vertices give n - 1 segments. Rings repeat their first vertex, so the
                    // closing edge is among them.
                    for (int k = 2; k < v.length; k += 2)
                        segs.add(new double[] { v[k - 2], v[k - 1], v[k], v[k + 1] });
                    return v;
                }

                public void linestring(List<LineStringInfo> list) {
                    read(list);
                }

                public void ring(boolean exterior, List<LineStringInfo> list) {
                    // Segments before n belong to earlier elements; only this ring's go to edges.
                    int n = segs.size();
                    double[] v = read(list);
                    edges.addAll(segs.subList(n, segs.size()));
                    // An exterior ring opens a polygon and later interior rings join it. An
                    // interior ring before any exterior one throws IndexOutOfBoundsException.
                    if (exterior)
                        polys.add(new ArrayList<>());
                    polys.get(polys.size() - 1).add(v);
                }

                public void circle(double cx, double cy, double r1, double r2, double rotation, double a2) {
                    throw new UnsupportedOperationException("Circles are not supported");
                }

                public void finish() { }
            });
        }

        /** In an exterior ring and in none of that polygon's interior rings. */
        boolean inArea(double x, double y) {
            for (List<double[]> p : polys) {
                boolean in = inRing(p.get(0), x, y);
                // Stops at the first hole that holds the point.
                for (int k = 1; in && k < p.size(); k++)
                    in = !inRing(p.get(k), x, y);
                if (in)
                    return true;
            }
            return false;
        }

        /** Whether a vertex of these parts lies in o's area. */
        boolean vertexIn(Parts o) {
            // Both ends are checked; a point's segment has equal ends.
            for (double[] s : segs)
                if (o.inArea(s[0], s[1]) || o.inArea(s[2], s[3]))
                    return true;
            return false;
        }
    }

    /** Crossing-number test of a point against a closed ring of x, y vertices. */
    static boolean inRing(double[] v, double x, double y) {
        boolean in = false;
        // A ray to +x. The half-open test (v > y) counts a vertex on the ray once and skips
        // horizontal edges, so the division never meets zero. A point exactly on an edge may fall
        // either side.
        for (int k = 2; k < v.length; k += 2)
            if ((v[k - 1] > y) != (v[k + 1] > y)
                    && x < v[k - 2] + (y - v[k - 1]) * (v[k] - v[k - 2]) / (v[k + 1] - v[k - 1]))
                in = !in;
        return in;
    }

    /** Distance from a point to a segment {x1, y1, x2, y2}. */
    static double segDist(double px, double py, double[] s) {
        double dx = s[2] - s[0], dy = s[3] - s[1], l = dx * dx + dy * dy;
        // t is clamped to the segment, and a segment of no length gives t = 0, its end. For point
        // (8, 2) and (0, 0)-(10, 10): t = 0.5, foot (5, 5), distance 6 / sqrt(2).
        double t = l == 0 ? 0 : Math.max(0, Math.min(1, ((px - s[0]) * dx + (py - s[1]) * dy) / l));
        return Math.hypot(px - s[0] - t * dx, py - s[1] - t * dy);
    }

    private static double side(double[] s, double px, double py) {
        // Sign of the cross product: 1 left of s, -1 right, 0 on its line.
        return Math.signum((s[2] - s[0]) * (py - s[1]) - (s[3] - s[1]) * (px - s[0]));
    }

    /** Distance of two segments: 0 when they cross, else the least from an end to the other. */
    private static double segSeg(double[] a, double[] b) {
        // Only a proper crossing is caught here. Touching or collinear overlap leaves an end on
        // the other segment, so the end distances below give 0.
        if (side(a, b[0], b[1]) * side(a, b[2], b[3]) < 0 && side(b, a[0], a[1]) * side(b, a[2], a[3]) < 0)
            return 0;
        return Math.min(Math.min(segDist(a[0], a[1], b), segDist(a[2], a[3], b)),
                Math.min(segDist(b[0], b[1], a), segDist(b[2], b[3], a)));
    }

    /**
     * Reads both geometries into parts; geodetic ones (degrees) are projected to metres,
     * equirectangular about the mean latitude of their MBRs.
     */
    private static Parts[] parts(JGeometry a, JGeometry b, boolean geodetic) throws Exception {
        if (a.srid != b.srid)
            throw new Exception("13365 SRID mismatch");
        double sx = 1, sy = 1;
        if (geodetic) {
            // Metres per degree of latitude on a 6371 km sphere, about 111195. sx shrinks this by
            // the cosine of the mean of the four y bounds; mbr[1] and mbr[1 + dim] are min and max
            // y.
            sy = 6371000 * Math.PI / 180;
            sx = sy * Math.cos(Math.toRadians((a.mbr[1] + a.mbr[1 + a.dim] + b.mbr[1] + b.mbr[1 + b.dim]) / 4));
        }
        return new Parts[] { new Parts(a, sx, sy), new Parts(b, sx, sy) };
    }

    private double partsDistance(JGeometry b, boolean geodetic) throws Exception {
        Parts[] p = parts(this, b, geodetic);
        // Containment comes first: a geometry wholly inside the other has no crossing segments but
        // must give 0. Then all segment pairs are tried, n * m. With no segments on a side the
        // result is infinity.
        if (p[0].vertexIn(p[1]) || p[1].vertexIn(p[0]))
            return 0;
        double d = Double.POSITIVE_INFINITY;
        for (double[] s : p[0].segs)
            for (double[] t : p[1].segs)
                d = Math.min(d, segSeg(s, t));
        return d;
    }

    boolean anyInteractVia3D(JGeometry b, double tol, String geodetic) throws Exception {
        // Any string other than "TRUE" means planar.
        return partsDistance(b, "TRUE".equals(geodetic)) <= tol;
    }

    double distanceVia3D(JGeometry b, double tol) throws Exception {
        // tol is not used. Both SRIDs are equal once parts succeeds, so this geometry's setting
        // serves both.
        return partsDistance(b, isGeodetic());
    }

    boolean isInsideVia3D(JGeometry container, double tol, boolean geodetic) throws Exception {
        Parts[] p = parts(this, container, geodetic);
        // A container without polygons holds nothing. A container vertex inside this area means a
        // hole or dent of the container reaches into it.
        if (p[1].polys.isEmpty() || p[1].vertexIn(p[0]))
            return false;
        for (double[] s : p[0].segs) {
            // Every end must be in the container's area, and every segment farther than tol from
            // its ring edges, hole edges included.
            if (!p[1].inArea(s[0], s[1]) || !p[1].inArea(s[2], s[3]))
                return false;
            for (double[] e : p[1].edges)
                if (segSeg(s, e) <= tol)
                    return false;
        }
        return true;
    }

    public boolean anyInteract(JGeometry b, double tol) throws Exception {
        return anyInteractVia3D(b, tol, isGeodetic() ? "TRUE" : "FALSE");
    }

    /** Hand-off from a point: the own route when the geodetic setting agrees, else the general one. */
    public boolean anyInteract(JGeometry b, double tol, boolean geodetic) throws Exception {
        return geodetic == isGeodetic() ? anyInteract(b, tol) : anyInteractVia3D(b, tol, geodetic ? "TRUE" : "FALSE");
    }

    public double distance(JGeometry b, double tol) throws Exception {
        return distanceVia3D(b, tol);
    }

    public boolean isInside(JGeometry container, double tol) throws Exception {
        return isInsideVia3D(container, tol, isGeodetic());
    }
}

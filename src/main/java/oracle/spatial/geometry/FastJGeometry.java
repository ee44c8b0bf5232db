package oracle.spatial.geometry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import oracle.spatial.util.RTree;
import oracle.spatial.util.RTreeJoinRes;

/**
 * Extra functionality added on top of JGeometry to speed up
 * some predicates (under certain conditions).
 */
public final class FastJGeometry extends JGeometry {
    private static final boolean DEBUG = false;

    /**
     * A predicate used to find:
     *  - intesection of a pair of geometries
     *  - distance between a pair of geometries
     *  - inside/containment of a pair of geometries (currently treating only point-polygons,
     *      ie. a pair of geometries where one is a 2D polygon and the other is a 2D point.)
     */
    public enum FastOp {
        ANYINTERACT,
        DISTANCE,
        ISINSIDE
    }

    /**
     * Indicates whether we should use preprocessing to speed some predicates.
     */
    public enum PPStatus {
        AUTO,       // Deterimine process to get fastest query processing
        NEVER,      // Don't do any preprocessing
        PREPROCESS  // Must have preprocessed for this operation
    }

    /** The current preprocessing status of operatins */
    private EnumMap<FastOp, PPStatus> opStatus = new EnumMap<FastOp, PPStatus>(FastOp.class);
    /** Tolerance that was used during preprocessing. */
    private final double tol;
    /** The set of operations that were preprocessed. */
    private final EnumSet<FastOp> opsSet;

    /** Point-in-polygon data; null if not computed or not possible for this geometry. */
    private PointPolygon ppInfo = null;

    /** Distance preprocessing data; not serialized. */
    private transient FastDistanceInfo dInfo = null;

    /**
     * Construct a FastJGeometry object. Some preprocessing of this object is done during construction.
     *
     * @param g Simple object to process.
     * @param tol Tolerance used for the preprocessing.
     * @param prec The operations/predicates that want this to be preprocessed during creation
     * @param predictiveInfo Whether the operations not in prec start as AUTO (true) or NEVER (false).
     * @throws Exception
     */
    public FastJGeometry(JGeometry g, double tol, EnumSet<FastOp> prec, boolean predictiveInfo) throws Exception {
        super(g.gtype, g.srid, g.x, g.y, g.z, g.elemInfo, g.ordinates);
        this.tol = tol;
        this.opsSet = prec;

        /* Set the status of our operations to what the caller asked for. */
        for (FastOp op : FastOp.values())
            opStatus.put(op, predictiveInfo ? PPStatus.AUTO : PPStatus.NEVER);

        /* Determine what is nedded for the operations that we are preprocessing. */
        boolean needsDistance = false, needsPointPolygon = false;
        // Requested operations override the default status set above. Every one of them needs
        // point-in-polygon data, and DISTANCE also needs the segment tree.
        for (FastOp op : prec) {
            opStatus.put(op, PPStatus.PREPROCESS);
            switch (op) {
                case ANYINTERACT:
                    needsPointPolygon = true;
                    break;
                case DISTANCE:
                    needsPointPolygon = true;
                    needsDistance = true;
                    break;
                case ISINSIDE:
                    needsPointPolygon = true;
                    break;
                default:
                    throw new IllegalStateException("Internal error (FastOp value)");
            }
        }

        // Point-in-polygon data is built only for polygon and multipolygon types, whatever
        // operations were requested.
        if (gtype != JGeometry.GTYPE_POLYGON && gtype != JGeometry.GTYPE_MULTIPOLYGON)
            needsPointPolygon = false;

        /* Preprocece for pont-in-polygon if required. */
        if (needsPointPolygon && (ppInfo == null || !ppInfo.applicable(this.tol))) {
            // If PointPolygon rejects this geometry, ppInfo stays null and the predicates fall
            // back to the 3D routines.
            try {
                ppInfo = new PointPolygon(this);
            } catch (IllegalArgumentException e) {
                ppInfo = null;
            }
        }

        /* Preprocess for distance if required. */
        if (needsDistance) {
            distancePreprocess(this.tol);
        }
    }

    FastJGeometry(JGeometry g, double tol) throws Exception{
        this(g, tol, EnumSet.noneOf(FastOp.class), true);
    }

    /**
     * Return the preproessing status of the given operation.
     */
    public PPStatus getPPStatus(FastOp op) {
        return opStatus.get(op);
    }

    /**
     * A point tested against a non-point FastJGeometry hands the call to the other side, so that
     * side's point-in-polygon data can serve the test.
     */
    public boolean anyInteract(JGeometry b, double tol) throws Exception {
        if (opStatus.get(FastOp.ANYINTERACT) != PPStatus.NEVER) {
            if (b instanceof FastJGeometry && isPoint() && !b.isPoint())
                return b.anyInteract(this, tol, isGeodetic());
        }

        // The point-in-polygon shortcut is used only when its data exists and fits the query
        // tolerance. Otherwise the general 3D test runs.
        if ((b.isPoint() && (gtype == JGeometry.GTYPE_POLYGON || gtype == JGeometry.GTYPE_MULTIPOLYGON))
                && ppInfo != null && ppInfo.applicable(tol)) {
            return ppInfo.anyInteract(b.getPoint(), tol, true);
        } else {
            return anyInteractVia3D(b, tol, isGeodetic() ? "TRUE" : "FALSE");
        }
    }

    /**
     * This side's distance data is tried first, then b's. The 3D routine is used only when neither
     * applies.
     */
    @Override
    public double distance(JGeometry b, double tol) throws Exception {
        /* Use the distance preprocessing of whichever side has it. */
        if (opStatus.get(FastOp.DISTANCE) != PPStatus.NEVER && dInfo != null && dInfo.applicable(b, tol))
            return fastDistance(b, tol);
        else if (b instanceof FastJGeometry && ((FastJGeometry) b).dInfo != null
                && ((FastJGeometry) b).dInfo.applicable(this, tol))
            return ((FastJGeometry) b).fastDistance(this, tol);
        else
            return distanceVia3D(b, tol);
    }

    /**
     * Uses the tolerance given at construction, which is the one the preprocessed data was built
     * for.
     */
    public double distance(JGeometry b) throws Exception {
        return distance(b, tol);
    }
    
    /**
     * This static variant reads the container's status and data rather than this object's. It
     * falls back to the shape's own 3D test.
     */
    static boolean isInside(JGeometry shape, FastJGeometry container, double prec, boolean geodetic) throws Exception {
        /* Use the container's point-in-polygon data for a 2D point in a 2D polygon. */
        if (container.opStatus.get(FastOp.ISINSIDE) != PPStatus.NEVER
                && shape.dim == 2 && container.dim == 2 && shape.isPoint() && 
                (container.gtype == JGeometry.GTYPE_POLYGON || container.gtype == JGeometry.GTYPE_MULTIPOLYGON)
                && container.ppInfo != null)
            return container.ppInfo.anyInteract(shape.getPoint(), prec, false);
        else
            return shape.isInsideVia3D(container, prec, geodetic);
    }

    @Override
    public boolean isInside(JGeometry container, double prec) throws Exception {
        /* Use the container's point-in-polygon data for a 2D point in a 2D polygon. */
        if (opStatus.get(FastOp.ISINSIDE) != PPStatus.NEVER && container instanceof FastJGeometry
                && dim == 2 && container.dim == 2 && isPoint() && 
                (container.gtype == JGeometry.GTYPE_POLYGON || container.gtype == JGeometry.GTYPE_MULTIPOLYGON)
                && ((FastJGeometry) container).ppInfo != null)
            return ((FastJGeometry) container).ppInfo.anyInteract(getPoint(), prec, false);
        else
            return isInsideVia3D(container, prec, isGeodetic());
    }

    private void distancePreprocess(double tol) throws UnsupportedOperationException, Exception {
        // The segment tree is rebuilt only when none exists or the stored tolerance is larger than
        // the one requested, so a tree built at a finer tolerance is reused for coarser queries.
        // Geodetic geometries return without building one, which leaves dInfo null, so distance()
        // takes the general 3D path.
        if (dInfo == null || dInfo.tol > tol) {
            if (getCoordSysInfo().isGeodetic()) {
                return;
            }

            dInfo = new FastDistanceInfo(tol);

            /* Add all constructed line segments to the packed r-tree. */
            final ArrayList<Object> linesList = new ArrayList<Object>(ordinates.length);
            try {
                parseGeometry(new JGeometry.GeomParser() {
                    public void finish() { }
                    public void point(double x, double y) {
                        throw new UnsupportedOperationException("13052: Not a polygon or multipolygon");
                    }

                    public void circle(double cx, double cy, double r1, double r2, double rotation, double a2) {
                        throw new UnsupportedOperationException("13052: Circles not supported");
                    }

                    public void ring(boolean exterior, List<LineStringInfo> list) {
                        linestring(list);
                    }

                    public void linestring(List<LineStringInfo> list) {
                        for (LineStringInfo info : list) {
                            if (info.isArc() || !(info instanceof LineStringInfoOrdinates))
                                throw new UnsupportedOperationException("Can only handle linear linestrings)");
                            LineStringInfoOrdinates lsi = (LineStringInfoOrdinates) info;

                            // Each step pairs a vertex with the next one, moving by dim ordinates.
                            // For example, with dim 2, first 0 and last 4, this gives segments
                            // (0,2) and (2,4). Only x and y are read, and z is set to 0.
                            for (int prev = lsi.first, 
                                    curr = lsi.first+dim; 
                                     curr <= lsi.last; 
                                     prev = curr, curr += dim) {
                                double[] line = { ordinates[prev], ordinates[prev+1], 0,
                                                  ordinates[curr], ordinates[curr+1], 0 };
                                J3D_Geometry geom = new J3D_Geometry(3002, srid,
                                        new int[] {1,2,1}, line);
                                linesList.add(geom);
                            }
                        }
                    }
                });
            } catch (RuntimeException x) {
                throw x;
            } catch (Exception x) {
                throw new UnsupportedOperationException(x);
            }

            Object[] lines = new Object[linesList.size()];
            double[][][] mbrs = new double[linesList.size()][][];

            for (int i = 0; i < linesList.size(); i++) {
                lines[i] = linesList.get(i);
                double[] line = ((JGeometry) lines[i]).ordinates;
                
                // Each segment's 2D bounding box is stored as {min,max} per axis. For example,
                // (3,5)-(1,2) gives x [1,3] and y [2,5].
                mbrs[i] = new double[][]{ { Math.min(line[0], line[3]), Math.max(line[0], line[3]) }, 
                                          { Math.min(line[1], line[4]), Math.max(line[1], line[4]) } };
            }
            dInfo.rtree.packTree(mbrs, lines);
        }
    }

    /** Collection of extra state for a very particular type of distance(). */
    private class FastDistanceInfo {
        /** Assummed tolerance of queries and use during preprocessing. */
        double tol;
        RTree rtree;

        FastDistanceInfo(double tol) {
            this.tol = tol;
            // The tree is 2D with branch factor 8, matching the query tree built in fastDistance.
            rtree = new RTree(2/* dim */, 8/* branchfactor */, 2);
        }

        /* Tolerance checking for FastDistanceInfo */
        private boolean applicable(JGeometry g, double tol) {
            if (g.isPoint() == false)
                return false;

            if ((gtype == JGeometry.GTYPE_POLYGON || gtype == JGeometry.GTYPE_MULTIPOLYGON)
                    && (ppInfo == null || !ppInfo.applicable(tol))) {
                /* Without point-in-polygon data, the point must lie outside the MBR range on both axes. */
                double[] coords = g.getPoint();
                double px = coords[0], py = coords[1];
                // The MBR array holds all the minimums and then all the maximums, so mbr[dim] is
                // max x and mbr[1+dim] is max y. A point within tol of the x range or of the y
                // range is rejected. It is accepted only when it clears both ranges.
                if (px + this.tol >= mbr[0] && px - this.tol <= mbr[dim])
                    return false;
                if (py + this.tol >= mbr[1] && py - this.tol <= mbr[1+dim])
                    return false;
            }

            // Queries must use at least the preprocessing tolerance, and both sides must have the
            // same geodetic setting.
            return g.isGeodetic() == isGeodetic() && tol >= this.tol;
        }
    }

    private double fastDistance(JGeometry b, double tol) throws Exception {
        assert dInfo.applicable(b, tol);

        if (srid != b.srid)
            throw new Exception("13365 SRID mismatch");
        double[] coord = b.getPoint(); // distance must fail if it isn't a point.

        /* If a point in a polygon, then 0 distance! */
        if ((gtype == JGeometry.GTYPE_POLYGON || gtype == JGeometry.GTYPE_MULTIPOLYGON) && ppInfo != null
                && ppInfo.applicable(tol) && ppInfo.anyInteract(coord, tol, true))
            return 0;

        // A point's MBR is degenerate, with min equal to max on each axis.
        double[][] mbr = new double[][]{ { coord[0], coord[0] }, { coord[1], coord[1] } };
        if (isGeodetic()) {
            throw new UnsupportedOperationException();
        } else {
            // The query point goes into a one-entry tree so the nearest-neighbour join can run
            // against the segment tree. The first result holds the smallest distance.
            RTree lineTree = new RTree(2/* dim */, 8/* branchfactor */, 2);
            lineTree.addEntry(mbr, new J3D_Geometry(3001, b.getSRID(), coord[0], coord[1], 0));
            ArrayList<RTreeJoinRes> dists = new ArrayList<RTreeJoinRes>(1);
            dInfo.rtree.nnSearch(lineTree, true/* use MBRs */, false, dists, false);
            return dists.get(0).joinValue;
        }
    }
}

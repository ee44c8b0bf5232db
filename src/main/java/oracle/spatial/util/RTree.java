package oracle.spatial.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

/**
 * An R-tree, packed bottom-up, of entries that are an MBR ({min, max} per axis) and an object.
 */
public class RTree {
    private final int dim, branchFactor, minFill;
    private final List<Node> entries = new ArrayList<>();
    private Node root;

    /** An entry (kids null) or a node over its kids. */
    private final class Node {
        final double[][] mbr;
        final Object obj;
        final List<Node> kids;

        Node(double[][] mbr, Object obj, List<Node> kids) {
            this.mbr = mbr;
            this.obj = obj;
            this.kids = kids;
        }

        Node(List<Node> kids) {
            // Union of the kids' boxes. An empty list leaves +infinity, -infinity per axis.
            this(new double[dim][], null, kids);
            for (int k = 0; k < dim; k++) {
                mbr[k] = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
                for (Node n : kids) {
                    mbr[k][0] = Math.min(mbr[k][0], n.mbr[k][0]);
                    mbr[k][1] = Math.max(mbr[k][1], n.mbr[k][1]);
                }
            }
        }
    }

    public RTree(int dim, int branchFactor, int minFill) {
        this.dim = dim;
        this.branchFactor = branchFactor;
        this.minFill = minFill;
    }

    /** Builds the tree from these entries. */
    public void packTree(double[][][] mbrs, Object[] objs) {
        // Replaces every entry; mbrs and objs pair by index.
        entries.clear();
        for (int i = 0; i < mbrs.length; i++)
            entries.add(new Node(mbrs[i], objs[i], null));
        pack();
    }

    /** Adds one entry and packs the tree again. */
    public void addEntry(double[][] mbr, Object obj) {
        entries.add(new Node(mbr, obj, null));
        // Each add repacks all entries.
        pack();
    }

    /** Sorts each level by centre and groups it into nodes of minFill to branchFactor, up to one root. */
    private void pack() {
        // A single entry becomes the root itself, kids null. No entries leave root null.
        List<Node> level = new ArrayList<>(entries);
        while (level.size() > 1) {
            level.sort((p, q) -> {
                for (int k = 0; k < dim; k++) {
                    // Min plus max is twice the centre; ties go to the next axis.
                    int c = Double.compare(p.mbr[k][0] + p.mbr[k][1], q.mbr[k][0] + q.mbr[k][1]);
                    if (c != 0)
                        return c;
                }
                return 0;
            });
            List<Node> up = new ArrayList<>();
            for (int i = 0, n = level.size(), end; i < n; i = end) {
                end = Math.min(i + branchFactor, n);
                // The last group is shortened so the remainder holds minFill. With 10 entries,
                // branchFactor 4 and minFill 3, the groups hold 4, 3, 3.
                if (n - end > 0 && n - end < minFill)
                    end = n - minFill;
                up.add(new Node(new ArrayList<>(level.subList(i, end))));
            }
            level = up;
        }
        root = level.isEmpty() ? null : level.get(0);
    }

    private double mbrDist(double[][] a, double[][] b) {
        double s = 0;
        for (int k = 0; k < dim; k++) {
            // Gap per axis, 0 where the ranges overlap. [0, 1] and [3, 4] in x, overlapping in y,
            // give 2.
            double d = Math.max(0, Math.max(a[k][0] - b[k][1], b[k][0] - a[k][1]));
            s += d * d;
        }
        return Math.sqrt(s);
    }

    private void nearest(Node n, final Node q, boolean useMbrs, boolean skipSame, RTreeJoinRes best) throws Exception {
        // Box distance never exceeds the distance of what a box holds, so a farther subtree cannot
        // improve best.
        if (useMbrs && mbrDist(n.mbr, q.mbr) > best.joinValue)
            return;
        // distance throws on differing SRIDs, which ends the whole search.
        if (n.kids == null) {
            /* Exact: of the geometries when both are JGeometry, else of the MBRs. */
            if (!(skipSame && n.obj == q.obj))
                best.joinValue = Math.min(best.joinValue, n.obj instanceof JGeometry && q.obj instanceof JGeometry
                        ? ((JGeometry) n.obj).distance((JGeometry) q.obj, 0) : mbrDist(n.mbr, q.mbr));
            return;
        }
        List<Node> kids = new ArrayList<>(n.kids);
        if (useMbrs)
            kids.sort(Comparator.comparingDouble(k -> mbrDist(k.mbr, q.mbr)));
        for (Node k : kids)
            nearest(k, q, useMbrs, skipSame, best);
    }

    /**
     * Nearest-neighbour join: for each entry of query, the nearest entry of this tree. With useMbrs
     * subtrees farther than the best so far are skipped; skipSame leaves out pairs of the same
     * object; allPairs adds one result per query entry, nearest first, else only the nearest.
     */
    public void nnSearch(RTree query, boolean useMbrs, boolean skipSame, ArrayList<RTreeJoinRes> res,
            boolean allPairs) throws Exception {
        List<RTreeJoinRes> found = new ArrayList<>();
        for (Node q : query.entries) {
            RTreeJoinRes best = new RTreeJoinRes();
            best.joinValue = Double.POSITIVE_INFINITY;
            if (root != null)
                nearest(root, q, useMbrs, skipSame, best);
            // A query entry with no candidate adds no result. This happens in an empty tree or
            // when every candidate is skipped.
            if (best.joinValue < Double.POSITIVE_INFINITY)
                found.add(best);
        }
        found.sort(Comparator.comparingDouble(r -> r.joinValue));
        // Results carry only the distance. Without allPairs only the smallest over all query
        // entries is kept. res is appended to, not cleared.
        res.addAll(allPairs || found.isEmpty() ? found : found.subList(0, 1));
    }
}

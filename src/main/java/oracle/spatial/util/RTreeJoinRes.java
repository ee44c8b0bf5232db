package oracle.spatial.util;

/** One result of an R-tree join. */
public class RTreeJoinRes {
    /** The distance of the pair. */
    public double joinValue;
}

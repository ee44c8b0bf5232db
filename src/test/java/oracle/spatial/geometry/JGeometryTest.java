/*
 * Test fixtures shared with FastJGeometryTest, plus tests of the general routines' rules. These
 * cover crossing lines, holes, the isInside tolerance margin, geodetic metres, and refusals of
 * mismatched SRIDs and arcs.
 */
package oracle.spatial.geometry;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of the general routines. */
public class JGeometryTest {
    /**
     * x, y and z are passed as 0 because elemInfo is non-null, so the ordinates alone define the
     * shape and its MBR.
     */
    static JGeometry geom(int gtype, int srid, int[] elemInfo, double... ordinates) {
        return new JGeometry(gtype, srid, 0, 0, 0, elemInfo, ordinates);
    }

    static JGeometry point(double x, double y) {
        // SRID 0 is not geodetic, and no elements makes the ordinates {x, y}.
        return new JGeometry(2001, 0, x, y, 0, null, null);
    }

    /** A 10 x 10 square with a hole from 4 to 6. */
    static JGeometry squareWithHole() {
        return geom(JGeometry.GTYPE_POLYGON, 0, new int[] { 1, 1003, 1, 11, 2003, 1 },
                0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 4, 4, 6, 4, 6, 6, 4, 6, 4, 4);
    }

    @Test
    public void crossingLinesAreAtDistanceZero() throws Exception {
        JGeometry a = geom(2002, 0, new int[] { 1, 2, 1 }, 0, 0, 10, 10);
        // The lines cross at (5, 5): each has the other's ends on opposite sides, so segSeg gives
        // 0.
        assertEquals(0, a.distance(geom(2002, 0, new int[] { 1, 2, 1 }, 0, 10, 10, 0), 0), 0);
    }

    @Test
    public void pointInHoleIsApart() throws Exception {
        // The point is in the hole, 0.5 above the hole's edge at y = 4. Tolerance 0.1 is below
        // that gap, so the point and square do not interact.
        JGeometry p = point(5, 4.5);
        assertFalse(squareWithHole().anyInteract(p, 0.1));
        assertEquals(0.5, squareWithHole().distance(p, 0), 1e-12);
    }

    @Test
    public void polygonInsideOnlyAwayFromHoleAndBoundary() throws Exception {
        // The 3..7 square contains the hole's vertex (4, 4), so the container has a vertex in its
        // area and the test fails early.
        assertFalse(geom(JGeometry.GTYPE_POLYGON, 0, new int[] { 1, 1003, 1 }, 3, 3, 7, 3, 7, 7, 3, 7, 3, 3).isInside(squareWithHole(), 0));
        JGeometry small = geom(JGeometry.GTYPE_POLYGON, 0, new int[] { 1, 1003, 1 }, 1, 1, 2, 1, 2, 2, 1, 2, 1, 1);
        // The small square sits 1 from the exterior edges at x = 0 and y = 0. It passes at
        // tolerance 0.5 but fails at 1, since segSeg distance 1 ≤ 1.
        assertTrue(small.isInside(squareWithHole(), 0.5));
        assertFalse(small.isInside(squareWithHole(), 1));
    }

    @Test
    public void geodeticDistanceIsInMetres() throws Exception {
        JGeometry a = new JGeometry(2001, 8307, 10, 45, 0, null, null);
        // One degree of latitude scales by sy = 6371000·π/180 ≈ 111195 m; x is unchanged, so sx
        // adds nothing.
        assertEquals(111195, a.distance(new JGeometry(2001, 8307, 10, 46, 0, null, null), 0), 1);
    }

    @Test
    public void refusesSridMismatchAndArcs() throws Exception {
        try {
            // SRIDs 0 and 4326 differ, so parts throws "13365 SRID mismatch" before reading either
            // geometry.
            point(0, 0).distance(new JGeometry(2001, 4326, 0, 0, 0, null, null), 0);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("13365"));
        }
        try {
            // Interpretation 2 marks the line as an arc, which Parts.read refuses.
            geom(2002, 0, new int[] { 1, 2, 2 }, 0, 0, 1, 1, 2, 0).distance(point(5, 5), 0);
            fail();
        } catch (UnsupportedOperationException e) {
            // arcs are refused
        }
    }
}

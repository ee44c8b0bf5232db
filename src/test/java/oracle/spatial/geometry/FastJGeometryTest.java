/*
 * Tests FastJGeometry's preprocessing status, its Java serialization, and its anyInteract,
 * distance and isInside answers. Those answers are compared with fixed expectations and with the
 * general JGeometry routines. Fixtures come from JGeometryTest: squareWithHole, point and geom.
 */
package oracle.spatial.geometry;

import static oracle.spatial.geometry.FastJGeometry.FastOp.*;
import static oracle.spatial.geometry.JGeometryTest.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.EnumSet;

import org.junit.Test;

import oracle.spatial.geometry.FastJGeometry.FastOp;
import oracle.spatial.geometry.FastJGeometry.PPStatus;

/** One test per operation, through FastJGeometry as a caller uses it. */
public class FastJGeometryTest {
    private static final EnumSet<FastOp> NONE = EnumSet.noneOf(FastOp.class);

    @Test
    public void preprocessStatusAndSerialization() throws Exception {
        // Only ANYINTERACT and DISTANCE are requested here, so ISINSIDE is expected to report
        // NEVER. Built with the last flag true, the unrequested op reports AUTO instead.
        FastJGeometry f = new FastJGeometry(squareWithHole(), 0.01, EnumSet.of(ANYINTERACT, DISTANCE), false);
        assertEquals(PPStatus.PREPROCESS, f.getPPStatus(ANYINTERACT));
        assertEquals(PPStatus.PREPROCESS, f.getPPStatus(DISTANCE));
        assertEquals(PPStatus.NEVER, f.getPPStatus(ISINSIDE));
        assertEquals(PPStatus.AUTO, new FastJGeometry(squareWithHole(), 0.01, EnumSet.of(DISTANCE), true).getPPStatus(ISINSIDE));
        try {
            // A single point with DISTANCE requested is expected to be refused with a message
            // carrying 13052.
            new FastJGeometry(point(1, 1), 0.01, EnumSet.of(DISTANCE), false);
            fail();
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage().contains("13052"));
        }

        // This round-trips the preprocessed wrapper through Java serialization to compare its
        // answers with the original's.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(f);
        out.close();
        FastJGeometry r = (FastJGeometry) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The point lies 0.005 right of the square's edge at x = 10, within the tolerance of 0.01.
        JGeometry near = point(10.005, 5);
        assertTrue(r.anyInteract(near, 0.01));
        // The preprocessed path answers 0 within tol of the boundary; the restored one measures.
        assertEquals(0, f.distance(near), 0);
        assertEquals(0.005, r.distance(near), 1e-9);
    }

    @Test
    public void anyInteractMatchesGeneralRoutine() throws Exception {
        FastJGeometry fast = new FastJGeometry(squareWithHole(), 0.01, EnumSet.of(ANYINTERACT), false);
        FastJGeometry plain = new FastJGeometry(squareWithHole(), 0.01, NONE, false);
        // (2, 2) is in the area and (5, 5) is in the hole, 1 from its edges. (6.005, 5) is 0.005
        // past the hole's edge at x = 6, so it interacts within 0.01. (12, 5) is 2 beyond the
        // square.
        double[][] pts = { { 2, 2 }, { 5, 5 }, { 6.005, 5 }, { 12, 5 } };
        boolean[] expected = { true, false, true, false };
        for (int i = 0; i < pts.length; i++) {
            JGeometry p = point(pts[i][0], pts[i][1]);
            assertEquals(expected[i], fast.anyInteract(p, 0.01));
            assertEquals(expected[i], plain.anyInteract(p, 0.01));
            // This asks the reverse direction: a wrapped point against the preprocessed polygon.
            assertEquals(expected[i], new FastJGeometry(p, 0.01).anyInteract(fast, 0.01));
        }
    }

    @Test
    public void distanceThroughTheSegmentTree() throws Exception {
        // 101 vertices fill 202 ordinates. i % 100 makes vertex 100 equal vertex 0, closing a
        // 100-gon inscribed in radius 10.
        double[] ring = new double[202];
        for (int i = 0; i <= 100; i++) {
            ring[2 * i] = 10 * Math.cos(2 * Math.PI * (i % 100) / 100);
            ring[2 * i + 1] = 10 * Math.sin(2 * Math.PI * (i % 100) / 100);
        }
        JGeometry circle = geom(JGeometry.GTYPE_POLYGON, 0, new int[] { 1, 1003, 1 }, ring);
        FastJGeometry f = new FastJGeometry(circle, 0.01, EnumSet.of(DISTANCE), false);
        // (9, 7) lies at radius about 11.40 and (10.5, 10.5) at about 14.85, both outside the
        // ring.
        JGeometry out = point(9, 7), far = point(10.5, 10.5);
        assertEquals(circle.distance(out, 0), f.distance(out), 1e-9);
        // (1, 2) lies inside the ring, so its distance is 0.
        assertEquals(0, f.distance(point(1, 2)), 0);
        assertEquals(circle.distance(far, 0), f.distance(far, 5), 1e-9);

        JGeometry line = geom(2002, 0, new int[] { 1, 2, 1 }, 0, 0, 10, 10);
        // The point (8, 2) sits |8 - 2| / √2 ≈ 4.243 from the line y = x, and its foot (5, 5)
        // falls within the segment.
        assertEquals(6 / Math.sqrt(2), new FastJGeometry(line, 0.01, EnumSet.of(DISTANCE), false).distance(point(8, 2)), 1e-9);
    }

    @Test
    public void isInsidePreprocessedAndGeneral() throws Exception {
        FastJGeometry fast = new FastJGeometry(squareWithHole(), 0.01, EnumSet.of(ISINSIDE), false);
        FastJGeometry plain = new FastJGeometry(squareWithHole(), 0.01, NONE, false);
        // (10, 5) lies on the right edge, so it is not inside at any tolerance.
        JGeometry[] pts = { point(2, 2), point(5, 5), point(10, 5) };
        boolean[] expected = { true, false, false };
        for (int i = 0; i < pts.length; i++) {
            assertEquals(expected[i], new FastJGeometry(pts[i], 0.01).isInside(fast, 0.01));
            assertEquals(expected[i], pts[i].isInside(plain, 0.01));
            assertEquals(expected[i], FastJGeometry.isInside(pts[i], fast, 0.01, false));
            assertEquals(expected[i], FastJGeometry.isInside(pts[i], plain, 0.01, false));
        }
    }
}

package com.f1j.math;

/**
 * Hit tests on points, segments and polygons in integer coordinates.
 */
public class Geometry {
    public static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /** Whether (x, y) lies in the rectangle, whichever order its edges are given in. */
    public static boolean hitTest(int left, int top, int right, int bottom, int x, int y) {
        // Edges are inclusive on all four sides, unlike Bounds.contains.
        return x >= Math.min(left, right) && x <= Math.max(left, right) && y >= Math.min(top, bottom)
                && y <= Math.max(top, bottom);
    }

    /** Whether (px, py) is within tolerance of the segment from (x1, y1) to (x2, y2). */
    public static boolean isNearSegment(int x1, int y1, int x2, int y2, int px, int py, int tolerance) {
        double dx = x2 - x1, dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        // Projects the point onto the segment; a zero-length segment measures to its one point.
        double t = len2 == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / len2;
        // Clamping to 0..1 measures to the nearer end beyond the ends. Example: for (0,0)-(10,0)
        // and point (5,3), t is 0.5 and the distance is 3, a hit at tolerance 3.
        t = Math.max(0, Math.min(1, t));
        double cx = x1 + t * dx - px, cy = y1 + t * dy - py;
        // The cast keeps tolerance squared from overflowing int.
        return cx * cx + cy * cy <= (double) tolerance * tolerance;
    }

    public static boolean isNearLine(int x1, int y1, int x2, int y2, int px, int py, int tolerance) {
        return isNearSegment(x1, y1, x2, y2, px, py, tolerance);
    }

    /**
     * Whether a ray from (px, py) to the right crosses the edge from (x1, y1) to (x2, y2): 2 when
     * it does, 0 when not. The start point belongs to the edge before; at the end point the ray
     * crosses only when the next edge goes on in the same vertical direction (sameDir), otherwise
     * it only touches (1).
     */
    public static int crossesEdge(int x1, int x2, int y1, int y2, int px, int py, boolean sameDir) {
        // Horizontal edges never count, and the start point is left to the edge before, so each
        // vertex counts once.
        if (py == y1 || y1 == y2)
            return 0;
        if (py == y2) {
            if (px >= x2)
                return 0;
            return sameDir ? 2 : 1;
        }
        // Only edges that strictly span py reach here.
        if ((py > y1) != (py > y2)) {
            double xi = x1 + (double) (py - y1) * (x2 - x1) / (y2 - y1);
            return px < xi ? 2 : 0;
        }
        return 0;
    }

    /**
     * Whether (x, y) lies in the polygon of count points; winding uses the nonzero rule, else the
     * even-odd rule.
     */
    public static boolean pointInPolygon(int[] xs, int[] ys, int count, int x, int y, boolean winding) {
        int crossings = 0, wind = 0;
        // j trails i, so the first pass tests the closing edge from the last point to the first.
        for (int i = 0, j = count - 1; i < count; j = i++) {
            // This half-open test counts a vertex on the ray once and skips horizontal edges, so
            // the division below never meets a zero.
            if ((ys[i] > y) != (ys[j] > y)) {
                double xi = xs[j] + (double) (y - ys[j]) * (xs[i] - xs[j]) / (ys[i] - ys[j]);
                if (x < xi) {
                    crossings++;
                    // Upward edges add and downward ones subtract; a count of 0 gives false.
                    wind += ys[i] > ys[j] ? 1 : -1;
                }
            }
        }
        return winding ? wind != 0 : (crossings & 1) != 0;
    }
}

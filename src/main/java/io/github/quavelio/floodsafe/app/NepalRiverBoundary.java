/*
 * Loads GeoJSON Polygon and MultiPolygon features into in-memory rings, answers whether a
 * longitude/latitude point lies inside any of them, and uses that test to cut a coordinate line
 * into the runs that fall inside the area. The constructor fills the polygon list once, and every
 * later query only reads it. Each polygon is an outer ring minus its holes. `contains` first
 * rejects points outside a fixed lon/lat box and then tries each polygon. `clip` samples each line
 * segment with `contains` and bisects wherever the inside/outside state changes, so each run
 * begins or ends on the boundary.
 */
package io.github.quavelio.floodsafe.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NepalRiverBoundary {
    private final List<Polygon> polygons = new ArrayList<>();

    NepalRiverBoundary(String geoJson) throws Exception {
        JSONArray features = new JSONObject(geoJson).optJSONArray("features");
        // Fewer than 50 features, or fewer than 50 polygons kept after parsing, fails construction
        // with IllegalStateException. Features without geometry or coordinates are skipped, and
        // geometry types other than Polygon and MultiPolygon are ignored.
        if (features == null || features.length() < 50) {
            throw new IllegalStateException("Nepal polygons missing");
        }
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.optJSONObject(i);
            JSONObject geometry = feature == null ? null
                    : feature.optJSONObject("geometry");
            if (geometry == null) continue;
            String type = geometry.optString("type");
            JSONArray coordinates = geometry.optJSONArray("coordinates");
            if (coordinates == null) continue;
            if ("Polygon".equals(type)) add(coordinates);
            if ("MultiPolygon".equals(type)) {
                for (int p = 0; p < coordinates.length(); p++) {
                    add(coordinates.optJSONArray(p));
                }
            }
        }
        if (polygons.size() < 50) {
            throw new IllegalStateException("Insufficient Nepal boundary polygons");
        }
    }

    private void add(JSONArray rings) {
        if (rings == null || rings.length() == 0) return;
        JSONArray shell = rings.optJSONArray(0);
        // A shell with fewer than four positions drops the whole polygon, holes included.
        if (shell != null && shell.length() >= 4) polygons.add(new Polygon(rings));
    }

    boolean contains(double lon, double lat) {
        // Non-finite input and anything outside latitude 26–31 or longitude 79–89 returns false
        // without scanning the polygons. A point inside any one polygon counts, so overlapping
        // polygons need no special handling.
        if (!Double.isFinite(lon) || !Double.isFinite(lat)
                || lat < 26.0 || lat > 31.0 || lon < 79.0 || lon > 89.0) {
            return false;
        }
        for (Polygon polygon : polygons) {
            if (polygon.contains(lon, lat)) return true;
        }
        return false;
    }

    /**
     * Linear interpolation in raw degrees: a=(80,27), b=(82,28), t=0.5 gives (81,27.5). A t of 0
     * returns a's values and a t of 1 returns b's.
     */
    static double[] between(double[] a, double[] b, double t) {
        return new double[]{
                a[0] + (b[0] - a[0]) * t,
                a[1] + (b[1] - a[1]) * t
        };
    }

    // Bisects the segment between low and high to locate the boundary crossing.
    private double[] border(double[] a, double[] b, double low, double high,
                            boolean lowInside) {
        // The value at low always keeps the same inside state as lowInside, and high keeps the
        // opposite. Each of the 27 passes halves the bracket, so a 1/5 bracket narrows to 1/5
        // divided by 2^27 before its midpoint is returned.
        for (int i = 0; i < 27; i++) {
            double mid = (low + high) / 2;
            boolean midInside = containsBetween(a, b, mid);
            if (midInside == lowInside) low = mid;
            else high = mid;
        }
        return between(a, b, (low + high) / 2);
    }

    private boolean containsBetween(double[] a, double[] b, double t) {
        double[] p = between(a, b, t);
        return contains(p[0], p[1]);
    }

    private static void end(List<List<double[]>> parts, List<double[]> active) {
        // A run with only one point is dropped, not returned as a part.
        if (active.size() > 1) parts.add(active);
    }

    List<List<double[]>> clip(JSONArray original) {
        List<List<double[]>> parts = new ArrayList<>();
        // Fewer than two positions cannot form a segment, so the result is an empty list.
        if (original == null || original.length() < 2) return parts;
        List<double[]> active = new ArrayList<>();
        double[] previous = pair(original.optJSONArray(0));
        boolean previousInside = previous != null && contains(previous[0], previous[1]);
        if (previousInside) active.add(previous);
        for (int k = 1; k < original.length(); k++) {
            double[] next = pair(original.optJSONArray(k));
            // An unreadable position breaks the line. The current run is closed, and the next
            // valid point starts fresh with no segment drawn across the gap.
            if (next == null) {
                end(parts, active);
                active = new ArrayList<>();
                previousInside = false;
                previous = null;
                continue;
            }
            if (previous == null) {
                previous = next;
                previousInside = contains(next[0], next[1]);
                if (previousInside) active.add(next);
                continue;
            }
            // Approximate segment length in km, sampled roughly every 0.2 km.
            double dx = (next[0] - previous[0]) * 111.1
                    * Math.cos(previous[1] * Math.PI / 180);
            double dy = (next[1] - previous[1]) * 111.1;
            // A 1 km segment gives ceil(1/0.2)=5 samples. A zero-length segment still gets one
            // sample. The 500 cap means segments longer than 100 km are sampled more coarsely.
            int steps = Math.max(1, Math.min(500,
                    (int) Math.ceil(Math.hypot(dx, dy) / 0.2)));
            for (int j = 1; j <= steps; j++) {
                double lowT = (j - 1.0) / steps;
                double highT = j / (double) steps;
                double[] p = between(previous, next, highT);
                boolean inside = contains(p[0], p[1]);
                // Staying inside appends the sample. Leaving appends the bisected crossing and
                // closes the run. Entering starts a run at the crossing followed by the sample.
                // Staying outside adds nothing.
                if (previousInside && inside) {
                    active.add(p);
                } else if (previousInside) {
                    active.add(border(previous, next, lowT, highT, true));
                    end(parts, active);
                    active = new ArrayList<>();
                } else if (inside) {
                    active = new ArrayList<>();
                    active.add(border(previous, next, lowT, highT, false));
                    active.add(p);
                }
                previousInside = inside;
            }
            previous = next;
        }
        // Closes the last run when the line ends inside the area.
        end(parts, active);
        return parts;
    }

    private static double[] pair(JSONArray point) {
        // Returns null for short, non-numeric or non-finite positions, and `clip` treats that null
        // as a break.
        if (point == null || point.length() < 2) return null;
        double lon = point.optDouble(0, Double.NaN);
        double lat = point.optDouble(1, Double.NaN);
        if (!Double.isFinite(lon) || !Double.isFinite(lat)) return null;
        return new double[]{lon, lat};
    }

    private static final class Polygon {
        final Ring shell;
        final List<Ring> holes = new ArrayList<>();

        Polygon(JSONArray rings) {
            shell = new Ring(rings.optJSONArray(0));
            for (int i = 1; i < rings.length(); i++) {
                JSONArray hole = rings.optJSONArray(i);
                // Holes with fewer than three positions are ignored.
                if (hole != null && hole.length() > 2) holes.add(new Ring(hole));
            }
        }

        boolean contains(double lon, double lat) {
            if (!shell.contains(lon, lat)) return false;
            for (Ring hole : holes) {
                if (hole.contains(lon, lat)) return false;
            }
            return true;
        }
    }

    private static final class Ring {
        final double[] longitude;
        final double[] latitude;
        final double minX;
        final double maxX;
        final double minY;
        final double maxY;

        Ring(JSONArray coordinates) {
            int length = coordinates.length();
            longitude = new double[length];
            latitude = new double[length];
            double left = Double.POSITIVE_INFINITY;
            double right = Double.NEGATIVE_INFINITY;
            double bottom = Double.POSITIVE_INFINITY;
            double top = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < length; i++) {
                JSONArray point = coordinates.optJSONArray(i);
                double lon = point == null ? Double.NaN : point.optDouble(0, Double.NaN);
                double lat = point == null ? Double.NaN : point.optDouble(1, Double.NaN);
                longitude[i] = lon;
                latitude[i] = lat;
                // Non-finite positions are still stored as NaN but are left out of the bounding
                // box. If no position is finite, the bounds stay infinite-inverted and every query
                // fails the box check.
                if (Double.isFinite(lon) && Double.isFinite(lat)) {
                    left = Math.min(left, lon);
                    right = Math.max(right, lon);
                    bottom = Math.min(bottom, lat);
                    top = Math.max(top, lat);
                }
            }
            minX = left;
            maxX = right;
            minY = bottom;
            maxY = top;
        }

        // Ray-casting point-in-polygon test, skipping edges with non-finite points.
        boolean contains(double lon, double lat) {
            // Cheap bounding-box rejection before the edge loop.
            if (lon < minX || lon > maxX || lat < minY || lat > maxY) return false;
            boolean inside = false;
            for (int i = 0, j = longitude.length - 1; i < longitude.length; j = i++) {
                double xi = longitude[i], yi = latitude[i];
                double xj = longitude[j], yj = latitude[j];
                if (!Double.isFinite(xi) || !Double.isFinite(xj)
                        || !Double.isFinite(yi) || !Double.isFinite(yj)) {
                    continue;
                }
                // An edge counts only when it straddles the horizontal line through lat, so yj−yi
                // is never zero in the division. If its crossing x lies right of lon, the parity
                // flips, and an odd number of flips means inside.
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi)
                        / (yj - yi) + xi) inside = !inside;
            }
            return inside;
        }
    }
}

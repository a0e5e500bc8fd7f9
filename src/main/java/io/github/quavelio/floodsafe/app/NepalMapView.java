package io.github.quavelio.floodsafe.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nepal's rivers and gauge stations, projected linearly over the country's extent. A tap near a
 * gauge opens its sheet; a tap on a river away from gauges opens the segment sheet with the
 * nearest gauge's reading.
 */
final class NepalMapView extends View implements DistrictWeatherOverlay.Projection {
    static final double WEST = 80.0, EAST = 88.3, SOUTH = 26.3, NORTH = 30.5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final boolean english; private final float den;
    private List<List<double[]>> rivers = new ArrayList<>(); private JSONArray stations = new JSONArray();

    NepalMapView(Context ctx, boolean english) { super(ctx); this.english = english; den = getResources().getDisplayMetrics().density; setBackgroundColor(Color.rgb(221, 238, 226)); }

    /** Runs of [lon, lat] positions, already clipped to Nepal. */
    void setRivers(List<List<double[]>> runs) { rivers = runs; invalidate(); }
    void setStations(JSONArray list) { stations = list == null ? new JSONArray() : list; invalidate(); }

    @Override public PointF project(double lat, double lon) { return new PointF((float) ((lon - WEST) / (EAST - WEST) * getWidth()), (float) ((NORTH - lat) / (NORTH - SOUTH) * getHeight())); }
    /** The web-map zoom at which Nepal's extent fills the view's width in dp: log2(widthDp * 360 / (256 * 8.3)). */
    @Override public double zoom() { return Math.log(getWidth() / den * 360 / (256 * (EAST - WEST))) / Math.log(2); }

    /** Stations lacking a finite lat/lon are left off the map. */
    private static boolean placed(JSONObject o) { return o != null && Double.isFinite(o.optDouble("lat") + o.optDouble("lon")); }

    /**
     * Rivers are drawn as lines between positions at least 2 px apart (and each run's last), so the
     * 0.2 km clip samples do not each cost a line; gauges are dots in their stage's colour.
     */
    @Override protected void onDraw(Canvas c) { super.onDraw(c); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f * den); paint.setColor(Color.rgb(47, 150, 214));
        for (List<double[]> run : rivers) { PointF last = null; for (int i = 0; i < run.size(); i++) { PointF p = project(run.get(i)[1], run.get(i)[0]); if (last == null) last = p; else if (Math.hypot(p.x - last.x, p.y - last.y) >= 2 || i == run.size() - 1) { c.drawLine(last.x, last.y, p.x, p.y, paint); last = p; } } }
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < stations.length(); i++) { JSONObject o = stations.optJSONObject(i); if (!placed(o)) continue; PointF p = project(o.optDouble("lat"), o.optDouble("lon")); paint.setColor(StationDetailSheet.accent(StationDetailSheet.normalized(o.optString("stage"), o.optBoolean("fresh")))); c.drawCircle(p.x, p.y, 5.5f * den, paint); }
    }

    @Override public boolean onTouchEvent(MotionEvent e) { if (e.getAction() == MotionEvent.ACTION_UP) { performClick(); tap(e.getX(), e.getY()); } return true; }

    private String tr(String ne, String en) { return english ? en : ne; }
    private static double km(double[] a, JSONObject o) { double dx = (o.optDouble("lon") - a[0]) * 111.1 * Math.cos(a[1] * Math.PI / 180), dy = (o.optDouble("lat") - a[1]) * 111.1; return Math.hypot(dx, dy); }
    private static long observed(JSONObject o) { try { return GovernmentNotices.millis(o, "observed"); } catch (Exception e) { return 0; } }

    /** A gauge within 24 dp wins; else the river position within 14 dp, with the gauge nearest to it on the ground. */
    private void tap(float x, float y) {
        JSONObject gauge = null; double best = 24 * den;
        for (int i = 0; i < stations.length(); i++) { JSONObject o = stations.optJSONObject(i); if (!placed(o)) continue; PointF p = project(o.optDouble("lat"), o.optDouble("lon")); double d = Math.hypot(p.x - x, p.y - y); if (d <= best) { best = d; gauge = o; } }
        if (gauge != null) { StationDetailSheet.show(getContext(), gauge.optString("name"), gauge.optString("stage"), gauge.optDouble("level"), gauge.optBoolean("fresh"), observed(gauge), tr("जिल्ला: ", "District: ") + gauge.optString("district") + " · " + tr("जलाधार: ", "Basin: ") + gauge.optString("basin") + "\n" + tr("स्रोत: ", "Source: ") + gauge.optString("measurementSource", "DHM/BIPAD"), english, false, gauge.optDouble("warning"), gauge.optDouble("danger")); return; }
        double[] river = null; best = 14 * den;
        for (List<double[]> run : rivers) for (double[] pos : run) { PointF p = project(pos[1], pos[0]); double d = Math.hypot(p.x - x, p.y - y); if (d <= best) { best = d; river = pos; } }
        if (river == null) return;
        best = Double.MAX_VALUE;
        for (int i = 0; i < stations.length(); i++) { JSONObject o = stations.optJSONObject(i); if (!placed(o)) continue; double d = km(river, o); if (d < best) { best = d; gauge = o; } }
        if (gauge == null) return;
        StationDetailSheet.show(getContext(), tr("छानिएको नदी खण्ड", "Selected river segment"), gauge.optString("stage"), gauge.optDouble("level"), gauge.optBoolean("fresh"), observed(gauge), tr("नजिकको स्टेशन: ", "Nearest gauge: ") + gauge.optString("name") + String.format(Locale.US, " · %.1f km", best), english, true);
    }
}

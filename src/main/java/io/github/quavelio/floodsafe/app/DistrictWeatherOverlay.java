/*
 * Places one bobbing weather symbol per district at the screen point the supplied Projection
 * returns. A drizzle droplet animation is added for rain and thunder codes. Districts are drawn in
 * array order, and each accepted point reserves a square whose size depends on the current zoom.
 * Any later district whose point falls inside an earlier square is skipped. While animation is
 * active, each draw schedules another one 900 ms later.
 */
package io.github.quavelio.floodsafe.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Draws animated district weather icons on the map, skipping icons that would overlap. */
final class DistrictWeatherOverlay extends View {
    /**
     * Supplies map geometry: project turns a coordinate into view pixels and may return null, and
     * zoom sets how far apart icons must be.
     */
    interface Projection { PointF project(double lat, double lon); double zoom(); }

    private final Projection projector; private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    /**
     * The density is read once, so every dp size below is scaled by it.
     */
    private final float den; private JSONArray districts = new JSONArray();
    private boolean animationActive = true;

    DistrictWeatherOverlay(Context ctx, Projection projection) { super(ctx); projector = projection; den = getResources().getDisplayMetrics().density; setClickable(false); setWillNotDraw(false); }

    /**
     * Turning animation off only stops the next reschedule, so the frame already shown stays.
     * Turning it on restarts the loop through invalidate.
     */
    void setAnimationActive(boolean value) { if (animationActive == value) return; animationActive = value; if (value) invalidate(); }

    /**
     * A null list is replaced with an empty one, so onDraw can call length() without a check.
     */
    void setDistricts(JSONArray value) { districts = value == null ? new JSONArray() : value; invalidate(); }

    /**
     * The clearance shrinks as you zoom in: below zoom 6 it is 37 dp, below 8 it is 31 dp, and
     * otherwise 24 dp. The occupied list is rebuilt on each frame.
     */
    @Override protected void onDraw(Canvas c) { super.onDraw(c); if (projector == null || districts.length() == 0) return; long now = System.currentTimeMillis(); float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return; double z = projector.zoom(); float clusterDistance = (z < 6 ? 37 : z < 8 ? 31 : 24) * den; ArrayList<PointF> occupied = new ArrayList<>(); paint.setTextAlign(android.graphics.Paint.Align.CENTER); paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        // Rows without a code of 0 or more are skipped, and so are rows that project off the view
        // or into its edge margins. Overlap is tested per axis, so a point 30 dp right and 10 dp
        // down of an earlier one at clearance 31 is dropped. The bob phase is offset by index so
        // the icons do not move in step.
        for (int i=0;i<districts.length();i++) { JSONObject row = districts.optJSONObject(i); if (row == null || row.optInt("code", -1) < 0) continue; PointF p = projector.project(row.optDouble("lat"), row.optDouble("lon")); if (p == null || p.x < 8*den || p.x > w-8*den || p.y < 20*den || p.y > h-8*den) continue; boolean crowded = false; for (PointF other : occupied) if (Math.abs(other.x-p.x) < clusterDistance && Math.abs(other.y-p.y) < clusterDistance) { crowded = true; break; } if (crowded) continue; occupied.add(new PointF(p.x, p.y)); float bob = (float) Math.sin(now/1100.0 + i*1.3) * 1.5f * den; paint.setStyle(android.graphics.Paint.Style.FILL); paint.setColor(android.graphics.Color.argb(132, 243, 252, 255)); c.drawCircle(p.x, p.y - 7*den + bob, 12*den, paint); paint.setTextSize(17*den); paint.setColor(android.graphics.Color.WHITE); c.drawText(DistrictWeatherStore.icon(row.optInt("code", -1)), p.x, p.y + bob, paint); int code=row.optInt("code", -1); if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82) || code >= 95) { paint.setColor(android.graphics.Color.argb(205, 97, 209, 251)); paint.setStrokeWidth(1.2f*den); float travel = ((now % 2100) / 2100f) * 8*den; for (int k=-1;k<=1;k++) c.drawLine(p.x+k*4*den, p.y+7*den+travel, p.x+k*4*den-2*den, p.y+11*den+travel, paint); } }
        // The 900 ms period is coarse, so the bob and the droplets advance in steps.
        if (animationActive && getWindowToken() != null) postInvalidateDelayed(900); }
}

/*
 * Robolectric tests of Home's map panel. They are served three placed gauges plus one without
 * coordinates, and a forecast route that returns the mutable phone row for a single point and a
 * fixed cloudy row for each point of a batch. Helpers build Home, find its NepalMapView, replay a
 * draw pass onto a shadow canvas to count lines, circles and text, and send down/up touch pairs to
 * read whatever dialog opens. The tests check that river lines stay within the view, station
 * placement and the zoom formula, station colour by stage, gauge and river sheets, batched
 * district icon fetches with cache reuse, and the sky's shape counts for clear and rainy phone
 * weather.
 */
package io.github.quavelio.floodsafe.app;

import static io.github.quavelio.floodsafe.app.Harness.find;
import static io.github.quavelio.floodsafe.app.Harness.text;
import static io.github.quavelio.floodsafe.app.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

/** The map panel on Home: rivers, gauges, their sheets, district icons and the sky. */
@RunWith(RobolectricTestRunner.class)
public class FloodSafeMapTest {
    /**
     * A fresh normal gauge with warning and danger thresholds, observation time, basin and source,
     * which is everything the full sheet shows.
     */
    private static final String KHOKANA = "{\"name\":\"Bagmati River at Khokana\",\"district\":\"Lalitpur\",\"basin\":\"Bagmati\",\"lat\":27.635,\"lon\":85.295,\"level\":2.84,\"warning\":4.5,\"danger\":5.2,\"observed\":\"2026-12-16T10:15:00+05:45\",\"stage\":\"normal\",\"fresh\":true,\"measurementSource\":\"DHM test feed\"}";
    /**
     * It is marked fresh=false, so despite its "normal" stage it is drawn and described as stale.
     */
    private static final String SETI = "{\"name\":\"Seti River at Pokhara\",\"district\":\"Kaski\",\"lat\":28.21,\"lon\":83.99,\"level\":1.9,\"warning\":3.5,\"danger\":4.2,\"observed\":\"2026-12-09T16:20:00+05:45\",\"stage\":\"normal\",\"fresh\":false}";
    /**
     * Level 10.2 lies between warning 10 and danger 10.8, with stage "warning".
     */
    private static final String KARNALI = "{\"name\":\"Karnali River at Chisapani\",\"district\":\"Kailali\",\"lat\":28.644,\"lon\":81.291,\"level\":10.2,\"warning\":10,\"danger\":10.8,\"stage\":\"warning\",\"fresh\":true}";
    /**
     * This is an instance field because the route lambda reads it at request time.
     * skyFollowsThePhonesWeather swaps it before each Home it builds.
     */
    private String phone = "{\"weather_code\":0,\"cloud_cover\":8,\"precipitation\":0,\"temperature_2m\":21}";

    @Before public void serveData() throws Exception {
        Harness.start();
        // The fourth station has no lat or lon, and the map must leave it out, as the three-circle
        // count below checks.
        Harness.serve("/api/floodsafe-station-details", "{\"stations\":[" + KHOKANA + "," + SETI + "," + KARNALI + ",{\"name\":\"Unplaced gauge\",\"stage\":\"danger\",\"fresh\":true}]}");
        Harness.routes.put("/v1/forecast", q -> { int n = q.replaceAll(".*latitude=([^&]*).*", "$1").split(",").length; String row = "{\"current\":{\"weather_code\":2,\"cloud_cover\":62,\"precipitation\":0,\"temperature_2m\":14}}";
            return n == 1 ? "{\"current\":" + phone + "}" : "[" + String.join(",", Collections.nCopies(n, row)) + "]"; });
    }


    /**
     * Each call draws onto a new bitmap-backed canvas, so the shadow's line, circle and text
     * histories hold exactly one draw pass.
     */
    private static ShadowCanvas draw(View v) { Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)); v.draw(c); return shadowOf(c); }

    /** Home's map once its rivers and stations are drawn. */
    private static NepalMapView map() throws Exception {
        NepalMapView map = find(Robolectric.buildActivity(FloodSafeHomeActivity.class).setup().get().getWindow().getDecorView(), NepalMapView.class);
        // Waits until both the river geometry and the fetched stations have been drawn.
        waitUntil(() -> draw(map).getLinePaintHistoryCount() > 0 && draw(map).getCirclePaintHistoryCount() > 0);
        return map;
    }

    private static String tap(NepalMapView map, PointF p) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP 50 ms apart at the same point form a tap. The looper is then idled so a
        // dialog posted by it is shown.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0)); map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog can still return an earlier dialog, which is why the miss test checks
        // isShowing rather than null.
        return ShadowDialog.getLatestDialog() == null ? "" : text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test public void mapShowsRiversClippedToNepalAndTheStations() throws Exception {
        NepalMapView map = map(); ShadowCanvas c = draw(map); float w = map.getWidth(), h = map.getHeight();
        assertTrue(c.getLinePaintHistoryCount() > 100);
        for (int i = 0; i < c.getLinePaintHistoryCount(); i++) { ShadowCanvas.LinePaintHistoryEvent l = c.getDrawnLine(i);
            // Every river segment must lie within the view's width and height.
            assertTrue("river line inside Nepal's extent", Math.min(l.startX, l.stopX) >= 0 && Math.max(l.startX, l.stopX) <= w && Math.min(l.startY, l.stopY) >= 0 && Math.max(l.startY, l.stopY) <= h); }
        // Three circles, one each for Khokana, Seti and Karnali. The unplaced gauge draws none.
        assertEquals("placed stations only", 3, c.getCirclePaintHistoryCount());
        PointF khokana = map.project(27.635, 85.295);
        // x is linear in longitude over the 8.3° span starting at 80°E. For example, 85.295 gives
        // (5.295 / 8.3)·w ≈ 0.638·w. y is compared with project(), not with a formula.
        assertEquals((85.295 - 80) / 8.3 * w, c.getDrawnCircle(0).centerX, 0.01); assertEquals(khokana.y, c.getDrawnCircle(0).centerY, 0.01);
        // Zoom is log2(width in dp × 360 / (256 × 8.3)). For a 400 dp view that is log2(144000 /
        // 2124.8) = log2(67.77) ≈ 6.08.
        assertEquals(Math.log(w / map.getResources().getDisplayMetrics().density * 360 / (256 * 8.3)) / Math.log(2), map.zoom(), 1e-9);
    }

    /**
     * Native graphics mode gives real pixels, so colours can be read back.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void stationsAreColouredByStage() throws Exception {
        NepalMapView map = find(Robolectric.buildActivity(FloodSafeHomeActivity.class).setup().get().getWindow().getDecorView(), NepalMapView.class);
        PointF normal = map.project(27.635, 85.295), stale = map.project(28.21, 83.99), warning = map.project(28.644, 81.291);
        Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap is erased and redrawn until Khokana's centre differs from the corner pixel
        // (1,1), which means the stations have been painted.
        waitUntil(() -> { b.eraseColor(0); map.draw(new Canvas(b)); return b.getPixel((int) normal.x, (int) normal.y) != b.getPixel(1, 1); });
        assertEquals(StationDetailSheet.accent("normal"), b.getPixel((int) normal.x, (int) normal.y));
        // Seti is stale because fresh=false, although its stage text says normal.
        assertEquals(StationDetailSheet.accent("stale"), b.getPixel((int) stale.x, (int) stale.y));
        assertEquals(StationDetailSheet.accent("warning"), b.getPixel((int) warning.x, (int) warning.y));
    }

    @Test public void tappingAGaugeShowsItsSheet() throws Exception {
        NepalMapView map = map(); float d = map.getResources().getDisplayMetrics().density;
        // A tap 10 dp to the right of Khokana's centre must still select that gauge.
        PointF k = map.project(27.635, 85.295); String sheet = tap(map, new PointF(k.x + 10 * d, k.y));
        // The gap line follows from warning 4.50 − level 2.84 = 1.66 m below the warning level.
        assertTrue(sheet, sheet.contains("Bagmati River at Khokana\n● सामान्य\nपानीको सतह · DHM/BIPAD\n2.84 m\n⏱ मापन: 2026-12-16, 10:15 AM NPT\n🟠 चेतावनी तह\n4.50 m\n🔴 खतरा तह\n5.20 m\n📏 1.66 m तल · चेतावनी\nजिल्ला: Lalitpur · जलाधार: Bagmati\nस्रोत: DHM test feed"));
        sheet = tap(map, map.project(28.21, 83.99));
        // A stale sheet hides the level value (1.90) and the gap line.
        assertTrue(sheet, sheet.contains("Seti River at Pokhara\n● पुरानो / अपुष्ट") && sheet.contains("—  ताजा मापन छैन") && !sheet.contains("1.90") && !sheet.contains("📏"));
    }

    @Test public void tappingARiverAwayFromGaugesShowsTheNearestGauge() throws Exception {
        NepalMapView map = map(); ShadowCanvas c = draw(map); float d = map.getResources().getDisplayMetrics().density; PointF khokana = map.project(27.635, 85.295);
        PointF river = null;
        // Picks the first drawn river point east of longitude 86.5's x that is over 40 dp from
        // Khokana, so the tap cannot hit a gauge.
        for (int i = 0; i < c.getLinePaintHistoryCount() && river == null; i++) { ShadowCanvas.LinePaintHistoryEvent l = c.getDrawnLine(i); if (l.startX > map.project(27, 86.5).x && Math.hypot(l.startX - khokana.x, l.startY - khokana.y) > 40 * d) river = new PointF(l.startX, l.startY); }
        String sheet = tap(map, river);
        // A river sheet borrows the nearest gauge's stage and level and names that gauge, but it
        // shows no threshold rows.
        assertTrue(sheet, sheet.contains("🗺️  नदी खण्ड\nछानिएको नदी खण्ड\n● सामान्य\nपानीको सतह · DHM/BIPAD\n2.84 m") && sheet.contains("नजिकको स्टेशन: Bagmati River at Khokana · ") && !sheet.contains("चेतावनी तह"));
        // The bottom-left corner is expected to be away from every river and gauge.
        ShadowDialog.getLatestDialog().dismiss(); tap(map, new PointF(1, map.getHeight() - 1));
        assertFalse("a tap away from rivers and gauges opens nothing", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void districtIconsShowAndASecondOpenUsesTheCache() throws Exception {
        DistrictWeatherOverlay icons = find(map().getRootView(), DistrictWeatherOverlay.class);
        waitUntil(() -> draw(icons).getTextHistoryCount() > 0);
        // The first icon is the cloud glyph, matching the weather code 2 in every batched row.
        assertEquals("\u2601", draw(icons).getDrawnTextEvent(0).text);
        // Six batched requests begin with latitude 2. Five of them carry exactly 15 latitudes,
        // because the regex needs 14 commas before the last value. With the 77 districts that
        // MapRulesTest expects, that leaves 2 for the sixth.
        assertEquals(6, Harness.answered("/v1/forecast?latitude=2")); assertEquals(5, Harness.requests.stream().filter(r -> r.matches(".*latitude=([^,&]*,){14}[^,&]*&.*")).count());
        // The log is cleared and Home is opened again; its icons must come from the stored
        // forecast.
        Harness.requests.clear(); DistrictWeatherOverlay again = find(map().getRootView(), DistrictWeatherOverlay.class);
        waitUntil(() -> draw(again).getTextHistoryCount() > 0);
        assertEquals("no request within 20 minutes", 0, Harness.answered("/v1/forecast"));
    }

    @Test public void skyFollowsThePhonesWeather() throws Exception {
        // The station route is removed so that no station circles mix into the sky's counts. The
        // route then answers with a 404.
        Harness.routes.remove("/api/floodsafe-station-details"); shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location("gps"); here.setLatitude(27.7); here.setLongitude(85.3);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).setLastKnownLocation("gps", here);
        for (String[] weather : new String[][]{{"{\"weather_code\":0,\"cloud_cover\":8,\"precipitation\":0}", "3 12"}, {"{\"weather_code\":61,\"cloud_cover\":94,\"precipitation\":1.6}", "14 40"}}) {
            phone = weather[0];
            View root = Robolectric.buildActivity(FloodSafeHomeActivity.class).setup().get().getWindow().getDecorView();
            waitUntil(() -> text(root).contains("°C") || text(root).contains("NaN"));
            ShadowCanvas sky = draw(find(root, AnimatedNepalWeatherOverlay.class));
            assertEquals("circles and lines: sun, clouds, rays, rain", weather[1], sky.getCirclePaintHistoryCount() + " " + sky.getLinePaintHistoryCount());
        }
    }
}

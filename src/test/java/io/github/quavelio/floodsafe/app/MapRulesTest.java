/*
 * Tests of the rules the map rests on. NepalRiverBoundary is checked for point containment and
 * line clipping against both the bundled district GeoJSON and synthetic 0.1° squares.
 * DistrictWeatherStore.fetch is checked to reject incomplete batched answers without storing
 * anything. StationDetailSheet is checked for its stage label and gap line, which appear in
 * English in these runs.
 */
package io.github.quavelio.floodsafe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the map rests on: the boundary, the district weather fetch and the gauge sheet. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    /** n squares 0.1° wide side by side from lon 80 to 80 + n/10, lat 27 to 28; the first has a hole. */
    private static String squares(int n) {
        StringBuilder b = new StringBuilder("{\"features\":[");
        for (int i = 0; i < n; i++) { double w = 80 + 0.1 * i, e = 80 + 0.1 * (i + 1);
            // Only the first square gets a second ring, spanning lon 80.02–80.08 and lat
            // 27.2–27.8, which the boundary treats as a hole.
            b.append(i > 0 ? "," : "").append("{\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[" + w + ",27],[" + e + ",27],[" + e + ",28],[" + w + ",28],[" + w + ",27]]" + (i == 0 ? ",[[80.02,27.2],[80.08,27.2],[80.08,27.8],[80.02,27.8]]" : "") + "]}}"); }
        return b + "]}";
    }

    @Test public void boundaryContainsOnlyPointsInsideItsPolygons() throws Exception {
        NepalRiverBoundary nepal = new NepalRiverBoundary(DistrictWeatherStore.asset(RuntimeEnvironment.getApplication(), "nepal-districts.geojson"));
        assertTrue("Kathmandu", nepal.contains(85.324, 27.7172));
        // Lucknow lies inside the rectangle that holds Nepal but outside every district polygon.
        assertFalse("Lucknow, inside the box but in India", nepal.contains(80.95, 26.85));
        assertFalse("Delhi", nepal.contains(77.21, 28.61));
        // A NaN longitude is never inside.
        assertFalse(nepal.contains(Double.NaN, 27.7));
        NepalRiverBoundary squares = new NepalRiverBoundary(squares(50));
        // 80.01 lies in the first square but west of its hole, while 80.05 lies inside the hole.
        assertTrue(squares.contains(80.01, 27.5)); assertFalse("in the hole", squares.contains(80.05, 27.5));
        // 50 squares are accepted and 49 are rejected, so the constructor enforces a minimum
        // polygon count.
        assertThrows(IllegalStateException.class, () -> new NepalRiverBoundary(squares(49)));
        assertThrows(IllegalStateException.class, () -> new NepalRiverBoundary(squares(50).replaceFirst("\"geometry\"", "\"none\"")));
    }

    /**
     * Clips against the 50 squares, which together span lon 80–85 and lat 27–28.
     */
    private static List<List<double[]>> clip(String line) throws Exception { return new NepalRiverBoundary(squares(50)).clip(new JSONArray(line)); }

    @Test public void clipKeepsTheRunsInsideEndingAtTheBorder() throws Exception {
        List<List<double[]>> in = clip("[[79.5,27.1],[80.5,27.1]]");
        // The segment from 79.5 to 80.5 enters at lon 80, so the run starts at the border point
        // 80.0 and ends at 80.5.
        assertEquals(1, in.size()); assertEquals(80.0, in.get(0).get(0)[0], 1e-6); assertEquals(80.5, in.get(0).get(in.get(0).size() - 1)[0], 1e-9);
        List<List<double[]>> out = clip("[[84.5,27.1],[85.5,27.1]]");
        // Leaving eastward, the run is cut at lon 85.
        assertEquals(1, out.size()); assertEquals(85.0, out.get(0).get(out.get(0).size() - 1)[0], 1e-6);
        assertEquals(Collections.emptyList(), clip("[[79,27.1],[79.5,27.1]]"));
        // A single point forms no segment, so nothing is kept.
        assertEquals(Collections.emptyList(), clip("[[80.5,27.1]]"));
        // The non-numeric position ends one run and a new one starts after it: 80.2–80.4 and
        // 80.6–80.8.
        assertEquals("an invalid position splits the line", 2, clip("[[80.2,27.1],[80.4,27.1],[\"x\"],[80.6,27.1],[80.8,27.1]]").size());
        List<List<double[]>> twice = clip("[[80.5,27.9],[80.5,28.1],[80.6,27.9]]");
        // The first leg crosses lat 28 halfway between 27.9 and 28.1, ending the first run there.
        // The last leg re-enters at 28, starting the second run.
        assertEquals("out over lat 28 and back", 2, twice.size()); assertEquals(28.0, twice.get(0).get(twice.get(0).size() - 1)[1], 1e-6); assertEquals(28.0, twice.get(1).get(0)[1], 1e-6);
    }

    @Test public void districtFetchStoresNothingWhenTheAnswerIsIncomplete() throws Exception {
        Harness.start(); Context app = RuntimeEnvironment.getApplication();
        String row = "{\"current\":{\"time\":\"2026-12-16T10:00\",\"weather_code\":61,\"cloud_cover\":90,\"precipitation\":2.5,\"temperature_2m\":18}}";
        int[] mode = {0};
        // Mode 0 answers every batch with one row fewer than it asked for. Mode 1 ends each
        // 15-point batch with 2 empty objects. Mode 2 answers in full.
        Harness.routes.put("/v1/forecast", q -> { int n = q.replaceAll(".*latitude=([^&]*).*", "$1").split(",").length, empty = mode[0] == 1 && n == 15 ? 2 : 0;
            return "[" + String.join(",", Collections.nCopies(n - empty - (mode[0] == 0 ? 1 : 0), row)) + ",{}".repeat(empty) + "]"; });
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> DistrictWeatherStore.fetch(app));
        assertEquals("District response incomplete", e.getMessage());
        mode[0] = 1;
        e = assertThrows(IllegalStateException.class, () -> DistrictWeatherStore.fetch(app));
        // Mode 1 touches five full batches × 2 rows = 10 rows without current. 77 − 10 = 67 is
        // below the threshold of 70 that the message implies.
        assertEquals("10 rows without current leave 67 < 70", "District forecast is incomplete", e.getMessage());
        // A failed fetch must not write the "when" timestamp that marks the cache as filled.
        assertFalse(app.getSharedPreferences(DistrictWeatherStore.PREFS, 0).contains("when"));
        mode[0] = 2;
        JSONArray all = DistrictWeatherStore.fetch(app);
        // The stored rows map weather_code to code and precipitation to rain, in district order
        // starting with Jhapa.
        assertEquals(77, all.length()); assertEquals("Jhapa", all.getJSONObject(0).getString("name")); assertEquals(61, all.getJSONObject(0).getInt("code")); assertEquals(2.5, all.getJSONObject(76).getDouble("rain"), 0);
    }

    private static String sheet(String stage, double level, boolean fresh, double warning, double danger) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the stage, level, fresh flag and the last two threshold arguments vary between
        // calls; the remaining arguments stay fixed.
        StationDetailSheet.show(a, "Gauge", stage, level, fresh, 0, "", true, false, warning, danger);
        return Harness.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test public void sheetStageFollowsTheMostSevereWordAndFreshness() {
        // Colour words map to stages regardless of case: orange to warning, red to danger, yellow
        // to watch, blue to normal. Any other word maps to old/unverified.
        assertTrue(sheet("Orange level", 1, true, 4.5, 5.2).contains("● WARNING"));
        assertTrue(sheet("RED alert", 1, true, 4.5, 5.2).contains("● DANGER"));
        assertTrue(sheet("yellow watch", 1, true, 4.5, 5.2).contains("● WATCH / ALERT"));
        assertTrue(sheet("Blue", 1, true, 4.5, 5.2).contains("● NORMAL"));
        assertTrue(sheet("unknown", 1, true, 4.5, 5.2).contains("● OLD / UNVERIFIED"));
        String stale = sheet("danger", 6, false, 4.5, 5.2);
        // fresh=false overrides even a danger stage. The sheet then hides the gap line and also
        // the thresholds-unavailable notice.
        assertTrue(stale, stale.contains("● OLD / UNVERIFIED") && stale.contains("—  Not current") && !stale.contains("📏") && !stale.contains("thresholds are unavailable"));
    }

    @Test public void sheetGapIsToWarningUntilDangerIsReached() {
        // 4.5 − 4.10 = 0.40 m below warning.
        assertTrue(sheet("normal", 4.10, true, 4.5, 5.2).contains("📏 0.40 m below warning"));
        // Once warning is passed, the gap reads above it: 4.80 − 4.5 = 0.30 m.
        assertTrue(sheet("warning", 4.80, true, 4.5, 5.2).contains("📏 0.30 m above warning"));
        // Past danger, the gap switches to danger: 5.30 − 5.2 = 0.10 m above.
        assertTrue(sheet("danger", 5.30, true, 4.5, 5.2).contains("📏 0.10 m above danger"));
        String noWarning = sheet("normal", 4.0, true, 0, 5.2);
        // A zero warning threshold shows a dash, and the gap is measured to danger instead: 5.2 −
        // 4.0 = 1.20 m below.
        assertTrue(noWarning, noWarning.contains("🟠 WARNING LEVEL\n—\n") && noWarning.contains("📏 1.20 m below danger"));
        // A NaN warning together with a negative danger leaves no usable threshold, so the sheet
        // shows only the unavailable sentence.
        assertTrue(sheet("normal", 4.0, true, Double.NaN, -1).contains("Official warning/danger thresholds are unavailable for this station."));
    }
}

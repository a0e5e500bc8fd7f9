package io.github.quavelio.floodsafe.app;

import static io.github.quavelio.floodsafe.app.Harness.click;
import static io.github.quavelio.floodsafe.app.Harness.serve;
import static io.github.quavelio.floodsafe.app.Harness.text;
import static io.github.quavelio.floodsafe.app.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloodSafeAdvancedActivityTest {
    private static String station(String name, String district, String basin, String stage, boolean fresh) {
        return "{\"name\":\"" + name + "\",\"district\":\"" + district + "\",\"basin\":\"" + basin + "\",\"level\":3.456,\"warning\":4.5,\"danger\":5.2,\"observed\":\"2026-12-16T10:15:00+05:45\",\"status\":\"" + (fresh ? "observed" : "old") + "\",\"stage\":\"" + stage + "\",\"fresh\":" + fresh + ",\"measurementSource\":\"DHM test feed\"}";
    }

    @Before public void serveData() throws Exception {
        Harness.start();
        StringBuilder many = new StringBuilder("{\"stations\":[" + station("Bagmati River at Khokana", "Lalitpur", "Bagmati", "normal", true) + "," + station("Seti River at Pokhara", "Kaski", "Gandaki", "stale", false));
        for (int i = 0; i < 10; i++) many.append(",").append(station("Koshi gauge " + i, "Sunsari", "Koshi", "warning", true));
        Harness.routes.put("/api/floodsafe-station-details", q -> q.startsWith("kind=stations") ? many + "]}" : q.startsWith("kind=hero&lat=27.70000&lon=85.32000") ? "{\"rainfall\":[{\"date\":\"2026-04-14\",\"value\":12.5}],\"flow\":[{\"date\":\"2026-04-14\",\"value\":40},{\"date\":\"2026-04-15\",\"value\":41}]}" : null);
        serve("/api/floodsafe-dhm-stations", "{\"items\":[{\"name\":\"Kathmandu Airport\",\"district\":\"Kathmandu\",\"value\":4.2,\"observedAt\":\"2026-12-16T10:00\",\"rainfallHours\":{\"1\":0.4,\"3\":1.2,\"6\":2,\"12\":3.1,\"24\":4.2}}]}");
        serve("/api/floodsafe-official-weather", "{\"items\":[{\"titleEn\":\"Heavy rain advisory\",\"titleNe\":\"भारी वर्षा सूचना\",\"validFrom\":\"2026-01-01T00:00:00+05:45\",\"validUntil\":\"2099-01-01T00:00:00+05:45\",\"sourceUrl\":\"https://www.dhm.gov.np/notice\"},{\"titleEn\":\"Old flood watch\",\"validFrom\":\"2024-09-26T06:00:00+05:45\",\"validUntil\":\"2024-09-29T18:00:00+05:45\",\"sourceUrl\":\"https://bipad.gov.np/\"}]}");
        Harness.routes.put("/api/floodsafe-live-feeds", q -> q.equals("kind=quake") ? "{\"items\":[{\"title\":\"M 4.6 earthquake\",\"place\":\"Dolakha\",\"time\":\"2026-12-15T21:42:00+05:45\"}]}" : null);
    }

    private static FloodSafeAdvancedActivity open(Double lat, Double lon) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FloodSafeAdvancedActivity.class);
        if (lat != null) i.putExtra("lat", lat).putExtra("lon", lon);
        return Robolectric.buildActivity(FloodSafeAdvancedActivity.class, i).setup().get();
    }

    private static View root(FloodSafeAdvancedActivity a) { return a.getWindow().getDecorView(); }

    @Test public void riversListSearchDetailsAndBack() throws Exception {
        FloodSafeAdvancedActivity a = open(null, null); View r = root(a);
        waitUntil(() -> text(r).contains("Found") || text(r).contains("जम्मा 12"));
        String list = text(r);
        assertTrue(list, list.contains("जम्मा 12 स्टेशन") && list.contains("Lalitpur · 3.46 m") && list.contains("Kaski · नयाँ मापन छैन"));
        assertEquals("8 cards: both named stations and 6 of the 10 Koshi gauges", 6, list.split("Koshi gauge ", -1).length - 1);
        assertTrue(list.contains("स्टेशन खोज्नुहोस्"));
        for (String q : new String[]{"kaski", "GANDAKI", "Khokana"}) { Harness.find(r, EditText.class).setText(q); assertTrue(q, text(r).contains("जम्मा 1 स्टेशन")); assertFalse(text(r).contains("स्टेशन खोज्नुहोस्")); }
        click(r, "Bagmati River at Khokana");
        assertTrue(text(r), text(r).contains("जलाधार: Bagmati") && text(r).contains("Warning: 4.50 m · Danger: 5.20 m") && text(r).contains("स्रोत: DHM test feed"));
        click(r, "अर्को स्टेशन");
        assertTrue(text(r).contains("🌊 Bagmati River at Khokana") && !text(r).contains("जलाधार"));
    }

    @Test public void rainfallListAndWindows() throws Exception {
        View r = root(open(null, null)); click(r, "🌧"); waitUntil(() -> text(r).contains("जम्मा 1 स्टेशन"));
        assertTrue(text(r), text(r).contains("Kathmandu · 4.20 mm"));
        click(r, "Kathmandu Airport");
        assertTrue(text(r), text(r).contains("1h: 0.40 mm\n3h: 1.20 mm\n6h: 2.00 mm\n12h: 3.10 mm\n24h: 4.20 mm"));
    }

    @Test public void forecastForLaunchLocationInBikramSambat() throws Exception {
        View r = root(open(27.7, 85.32)); click(r, "📈"); waitUntil(() -> text(r).contains("m³/s\n"));
        String t = text(r);
        assertTrue(t, t.contains("१ बैशाख\nअनुमानित वर्षा: 12.50 mm\nअनुमानित नदी बहाव: 40.00 m³/s") && t.contains("२ बैशाख\nअनुमानित वर्षा: —"));
        View none = root(open(null, null)); click(none, "📈");
        assertTrue(text(none).contains("GPS अनुमति लिएपछि स्थानीय पूर्वानुमान देखिन्छ।"));
    }

    @Test public void warningShowsOnlyActiveNoticesAndOpensSource() throws Exception {
        FloodSafeAdvancedActivity a = open(null, null); View r = root(a); click(r, "⚠"); waitUntil(() -> text(r).contains("उपलब्ध सूचना"));
        assertTrue(text(r), text(r).contains("1 उपलब्ध सूचना") && text(r).contains("भारी वर्षा सूचना") && !text(r).contains("Old flood watch"));
        click(r, "मूल सरकारी सूचना");
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction()); assertEquals("https://www.dhm.gov.np/notice", opened.getDataString());
    }

    @Test public void eventsShowQuakeFeed() throws Exception {
        View r = root(open(null, null)); click(r, "⚡"); waitUntil(() -> text(r).contains("1 उपलब्ध सूचना"));
        assertTrue(text(r), text(r).contains("M 4.6 earthquake\nसुरु: 2026-12-15T21:42:00+05:45\nDolakha"));
    }

    @Test public void nasaButtonOpensBothLayers() {
        FloodSafeAdvancedActivity a = open(null, null); click(root(a), "🛰 NASA");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FloodSafeNasaSatelliteActivity.class.getName(), next.getComponent().getClassName());
        FloodSafeNasaSatelliteActivity nasa = Robolectric.buildActivity(FloodSafeNasaSatelliteActivity.class, next).setup().get();
        View r = nasa.getWindow().getDecorView(); WebView web = Harness.find(r, WebView.class);
        assertTrue(text(r).contains("सरकारी बाढी चेतावनी होइनन्"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("IMERG_Precipitation_Rate"));
        click(r, "⛰"); assertEquals("https://landslides.nasa.gov/viewer", shadowOf(web).getLastLoadedUrl());
        click(r, "🌧"); assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://worldview.earthdata.nasa.gov/?v=80.0,26.3,88.3,30.5"));
        click(r, "← "); assertTrue(nasa.isFinishing());
    }

    @Test public void englishPreferenceTranslatesScreens() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("floodsafe-native-full", 0).edit().putBoolean("lang_en", true).commit();
        FloodSafeAdvancedActivity a = open(27.7, 85.32); View r = root(a); waitUntil(() -> text(r).contains("Found 12 stations"));
        assertTrue(text(r), text(r).contains("FloodSafe Nepal · Advanced") && text(r).contains("Kaski · No current reading") && text(r).contains("Search stations"));
        click(r, "Bagmati River at Khokana"); assertTrue(text(r).contains("Basin: Bagmati"));
        click(r, "📈"); waitUntil(() -> text(r).contains("Discharge: "));
        assertTrue(text(r), text(r).contains("2026-04-14\nRain: 12.50 mm"));
        click(r, "⚠"); waitUntil(() -> text(r).contains("1 entries")); assertTrue(text(r).contains("Heavy rain advisory") && text(r).contains("Original source"));
        click(r, "🛰 NASA");
        View n = Robolectric.buildActivity(FloodSafeNasaSatelliteActivity.class, shadowOf(a).getNextStartedActivity()).setup().get().getWindow().getDecorView();
        assertTrue(text(n).contains("Satellite and model layers are not an official flood warning.") && text(n).contains("Landslide nowcast"));
    }

    @Test public void failedRequestShowsDataUnavailable() throws Exception {
        Harness.routes.clear(); View r = root(open(null, null));
        waitUntil(() -> text(r).contains("मापन उपलब्ध छैन। फेरि प्रयास गर्नुहोस्।"));
        assertFalse(text(r).contains("🌊 Bagmati"));
    }
}

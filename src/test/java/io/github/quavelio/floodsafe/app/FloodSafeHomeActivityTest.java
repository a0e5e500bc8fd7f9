/*
 * Robolectric tests that drive the Home screen against Harness's local HTTP server, which
 * serveData loads before each test with canned JSON for stations, official notices, news, remote
 * config and forecasts. Helpers set a granted GPS location (at), open Home and wait until every
 * fetch has been answered and applied (open), and type questions into the assistant field (ask).
 * The tests then read the shown text through Harness.text and press views by their visible label.
 * They cover the launcher target, the four-headline news card, the language choice kept in shared
 * preferences, the location passed to Advanced, the assistant's answers and their rotation on
 * repeats, lessons in an empty news slot, and GPS inside or outside Nepal.
 */
package io.github.quavelio.floodsafe.app;

import static io.github.quavelio.floodsafe.app.Harness.click;
import static io.github.quavelio.floodsafe.app.Harness.serve;
import static io.github.quavelio.floodsafe.app.Harness.text;
import static io.github.quavelio.floodsafe.app.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FloodSafeHomeActivityTest {
    /** Open-Meteo's shape: one object for one point, an array for several. */
    static String weather(String q) {
        // Counts the comma-separated latitudes: "latitude=27.7&…" gives 1 and
        // "latitude=27.7,28.2&…" gives 2. If the query has no latitude parameter, the pattern does
        // not match and the whole query is split instead.
        int n = q.replaceAll(".*latitude=([^&]*).*", "$1").split(",").length;
        // Weather code 2, 62% cloud, 0.4 mm and 14.3 °C are the values the tests later expect to
        // see formatted as "… · 14.3°C · 0.4 mm · 62% …".
        String row = "{\"current\":{\"time\":\"2026-12-16T10:00\",\"weather_code\":2,\"cloud_cover\":62,\"precipitation\":0.4,\"temperature_2m\":14.3}}";
        // A single point gets a bare object and several points get an array of identical rows, so
        // every point in a batch gets the same weather.
        return n == 1 ? row : "[" + String.join(",", Collections.nCopies(n, row)) + "]";
    }

    /**
     * Harness.start clears the routes and the request log on every call, so each test begins with
     * exactly these routes and no answered requests.
     */
    @Before public void serveData() throws Exception {
        Harness.start();
        // Only a query that starts with kind=stations gets the station list. Any other query on
        // this path gets the rainfall series, whose 12.5 shows up as "12.50 mm" in the Advanced
        // forecast check.
        Harness.routes.put("/api/floodsafe-station-details", q -> q.startsWith("kind=stations") ? "{\"stations\":[{\"name\":\"Bagmati River at Khokana\",\"district\":\"Lalitpur\",\"level\":2.84,\"stage\":\"normal\",\"fresh\":true},{\"name\":\"Bishnumati River at Teku\",\"district\":\"Kathmandu\",\"level\":3.05,\"stage\":\"warning\",\"fresh\":true}]}" : "{\"rainfall\":[{\"date\":\"2026-04-14\",\"value\":12.5}],\"flow\":[]}");
        // One notice runs far into the future and the other closed in the past, so
        // sathiAnswersFromLoadedDataAndItsRules can check that only the current one is quoted.
        serve("/api/floodsafe-official-weather", "{\"items\":[{\"agency\":\"DHM\",\"titleNe\":\"भारी वर्षा सूचना\",\"validFrom\":\"2026-01-01T00:00:00+05:45\",\"validUntil\":\"2099-01-01T00:00:00+05:45\"},{\"agency\":\"NDRRMA\",\"titleNe\":\"पुरानो निगरानी\",\"validFrom\":\"2024-09-26T06:00:00+05:45\",\"validUntil\":\"2024-09-29T18:00:00+05:45\"}]}");
        StringBuilder news = new StringBuilder("{\"items\":[");
        // Five headlines numbered 1 to 5, so the Home test can show that the card lists four and
        // drops the fifth.
        for (int i = 1; i <= 5; i++) news.append(i > 1 ? "," : "").append("{\"title\":\"Headline ").append(i).append("\",\"source\":\"Paper ").append(i).append("\"}");
        serve("/api/floodsafe-live-feeds", news + "]}");
        // A single FAQ entry keyed on "helpline". Its Nepali answer is expected verbatim, because
        // the app starts in Nepali.
        serve("/api/floodsafe-remote-config", "{\"faq\":[{\"keywords\":[\"helpline\"],\"en\":\"Call 1149.\",\"ne\":\"११४९ मा फोन गर्नुहोस्।\"}]}");
        Harness.routes.put("/v1/forecast", FloodSafeHomeActivityTest::weather);
    }

    /**
     * Grants fine location and sets a last-known GPS location stamped with the current time. Tests
     * call it before building Home, or before delivering a permission result, so the location is
     * in place when Home reads it.
     */
    private static void at(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication(); shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER); l.setLatitude(lat); l.setLongitude(lon); l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Home, once every part it asked for has been answered and applied. */
    private static FloodSafeHomeActivity open() throws Exception {
        FloodSafeHomeActivity home = Robolectric.buildActivity(FloodSafeHomeActivity.class).setup().get();
        // The forecast prefix has a comma after its first latitude. It therefore matches only a
        // multi-point request that begins at that latitude, not the single GPS-point request.
        waitUntil(() -> Harness.answered("/api/floodsafe-station-details?kind=stations") > 0 && Harness.answered("/api/floodsafe-official-weather") > 0 && Harness.answered("/api/floodsafe-live-feeds") > 0 && Harness.answered("/api/floodsafe-remote-config") > 0 && Harness.answered("/v1/forecast?latitude=29.5467,") > 0);
        // A request is logged once its answer is sent, which is before the app parses and applies
        // it on the main thread. The looper is therefore idled for another 300 ms.
        long end = System.currentTimeMillis() + 300; waitUntil(() -> System.currentTimeMillis() > end);
        return home;
    }

    /** Types q into SATHI's field, presses Ask (the next view) and reads the answer below it. */
    private static String ask(FloodSafeHomeActivity home, String q) {
        // This relies on the field's parent holding the Ask button at index 2 and the answer view
        // at index 3. A layout change there breaks every ask call.
        EditText field = Harness.find(home.getWindow().getDecorView(), EditText.class); ViewGroup box = (ViewGroup) field.getParent();
        // The answer is read straight after performClick with no looper idle, so the test expects
        // it to be set during the click itself.
        field.setText(q); box.getChildAt(2).performClick();
        return ((TextView) box.getChildAt(3)).getText().toString();
    }


    @Test public void startsOnHomeLoadsDataAndAdvancedReturnsToIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launch intent must resolve to Home, not Advanced.
        assertEquals(FloodSafeHomeActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        FloodSafeHomeActivity home = open(); View r = home.getWindow().getDecorView();
        // Lines are formatted "• title (source)". Exactly the first four appear, and "Headline 5"
        // must not.
        assertTrue(text(r), text(r).contains("📰 समाचार\n• Headline 1 (Paper 1)\n• Headline 2 (Paper 2)\n• Headline 3 (Paper 3)\n• Headline 4 (Paper 4)\n") && !text(r).contains("Headline 5"));
        click(r, "उन्नत जानकारी");
        Intent next = shadowOf(home).getNextStartedActivity();
        // No location was granted in this test, so the intent carries no lat extra.
        assertEquals(FloodSafeAdvancedActivity.class.getName(), next.getComponent().getClassName()); assertFalse(next.hasExtra("lat"));
        FloodSafeAdvancedActivity advanced = Robolectric.buildActivity(FloodSafeAdvancedActivity.class, next).setup().get();
        // The back control finishes only Advanced; Home must stay alive underneath.
        click(advanced.getWindow().getDecorView(), "← गृह"); assertTrue(advanced.isFinishing()); assertFalse(home.isFinishing());
    }

    @Test public void languageButtonSwitchesHomeAndAdvanced() throws Exception {
        ActivityController<FloodSafeHomeActivity> c = Robolectric.buildActivity(FloodSafeHomeActivity.class).setup();
        click(c.get().getWindow().getDecorView(), "English");
        // Pressing English stores lang_en=true in the "floodsafe-native-full" preferences.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("floodsafe-native-full", 0).getBoolean("lang_en", false));
        // Home is read again through the controller after the click, and its labels are checked in
        // English.
        FloodSafeHomeActivity home = c.get(); View r = home.getWindow().getDecorView();
        assertTrue(text(r), text(r).contains("Advanced →") && text(r).contains("Ask\n") && text(r).contains("नेपाली"));
        click(r, "Advanced →");
        // Advanced is built from Home's next intent and shows an English title, so the language
        // choice reaches it through the stored preference.
        View advanced = Robolectric.buildActivity(FloodSafeAdvancedActivity.class, shadowOf(home).getNextStartedActivity()).setup().get().getWindow().getDecorView();
        assertTrue(text(advanced).contains("FloodSafe Nepal · Advanced"));
        // Pressing "नेपाली" switches Home back, and the English button label returns.
        click(r, "नेपाली"); r = c.get().getWindow().getDecorView();
        assertTrue(text(r), text(r).contains("उन्नत जानकारी →") && text(r).contains("English"));
    }

    @Test public void advancedFromHomeGetsTheLocationForItsForecast() throws Exception {
        at(27.7, 85.32); FloodSafeHomeActivity home = open(); View r = home.getWindow().getDecorView();
        // Weather code 2 with the served row is expected as one GPS weather line on Home.
        assertTrue(text(r), text(r).contains("📍 यहाँको मौसम: बादल · 14.3°C · 0.4 mm · 62% बादल"));
        click(r, "उन्नत जानकारी");
        Intent next = shadowOf(home).getNextStartedActivity();
        // The location's coordinates travel as the double extras lat and lon, exactly as set.
        assertEquals(27.7, next.getDoubleExtra("lat", 0), 1e-9); assertEquals(85.32, next.getDoubleExtra("lon", 0), 1e-9);
        View a = Robolectric.buildActivity(FloodSafeAdvancedActivity.class, next).setup().get().getWindow().getDecorView();
        // The 📈 tab loads the non-station series, and its 12.5 entry appears with two decimals
        // under a Nepali date label.
        click(a, "📈"); waitUntil(() -> text(a).contains("१ बैशाख\nअनुमानित वर्षा: 12.50 mm"));
    }

    @Test public void sathiAnswersFromLoadedDataAndItsRules() throws Exception {
        at(27.7, 85.32); FloodSafeHomeActivity home = open();
        // A question that names a river word is expected to return that gauge's level and stage.
        assertTrue(ask(home, "Bagmati river level?").contains("Bagmati River at Khokana: 2.84 m · normal (हालको)"));
        // A district name in the question selects that district's forecast, built from the batched
        // forecast row.
        assertTrue(ask(home, "Kathmandu weather?").startsWith("🌦 जिल्लाको मौसम अनुमान: Kathmandu\nबादल · 14.3°C · 0.4 mm · 62% बादल"));
        // With no river or district named, a weather question falls back to the phone's GPS
        // forecast.
        assertTrue(ask(home, "weather?").startsWith("🌤 फोनको GPS मौसम: बादल · 14.3°C"));
        String notice = ask(home, "सरकारी सूचना?");
        // Only the notice whose validity window covers now may appear.
        assertTrue(notice, notice.contains("DHM · भारी वर्षा सूचना") && !notice.contains("पुरानो निगरानी"));
        assertTrue(ask(home, "any news?").contains("• Headline 1 (Paper 1)"));
        assertTrue(ask(home, "badhi aayo").startsWith("🌊 बाढी आएमा पहिलो काम"));
        // A trailing space still counts as the same question, so the second ask gets the next of
        // the three flood variants, in the order shown.
        assertTrue("the same question again gives the next variant", ask(home, "badhi aayo ").startsWith("🎒 बाढी तयारीको सूची"));
        assertTrue(ask(home, "badhi aayo").startsWith("⚡ पानी बढ्दै गएमा"));
        // The FAQ keyword answer is returned alone, in Nepali, with nothing added.
        assertEquals("११४९ मा फोन गर्नुहोस्।", ask(home, "helpline?"));
        // Blank input gets the prompt that lists what can be asked.
        assertTrue(ask(home, "  ").startsWith("कुन नदी, जिल्लाको मौसम"));
    }

    @Test public void knowledgeQuestionsGetGyanLessonsAndTheNextOnRepeat() throws Exception {
        FloodSafeHomeActivity home = open();
        // "Gita advice" followed by "gita advice" differ only in case, yet they give the first and
        // then the second lesson.
        assertTrue(ask(home, "Gita advice").startsWith("📚 फलको चिन्ताभन्दा कर्ममा ध्यान\n"));
        assertTrue(ask(home, "gita advice").startsWith("📚 सफलता र असफलतामा सन्तुलन\n"));
        assertTrue(ask(home, "password tips").startsWith("📚 पासवर्ड र दुई-चरण सुरक्षा\n"));
        // "digital" must reach the password lesson rather than continuing the Gita sequence.
        assertTrue("digital is no gita", ask(home, "digital safety").startsWith("📚 पासवर्ड र दुई-चरण सुरक्षा\n"));
        assertTrue(ask(home, "water cycle").contains("जलचक्र कसरी चल्छ?\n") && ask(home, "water cycle").contains("सन्दर्भ: "));
    }

    @Test public void newsSlotShowsGyanLessonsWhenNoNewsLoaded() throws Exception {
        // With the route removed, Harness answers this path with a 404 but still logs it, so the
        // waitUntil below can detect the failed load.
        Harness.routes.remove("/api/floodsafe-live-feeds");
        FloodSafeHomeActivity home = Robolectric.buildActivity(FloodSafeHomeActivity.class).setup().get(); View r = home.getWindow().getDecorView();
        waitUntil(() -> Harness.answered("/api/floodsafe-live-feeds") > 0);
        GyanKnowledge.Entry first = GyanKnowledge.ITEMS.get(0), second = GyanKnowledge.ITEMS.get(1);
        // The slot shows the first GyanKnowledge entry as title, body and "सन्दर्भ: " source, and
        // no 📰 news header.
        assertTrue(text(r), text(r).contains("📚 ज्ञान · भगवद्गीताको जीवन ज्ञान\n" + first.neTitle + "\n" + first.neBody + "\nसन्दर्भ: " + first.source) && !text(r).contains("📰"));
        // The next-lesson button advances the slot to the second entry.
        click(r, "अर्को पाठ"); assertTrue(text(r).contains(second.neTitle + "\n" + second.neBody));
    }

    @Test public void gpsAnswerFollowsWhetherTheLocationIsInNepal() throws Exception {
        // A Kathmandu location lies inside the boundary, so the GPS answer is the inside-Nepal
        // text.
        at(27.7, 85.32); assertTrue(ask(open(), "gps location?").startsWith("नेपालभित्र GPS उपलब्ध छ"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FloodSafeHomeActivity home = open();
        // With permission denied, Home asks for it using request code 1.
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        // at re-grants the permission and moves the location to the point MapRulesTest labels
        // Delhi. The granted result is then delivered by hand with that same code 1.
        at(28.61, 77.21); home.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A "°C" appears once the weather for the new location has been fetched and shown.
        waitUntil(() -> text(home.getWindow().getDecorView()).contains("°C"));
        assertTrue(ask(home, "gps location?").startsWith("नेपालबाहिर नेपालको नजिकको नदी अलर्ट लागू हुँदैन"));
    }
}

/*
 * Loads district coordinates from a bundled asset. It asks the weather service for current
 * conditions in batches of fifteen points and merges each answer into a copy of its point. The
 * merged list is cached in shared preferences for twenty minutes. fetch returns the cache while it
 * is fresh. Otherwise any failed, short or oversized batch throws, and nothing is stored.
 * condition and icon turn a weather code into a label or a symbol.
 */
package io.github.quavelio.floodsafe.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Fetches and caches current Open-Meteo weather for representative district points. */
final class DistrictWeatherStore {
    /**
     * Twenty minutes, which is 1,200,000 ms.
     */
    static final long CACHE_MS = 20L * 60L * 1000L;
    static final String PREFS = "floodsafe-district-model";
    /** Open-Meteo's forecast URL; the floodsafe.weather system property points runs and tests at another server. */
    static final String WEATHER = System.getProperty("floodsafe.weather", "https://api.open-meteo.com/v1/forecast");
    /** The current conditions asked of WEATHER after the points, for the districts and for the phone's location. */
    static final String CURRENT = "&current=weather_code,cloud_cover,precipitation,temperature_2m&timezone=Asia%2FKathmandu&forecast_days=1";
    private DistrictWeatherStore() { }

    /**
     * The asset must be an object with a districts array. fetch reads lat and lon from each entry
     * with getDouble, so both must be present.
     */
    static JSONArray districts(Context ctx) throws Exception {
        return new JSONObject(asset(ctx, "district-weather-points.json")).getJSONArray("districts");
    }

    /** A UTF-8 text file from the app's assets. */
    static String asset(Context ctx, String name) throws Exception {
        // The whole file is buffered before decoding, so a multibyte character split across two 8
        // KB reads still decodes correctly.
        try (InputStream in = ctx.getAssets().open(name)) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int read; while ((read = in.read(b)) != -1) out.write(b, 0, read); return out.toString("UTF-8"); }
    }

    static JSONArray fetch(Context ctx) throws Exception {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE); long now = System.currentTimeMillis();
        // A missing timestamp reads as 0, so the cache is stale. Cached data that fails to parse
        // falls through to a fresh fetch.
        if (now - prefs.getLong("when", 0) < CACHE_MS) { try { return new JSONArray(prefs.getString("data", "[]")); } catch (Exception ignored) { } }
        JSONArray points = districts(ctx); JSONArray result = new JSONArray();
        // Points are sent fifteen per request. For 40 points, the batches are 0–15, 15–30 and
        // 30–40.
        for (int start = 0; start < points.length(); start += 15) {
            int end = Math.min(start + 15, points.length()); StringBuilder lat = new StringBuilder(), lon = new StringBuilder();
            // Locale.US forces a decimal point, so commas only ever separate coordinates.
            for (int i=start;i<end;i++) { JSONObject p = points.getJSONObject(i); if (i > start) { lat.append(','); lon.append(','); } lat.append(String.format(Locale.US, "%.4f", p.getDouble("lat"))); lon.append(String.format(Locale.US, "%.4f", p.getDouble("lon"))); }
            String url = WEATHER + "?latitude=" + lat + "&longitude=" + lon + CURRENT;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setConnectTimeout(11000); c.setReadTimeout(16000);
            // A body over 1,800,000 bytes aborts the batch. A lone object is wrapped in an array,
            // so a one-point batch parses too. Rows without current are skipped, which can make
            // the result shorter than the point list. Missing fields become −1 or NaN. The
            // connection is closed even when an exception is thrown.
            try { if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("Weather HTTP " + c.getResponseCode()); ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] b = new byte[8192]; int r; while ((r = in.read(b)) != -1) { out.write(b, 0, r); if (out.size() > 1800000) throw new IllegalStateException("Weather response too large"); } } Object parsed = new JSONTokener(out.toString("UTF-8")).nextValue(); JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray().put(parsed); if (rows.length() != end - start) throw new IllegalStateException("District response incomplete"); for (int i=0;i<rows.length();i++) { JSONObject p = points.getJSONObject(start + i), w = rows.optJSONObject(i); if (w == null || w.optJSONObject("current") == null) continue; JSONObject cur = w.getJSONObject("current"); JSONObject item = new JSONObject(p.toString()); item.put("code", cur.optInt("weather_code", -1)); item.put("cloud", cur.optDouble("cloud_cover", Double.NaN)); item.put("rain", cur.optDouble("precipitation", Double.NaN)); item.put("temperature", cur.optDouble("temperature_2m", Double.NaN)); item.put("observedAt", cur.optString("time", "")); item.put("source", "Open-Meteo weather model (representative district point)"); result.put(item); } } finally { c.disconnect(); }
        }
        // Fewer than 70 rows throws without caching. The stored time is the moment the fetch
        // began.
        if (result.length() < 70) throw new IllegalStateException("District forecast is incomplete"); prefs.edit().putLong("when", now).putString("data", result.toString()).apply(); return result;
    }

    /**
     * Checks run in order, so a code of 96 is reported as a thunderstorm before any other range is
     * tested. Codes of 71–77 that are not listed and all negative codes fall through to
     * Unavailable. When en is false, the Nepali label is returned.
     */
    static String condition(int code, boolean en) { if (code >= 95) return en ? "Thunderstorm" : "चट्याङ"; if (code == 71 || code==73 || code==75 || code==77 || (code>=85 && code<=86)) return en?"Snow":"हिमपात"; if ((code>=51&&code<=67)||(code>=80&&code<=82)) return en?"Rain":"वर्षा"; if (code==45||code==48) return en?"Fog":"कुहिरो"; if (code>=2&&code<=3) return en?"Cloudy":"बादल"; if (code==1) return en?"Partly cloudy":"आंशिक बादल"; if (code==0) return en?"Sunny":"घाम"; return en?"Unavailable":"उपलब्ध छैन"; }
    /**
     * Uses the same check order as condition, but its snow range takes every code from 71 to 77.
     * Any unmatched code, including −1, gives "?".
     */
    static String icon(int code) { if (code >= 95) return "\u26c8"; if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "\u2744"; if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return "\ud83c\udf27"; if (code == 45 || code == 48) return "\ud83c\udf2b"; if (code >= 2 && code <= 3) return "\u2601"; if (code == 1) return "\u26c5"; if (code == 0) return "\u2600"; return "?"; }
}

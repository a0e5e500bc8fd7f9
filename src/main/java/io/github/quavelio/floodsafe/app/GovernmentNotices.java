package io.github.quavelio.floodsafe.app;

import java.time.OffsetDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

/** Decides which official notices are in force, and reads their titles. */
final class GovernmentNotices {
    private GovernmentNotices() { }

    /** The response's "items" that valid accepts at now, in their order. */
    static JSONArray active(JSONObject response, long now) {
        JSONArray out = new JSONArray(), items = response == null ? null : response.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject o = items.optJSONObject(i); if (valid(o, now)) out.put(o); }
        return out;
    }

    /**
     * In force from validFrom up to but not including validUntil, both ISO-8601 with an offset,
     * e.g. 2026-07-01T06:00:00+05:45. A missing or unreadable time makes the notice invalid.
     */
    static boolean valid(JSONObject o, long now) {
        if (o == null) return false;
        try { return millis(o, "validFrom") <= now && now < millis(o, "validUntil"); } catch (Exception e) { return false; }
    }

    /** An ISO-8601 time with an offset, as epoch milliseconds. */
    static long millis(JSONObject o, String key) throws Exception { return OffsetDateTime.parse(o.getString(key)).toInstant().toEpochMilli(); }

    /** titleEn or titleNe by language, falling back to the plain title when that one is missing or blank. */
    static String title(JSONObject o, boolean en) { String t = o.optString(en ? "titleEn" : "titleNe", "").trim(); return t.isEmpty() ? o.optString("title", "") : t; }
}

package io.github.quavelio.floodsafe.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** FAQ answers published through the data API, used by SATHI before its own rules. */
final class FloodSafeRemoteConfig {
    private static volatile JSONArray faq;
    private FloodSafeRemoteConfig() { }

    /** Loads the FAQ from the data API, replacing what was loaded before; throws when the request fails. */
    static void load() throws Exception { JSONArray a = FloodSafeAdvancedActivity.get(FloodSafeAdvancedActivity.API + "floodsafe-remote-config").optJSONArray("faq"); faq = a == null ? new JSONArray() : a; }

    /**
     * q is the already lowercased question. The first entry with a keyword that q contains wins;
     * its answer is in the chosen language, or null when that text is missing.
     */
    static String answerFAQ(String q, boolean en) {
        JSONArray list = faq; if (list == null || q == null) return null;
        for (int i = 0; i < list.length(); i++) { JSONObject o = list.optJSONObject(i); JSONArray keys = o == null ? null : o.optJSONArray("keywords"); if (keys == null) continue;
            for (int k = 0; k < keys.length(); k++) { String key = keys.optString(k, "").trim().toLowerCase(Locale.ROOT); if (!key.isEmpty() && q.contains(key)) { String a = o.optString(en ? "en" : "ne", ""); return a.isEmpty() ? null : a; } } }
        return null;
    }
}

/*
 * Robolectric JUnit tests check notice validity windows and list filtering, the language fallback
 * for notice titles, FAQ keyword matching against remote config, and Bikram Sambat short dates
 * with Nepali digits. Each test calls static methods and asserts their results. The FAQ test must
 * start the harness and serve the config before loading it, then ask questions.
 */
package io.github.quavelio.floodsafe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.OffsetDateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the Advanced screen and SATHI rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Turns an offset ISO timestamp into epoch milliseconds, the unit the notice checks take.
     */
    private static long at(String iso) { return OffsetDateTime.parse(iso).toInstant().toEpochMilli(); }

    @Test public void noticeIsValidFromItsStartUpToButNotAtItsEnd() throws Exception {
        // A start of 06:00 at +05:45 is 00:15 UTC, so the window runs from 2026-07-01T00:15Z up to
        // 2026-07-02T06:00Z.
        JSONObject n = new JSONObject("{\"validFrom\":\"2026-07-01T06:00:00+05:45\",\"validUntil\":\"2026-07-02T06:00:00Z\"}");
        // One millisecond before the start is outside the window, and the end instant itself is
        // excluded.
        assertFalse(GovernmentNotices.valid(n, at("2026-07-01T00:14:59.999Z")));
        assertTrue(GovernmentNotices.valid(n, at("2026-07-01T00:15:00Z")));
        assertTrue(GovernmentNotices.valid(n, at("2026-07-02T05:59:59.999Z")));
        assertFalse(GovernmentNotices.valid(n, at("2026-07-02T06:00:00Z")));
        long now = at("2026-07-01T12:00:00Z");
        // A null notice, a missing validUntil and an unparseable date all count as not valid.
        assertFalse(GovernmentNotices.valid(null, now));
        assertFalse(GovernmentNotices.valid(new JSONObject("{\"validFrom\":\"2026-07-01T06:00:00+05:45\"}"), now));
        assertFalse(GovernmentNotices.valid(new JSONObject("{\"validFrom\":\"1 July 2026\",\"validUntil\":\"2026-07-02T06:00:00Z\"}"), now));
        // The list holds the valid notice, an empty object, and a copy that ended at 11:00Z,
        // before now (12:00Z), so only the first stays active.
        JSONObject list = new JSONObject().put("items", new org.json.JSONArray().put(n).put(new JSONObject()).put(new JSONObject(n.toString()).put("validUntil", "2026-07-01T11:00:00Z")));
        assertEquals(1, GovernmentNotices.active(list, now).length());
        // With no items key, the result is an empty array.
        assertEquals(0, GovernmentNotices.active(new JSONObject(), now).length());
    }

    @Test public void noticeTitleFollowsLanguageThenPlainTitle() throws Exception {
        // titleNe is empty, so the Nepali request falls back to the plain title.
        JSONObject o = new JSONObject("{\"titleEn\":\"Flood watch\",\"titleNe\":\"\",\"title\":\"बाढी निगरानी\"}");
        assertEquals("Flood watch", GovernmentNotices.title(o, true));
        assertEquals("बाढी निगरानी", GovernmentNotices.title(o, false));
    }

    @Test public void faqAnswersFirstEntryWhoseKeywordTheQuestionContains() throws Exception {
        Harness.start();
        // Matching is case-insensitive. The empty keyword matches nothing, or "help me" would get
        // the first answer.
        Harness.serve("/api/floodsafe-remote-config", "{\"faq\":[{\"keywords\":[\"\",\"Helpline\"],\"en\":\"Call 1149.\",\"ne\":\"११४९ मा फोन गर्नुहोस्।\"},{\"keywords\":[\"help\"],\"en\":\"Second\",\"ne\":\"\"}]}");
        FloodSafeRemoteConfig.load();
        assertEquals("Call 1149.", FloodSafeRemoteConfig.answerFAQ("what is the helpline number?", true));
        assertEquals("११४९ मा फोन गर्नुहोस्।", FloodSafeRemoteConfig.answerFAQ("helpline", false));
        assertEquals("Second", FloodSafeRemoteConfig.answerFAQ("help me", true));
        // An empty Nepali answer gives null rather than the English text or the next entry.
        assertNull("no Nepali text", FloodSafeRemoteConfig.answerFAQ("help me", false));
        assertNull(FloodSafeRemoteConfig.answerFAQ("river level", true));
    }

    @Test public void bikramSambatDateEdges() {
        // The day before is answered with month-day only. The 13th to 14th of May crosses from 30
        // Baishakh to 1 Jestha, and any time part is ignored.
        assertEquals("१ बैशाख", NepalBs.shortDate("1943-04-14"));
        assertEquals("04-13", NepalBs.shortDate("1943-04-13"));
        assertEquals("३० बैशाख", NepalBs.shortDate("1943-05-13"));
        assertEquals("१ जेठ", NepalBs.shortDate("1943-05-14T08:00"));
        assertEquals("१ बैशाख", NepalBs.shortDate("2026-04-14"));
        assertEquals("२०४५-०१", NepalBs.neDigits("2045-01"));
        // Unpadded and impossible dates come back as given.
        assertEquals("2040-01-01", NepalBs.shortDate("2040-01-01"));
        assertEquals("2026-4-1", NepalBs.shortDate("2026-4-1"));
        assertEquals("2026-02-30", NepalBs.shortDate("2026-02-30"));
    }
}

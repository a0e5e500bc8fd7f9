/*
 * Builds and shows a bottom-anchored dialog describing one river gauge or river segment: a status
 * pill, the current water level, the observation time, and, for gauges, warning and danger
 * threshold cards with the distance to the nearer relevant threshold. `show` first reduces the raw
 * stage text plus the freshness flag to one of five keys with `normalized`, then uses that key for
 * both the accent colour and the status label. Every view is built in code through the small
 * `text`, `params`, `bg` and `dp` helpers, so all sizes are density-scaled. The dialog window is
 * styled once before `show()` and again after it.
 */
package io.github.quavelio.floodsafe.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class StationDetailSheet {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private StationDetailSheet() { }

    /**
     * Passes NaN for both thresholds, so a gauge shown through this overload gets dash cards and
     * the "unavailable" note.
     */
    static void show(Context context, String name, String stage, double level, boolean fresh, long observedAt, String details, boolean english, boolean riverSegment) {
        show(context, name, stage, level, fresh, observedAt, details, english, riverSegment, Double.NaN, Double.NaN);
    }

    /**
     * A null context returns without showing anything. `english` picks between English and Nepali
     * text throughout, and `riverSegment` suppresses the whole threshold section.
     */
    static void show(Context context, String name, String stage, double level, boolean fresh, long observedAt, String details, boolean english, boolean riverSegment, double warningLevel, double dangerLevel) {
        if (context == null) return;
        int ink = Color.rgb(28, 49, 72);
        int muted = Color.rgb(95, 111, 126);
        int stone = Color.rgb(208, 194, 174);
        int gold = Color.rgb(176, 126, 54);
        int pad = dp(context, 18);
        // A reading that is not fresh always normalizes to "stale", whatever the stage says, so
        // the pill reads OLD / UNVERIFIED in grey.
        String normalized = normalized(stage, fresh);
        int accent = accent(normalized);
        Dialog dialog = new Dialog(context);
        ScrollView scroller = new ScrollView(context);
        scroller.setFillViewport(false);
        scroller.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, dp(context, 12), pad, dp(context, 23));
        content.setBackground(bg(context, Color.rgb(255, 250, 241), Color.rgb(226, 202, 165), 25));
        // The scroller wraps its content here, but its final height is fixed after the dialog is
        // shown, at the end of this method.
        scroller.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        View handle = new View(context);
        handle.setBackground(bg(context, stone, 0, 6));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(context, 44), dp(context, 5));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(context, 18);
        content.addView(handle, handleParams);
        TextView type = text(context, riverSegment ? (english ? "🗺️  RIVER SEGMENT" : "🗺️  नदी खण्ड") : (english ? "🇳🇵  OFFICIAL RIVER GAUGE" : "🇳🇵  आधिकारिक नदी स्टेशन"), 12, true, gold);
        content.addView(type);
        TextView title = text(context, name == null || name.isEmpty() ? (english ? "River station" : "नदी स्टेशन") : name, 22, true, ink);
        content.addView(title, params(context, 0, 6, 0, 14));
        TextView status = text(context, "● " + statusText(normalized, english), 13, true, accent);
        status.setBackground(bg(context, Color.WHITE, accent, 14));
        status.setPadding(dp(context, 13), dp(context, 8), dp(context, 13), dp(context, 8));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.bottomMargin = dp(context, 12);
        content.addView(status, statusParams);
        LinearLayout metric = new LinearLayout(context);
        metric.setOrientation(LinearLayout.VERTICAL);
        metric.setPadding(dp(context, 15), dp(context, 14), dp(context, 15), dp(context, 13));
        metric.setBackground(bg(context, Color.WHITE, Color.rgb(218,226,235), 19));
        content.addView(metric, params(context, 0, 0, 0, 14));
        TextView label = text(context, english ? "WATER LEVEL · DHM/BIPAD" : "पानीको सतह · DHM/BIPAD", 11, true, muted);
        metric.addView(label);
        // A finite level that is not fresh still counts as no reading and shows the smaller "Not
        // current" text instead of a number.
        boolean hasReading = Double.isFinite(level) && fresh;
        TextView value = text(context, hasReading ? String.format(Locale.US, "%.2f m", level) : (english ? "—  Not current" : "—  ताजा मापन छैन"), hasReading ? 31 : 22, true, ink);
        metric.addView(value, params(context, 0, 4, 0, 0));
        String time = humanTime(observedAt, english);
        metric.addView(text(context, (english ? "⏱ Observed: " : "⏱ मापन: ") + time, 12, false, muted), params(context, 0, 9, 0, 0));

        if (!riverSegment) {
            // Zero, negative, NaN and infinite thresholds all become NaN, which every later check
            // treats as missing.
            double warningThreshold = validThreshold(warningLevel);
            double dangerThreshold = validThreshold(dangerLevel);
            LinearLayout thresholds = new LinearLayout(context);
            thresholds.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout warning = thresholdCard(context, english ? "🟠 WARNING LEVEL" : "🟠 चेतावनी तह", warningThreshold, Color.rgb(222,135,61), ink, muted);
            LinearLayout danger = thresholdCard(context, english ? "🔴 DANGER LEVEL" : "🔴 खतरा तह", dangerThreshold, Color.rgb(213,72,83), ink, muted);
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); leftParams.setMargins(0, 0, dp(context,5), 0);
            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); rightParams.setMargins(dp(context,5), 0, 0, 0);
            thresholds.addView(warning, leftParams); thresholds.addView(danger, rightParams);
            content.addView(thresholds, params(context, 0, 0, 0, 12));
            // The distance line needs a reading and at least one threshold. The target is the
            // danger level once it is reached, otherwise the warning level, falling back to danger
            // when warning is missing. With warning 4.0 and danger 5.5: level 4.6 gives "0.60 m
            // above warning" in red, and level 5.8 gives "0.30 m above danger". With only danger
            // 5.5, level 3.2 gives "2.30 m below danger" in blue.
            if (hasReading && (Double.isFinite(warningThreshold) || Double.isFinite(dangerThreshold))) {
                boolean dangerReached = Double.isFinite(dangerThreshold) && level >= dangerThreshold;
                double target = dangerReached || !Double.isFinite(warningThreshold) ? dangerThreshold : warningThreshold;
                String levelName = dangerReached ? (english ? "danger" : "खतरा") : Double.isFinite(warningThreshold) ? (english ? "warning" : "चेतावनी") : (english ? "danger" : "खतरा");
                String gap = String.format(Locale.US, "%.2f m", Math.abs(target - level)) + " " + (english ? (level >= target ? "above " : "below ") : (level >= target ? "माथि · " : "तल · ")) + levelName;
                TextView gapView = text(context, "📏 " + gap, 12, true, level >= target ? Color.rgb(202,67,69) : Color.rgb(56,103,134));
                content.addView(gapView, params(context, 0, 0, 0, 12));
            } else if (!Double.isFinite(warningThreshold) && !Double.isFinite(dangerThreshold)) {
                content.addView(text(context, english ? "Official warning/danger thresholds are unavailable for this station." : "यस स्टेशनको आधिकारिक चेतावनी/खतरा सीमा उपलब्ध छैन।", 11, false, muted), params(context, 0, 0, 0, 12));
            }
        }
        // The details box is added only for non-null text that is not blank after trimming.
        if (details != null && !details.trim().isEmpty()) {
            LinearLayout quality = new LinearLayout(context);
            quality.setOrientation(LinearLayout.VERTICAL);
            quality.setPadding(dp(context, 14), dp(context, 13), dp(context, 14), dp(context, 13));
            quality.setBackground(bg(context, Color.rgb(245,251,255), Color.rgb(208,230,241), 18));
            quality.addView(text(context, details, 13, false, ink));
            content.addView(quality, params(context, 0, 0, 0, 14));
        }
        content.addView(text(context, english ? "Source: DHM / BIPAD · A nearby gauge is not a reading at every river segment. Check observation time and official warning thresholds." : "स्रोत: DHM / BIPAD · नजिकको स्टेशनको मापन सबै नदीको सीधा मापन होइन। समय र आधिकारिक चेतावनी सीमा जाँच्नुहोस्।", 11, false, muted), params(context, 0, 0, 0, 12));
        Button close = new Button(context);
        close.setText(english ? "Back to map" : "नक्सामा फर्कनुहोस्");
        close.setAllCaps(false); close.setTextSize(15); close.setTextColor(Color.WHITE); close.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        close.setBackground(bg(context, Color.rgb(41,93,127), Color.rgb(41,93,127), 17));
        // The listener captures the dialog created above, so the button closes this sheet only.
        close.setOnClickListener(v -> dialog.dismiss());
        content.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 52)));
        dialog.setContentView(scroller);
        // Before showing, the window gets a transparent background so the rounded content
        // background is what is seen, and the area behind is dimmed to 0.53.
        Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams lp = window.getAttributes(); lp.dimAmount = 0.53f; window.setAttributes(lp); }
        // Bottom gravity and full width are applied once the dialog is showing, and the
        // transparent background is set again.
        dialog.show(); window = dialog.getWindow(); if (window != null) { window.setGravity(Gravity.BOTTOM); window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); window.setBackgroundDrawableResource(android.R.color.transparent); }
        // The scroller gets an exact height: the smaller of 650dp and 78% of the screen height. At
        // density 2.0 on a 1600-pixel screen this is min(1300, 1248) = 1248 px, even when the
        // content is shorter.
        scroller.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Math.min(dp(context, 650), (int) (context.getResources().getDisplayMetrics().heightPixels * 0.78f))));
    }

    /**
     * Maps an unusable threshold to NaN so callers test with `Double.isFinite` alone.
     */
    private static double validThreshold(double value) { return Double.isFinite(value) && value > 0 ? value : Double.NaN; }

    /**
     * A missing value shows a dash in muted colour at 16sp. A real one shows two decimals in ink
     * at 19sp. The border uses the card's accent colour.
     */
    private static LinearLayout thresholdCard(Context context, String label, double meters, int accent, int ink, int muted) {
        LinearLayout card = new LinearLayout(context); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(context,11), dp(context,11), dp(context,9), dp(context,11)); card.setBackground(bg(context, Color.WHITE, accent, 15));
        card.addView(text(context, label, 10, true, accent)); card.addView(text(context, Double.isFinite(meters) ? String.format(Locale.US, "%.2f m", meters) : "—", Double.isFinite(meters) ? 19 : 16, true, Double.isFinite(meters) ? ink : muted), params(context, 0, 5, 0, 0));
        return card;
    }

    /**
     * Times of zero or less mean no observation time. Others are shown in the Asia/Kathmandu zone
     * with English month and AM/PM names in both languages, suffixed NPT. Any formatting failure
     * returns a dash.
     */
    private static String humanTime(long epochMillis, boolean english) {
        if (epochMillis <= 0) return english ? "Time unavailable" : "मापन समय उपलब्ध छैन";
        try { return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.of("Asia/Kathmandu")).format(DateTimeFormatter.ofPattern(english ? "d MMM yyyy, h:mm a" : "yyyy-MM-dd, h:mm a", Locale.ENGLISH)) + " NPT"; } catch (Exception ignored) { return "—"; }
    }
    /**
     * Matching is case-insensitive on substrings, and the first hit in the order danger, warning,
     * alert, normal wins. So "Orange Warning" becomes warning, and a stage containing both
     * "danger" and "warning" becomes danger. Null or unmatched stages fall to "stale".
     */
    static String normalized(String stage, boolean fresh) { if (!fresh) return "stale"; String s = stage == null ? "" : stage.toLowerCase(Locale.ROOT); if (s.contains("danger") || s.contains("red")) return "danger"; if (s.contains("warning") || s.contains("orange")) return "warning"; if (s.contains("alert") || s.contains("watch") || s.contains("yellow")) return "alert"; if (s.contains("normal") || s.contains("blue")) return "normal"; return "stale"; }
    /** The colour of a normalized stage, on the sheet and on the map. */
    static int accent(String normalized) { return "danger".equals(normalized) ? Color.rgb(225, 53, 76) : "warning".equals(normalized) ? Color.rgb(236, 118, 35) : "alert".equals(normalized) ? Color.rgb(225, 171, 32) : "normal".equals(normalized) ? Color.rgb(46, 140, 218) : Color.rgb(125, 144, 160); }
    /**
     * Any key other than the four named stages, including "stale", gets the old/unverified label.
     */
    private static String statusText(String status, boolean english) { switch (status) { case "danger": return english ? "DANGER" : "खतरा"; case "warning": return english ? "WARNING" : "चेतावनी"; case "alert": return english ? "WATCH / ALERT" : "निगरानी"; case "normal": return english ? "NORMAL" : "सामान्य"; default: return english ? "OLD / UNVERIFIED" : "पुरानो / अपुष्ट"; } }
    /**
     * The size is in sp. Each line gets 2dp extra spacing plus a 1.08 multiplier, and bold uses
     * the default typeface.
     */
    private static TextView text(Context c, String value, int sp, boolean bold, int color) { TextView v = new TextView(c); v.setText(value); v.setTextSize(sp); v.setTextColor(color); v.setLineSpacing(dp(c,2), 1.08f); if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return v; }
    /**
     * Full width, wrap-content height, with each margin given in dp and converted here.
     */
    private static LinearLayout.LayoutParams params(Context c, int l, int t, int r, int b) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(dp(c,l), dp(c,t), dp(c,r), dp(c,b)); return p; }
    /**
     * A stroke of 0 means no border, so a fully transparent stroke colour cannot be requested. The
     * handle relies on this. Radius and stroke width are in dp.
     */
    private static GradientDrawable bg(Context c, int fill, int stroke, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(c, radius)); if (stroke != 0) d.setStroke(dp(c,1), stroke); return d; }
    /**
     * Rounds the density-scaled value, for example 18dp at density 2.625 gives 47.25, which rounds
     * to 47 px.
     */
    private static int dp(Context c, int value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }
}

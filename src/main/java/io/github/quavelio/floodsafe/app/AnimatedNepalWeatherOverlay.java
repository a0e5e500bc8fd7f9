/*
 * Draws an animated sky across the whole view from three inputs: a sun with turning rays, up to
 * seven drifting clouds, falling rain streaks and a thunder flash. setConditions clamps the inputs
 * and asks for a redraw. onDraw derives every moving part from the time elapsed since
 * construction. Each frame then schedules the next one 60 ms later while the view is attached, so
 * the animation runs without any outside timer.
 */
package io.github.quavelio.floodsafe.app;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

final class AnimatedNepalWeatherOverlay extends View {
    private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    /**
     * Cloud cover and rain strength are both kept as 0–100 scores. thunder turns on the periodic
     * screen flash.
     */
    private float cloud = 35, rain = 0; private boolean thunder = false;
    /**
     * Each value is the starting horizontal phase of one cloud, as a fraction of the width. There
     * are seven entries, which matches the cap on the cloud count in onDraw.
     */
    private final float[] offset = new float[] { .09f, .37f, .61f, .84f, .19f, .48f, .78f };
    /**
     * The reference time from which onDraw measures animation progress.
     */
    private long since = System.currentTimeMillis();
    AnimatedNepalWeatherOverlay(Context ctx) { super(ctx); setWillNotDraw(false); setClickable(false); }
    /**
     * Precipitation is scaled by 25 before clamping, so 2 gives 50 and anything from 4 up gives
     * 100. Codes of 95 and above count as thunder.
     */
    void setConditions(double clouds, double precipitation, int code) { cloud = (float) Math.max(0, Math.min(100, clouds)); rain = (float) Math.max(0, Math.min(100, precipitation * 25)); thunder = code >= 95; invalidate(); }
    /**
     * t counts 24-second loops since the view was made, without wrapping, so nothing jumps back.
     */
    @Override protected void onDraw(Canvas c) { super.onDraw(c); float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return; float den = getResources().getDisplayMetrics().density; long now = System.currentTimeMillis(); float t = (now - since) / 24000f;
        // The sun is hidden from 70 cloud upward.
        if (cloud < 70) { // sun with rotating rays, fading as cloud cover grows
            // Ray opacity falls linearly with cloud cover: 130 at 0 cloud, 65 at 50. The radius is
            // never under 13 dp, even on narrow views.
            float sx = w * .83f, sy = h * .16f, r = Math.max(13 * den, w * .035f); paint.setStrokeWidth(2 * den); paint.setStyle(android.graphics.Paint.Style.STROKE); paint.setColor(android.graphics.Color.argb((int)((1 - cloud/100f) * 130), 255, 205, 58));
            // There are twelve rays 30° apart. The angle grows by π per unit of t, so the rays
            // make one full turn every two 24-second loops.
            for (int i=0;i<12;i++) { double a = t * Math.PI + i * Math.PI / 6; float x1 = (float) Math.cos(a) * r * 1.3f, y1 = (float) Math.sin(a) * r * 1.3f, x2 = (float) Math.cos(a) * r * 1.65f, y2 = (float) Math.sin(a) * r * 1.65f; c.drawLine(sx+x1, sy+y1, sx+x2, sy+y2, paint); }
            paint.setStyle(android.graphics.Paint.Style.FILL); paint.setColor(android.graphics.Color.argb((int)(215 * (1 - cloud/100f)), 255, 225, 94)); c.drawCircle(sx, sy, r, paint);
        }
        // The cloud count is ceil(cloud × 7 / 100). For example, 35 gives ceil(2.45) = 3, 100
        // gives 7 and 0 gives none. The cap of 7 keeps the index inside offset.
        int n = Math.min(7, Math.max(0, (int)Math.ceil(cloud * 7 / 100f)));
        // Each cloud moves at 0.25 + 0.01·i widths per loop, so no two clouds keep the same
        // spacing. Taking the remainder by 1.35 and subtracting 0.15 sends each cloud from −0.15
        // to 1.2 of the width, so it enters and leaves off screen. Rows cycle through four
        // heights.
        for (int i=0;i<n;i++) { float x = (offset[i] + t * (.25f + i * .01f)) % 1.35f - .15f, y = h * (.14f + (i % 4) * .20f), r = Math.max(14 * den, w * (.045f + (i % 3) * .009f)); paint.setStyle(android.graphics.Paint.Style.FILL); paint.setColor(android.graphics.Color.argb(90 + (int)(cloud * .7f), 248, 251, 255)); c.drawOval(x * w - r, y, x * w + r, y + r * .6f, paint); c.drawCircle(x * w - r * .37f, y, r * .55f, paint); c.drawCircle(x * w + r * .23f, y - r * .12f, r * .65f, paint); }
        // There are 12 drops, plus 0.7 per rain point, which gives 82 at full rain. The index
        // multipliers scatter the start positions, and the modulo wraps each drop back to the top
        // and the left edge.
        if (rain > .1f) { paint.setStrokeWidth(Math.max(1.1f * den, w * .003f)); paint.setColor(android.graphics.Color.argb(130, 47, 176, 231)); int drops = 12 + (int)(rain * .7f); for (int i=0;i<drops;i++) { float x = (float)((i * 57.47 + t * 900) % w), y = (float)((i * 49.91 + t * 1350) % h); c.drawLine(x, y, x - 4*den, y + 10*den, paint); } }
        // The flash is lit for the first 110 ms of every 8.4 s of wall-clock time, which covers
        // about one or two 60 ms frames.
        if (thunder && ((now % 8400) < 110)) { paint.setStyle(android.graphics.Paint.Style.FILL); paint.setColor(android.graphics.Color.argb(52, 255, 255, 255)); c.drawRect(0,0,w,h,paint); }
        // Redraws are rescheduled only while the view is in a window, so a detached view stops
        // animating.
        if (getWindowToken() != null) postInvalidateDelayed(60);
    }
}

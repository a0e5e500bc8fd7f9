package io.github.quavelio.floodsafe.app;

import android.view.View;

/** Pads a screen's root so that its content clears the system bars. */
final class SafeInsets {
    private SafeInsets() { }

    /**
     * The view's own padding is captured once and the bar insets are added to it each time the
     * window hands insets over, so repeated passes do not stack.
     */
    @SuppressWarnings("deprecation")
    static void apply(View root) {
        final int l = root.getPaddingLeft(), t = root.getPaddingTop(), r = root.getPaddingRight(), b = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(l + insets.getSystemWindowInsetLeft(), t + insets.getSystemWindowInsetTop(), r + insets.getSystemWindowInsetRight(), b + insets.getSystemWindowInsetBottom()); return insets; });
        root.requestApplyInsets();
    }
}

package io.github.quavelio.floodsafe.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * A tiny data server on this machine for the tests, and helpers to read and press the screens.
 * start() must run before the app classes load: it sets floodsafe.api and floodsafe.weather.
 */
final class Harness {
    /** Path to answer (given the raw query); a missing route or a null answer is a 404. */
    static final Map<String, Function<String, String>> routes = new ConcurrentHashMap<>();
    /** Requests answered so far as path?query, each added once its answer is sent. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    static synchronized void start() throws Exception {
        routes.clear(); requests.clear();
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> { String q = x.getRequestURI().getRawQuery(); Function<String, String> r = routes.get(x.getRequestURI().getPath()); String body = r == null ? null : r.apply(q == null ? "" : q);
            byte[] b = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8); x.sendResponseHeaders(body == null ? 404 : 200, b.length); try (OutputStream o = x.getResponseBody()) { o.write(b); } requests.add(x.getRequestURI().getPath() + "?" + (q == null ? "" : q)); });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("floodsafe.api", base + "/api/"); System.setProperty("floodsafe.weather", base + "/v1/forecast");
    }

    static void serve(String path, String body) { routes.put(path, q -> body); }

    /** How many answered requests start with prefix. */
    static long answered(String prefix) { return requests.stream().filter(r -> r.startsWith(prefix)).count(); }

    /** Runs the main looper until the condition holds; background requests finish meanwhile. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) { shadowOf(Looper.getMainLooper()).idle(); if (done.getAsBoolean()) return; Thread.sleep(20); }
        fail("timed out");
    }

    /** Every shown text under v, one line per TextView, in drawing order. */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The first shown view whose own text, or whose card's text, contains s. */
    static View find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) return ((TextView) v).getText().toString().contains(s) ? v : null;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), s); if (f != null) return v.hasOnClickListeners() ? v : f; }
        return null;
    }

    /** The first view of the given type under v. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T f = find(((ViewGroup) v).getChildAt(i), type); if (f != null) return f; }
        return null;
    }

    static void click(View root, String s) { View v = find(root, s); if (v == null) fail("no view shows " + s + " in:\n" + text(root)); v.performClick(); shadowOf(Looper.getMainLooper()).idle(); }
}

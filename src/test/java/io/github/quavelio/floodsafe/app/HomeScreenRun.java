/*
 * Runs the Home screen once against whatever servers the floodsafe.api and floodsafe.weather
 * properties name, with a granted GPS location taken from floodsafe.lat and floodsafe.lon. It
 * prints the screen's text and writes the rendered view to target/floodsafe-home.png.
 * Harness.start is not called, so no local server or routes are involved.
 */
package io.github.quavelio.floodsafe.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the Home screen in Robolectric against the servers that
 * floodsafe.api and floodsafe.weather name, at floodsafe.lat/floodsafe.lon (Kathmandu unless
 * given), prints what the screen shows and saves target/floodsafe-home.png. Not part of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class HomeScreenRun {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Each coordinate falls back to its default when the property is unset. A value that is
        // not a number makes parseDouble throw.
        here.setLatitude(Double.parseDouble(System.getProperty("floodsafe.lat", "27.7172"))); here.setLongitude(Double.parseDouble(System.getProperty("floodsafe.lon", "85.3240"))); here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        FloodSafeHomeActivity home = Robolectric.buildActivity(FloodSafeHomeActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        // Polls up to 100 times at 100 ms until both a temperature and the news header show. After
        // about 10 s it carries on regardless rather than failing.
        for (int i = 0; i < 100 && !(Harness.text(root).contains("°C") && Harness.text(root).contains("📰")); i++) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100); }
        // The extra 1.5 s pause and idle let late answers, such as the map's, land before capture.
        Thread.sleep(1500); shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("---- FloodSafe Nepal · Home ----\n" + Harness.text(root));
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream throws if the target directory does not exist, so this expects a build
        // output folder to be present.
        try (FileOutputStream out = new FileOutputStream("target/floodsafe-home.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Saved target/floodsafe-home.png");
    }
}

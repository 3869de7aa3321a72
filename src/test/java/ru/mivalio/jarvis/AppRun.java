/*
 * Starts MainActivity with its "jarvis" shared preferences filled from a link's query parameters,
 * lets the main looper run for a while, then draws the window into a PNG file. The link comes from
 * the jarvis.link system property, and the output path comes from jarvis.png. The prefs are
 * applied before the activity is built, so its startup already reads them.
 */
package ru.mivalio.jarvis;


import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The app started as Android would (README): its prefs set to the computer's link, MainActivity
 *  under Robolectric with its looper run for a while, then a PNG of the screen.
 *  mvn -q test -Dtest=AppRun -Djarvis.link='jarvis://…' [-Djarvis.png=screen.png] */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AppRun {
    @Test
    public void run() throws Exception {
        Uri link = Uri.parse(System.getProperty("jarvis.link", ""));
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jarvis", 0).edit();
        // Only keys present in the link are written. The isHierarchical check comes first because
        // getQueryParameter throws on an opaque URI.
        for (String k : new String[]{"host", "code", "key", "relay"})
            if (link.isHierarchical() && link.getQueryParameter(k) != null) prefs.putString(k, link.getQueryParameter(k));
        prefs.apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // There are 60 rounds, each moving the looper clock 100 ms and sleeping 50 ms of real
        // time. That gives posted work about 6 s of simulated time and background threads about 3
        // s to answer.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the w400dp-h800dp
        // qualifier. A zero width or height would make createBitmap throw.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        String png = System.getProperty("jarvis.png", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("экран сохранён: " + png);
    }
}

package io.github.lorlero.gta2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches the app's launcher activity under Robolectric as a device would (a landscape
 * phone-size screen), follows it to the activity that shows, renders its window to
 * target/start.png and prints what it shows. Run with: mvn test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = Device.install();
        Intent intent = Device.launcher(app);
        Activity shown = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        // An installed app hands on to the game: follow the activity it starts.
        Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
        if (shown.isFinishing() && next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(Gta2Activity.class.getName())) {
            shown = Robolectric.buildActivity(Gta2Activity.class, next).setup().get();
        }
        ShadowLooper.idleMainLooper();
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        View content = shown.findViewById(android.R.id.content);
        System.out.println("Activity: " + shown.getClass().getSimpleName()
                + ", screen " + root.getWidth() + "x" + root.getHeight()
                + ", content: " + describe(content));
        System.out.println("Window rendered to " + png.getAbsolutePath());
    }

    private static String describe(View v) {
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < g.getChildCount(); i++) {
                s.append(i == 0 ? "" : ", ").append(describe(g.getChildAt(i)));
            }
            return g.getChildCount() == 0 ? g.getClass().getSimpleName() : s.toString();
        }
        return v.getClass().getSimpleName();
    }
}

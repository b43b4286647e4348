package io.github.lorlero.gta2;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: the installed state a finished setup leaves, and the side menu's rows. */
final class Host {

    private Host() { }

    /** A game library and a stamp equal to the kit's version, as a finished setup leaves them. */
    static void installed(Application app) throws IOException {
        File bin = new File(app.getFilesDir(), "bin");
        bin.mkdirs();
        write(new File(bin, "libgta2_game.so"), "lib");
        write(new File(bin, "setup.txt"), SetupRunner.kitVersion(app));
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Gta2Activity started as SetupActivity starts it, on an installed device. */
    static Gta2Activity game() throws IOException {
        Application app = Device.install();
        installed(app);
        return Robolectric.buildActivity(Gta2Activity.class).setup().get();
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static SideMenu menu(Gta2Activity game) {
        return find(game.getWindow().getDecorView(), SideMenu.class);
    }

    /** The texts of the menu's rows, the page title first. */
    static List<String> rows(SideMenu menu) {
        List<String> out = new ArrayList<>();
        collect(menu, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Taps the row whose text starts with {@code title}. */
    static void tap(SideMenu menu, String title) {
        List<TextView> rows = new ArrayList<>();
        textViews(menu, rows);
        for (TextView row : rows) {
            if (row.getText().toString().startsWith(title) && row.hasOnClickListeners()) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(menu));
    }

    private static void textViews(View v, List<TextView> out) {
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

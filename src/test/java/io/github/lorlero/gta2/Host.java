/*
 * Helpers shared by the Robolectric tests. They prepare an installed app, find the side menu and
 * its rows, send keys and motion events, answer pickers, read and press dialogs, and run code that
 * exits the process. The menu helpers walk the view tree depth-first and match rows by the start
 * of their text. After each action they idle the main looper so that posted work has run before
 * the next assertion. exitOf installs a security manager that turns a process exit into an
 * exception, and restartBy builds on it to check the restart intent.
 */
package io.github.lorlero.gta2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: the installed state a finished setup leaves, the side menu, input events,
 *  pickers, dialogs and the exit a restart makes. */
final class Host {

    /**
     * Only static helpers, so no instances.
     */
    private Host() { }

    /** A game library and a stamp equal to the kit's version, as a finished setup leaves them. */
    static void installed(Application app) throws IOException {
        File bin = new File(app.getFilesDir(), "bin");
        bin.mkdirs();
        write(new File(bin, "libgta2_game.so"), "lib");
        write(new File(bin, "setup.txt"), SetupRunner.kitVersion(app));
    }

    static void write(File f, String text) throws IOException {
        // Parent folders are made first, so tests can write nested paths such as saves/slot1.svg
        // in one call.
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

    /**
     * Depth-first search that returns the first match in child order, or null when no view is of
     * that type.
     */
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

    /** Opens the menu by Back and goes through Settings to these pages. */
    static void settings(Gta2Activity game, String... pages) {
        // Back opens the menu. Each page is then tapped by the start of its row text, so a full
        // title such as "Graphics driver: system" also works.
        game.onBackPressed();
        SideMenu menu = menu(game);
        tap(menu, "Settings");
        for (String page : pages) {
            tap(menu, page);
        }
    }

    /** The texts of the menu's rows, the page title first. */
    static List<String> rows(SideMenu menu) {
        List<TextView> views = new ArrayList<>();
        textViews(menu, views);
        List<String> out = new ArrayList<>();
        for (TextView view : views) {
            out.add(view.getText().toString());
        }
        return out;
    }

    /** Taps the row whose text starts with {@code title}. */
    static void tap(SideMenu menu, String title) {
        List<TextView> rows = new ArrayList<>();
        textViews(menu, rows);
        for (TextView row : rows) {
            // Info rows and titles can start with the same words, so only a row with a click
            // listener counts. The first such row wins.
            if (row.getText().toString().startsWith(title) && row.hasOnClickListeners()) {
                row.performClick();
                // 500 ms of idle lets posted and delayed work, such as page changes, finish before
                // the caller reads the rows.
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(menu));
    }

    /**
     * A TextView is collected without looking inside it. The depth-first order gives rows top to
     * bottom, which rows() and the tests rely on.
     */
    private static void textViews(View v, List<TextView> out) {
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** A key pressed and released, from a gamepad when {@code source} says so. */
    static void key(Gta2Activity game, int code, int source) {
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            // The events carry device id 1 and the given source, so they look like input from a
            // real device.
            game.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, source));
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** A touch event of one or more fingers at x, y pairs. */
    static MotionEvent touch(int action, long time, float... xy) {
        // Coordinates come in x, y pairs. An odd trailing value is ignored, and pointer ids run
        // from 0 to n - 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** A gamepad's hat or stick motion. */
    static MotionEvent axes(long time, int source, int axisX, float x, int axisY, float y) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        // Only the two named axes are set, and every other axis reads as 0.
        coords[0].setAxisValue(axisX, x);
        coords[0].setAxisValue(axisY, y);
        return MotionEvent.obtain(0, time, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1,
                0, 0, source, 0);
    }

    /** The value a menu row shows: "Opacity:  < 50 % >" gives "50 %". */
    static String value(SideMenu menu, String title) {
        for (String row : rows(menu)) {
            if (row.startsWith(title + ":  \u2039 ")) {
                // For "Opacity:  ‹ 50 % ›" the title is 7 characters. Skipping 5 more passes ":  ‹
                // ", so the value starts at 12. Dropping the last 2 characters removes " ›", which
                // leaves "50 %".
                return row.substring(title.length() + 5, row.length() - 2);
            }
        }
        throw new AssertionError("no value row " + title + " in " + rows(menu));
    }

    /** The menu row that is selected (its highlight). */
    static String selected(SideMenu menu) {
        List<TextView> rows = new ArrayList<>();
        textViews(menu, rows);
        for (TextView row : rows) {
            // The selected row is the first one whose background is a ColorDrawable with a
            // non-zero colour. null means none is highlighted.
            if (row.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) row.getBackground()).getColor() != 0) {
                return row.getText().toString();
            }
        }
        return null;
    }

    /** Answers the picker the activity opened last with a document. */
    static Intent pick(Activity activity, Uri uri) {
        ShadowActivity.IntentForResult request = shadowOf(activity)
                .getNextStartedActivityForResult();
        // This answers the most recent picker request with RESULT_OK and the given URI. The looper
        // is then idled so the activity's result handling runs.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        return request.intent;
    }

    /** Runs the main looper until a background job has posted what it found. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 tries of 25 ms each, about ten seconds, before it fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The dialog shown last, when it is still showing. */
    static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dismissed dialog counts as none, so message() and press() fail once the dialog has
        // closed.
        return d != null && d.isShowing() ? d : null;
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs what ends in a process exit, as a restart does; the exit is refused and returned,
     *  so that the test run goes on. Null when nothing exited. */
    static SecurityException exitOf(Runnable action) {
        // The manager is installed once and reused. Later calls only arm it.
        if (!(System.getSecurityManager() instanceof NoExit)) {
            System.setSecurityManager(new NoExit());
        }
        // It is disarmed in finally, so exits outside the action still pass.
        NoExit.armed = true;
        try {
            action.run();
            return null;
        } catch (SecurityException exit) {
            return exit;
        } finally {
            NoExit.armed = false;
        }
    }

    /** Refuses exits while armed; the test run's own exit passes. */
    static final class NoExit extends SecurityManager {
        static volatile boolean armed;

        @Override
        public void checkExit(int status) {
            if (armed) {
                // Thrown from System.exit inside the action, it unwinds the action and exitOf
                // catches it.
                throw new SecurityException("exit " + status);
            }
        }

        /**
         * Left empty, so every other permission check passes and the manager blocks nothing but
         * exits.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    /** Runs what restarts the game: the RestartActivity intent it started, with this pid. */
    static Intent restartBy(Activity game, Runnable action) {
        // The action must have exited. The last activity it started must be RestartActivity,
        // carrying this process's pid as the "pid" extra.
        if (exitOf(action) == null) {
            throw new AssertionError("no exit");
        }
        Intent restart = shadowOf(game).getNextStartedActivity();
        if (!restart.getComponent().getClassName().equals(RestartActivity.class.getName())
                || restart.getIntExtra("pid", 0) != android.os.Process.myPid()) {
            throw new AssertionError("no restart: " + restart);
        }
        return restart;
    }
}

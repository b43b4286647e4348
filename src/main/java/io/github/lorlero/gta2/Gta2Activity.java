/*
 * Runs the game inside SDLActivity. When nothing is installed it hands off to SetupActivity;
 * otherwise it sets native environment variables, starts a per-run logcat file, applies any staged
 * save import and prepares the user folders, all before SDL's own start-up. Keys, motion and
 * touches pass through the three dispatch overrides, which send them to the side menu while it is
 * open, show or hide the touch overlay as touch or pad input arrives, and pass the rest to SDL.
 * Menu pages are SideMenu.Page objects built on demand; many items launch a system picker whose
 * result returns through onActivityResult by request code. Save, soundtrack, shader and driver
 * imports share the user home from userDir, run long copies on worker threads behind progress
 * dialogs, and restart through RestartActivity followed by System.exit when the game must reread
 * its files.
 */
package io.github.lorlero.gta2;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

/**
 * The game host: SDLActivity with the touch overlay, the side menu and the
 * key/motion/touch dispatch between the menu, the overlay and SDL, plus the
 * import and export of saves, logs, soundtracks, shaders and graphics
 * drivers.
 */
public class Gta2Activity extends SDLActivity {

    /** The game library the setup built on this device. */
    private File deviceGame() { return SetupRunner.gameLibrary(this); }
    /**
     * Used as the root menu title and at the head of an exported log.
     */
    private static final String GAME_TITLE = "Grand Theft Auto 2";

    /** The libraries SDL loads before the game. */
    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in this order; the game library itself is not in this list but
        // comes from getMainSharedObject.
        return new String[]{ "SDL3", "gta2_app" };
    }

    /**
     * Overridden so SDL opens the game from the file the setup produced rather than from the app's
     * packaged native libraries.
     */
    @Override
    protected String getMainSharedObject() {
        // The game is loaded from the device-built library.
        File g = deviceGame();
        // Logging path and byte size puts into the run log which library file this start used.
        android.util.Log.i("GTA2", "game: the device-built " + g
                + " (" + g.length() + " bytes)");
        // An absolute path, so SDL opens the file where the setup wrote it.
        return g.getAbsolutePath();
    }

    /**
     * The order below matters: environment first, then the run log, the pending save import and
     * the user folders, and only then SDLActivity's own onCreate, followed by the window setup and
     * the views the input code depends on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nothing installed yet: hand over to the setup and leave.
        if (!SetupRunner.isInstalled(this)) {
            // Android requires every onCreate to call through to the superclass, even on this
            // early-exit path.
            super.onCreate(savedInstanceState);
            // The setup starts in a new task; finish() then ends this activity, so no game starts
            // on this path and mOverlay and mMenu stay null.
            startActivity(new Intent(this, SetupActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }
        // Environment for the native side: the native libs dir, the app
        // data home and the Vulkan library SDL loads.
        try {
            // The Vulkan library path below is also built from this directory, so both variables
            // point into the same place.
            String nativeDir = getApplicationInfo().nativeLibraryDir;
            // Native code reads these with getenv; the final true overwrites a value left from an
            // earlier start in the same process.
            android.system.Os.setenv("XR_NATIVE_DIR", nativeDir, true);
            android.system.Os.setenv("XR_HOST_ROOT",
                    getFilesDir().getAbsolutePath(), true);
            android.system.Os.setenv("SDL_VULKAN_LIBRARY",
                    new File(nativeDir, "libvulkan_port.so")
                            .getAbsolutePath(), true);
        } catch (ErrnoException e) {
            // A failed setenv is only logged; start-up goes on without that variable.
            android.util.Log.w("GTA2", "setenv: " + e);
        }
        // An optional dev_env.txt in the app's external files dir sets extra
        // environment before the engine starts. Lines are KEY=VALUE; empty
        // lines and lines starting with # are skipped.
        File devEnv = new File(getExternalFilesDir(null), "dev_env.txt");
        if (devEnv.isFile()) {
            try (BufferedReader r = new BufferedReader(
                    new java.io.FileReader(devEnv))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    // eq <= 0 rejects lines with no '=' and lines with an empty key such as "=x".
                    // Only the first '=' splits, so "A = b=c" sets A to "b=c" after trimming.
                    if (line.isEmpty() || line.startsWith("#") || eq <= 0) {
                        continue;
                    }
                    // These values are set after the ones above with overwrite on, so the file can
                    // replace XR_NATIVE_DIR, XR_HOST_ROOT or SDL_VULKAN_LIBRARY as well.
                    android.system.Os.setenv(line.substring(0, eq).trim(),
                            line.substring(eq + 1).trim(), true);
                    android.util.Log.i("GTA2", "dev_env.txt: " + line);
                }
            } catch (IOException | ErrnoException e) {
                // An exception ends the loop at that line; variables already set from earlier
                // lines stay set.
                android.util.Log.w("GTA2", "dev_env.txt: " + e);
            }
        }
        // Started before the remaining start-up steps, so their log output already lands in this
        // run's file.
        startRunLog();
        // A pending "Import saves" is applied before the game touches its
        // files.
        applyPendingSaves();
        // Runs after the import, so the chmod pass also covers a saves tree that was just moved
        // in.
        prepareUserDirs();
        // SDLActivity's own start-up runs only once the environment, logs, saves and folders are
        // in place.
        super.onCreate(savedInstanceState);
        // Keeps the display on during play even when no touch input arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        // Android 13+: Back (gesture or key) arrives here and opens the menu.
        if (Build.VERSION.SDK_INT >= 33) {
            // Registered only on API 33+, where the dispatcher exists; older versions reach
            // onBackMenu through dispatchKeyEvent and onBackPressed instead.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> {
                        android.util.Log.i("GTA2", "[BACK] back gesture / key");
                        onBackMenu();
                    });
        }
        // Added before the menu: a later child of a RelativeLayout draws on top, so the open menu
        // covers the touch buttons.
        mOverlay = new TouchOverlay(this);
        mLayout.addView(mOverlay, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mMenu = new SideMenu(this);
        // Each close re-applies the full-screen mode, hiding any system bars that appeared while
        // the menu was open.
        mMenu.setOnClosed(this::immersive);
        mLayout.addView(mMenu, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mOverlay.setGameRunning();
    }

    /**
     * Returning to the foreground re-hides the system bars and asks for the 60 Hz mode again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        immersive();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs and pickers close, and the bars are hidden again each
        // time.
        if (hasFocus) {
            immersive();
        }
    }

    /** Switch the window to a same-resolution mode whose refresh rate is as
     * close to 60 Hz as possible, if one is within 1 Hz of it. */
    private void prefer60Hz() {
        // Without a display there is no mode to choose, and the window keeps what it has.
        Display d = getWindowManager().getDefaultDisplay();
        if (d == null) {
            return;
        }
        Display.Mode cur = d.getMode();
        Display.Mode best = null;
        // Only modes with the current physical size are compared. With 60, 90 and 120 Hz on offer,
        // 60 Hz wins; with 59.94 and 120 Hz, 59.94 wins at 0.06 Hz off. The strict < keeps the
        // earlier mode on a tie.
        for (Display.Mode m : d.getSupportedModes()) {
            if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                    || m.getPhysicalHeight() != cur.getPhysicalHeight()) {
                continue; // only refresh-rate switches, never resolution
            }
            if (best == null || Math.abs(m.getRefreshRate() - 60) < Math.abs(best.getRefreshRate() - 60)) {
                best = m;
            }
        }
        // With only 90 and 120 Hz on offer, best is 90 Hz at 30 Hz off, which is over the 1 Hz
        // limit, so nothing changes.
        if (best == null || Math.abs(best.getRefreshRate() - 60) > 1f) {
            return; // no mode close to 60 Hz offered: keep the current one
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The id is written only when it differs, so repeated immersive() calls do not set the
        // same mode and log it again.
        if (lp.preferredDisplayModeId != best.getModeId()) {
            lp.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(lp);
            android.util.Log.i("GTA2", "display mode " + best.getModeId()
                    + " (" + best.getRefreshRate() + " Hz)");
        }
    }

    /**
     * Called on create, resume, focus gain, menu close, onBackMenu and every picker result, so the
     * system bars are hidden again after anything that can bring them back.
     */
    private void immersive() {
        // Requesting the mode inside immersive() re-applies it each time the window is restored.
        prefer60Hz();
        // The game draws edge to edge; both system bars are transparent.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // The insets controller path exists from API 30. The legacy flags below are set on every
        // version, so from API 30 on both paths run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                // Swiped-in bars hide again on their own.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
        // The deprecated visibility flags give the same full-screen, sticky-immersive state on
        // versions below API 30.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // ---------- input ----------

    private static boolean fromGamepad(int source) {
        // SOURCE_JOYSTICK and SOURCE_GAMEPAD are multi-bit masks whose class bit other sources
        // share; a keyboard has the same button class bit as a gamepad. Requiring every bit of the
        // mask keeps keyboards and other button devices out.
        return (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }

    /** Names of the built-in (not external, not virtual) controllers, one
     * per line. */
    public static String builtInPadNames() {
        // Returns "" when no built-in controller is found. Devices removed between getDeviceIds
        // and getDevice come back null and are skipped.
        StringBuilder out = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual() || d.isExternal()) {
                continue;
            }
            if (fromGamepad(d.getSources())) {
                out.append(d.getName()).append('\n');
            }
        }
        return out.toString();
    }

    // Controller input in the automatic touch mode hides the touch buttons
    // and turns the native touch pad off.
    private void gamepadUsed() {
        // Acts only in the automatic mode, only while the buttons are still visible, and never
        // while the layout is being edited. In the other modes, or once the buttons are hidden,
        // pad input changes nothing here.
        if (mOverlay != null && mOverlay.getVisibility() == View.VISIBLE
                && mOverlay.getMode() == TouchOverlay.MODE_AUTO
                && !mOverlay.isEditing()) {
            mOverlay.onGamepadInput();
            try {
                // A native method that is not bound throws UnsatisfiedLinkError; it is ignored, so
                // the overlay change stands and input handling continues.
                nativeTouchPadEnable(false);
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
    }

    /**
     * Null until onCreate builds it and on the setup path, hence the null checks before every use.
     */
    private SideMenu mMenu;
    /**
     * Held state of a pad's SELECT and START. They are updated on every down and up of those keys,
     * even while the menu is open, so the pair check below sees the real state.
     */
    private boolean mStartHeld, mSelectHeld;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean fromPad = fromGamepad(event.getSource());
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        // SELECT + START together open the menu.
        if (fromPad && code == KeyEvent.KEYCODE_BUTTON_SELECT)
            mSelectHeld = down;
        if (fromPad && code == KeyEvent.KEYCODE_BUTTON_START)
            mStartHeld = down;

        // While the menu is open every key goes to it. None reaches SDL except the pad releases
        // below and Back on API 33+.
        if (mMenu != null && mMenu.isOpen()) {
            // On Android 13+ Back reaches the menu through the dispatcher
            // callback.
            if (code == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT >= 33) {
                // On API 33+ Back takes the normal path, so the dispatcher callback registered in
                // onCreate sends it to onBackMenu, which steps the menu back.
                return super.dispatchKeyEvent(event);
            }
            // Key downs stay away from SDL, but pad key ups reach it; a button pressed before the
            // menu opened would otherwise stay held in the game.
            mMenu.onKey(event);
            // Pad key releases still go to SDL, so no key stays held there.
            if (fromPad && !down) {
                super.dispatchKeyEvent(event);
            }
            return true;
        }

        // Back below Android 13 opens the menu; its up event is consumed too.
        if (code == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT < 33
                && !fromPad) {
            // A repeat count of 0 opens the menu once per press even when the key is held. The up
            // and the repeats are consumed too, so SDL sees no lone Back release. Back from a pad
            // skips this branch and goes to SDL below.
            if (down && event.getRepeatCount() == 0) {
                onBackMenu();
            }
            return true;
        }

        // The pad's mode button opens the menu; its up event is consumed too.
        if (fromPad && code == KeyEvent.KEYCODE_BUTTON_MODE) {
            // Same once-per-press rule as Back. Both the down and the up are kept from SDL.
            if (down && event.getRepeatCount() == 0) {
                onBackMenu();
            }
            return true;
        }

        // Example: with SELECT held, a START down sets mStartHeld, both flags are true, and the
        // menu opens with that down consumed. The later up events then find the menu open and,
        // being pad releases, reach SDL as well.
        if (fromPad && down && event.getRepeatCount() == 0
                && (mSelectHeld && mStartHeld)
                && (code == KeyEvent.KEYCODE_BUTTON_SELECT
                || code == KeyEvent.KEYCODE_BUTTON_START)) {
            onBackMenu();
            return true;
        }

        // Any other pad key counts as controller use and may hide the touch buttons. A pad's Back
        // is excluded, though SDL still gets it.
        if (fromPad && code != KeyEvent.KEYCODE_BACK) {
            gamepadUsed();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // While the menu is open, pad sticks and hats go only to the menu, and its return value is
        // the result; SDL gets none of that motion.
        if (mMenu != null && mMenu.isOpen() && fromGamepad(event.getSource())) {
            return mMenu.onMotion(event);
        }
        // Pad motion outside the menu counts as controller use, as pad keys do.
        if (fromGamepad(event.getSource())) {
            gamepadUsed();
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /** A touch in the automatic mode while the touch buttons are hidden
     * turns the native touch pad back on and hands the overlay a cancel
     * event. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first finger down counts, only with the menu closed, in the automatic mode, and
        // while the buttons are hidden after pad use. Later touches or a visible overlay take the
        // plain path below.
        if (mOverlay != null && (mMenu == null || !mMenu.isOpen())
                && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && mOverlay.getMode() == TouchOverlay.MODE_AUTO
                && mOverlay.getVisibility() != View.VISIBLE) {
            try {
                // Turns the native touch pad back on, which gamepadUsed switched off. The same
                // UnsatisfiedLinkError guard applies.
                nativeTouchPadEnable(true);
            } catch (UnsatisfiedLinkError ignored) {
            }
            // The overlay gets a synthetic ACTION_CANCEL at the touch point instead of the down.
            // The original event still goes to super below, to SDL and the views.
            mOverlay.onTouchEvent(MotionEvent.obtain(event.getDownTime(),
                    event.getEventTime(), MotionEvent.ACTION_CANCEL,
                    event.getX(), event.getY(), 0));
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The older Back entry point; it reaches the same handler as the key and gesture paths.
     */
    @Override
    public void onBackPressed() {
        onBackMenu();
    }

    /** Back: steps back in an open menu, ends button layout editing, or
     * opens the menu. */
    private void onBackMenu() {
        // Both are null when onCreate left early for the setup; Back then does nothing.
        if (mOverlay == null || mMenu == null) {
            return;
        }
        // The checks run in order: an open menu steps back first, then editing ends, and only
        // otherwise does the menu open. With the menu open and editing on, Back only steps the
        // menu.
        if (mMenu.isOpen()) {
            mMenu.back();
            return;
        }
        if (mOverlay.isEditing()) {
            mOverlay.setEditing(false);
            return;
        }
        // Release held touch input before the menu opens.
        mOverlay.release();
        // Each open starts from a freshly built root page.
        mMenu.open(rootPage());
        immersive();
    }

    // ---------- side menu ----------

    private static String pct(float f) {
        // The fraction is scaled to a whole percent: 0.75f gives "75 %" and 1.5f gives "150 %".
        return Math.round(f * 100f) + " %";
    }

    /**
     * Each call returns a new anonymous Page, and its items() creates new Item objects every time
     * it runs, so values shown are read at build time.
     */
    private SideMenu.Page rootPage() {
        return new SideMenu.Page() {
            public String title() { return GAME_TITLE; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                it.add(new SideMenu.Item("Back to the game") {
                    void run() { mMenu.close(); } });
                it.add(new SideMenu.Item("Controls") {
                    void run() { mMenu.push(controlsPage()); } });
                it.add(new SideMenu.Item("Settings") {
                    void run() { mMenu.push(settingsPage()); } });
                return it;
            }
        };
    }

    private SideMenu.Page controlsPage() {
        // Indexed by the overlay's mode number, so getMode must return 0, 1 or 2 for value() to
        // work; the step below keeps it in that range.
        String[] names = { "Automatic", "Always", "Off" };
        return new SideMenu.Page() {
            public String title() { return "Controls"; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                it.add(new SideMenu.Item("Touch buttons") {
                    String value() { return names[mOverlay.getMode()]; }
                    void step(int dir) {
                        // Adding 3 before % 3 keeps the result non-negative in both directions:
                        // mode 0 with dir -1 gives (0 - 1 + 3) % 3 = 2, and mode 2 with dir +1
                        // gives 0.
                        int m = (mOverlay.getMode() + dir + 3) % 3;
                        mOverlay.setMode(m);
                        // The native touch pad is on in every mode but Off.
                        try {
                            nativeTouchPadEnable(m != TouchOverlay.MODE_OFF);
                        } catch (UnsatisfiedLinkError e) {
                        }
                    }
                });
                it.add(new SideMenu.Item("Controllers") {
                    void run() { mMenu.push(padPage()); } });
                // The menu closes first so the buttons can be dragged. Back then ends editing
                // through onBackMenu.
                it.add(new SideMenu.Item("Move and resize touch buttons") {
                    void run() {
                        mMenu.close();
                        mOverlay.setEditing(true);
                    }
                });
                it.add(new SideMenu.Item("Button size") {
                    String value() { return pct(mOverlay.getScale()); }
                    void step(int dir) {
                        // Clamped to 0.5..1.5 in steps of 0.25, five settings shown as 50 % to 150
                        // %. A step up from 1.5 gives 1.75, which is clamped back to 1.5.
                        mOverlay.setScale(Math.max(0.5f, Math.min(1.5f,
                                mOverlay.getScale() + dir * 0.25f)));
                    }
                });
                it.add(new SideMenu.Item("Hide single touch buttons") {
                    void run() { mMenu.push(hidePage()); } });
                it.add(new SideMenu.Item("Opacity") {
                    String value() { return mOverlay.getOpacity() + " %"; }
                    void step(int dir) {
                        // Whole percent from 25 to 100 in steps of 25, four settings. Stepping
                        // down from 25 stays at 25.
                        mOverlay.setOpacity(Math.max(25, Math.min(100,
                                mOverlay.getOpacity() + dir * 25)));
                    }
                });
                it.add(new SideMenu.Item("Stick sensitivity") {
                    String value() { return pct(mOverlay.getSensitivity()); }
                    void step(int dir) {
                        // Clamped to 1.0..3.0 in steps of 0.5, five settings shown through pct as
                        // 100 % to 300 %.
                        mOverlay.setSensitivity(Math.max(1.0f, Math.min(3.0f,
                                mOverlay.getSensitivity() + dir * 0.5f)));
                    }
                });
                it.add(new SideMenu.Item("Reset touch layout") {
                    void run() {
                        // The scale, opacity and sensitivity rows read their values again after
                        // the refresh.
                        mOverlay.resetLayout();
                        // The page shows the reset values right away.
                        mMenu.refresh();
                    }
                });
                return it;
            }
        };
    }

    private SideMenu.Page padPage() {
        return new SideMenu.Page() {
            public String title() { return "Controllers"; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                // One controller can appear under several device ids sharing a descriptor.
                // seen.add returns false for a repeat, so each physical device is listed once.
                Set<String> seen = new HashSet<>();
                // Unlike builtInPadNames, external controllers are listed here too, each marked
                // external or built in.
                int count = 0;
                for (int id : InputDevice.getDeviceIds()) {
                    InputDevice d = InputDevice.getDevice(id);
                    if (d == null || d.isVirtual()
                            || !fromGamepad(d.getSources())
                            || !seen.add(d.getDescriptor())) {
                        continue;
                    }
                    count++;
                    it.add(new SideMenu.Item(d.getName() + "  ("
                            + (d.isExternal() ? "external" : "built in") + ")"));
                }
                // count stays 0 when every device was skipped; this placeholder then comes before
                // the touch controls row.
                if (count == 0) {
                    it.add(new SideMenu.Item("No controller connected"));
                }
                // The touch controls are listed unless they are Off.
                if (mOverlay.getMode() != TouchOverlay.MODE_OFF) {
                    it.add(new SideMenu.Item("GTA 2 touch controls"
                            + "  (touch" + (mOverlay.getVisibility()
                                    == View.VISIBLE ? 
                                    "" : ", hidden while a controller is used")
                            + ")"));
                }
                return it;
            }
        };
    }

    private SideMenu.Page hidePage() {
        return new SideMenu.Page() {
            public String title() { return "Hide single touch buttons"; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                // TouchOverlay.NAMES holds one entry for each of the N controls, in the index order
                // isHidden and setHidden use.
                for (int i = 0; i < TouchOverlay.N; i++) {
                    // The loop variable changes, so each item captures its own final copy of the
                    // index.
                    final int btn = i;
                    it.add(new SideMenu.Item(TouchOverlay.NAMES[i]) {
                        String value() {
                            return mOverlay.isHidden(btn) ? "hidden" : "shown";
                        }
                        void step(int dir) {
                            // Every step toggles, whatever the direction, so left and right both
                            // flip between hidden and shown.
                            mOverlay.setHidden(btn, !mOverlay.isHidden(btn));
                        }
                    });
                }
                return it;
            }
        };
    }

    /**
     * Row labels carry live counts and names that are read when items() runs, so a refresh after
     * an import or removal shows the new state.
     */
    private SideMenu.Page settingsPage() {
        return new SideMenu.Page() {
            public String title() { return "Settings"; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                it.add(new SideMenu.Item("Saves") {
                    void run() { mMenu.push(savesPage()); } });
                it.add(new SideMenu.Item("Export log") {
                    void run() { mMenu.push(logPage()); } });
                // The soundtrack row appears only when the build's media_tracks resource is above
                // zero.
                if (mediaTracks() > 0) {
                    // Labels read "none" for 0, "1 album" for 1 and "n albums" otherwise; the
                    // shader row below follows the same pattern with packs.
                    int n = MediaImport.albums(mediaDir()).size();
                    it.add(new SideMenu.Item("Soundtracks: "
                            + (n == 0 ? "none" : n + (n == 1 ? " album"
                            : " albums"))) {
                        void run() { mMenu.push(soundtracksPage()); } });
                }
                int ns = ShaderImport.packs(shaderDir()).size();
                it.add(new SideMenu.Item("Shaders: "
                        + (ns == 0 ? "none" : ns + (ns == 1 ? " pack"
                        : " packs"))) {
                    void run() { mMenu.push(shadersPage()); } });
                // A null name means driverName found no usable library in the turnip dir; the row
                // then shows "system".
                String drv = driverName(Gta2Activity.this);
                it.add(new SideMenu.Item("Graphics driver: "
                        + (drv == null ? "system" : drv)) {
                    void run() { mMenu.push(driverPage()); } });
                it.add(new SideMenu.Item("About and licences") {
                    void run() { mMenu.push(aboutPage()); } });
                return it;
            }
        };
    }

    /** Third-party licences from assets/licenses/README.txt, one item per
     * non-empty line. */
    private SideMenu.Page aboutPage() {
        return new SideMenu.Page() {
            public String title() { return "About and licences"; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                // The asset is read as UTF-8 and trimmed line by line; blank lines add no item.
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        getAssets().open("licenses/README.txt"),
                        StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null;) {
                        if (!line.trim().isEmpty()) {
                            it.add(new SideMenu.Item(line.trim()));
                        }
                    }
                } catch (IOException e) {
                    // Any IOException, including a missing asset, adds this line. Items read
                    // before a mid-file failure stay in the list.
                    it.add(new SideMenu.Item("(no licence list in this build)"));
                }
                return it;
            }
        };
    }

    // ---------- message + file pickers ----------

    private void message(String title, String text) {
        // A dialog with one OK button and no handler, used for the results and errors of every
        // import and export.
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title).setMessage(text)
                .setPositiveButton("OK", null).show();
    }

    // The pickers open in the Downloads folder.
    private static final Uri DOWNLOADS = Uri.parse(
            "content://com.android.providers.downloads.documents/root/downloads");
    /**
     * onActivityResult treats every code from PICK_DRIVER to PICK_SHADER_DIR as this activity's
     * own, so new codes must stay inside that range.
     */
    private static final int PICK_DRIVER = 4711;
    private static final int PICK_SAVE_EXPORT = 4713;
    private static final int PICK_SAVE_IMPORT = 4714;
    private static final int PICK_LOG_EXPORT = 4715;
    private static final int PICK_MEDIA = 4716;
    /**
     * Not a request code: the most kept driver slots importDriver accepts and driverPage offers to
     * add.
     */
    private static final int MAX_DRIVERS = 5;
    private static final int PICK_SHADER_ZIP = 4717;
    private static final int PICK_SHADER_DIR = 4718;

    /**
     * Any type can be picked; the import code, not the picker, checks what the file holds.
     */
    private void pickOpen(int requestCode) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DOWNLOADS);
        startActivityForResult(i, requestCode);
    }

    /**
     * The name is only a suggestion; the user can change it in the picker, and the result URI
     * points at whatever was created.
     */
    private void pickCreate(int requestCode, String mime, String name) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime);
        i.putExtra(Intent.EXTRA_TITLE, name);
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DOWNLOADS);
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A code outside the range belongs to SDLActivity's own requests and is passed on
        // untouched.
        if (requestCode < PICK_DRIVER || requestCode > PICK_SHADER_DIR) {
            super.onActivityResult(requestCode, resultCode, data); // SDL's
            return;
        }
        // Runs before the result check, so a cancelled picker also returns to full screen.
        immersive();
        // A cancel or an empty result ends here without any message.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        String err;
        switch (requestCode) {
            case PICK_SAVE_EXPORT:
                // The export helpers return "" on success and a user-facing message otherwise, so
                // err.isEmpty() picks which text is shown.
                err = exportSaves(uri);
                message("Saves", err.isEmpty()
                        ? "Your saves are exported. Keep the zip file "
                        + "somewhere safe (it is not deleted when the app is "
                        + "uninstalled)." : err);
                break;
            case PICK_SAVE_IMPORT:
                // On failure stageSaves has already removed the staging folder, so nothing stays
                // pending.
                err = stageSaves(uri);
                if (!err.isEmpty()) {
                    message("Saves", err);
                    break;
                }
                // The staged saves replace the current ones at the next
                // start (applyPendingSaves); Cancel drops the staging dir.
                new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Saves")
                        .setMessage("The saves are ready. The game restarts "
                                + "now to use them; your current saves are "
                                + "kept as a backup in saves_backup/.")
                        .setCancelable(false)
                        .setPositiveButton("Restart now", (d, w) -> {
                            // The restart activity is started before System.exit ends this process
                            // and the native game with it. The staged saves go in through
                            // applyPendingSaves in the next onCreate.
                            restartApp();
                            System.exit(0);
                        })
                        .setNegativeButton("Cancel", (d, w) -> deleteTree(
                                new File(userDir(this), SAVES_STAGE)))
                        .show();
                break;
            case PICK_LOG_EXPORT:
                err = exportLog(uri);
                message("Export log", err.isEmpty()
                        ? "The log is exported. Please attach this file to "
                        + "your report." : err);
                break;
            case PICK_DRIVER:
                // A one-element array used as an out parameter: importDriver puts the new slot's
                // name into it on success.
                String[] added = { null };
                err = importDriver(uri, added);
                if (!err.isEmpty()) {
                    message("Graphics driver", err);
                    break;
                }
                // The driver is kept now; offer to switch to it right away.
                new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Graphics driver")
                        .setMessage(keptDriverName(new File(driversDir(this),
                                added[0])) + " is added. Use it now? The game "
                                + "restarts to switch the driver.")
                        .setPositiveButton("Use now", (d, w) ->
                                switchToKept(added[0]))
                        .setNegativeButton("Later", null)
                        .show();
                break;
            case PICK_MEDIA:
                // The media and shader flows show their own progress and result dialogs
                // asynchronously, so nothing more happens here.
                importMedia(uri);
                return;
            case PICK_SHADER_ZIP:
            case PICK_SHADER_DIR:
                importShaders(uri, requestCode == PICK_SHADER_DIR);
                return;
        }
    }

    /** App home for user files: external files dir if mounted, else the
     * internal files dir. */
    static File userDir(Context c) {
        // getExternalFilesDir can return null when shared storage is unavailable. Then, or when it
        // is not mounted, the internal files dir is the home.
        File ext = c.getExternalFilesDir(null);
        if (ext != null && Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState(ext))) {
            return ext;
        }
        return c.getFilesDir();
    }

    /** Create the game's folders in the user home and share them at every
     * start. */
    private void prepareUserDirs() {
        // mkdirs does nothing for a folder that exists. shareTree runs on every start, so files
        // the game wrote since the last start get the same modes.
        for (String d : new String[]{ "game", "saves", "data", "media",
                "shader" }) {
            File dir = new File(userDir(this), d);
            dir.mkdirs();
            shareTree(dir);
        }
    }

    /** Dirs 02770 / files 0660, recursively. Best-effort: chmod errors are
     * ignored. */
    private static void shareTree(File p) {
        // Folders get 02770, whose setgid bit makes new files inside take the folder's group;
        // files get 0660. Any failure, such as an entry owned by another user, is skipped.
        try {
            android.system.Os.chmod(p.getPath(),
                    p.isDirectory() ? 02770 : 0660);
        } catch (Exception ignored) {
        }
        // A file gives null here, which ends the recursion.
        File[] kids = p.isDirectory() ? p.listFiles() : null;
        if (kids != null) {
            for (File c : kids) {
                shareTree(c);
            }
        }
    }

    /** Copy files and folders, overwriting existing files; returns the
     * number of files copied. */
    private static int copyTree(File src, File dst) throws IOException {
        // Directories add up the files below them and files count 1. Example: a folder holding
        // a.sav and sub/b.sav returns 2 and creates dst/sub along the way.
        if (src.isDirectory()) {
            dst.mkdirs();
            int n = 0;
            // listFiles is null for an unreadable folder; the empty array then copies nothing and
            // the folder counts 0.
            for (File c : src.listFiles() != null ? src.listFiles()
                    : new File[0]) {
                n += copyTree(c, new File(dst, c.getName()));
            }
            return n;
        }
        // REPLACE_EXISTING overwrites a file already at the target; without it the copy would
        // throw.
        Files.copy(src.toPath(), dst.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return 1;
    }

    /** Best-effort recursive delete. */
    static void deleteTree(File p) {
        // Children go first because File.delete fails on a non-empty folder. Nothing reports a
        // failed delete, so a folder may survive.
        File[] kids = p.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        // Runs for files and emptied folders alike; a missing path makes delete return false
        // quietly.
        p.delete();
    }

    private static String readText(File f) {
        try {
            // Decodes with the platform default charset and trims. Any IOException, including a
            // missing file, returns "", which callers read as empty content.
            return new String(Files.readAllBytes(f.toPath())).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Zero-padded year-first digits make these strings sort in time order, which runLogs, the
     * run-log pruning and the backup pruning rely on.
     */
    private static String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new Date());
    }

    // ---- saves ----

    /** Number of files in a tree. */
    private static int countFiles(File f) {
        // A path that is neither file nor folder, such as a missing one, counts 0. This is how
        // applyPendingSaves and exportSaves tell an empty tree.
        if (!f.isDirectory()) {
            return f.isFile() ? 1 : 0;
        }
        File[] kids = f.listFiles();
        int n = 0;
        if (kids != null) {
            for (File k : kids) {
                n += countFiles(k);
            }
        }
        return n;
    }

    private SideMenu.Page savesPage() {
        return new SideMenu.Page() {
            public String title() { return "Saves"; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                // The menu closes before the picker opens, and the stamp gives each export a
                // unique suggested name.
                it.add(new SideMenu.Item("Export saves (zip)...") {
                    void run() {
                        mMenu.close();
                        pickCreate(PICK_SAVE_EXPORT, "application/zip",
                                "GTA2-saves-" + stamp() + ".zip");
                    }
                });
                it.add(new SideMenu.Item("Import saves (zip)...") {
                    void run() {
                        mMenu.close();
                        pickOpen(PICK_SAVE_IMPORT);
                    }
                });
                it.add(new SideMenu.Item(
                        "(uninstalling the app deletes its saves - export "
                        + "them first)"));
                it.add(new SideMenu.Item(
                        "(an import restarts the game; the old saves go to "
                        + "saves_backup/)"));
                return it;
            }
        };
    }

    /**
     * A hidden folder in the user home. Its existence at start is what marks an import as pending
     * for applyPendingSaves.
     */
    private static final String SAVES_STAGE = ".saves_import";
    /** Backups made before an import are kept up to this count. */
    private static final int BACKUPS_KEPT = 5;

    /** Zip a saves tree under "saves/" into the stream; returns the number
     * of files written. */
    private static int zipSaves(File savesDir, OutputStream out)
            throws IOException {
        // A one-element array lets the recursive zipAdd increment one shared counter.
        int[] n = { 0 };
        // Closing the ZipOutputStream writes the central directory and closes out too, so the zip
        // is complete when this returns.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zipAdd(zip, savesDir, "saves", n);
        }
        return n[0];
    }

    private static void zipAdd(ZipOutputStream zip, File f, String rel,
            int[] n) throws IOException {
        if (f.isDirectory()) {
            // Folders become entries ending in '/', the top "saves/" included; they are not
            // counted in n.
            zip.putNextEntry(new ZipEntry(rel + "/"));
            zip.closeEntry();
            File[] kids = f.listFiles();
            if (kids != null) {
                // Sorting gives a stable name order inside the zip, whatever order the file system
                // lists.
                java.util.Arrays.sort(kids);
                for (File c : kids) {
                    zipAdd(zip, c, rel + "/" + c.getName(), n);
                }
            }
            return;
        }
        ZipEntry e = new ZipEntry(rel);
        // The file's modification time goes into the entry, and stageSaves restores it on import.
        e.setTime(f.lastModified());
        zip.putNextEntry(e);
        Files.copy(f.toPath(), zip);
        zip.closeEntry();
        n[0]++;
    }

    /** Write saves/ out as a zip to the file the user picked. */
    private String exportSaves(Uri dst) {
        // Only files are counted, so a saves tree made of empty folders counts as no saves.
        File savesDir = new File(userDir(this), "saves");
        int n = countFiles(savesDir);
        if (n == 0) {
            return "There are no saves yet (start a game and save first).";
        }
        // "wt" opens for writing with truncation, so picking an existing file overwrites it rather
        // than appending.
        try (OutputStream out = getContentResolver().openOutputStream(dst,
                "wt")) {
            if (out == null) {
                return "The file could not be written.";
            }
            android.util.Log.i("GTA2", "[SAVES] exported " + zipSaves(savesDir, out)
                    + " files -> " + dst);
            return "";
        } catch (Exception e) {
            android.util.Log.e("GTA2", "[SAVES] export failed: " + e);
            return "The saves could not be exported: " + e.getMessage();
        }
    }

    /** Stage the chosen zip's saves/ tree (the export layout) as the pending
     * import. Entries must stay under the staging dir: absolute paths,
     * drive letters and ".." escapes are refused. */
    private String stageSaves(Uri src) {
        // Any earlier staging is removed first, so leftovers from an unfinished import cannot mix
        // with this one.
        File staging = new File(userDir(this), SAVES_STAGE);
        deleteTree(staging);
        staging.mkdirs();
        try (InputStream raw = getContentResolver().openInputStream(src);
                ZipInputStream zip = new ZipInputStream(raw)) {
            int n = 0;
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Backslashes become '/', so the path checks below also see Windows-style
                // separators.
                String name = e.getName().replace('\\', '/');
                // Entries outside saves/ are skipped without error. Only the export layout is
                // taken.
                if (!name.startsWith("saves/")) {
                    continue;
                }
                String rel = name.substring("saves/".length());
                // The "saves/" folder entry itself leaves an empty remainder and is skipped.
                if (rel.isEmpty()) {
                    continue;
                }
                // Example: "saves/a/../../x" gives rel "a/../../x", and "/a/../../x/" contains
                // "/../", so the zip is refused. A name containing ':' or starting with '/' is
                // refused the same way.
                if (rel.startsWith("/") || rel.contains(":")
                        || ("/" + rel + "/").contains("/../")) {
                    deleteTree(staging);
                    return "This zip file has paths outside its own folder - "
                            + "it is not a saves export.";
                }
                File dst = new File(staging, rel);
                // The canonical target must start with the canonical staging path plus a
                // separator. A name that resolves to the staging folder itself or to a sibling
                // whose name merely begins the same way fails too.
                if (!dst.getCanonicalPath().startsWith(
                        staging.getCanonicalPath() + File.separator)) {
                    deleteTree(staging);
                    return "This zip file has paths outside its own folder - "
                            + "it is not a saves export.";
                }
                if (e.isDirectory()) {
                    dst.mkdirs();
                    continue;
                }
                // Zips need not hold folder entries, so the parent is created for each file.
                dst.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[65536];
                    // read returns -1 at the end of the current entry, which ends the loop.
                    for (int r; (r = zip.read(buf)) > 0;) {
                        out.write(buf, 0, r);
                    }
                }
                // getTime gives -1 when an entry has no time, and then the file keeps its write
                // time.
                if (e.getTime() > 0) {
                    dst.setLastModified(e.getTime());
                }
                n++;
            }
            // A zip with no file under saves/ is rejected, including one that is not a zip at all
            // and yields no entries.
            if (n == 0) {
                deleteTree(staging);
                return "This zip file holds no saves. Please choose a file "
                        + "made with Export saves (GTA2-saves-....zip).";
            }
            android.util.Log.i("GTA2", "[SAVES] import staged: " + n
                    + " files from " + src);
            return "";
        } catch (Exception e) {
            // Any exception removes the partial staging folder, so nothing half-written stays
            // pending.
            deleteTree(staging);
            android.util.Log.e("GTA2", "[SAVES] import failed: " + e);
            return "The file could not be read as a zip: " + e.getMessage();
        }
    }

    /** Swap in a pending import at start. The current saves are zipped to
     * saves_backup/ first - a failed backup aborts the swap (the import
     * stays pending) - and only then is saves/ replaced. */
    private void applyPendingSaves() {
        // Runs from onCreate before super.onCreate, and so before any native game code.
        File home = userDir(this);
        File staging = new File(home, SAVES_STAGE);
        File saves = new File(home, "saves");
        // No staging folder means no import is pending, the usual case.
        if (!staging.exists()) {
            return;
        }
        // A staging tree without files is dropped instead of replacing the saves with nothing.
        if (countFiles(staging) == 0) {
            deleteTree(staging);
            return;
        }
        File backups = new File(home, "saves_backup");
        // Without a saves folder there is nothing to back up or clear, and the staged tree goes
        // straight in.
        if (saves.isDirectory()) {
            // 1. keep the current saves as a zip (an empty tree needs no
            //    backup)
            if (countFiles(saves) > 0) {
                // The zip uses the same layout as Export saves, so a backup can be imported again
                // through the menu.
                backups.mkdirs();
                File bak = new File(backups, "saves-before-import-" + stamp()
                        + ".zip");
                try (OutputStream out = new FileOutputStream(bak)) {
                    zipSaves(saves, out);
                } catch (IOException e) {
                    android.util.Log.e("GTA2", "[SAVES] backup failed, import not"
                            + " applied: " + e);
                    // The half-written zip is removed. saves/ and the staging folder are left as
                    // they were, so the import is tried again at the next start.
                    bak.delete();
                    return;
                }
                // Only backups named by this code are counted; other files in saves_backup are
                // never pruned.
                File[] baks = backups.listFiles((d, n) ->
                        n.startsWith("saves-before-import-")
                        && n.endsWith(".zip"));
                // The new backup is already listed. With 7 matching zips and BACKUPS_KEPT 5,
                // indices 0 and 1 are deleted and 5 remain, the newest included.
                if (baks != null && baks.length > BACKUPS_KEPT) {
                    java.util.Arrays.sort(baks); // stamped: oldest first
                    for (int i = 0; i < baks.length - BACKUPS_KEPT; i++) {
                        baks[i].delete();
                    }
                }
            }
            // 2. clear saves/ so the staged tree can take its place
            deleteTree(saves);
        }
        // 3. move the staged tree in; copy if the rename fails
        if (!staging.renameTo(saves)) {
            try {
                copyTree(staging, saves);
            } catch (IOException e) {
                android.util.Log.e("GTA2", "[SAVES] import copy failed: " + e);
                // The staging folder is kept after a failed copy, so the import stays pending for
                // the next start.
                return;
            }
            deleteTree(staging);
        }
        // The moved-in saves and the backups get the shared modes at once.
        shareTree(saves);
        if (backups.exists()) {
            shareTree(backups);
        }
        android.util.Log.i("GTA2", "[SAVES] import applied (old saves in "
                + backups + ")");
    }

    // ---- log export ----

    /** Folder of the per-run logcat logs; only the newest LOG_KEEP runs are
     * kept. */
    static File runLogDir(Context c) {
        // Inside the internal files dir, not the user home, so these logs are outside the folders
        // prepareUserDirs shares.
        return new File(c.getFilesDir(), "data/logs");
    }

    /** Folder of the game's own logs in the user home. */
    static File gameLogDir(Context c) {
        // The same folder as the "data" that prepareUserDirs creates in the user home.
        return new File(userDir(c), "data");
    }

    /**
     * Used both for pruning in startRunLog and in the note at the bottom of the log page.
     */
    private static final int LOG_KEEP = 5;
    /**
     * Static, so it outlives one activity instance; a new onCreate in the same process can find
     * and stop the previous logcat.
     */
    private static Process sLogcat;   // our logcat process for this run
    private static File sRunLog;   // where it writes
    /**
     * Set by the log page just before the picker opens and read when the picker's result reaches
     * exportLog.
     */
    private File[] mLogSel;        // what to export: null = everything

    /**
     * Returns an empty array when the folder is missing or unreadable.
     */
    private File[] runLogs() {
        File[] logs = runLogDir(this).listFiles((d, n) ->
                n.startsWith("run_") && n.endsWith(".txt"));
        if (logs == null) {
            return new File[0];
        }
        // Descending by name; with the zero-padded stamp that is newest first.
        java.util.Arrays.sort(logs, (a, b) -> b.getName().compareTo(a.getName()));
        return logs;
    }

    /** The game's logs that exist: gta2.log, gta2.previous.log and
     * logs/setup.log, newest first. */
    private File[] gameLogs() {
        // At most three fixed candidates; those that do not exist are left out.
        List<File> out = new ArrayList<>();
        File home = gameLogDir(this);
        for (File f : new File[]{ new File(home, "gta2.log"),
                new File(home, "gta2.previous.log"),
                new File(home, "logs/setup.log") }) {
            if (f.isFile()) {
                out.add(f);
            }
        }
        File[] logs = out.toArray(new File[0]);
        // Ordered by modification time, newest first, because these names carry no stamp.
        java.util.Arrays.sort(logs, (a, b) ->
                Long.compare(b.lastModified(), a.lastModified()));
        return logs;
    }

    /**
     * Same digit rules as stamp(), but in a readable form for labels and export headers.
     */
    private static String when(File f) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date(f.lastModified()));
    }

    private SideMenu.Page logPage() {
        return new SideMenu.Page() {
            public String title() { return "Export log"; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                File[] game = gameLogs();
                File[] runs = runLogs();
                // With no log of either kind the page holds only this line.
                if (game.length + runs.length == 0) {
                    it.add(new SideMenu.Item("There is no log yet."));
                    return it;
                }
                for (File f : runs) {
                    String label = f.getName();
                    // "run_yyyyMMdd-HHmmss.txt" is 23 characters: the year sits at 4..8, month at
                    // 8..10, day at 10..12, a '-' at 12, then hour, minute and second at 13..15,
                    // 15..17 and 17..19. A shorter name is shown unchanged.
                    if (label.length() >= 23) {
                        label = label.substring(4, 8) + "-"
                                + label.substring(8, 10) + "-"
                                + label.substring(10, 12) + " "
                                + label.substring(13, 15) + ":"
                                + label.substring(15, 17) + ":"
                                + label.substring(17, 19);
                    }
                    // >> 10 divides by 1024; a 300-byte file still shows 1 KB through Math.max.
                    // The run being written now is marked by comparing with sRunLog.
                    it.add(new SideMenu.Item("Run " + label
                            + (f.equals(sRunLog) ? "  (this run)" : "")
                            + "  - " + Math.max(1, f.length() >> 10) + " KB") {
                        void run() {
                            // The choice is kept in a field because the export happens later, when
                            // the picker's result arrives.
                            mLogSel = new File[]{ f };
                            mMenu.close();
                            pickLogExport();
                        }
                    });
                }
                for (File f : game) {
                    it.add(new SideMenu.Item("Game log " + f.getName()
                            + "  - " + when(f)
                            + ", " + Math.max(1, f.length() >> 10) + " KB") {
                        void run() {
                            mLogSel = new File[]{ f };
                            mMenu.close();
                            pickLogExport();
                        }
                    });
                }
                // The export-all row appears only with two or more logs; null in mLogSel means
                // everything.
                if (game.length + runs.length > 1) {
                    it.add(new SideMenu.Item("All "
                            + (game.length + runs.length) + " logs") {
                        void run() {
                            mLogSel = null;
                            mMenu.close();
                            pickLogExport();
                        }
                    });
                }
                it.add(new SideMenu.Item(
                        "(the newest " + LOG_KEEP + " starts are kept)"));
                return it;
            }
        };
    }

    /** Start mirroring our own logcat into a fresh run file. Older runs are
     * pruned so that with the new one only LOG_KEEP are kept. */
    private void startRunLog() {
        // Any failure is only logged; the game starts without a run log.
        try {
            File dir = runLogDir(this);
            dir.mkdirs();
            File[] old = dir.listFiles((d, n) ->
                    n.startsWith("run_") && n.endsWith(".txt"));
            if (old != null && old.length >= LOG_KEEP) {
                java.util.Arrays.sort(old, (a, b) ->
                        a.getName().compareTo(b.getName()));
                // Keeps LOG_KEEP - 1 old runs so that with the new run there are LOG_KEEP in all;
                // with 7 old runs and LOG_KEEP 5, indices 0 to 2 (the three oldest) are deleted and
                // 4 old runs plus the new one are left. Names hold a yyyyMMdd-HHmmss stamp, so the
                // name sort above is oldest first.
                for (int i = 0; i <= old.length - LOG_KEEP; i++) {
                    old[i].delete();
                }
            }
            // A new file per start, named with the current stamp, so runLogs and the pruning sort
            // it as the newest.
            sRunLog = new File(dir, "run_" + stamp() + ".txt");
            // "-v time" prefixes every line with its time; without "-d"
            // logcat keeps running. --pid limits it to our process. One left running by an
            // earlier activity in this process is stopped first, so two never write at once.
            if (sLogcat != null) {
                sLogcat.destroy();
            }
            // redirectErrorStream sends logcat's own errors into the same file as its output.
            sLogcat = new ProcessBuilder("logcat", "-v", "time",
                    "--pid=" + android.os.Process.myPid())
                    .redirectErrorStream(true)
                    .redirectOutput(sRunLog)
                    .start();
        } catch (Exception e) {
            // For example, a logcat that cannot start leaves sRunLog set to a file that may not
            // exist.
            android.util.Log.e("GTA2", "[LOG] run log not started: " + e);
        }
    }

    private void pickLogExport() {
        pickCreate(PICK_LOG_EXPORT, "text/plain",
                "gta2_log_" + stamp() + ".txt");
    }

    /** Write a plain-text report (device + version header, then the logs) to
     * the file the user picked. */
    private String exportLog(Uri dst) {
        // A single selection is exported alone. With null, the game logs come first, newest first,
        // then the run logs, newest first.
        File[] logs = mLogSel;
        if (logs == null) {
            File[] game = gameLogs(); // already newest first
            File[] runs = runLogs();
            logs = new File[game.length + runs.length];
            System.arraycopy(game, 0, logs, 0, game.length);
            System.arraycopy(runs, 0, logs, game.length, runs.length);
        }
        // An empty list, or a first file that is gone by now, gives the no-log message.
        if (logs.length == 0 || !logs[0].exists()) {
            return "There is no log yet.";
        }
        String version;
        try {
            // Any failure to read the package info leaves "?" as the version in the header.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "?";
        }
        String drv = driverName(this);
        try (OutputStream out = getContentResolver().openOutputStream(dst, "wt")) {
            if (out == null) {
                return "The file could not be written.";
            }
            StringBuilder head = new StringBuilder();
            head.append(GAME_TITLE + " Recompiled for Android ").append(version).append('\n');
            // SOC_MODEL exists only from API 31, so older devices get no part in brackets.
            head.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    .append(Build.VERSION.SDK_INT >= 31 ? " (" + Build.SOC_MODEL + ")" : "")
                    .append(", Android ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            head.append("Driver in use: ").append(drv == null ? "system" : drv).append('\n');
            // >> 20 turns bytes into whole MB, rounding down.
            head.append("RAM: ").append(totalRamMb()).append(" MB; free storage: ")
                    .append(getFilesDir().getUsableSpace() >> 20).append(" MB\n");
            // The header is encoded with the platform default charset; log files are copied as raw
            // bytes.
            out.write(head.toString().getBytes());
            byte[] buf = new byte[65536];
            for (File f : logs) {
                // A separator with name and modification time starts each log, so several logs
                // stay apart in one file.
                out.write(("\n===== " + f.getName() + " (" + when(f) + ") =====\n").getBytes());
                try (InputStream in = new FileInputStream(f)) {
                    for (int r; (r = in.read(buf)) > 0;) {
                        out.write(buf, 0, r);
                    }
                }
            }
            android.util.Log.i("GTA2", "[LOG] exported " + logs.length + " logs -> " + dst);
            return "";
        } catch (Exception e) {
            android.util.Log.e("GTA2", "[LOG] export failed: " + e);
            return "The log could not be exported: " + e.getMessage();
        }
    }

    private long totalRamMb() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // totalMem is in bytes; >> 20 gives whole MB.
        return mi.totalMem >> 20;
    }

    // ---------- soundtracks ----------

    private int mediaTracks() {
        // The build's per-album song limit. At 0 the soundtrack row is left out of the settings
        // page.
        return getResources().getInteger(R.integer.media_tracks);
    }

    private File mediaDir() {
        return new File(userDir(this), "media");
    }

    private SideMenu.Page soundtracksPage() {
        return new SideMenu.Page() {
            public String title() { return "Soundtracks"; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                it.add(new SideMenu.Item("Import folder...") {
                    void run() {
                        mMenu.close();
                        pickMediaFolder();
                    }
                });
                // The album list is read from the media folder each time items() runs, so a
                // refresh shows removals at once.
                for (MediaImport.Album a : MediaImport.albums(mediaDir())) {
                    String plays = a.songs > mediaTracks()
                            ? "  - only the first " + mediaTracks()
                            + " play" : "";
                    // A rel of "Band/Album" shows as "Album  (Band)", split at the last '/'; a rel
                    // without '/' is shown as it is.
                    int slash = a.rel.lastIndexOf('/');
                    String label = slash < 0 ? a.rel
                            : a.rel.substring(slash + 1) + "  ("
                            + a.rel.substring(0, slash) + ")";
                    it.add(new SideMenu.Item(label
                            + "  - " + a.songs + (a.songs == 1
                            ? " song, " : " songs, ")
                            + MediaImport.mb(a.bytes) + plays) {
                        void run() { confirmRemoveAlbum(a); }
                    });
                }
                it.add(new SideMenu.Item("(a folder with music files is one "
                        + "album; a folder of album folders gives one album "
                        + "each - MP3, FLAC, Ogg Vorbis, WAV)"));
                it.add(new SideMenu.Item("(the radio station MIXTAPE "
                        + "plays them - choose the album in the game's SOUND "
                        + "options; tap an album to remove it)"));
                return it;
            }
        };
    }

    private void pickMediaFolder() {
        // A folder-tree picker, not a file picker; its result comes back under PICK_MEDIA.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The folder picker opens in the Music folder.
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(
                "content://com.android.externalstorage.documents"
                + "/document/primary%3AMusic"));
        try {
            startActivityForResult(i, PICK_MEDIA);
        } catch (Exception e) {
            // Starting the picker throws when no activity handles the intent; a message then
            // replaces the picker.
            message("Soundtracks", "This device has no folder picker.");
        }
    }

    /**
     * The title is lower-cased into the text, so "Shaders" reads "The game reads the shaders when
     * it starts".
     */
    private void askRestart(String title, String text) {
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setMessage(text + " The game reads the " + title.toLowerCase(Locale.ROOT)
                        + " when it starts: restart it now?")
                .setPositiveButton("Restart now", (d, w) -> {
                    restartApp();
                    System.exit(0);
                })
                .setNegativeButton("Later", null)
                .show();
    }

    private void confirmRemoveAlbum(MediaImport.Album a) {
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Soundtracks")
                .setMessage("Remove the album \"" + a.rel + "\" ("
                        + a.songs + " songs, " + MediaImport.mb(a.bytes)
                        + ") from the app? The music in the folder you "
                        + "imported it from stays.")
                .setPositiveButton("Remove", (d, w) -> {
                    // Only the app's copy under mediaDir is removed.
                    MediaImport.remove(mediaDir(), a.rel);
                    android.util.Log.i("GTA2", "[MEDIA] album removed: " + a.rel);
                    // The list is rebuilt before the restart question, so the removed album is
                    // gone from the page behind the dialog.
                    mMenu.refresh();
                    askRestart("Soundtracks", "\"" + a.rel + "\" is removed.");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The folder scan runs off the UI thread behind a progress dialog. */
    private void importMedia(Uri tree) {
        // Not cancelable, so the scan always ends with this dialog dismissed by the code below.
        android.app.ProgressDialog pd = new android.app.ProgressDialog(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
        pd.setTitle("Soundtracks");
        pd.setMessage("Looking at the folder...");
        pd.setCancelable(false);
        pd.show();
        // The scan goes through the content resolver and may be slow, so it runs on its own
        // thread.
        new Thread(() -> {
            MediaImport.Plan plan = MediaImport.scan(getContentResolver(), tree);
            // Dialogs may only be touched on the UI thread, so the result is posted there.
            runOnUiThread(() -> {
                pd.dismiss();
                askImport(plan);
            });
        }, "media-scan").start();
    }

    private void askImport(MediaImport.Plan plan) {
        // An empty plan ends here with a message and no copy.
        if (plan.albums.isEmpty()) {
            message("Soundtracks", "There is no music the game can play in \""
                    + plan.name + "\" (MP3, FLAC, Ogg Vorbis or WAV), neither "
                    + "in it nor in its sub folders.");
            return;
        }
        StringBuilder cut = new StringBuilder();
        int songs = 0;
        // Each key is an album path relative to the picked folder, "" for the folder itself, with
        // its song count as value. Example: with a limit of 30, albums {"": 12, "B": 40} add 52
        // songs and one cut line, "- name/B: 40 songs".
        for (Map.Entry<String, Integer> a : plan.albums.entrySet()) {
            songs += a.getValue();
            if (a.getValue() > mediaTracks()) {
                cut.append("\n- ").append(a.getKey().isEmpty() ? plan.name
                        : plan.name + "/" + a.getKey())
                        .append(": ").append(a.getValue()).append(" songs");
            }
        }
        // The parent of the media folder is the user home. 64 << 20 is a 64 MB margin, so 500 MB
        // of music needs 564 MB free.
        long free = mediaDir().getParentFile().getUsableSpace();
        if (plan.bytes + (64 << 20) > free) {
            message("Soundtracks", "Not enough free space: the music needs "
                    + MediaImport.mb(plan.bytes) + ", the device has "
                    + MediaImport.mb(free) + " free.");
            return;
        }
        StringBuilder msg = new StringBuilder();
        msg.append("\"").append(plan.name).append("\": ")
                .append(plan.albums.size()).append(plan.albums.size() == 1
                        ? " album, " : " albums, ")
                .append(songs).append(songs == 1 ? " song, " : " songs, ")
                .append(MediaImport.mb(plan.bytes)).append('.');
        if (plan.skipped > 0) {
            msg.append("\n").append(plan.skipped).append(" other files "
                    + "(pictures, text, other formats) are left out.");
        }
        if (cut.length() > 0) {
            msg.append("\n\nThe game plays at most ").append(mediaTracks())
                    .append(" songs per album - only the first ones of these "
                            + "play:").append(cut);
        }
        // An existing folder of that name is replaced, and both the message and the button say so.
        if (new File(mediaDir(), plan.name).exists()) {
            msg.append("\n\nThe app already has \"").append(plan.name)
                    .append("\" - it is replaced.");
        }
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Import soundtracks")
                .setMessage(msg.toString())
                .setPositiveButton(new File(mediaDir(), plan.name).exists()
                        ? "Replace" : "Import", (d, w) -> copyMedia(plan))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void copyMedia(MediaImport.Plan plan) {
        android.app.ProgressDialog pd = new android.app.ProgressDialog(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
        // An array so the Cancel button's lambda can set it and the worker's callback can read it.
        final boolean[] cancelled = { false };
        pd.setTitle("Importing \"" + plan.name + "\"");
        pd.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        // Progress is shown in thousandths, which fits any byte count into the bar.
        pd.setMax(1000);
        pd.setCancelable(false);
        pd.setButton(android.app.ProgressDialog.BUTTON_NEGATIVE, "Cancel",
                (d, w) -> cancelled[0] = true);
        pd.show();
        File dst = mediaDir();
        dst.mkdirs();
        new Thread(() -> {
            long[] last = { 0 };
            String err = MediaImport.copy(getContentResolver(), plan, dst,
                    (done, total, msg) -> {
                        long now = SystemClock.uptimeMillis();
                        // Updates are posted at most about every 100 ms. last starts at 0, so the
                        // first callback usually posts. Example: done 250 MB of total 1000 MB
                        // gives p = 250, a quarter of the bar. Math.max keeps a total of 0 from
                        // dividing by zero.
                        if (now - last[0] > 100) { // the UI thread needs
                            last[0] = now;         // its frames too
                            int p = (int) (done * 1000 / Math.max(1, total));
                            runOnUiThread(() -> {
                                pd.setProgress(p);
                                pd.setMessage(msg);
                            });
                        }
                        // Returning false once Cancel is pressed tells the copy to stop.
                        return !cancelled[0];
                    });
            // The copied files get the same access rights as the rest of
            // the user home.
            shareTree(dst);
            // The modes are set even after a cancel or error, before the result is shown.
            runOnUiThread(() -> {
                pd.dismiss();
                // "cancel" is the copy's marker for a user stop, told apart from real error
                // messages.
                if (err.equals("cancel")) {
                    message("Soundtracks", "The import is cancelled - nothing "
                            + "was added.");
                } else if (!err.isEmpty()) {
                    message("Soundtracks", err);
                } else {
                    android.util.Log.i("GTA2", "[MEDIA] imported \"" + plan.name
                            + "\": " + plan.files.size() + " files, "
                            + plan.bytes + " bytes, " + plan.albums.size()
                            + " albums");
                    // n album(s) in the success text comes from the plan, not from a fresh scan.
                    int n = plan.albums.size();
                    askRestart("Soundtracks", "\"" + plan.name + "\" is "
                            + "imported (" + n + (n == 1 ? " album)." : " albums)."));
                }
            });
        }, "media-import").start();
    }

    // ---------- shaders ----------

    private File shaderDir() {
        // The same "shader" folder that prepareUserDirs creates and shares.
        return new File(userDir(this), "shader");
    }

    private SideMenu.Page shadersPage() {
        return new SideMenu.Page() {
            public String title() { return "Shaders"; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                it.add(new SideMenu.Item("Import shader pack (.zip file)...") {
                    void run() {
                        mMenu.close();
                        pickShaders(false);
                    }
                });
                it.add(new SideMenu.Item("Import unpacked shader folder...") {
                    void run() {
                        mMenu.close();
                        pickShaders(true);
                    }
                });
                // One removable row per pack found in the shader folder, with its size.
                for (ShaderImport.Pack p : ShaderImport.packs(shaderDir())) {
                    it.add(new SideMenu.Item(p.name + "  - "
                            + MediaImport.mb(p.bytes)) {
                        void run() { confirmRemoveShaders(p); }
                    });
                }
                it.add(new SideMenu.Item("(RetroArch slang shaders, e.g. "
                        + "libretro's slang-shaders zip - choose one in the "
                        + "game: RECOMP OPTIONS > SHADERS; tap a pack to "
                        + "remove it)"));
                return it;
            }
        };
    }

    /**
     * Either mode reports back under its own request code, so onActivityResult can tell a folder
     * import from a zip import.
     */
    private void pickShaders(boolean folder) {
        // A folder tree or a zip file; both pickers open in Downloads.
        Intent i;
        if (folder) {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        } else {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*"); // providers often type zips as octet-stream
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/zip", "application/x-zip-compressed",
                    "application/octet-stream" });
        }
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DOWNLOADS);
        // The request code carries the mode, since the result URI alone does not say which picker
        // produced it.
        int request = folder ? PICK_SHADER_DIR : PICK_SHADER_ZIP;
        try {
            startActivityForResult(i, request);
        } catch (Exception e) {
            message("Shaders", "This device has no file picker.");
        }
    }

    private void confirmRemoveShaders(ShaderImport.Pack p) {
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Shaders")
                .setMessage("Remove the shader pack \"" + p.name + "\" ("
                        + MediaImport.mb(p.bytes)
                        + ") from the app? The file you imported it from "
                        + "stays.")
                .setPositiveButton("Remove", (d, w) -> {
                    // The game log folder is passed along with the pack and the shader folder.
                    ShaderImport.remove(shaderDir(), gameLogDir(this), p);
                    android.util.Log.i("GTA2", "[SHADER] pack removed: " + p.name);
                    mMenu.refresh();
                    askRestart("Shaders", "\"" + p.name + "\" is removed.");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The scan runs off the UI thread behind a progress dialog. */
    private void importShaders(Uri src, boolean folder) {
        android.app.ProgressDialog pd = new android.app.ProgressDialog(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
        pd.setTitle("Shaders");
        pd.setMessage(folder ? "Looking at the folder..."
                : "Looking at the file...");
        pd.setCancelable(false);
        pd.show();
        new Thread(() -> {
            ShaderImport.Plan plan = folder
                    ? ShaderImport.folder(getContentResolver(), src)
                    : ShaderImport.zip(getContentResolver(), src);
            runOnUiThread(() -> {
                pd.dismiss();
                askImportShaders(plan, folder);
            });
        }, "shader-scan").start();
    }

    private void askImportShaders(ShaderImport.Plan plan, boolean folder) {
        // A null plan is taken to mean the picked file was not a zip.
        if (plan == null) {
            message("Shaders", "That is not a .zip file - a shader pack "
                    + "comes as a .zip or a folder.");
            return;
        }
        // The preset check applies only to folders; a zip's presets are not counted here.
        if (folder && plan.presets == 0) {
            message("Shaders", "There are no shader presets (.slangp) in \""
                    + plan.name + "\" or its sub folders. A shader pack in a "
                    + ".zip: use \"Import shader pack (.zip file)...\".");
            return;
        }
        long free = shaderDir().getParentFile().getUsableSpace();
        // A zip needs three times its size plus 64 MB, a folder its size plus 64 MB. Example: a
        // 100 MB zip needs 364 MB free.
        long need = plan.bytes * (plan.zip ? 3 : 1) + (64 << 20);
        if (need > free) {
            message("Shaders", "Not enough free space: the shaders need "
                    + "about " + MediaImport.mb(need) + ", the device has "
                    + MediaImport.mb(free) + " free.");
            return;
        }
        // The place the plan would be copied to decides between the Import and Replace wording.
        File dst = ShaderImport.target(shaderDir(), plan);
        String msg = "\"" + plan.name + "\": " + MediaImport.mb(plan.bytes)
                + (plan.zip ? " (the game unpacks it at its next start)."
                : ", " + plan.presets + " presets.")
                + (dst.exists() ? "\n\nThe app already has it - it is "
                + "replaced." : "");
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Import shaders")
                .setMessage(msg)
                .setPositiveButton(dst.exists() ? "Replace" : "Import",
                        (d, w) -> copyShaders(plan))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The same progress, cancel and result pattern as copyMedia, with the shader folder as the
     * target.
     */
    private void copyShaders(ShaderImport.Plan plan) {
        android.app.ProgressDialog pd = new android.app.ProgressDialog(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
        final boolean[] cancelled = { false };
        pd.setTitle("Importing \"" + plan.name + "\"");
        pd.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(1000);
        pd.setCancelable(false);
        pd.setButton(android.app.ProgressDialog.BUTTON_NEGATIVE, "Cancel",
                (d, w) -> cancelled[0] = true);
        pd.show();
        File dst = shaderDir();
        dst.mkdirs();
        new Thread(() -> {
            long[] last = { 0 };
            // The callback's return value controls the copy as in copyMedia: false once Cancel was
            // pressed.
            String err = ShaderImport.copy(getContentResolver(), plan, dst,
                    (done, total, msg) -> {
                        long now = SystemClock.uptimeMillis();
                        if (now - last[0] > 100) { // the UI thread needs
                            last[0] = now;         // its frames too
                            int p = (int) (done * 1000 / Math.max(1, total));
                            runOnUiThread(() -> {
                                pd.setProgress(p);
                                pd.setMessage(msg);
                            });
                        }
                        return !cancelled[0];
                    });
            // The copied files get the same access rights as the rest of
            // the user home.
            shareTree(dst);
            runOnUiThread(() -> {
                pd.dismiss();
                if (err.equals("cancel")) {
                    message("Shaders", "The import is cancelled - nothing "
                            + "was added.");
                } else if (!err.isEmpty()) {
                    message("Shaders", err);
                } else {
                    android.util.Log.i("GTA2", "[SHADER] imported \"" + plan.name
                            + "\": " + plan.rel.size() + " files, "
                            + plan.bytes + " bytes");
                    askRestart("Shaders", "\"" + plan.name
                            + "\" is imported.");
                }
            });
        }, "shader-import").start();
    }

    // ---------- graphics driver import ----------

    static File driversDir(Context c) {
        // Kept driver packages, one numbered slot folder each, in the internal files dir.
        return new File(c.getFilesDir(), "drivers");
    }
    /**
     * The active copy of one kept slot plus the driver.txt that marks it as in use.
     */
    static File turnipDir(Context c) {
        return new File(c.getFilesDir(), "turnip");
    }

    /** Kept drivers: integer-named slots under drivers/ (package contents +
     * meta.json), sorted by number. */
    private File[] keptDrivers() {
        // Instance shortcut for the static version used by the menu pages.
        return keptDrivers(this);
    }

    static File[] keptDrivers(Context c) {
        // A slot counts only as an all-digit folder holding a meta.json; any other entry in
        // drivers/ is ignored here.
        File[] d = driversDir(c).listFiles(f -> f.isDirectory()
                && f.getName().matches("[0-9]+")
                && new File(f, "meta.json").isFile());
        if (d == null) {
            return new File[0];
        }
        // Sorted as numbers, because as strings "10" would come before "9".
        java.util.Arrays.sort(d, (a, b) -> Integer.compare(
                Integer.parseInt(a.getName()), Integer.parseInt(b.getName())));
        return d;
    }

    /** Display name from a package's meta.json ("name driverVersion"). */
    private static String metaName(File dir) {
        // Any read or parse failure gives null, and so does an empty name.
        try {
            JSONObject m = new JSONObject(
                    readText(new File(dir, "meta.json")));
            String name = m.optString("name", "").trim();
            if (name.isEmpty()) {
                return null;
            }
            String ver = m.optString("driverVersion", "").trim();
            // A name "X" with driverVersion "v1" gives "X v1"; without a version just "X".
            return ver.isEmpty() ? name : name + " " + ver;
        } catch (Exception e) {
            return null;
        }
    }

    /** File name of the library named by libraryName in a package's
     * meta.json. */
    private static String metaLib(File dir) {
        try {
            JSONObject m = new JSONObject(
                    readText(new File(dir, "meta.json")));
            String lib = m.optString("libraryName", "");
            // Only the last path segment is kept, so "lib/x.so" gives "x.so", matching how
            // importDriver writes entries without their folders.
            return lib.isEmpty() ? null : new File(lib).getName();
        } catch (Exception e) {
            return null;
        }
    }

    /** A kept package's display name: its meta.json name, else the
     * library's file name, else the slot number. */
    static String keptDriverName(File slot) {
        // Falls back from the meta.json name to the library file name and then to "Driver " plus
        // the slot number, such as "Driver 3".
        String n = metaName(slot);
        if (n != null) {
            return n;
        }
        String lib = metaLib(slot);
        return lib != null ? lib : "Driver " + slot.getName();
    }

    /** Display name of the driver in the turnip dir, null when none is
     * active (driver.txt missing or naming no existing library). */
    static String driverName(Context c) {
        File d = turnipDir(c);
        String[] act = readText(new File(d, "driver.txt")).split("\n");
        if (act[0].trim().isEmpty()
                || !new File(d, act[0].trim()).isFile()) {
            return null;
        }
        // The name from the copied meta.json, else the library name.
        String n = metaName(d);
        // The meta.json copied along with the slot comes first; without it the library file name
        // is shown.
        return n != null ? n : act[0].trim();
    }

    /** The kept slot number of the active driver (third line of
     * driver.txt), "" when none is recorded or the system driver is in
     * use. */
    private String driverSlotInUse() {
        // With no active driver no slot can be in use.
        if (driverName(this) == null) {
            return "";
        }
        String[] act = readText(
                new File(turnipDir(this), "driver.txt")).split("\n");
        // After the in-use slot is removed, driver.txt keeps two lines, split gives length 2, and
        // "" comes back, so no kept slot shows as in use.
        return act.length > 2 ? act[2].trim() : "";
    }

    /** Turnip only runs on Adreno: from Android 12 on, SOC_MANUFACTURER
     * must name Qualcomm (or be unknown); below that nothing is blocked. */
    static boolean maybeAdreno() {
        // SOC_MANUFACTURER exists only from API 31, so older devices cannot be checked and pass.
        if (Build.VERSION.SDK_INT < 31) {
            return true;
        }
        String m = Build.SOC_MANUFACTURER;
        // An empty or "unknown" value gives no answer, and the import is allowed.
        if (m == null || m.isEmpty() || m.equalsIgnoreCase("unknown")) {
            return true;
        }
        String lm = m.toLowerCase(Locale.ROOT);
        // Lower-cased first, so the match ignores case.
        return lm.contains("qti") || lm.contains("qualcomm");
    }

    /** Activate a kept slot: copy it into tmp with a driver.txt (library,
     * name, slot), then rename it into the turnip dir. */
    static String activateKept(Context c, String slot) {
        // The library named in the slot's meta.json must exist there before anything in the turnip
        // dir changes.
        File kept = new File(driversDir(c), slot);
        File active = turnipDir(c);
        String lib = metaLib(kept);
        if (lib == null || !new File(kept, lib).isFile()) {
            return "This driver package is incomplete. Please remove it "
                    + "and add it again.";
        }
        // Built in a temporary folder first: a failed copy returns before the active folder is
        // touched.
        File tmp = new File(c.getFilesDir(), "data/tmp/turnip_new");
        deleteTree(tmp);
        try {
            // The whole slot is copied, meta.json included, so driverName can read the name from
            // the active copy.
            copyTree(kept, tmp);
            try (OutputStream o = new FileOutputStream(new File(tmp, "driver.txt"))) {
                // Three lines, library, name and slot, in the order driverName and driverSlotInUse
                // read them.
                o.write((lib + "\n" + keptDriverName(kept) + "\n" + slot
                        + "\n").getBytes());
            }
        } catch (IOException e) {
            deleteTree(tmp);
            return "The driver could not be installed (storage): "
                    + e.getMessage();
        }
        // The old active folder goes only once the new copy is complete; renameTo then moves the
        // new one into place.
        deleteTree(active);
        if (!tmp.renameTo(active)) {
            deleteTree(tmp);
            return "The driver could not be installed (storage).";
        }
        android.util.Log.i("GTA2", "[DRIVER] chosen: " + keptDriverName(kept)
                + " (" + lib + ", kept " + slot + ")");
        return "";
    }

    /** Validate a driver package (zip: meta.json + *.so) and unpack it
     * into a kept slot (drivers/<n>). Refuses duplicates by display name
     * and library size. Returns "" on success with the slot number in
     * slotOut[0], else one message. */
    private String importDriver(Uri src, String[] slotOut) {
        return importDriver(this, src, slotOut);
    }

    /**
     * Static, so code with only a Context can run the same checks and unpacking.
     */
    static String importDriver(Context c, Uri src, String[] slotOut) {
        // The chip check comes first, so an unsuitable device gets its message before any file is
        // read.
        if (!maybeAdreno()) {
            return "Turnip drivers work only on Adreno GPUs (Snapdragon). "
                    + "This device has a " + Build.SOC_MANUFACTURER + " "
                    + Build.SOC_MODEL + ". Please keep the system driver.";
        }
        // Slots are counted before unpacking; at MAX_DRIVERS the package is refused unread.
        File[] kept = keptDrivers(c);
        if (kept.length >= MAX_DRIVERS) {
            return MAX_DRIVERS + " drivers are kept already - please "
                    + "remove one first.";
        }
        // Unpacked into a temporary folder that is removed on every failure path, so a rejected
        // package leaves nothing behind.
        File tmp = new File(c.getFilesDir(), "data/tmp/driver_new");
        deleteTree(tmp);
        tmp.mkdirs();
        try (InputStream raw = c.getContentResolver().openInputStream(src);
                ZipInputStream zip = new ZipInputStream(raw)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                // Only the last path segment is kept: "pkg/lib/x.so" is written as x.so directly
                // in tmp. Entries sharing a base name overwrite each other, the later winning.
                String name = new File(e.getName()).getName();
                if (e.isDirectory()) {
                    continue;
                }
                // Entries other than meta.json and .so files are never written.
                if (!name.equals("meta.json") && !name.endsWith(".so")) {
                    continue; // only meta.json and libraries are unpacked
                }
                try (OutputStream out = new FileOutputStream(new File(tmp, name))) {
                    byte[] buf = new byte[65536];
                    for (int r; (r = zip.read(buf)) > 0;) {
                        out.write(buf, 0, r);
                    }
                }
            }
            // A zip with no meta.json, including something that is not a zip at all and yields no
            // entries, is refused here.
            if (!new File(tmp, "meta.json").exists()) {
                deleteTree(tmp);
                return "This file is not a driver package (no meta.json). "
                        + "Please choose a Turnip .adpkg.zip.";
            }
            String lib = metaLib(tmp); // meta.json must CARRY what it names
            if (lib == null || !new File(tmp, lib).exists()) {
                deleteTree(tmp);
                return "The driver package names a library it does not "
                        + "contain.";
            }
            // The name is taken from the unpacked meta.json, with the same fallbacks as for kept
            // slots.
            String name = keptDriverName(tmp);
            long size = new File(tmp, lib).length();
            // A package counts as kept already when a slot has the same display name and its
            // library has the same byte size.
            for (File s : kept) {
                String sl = metaLib(s);
                if (name.equals(keptDriverName(s)) && sl != null
                        && new File(s, sl).length() == size) {
                    deleteTree(tmp); // this exact package is kept already
                    return name + " is kept already.";
                }
            }
            // lowest free slot number
            Set<String> taken = new HashSet<>();
            // Example: slots 1 and 3 taken, so n becomes 2. Every name in drivers/ counts, also a
            // numbered folder without meta.json, so such a folder is never written over.
            for (File s : kept) {
                taken.add(s.getName());
            }
            File[] others = driversDir(c).listFiles();
            if (others != null) {
                for (File s : others) {
                    taken.add(s.getName());
                }
            }
            int n = 1;
            while (taken.contains(String.valueOf(n))) {
                n++;
            }
            File slot = new File(driversDir(c), String.valueOf(n));
            driversDir(c).mkdirs();
            // A single rename moves the finished package into its slot; on failure the temporary
            // folder is removed.
            if (!tmp.renameTo(slot)) {
                deleteTree(tmp);
                return "The driver could not be stored (storage).";
            }
            // The caller reads the slot name from here to offer switching to the new driver.
            slotOut[0] = slot.getName();
            android.util.Log.i("GTA2", "[DRIVER] kept " + name + " (" + lib
                    + ") as drivers/" + slotOut[0]);
            return "";
        } catch (Exception e) {
            deleteTree(tmp);
            android.util.Log.e("GTA2", "[DRIVER] cannot import " + src + ": " + e);
            return "The driver package could not be read: " + e.getMessage();
        }
    }

    /** Start RestartActivity with our pid; the callers exit right after. */
    public void restartApp() {
        // The current pid goes along under EXTRA_PID; the callers end this process with
        // System.exit right after.
        Intent i = new Intent(this, RestartActivity.class);
        i.putExtra(RestartActivity.EXTRA_PID, android.os.Process.myPid());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private SideMenu.Page driverPage() {
        return new SideMenu.Page() {
            public String title() { return "Graphics driver"; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                // Read once when items() runs; the active and slot values are shared by the rows
                // below.
                String active = driverName(Gta2Activity.this);
                // The in-use slot is matched by its number, not by name.
                String slot = driverSlotInUse();
                it.add(new SideMenu.Item("In use: " + (active != null ? active : "System driver")));
                for (File s : keptDrivers()) {
                    final String name = keptDriverName(s);
                    // The in-use row is found by slot number, so two kept packages with one
                    // display name are still told apart.
                    final boolean cur = s.getName().equals(slot);
                    it.add(new SideMenu.Item(name + (cur ? "  (in use)" : "")) {
                        void run() {
                            // Choosing the driver already in use does nothing: no copy and no
                            // restart.
                            if (cur) {
                                return; // already in use
                            }
                            // Switching copies the slot into the turnip dir and then restarts; an
                            // error stops before the restart.
                            String err = activateKept(Gta2Activity.this, s.getName());
                            if (!err.isEmpty()) {
                                message("Graphics driver", err);
                                return;
                            }
                            restartApp();
                            System.exit(0);
                        }
                    });
                }
                // The add row turns into a note at MAX_DRIVERS, the same limit importDriver
                // checks.
                if (keptDrivers().length < MAX_DRIVERS) {
                    it.add(new SideMenu.Item("Add driver (.adpkg.zip)...") {
                        void run() {
                            mMenu.close();
                            pickOpen(PICK_DRIVER);
                        }
                    });
                } else {
                    it.add(new SideMenu.Item("(" + MAX_DRIVERS
                            + " drivers kept - remove one to add another)"));
                }
                if (keptDrivers().length > 0) {
                    it.add(new SideMenu.Item("Remove a kept driver...") {
                        void run() { mMenu.push(removeDriverPage()); }
                    });
                }
                // active is null when driverName finds no usable library, and then this row is
                // marked in use.
                it.add(new SideMenu.Item("Use system driver"
                        + (active == null ? "  (in use)" : "")) {
                    void run() {
                        if (active == null) {
                            return;
                        }
                        // With driver.txt gone, driverName returns null, which is what marks the
                        // system driver as in use after the restart. The rest of the turnip dir
                        // stays.
                        new File(turnipDir(Gta2Activity.this), "driver.txt").delete();
                        android.util.Log.i("GTA2", "[DRIVER] system driver chosen");
                        restartApp();
                        System.exit(0);
                    }
                });
                it.add(new SideMenu.Item("(the game restarts to switch the driver)"));
                return it;
            }
        };
    }

    private SideMenu.Page removeDriverPage() {
        return new SideMenu.Page() {
            public String title() { return "Remove a kept driver"; }

            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                // Read once per build of the page, so the in-use mark matches driver.txt at that
                // time.
                String slot = driverSlotInUse();
                for (File s : keptDrivers()) {
                    final String name = keptDriverName(s);
                    final boolean cur = s.getName().equals(slot);
                    it.add(new SideMenu.Item("Remove " + name
                            + (cur ? "  (in use)" : "")) {
                        void run() {
                            new AlertDialog.Builder(Gta2Activity.this,
                                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                                    .setTitle("Graphics driver")
                                    .setMessage("Remove " + name + " from the kept drivers?"
                                            + (cur ? " It stays in use until you choose another "
                                            + "driver." : ""))
                                    .setPositiveButton("Remove", (d, w) -> {
                                        // Only the kept slot is deleted; the active copy in the
                                        // turnip dir is not touched.
                                        deleteTree(s);
                                        if (cur) {
                                            // Drop the slot number from
                                            // driver.txt; the active copy
                                            // stays in use.
                                            File dt = new File(turnipDir(Gta2Activity.this),
                                                    "driver.txt");
                                            String[] act = readText(dt).split("\n");
                                            try (OutputStream o = new FileOutputStream(dt)) {
                                                o.write((act[0].trim() + "\n"
                                                        + (act.length > 1 ? act[1].trim() : "")
                                                        + "\n").getBytes());
                                            } catch (IOException ignored) {
                                            }
                                        }
                                        android.util.Log.i("GTA2", "[DRIVER] removed kept driver "
                                                + s.getName() + " (" + name + ")");
                                        // Steps back to the driver page, which is built again and
                                        // so lists the remaining slots.
                                        mMenu.back();
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .show();
                        }
                    });
                }
                // Empty only when no kept slot exists.
                if (it.isEmpty()) {
                    it.add(new SideMenu.Item("No driver kept"));
                }
                return it;
            }
        };
    }

    /**
     * Used by the dialog after a successful add; a failed activation shows its message and the
     * game keeps running.
     */
    private void switchToKept(String slot) {
        String err = activateKept(this, slot);
        if (!err.isEmpty()) {
            message("Graphics driver", err);
            return;
        }
        restartApp();
        System.exit(0);
    }

    /** Native: turns the game's touch pad on or off. */
    private static native void nativeTouchPadEnable(boolean on);
    /**
     * Created in onCreate after SDL's setup; it stays null on the setup path, which is why every
     * handler checks it first.
     */
    private TouchOverlay mOverlay;
}

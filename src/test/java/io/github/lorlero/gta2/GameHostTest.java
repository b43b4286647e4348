/*
 * Checks what the first start of the game sets up: environment variables from the host and from
 * dev_env.txt, the run log, the folders, applying a staged saves import, and the view order with
 * the overlay and the menu. It also drives one side menu through Back, keyboard keys, gamepad
 * buttons, hat and stick motion, and a touch. Each step of that second test depends on the page
 * and selection left by the one before. A shadow of Os records setenv into a map, and getenv reads
 * from it, so the test can read back what the activity set.
 */
package io.github.lorlero.gta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.system.Os;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The game host's start and its side menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHostTest.Environment.class)
public class GameHostTest {

    /** The process environment that the game's native side reads (Robolectric keeps none). */
    @Implements(Os.class)
    public static class Environment {
        /**
         * Shared by both shadow methods. The overwrite flag is ignored, so a later setenv always
         * replaces the value.
         */
        static final Map<String, String> VARIABLES = new HashMap<>();

        @Implementation
        protected static void setenv(String name, String value, boolean overwrite) {
            VARIABLES.put(name, value);
        }

        @Implementation
        protected static String getenv(String name) {
            return VARIABLES.get(name);
        }
    }

    /**
     * Gamepad source, so the activity handles these keys as pad buttons rather than keyboard keys.
     */
    private static final int PAD = InputDevice.SOURCE_GAMEPAD;

    @Test
    public void gameStartsWithItsEnvironmentFoldersOverlayAndMenu() throws Exception {
        Application app = Device.install();
        Host.installed(app);
        File home = app.getExternalFilesDir(null);
        // Covers each kind of line. A # line is ignored and a blank line is skipped. A line with
        // no name before "=" must not break the start. Spaces around "=" are trimmed, so "GTA2_DEV
        // = on" gives "on". A line with nothing after "=" is still set, to the empty string.
        Host.write(new File(home, "dev_env.txt"),
                "# GTA2_COMMENT=1\n\n=nameless\nGTA2_DEV = on\nGTA2_EMPTY=\n");
        // A current save and a staged import exist before the start. At the start the staged save
        // replaces the folder's contents, and the old one goes into a single zip under
        // saves_backup.
        Host.write(new File(home, "saves/old.svg"), "old");
        Host.write(new File(home, ".saves_import/new.svg"), "new");
        Gta2Activity game = Robolectric.buildActivity(Gta2Activity.class).setup().get();

        String lib = app.getApplicationInfo().nativeLibraryDir;
        assertEquals(lib, Os.getenv("XR_NATIVE_DIR"));
        assertEquals(app.getFilesDir().getAbsolutePath(), Os.getenv("XR_HOST_ROOT"));
        assertEquals(lib + "/libvulkan_port.so", Os.getenv("SDL_VULKAN_LIBRARY"));
        assertEquals("on", Os.getenv("GTA2_DEV"));
        assertEquals("", Os.getenv("GTA2_EMPTY"));
        assertNull(Os.getenv("GTA2_COMMENT"));
        // One start writes exactly one run log.
        assertEquals(1, Gta2Activity.runLogDir(app).list().length);
        assertEquals("new", SetupRunner.readText(new File(home, "saves/new.svg")));
        assertFalse(new File(home, "saves/old.svg").exists());
        assertEquals(1, new File(home, "saves_backup").list().length);
        for (String dir : new String[] { "game", "saves", "data", "media", "shader" }) {
            assertTrue(dir, new File(home, dir).isDirectory());
        }
        // The first log line under the SDL tag must name the game library's absolute path.
        assertTrue(ShadowLog.getLogsForTag("SDL").get(0).msg.endsWith(
                "main shared object " + SetupRunner.gameLibrary(app).getAbsolutePath()));
        ViewGroup layout = (ViewGroup) Host.find(game.getWindow().getDecorView(),
                TouchOverlay.class).getParent();
        // The overlay is the second-to-last child and the menu the last, so the menu draws above
        // the overlay.
        assertTrue(layout.getChildAt(layout.getChildCount() - 2) instanceof TouchOverlay);
        assertSame(Host.menu(game), layout.getChildAt(layout.getChildCount() - 1));
        assertTrue((game.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void sideMenuOpensMovesStepsBackAndCloses() throws Exception {
        Gta2Activity game = Host.game();
        SideMenu menu = Host.menu(game);
        // Back opens it; from Android 13 through the back callback.
        game.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
        assertTrue(menu.isOpen());
        assertEquals(Arrays.asList("Grand Theft Auto 2", "Back to the game", "Controls",
                "Settings"), Host.rows(menu));
        // Selection starts on "Back to the game", the row after the title, so one Down lands on
        // Controls.
        Host.key(game, KeyEvent.KEYCODE_DPAD_DOWN, InputDevice.SOURCE_KEYBOARD);
        assertEquals("Controls", Host.selected(menu));
        // Enter opens the Controls page, whose title becomes the first row. The pad's B then steps
        // back to the main page, and Back on the main page closes the menu.
        Host.key(game, KeyEvent.KEYCODE_ENTER, InputDevice.SOURCE_KEYBOARD);
        assertEquals("Controls", Host.rows(menu).get(0));
        Host.key(game, KeyEvent.KEYCODE_BUTTON_B, PAD);
        assertEquals("Grand Theft Auto 2", Host.rows(menu).get(0));
        Host.key(game, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        assertFalse(menu.isOpen());

        // The pad's MODE button, then SELECT+START.
        Host.key(game, KeyEvent.KEYCODE_BUTTON_MODE, PAD);
        assertTrue(menu.isOpen());
        Host.key(game, KeyEvent.KEYCODE_BUTTON_MODE, PAD);
        assertFalse(menu.isOpen());
        // Only down events are sent, so SELECT is still held when START goes down.
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BUTTON_SELECT, 0, 0, 1, 0, 0, PAD));
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BUTTON_START, 0, 0, 1, 0, 0, PAD));
        assertTrue(menu.isOpen());

        // The hat moves at once, a held stick again only after its repeat delay.
        int joystick = InputDevice.SOURCE_JOYSTICK;
        // The hat moves the selection down at once.
        game.dispatchGenericMotionEvent(Host.axes(1000, joystick, MotionEvent.AXIS_HAT_X, 0,
                MotionEvent.AXIS_HAT_Y, 1));
        assertEquals("Controls", Host.selected(menu));
        // At 1100 ms the stick pushes the same way and counts as held, so nothing moves. By 1220
        // ms the repeat delay has passed and the selection moves on to Settings.
        game.dispatchGenericMotionEvent(Host.axes(1100, joystick, MotionEvent.AXIS_X, 0,
                MotionEvent.AXIS_Y, 1));
        assertEquals("Controls", Host.selected(menu));
        game.dispatchGenericMotionEvent(Host.axes(1220, joystick, MotionEvent.AXIS_X, 0,
                MotionEvent.AXIS_Y, 1));
        assertEquals("Settings", Host.selected(menu));
        // Up from the first row wraps to the last.
        game.dispatchGenericMotionEvent(Host.axes(1300, joystick, MotionEvent.AXIS_X, 0,
                MotionEvent.AXIS_Y, 0));
        // Down from Settings, the last row, wraps to the first selectable row, and Up from there
        // wraps back to Settings.
        Host.key(game, KeyEvent.KEYCODE_DPAD_DOWN, PAD);
        assertEquals("Back to the game", Host.selected(menu));
        Host.key(game, KeyEvent.KEYCODE_DPAD_UP, PAD);
        assertEquals("Settings", Host.selected(menu));

        // A touch on a row acts on it.
        Host.tap(menu, "Back to the game");
        assertFalse(menu.isOpen());
    }
}

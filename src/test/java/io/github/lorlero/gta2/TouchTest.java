/*
 * Exercises the game's side-menu controls page and the TouchOverlay in an 800 by 360 dp landscape
 * configuration at mdpi, where one dp is one pixel. Helpers read the overlay's private state by
 * reflection: pixelX and pixelY give a control's position, owner maps each control to the pointer
 * holding it or -1, and stickX and rstickX hold stick deflection. Touches go through the
 * activity's dispatchTouchEvent and keys through Host.key, so the menu and overlay receive them as
 * they would on a device. Values set on the controls page land in the SharedPreferences file named
 * touch and are read back on a fresh start.
 */
package io.github.lorlero.gta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/** The controls page and the touch overlay, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class TouchTest {

    /**
     * Menu keys come from a keyboard source. The gamepad source is used only where the overlay's
     * reaction to a controller is tested.
     */
    private static final int KEYBOARD = InputDevice.SOURCE_KEYBOARD;

    private Gta2Activity game;
    private SideMenu menu;
    private TouchOverlay overlay;

    /**
     * Rebuilds the activity, menu and overlay. Calling it again within a test checks that the
     * stored values load back.
     */
    private void start() throws Exception {
        game = Host.game();
        menu = Host.menu(game);
        overlay = Host.find(game.getWindow().getDecorView(), TouchOverlay.class);
    }

    private void controls() {
        // Back brings up the side menu, where Controls is then tapped.
        game.onBackPressed();
        Host.tap(menu, "Controls");
    }

    private float[] at(int control) {
        return new float[] {
            ReflectionHelpers.callInstanceMethod(overlay, "pixelX",
                    ClassParameter.from(int.class, control)),
            ReflectionHelpers.callInstanceMethod(overlay, "pixelY",
                    ClassParameter.from(int.class, control)) };
    }

    private void touch(int action, float... xy) {
        game.dispatchTouchEvent(Host.touch(action, 0, xy));
    }

    private int owner(int control) {
        return ReflectionHelpers.<int[]>getField(overlay, "owner")[control];
    }

    private float field(String name) {
        return ReflectionHelpers.<Float>getField(overlay, name);
    }

    private void key(int code) {
        Host.key(game, code, KEYBOARD);
    }

    @Test
    public void controlsPageStepsItsValuesWithinBoundsAndKeepsThem() throws Exception {
        start();
        controls();
        Host.tap(menu, "Touch buttons");
        // Tapping the row selects it, and the arrow keys step its value. RIGHT from Always gives
        // Off, which hides the overlay, and RIGHT, LEFT, LEFT return to Always.
        assertEquals("Always", Host.value(menu, "Touch buttons"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Off", Host.value(menu, "Touch buttons"));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Always", Host.value(menu, "Touch buttons"));

        // Three taps on each row step its value up, to 150 %, 100 % and 250 %.
        for (int i = 0; i < 3; i++) {
            Host.tap(menu, "Button size");
            Host.tap(menu, "Opacity");
            Host.tap(menu, "Stick sensitivity");
        }
        assertEquals("150 %", Host.value(menu, "Button size"));
        assertEquals("100 %", Host.value(menu, "Opacity"));
        assertEquals("250 %", Host.value(menu, "Stick sensitivity"));
        // Sensitivity moves in 50 % steps (the later single tap takes 100 % to 150 %), so five
        // steps down from 250 % would reach 0 but stop at the 100 % floor.
        for (int i = 0; i < 5; i++) {
            key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        assertEquals("100 %", Host.value(menu, "Stick sensitivity"));
        Host.tap(menu, "Opacity");
        for (int i = 0; i < 4; i++) {
            key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        assertEquals("25 %", Host.value(menu, "Opacity"));
        Host.tap(menu, "Stick sensitivity");

        Host.tap(menu, "Hide single touch buttons");
        // The hide page has one row for each of the N controls, plus two more.
        assertEquals(1 + TouchOverlay.N + 1, Host.rows(menu).size());
        // Tapping the A: row hides A. LS reads hidden too without being tapped, and the reset
        // below keeps it hidden.
        Host.tap(menu, "A:");
        assertEquals("hidden", Host.value(menu, "A"));
        assertEquals("hidden", Host.value(menu, "LS"));
        Host.tap(menu, "\u2039  Back");
        Host.tap(menu, "Controllers");
        // With no controller attached, the Controllers page lists only the touch controls.
        assertEquals(Arrays.asList("Controllers", "No controller connected",
                "GTA 2 touch controls  (touch)", "\u2039  Back"), Host.rows(menu));
        Host.tap(menu, "\u2039  Back");

        // A new start reads every value back.
        start();
        controls();
        assertEquals("Always", Host.value(menu, "Touch buttons"));
        assertEquals("150 %", Host.value(menu, "Button size"));
        assertEquals("25 %", Host.value(menu, "Opacity"));
        assertEquals("150 %", Host.value(menu, "Stick sensitivity"));
        assertTrue(overlay.isHidden(TouchOverlay.BTN_A));

        // Reset brings back the layout, sizes and shown buttons, and keeps the rest.
        Host.tap(menu, "Reset touch layout");
        assertEquals("100 %", Host.value(menu, "Button size"));
        assertFalse(overlay.isHidden(TouchOverlay.BTN_A));
        assertTrue(overlay.isHidden(TouchOverlay.LS));
        assertEquals("Always", Host.value(menu, "Touch buttons"));
        assertEquals("25 %", Host.value(menu, "Opacity"));
        assertEquals("150 %", Host.value(menu, "Stick sensitivity"));
    }

    @Test
    public void editorMovesAndResizesButtonsAndKeepsTheLayout() throws Exception {
        start();
        controls();
        Host.tap(menu, "Move and resize touch buttons");
        assertFalse(menu.isOpen());
        assertTrue(overlay.isEditing());
        // In the editor, a one-finger drag moves the button by the drag's offset, here 50 px left
        // and 40 px up.
        float[] a = at(TouchOverlay.BTN_A);
        touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        touch(MotionEvent.ACTION_MOVE, a[0] - 50, a[1] - 40);
        touch(MotionEvent.ACTION_UP, a[0] - 50, a[1] - 40);
        assertEquals(a[0] - 50, at(TouchOverlay.BTN_A)[0], 0.01f);
        assertEquals(a[1] - 40, at(TouchOverlay.BTN_A)[1], 0.01f);

        float[] b = at(TouchOverlay.BTN_B);
        // The action code for a second finger going down: pointer index 1 shifted into the
        // pointer-index bits.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(MotionEvent.ACTION_DOWN, b[0], b[1]);
        // The second finger lands 100 px from the first. Moving it to 150 px gives scale 150 / 100
        // = 1.5. Moving it to 400 px would give 4.0, but the scale stops at 2.5.
        touch(second, b[0], b[1], b[0] - 100, b[1]);
        touch(MotionEvent.ACTION_MOVE, b[0], b[1], b[0] - 150, b[1]);
        assertEquals(1.5f, ReflectionHelpers.<float[]>getField(overlay, "sc")[1], 0.01f);
        touch(MotionEvent.ACTION_MOVE, b[0], b[1], b[0] - 400, b[1]);
        assertEquals(2.5f, ReflectionHelpers.<float[]>getField(overlay, "sc")[1], 0.01f);
        touch(MotionEvent.ACTION_UP, b[0], b[1]);

        game.onBackPressed();
        assertFalse(overlay.isEditing());
        assertFalse(menu.isOpen());
        SharedPreferences prefs = game.getSharedPreferences("touch", Context.MODE_PRIVATE);
        // Leaving the editor with Back saves the layout. s1 is button B's scale, and x0 stores A's
        // x as an offset from the 800 px right edge, so it is negative.
        assertEquals(2.5f, prefs.getFloat("s1", 0), 0.01f);
        assertEquals(a[0] - 50 - 800, prefs.getFloat("x0", 0), 0.01f);
    }

    @Test
    public void touchesReachThePadAndTheModeDecidesWhenButtonsShow() throws Exception {
        start();
        float[] b = at(TouchOverlay.BTN_B);
        touch(MotionEvent.ACTION_DOWN, b[0], b[1]);
        // The owner entry is pointer 0 while pressed and goes back to -1 on release.
        assertEquals(0, owner(TouchOverlay.BTN_B));
        touch(MotionEvent.ACTION_UP, b[0], b[1]);
        assertEquals(-1, owner(TouchOverlay.BTN_B));
        float[] lt = at(TouchOverlay.LT);
        touch(MotionEvent.ACTION_DOWN, lt[0], lt[1]);
        assertEquals(0, owner(TouchOverlay.LT));
        touch(MotionEvent.ACTION_UP, lt[0], lt[1]);

        // The right stick: the offset from its centre over its radius.
        float[] r = at(TouchOverlay.RSTICK);
        touch(MotionEvent.ACTION_DOWN, r[0], r[1]);
        // 25 px to the right reads 0.5, so the right stick's radius is 50 px here. Release resets
        // the value to exactly 0.
        touch(MotionEvent.ACTION_MOVE, r[0] + 25, r[1]);
        assertEquals(0.5f, field("rstickX"), 0.01f);
        touch(MotionEvent.ACTION_UP, r[0] + 25, r[1]);
        assertEquals(0f, field("rstickX"), 0f);

        // Automatic: a gamepad hides the buttons, the next touch brings them back.
        Host.key(game, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // A touch at (700, 20), outside the left-stick area, is enough to show the buttons again.
        // MODE_ALWAYS ignores the gamepad, and MODE_OFF hides them at once.
        touch(MotionEvent.ACTION_DOWN, 700, 20);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.setMode(TouchOverlay.MODE_ALWAYS);
        Host.key(game, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.setMode(TouchOverlay.MODE_OFF);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void leftStickCatchesTheLowerLeftAndStaysInTheUnitCircle() throws Exception {
        start();
        // Anywhere in the left 40 % below the top quarter, centred where the finger lands.
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        assertEquals(0, owner(TouchOverlay.STICK));
        // 35 px reads 0.5, so the left stick's radius is 70 px. The (300, 300) move is clamped to
        // the unit circle, giving sqrt(0.5), about 0.707, on each axis.
        touch(MotionEvent.ACTION_MOVE, 300 + 35, 300);
        assertEquals(0.5f, field("stickX"), 0.01f);
        touch(MotionEvent.ACTION_MOVE, 300 + 300, 300 + 300);
        assertEquals(Math.sqrt(0.5), field("stickX"), 0.01f);
        assertEquals(Math.sqrt(0.5), field("stickY"), 0.01f);
        touch(MotionEvent.ACTION_UP, 600, 600);
        assertEquals(0f, field("stickX"), 0f);
        // x 400 lies past 40 % of 800 (320), and y 80 lies within the top quarter of 360 (90), so
        // neither touch starts the stick.
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        assertEquals(-1, owner(TouchOverlay.STICK));
        touch(MotionEvent.ACTION_DOWN, 300, 80);
        assertEquals(-1, owner(TouchOverlay.STICK));
    }

    @Test
    public void hiddenButtonsTakeNoTouchOutsideTheEditor() throws Exception {
        start();
        // A hidden button ignores a press outside the editor, yet inside the editor it can still
        // be dragged, here 10 px to the left.
        overlay.setHidden(TouchOverlay.BTN_A, true);
        float[] a = at(TouchOverlay.BTN_A);
        touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        assertEquals(-1, owner(TouchOverlay.BTN_A));
        touch(MotionEvent.ACTION_UP, a[0], a[1]);
        overlay.setEditing(true);
        touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        touch(MotionEvent.ACTION_MOVE, a[0] - 10, a[1]);
        touch(MotionEvent.ACTION_UP, a[0] - 10, a[1]);
        assertEquals(a[0] - 10, at(TouchOverlay.BTN_A)[0], 0.01f);
    }
}

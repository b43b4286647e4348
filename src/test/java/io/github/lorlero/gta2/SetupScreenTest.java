/*
 * Checks the setup screen before any install starts: which source names show and survive a new
 * activity, the driver choice gated on SOC_MANUFACTURER, the message when install is pressed with
 * nothing chosen, key navigation, and the note after an app update. Each test builds fresh Screens
 * on the same Application, so what carries over between them is what the screen keeps outside the
 * activity.
 */
package io.github.lorlero.gta2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The setup screen's jobs that run before any install. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {

    private Application app;

    @Before
    public void device() throws Exception {
        app = Device.install();
    }

    @Test
    public void sourcesAreShownAndKeptOverARestart() throws Exception {
        Screen s = new Screen(app);
        // Control 0 opens the installer's document picker. pick returns the intent the activity
        // started.
        s.activate(0);
        Intent picker = s.pick(Screen.document(Screen.installer()));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        s.activate(1).pick(Screen.document(Screen.zip(
                Screen.storage("Download/GTA2-translations.pak"), "de.txt", "Hallo")));
        // rowName holds the shown name of each source row, here the chosen file names.
        assertArrayEquals(new String[] { "GTA2.exe", "GTA2-translations.pak" },
                s.<String[]>get("rowName"));

        // A restart shows both again; a folder chosen then replaces the installer.
        Screen again = new Screen(app);
        assertArrayEquals(new String[] { "GTA2.exe", "GTA2-translations.pak" },
                again.<String[]>get("rowName"));
        File folder = Screen.storage("Games/GTA2/gta2.exe").getParentFile();
        // Control 2 opens a tree picker. The chosen folder's name then takes row 0, the
        // installer's row, and a newer screen still shows it.
        again.activate(2);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, again.pick(Screen.tree(folder)).getAction());
        assertEquals("GTA2", again.<String[]>get("rowName")[0]);
        assertEquals("GTA2", new Screen(app).<String[]>get("rowName")[0]);

        // A source that can no longer be read is not shown.
        folder.delete();
        assertEquals("", new Screen(app).<String[]>get("rowName")[0]);
    }

    @Test
    public void turnipDriverOnlyWhereTheGpuMayBeAnAdreno() throws Exception {
        // SOC_MANUFACTURER is set by reflection. With the first value the driver choice shows a
        // refusal and opens no picker. With the second it opens the picker.
        ReflectionHelpers.setStaticField(Build.class, "SOC_MANUFACTURER", "Mediatek");
        Screen other = new Screen(app);
        // Control 3 opens the driver choice. There 101 selects a driver file and 100 the system
        // driver.
        other.activate(3).activate(101);
        assertTrue(other.<String>get("modalText").startsWith("Turnip drivers work only on Adreno"));
        assertNull(shadowOf(other.activity).getNextStartedActivityForResult());

        ReflectionHelpers.setStaticField(Build.class, "SOC_MANUFACTURER", "QTI");
        Screen s = new Screen(app);
        s.activate(3).activate(101);
        s.pick(Screen.document(Screen.zip(Screen.storage("Download/turnip-24.adpkg.zip"),
                "meta.json", "{}")));
        // The shown driver is the package's file name without .adpkg.zip: turnip-24.adpkg.zip
        // gives turnip-24.
        assertEquals("turnip-24", s.get("driver"));
        assertTrue(s.view.driverFromFile());
        s.activate(3).activate(100);
        assertEquals("system driver", s.get("driver"));
        assertTrue(!s.view.driverFromFile());
    }

    @Test
    public void installWithNothingChosenAsksForTheSource() {
        Screen s = new Screen(app);
        // Control 4 is install. With no source it shows a modal and creates no runner.
        s.activate(4);
        assertTrue(s.<String>get("modalText").startsWith("Please choose your Grand Theft Auto 2"));
        assertNull(s.get(".mRunner"));
        // ENTER closes the modal (modal 0) and moves focus to control 0, the installer's source.
        s.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(0, (int) s.<Integer>get("modal"));
        assertEquals(0, (int) s.<Integer>get("focus"));
    }

    @Test
    public void keysRevealFocusMoveActivateAndGoBack() {
        Screen s = new Screen(app);
        // The first key only turns on keyNav and puts focus on Install (4), without acting, so no
        // picker opens.
        s.key(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(s.<Boolean>get("keyNav"));
        assertEquals(4, (int) s.<Integer>get("focus"));
        assertNull(shadowOf(s.activity).getNextStartedActivityForResult());
        // Order: Folder..., Browse..., Browse..., driver, Install, Quit; it wraps around.
        s.key(KeyEvent.KEYCODE_TAB).key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Focus ids do not follow the visual order: TAB moves from Install to Quit, and RIGHT
        // wraps around to Folder..., which is id 2.
        assertEquals(2, (int) s.<Integer>get("focus"));
        // DOWN moves to the installer's Browse..., id 0, and SPACE opens its picker with request
        // code 100. DPAD_CENTER activates it again.
        s.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_SPACE);
        assertEquals(100, shadowOf(s.activity).getNextStartedActivityForResult().requestCode);
        s.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(100, shadowOf(s.activity).getNextStartedActivityForResult().requestCode);
        // Install with nothing chosen, closed with B: the next A opens the installer's picker.
        s.key(KeyEvent.KEYCODE_TAB).key(KeyEvent.KEYCODE_TAB).key(KeyEvent.KEYCODE_TAB)
                .key(KeyEvent.KEYCODE_BUTTON_A).key(KeyEvent.KEYCODE_BUTTON_B)
                .key(KeyEvent.KEYCODE_BUTTON_A);
        // The three TABs went from 0 through 1 and 3 to Install (4). After B closed the modal,
        // focus sat on 0, so A opened request code 100 once more.
        assertEquals(100, shadowOf(s.activity).getNextStartedActivityForResult().requestCode);
        // ESCAPE on the main screen finishes the activity.
        s.key(KeyEvent.KEYCODE_ESCAPE);
        assertTrue(s.activity.isFinishing());
    }

    @Test
    public void anUpdatedAppSaysTheGameIsBuiltAgain() throws Exception {
        // An installed game whose stamp differs from the kit version gets the rebuilt-after-update
        // note.
        Host.installed(app);
        Host.write(new File(app.getFilesDir(), "bin/setup.txt"), "0-older-kit");
        Screen s = new Screen(app);
        assertTrue(s.<String>get("note").startsWith("The app was updated"));
    }
}

/*
 * Exercises the graphics driver settings: importing driver packages built on the fly as zips,
 * refusing malformed ones, switching the active driver through a restart, removing kept drivers
 * and going back to the system driver. The first test works only through the menu and its dialogs.
 * The second calls importDriver directly to check the cap on kept drivers, which numbered slot a
 * new driver takes, and the refusal on a non-Adreno SoC. The active choice is read back from
 * driver.txt in the turnip folder.
 */
package io.github.lorlero.gta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** Graphics drivers kept, switched and removed, and the slot rule. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {

    private Gta2Activity game;
    private SideMenu menu;

    private void open(String... pages) throws Exception {
        Host.settings(game, pages);
    }

    /** Restarts by this action, then starts the game again as RestartActivity does. */
    private void restartBy(Runnable action) {
        Host.restartBy(game, action);
        // The old activity's menu is gone with the refused exit, so a fresh activity is built and
        // its menu looked up again for the steps that follow.
        game = Robolectric.buildActivity(Gta2Activity.class).setup().get();
        menu = Host.menu(game);
    }

    private static Uri driver(String file, String name, String lib, String body) throws Exception {
        // driverVersion is always "24", so menu labels read as name plus " 24", for example
        // "Turnip 24". The meta names lib/<lib> while the zip stores the file under lib/arm64/,
        // and the import is expected to accept that pair.
        String meta = "{\"name\":\"" + name + "\",\"driverVersion\":\"24\",\"libraryName\":\"lib/"
                + lib + "\"}";
        return Screen.document(Screen.zip(Screen.storage("Download/" + file), "meta.json", meta,
                "lib/arm64/" + lib, body));
    }

    private String driverTxt() {
        // The lines hold the library file name, the display name and the slot number, each ending
        // in a newline. The slot line goes away once the active driver's slot is removed.
        return SetupRunner.readText(new File(Gta2Activity.turnipDir(game), "driver.txt"));
    }

    @Test
    public void driversAreAddedSwitchedAndRemoved() throws Exception {
        game = Host.game();
        menu = Host.menu(game);
        open("Graphics driver: system");
        assertEquals(Arrays.asList("Graphics driver", "In use: System driver",
                "Add driver (.adpkg.zip)...", "Use system driver  (in use)",
                "(the game restarts to switch the driver)", "\u2039  Back"), Host.rows(menu));

        Host.tap(menu, "Add driver");
        Host.pick(game, Screen.document(Screen.zip(Screen.storage("Download/x.zip"), "a.so", "")));
        assertEquals("This file is not a driver package (no meta.json). Please choose a Turnip "
                + ".adpkg.zip.", Host.message());
        open("Graphics driver: system", "Add driver");
        // This meta.json names a library that the zip does not hold, so it is refused even though
        // meta.json is present.
        Host.pick(game, Screen.document(Screen.zip(Screen.storage("Download/y.zip"),
                "meta.json", "{\"name\":\"Y\",\"libraryName\":\"liby.so\"}")));
        assertEquals("The driver package names a library it does not contain.", Host.message());

        open("Graphics driver: system", "Add driver");
        Host.pick(game, driver("a.adpkg.zip", "Turnip", "libvulkan_a.so", "AAAA"));
        assertEquals("Turnip 24 is added. Use it now? The game restarts to switch the driver.",
                Host.message());
        // The positive button of the "Use it now?" dialog both selects the driver and restarts.
        // The first kept driver takes slot 1.
        restartBy(() -> Host.press(AlertDialog.BUTTON_POSITIVE));
        assertEquals("libvulkan_a.so\nTurnip 24\n1\n", driverTxt());

        open("Graphics driver: Turnip 24", "Add driver");
        // The library and name match the kept driver but the body differs. It is still refused, so
        // a package is matched by name and version, not by content.
        Host.pick(game, driver("a2.adpkg.zip", "Turnip", "libvulkan_a.so", "BBBB"));
        assertEquals("Turnip 24 is kept already.", Host.message());
        open("Graphics driver: Turnip 24", "Add driver");
        Host.pick(game, driver("b.adpkg.zip", "Other", "libvulkan_b.so", "B"));
        // Declining keeps "Other" in slot 2 but leaves Turnip in use, as the rows below show.
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        open("Graphics driver: Turnip 24");
        // subList(1, 4) skips the page title row.
        assertEquals(Arrays.asList("In use: Turnip 24", "Turnip 24  (in use)", "Other 24"),
                Host.rows(menu).subList(1, 4));

        // A kept entry is made active and the game restarts.
        restartBy(() -> Host.tap(menu, "Other 24"));
        assertEquals("libvulkan_b.so\nOther 24\n2\n", driverTxt());

        // The one in use, removed from the kept ones, stays active without its slot.
        open("Graphics driver: Other 24", "Remove a kept driver...");
        Host.tap(menu, "Remove Other 24  (in use)");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // The active driver loses its slot line but keeps its library and name.
        assertEquals("libvulkan_b.so\nOther 24\n", driverTxt());
        // "Other 24" is now listed only as the driver in use, not among the kept ones, and Turnip
        // follows it.
        assertEquals(Arrays.asList("In use: Other 24", "Turnip 24", "Add driver (.adpkg.zip)..."),
                Host.rows(menu).subList(1, 4));

        restartBy(() -> Host.tap(menu, "Use system driver"));
        // With the system driver there is no driver name and no driver.txt at all.
        assertEquals(null, Gta2Activity.driverName(game));
        assertFalse(new File(Gta2Activity.turnipDir(game), "driver.txt").exists());
    }

    @Test
    public void fiveKeptOrAnotherGpuAreRefusedAndTheLowestFreeSlotIsTaken() throws Exception {
        Application app = Device.install();
        // One-element out-parameter: importDriver writes the slot it used into slot[0] and returns
        // "" on success or a message to show.
        String[] slot = new String[1];
        for (String name : new String[] { "A", "B", "C" }) {
            assertEquals("", Gta2Activity.importDriver(app, driver(name + ".zip", name,
                    "lib" + name + ".so", name), slot));
        }
        // A, B and C took slots 1, 2 and 3. With folder 2 deleted, D must take 2, the lowest free
        // slot, rather than 4.
        Gta2Activity.deleteTree(new File(Gta2Activity.driversDir(app), "2"));
        assertEquals("", Gta2Activity.importDriver(app, driver("D.zip", "D", "libD.so", "D"), slot));
        assertEquals("2", slot[0]);
        // E and F take slots 4 and 5. That makes five kept drivers, so G is refused.
        for (String name : new String[] { "E", "F" }) {
            Gta2Activity.importDriver(app, driver(name + ".zip", name, "lib" + name + ".so", name),
                    slot);
        }
        assertEquals("5 drivers are kept already - please remove one first.",
                Gta2Activity.importDriver(app, driver("G.zip", "G", "libG.so", "G"), slot));

        // Five drivers are still kept when H is offered, yet the GPU message comes back. This
        // shows the GPU check is made before the count check.
        ReflectionHelpers.setStaticField(Build.class, "SOC_MANUFACTURER", "Mediatek");
        assertTrue(Gta2Activity.importDriver(app, driver("H.zip", "H", "libH.so", "H"), slot)
                .startsWith("Turnip drivers work only on Adreno GPUs"));
    }
}

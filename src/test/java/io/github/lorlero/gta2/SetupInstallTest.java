/*
 * Runs complete installs through the setup screen and checks what each leaves on disk: the built
 * game library, the build stamp, the copied game files, the exported setup log and the removed
 * work folder. Each test chooses its sources with activate and an answered picker, then install()
 * presses the install control and waits for the setup thread. Failure cases check the modal text
 * and msgBack, the control focus returns to. The quit test checks that a cancelled run removes the
 * setup folder and the library.
 */
package io.github.lorlero.gta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The install runs of the setup screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupInstallTest {

    /**
     * Ids of the main controls, as Screen.activate takes them.
     */
    private static final int INSTALLER = 0, TRANSLATIONS = 1, FOLDER = 2, DRIVER = 3, GO = 4;

    private Application app;
    private File game;

    @Before
    public void device() throws Exception {
        app = Device.install();
        // The folder in app-specific external storage where the game files are placed.
        game = new File(app.getExternalFilesDir(null), "game");
    }

    private File library() {
        return SetupRunner.gameLibrary(app);
    }

    private String exported() {
        return SetupRunner.readText(new File(app.getExternalFilesDir(null), "data/logs/setup.log"));
    }

    /**
     * finish blocks until the setup thread ends, so the assertions after install see the final
     * state.
     */
    private Screen install(Screen s) throws InterruptedException {
        s.activate(GO);
        s.finish();
        return s;
    }

    @Test
    public void installerBuildsTheGameAndPlayStartsIt() throws Exception {
        Screen s = new Screen(app);
        s.activate(INSTALLER).pick(Screen.document(Screen.installer()));
        install(s);
        // A successful run leaves state 2 with the step text Done. The wrong-file test shows state
        // 0 is the choice screen.
        assertEquals(2, (int) s.<Integer>get("state"));
        assertEquals("Done", s.get("stepText"));
        assertTrue(library().length() > 0);
        // The stamp in bin/setup.txt must equal the kit version. SetupScreenTest shows that an
        // older stamp makes the screen say the game is built again.
        assertEquals(SetupRunner.kitVersion(app),
                SetupRunner.readText(new File(app.getFilesDir(), "bin/setup.txt")));
        assertTrue(SetupRunner.isInstalled(app));
        assertTrue(new File(game, "data/nyc.gmp").isFile());
        String log = exported();
        // Each phase must appear somewhere in the exported log. The missing phase is passed as the
        // assertion message.
        for (String phase : new String[] { "unpacked", "lifted", "compiled 2 files", "-shared" }) {
            assertTrue(phase, log.contains(phase));
        }
        // The temporary setup folder under the app's files folder is gone after success.
        assertFalse(new File(app.getFilesDir(), "setup").exists());
        // On the finished screen, ENTER starts the game activity.
        s.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(Gta2Activity.class.getName(),
                shadowOf(s.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void folderInstallLeavesSavesAndPlayerOut() throws Exception {
        // saves and player sit beside the game files in the chosen folder, and the copy must leave
        // both out.
        Host.write(Screen.storage("GTA2/gta2.exe"), "MZ game code");
        Host.write(Screen.storage("GTA2/data/nyc.gmp"), "map");
        Host.write(Screen.storage("GTA2/saves/slot1.svg"), "save");
        Host.write(Screen.storage("GTA2/player/player.txt"), "name");
        Screen s = new Screen(app);
        s.activate(FOLDER).pick(Screen.tree(Screen.storage("GTA2")));
        install(s);
        assertTrue(SetupRunner.isInstalled(app));
        assertTrue(new File(game, "gta2.exe").isFile());
        assertTrue(new File(game, "data/nyc.gmp").isFile());
        assertFalse(new File(game, "saves").exists());
        assertFalse(new File(game, "player").exists());
    }

    @Test
    public void installedGameFilesAreBuiltAgain() throws Exception {
        // An executable plus a data folder already in the game folder set gameFiles, so install
        // runs with no source chosen.
        Host.write(new File(game, "gta2.exe"), "MZ game code");
        new File(game, "data").mkdirs();
        Screen s = new Screen(app);
        assertTrue(s.<Boolean>get("gameFiles"));
        install(s);
        assertTrue(SetupRunner.isInstalled(app));
        // The log records the check of the existing game folder.
        assertTrue(exported().contains("check " + game.getPath() + ": the game"));
    }

    @Test
    public void aFileThatIsNoGameGoesBackToTheChoice() throws Exception {
        Screen s = new Screen(app);
        s.activate(INSTALLER).pick(Screen.document(Screen.zip(Screen.storage("Download/x.zip"),
                "readme.txt", "not the game")));
        install(s);
        // A zip without the game's files counts as a wrong file: focus goes back to the installer
        // control and no library is built.
        assertTrue(s.<String>get("modalText").startsWith("That file is not the GTA 2 freeware"));
        assertEquals(0, (int) s.<Integer>get("state"));
        assertEquals(INSTALLER, (int) s.<Integer>get("msgBack"));
        assertFalse(library().exists());
    }

    @Test
    public void aCompileFailureShowsTheLogHintAndExportsTheJobLog() throws Exception {
        // A kit unpacked by an earlier run (its stamp kept), whose build list adds a broken source.
        File tools = new File(app.getFilesDir(), "setup/tools");
        // Kit tools are copied from stubs/kit/tools into setup/tools. build.txt is read back from
        // that copy before a tab-separated line naming broken.c through {TOOLS} is appended, so
        // the broken source follows the kit's own entries.
        for (File f : new File("stubs/kit/tools").listFiles()) {
            Host.write(new File(tools, f.getName()), SetupRunner.readText(f));
        }
        Host.write(new File(tools, "build.txt"), SetupRunner.readText(new File(tools, "build.txt"))
                + "src\t{TOOLS}/broken.c\n");
        Host.write(new File(tools, "broken.c"), "this is not C\n");
        Host.write(new File(app.getFilesDir(), "setup/kit.txt"), SetupRunner.kitVersion(app));
        Screen s = new Screen(app);
        s.activate(INSTALLER).pick(Screen.document(Screen.installer()));
        install(s);
        assertEquals("Compiling failed" + SetupRunner.LOG_HINT, s.get("modalText"));
        assertEquals(GO, (int) s.<Integer>get("msgBack"));
        String log = exported();
        assertTrue(log, log.contains("_broken.c.o.log") && log.contains("broken.c:1"));
        assertFalse(library().exists());
    }

    @Test
    public void translationsAndDriverAreInstalledWithTheGame() throws Exception {
        Screen s = new Screen(app);
        s.activate(INSTALLER).pick(Screen.document(Screen.installer()));
        s.activate(TRANSLATIONS).pick(Screen.document(Screen.zip(
                Screen.storage("Download/GTA2-translations.pak"), "de.txt", "Hallo")));
        // Control DRIVER opens the driver choice, and 101 picks a driver file, which opens the
        // picker. The package's meta.json names the library file it carries.
        s.activate(DRIVER).activate(101).pick(Screen.document(Screen.zip(
                Screen.storage("Download/turnip.adpkg.zip"), "meta.json",
                "{\"name\":\"Turnip\",\"driverVersion\":\"24.1\",\"libraryName\":\"libvulkan_freedreno.so\"}",
                "libvulkan_freedreno.so", "ELF")));
        install(s);
        assertEquals("Done", s.get("stepText"));
        assertTrue(new File(app.getExternalFilesDir(null), "GTA2-translations.pak").isFile());
        // driverName joins the name and driverVersion from meta.json with a space, and exactly one
        // driver is kept.
        assertEquals("Turnip 24.1", Gta2Activity.driverName(app));
        assertEquals(1, Gta2Activity.keptDrivers(app).length);
    }

    @Test
    public void quitDuringTheInstallCancelsAndClearsTheSetup() throws Exception {
        Screen s = new Screen(app);
        s.activate(INSTALLER).pick(Screen.document(Screen.installer()));
        // GO is activated without finish, so the setup thread is still running when BACK is
        // pressed.
        s.activate(GO);
        SetupRunner runner = s.get(".mRunner");
        s.key(KeyEvent.KEYCODE_BACK);
        assertTrue(s.<String>get("modalText").startsWith("The installation is not finished"));
        // Control 10 answers the quit question with yes, which sets the runner's cancelled flag.
        s.activate(10);
        assertTrue(ReflectionHelpers.<Boolean>getField(runner, "cancelled"));
        s.finish();
        // The task closes once the setup thread has ended.
        for (int i = 0; i < 100 && !s.activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(s.activity.isFinishing());
        assertFalse(new File(app.getFilesDir(), "setup").exists());
        assertFalse(library().exists());
    }
}

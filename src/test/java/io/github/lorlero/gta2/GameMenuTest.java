/*
 * Drives the Settings pages that handle files, using documents and folders made in Robolectric's
 * storage and picker results fed back to the activity. It covers: exporting and importing saves,
 * where an import is staged and applied at the next start with a backup; listing and exporting
 * logs; importing, listing and removing soundtrack albums and shader packs, whose scans and copies
 * finish on a background thread; and RestartActivity's kill-and-wait. Some tests call MediaImport
 * and ShaderImport directly to check cancel, name scrubbing and zip naming. Within a test the same
 * activity is reused, so earlier files and staged imports carry into later steps.
 */
package io.github.lorlero.gta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/** The Settings page's saves, logs, soundtracks and shaders, and the restart. */
@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {

    /**
     * Built once per test by open() and reused by later open() calls; menu is looked up again on
     * each call.
     */
    private Gta2Activity game;
    private SideMenu menu;

    /** Opens these pages of the Settings menu; the game starts on the first call. */
    private void open(String... pages) throws Exception {
        // Only the first call starts the game. Later calls keep the same activity, so its files,
        // staging and dialogs carry over.
        game = game != null ? game : Host.game();
        menu = Host.menu(game);
        Host.settings(game, pages);
    }

    @Test
    public void savesAreExportedStagedAndAppliedAtTheNextStart() throws Exception {
        open("Saves", "Export saves (zip)...");
        File zip = Screen.storage("Download/saves.zip");
        Uri out = Screen.document(zip);
        // The destination is picked even when there are no saves, so emptiness is reported after
        // the picker returns.
        Host.pick(game, out);
        assertEquals("There are no saves yet (start a game and save first).", Host.message());

        File home = Gta2Activity.userDir(game);
        Host.write(new File(home, "saves/slot1.svg"), "exported");
        open("Saves", "Export saves (zip)...");
        // pick returns the request, so the picker's action can be checked as a create-document
        // request.
        Intent create = Host.pick(game, out);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals("exported", new String(z.getInputStream(z.getEntry("saves/slot1.svg"))
                    .readAllBytes(), "UTF-8"));
        }

        // Refused: paths outside the zip's folder, and a zip without saves.
        open("Saves", "Import saves (zip)...");
        // An entry whose path climbs out with ".." is refused before anything is staged.
        Host.pick(game, Screen.document(Screen.zip(Screen.storage("Download/evil.zip"),
                "saves/../../evil.svg", "x")));
        assertTrue(Host.message().contains("paths outside its own folder"));
        open("Saves", "Import saves (zip)...");
        Host.pick(game, Screen.document(Screen.zip(Screen.storage("Download/other.zip"),
                "notes.txt", "x")));
        assertTrue(Host.message().startsWith("This zip file holds no saves."));
        // Neither refused zip leaves a staging folder behind.
        File stage = new File(home, ".saves_import");
        assertFalse(stage.exists());

        // Cancel drops the staging; Restart now keeps it for the next start.
        open("Saves", "Import saves (zip)...");
        // The zip exported above is valid, so it is staged into .saves_import and a dialog asks to
        // restart.
        Host.pick(game, out);
        assertTrue(stage.isDirectory());
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(stage.exists());
        open("Saves", "Import saves (zip)...");
        Host.pick(game, out);
        Host.restartBy(game, () -> Host.press(AlertDialog.BUTTON_POSITIVE));
        // This save is written after staging. It is what the next start must back up before it
        // applies the import.
        Host.write(new File(home, "saves/slot1.svg"), "played since");

        // The next start replaces the save with the staged one, removes the staging and writes one
        // backup zip holding the save made since.
        Robolectric.buildActivity(Gta2Activity.class).setup();
        assertEquals("exported", SetupRunner.readText(new File(home, "saves/slot1.svg")));
        assertFalse(stage.exists());
        File[] backups = new File(home, "saves_backup").listFiles();
        assertEquals(1, backups.length);
        try (ZipFile z = new ZipFile(backups[0])) {
            assertEquals("played since", new String(z.getInputStream(
                    z.getEntry("saves/slot1.svg")).readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void backupsArePrunedToFive() throws Exception {
        Application app = Device.install();
        Host.installed(app);
        File home = Gta2Activity.userDir(app);
        // These are six old backups whose names sort in creation order. The start below adds a
        // seventh, named so it sorts after them.
        for (int i = 1; i <= 6; i++) {
            Host.write(new File(home, "saves_backup/saves-before-import-2020010" + i
                    + "-000000.zip"), "old");
        }
        Host.write(new File(home, "saves/a.svg"), "a");
        Host.write(new File(home, ".saves_import/b.svg"), "b");
        // There are seven backups and five are kept. The two that sort first are deleted, so the
        // oldest left is the third, and the newest sorts last.
        Robolectric.buildActivity(Gta2Activity.class).setup();
        String[] kept = new File(home, "saves_backup").list();
        Arrays.sort(kept);
        assertEquals(5, kept.length);
        assertEquals("saves-before-import-20200103-000000.zip", kept[0]);
        assertFalse(kept[4].startsWith("saves-before-import-2020"));
    }

    @Test
    public void logsAreListedAndExportedWithTheDeviceHeader() throws Exception {
        // This writes the game's current and previous logs and a setup log under logs/. With this
        // run's log that makes four, which is why the last choice reads "All 4 logs".
        Application app = Device.install();
        File data = Gta2Activity.gameLogDir(app);
        Host.write(new File(data, "gta2.log"), "game log line");
        Host.write(new File(data, "gta2.previous.log"), "previous line");
        Host.write(new File(data, "logs/setup.log"), "setup line");
        open("Export log");
        List<String> rows = Host.rows(menu);
        // Row 1 is this run's log, with its start time and size. A file of a few bytes is shown as
        // 1 KB.
        assertTrue(rows.get(1), rows.get(1).matches("Run \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"
                + "  \\(this run\\)  - 1 KB"));
        assertTrue(rows.get(2).startsWith("Game log "));
        assertEquals("All 4 logs", rows.get(5));
        File out = Screen.storage("Download/log.txt");
        Host.tap(menu, "All 4 logs");
        Host.pick(game, Screen.document(out));
        assertEquals("The log is exported. Please attach this file to your report.",
                Host.message());
        String text = SetupRunner.readText(out);
        // The export starts with a header: app name and version, the device, the driver in use and
        // the RAM. Then comes each log under a "=====" line.
        assertTrue(text, text.startsWith("Grand Theft Auto 2 Recompiled for Android 1.0\nDevice: "));
        assertTrue(text, text.contains("\nDriver in use: system\nRAM: "));
        for (String part : new String[] { "===== gta2.log", "game log line", "previous line",
                "===== setup.log", "setup line", "===== run_" }) {
            assertTrue(part, text.contains(part));
        }

        // Choosing a single log exports only that file, so the other game log's line is absent.
        open("Export log", "Game log gta2.previous.log");
        Host.pick(game, Screen.document(out));
        text = SetupRunner.readText(out);
        assertTrue(text.contains("previous line") && !text.contains("game log line"));

        // With the run logs and the game log folder gone, the page only says there is no log.
        for (File f : Gta2Activity.runLogDir(app).listFiles()) {
            f.delete();
        }
        Gta2Activity.deleteTree(data);
        open("Export log");
        assertEquals(Arrays.asList("Export log", "There is no log yet.", "\u2039  Back"),
                Host.rows(menu));
    }

    @Test
    public void restartKillsTheOldProcessWaitsForItAndStartsTheGame() throws Exception {
        // A real process gives a pid for the restart to kill. Thirty seconds outlasts the wait
        // measured below.
        Process old = new ProcessBuilder("sleep", "30").start();
        ActivityController<RestartActivity> restart = Robolectric.buildActivity(
                RestartActivity.class, new Intent().putExtra(RestartActivity.EXTRA_PID,
                        (int) old.pid()));
        long start = System.nanoTime();
        // A non-null result means RestartActivity ended the process by exit after its work.
        assertNotNull(Host.exitOf(restart::create));
        long waited = (System.nanoTime() - start) / 1_000_000;
        // The shadow kill only records the pid, so the process is ended here.
        old.destroy();
        // The time create took must lie between 1900 and 3999 ms.
        assertTrue(String.valueOf(waited), waited >= 1900 && waited < 4000);
        assertTrue(ShadowProcess.wasKilled((int) old.pid()));
        assertTrue(restart.get().isFinishing());
        Intent next = shadowOf(restart.get()).getNextStartedActivity();
        assertEquals(Gta2Activity.class.getName(), next.getComponent().getClassName());
        // The game is started as a fresh task, with any old task cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                next.getFlags());
    }

    /** Waits for a background scan or copy to show its dialog with this title's text. */
    private String shown(String text) throws InterruptedException {
        // Scans and copies post their dialog from another thread, so the main looper is pumped
        // until it appears.
        Host.waitFor(() -> Host.dialog() != null && Host.message().contains(text));
        return Host.message();
    }

    @Test
    public void soundtracksAreImportedListedAndRemoved() throws Exception {
        int tracks = RuntimeEnvironment.getApplication().getResources()
                .getInteger(R.integer.media_tracks);
        // i runs from 0 to tracks, which is one song more than the game plays per album. Small
        // adds one song, a playlist and a picture. The scan thus reports 2 albums and tracks + 2
        // songs, with the picture as the one file left out.
        for (int i = 0; i <= tracks; i++) {
            Host.write(Screen.storage("Music/Mix/Big/" + i + ".mp3"), "song " + i);
        }
        Host.write(Screen.storage("Music/Mix/Small/a.ogg"), "song");
        Host.write(Screen.storage("Music/Mix/Small/list.m3u"), "a.ogg");
        Host.write(Screen.storage("Music/Mix/Small/cover.jpg"), "picture");
        open("Soundtracks: none", "Import folder...");
        Host.pick(game, Screen.tree(Screen.storage("Music/Mix")));
        String ask = shown("\"Mix\": 2 albums, " + (tracks + 2) + " songs");
        assertTrue(ask, ask.contains("1 other files (pictures, text, other formats) are left out."));
        assertTrue(ask, ask.contains("- Mix/Big: " + (tracks + 1) + " songs"));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown("is imported (2 albums). The game reads the soundtracks when it starts")
                .startsWith("\"Mix\""));
        Host.press(AlertDialog.BUTTON_NEGATIVE);

        File media = new File(Gta2Activity.userDir(game), "media");
        // The playlist is copied with the songs, and the picture is not.
        assertTrue(new File(media, "Mix/Small/list.m3u").isFile());
        assertFalse(new File(media, "Mix/Small/cover.jpg").exists());
        open("Soundtracks: 2 albums");
        // Big shows that only the first "tracks" songs play. Both albums show 1 MB for files of a
        // few bytes.
        assertEquals(Arrays.asList("Soundtracks", "Import folder...",
                "Big  (Mix)  - " + (tracks + 1) + " songs, 1 MB  - only the first " + tracks
                        + " play", "Small  (Mix)  - 1 song, 1 MB"),
                Host.rows(menu).subList(0, 4));

        // Removing an album asks first, then reports the removal and offers a restart. Big must
        // survive.
        Host.tap(menu, "Small  (Mix)");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.message().startsWith("\"Mix/Small\" is removed."));
        Host.restartBy(game, () -> Host.press(AlertDialog.BUTTON_POSITIVE));
        assertFalse(new File(media, "Mix/Small").exists());
        assertTrue(new File(media, "Mix/Big").isDirectory());
    }

    @Test
    public void aCancelledCopyAddsNothingAndKeepsTheEarlierImport() throws Exception {
        Application app = Device.install();
        Host.write(Screen.storage("Music/Mix/a.mp3"), "new song");
        File media = new File(app.getFilesDir(), "media");
        Host.write(new File(media, "Mix/old.mp3"), "old song");
        MediaImport.Plan plan = MediaImport.scan(app.getContentResolver(),
                Screen.tree(Screen.storage("Music/Mix")));
        // The progress callback returns false, so the copy stops and reports "cancel". The new
        // song must not be added, and the earlier Mix/old.mp3 must stay.
        assertEquals("cancel", MediaImport.copy(app.getContentResolver(), plan, media,
                (done, total, rel) -> false));
        assertEquals(Arrays.asList("Mix"), Arrays.asList(media.list()));
        assertEquals(Arrays.asList("old.mp3"), Arrays.asList(new File(media, "Mix").list()));
    }

    @Test
    public void albumNamesAreScrubbed() {
        // A name of dots or blanks becomes "_", and both kinds of slash become "_".
        assertEquals("_", MediaImport.safeName(".."));
        assertEquals("_", MediaImport.safeName(" "));
        assertEquals("a_b_c", MediaImport.safeName("a/b\\c"));
    }

    @Test
    public void shaderPacksAreImportedListedAndRemoved() throws Exception {
        Screen.zip(Screen.storage("Download/crt-pack.zip"), "crt/crt.slangp", "shaders = 1");
        open("Shaders: none", "Import shader pack (.zip file)...");
        Host.pick(game, Screen.document(Screen.storage("Download/crt-pack.zip")));
        // A zip pack is named by its file's stem and is kept as a zip until the game unpacks it.
        assertTrue(shown("(the game unpacks it at its next start)").startsWith("\"crt-pack\": 1 MB"));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        shown("\"crt-pack\" is imported.");
        Host.press(AlertDialog.BUTTON_NEGATIVE);

        // A folder needs presets; a file must be a zip.
        Host.write(Screen.storage("Download/empty/readme.txt"), "no presets");
        open("Shaders: 1 pack", "Import unpacked shader folder...");
        Host.pick(game, Screen.tree(Screen.storage("Download/empty")));
        // A folder with no .slangp preset and a document that is not a zip are both refused with a
        // message.
        shown("There are no shader presets (.slangp) in \"empty\"");
        Host.write(Screen.storage("Download/notes.txt"), "text");
        open("Shaders: 1 pack", "Import shader pack (.zip file)...");
        Host.pick(game, Screen.document(Screen.storage("Download/notes.txt")));
        shown("That is not a .zip file");

        Host.write(Screen.storage("Download/slang/crt/crt.slangp"), "shaders = 1");
        Host.write(Screen.storage("Download/slang/crt/crt.slang"), "void main() {}");
        open("Shaders: 1 pack", "Import unpacked shader folder...");
        Host.pick(game, Screen.tree(Screen.storage("Download/slang")));
        // A folder is copied as it stands, so its files end up under shader/<folder name>.
        assertEquals("\"slang\": 1 MB, 1 presets.", shown("1 presets"));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        shown("\"slang\" is imported.");
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        File home = Gta2Activity.userDir(game);
        assertTrue(new File(home, "shader/slang/crt/crt.slang").isFile());

        open("Shaders: 2 packs");
        // Rows 3 and 4 list the packs: the zip under its file name and the folder under its own
        // name.
        assertEquals(Arrays.asList("crt-pack.zip  - 1 MB", "slang  - 1 MB"),
                Host.rows(menu).subList(3, 5));
        // This stands for what a start leaves after unpacking the zip. Removing the pack must
        // delete both the zip and this unpacked folder, and leave the other pack.
        Host.write(new File(home, "data/shaders/crt-pack/crt/crt.slangp"), "unpacked");
        Host.tap(menu, "crt-pack.zip");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(home, "shader/crt-pack.zip").exists());
        assertFalse(new File(home, "data/shaders/crt-pack").exists());
        assertTrue(new File(home, "shader/slang").isDirectory());
    }

    @Test
    public void aShaderZipKeepsItsStem() throws Exception {
        Application app = Device.install();
        // From "My Pack.v2.ZIP" only the last extension is dropped, whatever its case, giving "My
        // Pack.v2". The kept file is named with a lower-case ".zip".
        ShaderImport.Plan plan = ShaderImport.zip(app.getContentResolver(), Screen.document(
                Screen.zip(Screen.storage("Download/My Pack.v2.ZIP"), "a.slangp", "")));
        assertEquals("My Pack.v2", plan.name);
        assertEquals(Arrays.asList("My Pack.v2.zip"), plan.rel);
    }
}

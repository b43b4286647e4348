package io.github.lorlero.gta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** Soundtracks and shaders: J20, J21 and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    private Gta2Activity game;
    private SideMenu menu;

    private void open(String... pages) throws Exception {
        if (game == null) {
            game = Host.game();
            menu = Host.menu(game);
        }
        game.onBackPressed();
        Host.tap(menu, "Settings");
        for (String page : pages) {
            Host.tap(menu, page);
        }
    }

    /** Waits for a background scan or copy to show its dialog with this title's text. */
    private String shown(String text) throws InterruptedException {
        Host.waitFor(() -> Host.dialog() != null && Host.message().contains(text));
        return Host.message();
    }

    @Test
    public void soundtracksAreImportedListedAndRemoved() throws Exception {
        int tracks = RuntimeEnvironment.getApplication().getResources()
                .getInteger(R.integer.media_tracks);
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
        assertTrue(new File(media, "Mix/Small/list.m3u").isFile());
        assertFalse(new File(media, "Mix/Small/cover.jpg").exists());
        open("Soundtracks: 2 albums");
        assertEquals(Arrays.asList("Soundtracks", "Import folder...",
                "Big  (Mix)  - " + (tracks + 1) + " songs, 1 MB  - only the first " + tracks
                        + " play", "Small  (Mix)  - 1 song, 1 MB"),
                Host.rows(menu).subList(0, 4));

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
        assertEquals("cancel", MediaImport.copy(app.getContentResolver(), plan, media,
                (done, total, rel) -> false));
        assertEquals(Arrays.asList("Mix"), Arrays.asList(media.list()));
        assertEquals(Arrays.asList("old.mp3"), Arrays.asList(new File(media, "Mix").list()));
    }

    @Test
    public void albumNamesAreScrubbed() {
        assertEquals("_", MediaImport.safeName(".."));
        assertEquals("_", MediaImport.safeName(" "));
        assertEquals("a_b_c", MediaImport.safeName("a/b\\c"));
    }

    @Test
    public void shaderPacksAreImportedListedAndRemoved() throws Exception {
        Screen.zip(Screen.storage("Download/crt-pack.zip"), "crt/crt.slangp", "shaders = 1");
        open("Shaders: none", "Import shader pack (.zip file)...");
        Host.pick(game, Screen.document(Screen.storage("Download/crt-pack.zip")));
        assertTrue(shown("(the game unpacks it at its next start)").startsWith("\"crt-pack\": 1 MB"));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        shown("\"crt-pack\" is imported.");
        Host.press(AlertDialog.BUTTON_NEGATIVE);

        // A folder needs presets; a file must be a zip.
        Host.write(Screen.storage("Download/empty/readme.txt"), "no presets");
        open("Shaders: 1 pack", "Import unpacked shader folder...");
        Host.pick(game, Screen.tree(Screen.storage("Download/empty")));
        shown("There are no shader presets (.slangp) in \"empty\"");
        Host.write(Screen.storage("Download/notes.txt"), "text");
        open("Shaders: 1 pack", "Import shader pack (.zip file)...");
        Host.pick(game, Screen.document(Screen.storage("Download/notes.txt")));
        shown("That is not a .zip file");

        Host.write(Screen.storage("Download/slang/crt/crt.slangp"), "shaders = 1");
        Host.write(Screen.storage("Download/slang/crt/crt.slang"), "void main() {}");
        open("Shaders: 1 pack", "Import unpacked shader folder...");
        Host.pick(game, Screen.tree(Screen.storage("Download/slang")));
        assertEquals("\"slang\": 1 MB, 1 presets.", shown("1 presets"));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        shown("\"slang\" is imported.");
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        File home = Gta2Activity.userDir(game);
        assertTrue(new File(home, "shader/slang/crt/crt.slang").isFile());

        open("Shaders: 2 packs");
        assertEquals(Arrays.asList("crt-pack.zip  - 1 MB", "slang  - 1 MB"),
                Host.rows(menu).subList(3, 5));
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
        ShaderImport.Plan plan = ShaderImport.zip(app.getContentResolver(), Screen.document(
                Screen.zip(Screen.storage("Download/My Pack.v2.ZIP"), "a.slangp", "")));
        assertEquals("My Pack.v2", plan.name);
        assertEquals(Arrays.asList("My Pack.v2.zip"), plan.rel);
    }
}

/*
 * Runs SetupRunner directly, without the screen, and records what its listener reports into said.
 * done appends "done", failed appends the message, and step cancels the runner when the message
 * matches cancelAt. Tests feed harmful inputs by swapping in an assets APK or a documents
 * provider, then check both the reported text and what is left on disk. The last test calls the
 * private exec by reflection inside a one-thread pool and checks that shutting the pool down ends
 * the child process.
 */
package io.github.lorlero.gta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import device.FolderDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The rules the setup runs rest on: the kit's zip guard, folder names, cancelled copies, compiler
 * children.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupRunnerTest {

    private Application app;
    /**
     * An empty string afterwards means neither done nor failed was called.
     */
    private final StringBuilder said = new StringBuilder();

    @Before
    public void device() throws Exception {
        app = Device.install();
    }

    private SetupRunner runner(Context ctx, SetupRunner.Choice choice, String cancelAt) {
        // The one-element array lets the anonymous listener reach the runner it is passed to,
        // since the runner exists only after construction.
        SetupRunner[] self = new SetupRunner[1];
        self[0] = new SetupRunner(ctx, choice, new SetupRunner.Listener() {
            @Override public void step(String message, float progress) {
                // message.equals(null) is false, so a null cancelAt never cancels.
                if (message.equals(cancelAt)) {
                    self[0].cancel();
                }
            }
            @Override public void done() {
                said.append("done");
            }
            @Override public void failed(String message, boolean wrongFile) {
                said.append(message);
            }
        });
        return self[0];
    }

    @Test
    public void aKitEntryLeadingOutsideItsFolderIsRefused() throws Exception {
        // The inner zip holds one entry whose name climbs out with ../. It is stored as
        // assets/setup/python.zip in a hand-made APK, next to a version file.
        ByteArrayOutputStream kit = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(kit)) {
            z.putNextEntry(new ZipEntry("../escape.txt"));
            z.write("out".getBytes("UTF-8"));
        }
        File apk = new File(app.getCacheDir(), "kit.apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("assets/setup/version.txt"));
            z.write("2".getBytes("UTF-8"));
            z.putNextEntry(new ZipEntry("assets/setup/python.zip"));
            z.write(kit.toByteArray());
        }
        // The AssetManager is created by reflection and pointed at that APK. The wrapper returns
        // it and also returns itself as application context, so getApplicationContext leads back
        // to these assets.
        AssetManager assets = AssetManager.class.newInstance();
        assets.addAssetPath(apk.getPath());
        Context withKit = new ContextWrapper(app) {
            @Override public AssetManager getAssets() {
                return assets;
            }
            @Override public Context getApplicationContext() {
                return this;
            }
        };
        SetupRunner.Choice choice = new SetupRunner.Choice();
        choice.installer = Screen.document(Screen.installer());
        runner(withKit, choice, null).run();
        // The run fails naming the kit zip as damaged, and the climbing entry is not written at
        // setup/escape.txt.
        assertEquals("A damaged tools file (setup/python.zip).", said.toString());
        assertFalse(new File(app.getFilesDir(), "setup/escape.txt").exists());
    }

    /** The device's storage, with two more children in every folder: ".." and "sub/evil.txt". */
    public static class OddNames extends FolderDocumentsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // The parent's cursor is cast to MatrixCursor so rows can be added. Both extra rows
            // reuse gta2.exe's document id and differ from it only in name.
            MatrixCursor c = (MatrixCursor) super.query(uri, projection, selection, args,
                    sortOrder);
            // Only child listings, whose URI ends in children, get the extra rows, so every folder
            // listed gains both.
            if (uri.getLastPathSegment().equals("children")) {
                String file = FolderDocumentsProvider.documentId(Screen.storage("GTA2/gta2.exe"));
                c.addRow(new Object[] { file, "..", "text/plain", 3 });
                c.addRow(new Object[] { file, "sub/evil.txt", "text/plain", 3 });
            }
            return c;
        }
    }

    @Test
    public void folderEntriesNamedDotDotOrWithASeparatorAreSkipped() throws Exception {
        Host.write(Screen.storage("GTA2/gta2.exe"), "MZ game code");
        Host.write(Screen.storage("GTA2/data/nyc.gmp"), "map");
        // Registers the provider under its own authority so the tree URI built next is answered by
        // OddNames.
        Robolectric.setupContentProvider(OddNames.class, "odd.documents");
        SetupRunner.Choice choice = new SetupRunner.Choice();
        choice.folder = DocumentsContract.buildTreeDocumentUri("odd.documents",
                FolderDocumentsProvider.documentId(Screen.storage("GTA2")));
        runner(app, choice, null).run();
        // The run still completes. Only the two odd names are dropped, so sub appears neither in
        // the game folder nor in its data folder.
        assertEquals("done", said.toString());
        File game = new File(app.getExternalFilesDir(null), "game");
        assertTrue(new File(game, "data/nyc.gmp").isFile());
        assertFalse(new File(game, "sub").exists());
        assertFalse(new File(game, "data/sub").exists());
    }

    @Test
    public void aCancelledCopyLeavesNoPartFile() throws Exception {
        SetupRunner.Choice choice = new SetupRunner.Choice();
        choice.installer = Screen.document(Screen.installer());
        choice.translations = Screen.document(Screen.zip(
                Screen.storage("Download/GTA2-translations.pak"), "de.txt", "Hallo"));
        // Cancels when the translations copy step is reported. The run then reports neither done
        // nor a failure, leaves no .part file and no translations file, and the game is not
        // reported installed.
        runner(app, choice, "Copying the translations").run();
        assertEquals("", said.toString());
        File pak = new File(app.getExternalFilesDir(null), "GTA2-translations.pak");
        assertFalse(new File(pak.getPath() + ".part").exists());
        assertFalse(pak.exists());
        assertFalse(SetupRunner.isInstalled(app));
    }

    @Test
    public void aCompilerJobInterruptedByThePoolsStopKillsItsChild() throws Exception {
        // An empty Choice is enough, because only exec is called.
        SetupRunner runner = runner(app, new SetupRunner.Choice(), null);
        // exec takes a command list, working folder, log file, a Runnable and a String array. The
        // call passes null and an empty array for the last two.
        Method exec = SetupRunner.class.getDeclaredMethod("exec", List.class, File.class,
                File.class, Runnable.class, String[].class);
        exec.setAccessible(true);
        File work = app.getCacheDir();
        File pid = new File(work, "child.pid");
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The shell writes its own pid, then exec replaces it with sleep, so the pid read back is
        // the sleeping child's.
        pool.submit(() -> exec.invoke(runner,
                List.of("sh", "-c", "echo $$ > child.pid; exec sleep 30"), work,
                new File(work, "job.log"), null, new String[0]));
        Host.waitFor(() -> pid.length() > 0);
        ProcessHandle child = ProcessHandle.of(
                Long.parseLong(new String(Files.readAllBytes(pid.toPath())).trim())).get();
        // Cancel and a failed job stop the pool with shutdownNow, which interrupts the waiting job.
        pool.shutdownNow();
        try {
            // The wait passes once interrupting the job has ended the child. destroyForcibly in
            // finally keeps the 30 s sleep from outliving a failing test.
            Host.waitFor(() -> !child.isAlive());
        } finally {
            child.destroyForcibly();
        }
    }
}

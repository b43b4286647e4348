package io.github.lorlero.gta2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The one-time setup as a background task: takes the game from the freeware
 *  installer or an installed folder, unpacks the bundled tools, translates the
 *  game's code and compiles it into the game library on the device. The
 *  activity owns the screen ({@link Listener}); this only does the work. */
final class SetupRunner implements Runnable {
    private static final String TAG = "GTA2-SETUP";

    /** What the player chose - content URIs / SAF trees. */
    static final class Choice {
        Uri installer;     // GTA2.exe
        Uri folder;        // installed GTA 2 folder
        Uri driver;        // graphics driver (optional)
        Uri translations;  // GTA2-translations.pak (optional)
    }

    interface Listener {
        void step(String message, float progress); // 0..1 over the whole setup
        void done();
        /** @param wrongFile true = the chosen file is not the game - the
         *  screen goes back to the file choice instead of only showing text */
        void failed(String message, boolean wrongFile);
    }

    /** Tool exit status meaning the chosen installer or folder is not GTA 2. */
    static final int WRONG_FILE = 3;

    /** Closing pointer shown with every plain failure: says where the log is. */
    static final String LOG_HINT =
            ".\n\nThe log: Android/data/io.github.exampledev.gta2/files/"
            + "data/logs/setup.log - a file manager that shows Android/data "
            + "opens it (or adb). Please attach it to a bug report.";

    private final Context ctx;
    private final Choice choice;
    private final Listener out;

    private final File files;       // app internal
    private final File externalDir; // .../Android/data/.../files
    private final File setupDir;    // all temporary stuff
    private final File nativeDir;   // bundled native executables

    /**
     * Shared by the setup thread, the pool threads and cancel(); exec() adds and removes, cancel()
     * kills.
     */
    private final List<Process> running = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean cancelled;
    /**
     * base and span map a phase fraction onto the whole bar. They are set by phase(), and directly
     * for linking.
     */
    private float base, span;
    private String stepText = "";

    private static final class Cancelled extends Exception { }
    /** Failure carrying a player-facing message. {@code wrongFile} = the chosen
     *  installer/folder is not GTA 2; the choice screen has to open again so
     *  the player can pick the right one. */
    private static final class Failed extends Exception {
        final boolean wrongFile;
        Failed(String message) { this(message, false); }
        Failed(String message, boolean wrongFile) {
            super(message);
            this.wrongFile = wrongFile;
        }
    }

    SetupRunner(Context ctx, Choice choice, Listener out) {
        // The application context, so the runner never keeps an activity alive.
        this.ctx = ctx.getApplicationContext();
        this.choice = choice;
        this.out = out;
        this.files = ctx.getFilesDir();
        // Can be null when shared storage is unavailable.
        this.externalDir = ctx.getExternalFilesDir(null);
        this.setupDir = new File(files, "setup");
        this.nativeDir = new File(ctx.getApplicationInfo().nativeLibraryDir);
    }

    /** The version stamp of the bundled kit - empty when it cannot be read. */
    static String kitVersion(Context ctx) {
        try (InputStream in = ctx.getAssets().open("setup/version.txt")) {
            return new String(readAll(in), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** Are game files already in the app's game folder (either spelling of
     *  the executable)? */
    static boolean hasGameFiles(Context ctx) {
        File external = ctx.getExternalFilesDir(null);
        if (external == null) {
            return false;
        }
        File game = new File(external, "game");
        // Both spellings are checked because the file system is case-sensitive.
        return new File(game, "gta2.exe").isFile() || new File(game, "GTA2.exe").isFile();
    }

    /** The internally stored game library. */
    static File gameLibrary(Context ctx) {
        return new File(ctx.getFilesDir(), "bin/libgta2_game.so");
    }

    /** Is the game library built and stamped with this exact kit version? */
    static boolean isInstalled(Context ctx) {
        String version = kitVersion(ctx);
        // All three must hold: a readable kit version, the library, and a bin/setup.txt stamp
        // equal to that version.
        if (version.isEmpty() || !gameLibrary(ctx).isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(new File(ctx.getFilesDir(), "bin/setup.txt"))) {
            return new String(readAll(in), StandardCharsets.UTF_8).trim().equals(version);
        } catch (IOException e) {
            return false;
        }
    }

    /** Abort the run: flag checked step by step, all child processes killed. */
    void cancel() {
        // The flag comes first: exec() loops and pool jobs that start after this see it and stop.
        // Then the running children are killed and the compiler pool is stopped.
        cancelled = true;
        // A synchronized list must be iterated under its own lock, or a concurrent add/remove from
        // exec() can throw.
        synchronized (running) {
            for (Process process : running) {
                process.destroyForcibly();
            }
        }
        // The field is read once into a local so the null check and the call see the same pool.
        ExecutorService p = pool;
        if (p != null) {
            p.shutdownNow();
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            work();
            // A cancelled run reports nothing; the screen has already moved on.
            if (!cancelled) {
                out.done();
            }
        } catch (Cancelled e) {
            Log.i(TAG, "cancelled");
        } catch (Failed e) {
            Log.e(TAG, "failed: " + e.getMessage());
            if (!cancelled) {
                out.failed(e.getMessage(), e.wrongFile);
            }
        } catch (Throwable e) {
            // any failure ends in a message, never a silent screen
            Log.e(TAG, "failed", e);
            if (!cancelled) {
                out.failed("The setup stopped: " + e, false);
            }
        } finally {
            if (cancelled) {
                // Exports the log before the whole setup folder goes.
                cleanUp(false); // the player left: sweep the temp work
            } else {
                // Keeps the unpacked kit and kit.txt as well, so a retry after a failure skips
                // "Preparing the tools".
                leftovers();    // keep setup.log for the debrief
            }
        }
    }

    /** After a failed run: removes the large temporary files (installer copy,
     *  folder copy, library, object files) and keeps only the log. */
    private void leftovers() {
        if (!setupDir.isDirectory()) {
            return;
        }
        // An interrupted installer copy can leave its .part file behind.
        new File(setupDir, "GTA2.exe").delete();
        new File(setupDir, "GTA2.exe.part").delete();
        deleteTree(new File(setupDir, "folder"));
        new File(setupDir, "libgta2_game.so").delete();
        File log = new File(setupDir, "setup.log");
        // The compiler job logs (work/obj/*.log) never reach setup.log, so
        // fold the head of every failed job into it before the work dir is
        // deleted.
        File[] jobs = new File(setupDir, "work/obj")
                .listFiles(f -> f.getName().endsWith(".log"));
        if (jobs != null) {
            for (File f : jobs) {
                String text = readText(f);
                // only the failed jobs
                if (text.trim().endsWith("(exit 0)")) {
                    continue;
                }
                // At most 8000 characters per failed job, so one noisy compile cannot bloat the
                // log.
                if (text.length() > 8000) {
                    text = text.substring(0, 8000) + "\n...";
                }
                appendLog(log, "\n--- " + f.getName() + "\n" + text);
            }
        }
        deleteTree(new File(setupDir, "work"));
        // export the log where a player can reach it
        if (log.isFile()) {
            // Exported after the job logs are folded in, so the exported copy has them.
            copyLog(log);
        }
    }

    private void check() throws Cancelled {
        if (cancelled) {
            throw new Cancelled();
        }
    }

    /** Sets a phase: {@code f} (0..1) runs from {@code b} over {@code s}. The
     *  whole setup is one bar, earlier phases leave their mark. */
    private void phase(String msg, float b, float s, float f) {
        base = b;
        span = s;
        say(msg, f);
    }

    /** Reports {@code f} (0..1) within the current phase. */
    private void say(String msg, float f) {
        stepText = msg;
        // Clamped, so a guessed or overshooting fraction never leaves the phase's span.
        out.step(msg, base + span * Math.max(0f, Math.min(1f, f)));
    }

    private void work() throws Exception {
        boolean hasTl = choice.translations != null;
        boolean hasDrv = choice.driver != null;
        boolean useInstalled = choice.installer == null && choice.folder == null;
        // Reusing installed files needs them to be present. wrongFile = true sends the player back
        // to the choice.
        if (useInstalled && !hasGameFiles(ctx)) {
            // no installer, no folder and no game files already present
            throw new Failed("Please choose your GTA 2 installer (GTA2.exe) "
                    + "with Browse..., or an installed GTA 2 folder with Folder...", true);
        }

        // relative effort per phase, the bar runs over everything -
        // lift and compile dominate
        float unshield = useInstalled ? 1f : 5f;
        float copy = useInstalled ? 0f : 3f;
        float lift = 25f, compile = 62f;
        // Weights only, normalised by wTotal. With an installer and no driver or translations this
        // is 2+3+5+25+62+1 = 98, so compiling fills about 63% of the bar. With game files already
        // installed it is 91.
        float wTotal = 2f + copy + unshield + lift + compile + 1f
                + (hasDrv ? 1f : 0f) + (hasTl ? 0.2f : 0f);

        File log = new File(setupDir, "setup.log");
        // a chosen folder is listed first, its size counts for the free space
        List<TreeFile> flat = new ArrayList<>();
        // Listed before the space check so the folder's real size counts. It is also reused for
        // the copy.
        if (choice.folder != null) {
            listTree(choice.folder, flat);
        }
        long flatBytes = 0;
        for (TreeFile tf : flat) {
            flatBytes += tf.size;
        }
        long total = 0;
        if (!useInstalled) {
            // the copy plus the unpacked files
            long installerSize = choice.folder != null ? flatBytes : size(choice.installer);
            // Doubled because the copy and the unpacked files exist side by side for a while. A
            // 350 MB installer counts as 700 MB, so with the slack below about 2200 MB is needed.
            total = installerSize << 1;
        }
        long needed = total + (1500L << 20); // work/ (objects+link) + game/ + slack
        if (files.getUsableSpace() < needed) {
            throw new Failed("Not enough free storage: the setup needs about "
                    + ((needed + (512L << 20)) >> 30) + " GB free (" + (files.getUsableSpace() >> 20)
                    + " MB free now).");
        }

        // 1. unpack the kit - the version stamp in setup/ marks an unpacked kit,
        // a new APK renews it
        phase("Preparing the tools", 0, 2f / wTotal, 0f);
        String version = kitVersion(ctx);
        File kitStamp = new File(setupDir, "kit.txt");
        if (!version.equals(readText(kitStamp))) {
            // This also removes any earlier log and leftovers, so the new log starts empty.
            deleteTree(setupDir);
            setupDir.mkdirs();
            String[] kit = { "python", "tools", "toolchain" };
            for (int i = 0; i < kit.length; i++) {
                final int at = i;
                unzipAsset("setup/" + kit[i] + ".zip",
                        new File(setupDir, kit[i].equals("toolchain") ? "tc" : kit[i]),
                        f -> say("Preparing the tools", (at + f) / kit.length));
            }
            // The stamp is written only after all three zips are unpacked. An interrupted unpack
            // leaves no stamp, and the next run starts over.
            writeText(kitStamp, version);
        }
        // Needed even when the stamp matched, since the stamp check does not recreate the folder.
        setupDir.mkdirs();
        new File(setupDir, "tmp").mkdirs(); // build TMPDIR

        File installer = new File(setupDir, "GTA2.exe");
        File folder = new File(setupDir, "folder");
        if (!useInstalled) {
            if (choice.folder != null) {
                // a SAF folder is not a plain path: copy it to internal storage
                phase("Copying the game folder", 2f / wTotal, copy / wTotal, 0f);
                copyTree(flat, flatBytes, folder, f -> say("Copying the game folder", f));
            } else {
                phase("Copying the installer", 2f / wTotal, copy / wTotal, 0f);
                copyUri(choice.installer, installer, f -> say("Copying the installer", f));
            }
        }

        // 2. unpack the game files
        float cursor = 2f + copy;
        File tools = new File(setupDir, "tools");
        File work = new File(setupDir, "work");
        File game = new File(externalDir, "game");
        // The work folder never carries objects over from an earlier run.
        deleteTree(work);
        work.mkdirs();
        if (useInstalled) {
            // the game files already exist: only check them
            phase("Checking the game files", cursor / wTotal, unshield / wTotal, 0f);
            int st = python(null, new File(tools, "setup_build.py").getPath(),
                    "check", "--game", game.getPath());
            if (st != 0) {
                throw new Failed("The installed game files cannot be used for this "
                        + "version. Please choose your GTA 2 installer (GTA2.exe) "
                        + "or an installed GTA 2 folder - they replace them.", true);
            }
        } else {
            phase("Unpacking the game files", cursor / wTotal, unshield / wTotal, 0f);
            // new game = delete the old one
            deleteTree(game);
            if (game.exists()) {
                // the old folder could not be deleted: fail now with a clear message
                throw new Failed("The old folder " + game.getPath()
                        + " cannot be replaced (its files belong to another app). "
                        + "Please delete it with a file manager or a computer, then "
                        + "start the setup again.");
            }
            if (!externalDir.canWrite()) {
                throw new Failed("The game folder " + externalDir.getPath()
                        + " cannot be written. Please delete it with a file manager "
                        + "or a computer, then start the setup again.");
            }
            int st;
            if (choice.folder != null) {
                st = python(null, new File(tools, "setup_build.py").getPath(),
                        "extract", "--folder", folder.getPath(),
                        "--work", work.getPath(), "--game", game.getPath());
                // The folder copy is removed before the status is examined, so its space is freed
                // on failure too.
                deleteTree(folder);
                // The player gets the file choice back.
                if (st == WRONG_FILE) {
                    throw new Failed("That folder holds no GTA 2 (the 2004 freeware "
                            + "release: gta2.exe with its data folder) - please choose "
                            + "it.", true);
                }
            } else {
                st = python(null, new File(tools, "setup_build.py").getPath(),
                        "extract", "--installer", installer.getPath(),
                        "--unshield", new File(nativeDir, "libunshield_exe.so").getPath(),
                        "--work", work.getPath(), "--game", game.getPath());
                // the installer copy is no longer needed - free the space
                // before translate/compile
                installer.delete();
                if (st == WRONG_FILE) {
                    throw new Failed("That file is not the GTA 2 freeware installer "
                            + "(GTA2.exe, 2004 Rockstar release) - please choose it.", true);
                }
            }
            if (st != 0) {
                throw new Failed("Unpacking the game files failed" + LOG_HINT);
            }
        }
        cursor += unshield;

        // 3. translating the game's code - no real progress is reported, so the
        // fraction is guessed from the elapsed time (5 minutes for the phase),
        // never beyond 95%.
        phase("Translating the game's code", cursor / wTotal, lift / wTotal, 0f);
        long liftStart = System.currentTimeMillis();
        // Time-based guess. After 150 s the phase shows 300 s worth of 0.475. say() clamps
        // anything above 1.
        int st = python(() -> say("Translating the game's code",
                        (System.currentTimeMillis() - liftStart) / (300f * 1000f) * 0.95f),
                        new File(tools, "setup_build.py").getPath(),
                        "lift", "--game", game.getPath(),
                        "--toolkit", new File(tools, "winrecomp").getPath(),
                        "--config", new File(tools, "config").getPath(),
                        "--work", work.getPath());
        if (st != 0) {
            throw new Failed("Translating the game's code failed" + LOG_HINT);
        }
        cursor += lift;

        // 4. compiling - parallel over the device's cores
        int jobs = jobs();
        phase("Compiling", cursor / wTotal, compile / wTotal, 0f);
        File lib = new File(setupDir, "libgta2_game.so");
        compileAndLink(tools, work, lib, jobs, log, cursor / wTotal,
                compile / wTotal, (cursor + compile) / wTotal, 1f / wTotal);
        // The extra 1 is the link share, passed above as linkSpan and placed right after the
        // compile span.
        cursor += compile + 1f;

        // 5. the chosen graphics driver
        if (hasDrv) {
            phase("Installing the graphics driver", cursor / wTotal, 1f / wTotal, 0f);
            // a driver reported as already kept is looked up by its name and
            // activated instead of failing
            String[] slot = new String[1];
            // slot is a one-element out value. An empty note means success, and a set slot[0]
            // names a kept driver slot to activate.
            String noted = Gta2Activity.importDriver(ctx, choice.driver, slot);
            final String ALREADY = " is kept already.";
            if (noted.endsWith(ALREADY)) {
                String name = noted.substring(0, noted.length() - ALREADY.length());
                // If several kept drivers carry the name, the last match in the list wins.
                for (File existing : Gta2Activity.keptDrivers(ctx)) {
                    if (Gta2Activity.keptDriverName(existing).equals(name)) {
                        slot[0] = existing.getName();
                    }
                }
                if (slot[0] != null) {
                    noted = ""; // found: not a failure
                }
            }
            if (!noted.isEmpty()) {
                throw new Failed(noted);
            }
            if (slot[0] != null) {
                String activated = Gta2Activity.activateKept(ctx, slot[0]);
                if (!activated.isEmpty()) {
                    throw new Failed(activated);
                }
            }
            cursor += 1f;
        }
        // Cancels that arrive during the driver step, which runs no child process, are caught
        // here.
        check();

        if (hasTl) {
            phase("Copying the translations", cursor / wTotal, 0.2f / wTotal, 0f);
            copyUri(choice.translations, new File(externalDir, "GTA2-translations.pak"),
                    f -> say("Copying the translations", f));
        }
        check();

        // 6. internal storage: the library gets loaded (dlopen, not exec).
        // Stamp last: a stamped library is always complete.
        File bin = new File(files, "bin");
        bin.mkdirs();
        File runnable = gameLibrary(ctx);
        // The old library is deleted first, since rename onto an existing file can fail. Both
        // paths are under the app's internal files folder.
        runnable.delete();
        if (!lib.renameTo(runnable)) {
            throw new Failed("The game could not be stored (storage).");
        }
        runnable.setReadable(true, true);
        runnable.setWritable(true, true);
        // Loaded with dlopen, so no execute bit is set for anyone.
        runnable.setExecutable(false, false); // .so, not a binary
        // The stamp is written last. isInstalled() then never accepts a library whose move did not
        // finish.
        writeText(new File(bin, "setup.txt"), version);

        // export the log of a successful run too
        copyLog(log);

        out.step("Done", 1f);
        // Removes setupDir with the kit and its stamp, so the next run unpacks the kit again.
        cleanUp(true);
    }

    /** Device-scaled build job count: bounded by the cores and by the RAM
     *  (about 1.4 GB per compiler job), at least one. */
    private int jobs() {
        ActivityManager am = (ActivityManager)
                ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 7 * 200 MB is 1400 MB of RAM per compiler job. An 8 GB device (8192 MB) gives 5 jobs,
        // and with 8 cores that makes 5. A device under 1400 MB gives 0 here, which the max below
        // raises to 1.
        long byRam = mi.totalMem / (7 * (200L << 20));
        int byCpu = Runtime.getRuntime().availableProcessors();
        return Math.max(1, Math.min(byCpu, Math.max(1, (int) byRam)));
    }

    /** Expands the placeholders of build.txt to absolute device paths. */
    private String expand(String s, File work, int jobs, File lib) {
        return s.replace("{TOOLS}", new File(setupDir, "tools").getPath())
                .replace("{TC}", new File(setupDir, "tc").getPath())
                .replace("{WORK}", work.getPath())
                .replace("{JOBS}", String.valueOf(jobs))
                .replace("{NATIVE}", nativeDir.getPath())
                .replace("{OUT}", lib == null ? "" : lib.getPath())
                .replace("{ROOT}", files.getPath());
    }

    /** Runs a python tool with the bundled interpreter (libpython_exe.so),
     *  its library via XR_PYTHON_HOME. -I keeps the host packages out. */
    private int python(Runnable poke, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(nativeDir, "libpython_exe.so").getPath());
        // -I isolates the interpreter from environment variables and user site packages. -B writes
        // no .pyc files.
        command.add("-I");
        command.add("-B");
        Collections.addAll(command, args);
        // Tools run with tools/ as their working folder, and their output goes to setup.log.
        return exec(command, new File(setupDir, "tools"),
                new File(setupDir, "setup.log"), poke,
                "XR_PYTHON_HOME", new File(setupDir, "python").getPath());
    }

    /** Runs a child process with the toolchain environment, appends all output
     *  to the log. {@code poke} is called every 200 ms while it runs;
     *  {@code env} holds extra name/value pairs. */
    private int exec(List<String> command, File cwd, File log,
            Runnable poke, String... env) throws Exception {
        check();
        ProcessBuilder pb = new ProcessBuilder(command).directory(cwd)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        Map<String, String> e = pb.environment();
        e.put("LD_LIBRARY_PATH", nativeDir.getPath());
        e.put("TMPDIR", new File(setupDir, "tmp").getPath());
        e.put("HOME", setupDir.getPath());
        // Name/value pairs. A trailing name without a value is ignored.
        for (int i = 0; i + 1 < env.length; i += 2) {
            e.put(env[i], env[i + 1]);
        }
        // The command line goes into the log before the child's own output, which is appended to
        // the same file.
        appendLog(log, "\n$ " + String.join(" ", command) + "\n");
        Process process = pb.start();
        running.add(process);
        try {
            // Polls every 200 ms so the progress callback and the cancel flag are served while the
            // child runs.
            while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (poke != null) {
                    poke.run();
                }
                if (cancelled) {
                    process.destroyForcibly();
                    throw new Cancelled();
                }
            }
        } finally {
            // Removed in finally, so a cancelled or failed wait never leaves a dead process in the
            // kill list. A wait cut short (the pool's shutdownNow interrupts it) kills its child
            // here, since a kill loop may walk the list only after the child has left it.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            running.remove(process);
        }
        // A child killed by cancel() from another thread makes waitFor return normally. This check
        // turns that into Cancelled instead of a non-zero exit status reported as a failure.
        check();
        int st = process.exitValue();
        appendLog(log, "(exit " + st + ")\n");
        return st;
    }

    /** build.txt: compiler flags (cc), link command (link), prebuilt objects
     *  (obj) and sources (src, glob) from the generator - the runner
     *  parallelizes {@code cc} over the device's cores, then links. */
    private void compileAndLink(File tools, File work, File lib, int jobs,
            File log, float base, float span, float after, float linkSpan) throws Exception {
        List<String> cc = new ArrayList<>();
        List<String> link = new ArrayList<>();
        List<String> prebuilt = new ArrayList<>();
        List<File> sources = new ArrayList<>();
        String[] lines = readText(new File(tools, "build.txt")).split("\n");
        for (String line : lines) {
            String[] f = line.split("\t");
            // A line needs a keyword and at least one tab-separated value; "#" lines are comments.
            if (f.length < 2 || f[0].startsWith("#")) {
                continue;
            }
            switch (f[0]) {
                case "cc":
                    for (int i = 1; i < f.length; i++) {
                        cc.add(expand(f[i], work, jobs, lib));
                    }
                    break;
                case "link":
                    for (int i = 1; i < f.length; i++) {
                        link.add(expand(f[i], work, jobs, lib));
                    }
                    break;
                case "obj":
                    prebuilt.add(expand(f[1], work, jobs, lib));
                    break;
                case "src":
                    sources.add(new File(expand(f[1], work, jobs, lib)));
                    break;
                case "glob": {
                    String dirPath = expand(f[1], work, jobs, lib);
                    // Without a third field, glob collects .cpp files.
                    final String suffix = f.length > 2 ? f[2] : ".cpp";
                    File[] found = new File(dirPath).listFiles(
                            p -> p.isFile() && p.getName().endsWith(suffix));
                    if (found != null) {
                        Collections.addAll(sources, found);
                    }
                    break;
                }
                default:
                    break; // other lines are not for the runner
            }
        }
        if (sources.isEmpty()) {
            throw new Failed("The translation made no source files" + LOG_HINT);
        }

        // biggest files first: the long stragglers then run in parallel at the
        // beginning instead of dangling alone at the end
        sources.sort((a, b) -> Long.compare(b.length(), a.length()));
        long sourceBytes = 0;
        for (File source : sources) {
            sourceBytes += source.length();
        }
        AtomicLong doneBytes = new AtomicLong();
        File objDir = new File(work, "obj");
        objDir.mkdirs();
        // compiler jobs finish concurrently on the pool threads
        List<String> objects = Collections.synchronizedList(new ArrayList<>());
        pool = Executors.newFixedThreadPool(jobs);
        List<Future<Integer>> futures = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            final File source = sources.get(i);
            // The index prefix keeps object names unique when two sources share a file name in
            // different directories.
            final File object = new File(objDir,
                    String.format(Locale.ROOT, "%03d_%s.o", i, source.getName()));
            futures.add(pool.submit(() -> {
                List<String> command = new ArrayList<>();
                command.add(new File(nativeDir, "libclang_exe.so").getPath());
                command.addAll(cc);
                command.add("-c");
                command.add(source.getPath());
                command.add("-o");
                command.add(object.getPath());
                // one log per job (concurrent appends would interleave);
                // leftovers() folds the failed ones into setup.log
                int st = exec(command, work,
                        new File(objDir, object.getName() + ".log"), null);
                if (st == 0) {
                    objects.add(object.getPath());
                    // Only successful jobs advance the byte count, so a failed job never moves the
                    // bar.
                    doneBytes.addAndGet(source.length());
                }
                return st;
            }));
        }
        pool.shutdown();
        long compileStart = System.currentTimeMillis();
        // The pool is polled every 250 ms for cancel, progress and early failures.
        while (!pool.awaitTermination(250, TimeUnit.MILLISECONDS)) {
            check();
            // progress weighted with source size
            say("Compiling", (float) doneBytes.get() / sourceBytes);
            for (Future<Integer> finished : futures) {
                // get() would block on a running job and throw on a cancelled one. Only finished,
                // non-cancelled futures are inspected while the pool still runs.
                if (finished.isDone() && !finished.isCancelled() && failedJob(finished)) {
                    // stop the other jobs right away
                    cancelCompilers();
                    throw new Failed("Compiling failed" + LOG_HINT);
                }
            }
        }
        check();
        // The pool has terminated, so every future is done and get() does not block. A job that
        // threw counts as failed.
        for (Future<Integer> finished : futures) {
            if (failedJob(finished)) {
                throw new Failed("Compiling failed" + LOG_HINT);
            }
        }
        appendLog(log, "compiled " + sources.size() + " files with " + jobs
                + " jobs in " + (System.currentTimeMillis() - compileStart) / 1000
                + " s\n");

        // Switches the bar to the link span directly; phase() would also overwrite stepText.
        this.base = after;
        this.span = linkSpan;
        say("Linking", 0);
        List<String> command = new ArrayList<>();
        command.add(new File(nativeDir, "libclang_exe.so").getPath());
        // sorted by filename - independent of job completion order
        Collections.sort(objects);
        for (String arg : link) {
            // The {OBJECTS} argument is replaced by the compiled objects, followed by the prebuilt
            // ones, in that order.
            if (arg.equals("{OBJECTS}")) {
                command.addAll(objects);
                command.addAll(prebuilt);
            } else {
                command.add(arg);
            }
        }
        // Deleted first so the isFile() check below proves this link wrote the library.
        lib.delete();
        int st = exec(command, work, log, null);
        if (st != 0 || !lib.isFile()) {
            throw new Failed("Linking failed" + LOG_HINT);
        }
    }

    /** Did the job fail (non-zero exit or an exception)? */
    private static boolean failedJob(Future<Integer> future) {
        try {
            // Blocks when the job is still running; callers pass finished futures. A cancelled or
            // thrown job lands in the catch and counts as failed.
            return future.get() != 0;
        } catch (Exception e) {
            return true;
        }
    }

    private ExecutorService pool;

    /** Cancels every compiler job: shutdownNow (cancels queued ones) +
     *  process kill for the ones already running (exec registers every
     *  child process in running). */
    private void cancelCompilers() {
        ExecutorService pool = this.pool;
        if (pool != null) {
            pool.shutdownNow();
        }
        synchronized (running) {
            for (Process process : running) {
                process.destroyForcibly();
            }
        }
    }

    /** Total size of a content URI (0 when not queryable). */
    private long size(Uri uri) {
        if (uri == null) {
            return 0;
        }
        try (Cursor c = ctx.getContentResolver().query(uri,
                new String[] { OpenableColumns.SIZE }, null, null, null)) {
            // A missing or null size gives 0, meaning unknown.
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            // progress without a known size
        }
        return 0;
    }

    private static final class TreeFile {
        final Uri doc;
        final String path;
        final long size;
        TreeFile(Uri doc, String path, long size) {
            this.doc = doc;
            this.path = path;
            this.size = size;
        }
    }

    /** Walks a SAF tree into a flat file list (relative paths). */
    private void listTree(Uri tree, List<TreeFile> out) throws Exception {
        final String root;
        try {
            root = DocumentsContract.getTreeDocumentId(tree);
        } catch (Exception e) {
            throw new Failed("The chosen folder cannot be read - please choose it again "
                    + "with Folder...", true);
        }
        listDir(tree, root, "", out);
    }

    private void listDir(Uri tree, String dir, String prefix,
            List<TreeFile> out) throws Exception {
        check();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir);
        String[] columns = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE };
        // recurse after the cursor closes, so only one cursor is open at a time
        List<String[]> subdirs = new ArrayList<>(); // [docId, prefix]
        try (Cursor cursor = ctx.getContentResolver().query(
                children, columns, null, null, null)) {
            if (cursor == null) {
                throw new Failed("The chosen folder cannot be read - please choose it again "
                        + "with Folder...", true);
            }
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(2);
                // A size the provider does not report counts as 0.
                long size = cursor.isNull(3) ? 0 : cursor.getLong(3);
                if (name == null || name.isEmpty() || name.equals(".")
                        || name.equals("..") || name.contains("/")
                        || name.indexOf('\\') >= 0) {
                    // a display name is a child, not a path: names are joined
                    // into a destination path, so a separator or ".." could
                    // escape the destination tree. Skip it.
                    continue;
                }
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    // top-level "saves"/"player" folders are skipped
                    if (prefix.isEmpty() && (name.equalsIgnoreCase("saves")
                            || name.equalsIgnoreCase("player"))) {
                        continue;
                    }
                    subdirs.add(new String[] { id, prefix + name + "/" });
                } else {
                    out.add(new TreeFile(DocumentsContract.buildDocumentUriUsingTree(
                            tree, id), prefix + name, size));
                }
            }
        } catch (SecurityException e) {
            // the read grant is gone
            throw new Failed("The app may no longer read the chosen folder - please choose "
                    + "it again with Folder...", true);
        }
        // Depth-first; files of a folder come before those of its subfolders.
        for (String[] sub : subdirs) {
            listDir(tree, sub[0], sub[1], out);
        }
    }

    /** Copies every file of the SAF tree to {@code dest/path}, progress in
     *  bytes over the whole set. */
    private void copyTree(List<TreeFile> tree, long total, File dest, Frac f)
            throws Exception {
        deleteTree(dest);
        dest.mkdirs();
        // The trailing separator stops a sibling such as "folder2" from passing the prefix test
        // for "folder".
        String destPrefix = dest.getCanonicalPath() + File.separator;
        long written = 0;
        byte[] buf = new byte[1 << 20];
        for (TreeFile tf : tree) {
            File target = new File(dest, tf.path);
            // never write outside the destination tree
            if (!target.getCanonicalPath().startsWith(destPrefix)) {
                continue;
            }
            // Intermediate folders of the relative path are created as needed.
            target.getParentFile().mkdirs();
            try (InputStream in = ctx.getContentResolver().openInputStream(tf.doc);
                    OutputStream out = new FileOutputStream(target)) {
                if (in == null) {
                    throw new Failed("A file of the chosen folder cannot be read ("
                            + tf.path + ").");
                }
                int r;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                    written += r;
                    // With an unknown size (0) no progress is reported, and the division by zero
                    // is avoided.
                    if (total > 0) {
                        f.at((float) written / total);
                    }
                    check();
                }
            } catch (SecurityException e) {
                throw new Failed("The app may no longer read the chosen folder - please "
                        + "choose it again with Folder...", true);
            }
        }
    }

    interface Frac {
        void at(float fraction);
    }

    /** Copies a content URI to a local file (progress via its size). */
    private void copyUri(Uri uri, File dest, Frac f) throws Exception {
        long total = size(uri);
        dest.getParentFile().mkdirs();
        // stage + rename: an interrupted copy never leaves a half file under
        // the final name
        File part = new File(dest.getPath() + ".part");
        try {
            try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                    OutputStream out = new FileOutputStream(part)) {
                if (in == null) {
                    throw new Failed("The chosen file cannot be read - please choose it again.");
                }
                byte[] buf = new byte[1 << 20];
                long copied = 0;
                int r;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                    copied += r;
                    if (total > 0) {
                        f.at((float) copied / total);
                    }
                    check();
                }
            } catch (SecurityException e) {
                throw new Failed("The app may no longer read the chosen file - please choose "
                        + "it again with Browse...");
            }
        } finally {
            // a cancelled copy leaves no half .part behind
            if (cancelled) {
                part.delete();
            }
        }
        // The old file is removed first because renameTo onto an existing file can fail.
        dest.delete();
        if (!part.renameTo(dest)) {
            throw new Failed("A file could not be stored (storage).");
        }
    }

    /** Unpacks a kit zip from assets into {@code dest} - progress counts the
     *  raw bytes read from the asset. */
    private void unzipAsset(String asset, File dest, Frac f) throws Exception {
        // A minimum of 1 keeps the division below defined when the asset size cannot be read.
        long compressedTotal = 1;
        try (AssetFileDescriptor fd = ctx.getAssets().openFd(asset)) {
            compressedTotal = Math.max(1, fd.getLength());
        } catch (IOException e) {
            // openFd fails on compressed assets - then unknown size
        }
        final long total = compressedTotal;
        final long[] read = {0};
        deleteTree(dest);
        dest.mkdirs();
        // Canonical path plus separator; every entry must resolve below it.
        String destPrefix = dest.getCanonicalPath() + File.separator; // Zip Slip guard
        try (ZipInputStream zin = new ZipInputStream(new FilterInputStream(
                ctx.getAssets().open(asset)) {
            @Override public int read(byte[] b, int off, int len) throws IOException {
                int r = super.read(b, off, len);
                if (r > 0) {
                    read[0] += r;
                }
                return r;
            }
        })) {
            ZipEntry entry;
            byte[] buf = new byte[1 << 16];
            while ((entry = zin.getNextEntry()) != null) {
                check();
                File target = new File(dest, entry.getName());
                // an entry name must not lead out of the destination tree
                if (!target.getCanonicalPath().startsWith(destPrefix)) {
                    throw new Failed("A damaged tools file (" + asset + ").");
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        int r;
                        while ((r = zin.read(buf)) > 0) {
                            out.write(buf, 0, r);
                        }
                    }
                    // The count covers compressed bytes pulled through the stream, which can run
                    // ahead of the entry just written. It is capped at 1.
                    f.at(Math.min(1f, (float) read[0] / total));
                }
            }
        }
    }

    /** Copies the setup log to data/logs/setup.log in the app's external
     *  folder, replacing an earlier copy. Errors are ignored. */
    private void copyLog(File log) {
        File dir = new File(externalDir, "data/logs");
        dir.mkdirs();
        try (InputStream in = new FileInputStream(log);
                OutputStream out = new FileOutputStream(new File(dir, "setup.log"))) {
            byte[] buf = new byte[1 << 16];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
            }
        } catch (IOException e) {
            // the export is optional
        }
    }

    /** Deletes the temporary setup folder; unless the run succeeded, the log
     *  is exported first. */
    private void cleanUp(boolean success) {
        if (!success) {
            File log = new File(setupDir, "setup.log");
            if (log.isFile()) {
                copyLog(log);
            }
        }
        deleteTree(setupDir);
    }

    /** Reads a small text file (version stamps, logs). */
    static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static void writeText(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Appends text to a log file. */
    private static void appendLog(File log, String text) {
        try (OutputStream out = new FileOutputStream(log, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // log write must not break the setup
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) > 0) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /** Recursive delete (symlinks are removed as the link, never followed). */
    static void deleteTree(File f) {
        // A null or missing path is a no-op, so callers need no checks.
        if (f == null || !f.exists()) {
            return;
        }
        // isDirectory() is true for a link to a directory: recursing would
        // delete the target's contents, so only the link itself is removed
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File kid : kids) {
                    deleteTree(kid);
                }
            }
        }
        // This also removes empty folders and links once their contents are gone.
        f.delete();
    }
}

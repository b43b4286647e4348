/*
 * Runs the setup screen, or, when SetupRunner reports the game as installed, goes straight to the
 * game without building any view. Otherwise it shows a VistaSetupView and restores earlier source
 * picks from the "setup" preferences. It takes new picks through Storage Access Framework results
 * keyed by request code. install() then hands the choice to a SetupRunner on its own thread.
 * Runner callbacks are posted back to the UI thread. quit() and onDestroy() cancel a running
 * setup. Keys and back go to the view first, and fullscreen is reapplied on resume and refocus.
 */
package io.github.lorlero.gta2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.window.OnBackInvokedDispatcher;

import java.io.InputStream;
import java.util.Locale;

/**
 * Das Einrichten-Fenster. Fertig eingerichtet: direkt zum Spiel, kein Bild. Sonst werden hier
 * Installer oder Ordner, Übersetzungen und Treiber gewählt, und SetupRunner richtet das Spiel ein.
 * Tasten gehen zuerst an die Ansicht.
 */
public class SetupActivity extends Activity implements VistaSetupView.Host {

    /**
     * Kept outside the file codes 100 to 102, and checked before row = req - 100 is derived, so a
     * tree pick is never read as a file row.
     */
    private static final int PICK_TREE = 200;

    /**
     * Non-null only while a setup runs; idle() clears it, and quit() and onDestroy() use it to
     * decide whether to cancel.
     */
    private SetupRunner mRunner;
    private Thread mThread;
    private VistaSetupView mView;

    /** Vom Nutzer gewählte Quellen (Datei oder Baum). */
    private final Uri[] mRows = new Uri[2];
    /**
     * True when row 0 holds a folder tree rather than an installer file; install() uses it to
     * choose between choice.folder and choice.installer.
     */
    private boolean mFolder;
    /**
     * Driver pick for row 2; it is never written to preferences, so it lasts only for this
     * activity instance.
     */
    private Uri mDriver;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Returning here leaves mView null, which is why dispatchKeyEvent checks it.
        if (SetupRunner.isInstalled(this)) { play(); return; }

        mView = new VistaSetupView(this, this, maybeAdreno());
        setContentView(mView);

        // Gemerkte Quellen wiederherstellen (Berechtigungen halten über Neustarts).
        SharedPreferences prefs = getSharedPreferences("setup", MODE_PRIVATE);
        // When game files already exist, row 0 is not restored and the view is told so.
        boolean gameFiles = SetupRunner.hasGameFiles(this);
        mView.setGameFiles(gameFiles);
        for (int i = 0; i < 2; i++) {
            if (i == 0 && gameFiles) continue;  // vorhandene Spieldateien genügen
            String raw = prefs.getString("row" + i, null);
            if (raw == null) continue;
            Uri u = Uri.parse(raw);
            // Only row 0 can be a tree, marked by the row0folder flag saved in onActivityResult.
            boolean folder = i == 0 && prefs.getBoolean("row0folder", false);
            // A saved URI is reused only if it can still be read: a tree by querying its children,
            // a file by opening a stream. For example, a stored tree whose grant was revoked stays
            // unselected.
            if (folder ? canReadTree(u) : canRead(u)) {
                mRows[i] = u;
                if (folder) mFolder = true;
                mView.setRow(i, folder ? treeName(u) : displayName(u));
            }
        }
        // Bibliothek schon da, aber nicht eingerichtet: die App wurde aktualisiert.
        if (SetupRunner.gameLibrary(this).isFile())
            mView.setNote(gameFiles ? "The app was updated: the game is built again."
                                    : "The app was updated: the game is built again from your installer or folder.");

        // Fokus für die Ansicht.
        mView.requestFocus();
        // Zurück-Geste ab Android 13 an die Ansicht geben.
        if (Build.VERSION.SDK_INT >= 33) {
            // Needed from API 33, where the back gesture goes through this dispatcher instead of
            // onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> mView.back());
        }
    }

    /**
     * The file picker and other windows can bring the system bars back, so fullscreen is set again
     * here.
     */
    @Override
    protected void onResume() { super.onResume(); immersive(); }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Nach dem Rückfokus (Dateiwahl, Schließen) wieder Vollbild.
        if (focus) immersive();
    }

    /**
     * A key the view consumes never reaches the default Activity handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Tasten zuerst an die Ansicht.
        if (mView != null && mView.key(e)) return true;
        return super.dispatchKeyEvent(e);
    }

    @Override
    public void onBackPressed() {
        // Zurück übernimmt die Ansicht.
        mView.back();
    }

    // ============ Datei- und Ordner-Auswahl (SAF) ============

    @Override
    public void pickFile(int row) {
        // The request code is 100 plus the row, so row 0 gives 100, row 1 gives 101 and the driver
        // row gives 102.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // The persistable flag is what lets takePersistableUriPermission succeed later, so the
        // pick survives restarts.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, 100 + row);
    }

    @Override
    public void pickFolder(int row) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, PICK_TREE);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or an empty result leaves the current selection unchanged.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        if (req == PICK_TREE) {  // Quellenordner: Baum persistieren
            Uri tree = data.getData();
            try {
                // Persisting the read grant is what lets onCreate reopen this tree after a
                // restart.
                getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // Nicht dauerhaft vergeben: die Wahl gilt trotzdem.
            }
            // row0folder true makes onCreate restore this entry as a tree rather than a file.
            getSharedPreferences("setup", MODE_PRIVATE).edit()
                    .putString("row0", tree.toString()).putBoolean("row0folder", true).apply();
            mRows[0] = tree;
            mFolder = true;
            mView.setRow(0, treeName(tree));
            return;
        }
        int row = req - 100;
        // Codes outside 100 to 102 are not this activity's picks and are ignored.
        if (row < 0 || row > 2) return;
        Uri uri = data.getData();
        // Only rows 0 and 1 are persisted; the driver in row 2 is kept in memory only.
        if (row < 2) {
            // Nur das Lese-Flag halten.
            try {
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
            // Writing folder false overrides an earlier tree pick saved for row 0.
            getSharedPreferences("setup", MODE_PRIVATE).edit().putString("row" + row, uri.toString())
                    .putBoolean("row" + row + "folder", false).apply();
        }
        // A file picked for row 0 replaces any folder choice.
        if (row == 0) mFolder = false;
        if (row == 2) mDriver = uri; else mRows[row] = uri;
        mView.setRow(row, displayName(uri));
    }

    /**
     * The stream is opened only to prove access and closed at once; any exception counts as
     * unreadable.
     */
    private boolean canRead(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            boolean ok = in != null;
            if (in != null) in.close();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A non-null cursor over the root's children is taken as proof that the tree grant still
     * holds.
     */
    private boolean canReadTree(Uri root) {
        try {
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                    root, DocumentsContract.getTreeDocumentId(root));
            try (Cursor c = getContentResolver().query(children, null, null, null, null)) {
                return c != null;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Ordnername des Baums, nicht die Dokument-ID. */
    private String treeName(Uri root) {
        // The tree URI itself does not name the folder, so the root's document URI is built and
        // queried; if that throws, the raw tree URI is used.
        try {
            return displayName(DocumentsContract.buildDocumentUriUsingTree(
                    root, DocumentsContract.getTreeDocumentId(root)));
        } catch (Exception e) {
            return displayName(root);
        }
    }

    // ============ Installation ============

    @Override
    public void install() {
        SetupRunner.Choice choice = new SetupRunner.Choice();
        if (mFolder) choice.folder = mRows[0]; else choice.installer = mRows[0];
        choice.translations = mRows[1];
        // The driver is passed only when the view says it comes from a file; otherwise null.
        choice.driver = mView.driverFromFile() ? mDriver : null;  // Treiber nur, wenn aus Datei gewählt

        // Bildschirm während der Einrichtung wachhalten.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The listener is called from the setup thread, so each callback posts its view update to
        // the UI thread; done and failed also call idle().
        mRunner = new SetupRunner(this, choice, new SetupRunner.Listener() {
            @Override public void step(final String text, final float fraction) {
                runOnUiThread(() -> mView.progress(text, fraction));
            }
            @Override public void done() {
                runOnUiThread(() -> { mView.finished(); idle(); });
            }
            @Override public void failed(final String message, final boolean back) {
                runOnUiThread(() -> { mView.failed(message, back); idle(); });
            }
        });
        mThread = new Thread(mRunner, "setup");
        mThread.start();
    }

    /**
     * Lets the screen sleep again and marks the setup as no longer running.
     */
    private void idle() {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRunner = null;
    }

    @Override
    protected void onDestroy() {
        // Fenster weg mitten im Lauf: Einrichtung abbrechen.
        if (mRunner != null) mRunner.cancel();
        super.onDestroy();
    }

    /**
     * Schließen während der Einrichtung: abbrechen, bis zu 5 s auf den Einrichtungs-Thread warten,
     * dann schließen. Sonst sofort.
     */
    @Override
    public void quit() {
        // The fields are copied to locals so the waiting thread uses the runner and thread of this
        // call.
        final SetupRunner runner = mRunner;
        final Thread thread = mThread;
        if (runner != null) {
            runner.cancel();
            // The join runs on a separate thread so the UI thread is not blocked for up to 5 s;
            // the task is then finished back on the UI thread.
            new Thread(() -> {
                if (thread != null) try { thread.join(5000); } catch (InterruptedException ignored) {}
                SetupActivity.this.runOnUiThread(SetupActivity.this::finishAndRemoveTask);
            }).start();
        } else {
            finishAndRemoveTask();
        }
    }

    /** Bibliothek steht: starten, diese Activity ist hier fertig. */
    @Override
    public void play() {
        Intent i = new Intent(this, Gta2Activity.class);
        // The game starts in a new task, and this activity finishes so it is not left behind it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                if (name != null && !name.isEmpty()) return name;
            }
        } catch (Exception ignored) {
        }
        // Without a display name, the last path segment is used, then the whole URI string.
        String last = uri.getLastPathSegment();
        return last != null ? last : uri.toString();
    }

    // ============ GPU-Warnung + Chrome ============

    /** Ob die GPU ein Adreno sein kann: vor Android 12 ist der SoC-Hersteller nicht abfragbar, dann
     *  ja. Sonst ja bei leerem oder unbekanntem Hersteller und bei Qualcomm. */
    private static boolean maybeAdreno() {
        // Before API 31 the SoC maker cannot be read, so an Adreno GPU is assumed possible.
        if (Build.VERSION.SDK_INT < 31) return true;
        String soc = Build.SOC_MANUFACTURER;
        if (soc == null || soc.isEmpty() || soc.equalsIgnoreCase("unknown")) return true;
        String v = soc.toLowerCase(Locale.ROOT);
        // For example, "QTI" lowercases to "qti" and yields true, while a maker without either
        // word yields false.
        return v.contains("qti") || v.contains("qualcomm");
    }

    /** Vollbild ohne System-Leisten. */
    private void immersive() {
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        // The insets controller exists only from API 30; the legacy flags below are set on every
        // version.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}

/*
 * Builds SetupActivity through Robolectric with the launcher intent, then reaches its private view
 * and fields by reflection so tests can press keys, set focus, answer document pickers and wait
 * for the background setup thread. Every key press first idles the main looper and draws the view,
 * because the controls are only laid out during a draw. activate forces key navigation and a focus
 * id, so a single ENTER triggers the control. Static helpers build document and tree URIs for
 * FolderDocumentsProvider and write files and zips into shared storage for the pickers to hand
 * back.
 */
package io.github.lorlero.gta2;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.KeyEvent;

import device.FolderDocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: the setup screen as the launcher opens it, driven by keys and answered pickers. */
final class Screen {

    final SetupActivity activity;
    final VistaSetupView view;

    Screen(Application app) {
        activity = Robolectric.buildActivity(SetupActivity.class, Device.launcher(app))
                .setup().get();
        view = ReflectionHelpers.getField(activity, "mView");
    }

    /** A field of the view (or, with a dot, of the activity: ".mRunner"). */
    <T> T get(String field) {
        // A leading dot selects the activity instead of the view, and the dot is stripped before
        // the lookup: ".mThread" reads the activity's mThread.
        return field.startsWith(".") ? ReflectionHelpers.getField(activity, field.substring(1))
                : ReflectionHelpers.getField(view, field);
    }

    /** Draws the view, which lays out its controls, then presses and releases a key. */
    Screen key(int code) {
        ShadowLooper.idleMainLooper();
        // Width and height are at least 1, because Bitmap.createBitmap refuses a zero size and the
        // view may not have been measured yet.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()),
                Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return this;
    }

    /** Activates the control with this id: the first key only shows the focus ring. */
    Screen activate(int control) {
        // Setting keyNav and focus directly means the ENTER sent next acts on the control, instead
        // of first revealing the focus ring.
        ReflectionHelpers.setField(view, "keyNav", true);
        ReflectionHelpers.setField(view, "focus", control);
        return key(KeyEvent.KEYCODE_ENTER);
    }

    /** Answers the picker the activity opened last with a document of the device's storage. */
    Intent pick(Uri uri) {
        return Host.pick(activity, uri);
    }

    /** Waits for the setup thread, then runs what it posted to the screen. */
    void finish() throws InterruptedException {
        Thread thread = get(".mThread");
        // The join gives up after two minutes. Idling the looper afterwards runs the work the
        // thread posted to the main thread, so the screen's state is final when this returns.
        thread.join(120_000);
        ShadowLooper.idleMainLooper();
    }

    static Uri document(File f) {
        return DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY,
                FolderDocumentsProvider.documentId(f));
    }

    static Uri tree(File f) {
        return DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY,
                FolderDocumentsProvider.documentId(f));
    }

    /** A file in the device's shared storage. */
    static File storage(String path) {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders are created so callers can write straight to nested paths such as
        // Download/GTA2.exe.
        f.getParentFile().mkdirs();
        return f;
    }

    /** A zip of name/content pairs; a name ending in / is a folder. */
    static File zip(File f, String... entries) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Arguments are read two at a time, name then content, so the count must be even.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes("UTF-8"));
                z.closeEntry();
            }
        }
        return f;
    }

    /** The stand-in's installer: a zip with the game's executable and data folder. */
    static File installer() throws IOException {
        // The entry "data/" with empty content becomes a folder entry. The zip holds gta2.exe and
        // data/nyc.gmp and is saved as Download/GTA2.exe in shared storage.
        return zip(storage("Download/GTA2.exe"), "gta2.exe", "MZ game code",
                "data/", "", "data/nyc.gmp", "map");
    }
}

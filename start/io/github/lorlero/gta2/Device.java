package io.github.lorlero.gta2;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import device.FolderDocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * What a device gives the app before it starts, for the start and the tests under Robolectric:
 * mounted external storage, its documents provider, and the native library folder that the
 * package installer fills with the kit's executables (Robolectric leaves nativeLibraryDir null).
 */
final class Device {

    private Device() { }

    static Application install() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null),
                Environment.MEDIA_MOUNTED);
        File lib = new File(app.getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        File[] kit = new File("stubs/kit").listFiles((d, n) -> n.endsWith("_exe.so"));
        if (kit != null) {
            for (File exe : kit) {
                File to = new File(lib, exe.getName());
                Files.copy(exe.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                to.setExecutable(true);
            }
        }
        app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        Robolectric.setupContentProvider(FolderDocumentsProvider.class,
                FolderDocumentsProvider.AUTHORITY);
        return app;
    }

    /** The intent the launcher sends for the app's icon. */
    static Intent launcher(Application app) {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }
}

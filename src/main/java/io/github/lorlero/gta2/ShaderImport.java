package io.github.lorlero.gta2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Picking up shader packs. Two shapes are taken: a picked document tree
 * (walked and copied file by file) and a single ZIP (copied whole).
 */
final class ShaderImport {

    private ShaderImport() {
    }

    /**
     * An imported shader pack: a directory or a ZIP file.
     */
    static final class Pack {
        final String name;        // directory name, or the ZIP file name
        final boolean zip;
        final long bytes;

        Pack(String name, boolean zip, long bytes) {
            this.name = name;
            this.zip = zip;
            this.bytes = bytes;
        }
    }

    /**
     * What a pick holds, gathered before anything is copied: the total size,
     * the preset count and the files to copy.
     */
    static final class Plan {
        /**
         * Parallel to uris: entry i is copied from uris[i] to staging/rel[i].
         */
        final List<String> rel = new ArrayList<>();   // relative paths under the staging folder
        final List<Uri> uris = new ArrayList<>();
        long bytes;
        int presets;              // *.slangp entries beneath
        boolean zip;
        String name = "shaders";  // directory name, or the ZIP's stem
    }

    /**
     * A ZIP picked through SAF. Returns null unless the display name ends in
     * ".zip".
     */
    static Plan zip(ContentResolver resolver, Uri uri) {
        Plan plan = new Plan();
        plan.zip = true;
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                plan.bytes = cursor.isNull(1) ? 0 : cursor.getLong(1);
            }
        } catch (Exception ignored) {
        }
        // A failed or empty query leaves the name null, so an unreadable pick is refused the same
        // way as a file that is not a ZIP.
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return null;
        }
        // Drops the four characters of ".zip", whatever their case, since the check above ignores
        // case: "Crt.ZIP" gives the stem "Crt".
        plan.name = MediaImport.safeName(name.substring(0, name.length() - 4));
        plan.rel.add(plan.name + ".zip");
        plan.uris.add(uri);
        return plan;
    }

    /**
     * A picked folder. Walks the tree, subdirectories and all, keeping its
     * structure so a preset's relative paths keep resolving.
     */
    static Plan folder(ContentResolver resolver, Uri tree) {
        Plan plan = new Plan();
        String root = DocumentsContract.getTreeDocumentId(tree);
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, root);
        try (Cursor cursor = resolver.query(uri,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            // If the name cannot be read, the plan keeps the default "shaders".
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                plan.name = MediaImport.safeName(cursor.getString(0));
            }
        } catch (Exception ignored) {
        }
        walk(resolver, tree, root, plan.name, 0, plan);
        return plan;
    }

    private static void walk(ContentResolver resolver, Uri tree, String parent,
                             String prefix, int depth, Plan plan) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE};
        try (Cursor cursor = resolver.query(children, columns, null, null, null)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String rawName = cursor.getString(1);
                String mime = cursor.getString(2);
                // Dotfiles and dot folders are skipped along with all of their contents.
                if (rawName == null || rawName.startsWith(".")) {
                    continue;   // nameless entries and dotfiles
                }
                String path = prefix + "/" + MediaImport.safeName(rawName);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    // Folders more than 16 levels below the pick are skipped without notice, along
                    // with everything in them.
                    if (depth < 16) {
                        walk(resolver, tree, id, path, depth + 1, plan);
                    }
                } else {
                    long size = cursor.isNull(3) ? 0 : cursor.getLong(3);
                    plan.rel.add(path);
                    plan.uris.add(DocumentsContract.buildDocumentUriUsingTree(tree, id));
                    plan.bytes += size;
                    if (rawName.toLowerCase(Locale.ROOT).endsWith(".slangp")) {
                        plan.presets++;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Where a plan ends up under {@code root}: the folder, or the ZIP file. */
    static File target(File root, Plan plan) {
        return new File(root, plan.zip ? plan.name + ".zip" : plan.name);
    }

    /**
     * Copies into a staging folder, then renames the result into place. An
     * empty return means done, "cancel" means cancelled; anything else is
     * what went wrong.
     */
    static String copy(ContentResolver resolver, Plan plan, File root,
                       MediaImport.Progress progress) {
        // The staging folder sits under root and its dot name keeps packs() from listing it;
        // clearing it first drops leftovers from an earlier import that did not finish.
        File staging = new File(root, ".import");
        File canonical = target(root, plan);
        Gta2Activity.deleteTree(staging);
        // 1 << 20 = 1 MiB read buffer, reused for every file.
        byte[] buffer = new byte[1 << 20];
        try {
            long copied = 0;
            long total = plan.bytes;
            for (int i = 0; i < plan.rel.size(); i++) {
                File out = new File(staging, plan.rel.get(i));
                out.getParentFile().mkdirs();
                try (InputStream in = resolver.openInputStream(plan.uris.get(i));
                     OutputStream fos = new FileOutputStream(out)) {
                    if (in == null) {
                        throw new IOException("cannot read " + plan.rel.get(i));
                    }
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        fos.write(buffer, 0, n);
                        copied += n;
                        // Sizes come from the provider and may be missing (counted as 0) or too
                        // low, so the total is never allowed below what has been copied, and the
                        // reported fraction never passes 1.
                        if (!progress.step(copied, Math.max(total, copied), plan.rel.get(i))) {
                            Gta2Activity.deleteTree(staging);
                            return "cancel";
                        }
                    }
                }
            }
        } catch (Exception e) {
            Gta2Activity.deleteTree(staging);
            return "The shaders could not be copied (" + e.getMessage() + "). Is there enough free space?";
        }
        // The old pack goes before the rename, so the name is free; if the rename then fails, no
        // pack is left under that name.
        Gta2Activity.deleteTree(canonical);
        File staged = new File(staging,
                plan.rel.get(0).contains("/") ? plan.name : plan.rel.get(0));
        boolean swapped = staged.renameTo(canonical);
        Gta2Activity.deleteTree(staging);
        return swapped ? "" : "The shaders could not be stored.";
    }

    /** Lists the imported packs, folders and ZIPs, sorted by name. */
    static List<Pack> packs(File root) {
        List<Pack> out = new ArrayList<>();
        File[] children = root.listFiles();
        if (children == null) {
            return out;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;   // the .import staging folder and other hidden entries
            }
            if (child.isDirectory()) {
                out.add(new Pack(child.getName(), false, size(child, 0)));
            } else if (child.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                out.add(new Pack(child.getName(), true, child.length()));
            }
        }
        Collections.sort(out, (a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    private static long size(File dir, int depth) {
        long total = 0;
        File[] children = dir.listFiles();
        if (children == null) {
            return 0;
        }
        for (File child : children) {
            // Uses the same 16-level limit as the walk; deeper folders add nothing.
            total += child.isDirectory()
                    ? (depth < 16 ? size(child, depth + 1) : 0) : child.length();
        }
        return total;
    }

    /**
     * Deletes an imported pack, and for a ZIP also its extracted folder under
     * {@code files/shaders}.
     */
    static void remove(File root, File files, Pack pack) {
        Gta2Activity.deleteTree(new File(root, pack.name));
        if (pack.zip) {
            // A ZIP pack's name includes ".zip"; the extracted folder uses the name without it.
            Gta2Activity.deleteTree(new File(new File(files, "shaders"),
                    pack.name.substring(0, pack.name.length() - 4)));
        }
    }
}

package io.github.lorlero.gta2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The copying music importer: every importable file of a picked folder is copied once into the
 * music directory.
 *
 * <p>Folders are imported recursively and keep their sub-paths below a single import root (named
 * after the selected folder, "Music" if its name cannot be read). Files of other types are skipped
 * and counted.
 */
final class MediaImport {

    /** Suffixes of music files. */
    static final String[] MUSIC = {".mp3", ".flac", ".wav", ".ogg", ".oga"};

    /** Suffixes of playlist files. */
    static final String[] LISTS = {".m3u", ".m3u8"};

    private MediaImport() {}

    static boolean isMusic(String name) {
        return endsWithAny(name, MUSIC);
    }

    static boolean isWanted(String name) {
        return endsWithAny(name, MUSIC) || endsWithAny(name, LISTS);
    }

    private static boolean endsWithAny(String name, String[] suffixes) {
        // Locale.ROOT keeps ".MP3" matching regardless of the device language.
        String n = name.toLowerCase(Locale.ROOT);
        for (String s : suffixes) if (n.endsWith(s)) return true;
        return false;
    }

    /** What would be copied: the single import root, every file with its target path below it,
     *  and the album folders with a song count. */
    static final class Plan {
        String name = "Music";
        final List<Entry> files = new ArrayList<>();
        /** Folder relative to the root -> number of importable songs. Sorted. */
        final TreeMap<String, Integer> albums = new TreeMap<>();
        long bytes;
        /** Files of unsupported types that are not copied. */
        int skipped;
    }

    static final class Entry {
        final String rel;
        final Uri uri;
        final long size;
        Entry(String rel, Uri uri, long size) {
            this.rel = rel;
            this.uri = uri;
            this.size = size;
        }
    }

    /** Walks the SAF tree. Folders deeper than 16 levels are not followed. */
    static Plan scan(ContentResolver resolver, Uri tree) {
        Plan plan = new Plan();
        String docId = DocumentsContract.getTreeDocumentId(tree);
        // Folder name = name of the picked folder.
        Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, docId);
        try (Cursor c = resolver.query(root,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null)
                plan.name = safeName(c.getString(0));
        } catch (Exception ignored) {
            // Cannot do more than name it "Music".
        }
        walk(resolver, tree, docId, "", 0, plan);
        return plan;
    }

    private static void walk(ContentResolver resolver, Uri tree, String docId, String rel, int depth,
            Plan plan) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        String[] cols = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        };
        try (Cursor c = resolver.query(children, cols, null, null, null)) {
            if (c == null) return;
            while (c.moveToNext()) {
                String childId = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);
                // Hidden entries are neither imported nor counted as skipped.
                if (name == null || name.startsWith(".")) continue;
                // Each path part is scrubbed on its own, so "/" in rel is always a separator and a
                // name like "a/b" stays one level as "a_b".
                String childRel = rel.isEmpty() ? safeName(name) : rel + "/" + safeName(name);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    // Only folders up to depth 16 are listed, and anything deeper is dropped
                    // without being counted. A provider error in a subfolder is caught inside that
                    // call, so its siblings are still walked.
                    if (depth < 16) walk(resolver, tree, childId, childRel, depth + 1, plan);
                    continue;
                }
                if (!isWanted(name)) {
                    plan.skipped++;
                    continue;
                }
                // An unknown size counts as 0, so plan.bytes can be below the real total.
                long size = c.isNull(3) ? 0 : c.getLong(3);
                plan.files.add(new Entry(childRel, DocumentsContract.buildDocumentUriUsingTree(tree, childId), size));
                plan.bytes += size;
                // The album key is the parent folder, "" for files directly in the picked folder;
                // playlists are copied but not counted.
                if (isMusic(name)) plan.albums.merge(rel, 1, Integer::sum);
            }
        } catch (Exception ignored) {
            // A provider that throws on one folder: keep what was seen.
        }
    }

    /** The folder name lands on disk, so anything from a file-manager path is scrubbed. */
    static String safeName(String name) {
        String s = name.replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "_").trim();
        // "." and ".." would address the same or the parent directory once used as a path, so they
        // become "_", as does an empty name; "a:b?" becomes "a_b_".
        return s.isEmpty() || s.equals(".") || s.equals("..") ? "_" : s;
    }

    interface Progress {
        /** false stops the copy. */
        boolean step(long copiedBytes, long totalBytes, String currentRel);
    }

    /**
     * Copies the plan into the library. First into <code>.import</code> next to the target, and
     * only when the copy is complete it replaces the previous import of that name with one rename.
     * On cancel or a copy error the temporary folder is removed and the previous import stays.
     *
     * @return error text, "cancel", or "" on success
     */
    static String copy(ContentResolver resolver, Plan plan, File audio, Progress progress) {
        // The temporary folder starts with a dot, so albums() and scan() both skip it while a copy
        // is in progress.
        File tmp = new File(audio, ".import");
        File target = new File(audio, plan.name);
        // Leftovers of an earlier aborted run are cleared first so they cannot mix into this
        // import.
        Gta2Activity.deleteTree(tmp);
        byte[] buf = new byte[1 << 20];
        long done = 0;
        try {
            for (Entry e : plan.files) {
                File f = new File(tmp, e.rel);
                // The mkdirs result is ignored; if it fails, FileOutputStream throws and the error
                // path cleans up.
                f.getParentFile().mkdirs();
                try (InputStream in = resolver.openInputStream(e.uri);
                     OutputStream out = new FileOutputStream(f)) {
                    // ContentResolver may return null instead of throwing; the empty output file
                    // already created goes with tmp.
                    if (in == null) throw new IOException("cannot read " + e.rel);
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        // The total is never below done, so the fraction stays at most 1 when
                        // sizes were unknown or files grew; with plan.bytes 0 and 5 MB read the
                        // total reported is 5 MB.
                        if (!progress.step(done, Math.max(plan.bytes, done), e.rel)) {
                            Gta2Activity.deleteTree(tmp);
                            // Callers compare against the literal "cancel"; "" means success and
                            // any other text is a message.
                            return "cancel";
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Gta2Activity.deleteTree(tmp);
            return "The music could not be copied (" + ex.getMessage() + "). Is there enough free space?";
        }
        // Complete: now, and only now, the old import of that name may go.
        Gta2Activity.deleteTree(target);
        // tmp and target both sit in audio, so this is one rename on the same filesystem, not a
        // second copy.
        if (!tmp.renameTo(target)) {
            Gta2Activity.deleteTree(tmp);
            return "The music could not be stored.";
        }
        return "";
    }

    /** An imported subfolder, and how many songs there are in it. */
    static final class Album {
        final String rel;
        final int songs;
        final long bytes;
        Album(String rel, int songs, long bytes) {
            this.rel = rel;
            this.songs = songs;
            this.bytes = bytes;
        }
    }

    /** The imported subfolders below the library: everything below each import root, sorted by
     *  path, ignoring case. */
    static List<Album> albums(File audio) {
        ArrayList<Album> out = new ArrayList<>();
        File[] roots = audio.listFiles();
        if (roots == null) return out;
        for (File root : roots) {
            // A missing or unreadable library gives an empty list; dot folders such as ".import"
            // are not import roots.
            if (!root.isDirectory() || root.getName().startsWith(".")) continue;
            collect(root, root.getName(), 0, out);
        }
        Collections.sort(out, (a, b) -> a.rel.compareToIgnoreCase(b.rel));
        return out;
    }

    private static void collect(File dir, String rel, int depth, List<Album> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        int songs = 0;
        long bytes = 0;
        for (File f : children) {
            // Only songs directly in the folder count; a folder with no songs of its own is still
            // searched below.
            if (!f.isFile() || !isMusic(f.getName())) continue;
            songs++;
            bytes += f.length();
        }
        if (songs > 0) out.add(new Album(rel, songs, bytes));
        // Same depth limit as scan, so everything imported is also listed.
        if (depth >= 16) return;
        for (File f : children)
            if (f.isDirectory() && !f.getName().startsWith("."))
                collect(f, rel + "/" + f.getName(), depth + 1, out);
    }

    /** Removes the music and playlist files of an album folder, then the folder and the folders
     *  above it up to the library, as long as they are empty. */
    static void remove(File audio, String rel) {
        File f = new File(audio, rel);
        // Only music and playlist files go; anything else stays in the folder.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids)
            if (k.isFile() && isWanted(k.getName())) k.delete();
        // Collapse upward until the first level that is still occupied.
        while (f != null && !f.equals(audio)) {
            String[] left = f.list();
            // A folder that is unreadable or still holds other files stops the upward removal.
            if (left == null || left.length > 0) break;
            if (!f.delete()) break;
            f = f.getParentFile();
        }
    }

    /** Formatted megabyte value, e.g. "482 MB" or "1.2 GB". */
    static String mb(long bytes) {
        // From 1 GiB on one decimal is shown: 1288490188 bytes gives "1.2 GB".
        if (bytes >= 1024L * 1024 * 1024)
            return String.format(Locale.ROOT, "%.1f GB", bytes / 1073741824.0);
        // Whole mebibytes rounded down, at least 1: 505413632 bytes gives "482 MB", 0 gives "1
        // MB".
        return Math.max(1, bytes >> 20) + " MB";
    }
}

/*
 * Keeps two independent save profiles, a normal one and an unlocked one, each with its own
 * save0.sav, plus a completed template that seeds the unlocked profile. An accepted save must be
 * exactly SAVE_BYTES long and contain at least one byte other than 0 and 255. Before a profile's
 * current save is overwritten, preserveCurrent snapshots it into that profile's .save-history
 * folder, where snapshots are named by SHA-256 so identical content is stored once. Every write
 * goes through copy, which writes a synced temporary sibling and then moves it over the target.
 */
package local.dmc3.runtimeprobe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Independent Normal/Completed game profiles with per-profile save history. */
final class GameProfiles {
    static final int SAVE_BYTES = 367208;

    /**
     * One choice offered by saves: id is a stable key, title is display text, and unlocked picks
     * the profile directory that select copies into.
     */
    static final class SaveEntry {
        final String id, title;
        final File file;
        final boolean unlocked;

        SaveEntry(String id, String title, File file, boolean unlocked) {
            this.id = id;
            this.title = title;
            this.file = file;
            this.unlocked = unlocked;
        }
    }

    static File template(File data) {
        return new File(data, "profiles/completed-template.sav");
    }

    static File directory(File data, boolean unlocked) {
        // Unlocked saves live under profiles/unlocked and normal saves under imported/game.
        return new File(data, unlocked ? "profiles/unlocked" : "imported/game");
    }

    static boolean available(File data) {
        File t = template(data);
        return t.isFile() && t.length() == SAVE_BYTES;
    }

    private static boolean usable(File f) {
        return f.isFile() && f.length() == SAVE_BYTES;
    }

    /**
     * Streams the file in 16 KiB blocks and returns the SHA-256 as 64 lowercase hex digits, two
     * per byte with the high nibble first; a missing algorithm surfaces as IOException.
     */
    private static String digest(File f) throws IOException {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(f)) {
                byte[] b = new byte[16 * 1024];
                int n;
                while ((n = in.read(b)) != -1) d.update(b, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte x : d.digest()) {
                sb.append(Character.forDigit((x >> 4) & 15, 16));
                sb.append(Character.forDigit(x & 15, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Snapshots the profile's save0.sav into history and returns the snapshot. Unless force is
     * set, an existing usable snapshot whose name ends with the same hash is returned instead, so
     * repeated calls on unchanged content add nothing.
     */
    static File recordSave(File data, boolean unlocked, boolean force) throws IOException {
        File dir = directory(data, unlocked);
        File current = new File(dir, "save0.sav");
        File history = new File(dir, ".save-history");
        validate(current);
        mkdir(history);
        String hash = digest(current);
        File[] old = history.listFiles();
        if (!force && old != null) {
            for (File f : old)
                if (usable(f) && f.getName().endsWith("-" + hash + ".sav")) return f;
        }
        // Millis plus nanoTime keep names distinct even for forced copies of the same content
        // taken within one millisecond, while the hash suffix is what the duplicate check matches.
        File out =
                new File(
                        history,
                        "save-"
                                + System.currentTimeMillis()
                                + "-"
                                + System.nanoTime()
                                + "-"
                                + hash
                                + ".sav");
        copy(current, out);
        return out;
    }

    /**
     * Skipped when there is no full-size current save, so a missing or truncated file never makes
     * recordSave throw.
     */
    private static void preserveCurrent(File data, boolean unlocked) throws IOException {
        if (usable(new File(directory(data, unlocked), "save0.sav")))
            recordSave(data, unlocked, false);
    }

    /**
     * Order: the template if present, then the latest normal save, then the latest unlocked save,
     * then every history snapshot of both profiles, newest first by modification time.
     */
    static List<SaveEntry> saves(File data) {
        List<SaveEntry> out = new ArrayList<>(), older = new ArrayList<>();
        if (available(data))
            out.add(new SaveEntry("completed", "Completed PC save (original)", template(data), true));
        for (boolean unlocked : new boolean[] {false, true}) {
            File dir = directory(data, unlocked);
            File current = new File(dir, "save0.sav");
            String group = unlocked ? "Completed" : "Normal";
            if (usable(current))
                out.add(
                        new SaveEntry(
                                unlocked ? "unlocked" : "normal",
                                "Latest "
                                        + group.toLowerCase(Locale.US)
                                        + " progress",
                                current,
                                unlocked));
            File[] h = new File(dir, ".save-history").listFiles();
            if (h != null)
                for (File f : h)
                    if (usable(f) && f.getName().endsWith(".sav"))
                        older.add(
                                new SaveEntry(
                                        (unlocked ? "unlocked/" : "normal/") + f.getName(),
                                        group
                                                + " - "
                                                + new SimpleDateFormat(
                                                                "dd MMM yyyy, HH:mm:ss",
                                                                Locale.US)
                                                        .format(new Date(f.lastModified())),
                                        f,
                                        unlocked));
        }
        // Compares b before a, so the sort is descending and newer files come first.
        Collections.sort(older, (a, b) -> Long.compare(b.file.lastModified(), a.file.lastModified()));
        out.addAll(older);
        return out;
    }

    /**
     * Selecting the entry that already is the current save only validates and creates folders.
     * Otherwise the old current is preserved first, so switching does not lose progress, and the
     * newly copied current is recorded as well.
     */
    static void select(File data, SaveEntry e) throws IOException {
        validate(e.file);
        File dir = directory(data, e.unlocked);
        // Creates the profile directory together with its native/rom subfolder.
        mkdir(new File(dir, "native/rom"));
        File current = new File(dir, "save0.sav");
        if (!e.file.equals(current)) {
            preserveCurrent(data, e.unlocked);
            copy(e.file, current);
            recordSave(data, e.unlocked, false);
        }
    }

    static void mkdir(File d) throws IOException {
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException("Cannot prepare save storage.");
    }

    /**
     * Rejects the wrong length first, then reads byte by byte until it finds one that is neither 0
     * nor 255; an all-0x00 or all-0xFF file counts as empty.
     */
    static void validate(File f) throws IOException {
        if (f.length() != SAVE_BYTES)
            throw new IOException(
                    "Choose a DMC3 Special Edition PC save0.sav (367,208 bytes).");
        boolean meaningful = false;
        try (InputStream in = new FileInputStream(f)) {
            for (int b; (b = in.read()) != -1 && !meaningful; )
                meaningful = b != 0 && b != 255;
        }
        if (!meaningful) throw new IOException("The selected save is empty or invalid.");
    }

    /**
     * Tries an atomic replacing move and falls back to a plain replacing move where the file
     * system cannot do it atomically.
     */
    private static void replace(File from, File to) throws IOException {
        try {
            Files.move(
                    from.toPath(),
                    to.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The destination never holds a partial file: data goes to name.tmp, is synced to disk, then
     * moved over the target. The final delete only has an effect when the move failed.
     */
    private static void copy(File from, File to) throws IOException {
        mkdir(to.getParentFile());
        File tmp = new File(to.getParentFile(), to.getName() + ".tmp");
        try (InputStream in = new FileInputStream(from);
                FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] b = new byte[64 * 1024];
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
            out.getFD().sync();
        } catch (IOException ex) {
            tmp.delete();
            throw ex;
        }
        try {
            replace(tmp, to);
        } finally {
            tmp.delete();
        }
    }

    /**
     * Reads at most SAVE_BYTES bytes from raw and fails as soon as the running total exceeds that.
     * After validation, the old unlocked save goes to history and to backups/unlocked-previous.sav
     * and the old template to backups/template-previous.sav; then the new template replaces both
     * the template and the unlocked current.
     */
    static void importCompleted(File data, InputStream raw) throws IOException {
        File template = template(data);
        mkdir(template.getParentFile());
        File tmp = new File(template.getParentFile(), "completed-import.tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                int total = 0, n;
                while ((n = raw.read(buf)) != -1) {
                    total += n;
                    if (total > SAVE_BYTES) throw new IOException("The selected save is too large.");
                    out.write(buf, 0, n);
                }
                out.getFD().sync();
            }
            validate(tmp);
            File unlockedCurrent = new File(directory(data, true), "save0.sav");
            File backups = new File(data, "profiles/backups");
            preserveCurrent(data, true);
            if (unlockedCurrent.isFile())
                copy(unlockedCurrent, new File(backups, "unlocked-previous.sav"));
            if (template.isFile()) copy(template, new File(backups, "template-previous.sav"));
            replace(tmp, template);
            copy(template, unlockedCurrent);
        } finally {
            tmp.delete();
        }
    }

    /**
     * Ensures a profile directory exists and returns it. The unlocked profile needs a valid
     * template and is seeded from it only when it has no save0.sav yet, so existing progress is
     * kept; the current save is then snapshotted.
     */
    static File prepare(File data, boolean unlocked) throws IOException {
        File dir = directory(data, unlocked);
        mkdir(new File(dir, "native/rom"));
        if (unlocked) {
            File template = template(data), current = new File(dir, "save0.sav");
            if (!available(data))
                throw new IOException("Import a completed PC save to use Unlock All.");
            validate(template);
            if (!current.isFile()) copy(template, current);
        }
        preserveCurrent(data, unlocked);
        return dir;
    }
}

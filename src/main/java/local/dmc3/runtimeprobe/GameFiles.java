/*
 * Finds and checks game data inside a user-chosen storage-access folder tree, and checks an
 * imported executable. find resolves a relative path one segment at a time, and each directory's
 * child list is fetched from the provider at most once per instance and cached in directories.
 * openReadOnly and validateDataFolder both build on find. validateArchive checks the archive
 * header, and sha256 with validateExe compares the executable against a fixed digest. The cache is
 * never cleared, so changes made to the folder after a directory is first listed go unseen by that
 * instance.
 */
package local.dmc3.runtimeprobe;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class GameFiles {
    static final String PREFS = "launcher";
    /**
     * Compared to sha256's lowercase hex output with exact string equality, so it must stay
     * lowercase.
     */
    static final String EXE_SHA256 =
        "49f80df5cce75d2a2b942f25c8ebe6ac6aceac87e7869c8e35073a96397cf8f4";
    static final String EXE_SELECTED = "explicitExeSelectionV1";
    private final ContentResolver resolver;
    private final Uri tree;
    /**
     * Keyed by a directory's document URI string, each inner map goes from a lowercased display
     * name to its child. When two children differ only in case, the later cursor row replaces the
     * earlier one.
     */
    private final Map<String, Map<String, Document>> directories = new HashMap<>();

    /**
     * directory is true only when the provider reports the directory MIME type.
     */
    static final class Document {
        final Uri uri;
        final boolean directory;
        Document(Uri u, boolean d) { uri = u; directory = d; }
    }

    GameFiles(Context context, Uri tree) { this.resolver = context.getContentResolver(); this.tree = tree; }

    /**
     * Returns null when no tree is set, when a segment is absent, or when a path runs through a
     * file. An empty relativePath splits to one empty segment and throws.
     */
    Document find(String relativePath) throws IOException {
        if (tree == null) return null;
        Uri current = DocumentsContract.buildDocumentUriUsingTree(tree,
            DocumentsContract.getTreeDocumentId(tree));
        Document doc = new Document(current, true);
        // Lookup is case-insensitive: each path segment is matched against lowercased display
        // names. Empty, "." or ".." segments throw rather than return null, so a leading, trailing
        // or doubled slash is an error. The -1 limit keeps a trailing empty segment.
        for (String part : relativePath.replace('\\', '/').split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IOException("Invalid game data path.");
            }
            // Reached when an earlier segment named a file: "GDATA.AFS/x" yields null, not an
            // error.
            if (!doc.directory) return null;
            Map<String, Document> children = directories.get(current.toString());
            if (children == null) {
                children = new HashMap<>();
                Uri query = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                    DocumentsContract.getDocumentId(current));
                String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE};
                // A null cursor means the provider could not answer. A SecurityException usually
                // means the persisted grant is gone.
                try (Cursor c = resolver.query(query, cols, null, null, null)) {
                    if (c == null) throw new IOException("Cannot read the game data folder.");
                    while (c.moveToNext()) {
                        Uri child = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
                        children.put(c.getString(1).toLowerCase(Locale.ROOT),
                            new Document(child, DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))));
                    }
                } catch (SecurityException e) {
                    throw new IOException("Folder access expired. Select the game folder again.", e);
                }
                // Stored only after the whole listing succeeds, so a failed query leaves no
                // partial entry.
                directories.put(current.toString(), children);
            }
            doc = children.get(part.toLowerCase(Locale.ROOT));
            if (doc == null) return null;
            current = doc.uri;
        }
        return doc;
    }

    /**
     * Returns a raw descriptor that the caller now owns and must close, or -1 when the path is
     * missing, is a directory, or cannot be opened.
     */
    int openReadOnly(String relativePath) throws IOException {
        Document doc = find(relativePath);
        if (doc == null || doc.directory) return -1;
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(doc.uri, "r")) {
            if (pfd == null) return -1;
            // The descriptor must be seekable; non-local providers hand out pipes.
            try {
                // Seeking 0 from the current offset moves nothing but fails on a pipe.
                Os.lseek(pfd.getFileDescriptor(), 0, OsConstants.SEEK_CUR);
            } catch (ErrnoException e) {
                throw new IOException("Choose the game folder from device storage.", e);
            }
            // detachFd hands over the descriptor so the try-with-resources close does not close
            // it.
            return pfd.detachFd();
        } catch (SecurityException e) { throw new IOException("Game folder access is unavailable.", e); }
    }

    /**
     * The checks run in order, and the first failure picks the message. The archive header is read
     * before the texture and audio files are checked.
     */
    void validateDataFolder() throws IOException {
        Document afs = find("GDATA.AFS");
        Document rom = find("native/rom");
        if (afs == null || afs.directory || rom == null || !rom.directory) {
            throw new IOException("Choose the game folder containing GDATA.AFS and native/rom.");
        }
        try (InputStream in = resolver.openInputStream(afs.uri)) { validateArchive(in); }
        Document texture = find("native/rom/i001_90.tm2");
        if (texture == null || texture.directory) {
            throw new IOException("Incomplete game data: native/rom/i001_90.tm2 is missing.");
        }
        Document firstOgg = find("native/sound/Battle_00.ogg");
        if (firstOgg == null || firstOgg.directory) {
            throw new IOException("Incomplete audio: native/sound/Battle_00.ogg is missing. Choose the complete game folder.");
        }
    }

    /**
     * The header is the bytes 'A','F','S',0 followed by a little-endian 32-bit entry count, e.g.
     * bytes 05 01 00 00 give 261. The count must lie in 1..100000.
     */
    static void validateArchive(InputStream in) throws IOException {
        if (in == null) throw new IOException("Cannot read GDATA.AFS.");
        byte[] h = new byte[8]; int n = 0;
        // read may return fewer bytes than asked, so this loops. At end of stream n stays below 8
        // and the header is rejected.
        for (int r; n < 8 && (r = in.read(h, n, 8 - n)) >= 0; n += r);
        long files = ((h[4] & 255L)) | ((h[5] & 255L) << 8) |
            ((h[6] & 255L) << 16) | ((h[7] & 255L) << 24);
        if (n != 8 || h[0] != 'A' || h[1] != 'F' || h[2] != 'S' || h[3] != 0 || files == 0 || files > 100_000) {
            throw new IOException("GDATA.AFS is invalid or damaged.");
        }
    }

    /**
     * Only builds the path in app-private storage; nothing is created or checked.
     */
    static File executable(Context c) { return new File(c.getFilesDir(), "imported/dmc3se.exe"); }

    /**
     * Throws once the running total passes maxBytes, so at most about one buffer beyond the limit
     * is read. b & 255 avoids sign extension: byte -1 becomes 255, then "ff". The result is 64 hex
     * characters.
     */
    static String sha256(InputStream in, long maxBytes) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536]; long total = 0; int n;
        while ((n = in.read(buf)) != -1) {
            total += n;
            if (total > maxBytes) throw new IOException("The executable size is invalid.");
            d.update(buf, 0, n);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : d.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    static void validateExe(File exe) throws Exception {
        try (InputStream in = new FileInputStream(exe)) {
            // The size cap is 16 MiB, i.e. 16,777,216 bytes.
            if (!EXE_SHA256.equals(sha256(in, 16L * 1024 * 1024))) {
                throw new IOException("Unsupported EXE. Choose the matching DMC3 Special Edition dmc3se.exe.");
            }
        }
    }

    /**
     * Falls back to a fixed name when the query gives no row or no cursor, or throws a
     * RuntimeException such as SecurityException.
     */
    static String displayName(Context c, Uri uri) {
        try (Cursor cursor = c.getContentResolver().query(uri,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (RuntimeException ignored) {}
        return "dmc3se.exe";
    }
}

package local.dmc3.runtimeprobe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the system's document provider behind the folder and file pickers: serves local
 * files, each under its absolute path as document id. Runs register it under an authority with
 * Robolectric.buildContentProvider and hand the launcher tree(...) or document(...) as the
 * picker's result.
 */
public final class LocalDocumentsProvider extends ContentProvider {
    public static Uri tree(String authority, File folder) {
        return DocumentsContract.buildTreeDocumentUri(authority, folder.getAbsolutePath());
    }

    public static Uri document(String authority, File file) {
        return DocumentsContract.buildDocumentUri(authority, file.getAbsolutePath());
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Unlike a platform DocumentsProvider, nothing here checks that a document under a tree
        // URI lies inside the tree's folder: any absolute path given as the id is served.
        File target = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                        Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE});
        boolean children = "children".equals(uri.getLastPathSegment());
        File[] files = children ? target.listFiles() : target.exists() ? new File[] {target} : null;
        if (files == null) return children ? null : cursor;
        for (File file : files) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                String column = cursor.getColumnName(i);
                row[i] = column.equals(Document.COLUMN_DOCUMENT_ID) ? file.getAbsolutePath()
                        : column.equals(Document.COLUMN_DISPLAY_NAME) ? file.getName()
                        : column.equals(Document.COLUMN_MIME_TYPE) ? type(file)
                        : column.equals(Document.COLUMN_SIZE) ? file.length() : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) {
        return type(new File(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    private static String type(File file) {
        // Every file is reported as application/octet-stream whatever its extension, where the
        // system's storage provider guesses the type from the file name.
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only documents.");
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Read-only documents.");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Read-only documents.");
    }
}

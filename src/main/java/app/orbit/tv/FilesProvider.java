/*
 * Exposes files from the downloads folder read-only to other apps through content URIs whose
 * single path segment is the file name. The folder is resolved the same way as Downloads.dir().
 * Lookups reject names that could leave it. Type and metadata queries derive from the name and
 * size. Insert, delete and update change nothing.
 */
package app.orbit.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves downloaded files to other apps through a content:// URI. */
public class FilesProvider extends ContentProvider {
    static final String AUTHORITY = "com.zaplio.player.files";

    /** A content:// URI for a downloaded file (segment = its file name). */
    static Uri uriFor(File f) {
        // Uri.encode escapes "/", so the whole name is one segment. getLastPathSegment() decodes
        // it again.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(f.getName()));
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only a direct child of the folder may be opened. For example, "../downloads-index.json"
        // is refused with FileNotFoundException.
        if (name == null || name.contains("/") || name.contains("..")) throw new FileNotFoundException();
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) dir = new File(getContext().getFilesDir(), "downloads");
        File f = new File(dir, name);
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }

    static String mime(String name) {
        // Matching ignores case, so "A.MKV" gives "video/x-matroska". Any other or missing
        // extension defaults to "video/mp4".
        String n = name.toLowerCase();
        if (n.endsWith(".mkv")) return "video/x-matroska";
        if (n.endsWith(".ts"))  return "video/mp2t";
        if (n.endsWith(".avi")) return "video/x-msvideo";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".mov")) return "video/quicktime";
        return "video/mp4";
    }

    @Override public String getType(Uri uri) { return mime(String.valueOf(uri.getLastPathSegment())); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and files always open read-only.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // Projection and selection are ignored. A missing file yields null instead of an
            // exception.
            File f = fileFor(uri);
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) { return null; }
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}

/*
 * Serves poster PNG files from a "poster-share" folder under the app cache to other apps through
 * content URIs, and allows reading only. Both query and openFile pass the URI through resolveFile,
 * which checks the authority and a ".png" name and keeps the file inside that folder. query
 * reports the name and size, and openFile hands back a read-only descriptor. Nothing here writes
 * the files; they must already exist in the folder.
 */
package top.melvania.jingzhao;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class PosterShareProvider extends ContentProvider {
    static final String AUTHORITY = "top.melvania.jingzhao.poster";
    static final String CACHE_DIRECTORY = "poster-share";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for any URI, because resolveFile lets only ".png" names
        // through.
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // These two columns are the ones a receiving app reads to show a file name and size.
        final MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            final File file = resolveFile(uri);
            cursor.addRow(new Object[]{file.getName(), file.length()});
        } catch (FileNotFoundException ignored) {
            // 返回空 Cursor，让调用方按文件不存在处理。
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r", such as "rw" or "w", is refused before any file is
        // touched.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Poster files are read-only");
        }
        final File file = resolveFile(uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports zero rows changed, so a delete or update request has no effect on the cached
        // posters.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private File resolveFile(Uri uri) throws FileNotFoundException {
        final Context context = getContext();
        // A null context means the provider is not attached yet. A URI for another authority
        // cannot name a poster.
        if (context == null || !AUTHORITY.equals(uri.getAuthority())) {
            throw new FileNotFoundException("Invalid poster URI");
        }

        // getLastPathSegment returns the decoded segment, so an encoded "..%2F..%2Fx.png" arrives
        // here as "../../x.png" and is caught by the canonical check below.
        final String displayName = uri.getLastPathSegment();
        if (displayName == null || displayName.isEmpty()
            || !displayName.toLowerCase().endsWith(".png")) {
            throw new FileNotFoundException("Invalid poster file");
        }

        final File root = new File(context.getCacheDir(), CACHE_DIRECTORY);
        final File file = new File(root, displayName);
        try {
            // The separator is appended so that a sibling folder such as "poster-share-old" does
            // not pass the prefix test. Canonical paths resolve "..", so a name that leaves the
            // folder fails here.
            final String rootPath = root.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(rootPath) || !file.isFile()) {
                throw new FileNotFoundException("Poster file not found");
            }
        } catch (IOException error) {
            throw new FileNotFoundException("Invalid poster path");
        }
        return file;
    }
}

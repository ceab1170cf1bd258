/*
 * Content provider that serves the cache folder by file name: getFile turns a URI's last path
 * segment into a file in getCacheDir, openFile opens that file read-only, and query reports its
 * name and size. insert, update and delete change nothing.
 */
package com.talnemex.logcat.app;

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

/**
 * Serves files of the app's cache folder read-only: content://&lt;authority&gt;/&lt;file name&gt;.
 * LogSender attaches the log zip this way.
 */
public class CachedFileProvider extends ContentProvider {
    private static final String AUTHORITY_SUFFIX = ".logcat.cachedfile";

    /**
     * The package name plus the suffix; URIs built with this authority reach only a provider
     * declared with the same authority.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + AUTHORITY_SUFFIX;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; true reports a successful start.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode is let through; any other mode than "r", such as "w" or "rw", is refused.
        if (mode != null && !mode.equals("r")) {
            throw new FileNotFoundException("read-only: " + uri);
        }
        File file = getFile(uri);
        // Directories fail here just as missing files do.
        if (!file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The name and size of the file, which the app that receives it asks for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFile(uri);
        if (projection == null) {
            // A null projection means all columns, here the name and the size.
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }
        // One row for the one file; asked-for columns other than name and size stay null, and a
        // missing file has a size of 0.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // For example, a path ending in "/logs.zip" gives application/zip; any other path, or
        // none, gives the generic binary type.
        return uri.getPath() != null && uri.getPath().endsWith(".zip") ? "application/zip" : "application/octet-stream";
    }

    /** Read-only: nothing is inserted. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /** Read-only: nothing is deleted. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /** Read-only: nothing is updated. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private File getFile(Uri uri) {
        // Only the last segment counts, so ".../a/b.zip" names b.zip in the cache folder.
        return new File(getContext().getCacheDir(), uri.getLastPathSegment());
    }
}

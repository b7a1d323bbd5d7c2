package com.dratavio.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.dratavio.plus.look.ShareNames;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ShareFilesProvider extends ContentProvider {
    /**
     * The token must be exactly 36 characters, each a lowercase hex digit or a hyphen. That rules
     * out slashes and dots, so the result always names a file directly inside
     * dratavio-share-exports. A null or mismatching token throws FileNotFoundException.
     */
    public static File file(Context context, String token) throws FileNotFoundException {
        if (token == null || !token.matches("[a-f0-9-]{36}"))
            throw new FileNotFoundException("Unknown share");
        return new File(new File(context.getCacheDir(), "dratavio-share-exports"), token + ".Dratavio");
    }

    /**
     * The second segment is always the fixed name My_drive.dratavio, and resolve passes it to
     * ShareNames.valid on lookup.
     */
    public static Uri uri(Context context, String token) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".share.files").appendPath(token)
                .appendPath("My_drive.dratavio").build();
    }

    /**
     * Demands exactly two segments. Only the first segment, the token, chooses the file; the
     * second is just checked. A token that is well formed but has no file behind it, for example
     * once the cache is cleared, gives "Expired share".
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !ShareNames.valid(segments.get(1)))
            throw new FileNotFoundException("Unknown share");
        File file = file(getContext(), segments.get(0));
        if (!file.isFile())
            throw new FileNotFoundException("Expired share");
        return file;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.dratavio.drive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted, so "rw", "w" and "rwt" all throw before any file is
        // opened.
        if (!"r".equals(mode))
            throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args,
            String order) {
        try {
            File file = resolve(uri);
            // A null projection falls back to the display name and the size, the two columns
            // callers usually ask for.
            if (columns == null)
                columns = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? ShareNames.display(file)
                        : columns[i].equals(OpenableColumns.SIZE) ? file.length() : null;
            cursor.addRow(row);
            return cursor;
        } catch (IOException error) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // No set-up is needed, because each request works out its file from the URI alone.
        return true;
    }
}

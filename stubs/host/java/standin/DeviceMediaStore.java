/*
 * Stands in for the device's media provider (authority media), which Robolectric doesn't have:
 * the pictures of the phone, each a file on the SD card with its row (_id, _data, _display_name,
 * mime_type, is_pending). It answers what the app and Android ask of it: the scan of a file
 * (call scan_file, as Android makes of a file:// EXTRA_OUTPUT handed to the camera, which then
 * writes the photo through the content URI), a new picture (insert under Pictures/, as
 * MediaStore.Images.Media.insertImage does, then its bytes through openFile and update), query,
 * update and delete. The host installs it.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceMediaStore extends ContentProvider {

    private static final String[] COLUMNS = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING };

    /** The rows by id, each its columns' values. */
    private final Map<Long, ContentValues> rows = new LinkedHashMap<Long, ContentValues>();

    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method) || arg == null) {
            return null;
        }
        Long id = idOf(arg);
        if (id == null) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(arg).getName());
            row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            id = add(arg, row);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
        return out;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The URI, relative path and MIME type are ignored here: each file goes under Pictures as
        // display name plus .jpg, where MediaStore honours them.
        File file = new File(dir, (name == null ? "image" : name) + ".jpg");
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, name + " (" + n + ").jpg");
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, add(file.getPath(), row));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Selection, its arguments and sortOrder are ignored in this stub, which returns every row
        // (or the one the URI's id names) in insertion order; MediaStore applies them.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (!isItem(uri) || ContentUris.parseId(uri) == row.getKey()) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = MediaStore.MediaColumns._ID.equals(columns[i]) ? row.getKey() : row.getValue().get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = isItem(uri) ? rows.get(ContentUris.parseId(uri)) : null;
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = isItem(uri) ? rows.remove(ContentUris.parseId(uri)) : null;
        if (row == null) {
            return 0;
        }
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = isItem(uri) ? rows.get(ContentUris.parseId(uri)) : null;
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row;
        synchronized (this) {
            row = isItem(uri) ? rows.get(ContentUris.parseId(uri)) : null;
        }
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    private long add(String path, ContentValues row) {
        row.put(MediaStore.MediaColumns.DATA, path);
        rows.put(++lastId, row);
        return lastId;
    }

    private Long idOf(String path) {
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (path.equals(row.getValue().getAsString(MediaStore.MediaColumns.DATA))) {
                return row.getKey();
            }
        }
        return null;
    }

    private static boolean isItem(Uri uri) {
        try {
            ContentUris.parseId(uri);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}

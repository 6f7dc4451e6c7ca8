// Stand-in for Android's media provider, the system's content provider for the authority "media",
// which Robolectric does not have. The example and tests register it as the system would. It keeps
// image rows in SQLite: an insert stores the row as an image and notifies its URI; a query runs on
// the rows of the URI's volume with the caller's selection, arguments, sort order and limit.
package com.fendetra.screenshot.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT,"
                + " _data TEXT, bucket_display_name TEXT, _size INTEGER, width INTEGER, height INTEGER,"
                + " mime_type TEXT, date_added INTEGER, datetaken INTEGER, media_type INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume_name", uri.getPathSegments().get(0));
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        if (!row.containsKey(MediaStore.Images.Media.DATE_ADDED)) {
            row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        Uri rowUri = ContentUris.withAppendedId(uri, mDatabase.insert("files", null, row));
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        Bundle args = queryArgs != null ? queryArgs : Bundle.EMPTY;
        return queryRows(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), args.getString("android:query-arg-sql-limit"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryRows(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    private Cursor queryRows(Uri uri, String[] projection, String selection, String[] selectionArgs,
                             String sortOrder, String limit) {
        int argCount = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[argCount + 1];
        args[0] = uri.getPathSegments().get(0);
        if (argCount > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, argCount);
        }
        String where = "volume_name=?" + (selection == null ? "" : " AND (" + selection + ")");
        return mDatabase.query(false, "files", projection, where, args, null, null, sortOrder, limit);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI in this stub, unlike Android's media provider, which answers
        // with a MIME type for media URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes no rows and always returns 0 in this stub, unlike Android's media provider,
        // which deletes matching rows and returns their count.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no rows and always returns 0 here, unlike Android's media provider, which
        // updates matching rows.
        return 0;
    }
}

/*
 * Stands in for MediaStore by remembering every inserted row. Insert records the row's DATA path
 * and its values, then answers with the given URI plus the new row count. Query looks up its first
 * selection argument among those paths and returns a one-column _ID cursor, which is empty when
 * the path is unknown. Delete, update and getType do nothing.
 */
package com.cyrotro.picplaypost.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** Test MediaStore: keeps the inserted rows and finds them again by their file path. */
public class MediaStoreFake extends ContentProvider {

    public final List<String> paths = new ArrayList<>();
    public final List<ContentValues> inserted = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        inserted.add(values);
        // The id is the list size after adding, so the first insert ends in /1, the second in /2,
        // and so on.
        return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
        // lastIndexOf makes a repeated path resolve to its newest row. An unknown path gives -1 +
        // 1 = 0, which adds no row.
        int id = paths.lastIndexOf(args[0]) + 1;
        if (id > 0) {
            cursor.addRow(new Object[]{id});
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtils {
	public static String getPathFromUri(Context context, Uri contentUri) throws FailedToGetPathException {
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			// A null cursor, such as from a scheme with no provider, falls back to the URI's own
			// path.
			Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// An empty result, such as a deleted item, has no path; the cursor is never closed.
				if (!cursor.moveToFirst())
					throw(new FailedToGetPathException("No row for " + contentUri.toString(), null));
				return cursor.getString(column_index);
			}
			else {
				return contentUri.getPath();
			}
		}
		catch (IllegalArgumentException illArgExc) {
			// A missing data column is also turned into this checked exception; other failures
			// pass through unchanged.
			throw(new FailedToGetPathException("Could not get path for " + contentUri.toString(), illArgExc));
		}
	}

	@SuppressWarnings("serial")
	public static class FailedToGetPathException extends Exception {
		public FailedToGetPathException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}
}

/*
 * Turns a picked image Uri into a filesystem path. A file Uri answers at once. A document Uri is
 * first rewritten to a MediaStore images row, and any other Uri is queried as it is. The cursor is
 * always closed, whether a row is found or not.
 */
package com.seltatro.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public final class UriUtils {
    private UriUtils() {
    }

    /**
     * The file path behind a picked image: a file Uri's own path, or the data column of the media
     * row that a content or document Uri names. Null when none is known.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            // A document id is a prefix, a colon and a number. The text after the first colon
            // becomes the row id, so "image:42" gives row 42. An id with no colon is parsed whole,
            // and a non-numeric remainder throws NumberFormatException.
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Long.parseLong(id.substring(id.indexOf(':') + 1)));
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null instead of throwing, and only the first row's value is
            // read.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}

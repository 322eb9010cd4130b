// Stand-in for the phone's shared storage (the SD card) and its media scanner under the app:
// Robolectric starts with the storage removed and no media provider; the system line
// `storage mounted|removed` puts the card in (with the scanner, which gives each file it is asked
// to scan a content Uri, as the system does for a camera's file output) or takes it out.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public final class Storage {
    public static final List<String> scanned = new CopyOnWriteArrayList<>();

    private Storage() {
    }

    public static void set(String state) {
        ShadowEnvironment.setExternalStorageState(state);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        }
        System.out.println("storage: " + state);
    }

    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"scan_file".equals(method)) {
                return null;
            }
            scanned.add(arg);
            System.out.println("storage: scanned " + arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + scanned.size()));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

package com.teltario.playto.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Stands in for the system's media store (its provider, authority "media"), which the host lacks:
 * a few local files, served as the video, audio and images collections
 * (content://media/external/video/media...) and as single rows by id, with the columns the app
 * reads. Install it with MediaStoreHost.install().
 */
public class MediaStoreHost extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Video.Media.DURATION,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST};
    private static final Object[][] ROWS = {
            {1, "clip.mp4", "/sdcard/Movies/clip.mp4", "video/mp4", 125500, "Holidays", "Family"},
            {2, "song.mp3", "/sdcard/Music/song.mp3", "audio/mpeg", 200000, "Songs", "Band"},
            {3, "photo.jpg", "/sdcard/Pictures/photo.jpg", "image/jpeg", null, null, null},
            {4, "trailer.mp4", "/sdcard/Movies/trailer.mp4", "video/mp4", 90000, "Trailers", "Studio"}};

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** All columns of the collection's rows (external/kind/media), or of the one row with the given id. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored, so every column comes back unfiltered
        // and unsorted; the media store honors all three.
        List<String> path = uri.getPathSegments();
        String mimePrefix = path.get(1).replace("images", "image") + "/";
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : ROWS)
            if (((String) row[3]).startsWith(mimePrefix) && (path.size() < 4 || row[0].toString().equals(path.get(3))))
                cursor.addRow(row);
        return cursor;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

package com.valririx.remuda;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Stand-in for the device's media store (the "media" authority): it holds a list of audio tracks
 * and answers audio queries from it (the projected columns of _id, title and is_music, a
 * "column=value" selection, ordered by a column). Every track it holds is also known to the
 * player (ShadowMediaPlayer media info for its content URI), so it prepares and plays.
 */
public class MediaStoreStandIn extends ContentProvider {
    static final String TAG = "mediastorestandin";

    private final ArrayList<Object[]> mTracks = new ArrayList<>();

    /** Adds a track of the given length; returns its id. */
    long add(String title, boolean music, int millis) {
        long id = mTracks.size() + 1;
        mTracks.add(new Object[]{id, title, music ? 1 : 0});
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), uri),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        return id;
    }

    private static int column(String name) {
        return name.trim().equals("_id") ? 0 : name.trim().equals("title") ? 1 : 2;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ArrayList<Object[]> rows = new ArrayList<>();
        String[] cond = selection == null ? null : selection.split("=");
        for (Object[] t : mTracks)
            if (cond == null || String.valueOf(t[column(cond[0])]).equals(cond[1].trim()))
                rows.add(t);
        if (sortOrder != null)
            rows.sort(Comparator.comparing(t -> String.valueOf(t[column(sortOrder)])));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] t : rows) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = t[column(projection[i])];
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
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

/*
 * Lets the user pick a video, saves its file path for the wallpaper and asks it to reload. Control
 * runs from onCreate to the picker result, then through a CursorLoader on the returned URI to
 * onLoadComplete. That callback writes the DATA column to the preference LiveWallpaper.playVideo
 * reads, broadcasts LiveWallpaper.UPDATE and finishes.
 */
package com.android.rockchip.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

public class MovieSelector extends Activity implements
        Loader.OnLoadCompleteListener<Cursor> {
    private static final String TAG = "MovieSelector";
    private static final boolean DEBUG = false;
    private Context mContext = null;

    private void LOG(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        mContext = this;
        // The explicit class sends the request straight to that gallery activity instead of
        // offering a chooser.
        intent.setClassName("com.android.gallery3d",
                "com.android.gallery3d.app.Gallery");
        startActivityForResult(intent, 0);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns no data or no URI, so the activity finishes without storing
        // anything or broadcasting.
        if (data == null) {
            finish();
        } else {
            LOG("-----------------" + data.getData());
            Uri uri = data.getData();
            if (uri != null) {
                CursorLoader cursorLoader = new CursorLoader(this, uri, null,
                        null, null, null);
                // Loads the picked item asynchronously; the result arrives in onLoadComplete.
                cursorLoader.registerListener(0, this);
                cursorLoader.startLoading();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        LOG("onLoadComplete cursor =" + cursor);
        if (cursor != null) {
            int index = cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            String path = null;
            // path stays null when the cursor has no rows, and then the stored path is kept.
            if (cursor.moveToFirst()) {
                path = cursor.getString(index);
            }
            LOG("onLoadComplete path =" + path);
            SharedPreferences settings = getSharedPreferences(
                    LiveWallpaper.SHARED_PREFERENCE_SELECTED_FILE, MODE_PRIVATE);
            if (path != null) {
                settings.edit()
                        .putString(LiveWallpaper.SHARED_PREFERENCE_SELECTED_FILE_KEY,
                                path).commit();
            }
        }
        // The loader closes the cursor on reset and no longer calls back.
        loader.unregisterListener(this);
        loader.reset();
        // Sent even when the cursor is null or empty, so the wallpaper reloads with whatever path
        // is already stored.
        Intent intent = new Intent(LiveWallpaper.UPDATE);
        mContext.sendBroadcast(intent);
        finish();
    }
}

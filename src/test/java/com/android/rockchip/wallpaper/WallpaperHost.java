package com.android.rockchip.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.app.Application;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Runs the wallpaper as the system would, with Robolectric's media player and media provider. */
abstract class WallpaperHost {
    static final String BUNDLED = "android.resource://com.android.rockchip.wallpaper/2130968576";

    final Application context = RuntimeEnvironment.getApplication();
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void watchPlayers() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        playable(BUNDLED);
    }

    /** Lets the player open the source. */
    static void playable(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** A file that exists and that the player knows, as "file://" + its path. */
    static String playableFile(File file) throws Exception {
        file.getParentFile().mkdirs();
        file.createNewFile();
        playable("file://" + file.getPath());
        return file.getPath();
    }

    /** Inserts a video into the media provider and returns its row's URI. */
    Uri insertVideo(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    String dataPath(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        }
    }

    void store(String path) {
        context.getSharedPreferences(LiveWallpaper.SHARED_PREFERENCE_SELECTED_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(LiveWallpaper.SHARED_PREFERENCE_SELECTED_FILE_KEY, path).commit();
    }

    /** Starts the service and its engine up to a created surface, not yet shown. */
    LiveWallpaper.MovieEngine createWallpaper() {
        return createEngine(Robolectric.setupService(LiveWallpaper.class));
    }

    /** Has the service make one more engine, up to a created surface, not yet shown. */
    LiveWallpaper.MovieEngine createEngine(LiveWallpaper service) {
        LiveWallpaper.MovieEngine engine = (LiveWallpaper.MovieEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        return engine;
    }

    /** Starts the wallpaper as the system does: service, engine, surface, then shown. */
    LiveWallpaper.MovieEngine showWallpaper() {
        LiveWallpaper.MovieEngine engine = createWallpaper();
        engine.onVisibilityChanged(true);
        idle();
        return engine;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    void assertPlaying(String source) {
        assertEquals(DataSource.toDataSource(source), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }
}

package com.android.rockchip.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
    static final String BUNDLED = "android.resource://com.android.rockchip.wallpaper/2130968576";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void watchPlayers() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BUNDLED),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** A file that exists and that the player knows, as "file://" + its path. */
    private String playableFile(File file) throws Exception {
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + file.getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        return file.getPath();
    }

    private void store(String path) {
        context.getSharedPreferences(LiveWallpaper.SHARED_PREFERENCE_SELECTED_FILE, 0).edit()
                .putString(LiveWallpaper.SHARED_PREFERENCE_SELECTED_FILE_KEY, path).commit();
    }

    /** Starts the wallpaper as the system does: service, engine, surface, then shown. */
    private LiveWallpaper.MovieEngine showWallpaper() {
        LiveWallpaper service = Robolectric.setupService(LiveWallpaper.class);
        LiveWallpaper.MovieEngine engine = (LiveWallpaper.MovieEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        idle();
        return engine;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private void assertPlaying(String source) {
        assertEquals(DataSource.toDataSource(source), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }

    @Test
    public void playsStoredPath() throws Exception {
        String path = playableFile(new File(context.getFilesDir(), "stored.mp4"));
        store(path);
        showWallpaper();
        assertPlaying("file://" + path);
    }

    @Test
    public void playsFirstMediaStoreVideo() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "first.mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
        Uri uri = context.getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        }
        playableFile(new File(path));
        showWallpaper();
        assertPlaying("file://" + path);
    }

    @Test
    public void playsBundledMovieWithoutStoredPathOrMediaStoreVideo() {
        showWallpaper();
        assertPlaying(BUNDLED);
    }
}

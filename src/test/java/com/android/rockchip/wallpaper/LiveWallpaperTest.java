/*
 * Tests LiveWallpaper's MovieEngine as the system would drive it, using the WallpaperHost helpers.
 * Those helpers record every MediaPlayer the code creates, so player() is the newest one and a
 * change in players.size() shows the engine built a new player. Each source is registered with
 * Robolectric's media player shadow before the engine opens it. Work the engine posts only runs
 * when a test idles the main looper. The tests cover the order of video sources, path checks,
 * bookmarks kept per source, looping, broadcast reloads, error retries and receiver teardown.
 */
package com.android.rockchip.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest extends WallpaperHost {
    /**
     * Bookmarks are keyed by the bare stored path for a file (see the assertion on the hidden
     * position) and by the full BUNDLED URI for the bundled movie.
     */
    private SharedPreferences bookmarks() {
        return context.getSharedPreferences("bookmark", Context.MODE_PRIVATE);
    }

    // Each source that playVideo takes, in order.

    @Test
    public void playsStoredPath() throws Exception {
        String path = playableFile(new File(context.getFilesDir(), "stored.mp4"));
        store(path);
        showWallpaper();
        assertPlaying("file://" + path);
    }

    @Test
    public void playsFirstMediaStoreVideo() throws Exception {
        // With no stored path, the video's DATA column must name a file that exists and that the
        // player knows; otherwise the engine would move past it.
        String path = playableFile(new File(dataPath(insertVideo("first.mp4"))));
        showWallpaper();
        assertPlaying("file://" + path);
    }

    @Test
    public void playsBundledMovieWithoutStoredPathOrMediaStoreVideo() {
        // No stored path and no inserted video leave the bundled movie as the last source.
        showWallpaper();
        assertPlaying(BUNDLED);
    }

    // Path rules.

    @Test
    public void sdcardPathPlaysOnlyWhileStorageIsMounted() {
        store("/mnt/sdcard/movie.mp4");
        playable("file:///mnt/sdcard/movie.mp4");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is marked mounted before showing, so the sdcard path is accepted the first time.
        LiveWallpaper.MovieEngine engine = showWallpaper();
        assertPlaying("file:///mnt/sdcard/movie.mp4");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Hiding and then showing the wallpaper makes the engine choose its source again, and this
        // time it sees the unmounted state.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        idle();
        assertPlaying(BUNDLED);
    }

    @Test
    public void otherPathPlaysOnlyIfTheFileExists() {
        // The file is never created, so even a stored path outside the sdcard falls back to the
        // bundled movie.
        store(new File(context.getFilesDir(), "missing.mp4").getPath());
        showWallpaper();
        assertPlaying(BUNDLED);
    }

    // Bookmarks.

    @Test
    public void hidingSavesPositionAndShowingSeeksToIt() throws Exception {
        String path = playableFile(new File(context.getFilesDir(), "stored.mp4"));
        store(path);
        LiveWallpaper.MovieEngine engine = showWallpaper();
        MediaPlayer hidden = player();
        // The position is set on the shadow instead of by playing, so the value to save is exact.
        shadowOf(hidden).setCurrentPosition(1200);

        engine.onVisibilityChanged(false);
        assertEquals(1200, bookmarks().getInt(path, 0));
        // Hiding both saves the position and releases the player, which leaves its shadow in the
        // END state.
        assertEquals(State.END, shadowOf(hidden).getState());

        engine.onVisibilityChanged(true);
        idle();
        // Showing builds a new player, which must have been seeked to the saved 1200 ms.
        assertEquals(1200, player().getCurrentPosition());
        assertPlaying("file://" + path);
    }

    @Test
    public void zeroPositionKeepsSavedBookmark() {
        bookmarks().edit().putInt(BUNDLED, 700).commit();
        LiveWallpaper.MovieEngine engine = showWallpaper();
        // A hide at position 0, as after a restart, must not overwrite the earlier bookmark of
        // 700.
        shadowOf(player()).setCurrentPosition(0);
        engine.onVisibilityChanged(false);
        assertEquals(700, bookmarks().getInt(BUNDLED, 0));
    }

    // Looping.

    @Test
    public void completionResetsBookmarkAndRestartsFromTheStart() {
        bookmarks().edit().putInt(BUNDLED, 700).commit();
        showWallpaper();
        MediaPlayer finished = player();
        shadowOf(finished).invokeCompletionListener();
        idle();
        // A default of -1 tells an entry reset to 0 apart from a removed one.
        assertEquals(0, bookmarks().getInt(BUNDLED, -1));
        // Looping builds a fresh player rather than reusing the finished one.
        assertTrue(player() != finished);
        assertEquals(0, player().getCurrentPosition());
        assertPlaying(BUNDLED);
    }

    // Reloads.

    @Test
    public void updateScannerAndHiddenMountReloadTheNewestEngine() throws Exception {
        String path = playableFile(new File(context.getFilesDir(), "stored.mp4"));
        LiveWallpaper.MovieEngine engine = showWallpaper();
        assertPlaying(BUNDLED);
        // The path is stored only after the wallpaper shows, so the UPDATE broadcast must be what
        // makes the engine pick it up.
        store(path);

        context.sendBroadcast(new Intent(LiveWallpaper.UPDATE));
        idle();
        assertPlaying("file://" + path);

        int built = players.size();
        Uri sdcard = Uri.parse("file:///mnt/sdcard");
        // A scanner start on the sdcard makes the visible engine build exactly one more player.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, sdcard));
        idle();
        assertEquals(built + 1, players.size());

        // The engine is hidden first, because a mount while visible must not reload, as
        // mountWhileVisibleDoesNotReload checks.
        engine.onVisibilityChanged(false);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, sdcard));
        idle();
        assertEquals(built + 2, players.size());
        assertPlaying("file://" + path);
    }

    /**
     * Counts players around one sdcard mount broadcast; an equal count means no reload happened.
     */
    private void assertMountDoesNotReload() {
        int built = players.size();
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard")));
        idle();
        assertEquals(built, players.size());
    }

    @Test
    public void mountWhileVisibleDoesNotReload() {
        showWallpaper();
        assertMountDoesNotReload();
    }

    @Test
    public void closedPreviewHandsReloadsBackToTheVisibleWallpaper() {
        LiveWallpaper service = Robolectric.setupService(LiveWallpaper.class);
        // The first engine is visible, and a second engine from the same service plays the part of
        // a preview.
        createEngine(service).onVisibilityChanged(true);
        LiveWallpaper.MovieEngine preview = createEngine(service);
        preview.onSurfaceDestroyed(preview.getSurfaceHolder());
        preview.onDestroy();
        idle();
        // After the preview goes away, a mount must act as it does with only the visible engine,
        // building no player.
        assertMountDoesNotReload();
    }

    // Errors.

    @Test
    public void sourceThatFailsToOpenIsRetriedAfterOneSecond() {
        // The bundled source now throws IOException when it is opened, so the first attempt fails
        // at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BUNDLED), new IOException("broken"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        createWallpaper();
        int built = players.size();
        assertEquals(State.END, shadowOf(player()).getState());

        // After 999 ms no retry has happened, and 1 ms more brings it; together these pin the
        // delay at exactly one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(built, players.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(built + 1, players.size());
    }

    @Test
    public void thirdErrorWithStorageMountedEndsTheProcess() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        showWallpaper();
        // Each pass checks that the process is still alive before its error. The one-second idle
        // lets the retry build the player that takes the next error, so only the third error ends
        // the process.
        for (int error = 1; error <= 3; error++) {
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
            shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void errorWithStorageUnmountedEndsVisibleWallpaperAndRetriesHiddenOne() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        LiveWallpaper.MovieEngine engine = createWallpaper();
        int built = players.size();
        // The engine has not been shown, so this error on a hidden wallpaper only schedules a
        // retry one second later.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(built + 1, players.size());

        engine.onVisibilityChanged(true);
        idle();
        // Once the wallpaper is visible, a single error with storage unmounted ends the process,
        // with no idle needed.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // Teardown.

    @Test
    public void destroyUnregistersBothReceivers() {
        LiveWallpaper service = Robolectric.setupService(LiveWallpaper.class);
        createEngine(service);
        service.onDestroy();
        // Receivers are registered when the engine is created, and the service's onDestroy must
        // remove all of them.
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
        int built = players.size();
        // With no receiver left, UPDATE must build no player.
        context.sendBroadcast(new Intent(LiveWallpaper.UPDATE));
        idle();
        assertEquals(built, players.size());
    }
}

/*
 * Tests the MovieSelector activity. Once set up, it asks the gallery app for a video. On a
 * successful result it saves the picked video's file path where LiveWallpaper reads it, sends
 * LiveWallpaper.UPDATE and finishes. On a cancelled result it finishes without storing anything or
 * broadcasting.
 */
package com.android.rockchip.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MovieSelectorTest extends WallpaperHost {
    /**
     * openSelector saves the captured intent here, and each test hands it back with receiveResult
     * so the result matches that request.
     */
    private Intent request;

    /** Opens the selector and checks that it asks the gallery for a video. */
    private MovieSelector openSelector() {
        MovieSelector selector = Robolectric.buildActivity(MovieSelector.class).setup().get();
        request = shadowOf(selector).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("video/*", request.getType());
        // The request names an explicit gallery component, not just any app that can handle the
        // action.
        assertEquals("com.android.gallery3d", request.getComponent().getPackageName());
        assertEquals("com.android.gallery3d.app.Gallery", request.getComponent().getClassName());
        return selector;
    }

    private String storedPath() {
        return context
                .getSharedPreferences(LiveWallpaper.SHARED_PREFERENCE_SELECTED_FILE, Context.MODE_PRIVATE)
                .getString(LiveWallpaper.SHARED_PREFERENCE_SELECTED_FILE_KEY, null);
    }

    @Test
    public void pickedVideoIsStoredAndPlayedByTheRunningWallpaper() throws Exception {
        // The wallpaper runs first, so the test can see the UPDATE broadcast make it switch from
        // the bundled movie to the pick.
        showWallpaper();
        assertPlaying(BUNDLED);
        Uri picked = insertVideo("picked.mp4");
        // The result carries the content URI, but the stored value must be the DATA path, and that
        // file has to exist to be played.
        String path = playableFile(new File(dataPath(picked)));

        // Any AsyncTask the selector starts then runs inline, so idle() is enough to finish the
        // work behind the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MovieSelector selector = openSelector();
        shadowOf(selector).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        assertTrue(selector.isFinishing());
        assertEquals(path, storedPath());
        // The first broadcast the context sends must be UPDATE.
        assertEquals(LiveWallpaper.UPDATE, shadowOf(context).getBroadcastIntents().get(0).getAction());
        assertPlaying("file://" + path);
    }

    @Test
    public void cancelledPickFinishesWithoutStoringOrBroadcasting() {
        MovieSelector selector = openSelector();
        // A cancel brings no data intent, so the selector must finish without reading one.
        shadowOf(selector).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(selector.isFinishing());
        assertEquals(null, storedPath());
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
    }
}

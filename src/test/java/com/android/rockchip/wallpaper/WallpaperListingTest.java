/*
 * Checks that the package manager finds exactly one wallpaper service, LiveWallpaper, and that its
 * wallpaper metadata loads. The description, author and label must come from the app's strings,
 * and MovieSelector must be the settings activity.
 */
package com.android.rockchip.wallpaper;

import static org.junit.Assert.assertEquals;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperListingTest {
    @Test
    public void pickerFindsWallpaperWithItsResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is required here, or the service info carries no metadata for
        // WallpaperInfo to parse.
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(LiveWallpaper.class.getName(), services.get(0).serviceInfo.name);

        // The WallpaperInfo constructor parses the service's wallpaper XML and throws if it is
        // missing or malformed, which is why the test declares Exception.
        WallpaperInfo info = new WallpaperInfo(context, services.get(0));
        assertEquals(context.getString(R.string.wallpaper_description), info.loadDescription(pm));
        assertEquals(context.getString(R.string.author), info.loadAuthor(pm));
        assertEquals(MovieSelector.class.getName(), info.getSettingsActivity());
        assertEquals(context.getString(R.string.app_name), info.loadLabel(pm));
    }
}

/*
 * The surface holder that LiveWallpaper.MovieEngine hands to its MediaPlayer: it wraps the
 * engine's own holder and passes calls on to it, except setKeepScreenOn, which a wallpaper
 * engine's holder refuses with UnsupportedOperationException and MediaPlayer.setDisplay calls,
 * and setType, which the platform ignores since API 11 and which on a wallpaper holder posts a
 * surface update through the engine's caller.
 */
package com.android.rockchip.wallpaper;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class VideoSurfaceHolder implements SurfaceHolder {
    private final SurfaceHolder mHolder;

    public VideoSurfaceHolder(SurfaceHolder holder) {
        mHolder = holder;
    }

    @Override
    public void addCallback(Callback callback) {
        mHolder.addCallback(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        mHolder.removeCallback(callback);
    }

    @Override
    public boolean isCreating() {
        return mHolder.isCreating();
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
        mHolder.setFixedSize(width, height);
    }

    @Override
    public void setSizeFromLayout() {
        mHolder.setSizeFromLayout();
    }

    @Override
    public void setFormat(int format) {
        mHolder.setFormat(format);
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Canvas lockCanvas() {
        return mHolder.lockCanvas();
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return mHolder.lockCanvas(dirty);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        mHolder.unlockCanvasAndPost(canvas);
    }

    @Override
    public Rect getSurfaceFrame() {
        return mHolder.getSurfaceFrame();
    }

    @Override
    public Surface getSurface() {
        return mHolder.getSurface();
    }
}

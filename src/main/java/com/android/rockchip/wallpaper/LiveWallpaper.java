/*
 * Plays a video file as a muted, looping live wallpaper. The service creates a MovieEngine and
 * keeps it in a static field so its broadcast receivers and updateHandler can reach it. A
 * selection broadcast, a media scanner start, or a mount while the wallpaper is hidden each post
 * UPDATE_MSG, which makes the engine rebuild its player. The engine takes the path stored by the
 * selector, else the first MediaStore video, else the bundled raw movie, prepares a MediaPlayer
 * asynchronously and starts it once prepared. Playback position is saved per file in the
 * "bookmark" preferences when hidden and restored after preparation, while repeated errors end the
 * process.
 */
package com.android.rockchip.wallpaper;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.NoSuchElementException;

public class LiveWallpaper extends WallpaperService {
    private static final String TAG = "MovieWallpaperService";
    /**
     * Message code that both updateHandler and the engine's handler switch on; senders remove
     * pending copies before posting, so a burst of triggers collapses into one reload.
     */
    private static final int UPDATE_MSG = 1;
    private static final boolean DEBUG = false;
    /**
     * Broadcast action that MovieSelector sends after storing a new path, and the only action
     * updateReceiver filters on.
     */
    public static final String UPDATE = "com.android.rockchip.livewallpaper";
    /**
     * Preferences file and key holding the chosen video path; MovieSelector writes them and every
     * playVideo call reads them first.
     */
    public static final String SHARED_PREFERENCE_SELECTED_FILE = "selected_file";
    public static final String SHARED_PREFERENCE_SELECTED_FILE_KEY = "current_selected_file";
    /**
     * Static so the receivers and handlers reach the engine made by the latest onCreateEngine
     * call; each call replaces it, and a destroyed engine hands it back to the newest one in
     * mEngines, so only the newest live engine gets reloads.
     */
    public static MovieEngine mMovieEngine = null;
    private final ArrayList<MovieEngine> mEngines = new ArrayList<MovieEngine>();
    /**
     * Set in onCreateEngine and used by the engine for getPackageName, setDataSource and the
     * content resolver.
     */
    private Context mContext = null;
    private BroadcastReceiver updateReceiver = null;
    private BroadcastReceiver mReceiver;
    /**
     * Vendor player parameter key passed to MediaPlayer.setParameter.
     */
    private static final int NOT_MP3DECODE_KEY = 1998;
    /**
     * Media server binder, kept so onDestroy can unlink the death recipient that onCreate linked.
     */
    private IBinder mMediaServiceBinder = null;

    /**
     * Logs only when DEBUG is true; with DEBUG false these calls print nothing.
     */
    private void LOG(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }

    @Override
    public Engine onCreateEngine() {
        LOG("--------------onCreateEngine--------------");
        mContext = this;
        mMovieEngine = new MovieEngine();
        mEngines.add(mMovieEngine);
        return mMovieEngine;
    }

    @Override
    public void onCreate() {
        LOG("--------------onCreate111--------------");
        super.onCreate();
        // updateReceiver turns each UPDATE broadcast into one UPDATE_MSG on updateHandler,
        // dropping any pending one first.
        IntentFilter filter = new IntentFilter(UPDATE);
        updateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(UPDATE)) {
                    LOG("--------------updateReceiver--------------");
                    updateHandler.removeMessages(UPDATE_MSG);
                    updateHandler.sendEmptyMessage(UPDATE_MSG);
                }
            }
        };
        registerReceiver(updateReceiver, filter);
        registMediaBroadcast();
        // Looks up the media server by service name; if found, linking mDeathRecipient ties this
        // process's life to it, and a RemoteException from linking is ignored so the service runs
        // without that watch.
        mMediaServiceBinder = ServiceManager.getService("media.player");
        if (mMediaServiceBinder != null) {
            try {
                mMediaServiceBinder.linkToDeath(mDeathRecipient, 0);
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        LOG("--------------onDestroy111--------------");
        super.onDestroy();
        // NoSuchElementException, raised when the recipient is not linked, is swallowed so
        // teardown still reaches the unregister calls below.
        if (mMediaServiceBinder != null) {
            try {
                mMediaServiceBinder.unlinkToDeath(mDeathRecipient, 0);
            } catch (NoSuchElementException e) {
            }
            mMediaServiceBinder = null;
        }
        
        // Both receivers registered in onCreate are unregistered here, matching one registration
        // each.
        unregisterReceiver(updateReceiver);
        unregisterReceiver(mReceiver);
    }

    // Kills this process when the media server dies so the wallpaper restarts cleanly.
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            Log.v(TAG,
                    "=================binderDied MediaService Died======================");
            Process.killProcess(Process.myPid());
        }
    };

    /**
     * Registers mReceiver for mount and scanner-start events; the file data scheme is needed
     * because these media intents carry a file URI, and a filter without a scheme would not match
     * them.
     */
    private void registMediaBroadcast() {
        IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        mediaFilter.addDataScheme("file");
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LOG("VideoPlayActivity  action = " + action);
                // A scanner start always triggers a reload, while a mount does only when an engine
                // exists and is hidden, so a visible wallpaper is not interrupted by a mount.
                if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)
                        || (action.equals(Intent.ACTION_MEDIA_MOUNTED) && mMovieEngine != null && !mMovieEngine.mIsWallpaperVisible)) {
                    LOG("--------------------action:" + action);
                    updateHandler.removeMessages(UPDATE_MSG);
                    updateHandler.sendEmptyMessage(UPDATE_MSG);
                }
            }
        };
        registerReceiver(mReceiver, mediaFilter);
    }

    /**
     * Handles reloads on the thread that created the service; setSurfaceHold runs first so
     * playVideo has a holder even if onSurfaceCreated has not yet set one.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_MSG:
                if (mMovieEngine != null) {
                    mMovieEngine.setSurfaceHold();
                    mMovieEngine.playVideo();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * One wallpaper instance owning at most one MediaPlayer at a time. mCurrentState tracks that
     * player through the STATE_ constants below, and isInPlaybackState gates position reads and
     * pause on it.
     */
    class MovieEngine extends Engine {
        private VideoSurfaceHolder mSurfaceHolder;
        private String mVideoFile;
        private MediaPlayer mMediaPlayer = null;
        /**
         * Written by onVisibilityChanged; the mount receiver and the error listener read it to
         * choose between reloading, waiting and killing the process.
         */
        public boolean mIsWallpaperVisible;
        /**
         * True only from onPrepared until the next playVideo resets it, so onVisibilityChanged
         * never starts an unprepared player.
         */
        private boolean mIsVideoReadyToBePlayed = false;
        private int mCurrentBufferPercentage;

        /**
         * Returns false and does nothing when no surface holder exists. A path counts as local if
         * it starts with /mnt/sdcard and external storage is mounted, or if it does not and the
         * file exists; anything else falls back to the raw resource URI. For example, a stored
         * /mnt/sdcard/a.mp4 with storage unmounted gives isLocalPath false and plays
         * default_movie.
         */
        public boolean playVideo() {
            if (mSurfaceHolder != null) {
                SharedPreferences setting = getSharedPreferences(SHARED_PREFERENCE_SELECTED_FILE,
                        MODE_PRIVATE);
                String path = setting.getString(SHARED_PREFERENCE_SELECTED_FILE_KEY,
                        "");
                if (path.trim().equals("")) {
                    path = getFirstVideoPath();
                }
                // A null from getFirstVideoPath is replaced by a fixed path, which the check below
                // sends to the bundled movie unless that file exists.
                if (path == null) {
                    path = "/sdcard/xx";

                }
                LOG("------------playVideo----------------path:" + path);
                boolean isLocalPath = false;
                File file = new File(path);
                if (file.exists() || path.startsWith("/mnt/sdcard")) {
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)
                            || !path.startsWith("/mnt/sdcard")) {
                        isLocalPath = true;
                    }
                }
                if (!isLocalPath) {
                    // Fall back to the bundled default movie.
                    path = "android.resource://" + mContext.getPackageName()
                            + "/" + R.raw.default_movie;
                }
                LOG("------------playVideo---1-------------path:" + path);
                // mVideoFile is the bookmark key, so the fallback resource URI also gets its own
                // saved position.
                mVideoFile = path;
                // Cleared before the old player is released so nothing starts the new player
                // before onPrepared runs.
                mIsVideoReadyToBePlayed = false;
                // Every call replaces the player, so the previous one is freed before a new one is
                // built.
                release(true);
                try {
                    mMediaPlayer = new MediaPlayer();
                    mCurrentBufferPercentage = 0;
                    if (isLocalPath) {
                        // Local paths are handed over as a file URI string; the fallback goes
                        // through the context and parsed URI.
                        mMediaPlayer.setDataSource("file://" + mVideoFile);
                    } else {
                        mMediaPlayer.setDataSource(mContext, Uri.parse(path));
                    }
                    mMediaPlayer.setDisplay(mSurfaceHolder);
                    mMediaPlayer.setOnPreparedListener(mPreparedListener);
                    mMediaPlayer
                            .setOnVideoSizeChangedListener(mSizeChangedListener);
                    mMediaPlayer
                            .setOnCompletionListener(mCompletionListener);
                    mMediaPlayer.setOnErrorListener(mErrorListener);
                    mMediaPlayer
                            .setOnBufferingUpdateListener(mBufferingUpdateListener);
                    mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Vendor-specific parameter set on every player before preparing, through the
                    // player's private setParameter(int, Parcel).
                    Parcel value = Parcel.obtain();
                    value.writeInt(1);
                    Method setParameter = MediaPlayer.class.getDeclaredMethod("setParameter",
                            int.class, Parcel.class);
                    setParameter.setAccessible(true);
                    setParameter.invoke(mMediaPlayer, NOT_MP3DECODE_KEY, value);
                    value.recycle();
                    // Both channels are set to zero, so the wallpaper is always silent.
                    mMediaPlayer.setVolume(0,0);
                    // Returns at once; onPrepared later seeks to the bookmark and starts, or
                    // onError handles a failure.
                    mMediaPlayer.prepareAsync();
                    mCurrentState = STATE_PREPARING;
                    return true;
                } catch (IOException ex) {
                    Log.w(TAG, "Unable to open content: " + mVideoFile, ex);
                    mCurrentState = STATE_ERROR;
                    mErrorListener.onError(mMediaPlayer,
                            MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    return false;
                } catch (Exception ex2) {
                    Log.w(TAG, "Unable to open content: " + mVideoFile, ex2);
                    mCurrentState = STATE_ERROR;
                    mErrorListener.onError(mMediaPlayer,

                    MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    return false;
                }
            }
            return false;
        }

        /**
         * Returns the DATA column of the first row of the external video table in the provider's
         * default order, or null when the query gives no cursor or no rows; the cursor is always
         * closed.
         */
        private String getFirstVideoPath() {
            String path = null;
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            ContentResolver cr = mContext.getContentResolver();
            Cursor cursor = cr.query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                path = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            }
            if (cursor != null) {
                cursor.close();
            }
            return path;
        }

        /**
         * Wraps the engine's holder only once; onSurfaceCreated replaces it unconditionally with
         * its own holder.
         */
        public void setSurfaceHold() {
            if (mSurfaceHolder == null)
                mSurfaceHolder = new VideoSurfaceHolder(getSurfaceHolder());
        }

        /**
         * Frees the current player and resets the state to IDLE; the flag argument is not read.
         * Runs before each new player and on hide, surface loss, completion and error.
         */
        private void release(boolean cleartargetstate) {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
                mCurrentState = STATE_IDLE;

            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            LOG("-----------onCreate---------------------");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            LOG("-----------onDestroy---------------------");
            // A queued error retry would build a player that nothing releases.
            handler.removeMessages(UPDATE_MSG);
            mEngines.remove(this);
            if (mMovieEngine == this) {
                mMovieEngine = mEngines.isEmpty() ? null : mEngines.get(mEngines.size() - 1);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            LOG("-----------onSurfaceChanged---------------------");
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            LOG("-----------onSurfaceCreated---------------------");
            // A new surface gets a fresh wrapper and immediate playback.
            mSurfaceHolder = new VideoSurfaceHolder(holder);
            playVideo();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            LOG("-----------onSurfaceDestroyed---------------------");
            // The display target is gone, so the player is freed; a later surface creation or
            // reload builds a new one.
            release(true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            LOG("-----------onVisibilityChanged---------------------visible:"
                    + visible);
            super.onVisibilityChanged(visible);
            // Recorded before playVideo so receivers and the error listener see the current
            // visibility.
            mIsWallpaperVisible = visible;
            if (visible) {
                 // Showing always rebuilds the player through playVideo, which clears
                 // mIsVideoReadyToBePlayed, so the start below only runs if the new player somehow
                 // reports prepared; normally onPrepared does the start.
                 playVideo();
               if(mMediaPlayer != null)
                 if (!mMediaPlayer.isPlaying() && mIsVideoReadyToBePlayed)
                      mMediaPlayer.start();
            } else {
                // Remember the playback position before releasing the player.
                if (isInPlaybackState()) {
                    // The position is stored under mVideoFile only when positive, so a zero read
                    // never overwrites a saved bookmark; pause then release frees the player while
                    // hidden.
                    SharedPreferences prefs = getSharedPreferences("bookmark",
                            MODE_PRIVATE);
                    if (mMediaPlayer.getCurrentPosition() > 0) {
                        prefs.edit()
                                .putInt(mVideoFile,

                                mMediaPlayer.getCurrentPosition()).commit();
                    }
                }
                pause();
                release(true);
            }
        }

        /**
         * Marks PREPARED, seeks to the saved position when there is one, and starts playback.
         */
        private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                LOG("------------------onPrepared called---------------------");
                mCurrentState = STATE_PREPARED;
                mIsVideoReadyToBePlayed = true;
                int bookmark = readBookmark();
                if (bookmark > 0) {
                    LOG("seekTo :" + bookmark);
                    mMediaPlayer.seekTo(bookmark);
                }
                if (mIsVideoReadyToBePlayed) {
                    startVideoPlayback();
                }
            }
        };

        /**
         * Reads the saved position for the current mVideoFile, defaulting to 0 and clamping
         * negatives to 0.
         */
        private int readBookmark() {
            SharedPreferences prefs = getSharedPreferences(
                    "bookmark", MODE_PRIVATE);
            int position = prefs.getInt(mVideoFile, 0);
            LOG("------------------readBookmark---------------------position:" + position);
            if (position < 0)
                position = 0;
            return position;
        }

        /**
         * Starts only a player that is not already playing, marking PLAYING first.
         */
        private void startVideoPlayback() {
            if (mMediaPlayer != null) {
                if (!mMediaPlayer.isPlaying()) {
                    mCurrentState = STATE_PLAYING;
                    mMediaPlayer.start();
                    LOG("startVideoPlayback");
                }
            }
        }

        MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width,
                    int height) {
                LOG("-----------onsizechange width=" + width + " height="
                        + height);

            }
        };

        /**
         * At the end of the video its bookmark is reset to 0 and playVideo builds a fresh player
         * from the start, which is how the movie loops.
         */
        private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                LOG("=================mCompletionListener===================");
                SharedPreferences prefs = getSharedPreferences("bookmark", MODE_PRIVATE);
                prefs.edit().putInt(mVideoFile, 0).commit();
                mCurrentState = STATE_PLAYBACK_COMPLETED;
                release(true);
                playVideo();
            }
        };

        /**
         * Counts errors seen while storage is mounted; it is only reset when the process is
         * killed, so the errors need not come back to back.
         */
        private int count = 0;
        /**
         * Always returns true, marking the error handled, and drops any pending retry first. With
         * storage not mounted, a visible wallpaper kills the process and a hidden one retries
         * after one second. With storage mounted, the first two errors retry after a second (count
         * 0 to 1, then 1 to 2) and the third kills the process.
         */
        private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int framework_err,
                    int impl_err) {
                Log.d(TAG, "--------------------------Error: " + framework_err
                        + "," + impl_err+","+Environment.getExternalStorageState());
                mCurrentState = STATE_ERROR;
                release(true);
                handler.removeMessages(UPDATE_MSG);
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    LOG("---------------- NOT MEDIA_MOUNTED ERROR----------------"+Environment.getExternalStorageState());
                    if (mIsWallpaperVisible) {
                        Process.killProcess(Process.myPid());
                    } else {
                        handler.sendEmptyMessageDelayed(UPDATE_MSG,
                                1 * 1000);
                    }
                } else {
                    // Retry a couple of times before restarting the process.
                    if(count > 1){
                        LOG("----------------MEDIA_MOUNTED ERROR----------------");
                        count = 0;
                        Process.killProcess(Process.myPid());
                    }else{
                        count++;
                        handler.sendEmptyMessageDelayed(UPDATE_MSG,
                                1 * 1000);
                    }
                }
                return true;
            }
        };
        /**
         * Engine-local handler that only runs the delayed retries posted by the error listener;
         * each retry takes the full playVideo path.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case UPDATE_MSG:
                    playVideo();
                    break;
                default:
                    break;
                }
            }
        };

        private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                LOG("---------------OnBufferingUpdateListener----------------");
                // Stored on every buffering update; nothing in the engine reads it.
                mCurrentBufferPercentage = percent;
            }
        };
        /**
         * Player state; starts IDLE and returns to IDLE on every release.
         */
        private int mCurrentState = STATE_IDLE;
        private static final int STATE_ERROR = -1;
        private static final int STATE_IDLE = 0;
        private static final int STATE_PREPARING = 1;
        private static final int STATE_PREPARED = 2;
        private static final int STATE_PLAYING = 3;
        private static final int STATE_PAUSED = 4;
        private static final int STATE_PLAYBACK_COMPLETED = 5;

        /**
         * Pauses only a prepared-or-later player that is actually playing, so calling it on a
         * missing or preparing player does nothing.
         */
        public void pause() {
            if (isInPlaybackState()) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mCurrentState = STATE_PAUSED;
                }
            }
        }

        /**
         * True with a player in PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED, the states in
         * which position reads and pause are made.
         */
        private boolean isInPlaybackState() {
            return (mMediaPlayer != null && mCurrentState != STATE_ERROR
                    && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
        }
    }
}

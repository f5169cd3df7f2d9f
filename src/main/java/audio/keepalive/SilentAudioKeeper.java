/*
 * Keeps a looping MediaPlayer on the bundled silent raw resource and switches it on and off from
 * broadcasts. start builds the player, prepares it asynchronously and registers a receiver. The
 * receiver plays on screen-off or the background action and pauses on the foreground action, and
 * stop undoes all of it. The flags active, prepared and playing are shared by the public calls,
 * the player callbacks and the receiver: playback only begins once onPrepared has set prepared,
 * and active records whether it should be running at that moment. Before preparing, the
 * PowerManager's internal service is swapped for a reflective proxy that reports and absorbs
 * exceptions from its calls.
 */
package audio.keepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IPowerManager;
import android.os.PowerManager;

import audio.logging.AppLogger;

import com.immortal.aegis.R;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Loops a silent audio resource while the app is in the background or the screen is off.
 */
public class SilentAudioKeeper {
    /**
     * Custom actions the receiver listens for alongside screen-off; the background one starts
     * playback and the foreground one pauses it.
     */
    private static final String FOREGROUND_BROADCAST = "com.yh.android.fbwifiaegis.foreground";
    private static final String BACKGROUND_BROADCAST = "com.yh.android.fbwifiaegis.background";

    /**
     * Whether playback is wanted right now: set by start and startPlayback, cleared by
     * pausePlayback and stop, and read in onPrepared to decide whether to begin.
     */
    public boolean active;
    private MediaPlayer player;
    /**
     * playing and prepared mirror the player's state so that start and pause are only called when
     * the player can accept them; the error callback and stop reset both.
     */
    private boolean playing = false;
    private ScreenReceiver receiver;
    private boolean prepared = false;

    /**
     * Playback does not begin here. prepare is asynchronous, and onPrepared starts the player
     * because active is already true. A player left by an earlier start is stopped and released
     * first.
     */
    public void start(Context context) {
        if (null != player) {
            stop(context);
        }
        active = true;
        prepare(context);
        registerScreenReceiver(context);
    }

    /**
     * The receiver is unregistered first so no broadcast can restart playback during teardown; it
     * is unregistered from the given context, so this should be the context start registered it
     * with.
     */
    public void stop(Context context) {
        unregisterScreenReceiver(context);
        pausePlayback();
        if (null != player) {
            player.release();
            player = null;
        }
        prepared = false;
        playing = false;
        active = false;
    }

    /**
     * If the resource cannot be opened, only a stack trace is printed and player stays null, so
     * later playback requests do nothing; if a setup step throws, the error is logged and prepared
     * stays false, which has the same effect.
     */
    private void prepare(Context context) {
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            assetFileDescriptor = context.getResources().openRawResourceFd(R.raw.silent);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        if (assetFileDescriptor != null) {
            try {
                player = new MediaPlayer();
                int audioSessionId = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder().build();
                    player.setAudioAttributes(audioAttributes);
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // generateAudioSessionId can return a negative error code, and clamping turns
                    // that into 0, the same id used below Lollipop.
                    audioSessionId = Math.max(audioManager.generateAudioSessionId(), 0);
                }
                player.setAudioSessionId(audioSessionId);
                // The player holds a partial wake lock while it plays, which needs the WAKE_LOCK
                // permission.
                player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getDeclaredLength());
                player.setVolume(1.0f, 1.0f);
                player.setLooping(true);
                player.setOnPreparedListener(new PreparedListener());
                player.setOnErrorListener(new ErrorListener());
                // The proxy goes in before prepareAsync, so it is already in place when playback
                // first begins.
                hookPowerService(context);
                player.prepareAsync();
            } catch (Exception e) {
                AppLogger.logError("MediaPlayer", "mediaPlayer error:", e);
            } finally {
                try {
                    assetFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void unregisterScreenReceiver(Context context) {
        if (null != receiver) {
            // Clearing the field lets a later start register a fresh receiver and keeps a second
            // unregister from throwing.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void registerScreenReceiver(Context context) {
        // The null check makes repeated starts register only once.
        if (null == receiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(FOREGROUND_BROADCAST);
            filter.addAction(BACKGROUND_BROADCAST);
            receiver = new ScreenReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * active is cleared even when nothing is playing, so a player that is still preparing does not
     * start when onPrepared fires.
     */
    private void pausePlayback() {
        active = false;
        if (null != player && playing && prepared) {
            try {
                player.pause();
                AppLogger.log("MediaPlayer", "mediaPlayer pause");
                playing = false;
            } catch (IllegalStateException e) {
                playing = false;
            }
        }
    }

    private void startPlayback() {
        // active is set even before preparation finishes; a background broadcast that arrives
        // during prepareAsync therefore makes onPrepared start playback afterwards.
        active = true;
        if (null != player && !playing && prepared) {
            try {
                player.start();
                AppLogger.log("MediaPlayer", "mediaPlayer start");
                playing = true;
            } catch (IllegalStateException e) {
                playing = false;
            }
        }
    }

    private class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // prepared must be set before startPlayback, whose guard requires it.
            prepared = true;
            if (active) {
                startPlayback();
            }
        }
    }

    private class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Once both flags are cleared, start and pause requests do nothing until start builds
            // a new player; returning true marks the error as handled, so no completion callback
            // follows.
            prepared = false;
            playing = false;
            return true;
        }
    }

    // Plays while the screen is off or the app is in the background, pauses in the foreground.
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            // Actions are compared ignoring case, and screen-off starts playback whether or not
            // the foreground action was the last one seen.
            if (Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(action)) {
                startPlayback();
            } else if (BACKGROUND_BROADCAST.equalsIgnoreCase(action)) {
                startPlayback();
            } else if (FOREGROUND_BROADCAST.equalsIgnoreCase(action)) {
                pausePlayback();
            }
        }
    }

    // Replaces PowerManager's internal service with a proxy that swallows exceptions from its calls.
    private void hookPowerService(Context context) {
        if (null == context) {
            return;
        }

        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // Reads and replaces the hidden mService field of the PowerManager returned for this
            // context; if the field is missing, inaccessible or not assignable from the proxy, the
            // exception goes to the crash reporter and the field keeps its old value.
            Field serviceField = PowerManager.class.getDeclaredField("mService");
            serviceField.setAccessible(true);

            Object service = serviceField.get(powerManager);
            serviceField.set(powerManager, Proxy.newProxyInstance(IPowerManager.class.getClassLoader(), new Class[]{IPowerManager.class},
                    new PowerServiceProxy(service)));
        } catch (Exception exception) {
            CrashReport.postCatchedException(exception);
        }
    }

    private static class PowerServiceProxy implements InvocationHandler {

        /**
         * The real service object that every proxied call is forwarded to.
         */
        private final Object target;

        private PowerServiceProxy(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                // Exceptions thrown by the service itself arrive wrapped in
                // InvocationTargetException and are caught along with reflection failures.
                return method.invoke(target, args);
            } catch (Exception exception) {
                CrashReport.postCatchedException(exception);
                // After reporting, methods returning boolean get false and all other methods get
                // null.
                return method.getReturnType() == boolean.class ? false : null;
            }
        }
    }
}

/*
 * Drives SilentAudioKeeper through Robolectric: the application's own keeper starts at setup,
 * broadcasts plus a main-looper idle stand for system events, and the keeper's state is read from
 * its MediaPlayer-tagged log lines that start with mediaPlayer. The tests expect a foreground
 * action to pause playback, screen-off and background actions to resume it, stop to release and
 * drop one receiver, a second start to end the first player, and start to swap PowerManager's
 * service for a proxy around the old one.
 */
package audio.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import app.device.DeviceInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SilentAudioKeeperTest {

    /**
     * The keeper reacts to these two actions; other actions, as otherActionsChangeNothing checks,
     * must change nothing.
     */
    private static final String FOREGROUND = "com.yh.android.fbwifiaegis.foreground";
    private static final String BACKGROUND = "com.yh.android.fbwifiaegis.background";

    private Application app;

    @Before
    public void startApp() {
        // Media info is the host's part: Robolectric's player needs it before the app starts the keeper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Creates the application, whose onCreate starts the app's keeper; idling then runs what
        // that start posted, so each test begins with that keeper playing.
        app = RuntimeEnvironment.getApplication();
        idle();
    }

    @Test
    public void appStartPlaysAndBroadcastsPauseAndResume() throws Exception {
        assertEquals("start", lastEvent());
        // The start line must also be written to the file at DeviceInfo.getLogFilePath().
        assertTrue(Files.readString(Paths.get(DeviceInfo.getLogFilePath())).contains("mediaPlayer start"));

        broadcast(FOREGROUND);
        assertEquals("pause", lastEvent());
        // Trace: foreground pauses, screen-off plays again, then foreground and background in turn
        // leave it playing.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals("start", lastEvent());
        broadcast(FOREGROUND);
        broadcast(BACKGROUND);
        assertEquals("start", lastEvent());
        assertTrue(Proxy.isProxyClass(powerService().getClass()));
    }

    @Test
    public void otherActionsChangeNothing() {
        // Pausing first means a wrong resume would add a start line and change the count.
        broadcast(FOREGROUND);
        int events = events();
        broadcast(Intent.ACTION_SCREEN_ON);
        broadcast("com.yh.android.fbwifiaegis.other");
        assertEquals(events, events());
    }

    @Test
    public void stopReleasesAndLaterStartPlaysAgain() {
        // A second keeper beside the app's, so the receiver count includes both.
        SilentAudioKeeper keeper = new SilentAudioKeeper();
        keeper.start(app);
        idle();
        int receivers = shadowOf(app).getRegisteredReceivers().size();

        keeper.stop(app);
        assertEquals("pause", lastEvent());
        // Stop must unregister exactly one receiver, this keeper's.
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
        int events = events();
        broadcast(BACKGROUND); // only the app's keeper hears it, and it already plays
        assertEquals(events, events());

        // Starting after stop must play again and register one receiver again.
        keeper.start(app);
        idle();
        assertEquals("start", lastEvent());
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void secondStartReleasesFirstPlayer() throws Exception {
        SilentAudioKeeper keeper = new SilentAudioKeeper();
        keeper.start(app);
        idle();
        // Reads the private field player by reflection, so renaming it breaks this test.
        Field player = SilentAudioKeeper.class.getDeclaredField("player");
        player.setAccessible(true);
        MediaPlayer first = (MediaPlayer) player.get(keeper);

        keeper.start(app);
        idle();
        // END is the shadow's state after release(), so the first player was released rather than
        // left playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(keeper)).getState());
    }

    @Test
    public void proxyWrapsPreviousServiceAndSwallowsFailures() throws Exception {
        // A failing service is installed before start, so the keeper's proxy must wrap this
        // object, found through the handler's private field target.
        Object failing = Proxy.newProxyInstance(IPowerManager.class.getClassLoader(), new Class[]{IPowerManager.class},
                (proxy, method, args) -> {
                    throw new IllegalStateException("service down");
                });
        powerServiceField().set(app.getSystemService(Context.POWER_SERVICE), failing);
        new SilentAudioKeeper().start(app);
        Object hooked = powerService();
        Object handler = Proxy.getInvocationHandler(hooked);
        Field target = handler.getClass().getDeclaredField("target");
        target.setAccessible(true);
        assertSame(failing, target.get(handler));

        // userActivity reaches the service (Robolectric shadows no such call); the failure is swallowed.
        ((PowerManager) app.getSystemService(Context.POWER_SERVICE)).userActivity(SystemClock.uptimeMillis(), false);
    }

    private static Field powerServiceField() throws Exception {
        // mService is PowerManager's hidden binder field, the one the keeper replaces.
        Field service = PowerManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        return service;
    }

    private Object powerService() throws Exception {
        return powerServiceField().get(app.getSystemService(Context.POWER_SERVICE));
    }

    private void broadcast(String action) {
        // Receivers run on the main looper, so idling makes each broadcast take effect before the
        // next assertion.
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The keeper's own lines: the framework's MediaPlayer logs under the same tag. */
    private static List<String> keeperLines() {
        return ShadowLog.getLogsForTag("MediaPlayer").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("mediaPlayer ")).collect(Collectors.toList());
    }

    private static int events() {
        return keeperLines().size();
    }

    private static String lastEvent() {
        List<String> lines = keeperLines();
        // Trims the prefix, so mediaPlayer pause gives pause; with no keeper lines this throws.
        return lines.get(lines.size() - 1).replace("mediaPlayer ", "");
    }
}

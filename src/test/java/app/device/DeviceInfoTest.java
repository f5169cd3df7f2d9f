/*
 * Checks that DeviceInfo answers with the test build's manifest values, the emulated SDK level,
 * the ANDROID_ID put into secure settings, and a secondary id that stays the same across calls.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * LazyLoad.ON holds back creating the application, and so the keeper its onCreate starts, until
 * getApplication(), which is why the media info provider is set first.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DeviceInfoTest {

    @Test
    public void answersFromManifestDeviceAndPreferences() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");

        assertEquals(1, DeviceInfo.getVersionCode(app));
        assertEquals("official", DeviceInfo.getChannelName(app));
        assertEquals(35, DeviceInfo.getSdkVersion());
        assertEquals("device-7", DeviceInfo.getDeviceId());
        String secondary = DeviceInfo.getSecondaryId();
        assertFalse(secondary.isEmpty());
        // The second call must read back the id the first one stored.
        assertEquals(secondary, DeviceInfo.getSecondaryId());
        assertEquals("20210607144637", DeviceInfo.getBuildTime());
    }
}

/*
 * One shared instance answers with Build.DISPLAY as the name and Build.VERSION.INCREMENTAL as the
 * version.
 */
package base.util;

import android.os.Build;

/**
 * The system build's name and version.
 */
public class RomInfo {

    private static final RomInfo instance = new RomInfo();

    public static RomInfo getInstance() {
        return instance;
    }

    public String getRomName() {
        return Build.DISPLAY;
    }

    public String getRomVersion() {
        return Build.VERSION.INCREMENTAL;
    }
}

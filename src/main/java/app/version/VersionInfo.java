package app.version;

import android.content.Context;
import android.content.pm.PackageManager;

import com.special.base.application.BaseApplication;

public class VersionInfo {

    /**
     * The installed package's version name, or an empty string when the package can't be read.
     */
    public static String getVersionName() {
        Context context = BaseApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

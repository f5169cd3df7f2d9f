package base.storage;

import android.content.Context;

import java.io.File;

public class StorageUtil {

    /**
     * The app's folder on external storage.
     */
    public static File getBaseDir(Context context) {
        return context.getExternalFilesDir(null);
    }
}

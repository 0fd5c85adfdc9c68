package com.mivorio.dev335074.app379109;

import android.os.Environment;

/**
 * Whether the audio cache can be used, and whether queued tracks may be downloaded.
 */
public class CacheSettings {

    /** The cache lives on the external storage, so it is usable while that is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}

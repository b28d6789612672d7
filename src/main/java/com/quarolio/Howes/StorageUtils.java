package com.quarolio.Howes;

import android.os.Environment;

public final class StorageUtils {
	/** True when the storage that holds the audio cache, external storage, can be written. */
	public static boolean isStorageAvailable() {
		return isExternalStorageAvailable();
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

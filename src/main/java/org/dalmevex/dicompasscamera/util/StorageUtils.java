package org.dalmevex.dicompasscamera.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The storages the app can write to: its internal files directory first (the default image storage),
 * then its directory on each mounted external volume (shared storage, SD card, USB drive).
 */
public class StorageUtils {

	public static String[] getStorageList(Context context) {
		List<String> list = new ArrayList<>();
		// Always index 0, the fallback of getSelectedStorage.
		list.add(context.getFilesDir().getPath());
		// getExternalFilesDirs exists only from KitKat; before it, only the primary external
		// volume is listed.
		File[] dirs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? context.getExternalFilesDirs(null) : new File[]{context.getExternalFilesDir(null)};
		for (File dir : dirs) {
			// An unmounted volume gives null.
			if (dir != null && !list.contains(dir.getPath()))
				list.add(dir.getPath());
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Index of the path in getStorageList, or 0 when it is not set or not mounted.
	 */
	public static int getSelectedStorage(Context context, String path) {
		int index = Arrays.asList(getStorageList(context)).indexOf(path);
		return index < 0 ? 0 : index;
	}
}

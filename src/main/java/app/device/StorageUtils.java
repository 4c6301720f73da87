/*
 * Reports free external storage as available blocks times block size, returning -1 when the StatFs
 * query throws.
 */
package app.device;

import android.os.Environment;
import android.os.StatFs;

public abstract class StorageUtils {
	public static long getAvailableStorageBytes() {
		long externalFree = -1;
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			externalFree = (long)stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return externalFree;
	}
}

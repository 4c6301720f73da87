package app.device;

import android.os.Bundle;

/**
 * Runnable carrying a Bundle created on first use; run does nothing here.
 */
public class BundleTask implements Runnable {
	private Bundle bundle;

	public BundleTask() {
	}

	/**
	 * Stores a string value in this task's bundle.
	 * 
	 * @param key
	 * @param value
	 */
	public void putString2(String key, String value) {
		getBundle().putString(key, value);
	}

	public Bundle getBundle() {
		if (bundle == null)
			bundle = new Bundle();
		return bundle;
	}

	@Override
	public void run() {
	}
}

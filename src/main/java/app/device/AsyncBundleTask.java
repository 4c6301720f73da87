/*
 * Runs a BundleTask's run() on an AsyncTask background thread, with no parameters, progress or
 * result.
 */
package app.device;

import android.os.AsyncTask;

public class AsyncBundleTask extends AsyncTask<Void, Void, Void> {
	private BundleTask task;

	public AsyncBundleTask(BundleTask task) {
		this.task = task;
	}

	protected Void runTask(Void... params) {
		task.run();
		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return runTask(params);
	}
}

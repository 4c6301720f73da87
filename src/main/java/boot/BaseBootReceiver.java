package boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.config.AppLicenseManager;
import app.config.AppLogger;

/**
 * Base of the receivers that start the app: logging through AppLogger, and the start of the app's
 * launcher screen in a new task.
 */
public class BaseBootReceiver extends BroadcastReceiver {
	private String name = "BaseBootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		logInfo(context, "Received " + intent.getAction());
	}

	protected void logStart(String receiverName) {
		this.name = receiverName;
		new AppLogger(AppLicenseManager.getContext(), name, 1).info(receiverName + " start");
	}

	protected void logInfo(Context context, String message) {
		new AppLogger(context, name, 1).info(message);
	}

	protected void logError(Context context, String message, Throwable t) {
		new AppLogger(context, name, 1).error("E002", message, t);
	}

	/** Starts the activity that the manifest names as the app's launcher. */
	protected void startVerticalMan(Context context) {
		Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(start);
	}
}

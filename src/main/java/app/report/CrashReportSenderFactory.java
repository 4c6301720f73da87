package app.report;

import android.content.Context;
import android.os.Environment;

import app.util.FileUtils;

import java.io.File;

import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;

/**
 * Makes ACRA's sender: it writes each crash report as Crash_&lt;package&gt;_&lt;time&gt; in the
 * Download folder, where the log sent to the help desk picks it up.
 */
public class CrashReportSenderFactory implements ReportSenderFactory {

	@Override
	public ReportSender create(Context context, CoreConfiguration config) {
		return new ReportSender() {
			@Override
			public void send(Context context, CrashReportData report) throws ReportSenderException {
				File folder = new File(Environment.getExternalStorageDirectory(), "Download");
				try {
					folder.mkdirs();
					FileUtils.writeText(new File(folder, "Crash_" + context.getPackageName() + "_" + System.currentTimeMillis()).getPath(),
							report.toJSON());
				} catch (Exception e) {
					throw new ReportSenderException("Crash report not written in " + folder, e);
				}
			}

			/** Written in the crashing process, before it ends. */
			@Override
			public boolean requiresForeground() {
				return true;
			}
		};
	}
}

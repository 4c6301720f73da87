/*
 * Builds a send-multiple intent with recipient, subject, body and file attachments, then opens the
 * system chooser so the user picks a mail app. addAttachment only collects file paths, and send
 * turns each path into a URI.
 */
package app.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MailIntentBuilder {
	private Context context;

	private String to;

	private String subject;

	private String body;

	private String cc;

	private List attachments = new ArrayList();

	public MailIntentBuilder(Context context, String to, String subject, String body) {
		this.context = context;
		this.to = to;
		this.subject = subject;
		this.body = body;
	}

	public void addAttachment(String fileName) {
		this.attachments.add(fileName);
	}

	public void send() {
		Intent sendMail = new Intent("android.intent.action.SEND_MULTIPLE");
		sendMail.setType("text/plain");
		sendMail.putExtra("android.intent.extra.EMAIL", new String[] { this.to });
		if (!StringUtils.isBlank(this.cc)) {
			sendMail.putExtra("android.intent.extra.CC", new String[] { this.cc });
		}
		sendMail.putExtra("android.intent.extra.SUBJECT", this.subject);
		sendMail.putExtra("android.intent.extra.TEXT", this.body);
		ArrayList uris = new ArrayList();
		if (this.attachments != null) {
			for (String attachedFile : (List<String>) this.attachments) {
				File f = new File(attachedFile);
				Uri uri;
				// From API 24, file URIs may not leave the app, so a FileProvider is used, whose
				// authority is the package name plus ".provider"; the manifest must declare that
				// provider.
				if (Build.VERSION.SDK_INT >= 24) {
					uri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".provider", f);
				} else {
					uri = Uri.fromFile(f);
				}
				uris.add(uri);
			}
		}
		// The stream extra is always set, holding an empty list when there are no attachments.
		sendMail.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
		// Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, letting the chosen mail app read the provider
		// URIs.
		sendMail.addFlags(1);
		this.context.startActivity(Intent.createChooser(sendMail, "Send mail..."));
	}
}

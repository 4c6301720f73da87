/*
 * Form for sending diagnostics to the help desk through AppLicenseManager.backupConfigToCloud: an
 * optional reply email, a free-text message, and the config file and log files named by the
 * starting intent. onSend validates and stores the email, locks the form, appends the app config
 * and a license description to the message, and starts the upload. Its callback, posted to the UI
 * thread, closes the screen once the user dismisses the success message, or unlocks the form and
 * shows the error.
 */
package it.aldea.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.config.AppLicenseManager;
import app.device.BundleTask;
import app.device.DeviceUtils;
import app.device.PreferenceUtils;
import app.util.DateUtils;
import app.util.Formats;
import app.util.StringUtils;

import it.aldea.verticalman.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LogToHelpDeskActivity extends LicensedActivity {

  private ArrayList logFiles;
  private String configFilename;
  private EditText emailInput;
  private EditText bodyInput;
  private TextView statusText;
  private Button sendButton;
  private ProgressBar progressBar;

  public LogToHelpDeskActivity() {
    super("LogToHelpDeskActivity");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_log_to_help_desk);
    // Both extras are optional; without logFiles no attachments are sent.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
        if (extras.containsKey("configFilename"))
          this.configFilename = extras.getString("configFilename");
        if (extras.containsKey("logFiles")) {
            this.logFiles = extras.getStringArrayList("logFiles");
        }
    }
    this.emailInput = ((EditText) findViewById(R.id.log_email_input));
    // Prefilled with the address saved by the last send.
    this.emailInput.setText(getStringPreference("logSenderEmail"));
    this.bodyInput = ((EditText) findViewById(R.id.log_body_input));
    this.progressBar = ((ProgressBar) findViewById(R.id.log_progress_bar));
    this.statusText = ((TextView) findViewById(R.id.log_status_text));

    // Only warns when offline; sending stays enabled.
    if (!DeviceUtils.isNetworkConnected(this)) {
      this.statusText.setText(getString(R.string.no_network).toUpperCase());
    }
    this.sendButton = ((Button) findViewById(R.id.log_send_button));
    this.sendButton.setEnabled(true);
    this.sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onSend(view);
      }
    });
  }

  public void onSend(View view) {

    logger.info("Sending backup to cloud");
    // A blank email is accepted; only a non-blank, invalid address stops the send.
    if (!(StringUtils.isBlank(this.emailInput.getText().toString())) && !Formats.isValidEmail(this.emailInput.getText().toString()))
    {
      showMessage("Email incorrect");
      return;
    }
    // The address is saved before the upload, so it is kept even if the send fails.
    PreferenceUtils.putValue(this, null, "logSenderEmail", this.emailInput.getText().toString());
    // The form stays locked until the callback reports a failure; on success the screen closes
    // instead.
    this.emailInput.setEnabled(false);
    this.bodyInput.setEnabled(false);
    this.sendButton.setEnabled(false);
    // Visibility 0 is View.VISIBLE.
    this.progressBar.setVisibility(0);
    String diagnostics = this.bodyInput.getText().toString();
    try
    {
      // If a JSONException occurs here, whatever was appended so far is kept and the message is
      // still sent.
      diagnostics = diagnostics + "\n\n" + DeviceUtils.jsonToString(AppLicenseManager.getConfig());
      JSONObject jLicense = AppLicenseManager.getLicense(this);
      if (AppLicenseManager.isLicenseValid(this, jLicense))
        diagnostics = diagnostics + "\n" + AppLicenseManager.describeLicense(this, jLicense);
      else
        diagnostics = diagnostics + "\n" + getString(R.string.license_not_valid);
    } catch (JSONException e) {
      this.logger.error(e);
    }

    this.statusText.setText("Sending log to Vantor cloud.Please wait");
    String filename = this.configFilename;
    String[] attachments = null;
    // attachments stays null when there are no log files.
    if (this.logFiles != null && this.logFiles.size() > 0) {
      attachments = (String[]) this.logFiles.toArray(new String[this.logFiles.size()]);
    }
    String body = diagnostics;
    // Captured for the elapsed-time log line in the callback; it is final so the inner class can
    // read it.
    final long startTime = System.currentTimeMillis();
    AppLicenseManager.backupConfigToCloud(this, filename, attachments, this.emailInput.getText().toString(), body, new BundleTask() {
      @Override
      public void run() {
        super.run();
        // The response is handled through runOnUiThread because the handling changes views.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try
            {
              Bundle responseBundle = getBundle();
              if ((responseBundle != null) && (responseBundle.containsKey("jResponse")))
              {
                // The response is a JSON string under jResponse. A responseCode of 0 means success
                // and comes with backupId; any other code comes with responseDescription.
                JSONObject jResponse = new JSONObject(responseBundle.getString("jResponse"));
                LogToHelpDeskActivity.this.logger.info("Time to send Log to Cloud:" + DateUtils.secondsSince(startTime) + "sec");
                if (jResponse.getInt("responseCode") == 0) {
                  String backupId = jResponse.getString("backupId");
                  showMessageWithCallbacks(getString(R.string.log_backup_sent, backupId), new BundleTask() {
                    @Override
                    public void run() {
                      super.run();
                      finish();
                    }
                  }, null);
                } else {
                  // Visibility 4 is View.INVISIBLE; the form is unlocked for another try.
                  progressBar.setVisibility(4);
                  statusText.setText("");
                  sendButton.setEnabled(true);
                  emailInput.setEnabled(true);
                  bodyInput.setEnabled(true);
                  showMessageWithCallbacks(jResponse.getString("responseDescription"), null, null);
                }
              }
              else
              {
                // A missing response is handled by the catch below, which unlocks the form and shows
                // its message.
                throw new Exception("Cloud Backup did not return a response");
              }
            }
            catch (Exception e) {
              // Also catches JSON errors and the missing-response exception, and shows the
              // exception message to the user.
              LogToHelpDeskActivity.this.logger.error(e);
              progressBar.setVisibility(4);
              statusText.setText("");
              sendButton.setEnabled(true);
              emailInput.setEnabled(true);
              bodyInput.setEnabled(true);
              showMessageWithCallbacks(e.getMessage(), null, null);
            }
          }
        });
      }
    });
  }
}

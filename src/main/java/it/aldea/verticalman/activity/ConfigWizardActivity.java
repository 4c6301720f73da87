/*
 * Builds a setup screen that fills its inputs from stored preferences and lets the user pick a
 * language, alarm channels, a device id and a license code. onCreate wires every widget and seeds
 * it from preferences, and onSave validates the channels and writes them back before closing.
 * Three other paths can close the screen early: importing a config file, restoring through a
 * dialog, and a license-activation broadcast. Choosing another language stores it and recreates
 * the activity, so onCreate runs again with the new value. Every way out ends in onDestroy, which
 * sends the same local broadcast.
 */
package it.aldea.verticalman.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.config.AppLicenseManager;
import app.config.ConfigHelper;
import app.data.NamedValue;
import app.device.BundleTask;
import app.device.PreferenceUtils;
import app.util.StringUtils;

import it.aldea.android.widget.SpinnerWithTag;
import it.aldea.verticalman.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConfigWizardActivity extends VerticalManBaseActivity {

    /**
     * Each item's tag is the matching language_values entry, and applyLanguage compares that tag
     * with the stored language.
     */
    private SpinnerWithTag languageSpinner;
    private CheckBox notifyCallBox;
    private EditText callRecipientInput;
    private CheckBox notifySmsBox;
    private EditText smsRecipientInput;
    private TextView smsRecipientLabel;
    private CheckBox notifyWebBox;
    private EditText webUrlInput;
    private CheckBox notifyEmailBox;
    private EditText emailRecipientInput;
    private CheckBox notifyVoipBox;
    private EditText voipRecipientInput;
    /**
     * Starts disabled in onCreate and is enabled only while the VoIP box is checked, through that
     * box's listener.
     */
    private SpinnerWithTag voipProviderSpinner;
    private EditText activationCodeInput;
    private EditText emailServerInput;
    private EditText emailServerPortInput;
    private EditText deviceIdInput;

    public ConfigWizardActivity() {
        super("ConfigWizardActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while wiring the screen is logged and swallowed, so the activity stays open
        // with only the widgets set up before the error.
        try {
            // The license receiver is registered right after the layout is set, so activation
            // results that arrive while the screen is open can close it.
            setContentView(R.layout.activity_config_wizard);
            // register receivers
            addReceiver(licenseReceiver, "it.aldea.android.INTENT_LICENSE_ACTIVATED");

            Button btnRestore = (Button) findViewById(R.id.btnRestoreConfig);
            Button btnImport = (Button) findViewById(R.id.btnImport);

            btnRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restoreConfig();
                }
            });

            // The import button shows only if the file exists under the external storage root when
            // onCreate runs; a file added later appears only after the activity is created again.
            btnImport.setVisibility(View.GONE);
            String path = Environment.getExternalStorageDirectory().getPath();
            String file = path + "/VerticalMan/VerticalManConfig.json";

            if (new File(file).exists()) {
                btnImport.setVisibility(View.VISIBLE);
                btnImport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Import runs before the configuration date is stamped, and if either
                            // step throws, the error is only logged, no toast is shown and the
                            // screen stays open.
                            ConfigHelper.importConfig(ConfigWizardActivity.this);
                            AppLicenseManager.stampConfigurationDate(ConfigWizardActivity.this);
                            showToast(getString(R.string.config_import_ok));
                            logger.info("A000", getString(R.string.config_import_ok), null);
                            finish();
                        } catch (Exception e) {
                            logger.error(e);
                        }
                    }
                });
            }

            // language
            languageSpinner = (SpinnerWithTag) findViewById(R.id.sLanguage);
            List<NamedValue> languages = new ArrayList<>();
            String[] languageEntries = getResources().getStringArray(R.array.language_entries);
            String[] languageValues = getResources().getStringArray(R.array.language_values);
            // Entries and values are paired by index, so the values array must have at least as
            // many items as the entries array, or this loop throws and the outer catch ends the
            // setup.
            for (int i = 0; i < languageEntries.length; i++) {
                languages.add(new NamedValue(languageEntries[i], languageValues[i]));
            }
            languageSpinner.populate(languages, getStringPreference("language"), R.layout.spinner_item);

            // applyLanguage returns early when the selected tag equals the stored language, so if
            // this fires for the starting selection after a recreate, it does not recreate again.
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, final View view, int i, long l) {
                    applyLanguage();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // voip provider
            voipProviderSpinner = (SpinnerWithTag) findViewById(R.id.sVoIPProvider);
            List<NamedValue> providers = new ArrayList<>();
            String[] providerEntries = getResources().getStringArray(R.array.voip_provider_entries);
            String[] providerValues = getResources().getStringArray(R.array.voip_provider_values);
            for (int i = 0; i < providerEntries.length; i++) {
                providers.add(new NamedValue(providerEntries[i], providerValues[i]));
            }
            voipProviderSpinner.populate(providers, getStringPreference("voip_provider"), R.layout.spinner_item);
            voipProviderSpinner.setEnabled(false);

            // CHANNEL: phonecall.
            smsRecipientLabel = (TextView) findViewById(R.id.lblSMSRecipient);
            notifyCallBox = (CheckBox) findViewById(R.id.cbNotifyCall);
            callRecipientInput = (EditText) findViewById(R.id.etCallRecipient);
            // This listener reacts only to later changes of the box; this code neither loads a
            // stored checked state for the box nor sets the field's starting enabled state.
            notifyCallBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    callRecipientInput.setEnabled(b);
                }
            });
            // Only the number is loaded here, not the on/off flag that onSave writes.
            callRecipientInput.setText(getStringPreference("alarmChannel_phoneCall_number"));

            // CHANNEL: sms
            notifySmsBox = (CheckBox) findViewById(R.id.cbNotifySMS);
            smsRecipientInput = (EditText) findViewById(R.id.etSMSRecipient);
            notifySmsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    smsRecipientInput.setEnabled(b);
                }
            });
            smsRecipientInput.setText(getStringPreference("alarmChannel_sms_number"));
            // Without SEND_SMS the label, box and field are hidden so the user cannot tick SMS,
            // yet onSave still reads the box's checked state.
            if (!ConfigHelper.hasPermission(this, Manifest.permission.SEND_SMS)) {
                smsRecipientLabel.setVisibility(View.GONE);
                notifySmsBox.setVisibility(View.GONE);
                smsRecipientInput.setVisibility(View.GONE);
            }

            // CHANNEL: web
            notifyWebBox = (CheckBox) findViewById(R.id.cbNotifyWeb);
            webUrlInput = (EditText) findViewById(R.id.etWebUrl);
            notifyWebBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    webUrlInput.setEnabled(b);
                }
            });
            webUrlInput.setText(getStringPreference("alarmChannel_web_url"));

            // CHANNEL: VoIP
            notifyVoipBox = (CheckBox) findViewById(R.id.cbNotifyVoIP);
            voipRecipientInput = (EditText) findViewById(R.id.etVoIPRecipient);
            // Both the number field and the provider spinner follow the box, because onSave stores
            // the provider only for a checked VoIP channel.
            notifyVoipBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    voipRecipientInput.setEnabled(b);
                    voipProviderSpinner.setEnabled(b);
                }
            });
            voipRecipientInput.setText(getStringPreference("alarmChannel_voip_number"));

            // CHANNEL: email
            notifyEmailBox = (CheckBox) findViewById(R.id.cbNotifyEmail);
            emailServerInput = (EditText) findViewById(R.id.etEmailSMTPServer);
            emailServerPortInput = (EditText) findViewById(R.id.etEmailSMTPServerPort);
            emailRecipientInput = (EditText) findViewById(R.id.etEmailRecipient);
            // The server, port and recipient fields are switched together because onSave requires
            // all three when email is checked.
            notifyEmailBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    emailServerInput.setEnabled(b);
                    emailServerPortInput.setEnabled(b);
                    emailRecipientInput.setEnabled(b);
                }
            });

            emailServerInput.setText(getStringPreference("mail.out.server"));
            emailServerPortInput.setText(getStringPreference("mail.out.serverport"));
            emailRecipientInput.setText(getStringPreference("mail.out.recipient"));

            // license Activation
            activationCodeInput = (EditText) findViewById(R.id.etActivationCode);
            // check license and hide license group if valid
            JSONObject licenseToken = AppLicenseManager.getLicense(this);
            // A valid stored license hides the license label and code field with INVISIBLE, which
            // keeps their space in the layout, and with the field hidden no code can be entered.
            if (AppLicenseManager.isLicenseValid(this, licenseToken)) {
                findViewById(R.id.lblLicense).setVisibility(View.INVISIBLE);
                findViewById(R.id.lblActivationCode).setVisibility(View.INVISIBLE);
                activationCodeInput.setVisibility(View.INVISIBLE);
            }

            // deviceId
            deviceIdInput = (EditText) findViewById(R.id.etDeviceId);
            deviceIdInput.setText(getStringPreference("deviceId"));

        } catch (Throwable e) {
            logger.error(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On close, a local broadcast carries disableAlarms=false; this happens for every exit,
        // including import, restore, license finish and a normal save.
        Intent iBeacon = new Intent("it.aldea.verticalman.INTENT_DISABLE_ALARMS");
        iBeacon.putExtra("disableAlarms", false);
        sendLocalBroadcast(iBeacon);
    }

    /**
     * Runs the checks in order. Device id first, then license code or "at least one channel", then
     * each checked channel: call, SMS, web, email, VoIP. The first blank required field shows a
     * message and returns. Values already written in this pass stay stored. An unchecked channel is
     * turned off.
     */
    public void onSave(View view) {

        // check devideId
        if (!StringUtils.isBlank(deviceIdInput.getText().toString())) {
            // A blank device id leaves the stored value untouched rather than clearing it.
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "deviceId", deviceIdInput.getText().toString());
        }
        // check license
        if (!StringUtils.isBlank(activationCodeInput.getText().toString())) {
            // register license
            AppLicenseManager.activateLicense(ConfigWizardActivity.this, true, activationCodeInput.getText().toString(), null);
        } else  if (  !notifyCallBox.isChecked()
                && !notifySmsBox.isChecked()
                && !notifyWebBox.isChecked()
                && !notifyVoipBox.isChecked()
                && !notifyEmailBox.isChecked()) {
            // This check is reached only when no activation code was typed; with a code,
            // activation is requested and saving goes on even if every channel is off.
            showMessageThen(getString(R.string.channel_not_set),new BundleTask(){});
            return;
        }

        // Example: call checked with number 555, SMS checked but blank. The call flag and number
        // are stored, the SMS message appears, and web, email and VoIP keep their previous stored
        // values.
        if (notifyCallBox.isChecked()) {
            if (StringUtils.isBlank(callRecipientInput.getText())) {
                showMessageThen(getString(R.string.phonecall_not_set), new BundleTask() {});
                return;
            }
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_phoneCall", Boolean.TRUE);
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_phoneCall_number", callRecipientInput.getText().toString());
        } else {
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_phoneCall", Boolean.FALSE);
        }

        if (notifySmsBox.isChecked()) {
            if (StringUtils.isBlank(smsRecipientInput.getText())) {
                showMessageThen(getString(R.string.sms_number_not_set), new BundleTask() {
                });
                return;
            }
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_sms", Boolean.TRUE);
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_sms_number", smsRecipientInput.getText().toString());
        } else {
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_sms", Boolean.FALSE);
        }
        if (notifyWebBox.isChecked()) {
            if (StringUtils.isBlank(webUrlInput.getText())) {
                showMessageThen(getString(R.string.web_url_not_set), new BundleTask() {
                });
                return;
            }
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_web", Boolean.TRUE);
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_web_url", webUrlInput.getText().toString());
        } else {
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_web", Boolean.FALSE);
        }
        if (notifyEmailBox.isChecked()) {
            // All three email fields are required together, so one blank field blocks the whole
            // email step and everything after it, including VoIP.
            if (StringUtils.isBlank(emailRecipientInput.getText()) || StringUtils.isBlank(emailServerInput.getText()) || StringUtils.isBlank(emailServerPortInput.getText())) {
                showMessageThen(getString(R.string.mandatory_email_prefs), new BundleTask() {
                });
                return;
            }
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_email", Boolean.TRUE);
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "mail.out.server", emailServerInput.getText().toString());
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "mail.out.serverport", emailServerPortInput.getText().toString());
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "mail.out.recipient", emailRecipientInput.getText().toString());
            // The recipient address is also stored as the sender address.
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "mail.out.fromAddress", emailRecipientInput.getText().toString());
        } else {
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_email", Boolean.FALSE);
        }
        if (notifyVoipBox.isChecked()) {
            if (StringUtils.isBlank(voipRecipientInput.getText())) {
                showMessageThen(getString(R.string.voip_number_not_set), new BundleTask() {
                });
                return;
            }
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_voip", Boolean.TRUE);
            // The selected item's tag is stored as it stands, taken from voip_provider_values.
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "voip_provider", voipProviderSpinner.getSelectedItemTag());
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_voip_number", voipRecipientInput.getText().toString());
        } else {
            PreferenceUtils.putValue(ConfigWizardActivity.this, null, "alarmChannel_voip", Boolean.FALSE);
        }
        // Reached only when every checked channel passed its check.
        this.finish();
    }

    /**
     * Stores the new language, switches the locale and recreates; the next onCreate reads the
     * stored value, so the equality check stops a second recreate.
     */
    private void applyLanguage() {
        if (getStringPreference("language").equals(languageSpinner.getSelectedItemTag()))
            return;
        PreferenceUtils.putValue(this, null, "language", (String)languageSpinner.getSelectedItemTag());
        AppLicenseManager.setLocale(this, (String)languageSpinner.getSelectedItemTag());
        recreate();
    }

    private void restoreConfig() {
        // Opens the restore dialog for "VerticalMan.json"; runOnUiThread moves the message display
        // onto the UI thread whichever thread runs the task.
        AppLicenseManager.showRestoreDialog(this, new BundleTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Bundle data = getBundle();
                            String message = data.getString("message");
                            showMessageWithCallbacks(message, new BundleTask() {
                                @Override
                                public void run() {
                                    // The screen closes only when the result bundle has action
                                    // "finish", and only after the user acts on the message;
                                    // otherwise it stays open.
                                    if (data.containsKey("action") && data.getString("action").equals("finish")) {
                                        finish();
                                    }
                                }
                            }, null);
                        } catch (Exception e) {
                            logger.error(e);
                        }
                    }
                });
            }
        }, "VerticalMan.json");

    }

    private final BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (logger.isDebugEnabled()) logger.debug("License Activate message received." + intent.getIntExtra("responseCode", -1));

                // A missing responseCode reads as -1 and takes the error branch, which shows a
                // toast only when a description is present.
                if (intent.getIntExtra("responseCode", -1) == 0) {
                    // is this verticalman app related?
                    if (intent.hasExtra("appName") && intent.getStringExtra("appName").startsWith("VerticalMan")){
                        // Both conditions must hold: the activation imported a base configuration
                        // and the web_configuration preference is on; otherwise a successful
                        // activation leaves the screen open.
                        if (intent.getBooleanExtra("importedBaseConfig", false) && getBooleanPreference("web_configuration")) {
                            showToast("Configuration acquired from web during license auto-activation");
                            finish();
                        }
                    }
                } else {
                    if (intent.hasExtra("responseDescription"))
                        showToast("Error activating license : " + intent.getStringExtra("responseDescription"));
                }
            } catch (Exception e) {
                logger.error("E002", "Error mHandleLicenseActivated ", e);
            }
        }
    };

}

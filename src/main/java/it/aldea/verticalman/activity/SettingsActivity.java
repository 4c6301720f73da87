/*
 * Runs the settings screen: it sets up the preference items, reacts to clicks and value changes,
 * and saves, publishes, exports or backs up the configuration. onCreate takes a JSON snapshot of
 * every shared preference, and onPostCreate calls configureFragmentPreferences, which pauses the
 * alarms and attaches the listeners. While the screen is in the foreground, each observed change
 * refreshes summaries and stamps configurationDate; confirmExit compares that stamp with
 * webPublishedDate before leaving. onDestroy takes a second snapshot, logs the difference between
 * the two and re-enables the alarms. Publishing and exporting strip the same four secret keys with
 * removeSecrets.
 */
package it.aldea.verticalman.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.aldea.android.activity.AbstractPreferenceActivity;
import it.aldea.android.activity.AlertActivity;
import it.aldea.android.activity.DeviceBleListActivity;
import it.aldea.android.activity.QRCodeGetConfActivity;
import it.aldea.android.activity.QRCodeShowConfActivity;
import it.aldea.verticalman.R;
import it.aldea.verticalman.VerticalManApp;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.config.AppLicenseManager;
import app.config.ConfigHelper;
import app.config.ErrorReporter;
import app.config.RestApiClient;
import app.device.BundleTask;
import app.device.ContactLookup;
import app.device.DeviceUtils;
import app.device.PreferenceUtils;
import app.data.NamedValue;
import app.data.UserSession;
import app.gateway.HwgGateway;
import app.listener.Device;
import app.listener.FlicButtonListener;
import app.listener.FlicManager;
import app.mail.MailIntentBuilder;
import app.util.DateUtils;
import app.util.FileUtils;
import app.util.StringUtils;
import check.ConfigCheckResult;
import app.locale.LocaleHelper;

import org.acra.ACRA;
import org.altbeacon.beacon.BeaconTransmitter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity delle preferenze per la configurazione dell'App.
 */
public class SettingsActivity extends BasePreferenceActivity 
                              implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Clickable entry that opens the BLE device list with request code 4; its summary mirrors the
	 * text of externalSensorDevicePref.
	 */
	private Preference selectExternalSensorPref;
	/**
	 * Removed from the screen in configureFragmentPreferences but kept as a reference, so
	 * onActivityResult case 4 can store the chosen device name through it.
	 */
	private EditTextPreference externalSensorDevicePref;

	/**
	 * Opens the device list with request code 5; onActivityResult writes the returned
	 * deviceAddress into gasDevicePref and copies it into this summary.
	 */
	private Preference selectGasDevicePref;
	private EditTextPreference gasDevicePref;
	/**
	 * Same pattern as the gas pair, using request code 6 and the hidden heart_device value.
	 */
	private Preference selectHeartDevicePref;
	private EditTextPreference heartDevicePref;

	/**
	 * Starts Flic pairing; each paired device id is appended to the hidden panic_button_device
	 * value.
	 */
	private Preference selectPanicButtonPref;
	/**
	 * Removes every device known to FlicManager and clears panic_button_device.
	 */
	private Preference removePanicButtonPref;

    /**
     * A field rather than a local so the mail task built in the export handler can still read it
     * when the user confirms the dialog later.
     */
    private String deviceId;
    /**
     * Set in attachBaseContext, before onCreate, with "en" as the fallback;
     * showLimitedVersionDialog uses it to choose the site path.
     */
    private String language;

    /**
     * JSON copy of all preferences taken at the end of onCreate; logConfigurationDiff removes keys
     * from it in place.
     */
    private JSONObject initialPreferences;
    /**
     * Filled in onDestroy just before logConfigurationDiff compares it with initialPreferences.
     */
    private JSONObject finalPreferences;

    /**
     * Visualizza la finestra relativa al risultato del parsing delle preferenze
     */
	private void showConfigCheckResult() {
	    // Only opens the result screen; the check itself is done by the started activity.
	    Intent i = new Intent(this, CheckConfigResultActivity.class);
		startActivity(i);    			
	}

	/*
	 * Alert su uscita dalle preferences
	 */
	private void confirmExit() {
		// Stored dates use "dd MMM yyyy HH:mm:ss" with UK month names; the fallback string for a
		// missing key parses with the same pattern.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SimpleDateFormat fmt = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.UK);
		
		// Se si disattiva l'invio SMS via web cancella le credenziali Aruba
		if (!sharedPreferences.getBoolean("alarmChannel_webSMS", false)) {
			// This runs on every exit attempt, before any dialog appears, so the two keys are
			// blanked even if the user then stays on the screen.
			PreferenceUtils.putValue(this, sharedPreferences, "_arubaUserKey", "");
			PreferenceUtils.putValue(this, sharedPreferences, "_arubaToken", "");
		}
		
		// Controlla la configurazione e mostra se in errore o se si esce prima di aver pubblicato le modifiche
		String msgConfigCheck = getString(R.string.are_you_sure_to_left_settings);
		// The detailed check runs on every exit attempt; when it fails, its message is placed in
		// front of the normal confirmation text.
		ConfigCheckResult ccr = ConfigHelper.checkConfigDetailed(this, PreferenceManager.getDefaultSharedPreferences(this), true);
		if (!ccr.isValid()) {
			// The result reads like "ATTENTION:<check message>", a blank line, then the
			// are-you-sure question, with the attention word upper-cased in the current locale.
			msgConfigCheck = getString(R.string.attention).toUpperCase() + ":" + ccr.getMessage() + "\n\n" + msgConfigCheck;
		}
		try {
			try {
				// Shown only when web configuration is on and webPublishedDate is strictly earlier
				// than configurationDate. A missing webPublishedDate falls back to the epoch
				// string, so any later stamp triggers the dialog. If both keys are missing the two
				// values are equal and the code falls through.
				if (sharedPreferences.getBoolean("web_configuration", false) &&
				    fmt.parse(sharedPreferences.getString("webPublishedDate", "01 Jan 1970 01:00:00")).before(fmt.parse(sharedPreferences.getString("configurationDate", "01 Jan 1970 01:00:00")))) {
					new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
					    .setTitle(R.string.close)
					    .setMessage(getString(R.string.leave_changed_configuration_without_publish))
					    .setPositiveButton(getString(R.string.publish_config), new DialogInterface.OnClickListener() {
					        // With exitOnSuccess true, publishConfiguration finishes the activity
					        // only when the server returns responseCode 0; on failure the screen
					        // stays open.
					        public void onClick(DialogInterface dialog, int which) {
					        	// Pubblica la configurazione 
					        	publishConfiguration(true);
					        }
					    })
					    .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
					        // Leaves without publishing, so webPublishedDate stays older than
					        // configurationDate and the same prompt appears on the next exit.
					        public void onClick(DialogInterface dialog, int which) {
					        		// Esce dall'activity delle preferences
					        	finish(); 
					        }
					    })
					    .show();
					// Prevents the generic confirmation below from opening on top of the publish
					// prompt.
					return;
				}
			} catch (ParseException e) {
				// A stored date that cannot be parsed skips the publish prompt and falls through
				// to the generic confirmation.
				logger.error(e);
			}

			// Generic exit confirmation; its message may carry the configuration check errors. The
			// null negative listener only dismisses the dialog.
			new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.close)
	        .setMessage(msgConfigCheck)
	        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	            		// Esce dall'activity delle preferences
	            	finish(); 
	            }
	        })
	        .setNegativeButton(getString(R.string.no), null)
	        .show();
		} catch(Exception ex) {
			logger.error(ex);
		}
	}
	
	/**
	 * Disabilita o riabilita gli allarmi
	 * 
	 * @param requireUnlock
	 */
	private void setAlarmsDisabled(boolean requireUnlock){
		// Called with true at the start of configureFragmentPreferences and with false in
		// onDestroy, so alarms are held off while this screen exists.
		if (logger.isDebugEnabled()) logger.debug("Require "+(requireUnlock?"Disable":"Enable")+"Alarms");
		// The flag goes out as a local broadcast under the disableAlarms extra; any receiver of
		// this action decides what to do with it.
		Intent i = new Intent("it.aldea.verticalman.INTENT_DISABLE_ALARMS");
		i.putExtra("disableAlarms", requireUnlock);
		sendLocalBroadcast(i);
	}

	/**
	 * Rimuove dalla configurazione le chiavi riservate.
	 *
	 * @param map
	 * @return
	 */
	private JSONObject removeSecrets(Map map) {
		// The same four keys are excluded in logConfigurationDiff; a new secret key has to be
		// added in both places to stay out of exports, publishes and logs.
		final String SECRET_FIELDS[] = {"_arubaUserKey", "_arubaToken", "cloudFcmToken", "configuration_password"};
		// The removals below act on this new JSONObject, not on the map passed in; removing a key
		// that is absent does nothing.
		JSONObject mapWithoutSecrets = new JSONObject(map);

		for (int i=0; i<SECRET_FIELDS.length; i++) {
			mapWithoutSecrets.remove(SECRET_FIELDS[i]);
		}

		return mapWithoutSecrets;
	}

	/**
	 * Publish the Configuration to the Web Server
	 *
	 * @param exitOnSuccess
	 */
	private void publishConfiguration(boolean exitOnSuccess) {
		// The background thread does the network call; every toast and the finish() call are
		// posted back with runOnUiThread.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Run the save in another Thread to don't take Exceptions (android.os.NetworkOnMainThreadException)
		Thread t = new Thread(new Runnable() {

			public void run() {
				try{
					if (logger.isDebugEnabled()) logger.debug("publish Configuration via Web");

					// Without both a device id and a URL, the method shows a toast and returns
					// before any network call.
					if (StringUtils.isBlank(prefs.getString("deviceId", "")) || StringUtils.isBlank(prefs.getString("configuration_url", ""))) {
						SettingsActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(SettingsActivity.this, "Configure Device Id and url for publish the configuration.", Toast.LENGTH_LONG).show();			
							}
						});
						return;
					}

					// The gateway is built on every publish from the current configuration_url.
					RestApiClient gatewayManager = new HwgGateway(prefs.getString("configuration_url", ""));
					// Credentials are set only when a user name is present; the password may still
					// be blank.
					if (!StringUtils.isBlank(prefs.getString("configuration_user", ""))) {
						UserSession credentials = new UserSession();
						credentials.setUsername(prefs.getString("configuration_user", ""));
						credentials.setPassword(prefs.getString("configuration_password", ""));
						gatewayManager.setCredentials(credentials);
					}

					// Prepara la configurazione
					Map<String,?> allEntries = prefs.getAll();
					JSONObject mapWithoutSecrets = removeSecrets(allEntries);

					// Publish the configuration to the Cloud
					final JSONObject jResponse = gatewayManager.putConfig("VerticalMan.json."+prefs.getString("deviceId", ""), mapWithoutSecrets.toString());
					// Only responseCode 0 stamps webPublishedDate, which stops confirmExit from
					// asking to publish until configurationDate moves past it again.
					if (jResponse.getInt("responseCode") == 0) {
						AppLicenseManager.stampWebPublishedDate(SettingsActivity.this);
					}

					// The server's responseDescription is shown whatever the result; the screen
					// closes only when the caller asked for it and the code is 0.
					SettingsActivity.this.runOnUiThread(new Runnable() {					
						public void run() {
							try{
								// Mostra il messaggio
								Toast.makeText(SettingsActivity.this, jResponse.getString("responseDescription"), Toast.LENGTH_LONG).show();			
								
								// Esce dall'activity SettingsActivity delle preferences
								if (exitOnSuccess && jResponse.getInt("responseCode") == 0)
									finish();
							}catch(JSONException e){
								logger.error(e);
							}
						}
					});

				} catch (final Exception e) {
					// Reached by network errors and also by a response without responseCode,
					// because the getInt call above throws JSONException.
					logger.error(e);
					SettingsActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							try{
								Toast.makeText(SettingsActivity.this, "Error publishing configuration "+prefs.getString("configuration_url", "")+" :"+e.getMessage(), Toast.LENGTH_LONG).show();
							} catch(Throwable ex) {
								logger.error(ex);
							}
						}
					});

				}
			}

		});
		t.start();
	}

	/**
	 * Visualizza log delle modifiche della configurazione
	 */
	private void logConfigurationDiff() {
		// Mutates both snapshots, so it must run after finalPreferences is set and should run only
		// once per screen session.
		try{
			// Remove eventless entry
			initialPreferences.remove("configurationDate");
			finalPreferences.remove("configurationDate");

			// Esclude i valori riservati dal log
			for (String secretKey : new String[] {"_arubaUserKey", "_arubaToken", "cloudFcmToken", "configuration_password"}) {
				initialPreferences.remove(secretKey);
				finalPreferences.remove(secretKey);
			}

            // Both JSON strings go back into plain maps through Gson, so numbers from both sides
            // are read the same way before they are compared.
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> initialEntries = gson.fromJson(initialPreferences.toString(), type);
            Map<String, Object> finalEntries = gson.fromJson(finalPreferences.toString(), type);
            
            // Guava's MapDifference text starts with "equal" only when the maps match; otherwise
            // it starts with "not equal" and lists the left-only, right-only and differing
            // entries.
            MapDifference<String, Object> diff = Maps.difference(initialEntries, finalEntries);

            String resultDiff = diff.toString();
            if (!resultDiff.startsWith("equal")) logger.info("Configuration updated in : "+resultDiff);

		} catch (Exception ex) {
			// Throw exception managed as warning
			logger.warn("Ignored", ex);
		}
	}
	
	/**
	 * Visualizza versione limitata
	 * 
	 * @param context
	 */
	public void showLimitedVersionDialog(final Context context) {
		// The first BundleTask does nothing beyond the base run, so that button simply continues.
		// The second opens the vendor site, adding an "en/" path segment only when language is
		// exactly "en".
		showActionMessage(
				getString(R.string.apk_without_SMS),
				new BundleTask(),
			new BundleTask() {
				public void run() {
					super.run();
					// Apre il sito del produttore
					DeviceUtils.openUrl(context, "https://www.vendor.example/"+(language.equals("en")?"en/":"")+"verticalman");															
				}
			}, getString(R.string.continue_limited_version), getString(R.string.go_aldea_site));
	}

	/**
	 * Runs before onCreate: the language is read from the base context's preferences and that
	 * context is wrapped with the locale, so every resource of this activity resolves in that
	 * language.
	 */
	@Override
    protected void attachBaseContext(Context base) {
		try {
			language = PreferenceManager.getDefaultSharedPreferences(base).getString("language", "en");
			SettingsActivity.super.attachBaseContext(LocaleHelper.applyLocale(base, language));
		} catch (Throwable ex) {
			// logger is checked for null because this method can run before the field is usable.
			if (logger!=null) logger.error(ex);
		}
    }

	/**
	 * Every step sits in one try block. Several lookups are used without a null check, so a
	 * missing key ends in the catch at the bottom, which reports the error and closes the screen.
	 */
	@Override
	protected void configureFragmentPreferences(GeneralPreferenceFragment currentFragment) {
		try {
			if (logger.isDebugEnabled()) logger.debug("SettingsActivity.onPostCreate start");

			// Riferimento all'activity usato dai listener
	    	final Activity context = this;

			// Disable Monitors
			setAlarmsDisabled(true);

			// Nasconde menu SMS se non disponibile
			if (!ConfigHelper.hasPermission(this, Manifest.permission.SEND_SMS)) {
				
		        // Se NON e' abilitato l'uso di Send SMS, rimuove la categoria SMS
				PreferenceScreen prefScreenNotification = (PreferenceScreen) lookupPreference(currentFragment, "scrNotification");
				if (prefScreenNotification!=null) {
			        PreferenceScreen prefScreenSMS = (PreferenceScreen) prefScreenNotification.findPreference("scrSMSNotification");
			        if (prefScreenSMS!=null && lookupPreference(currentFragment, "catSMS") != null)
			         	prefScreenSMS.removePreference(lookupPreference(currentFragment, "catSMS"));
				}

				if (!ConfigHelper.hasPermission(this, Manifest.permission.SEND_SMS)) {
					// Mostra dialog relativo versione limitata
					showLimitedVersionDialog(this);
				}	        	
			}
			
			// Aggiunge i click su About
			lookupPreference(currentFragment, "prefInfo").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				// Returning false leaves further click handling to the framework after the About
				// screen is started.
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(context, AboutActivity.class));
					return false;
				}
			});
			
			// Aggiunge i click per visualizzare il Diario
			lookupPreference(currentFragment, "prefDiary").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
			    		startActivity(new Intent(context, AlertActivity.class));
					return false;
				}
			});
			
			// Aggiunge il click per la modifica della lingua
			Preference languagePref = (Preference)lookupPreference(currentFragment, "language");
			if (languagePref != null) {
				languagePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					// sendCommand(20) notifies other components. LocaleHelper stores the new
					// language, and recreate() rebuilds the activity so attachBaseContext applies
					// that language. Returning true accepts the value.
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						logger.debug("Language changed in "+newValue.toString());
						
						// Notifica il cambio lingua
						sendCommand(20, null);
												
						LocaleHelper.setLanguage(context, newValue.toString());
                        recreate();		
						
						return true;
					}
				});
			}

			// Aggiunge validazione sul Device id
			EditTextPreference deviceIdPref = (EditTextPreference) lookupPreference(currentFragment, "deviceId");
			if (deviceIdPref!=null) {
				deviceIdPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					// Returning false rejects the edit and keeps the old id. The pattern allows
					// letters, digits and underscore, and also accepts an empty string: "VM_01"
					// passes, "VM-01" does not. The id becomes part of published and mailed names.
					public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Validazione
						String value = (String)newValue;
						if (!value.matches("^[a-zA-Z0-9_]*$")) {
							return false;
						}	        		          
						return true;
					}
				});
			}
			
			// Disabilita la precisione se il fornitore GPS e' "S"
			final ListPreference gpsPrecisionPref = (ListPreference) lookupPreference(currentFragment, "gps_precision");
			ListPreference gpsSupplierPref = (ListPreference) lookupPreference(currentFragment, "gps_supplier");
			if (gpsSupplierPref!=null) {
				gpsSupplierPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					// Supplier "S" disables the precision item; any other value enables it.
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String value = (String)newValue;
						if (value.equals("S")) {
							gpsPrecisionPref.setEnabled(false);
						} else {
							gpsPrecisionPref.setEnabled(true);
						}
						return true;				
					}
				});
				
				// Si sicura che il valore iniziale sia congruo
				if (PreferenceManager.getDefaultSharedPreferences(this).getString("gps_supplier", "G").equals("S")) {
					gpsPrecisionPref.setEnabled(false);
				} else {
					gpsPrecisionPref.setEnabled(true);
				}
			}

			// Disabilita la registrazione delle chiamate da Android 10
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// On Android 10 and later, recording is forced off; setChecked(false) also writes
				// false to the preference.
				CheckBoxPreference phoneCallRecorderPref = (CheckBoxPreference) lookupPreference(currentFragment, "alarmChannel_phoneCall_recorder");
				phoneCallRecorderPref.setChecked(false);
				phoneCallRecorderPref.setEnabled(false);
			}

			// Imposta le preferenze di licenza
			setupLicensePreferences(currentFragment, ConfigHelper.getAppName2());

			// Rimuove allarme caduta e disinstallazione se non supportati
			PreferenceCategory catAdvanced = (PreferenceCategory)lookupPreference(currentFragment, "catAdvanced");
			PreferenceCategory catAlarms = (PreferenceCategory)lookupPreference(currentFragment, "catAlarms");

			// The fall alarm items and allowUninstall are kept only when isSonim() is true and
			// isExHandy() is false; otherwise all three are removed.
			if (catAdvanced!=null && catAlarms!=null && (!ConfigHelper.isSonim() || ConfigHelper.isExHandy())) {
				catAlarms.removePreference(lookupPreference(currentFragment, "fallAlarm"));
				catAlarms.removePreference(lookupPreference(currentFragment, "fallAlarmLimit"));

				catAdvanced.removePreference(lookupPreference(currentFragment, "allowUninstall"));
			}
			
			// Imposta Bluetooth
			final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// Aggiunge i click su la selezione delle aree IPS
			Preference areaListPref = lookupPreference(currentFragment, "IPS_areas_select");
			if (areaListPref!=null) {
				areaListPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
					    // The IPS item opens the list with no extra, while the WiFi item below
					    // passes ipsPreferences=WiFi_areas.
					    startActivity(new Intent(context, ListIPSAreasActivity.class));
						return true;
					}
				});
			}
			
			// Prepara e imposta il Preference relativo a WiFi_areas_select
			areaListPref = lookupPreference(currentFragment, "WiFi_areas_select");
			if (areaListPref!=null) {
				areaListPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(context, ListIPSAreasActivity.class);
						intent.putExtra("ipsPreferences", "WiFi_areas");
					    startActivity(intent);
						return true;
					}
				});
			}
			
			// Rimuove Bluetooth se non disponibili
			PreferenceCategory catExternalSensor = (PreferenceCategory)lookupPreference(currentFragment, "catExternalSensor");
			externalSensorDevicePref = (EditTextPreference) lookupPreference(currentFragment, "externalSensorDevice");
			// Removing it from the category hides the item, but the object can still store its
			// key's value, which onActivityResult sets.
			catExternalSensor.removePreference(externalSensorDevicePref); // Sempre fuori dallo schermo
			if (mBluetoothAdapter == null) {
				catExternalSensor.setEnabled(false);
			}	        	
					
			// Aggiunge i click per ricercare il device BLE da usare come sensore
			selectExternalSensorPref = lookupPreference(currentFragment, "select_external_sensor");
			if (selectExternalSensorPref!=null) {
				selectExternalSensorPref.setSummary(externalSensorDevicePref.getText());
				selectExternalSensorPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// launch device list activity
						Intent newIntent = new Intent(context, DeviceBleListActivity.class);
						// Request code 4 is handled by onActivityResult, which stores the returned
						// deviceName.
						startActivityForResult(newIntent, 4);
						
						return true;
					}
				});
			}

			// Rimuove il device Gas dallo schermo
			PreferenceCategory catGasAlarm = (PreferenceCategory)lookupPreference(currentFragment, "catGasAlarm");
			gasDevicePref = (EditTextPreference) lookupPreference(currentFragment, "gas_device");
			catGasAlarm.removePreference(gasDevicePref); // Sempre fuori dallo schermo
						
			// Aggiunge i click per ricercare il device BLE da usare come sensore
			selectGasDevicePref = lookupPreference(currentFragment, "select_gas_device");
			if (selectGasDevicePref!=null) {
				selectGasDevicePref.setSummary(gasDevicePref!=null?gasDevicePref.getText():"");
				selectGasDevicePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Notifica ai servizi l'avvio della selezione del device
						sendServiceCommand(10, null);

						Bundle extras = new Bundle();
						Intent newIntent = new Intent(context, DeviceBleListActivity.class);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							newIntent.putExtra("scanNameFilter", "GX3RPro");
						}
						// Request code 5 leads to deviceAddress being stored in gas_device,
						// followed by service command 8.
						startActivityForResult(newIntent, 5);
						
						return false;
					}
				});
			}						
			
			// Rimuove il device Cardio dallo schermo
			PreferenceCategory catHeartAlarm = (PreferenceCategory)lookupPreference(currentFragment, "catHeartAlarm");
			heartDevicePref = (EditTextPreference) lookupPreference(currentFragment, "heart_device");
			catHeartAlarm.removePreference(heartDevicePref); // Sempre fuori dallo schermo
						
			// Aggiunge i click per ricercare il device BLE da usare come sensore
			selectHeartDevicePref = lookupPreference(currentFragment, "select_heart_device");
			if (selectHeartDevicePref!=null) {
				selectHeartDevicePref.setSummary(heartDevicePref!=null?heartDevicePref.getText():"");
				selectHeartDevicePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Notifica ai servizi l'avvio della selezione del device
						sendServiceCommand(18, null);
						
						Bundle extras = new Bundle();
						Intent newIntent = new Intent(context, DeviceBleListActivity.class);
						startActivityForResult(newIntent, 6);
						
						return false;
					}
				});
			}						

	        Preference logToCloudPref = lookupPreference(currentFragment, "prefLogToCloud");
			if (logToCloudPref!=null) {
				logToCloudPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							ConfigHelper.openLogHelpDesk(context, logger);
						} catch (Exception e) {
							logger.error(e);
							Toast.makeText(context, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();			
						}
						return true;
					}
				});
	        }			

	        Preference manualPref = lookupPreference(currentFragment, "prefManual");
			if (manualPref!=null) {
				manualPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

							// Language "en" selects the English guide; any other value selects the
							// other file.
							String manualUrl = "www.vendor.example/" + (sharedPreferences.getString("language", "en").equals("en")?"download/VerticalMan%20-%20The%20Complete%20Guide.pdf":"download/VerticalMan%20-%20La%20Guida%20Completa.pdf");
							DeviceUtils.openUrl(context, "https://"+manualUrl);
						} catch (Exception e) {
							logger.error(e);
						}
						return true;
					}
				});
	        }			

	        Preference checkPref = lookupPreference(currentFragment, "prefBackButton");
			if (checkPref!=null) {
				checkPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
					    	// Esce dall'activity delle preferences verificando la correttezza della configurazione
						confirmExit();    	
						return true;
					}
				});
	        }			

	        Preference exportPref = lookupPreference(currentFragment, "prefExportButton");
			if (exportPref!=null) {
				exportPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
							// Saved in the field so the mail task, which runs only after the user
							// answers the dialog, names the right device.
							deviceId = sharedPreferences.getString("deviceId", "");

							Map<String,?> allEntries = sharedPreferences.getAll();
							JSONObject mapWithoutSecrets = removeSecrets(allEntries);

							// Export nel JSON
							FileUtils.writeText(ConfigHelper.getAppFolder(context) + "/VerticalManConfig.json", mapWithoutSecrets.toString());
							
							// Salva come testo leggibile...
						    String config = "";
						    // Only keys with a visible Preference and no secret are written, one line per key as
						    // "key;title;value". String values are quoted, for example
						    // deviceId;<title>;"VM_01". Strings are tried first, then ints, then
						    // booleans. Each getter throws ClassCastException when the stored type
						    // differs.
						    for(String key : allEntries.keySet()) {
								// Cerca la Preference e se trovata ne scrive chiave, titolo e valore
						    	Preference p = lookupPreference(currentFragment, key);
								if (p!=null && mapWithoutSecrets.has(key)) {
							    	try{
							        	config += key +";"+p.getTitle()+";\""+sharedPreferences.getString(key, "") + "\"\n";
							    	} catch (ClassCastException ex) {
							    		try{
							    			// A stored value of any other type, such as a long,
							    			// float or string set, also makes getBoolean throw;
							    			// that reaches the outer catch, which shows an error
							    			// toast and skips the rest of the export.
							    			config += key +";"+p.getTitle()+";"+sharedPreferences.getInt(key, 0) + "\n";
							    		} catch (ClassCastException ex2) {
							    			config += key +";"+p.getTitle()+";"+sharedPreferences.getBoolean(key, false) + "\n";								
							    		}
							    	}				       
								}
						     }
							// Written after the JSON file; its path is shown in the confirmation
							// dialog.
							FileUtils.writeText(ConfigHelper.getAppFolder(context) + "/VerticalManConfig.csv", config);
							
							logger.alert("A000", "Configuration exported");

							// Builds a mail with an empty recipient and the JSON export attached;
							// errors are only logged.
							BundleTask mailConfiguration = new BundleTask() {

								public void run() {
								    try {
										MailIntentBuilder mailBuilder = new MailIntentBuilder(context, "", "VerticalMan Configuration for device "+deviceId, "In attach the exported VerticalMan configuration");
										mailBuilder.addAttachment(ConfigHelper.getAppFolder(context) + "/VerticalManConfig.json");
										mailBuilder.send();
									} catch (Exception e) {
										logger.error(e);
									}
								}
								
							};
							
							// Yes runs the mail task; No runs an empty task, so the files stay
							// exported either way.
							showActionMessage(context.getString(R.string.config_export_ok, ConfigHelper.getAppFolder(context) + "/VerticalManConfig.csv"), mailConfiguration, new BundleTask() {
								public void run() {
								}
							}, getString(R.string.yes), getString(R.string.no));						

						} catch (Exception e) {
							logger.error(e);
							Toast.makeText(context, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();			
						}
						return true;
					}
				});
	        }			

	        // Imports
	        Preference importPref = lookupPreference(currentFragment, "prefImportButton");
			if (importPref!=null) {
				importPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						logger.info("Importing preferences");
						try {
							// The date is stamped after import, so with web configuration on, the
							// imported setup counts as newer than the last publish. On failure the
							// screen stays open with the failure toast.
							ConfigHelper.importConfig(context);
							AppLicenseManager.stampConfigurationDate(context);

							Toast.makeText(context, context.getString(R.string.config_import_ok), Toast.LENGTH_LONG).show();			
							logger.alert("A000", context.getString(R.string.config_import_ok));

							// Esce dall'activity delle preferences
							finish();
						} catch (Exception e) {
							Toast.makeText(context, context.getString(R.string.config_import_ko), Toast.LENGTH_LONG).show();			
							logger.error(e);
						}
						return true;
					}
				});
	        }			

			checkPref = lookupPreference(currentFragment, "prefCheckButton");
			if (checkPref!=null) {
				checkPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							showConfigCheckResult();
						} catch (Exception e) {
							logger.error(e);
							Toast.makeText(context, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();			
						}
						return true;
					}
				});
	        }			

			// Test & Get Configuration
			Preference getConfigPref = lookupPreference(currentFragment, "prefGetConfig");
			if (getConfigPref!=null) {
				getConfigPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							// Sent as a global broadcast, unlike the local one in
							// setAlarmsDisabled, and the screen closes right after.
							sendBroadcast(new Intent("it.aldea.verticalman.INTENT_CHECK_CONFIG_UPDATE"));

							// Esce dall'activity delle preferences
							finish();
						} catch (Exception e) {
							logger.error(e);
							Toast.makeText(context, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();			
						}
						return true;
					}
				});
	        }			

			// Publish Configuration
			Preference PublishPref = lookupPreference(currentFragment, "prefPublishConfig");
			if (PublishPref!=null) {
				PublishPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							// false keeps the screen open after a successful publish; errors on
							// the worker thread are reported there, not in this catch.
							publishConfiguration(false);
						} catch (Exception e) {
							logger.error(e);
							Toast.makeText(context, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();			
						}
						return true;
					}
				});
	        }	
							
			// Backup Configuration
			Preference backupPref = lookupPreference(currentFragment, "prefBackupConfigButton");
			if (backupPref!=null) {
				backupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							// The file name matches the one passed to showServerMessage by the
							// restore item. The callback reads the server reply from the
							// "jResponse" bundle key.
							backupToCloud(
								"VerticalMan.json",
								null,
								null,
								null,
								new BundleTask() {
									@Override
									public void run() {
										try {
											super.run();
											
											// Risposta del Server
											Bundle b = this.getBundle();
											// A missing bundle or key is only logged; the user
											// sees no message.
											if (b==null || !b.containsKey("jResponse")) {
												logger.error("Error returned by Backup Cloud");
												return;
											}
											
											long startTimeMillis = System.currentTimeMillis();
											final JSONObject jResponse = new JSONObject(b.getString("jResponse"));
											logger.debug("Time to send Log to Cloud:" + DateUtils.secondsSince(startTimeMillis) + "sec");

											// Dialogs are posted with runOnUiThread because the
											// callback body is not assumed to run on the UI
											// thread.
											SettingsActivity.this.runOnUiThread(new Runnable() {
												public void run() {
													try{
														// Success shows the backupId and closes the settings
														// when that message is confirmed; any other code
														// shows the server description and the screen stays
														// open.
														if (jResponse.getInt("responseCode") == 0){
															String backupId = jResponse.getString("backupId");
															
															// Visualizza il backupId ed esce alla conferma
															SettingsActivity.this.showMessage(SettingsActivity.this.getString(R.string.backupConfigConfirmed, backupId), new BundleTask(){
																@Override
																public void run() {
																	super.run();
																	
																	// Possiamo uscire dalle Config...
																	SettingsActivity.this.finish();
																}
															}, null);
														}else{
															SettingsActivity.this.showMessage(jResponse.getString("responseDescription"), null, null);
														}
													}catch(JSONException e){
														logger.error(e);
													}
												}
												
											});

										} catch (Exception e) {
											logger.error(e);
										}
									}
								});
						} catch (Exception e) {
							logger.error(e);
							Toast.makeText(context, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();			
						}
						return true;
					}
				});
	        }			
			
	        // Restore Configuration
	        Preference restorePref = lookupPreference(currentFragment, "prefRestoreConfigButton");
			if (restorePref!=null) {
				restorePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							showServerMessage("VerticalMan.json");
						} catch (Exception e) {
							logger.error(e);
							Toast.makeText(context, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();			
						}
						return true;
					}
				});
	        }			
	        
			// Esporta il Diario in CSV
			Preference exportDiaryPref = lookupPreference(currentFragment, "prefExportDiary");
			if (exportDiaryPref!=null) {
				exportDiaryPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							// The diary goes to a fixed file in the app folder; a later export
							// replaces it if FileUtils.writeText overwrites.
							String vmLogFile = ConfigHelper.getAppFolder(context)+"/VerticalManDiary.csv";
							ErrorReporter.exportLog(vmLogFile);

							Toast.makeText(context, getString(R.string.exportDiary)+":"+vmLogFile, Toast.LENGTH_LONG).show();			
						} catch (Exception e) {
							logger.error(e);
							Toast.makeText(context, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();			
						}
						return true;
					}
				});
	        }			

			// Invia nel caso dei destinatari compilati il template in formato CNF;...
	        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	        Preference toEcoroPref = lookupPreference(currentFragment, "prefTemplateToEcoro");

	        // Visualizza il pulsante SOLO se SMS abilitati
	        if (!sharedPreferences.getBoolean("alarmChannel_sms", false) || 
	            !(sharedPreferences.getString("smsTemplate1", "").startsWith("VM;")
	             || sharedPreferences.getString("smsTemplate2", "").startsWith("VM;")
	             || sharedPreferences.getString("smsTemplate3", "").startsWith("VM;")
	             || sharedPreferences.getString("smsTemplate4", "").startsWith("VM;")
	             || sharedPreferences.getString("smsTemplate5", "").startsWith("VM;"))
	        	) {
		        PreferenceCategory catSMS = (PreferenceCategory)lookupPreference(currentFragment, "catSMS");
				if (catSMS!=null) {
					catSMS.removePreference(toEcoroPref);
				}
	        	
	        } else {
				toEcoroPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
				        // Preferences are read when the button is clicked, so the numbers and
				        // templates are the current ones.
				        final SmsManager smsManager = SmsManager.getDefault();
				        ArrayList<String> parts;
				        
				        for (int i=1; i<=5; i++) {
					        // The first number key has no suffix and the others do: i=1 reads
					        // alarmChannel_sms_number, i=3 reads alarmChannel_sms_number3.
					        String alarmNumber = sharedPreferences.getString("alarmChannel_sms_number"+(i==1?"":Integer.toString(i)), "");
					        
					        if (sharedPreferences.getString("smsTemplate"+i, "").startsWith("VM;") && 
				            	!StringUtils.isBlank(alarmNumber)) {	            
				            	// Invia il messaggio suddiviso in parti
					        	parts = smsManager.divideMessage("CNF:"+sharedPreferences.getString("smsTemplate"+i,""));
					        	smsManager.sendMultipartTextMessage(alarmNumber, null, parts, null, null);
					        	logger.info("Sent SMS template "+i+" to "+alarmNumber);
					        }
				       }

				        // A click only triggers the sends and logs each one; nothing is shown to
				        // the user.
				        return false;
					} 
				});
	        }
			
			
			// Configurazione tramite QR Code
			Preference createQRPref = lookupPreference(currentFragment, "prefCreateQRCoreButton");
			if (createQRPref!=null) {
				createQRPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							startActivity(new Intent(context, QRCodeShowConfActivity.class));
						} catch (Exception e) {
							logger.error(e);
						}
						return true;
					}
				});
	        }			

			Preference getQRPref = lookupPreference(currentFragment, "prefGetQRCoreButton");
			if (getQRPref!=null) {
				getQRPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							// The QR reader is started for a result with request code 15.
							startActivityForResult(new Intent(context, QRCodeGetConfActivity.class), 15);
						} catch (Exception e) {
							logger.error(e);
						}
						return true;
					}
				});
	        }			

			// Se verifica che i beacon non sono supportati disabilita e mette messaggio
	        Preference socialDistancingPref = lookupPreference(currentFragment, "socialDistancingAlarm");
	        // Any non-zero result is treated as unsupported: the alarm is forced off in storage,
	        // and the item is disabled with an explanation each time the screen opens.
	        if (BeaconTransmitter.checkTransmissionSupported(this) != 0) {
	        	PreferenceUtils.putValue(this, null, "socialDistancingAlarm", false);
	        	socialDistancingPref.setSummary("Not supported for this device");
	        	socialDistancingPref.setEnabled(false);
	        }
			
	        // Aggiunge elenco sim per Multi-SIM
	    	ListPreference smsPrefMainSIM = (ListPreference)lookupPreference(currentFragment, "alarmChannel_sms_mainSIM");
	        if (smsPrefMainSIM!=null) {
	        	PreferenceCategory catSMS = (PreferenceCategory)lookupPreference(currentFragment, "catSMS");
	      		// The main-SIM choice stays only with exactly two active SIMs; onCreate also
	      		// schedules its removal when there are none.
	      		if (DeviceUtils.getActiveSimCount(this)!=2) {
	       			catSMS.removePreference(smsPrefMainSIM);
	        	} else {
		        	ArrayList<NamedValue> subScrInfoList = DeviceUtils.getActiveSubscriptions(this);
		        	CharSequence[] entries = new CharSequence[subScrInfoList.size()];
		        	CharSequence[] entryValues = new CharSequence[subScrInfoList.size()];
	
		        	int i = 0;
		         	// Labels come from each subscription's toString and values from getValue. If
		         	// the stored value equals one entry's value, that entry's label becomes the
		         	// summary: with values "1" and "2" and stored "2", the second label is shown.
		         	for(NamedValue subScrInfo : subScrInfoList) {
		        		entries[i] = subScrInfo.toString();
		         		entryValues[i] = subScrInfo.getValue().toString();
		     			
	        			if (smsPrefMainSIM.getValue()!=null && smsPrefMainSIM.getValue().equals(entryValues[i])) {	     			
		        			smsPrefMainSIM.setSummary(entries[i]);
	        			}
	        			
	        			i++;
			        }
		     		
		        	smsPrefMainSIM.setEntries(entries);
		         	smsPrefMainSIM.setEntryValues(entryValues);
		         	// The first subscription becomes the default value.
		         	smsPrefMainSIM.setDefaultValue(subScrInfoList.get(0).getValue().toString());
	        	}
	        }
	              	
	        // Selezione panic button
	        int sdkVersion = Build.VERSION.SDK_INT;
	        
	        EditTextPreference externalPanicButtonDevicePref = (EditTextPreference) lookupPreference(currentFragment, "panic_button_device");
			// The hidden item is removed only when catAdvanced was found; its text still feeds the
			// summary below.
			if (catAdvanced!=null)
				catAdvanced.removePreference(externalPanicButtonDevicePref); // Sempre fuori dallo schermo
						
			// Aggiunge i click per associare il panic button
			selectPanicButtonPref = lookupPreference(currentFragment, "select_panic_button");
			if (selectPanicButtonPref!=null) {
				// The summary shows the stored ids, separated by semicolons when there are
				// several.
				selectPanicButtonPref.setSummary(externalPanicButtonDevicePref!=null?externalPanicButtonDevicePref.getText():"");
				selectPanicButtonPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							Toast.makeText(context, R.string.holdFlic2Button, Toast.LENGTH_LONG).show();
							
						    // Inizializza il FlicManager se non ancora inizializzato
						    try {
							    // getInstance throwing IllegalStateException is taken to mean the
							    // manager is not yet initialised, so it is created with the
							    // application context and a Handler on the current thread.
							    // Otherwise any running operation is stopped first.
							    FlicManager.getInstance().stop();
						    } catch (IllegalStateException ex) {
						    	FlicManager.init(getApplicationContext(), new Handler());
						    }
						    
						    // Pairing callbacks.
						    FlicManager.getInstance().setListener(new FlicButtonListener() {
						        @Override
						        public void onPairingResult(int result, int errorCode, Device deviceFlic) {
						        	try {
										// Result 0 means success; any other result is shown to the
										// user with its error code.
										if (result==0) {
											logger.info("New Panic Button :"+deviceFlic.toString());
	
											showMessage("New Panic Button :"+deviceFlic.toString(), new BundleTask(), null);
	
											// The new id is appended to the stored list: an empty
											// list becomes "B", while "A" becomes "A;B".
											PreferenceUtils.putValue(SettingsActivity.this, null, "panic_button_device", ((!StringUtils.isBlank(getAppPreferences().getString("panic_button_device", ""))?getAppPreferences().getString("panic_button_device", "")+";":"")+deviceFlic.getDeviceId()));
											((VerticalManApp) getApplication()).listenToPanicButton(deviceFlic);
										} else {
											logger.error("Error "+result+"("+errorCode+") pairing external button ");
	
											showMessage("Error "+result+"("+errorCode+") pairing external button ", new BundleTask(), null);
	
										}
									} catch (Throwable e) {
										logger.error(e);
									}        	
						        }

						        @Override
						        public void onButtonPaired(Device deviceFlic) {
						        	try {
										logger.info("Paired button :"+deviceFlic.toString());
										
										Toast.makeText(context, "Paired button :"+deviceFlic.toString(), Toast.LENGTH_LONG).show();
									} catch (Throwable e) {
										logger.error(e);
									}
						        	
						        }

						        @Override
						        public void onConnected() {
						        	try {
										Toast.makeText(context, "Flic2 button connected", Toast.LENGTH_LONG).show();
									} catch (Throwable e) {
										logger.error(e);
									}
						        }

						        @Override
						        public void onButtonPairedByName(String deviceName) {
						        	try {
										logger.info("Paired panic button :"+deviceName);

										Toast.makeText(context, "Paired panic button :"+deviceName, Toast.LENGTH_LONG).show();
									} catch (Throwable e) {
										logger.error(e);
									}		
						        	
						        }
						    });

						} catch (Exception e) {
							logger.error(e);
						} catch (Throwable e) {
							// Ignorato
						}
						
						return true;
					}
				});
			}						

			// Remove Flic External Button
			removePanicButtonPref = lookupPreference(currentFragment, "remove_panic_button");
			if (removePanicButtonPref!=null) {
				removePanicButtonPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							// Each device is removed from the manager first, then the stored list
							// is cleared, and a confirmation is shown.
							FlicManager flicManager = FlicManager.getInstance();
							
							for (final Device flic2ButtonDevice : (List<Device>) flicManager.getDevices()) {
								flicManager.removeDevice(flic2ButtonDevice);
							}
							
							PreferenceUtils.putValue(SettingsActivity.this, null, "panic_button_device", "");
							
							showMessage("All Panic Buttons removed", new BundleTask(), null);
							logger.info("All Panic Buttons removed");
	 	        		} catch (Exception e) {
	    			}	

						return true;
					}
				});
			}						

			// if >Android 6 && Grant write permission 
			if (sdkVersion >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
				showChoiceMessage(getString(R.string.write_settings_permission), getString(R.string.settings), new BundleTask() {
					public void run() {
				        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        startActivity(intent);
					}
				}, null, null, "System write permission required");
			}

			// if Android 6 && allow modify DND
			if (sdkVersion >= Build.VERSION_CODES.M) {
				// Richiede l'accesso alle policy di notifica
				if (!DeviceUtils.isLowRamDevice(this)) {
			        boolean mHasNotificationPolicyAccess =
			                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
	
			        if (!mHasNotificationPolicyAccess) {
	                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
	
	                    startActivity(intent);
	                }
		      	}
		 	}

	        // Avvisa se la configurazione e' gestita via web
	        if (sharedPreferences.getBoolean("web_configuration", false)) {
	            // Reminds the user that the configuration is managed on the web, which is what
	            // confirmExit's publish prompt depends on.
	            showMessage(getString(R.string.webConfigurationAlert), new BundleTask(), null);
	        }
			
			// Log the Access
			logger.alert("A000", "Access to Settings");

		} catch (Exception ex) {
			// Failures here close the screen after a warning log and a crash report, so
			// configuration never continues half done.
			logger.warn("Error in SettingsActivity", ex);
			
			ACRA.getErrorReporter().handleException(ex);
			this.finish();
		}
	}

		
	/* (non-Javadoc)
	 * Riceve i device selezionati dalle activity di ricerca
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent extras) {
		// Each case below expects a RESULT_OK with extras. Other result codes are ignored, and
		// missing extras throw inside the try, where they are only logged.
		super.onActivityResult(requestCode, resultCode, extras);
		
		switch(requestCode) { 
		case 4:
			try {
				if (resultCode == Activity.RESULT_OK) {
					// setText writes the name under externalSensorDevice even though the item is
					// not on screen.
					externalSensorDevicePref.setText(extras.getExtras().getString("deviceName"));
					selectExternalSensorPref.setSummary(externalSensorDevicePref.getText());
				}
			} catch (Throwable e) {
				logger.error(e);
			}
          break;        
		case 5:
			try {
				if (resultCode == Activity.RESULT_OK) {
					// Gas and heart devices store the address, not the name; the service command
					// is sent only after the value is saved.
					gasDevicePref.setText(extras.getExtras().getString("deviceAddress"));
					selectGasDevicePref.setSummary(gasDevicePref.getText());
					
					// Notifica il nuovo device ai servizi
					sendServiceCommand(8, null);
				}
			} catch (Throwable e) {
				logger.error(e);
			}
        break;        
		case 6:
			try {
				if (resultCode == Activity.RESULT_OK) {
					heartDevicePref.setText(extras.getExtras().getString("deviceAddress"));
					selectHeartDevicePref.setSummary(heartDevicePref.getText());
					
					// Notifica il nuovo device ai servizi
					sendServiceCommand(16, null);
				}
			} catch (Throwable e) {
				logger.error(e);
			}
            break;        
        }
	}

	/*
	 * Conferma l'uscita dalle preferenze
	 */
	@Override
	public void onBackPressed() {
		// super is not called, so the back key cannot close the screen directly; it only closes
		// through confirmExit's dialogs or a successful publish.
		confirmExit();
	}
	
    @Override
	public void onBuildHeaders(List<Header> target) {
		// Headers are loaded only on larger screens; on small screens this method adds none.
		if (!AbstractPreferenceActivity.isSmallScreen(this)) {
    		loadHeadersFromResource(R.xml.pref_headers, target);
		}    	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.preference_header_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Gestisce le voci del menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {		
	        switch (item.getItemId()) {	
	        // This item closes the screen directly, with no configuration check or publish prompt.
	        case R.id.action_back:
	        	finish();
	        	break;
	            
	        case R.id.action_test_config:
	    	    // Controlla la configurazione
	        	showConfigCheckResult();
	        	break;
	        
	        default:
	            return super.onOptionsItemSelected(item);
	        } 
	    } catch (Exception e) {
			logger.error(e);
			Toast.makeText(this, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();			
		}
	    
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The calls below register category and key pairs that the base activity uses to hide
		// items from the screens.
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (logger.isDebugEnabled()) logger.debug("SettingsActivity.onCreate start with language : "+prefs.getString("language", "en"));

		// Preferenze da rimuovere dalle schermate
		addPreferenceRemoval("catLicense", "installationDate");
		addPreferenceRemoval("catLicense", "jsonLicense");
		addPreferenceRemoval("catAdvanced", "IMEI");
		addPreferenceRemoval("catIPS", "IPS_areas");
		addPreferenceRemoval("catIPS", "WiFi_areas");
		// With no active SIM, the main-SIM choice is removed here; configureFragmentPreferences
		// removes it for any count other than two.
		if (DeviceUtils.getActiveSimCount(this)==0) {
			addPreferenceRemoval("catSMS", "alarmChannel_sms_mainSIM");
		}	        	

		// Without SEND_SMS, the activate item under catLicense is hidden too.
		if (!ConfigHelper.hasPermission(this, Manifest.permission.SEND_SMS)) {
			addPreferenceRemoval("catLicense", "activate");
		}	        	

		// Salva solo per uscita con messaggio che evidenzia i cambiamenti fatti..
		Map<String,?> allEntries = prefs.getAll();
		// Taken after super.onCreate and before any listener exists, so it holds the values as
		// they were when the screen opened.
		initialPreferences = new JSONObject(allEntries);
	}

	@Override
	protected void onDestroy() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (logger.isDebugEnabled()) logger.debug("Set App language to "+prefs.getString("language", "en"));
			
			// The chosen language is applied app-wide when the screen closes.
			AppLicenseManager.setLocale(this, prefs.getString("language", "en"));

			Map<String,?> allEntries = prefs.getAll();
			// The final snapshot must exist before logConfigurationDiff runs, because that method
			// reads both snapshots.
			finalPreferences = new JSONObject(allEntries);

			// Logga le modifiche della configurazione
			logConfigurationDiff();
			
			// Riabilita gli allarmi
			setAlarmsDisabled(false);

		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			// super.onDestroy runs in finally, so a failure above still completes the lifecycle;
			// in that case the alarms may not be re-enabled.
			super.onDestroy();
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
			if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null) {
				// The listener is registered only between onResume and onPause, so changes made
				// while the screen is in the background are not observed here.
				getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		try {
			super.onPostCreate(savedInstanceState);
			// Setup runs after the activity's views exist, with no fragment passed to
			// lookupPreference.
			configureFragmentPreferences(null);
		} catch (Throwable ex) {
			logger.error(ex);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null) {
				getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// The limit item is enabled when battery alarm or external sensor is on, and disabled when
		// both are off.
		if (key.equals("batteryAlarm") || key.equals("externalSensor")) {
			if (sharedPreferences.getBoolean("batteryAlarm", false) || sharedPreferences.getBoolean("externalSensor", false)) {
				findPreference("extBatteryAlarm_limit").setEnabled(true);
			} else {
				findPreference("extBatteryAlarm_limit").setEnabled(false);				
			}
		}

		// Nel caso di switch esclusivi
		if (key.equals("IPS") || key.equals("WiFi_IPS")) {
			// IPS_showCurrentArea is enabled when either IPS or WiFi IPS is on.
			if (sharedPreferences.getBoolean("IPS", false) || sharedPreferences.getBoolean("WiFi_IPS", false)) {
				findPreference("IPS_showCurrentArea").setEnabled(true);
			} else {
				findPreference("IPS_showCurrentArea").setEnabled(false);				
			}
		}

		// Update Summary
		Preference pref = findPreference(key);
		updateSummary(pref, false);
		
		// Mostra nome contatto associato
		if (key.startsWith("alarmChannel_sms_number") || key.startsWith("alarmChannel_phoneCall_number")) {
	        pref = findPreference(key);
	        // The current summary, the number, is used for the contact lookup; a blank result or
	        // "?" means no name, and the summary is left as it is.
	        String alarmContactName = ContactLookup.lookupContactName(this, pref.getSummary().toString());
	        if (!StringUtils.isBlank(alarmContactName) && !alarmContactName.equals("?"))
	        	pref.setSummary(pref.getSummary()+" ("+alarmContactName+")");
		}
		
		// Aggiorna la data della configurazione
		AppLicenseManager.stampConfigurationDate(this);
	}

	/**
	 * Runs the base summary update first, then adds the contact name for alarm number keys. Unlike
	 * onSharedPreferenceChanged, it checks the key and summary for null first.
	 */
	@Override
	protected void updateSummaries(Preference pref) {
		super.updateSummaries(pref);
		// Mostra nome contatto associato
		if (pref!=null && pref.getKey()!=null && pref.getSummary()!=null &&
		   (pref.getKey().startsWith("alarmChannel_sms_number") || pref.getKey().startsWith("alarmChannel_phoneCall_number"))) {
		   
	        String alarmContactName = ContactLookup.lookupContactName(this, pref.getSummary().toString());
	        if (!StringUtils.isBlank(alarmContactName) && !alarmContactName.equals("?"))
	        	pref.setSummary(pref.getSummary()+" ("+alarmContactName+")");
		}
	}

}

/*
 * Shared base for the app's licensed activities. It applies the stored language, checks that setup
 * permissions and system grants are in place, and trims preferences to the features the license
 * allows. It fetches configuration from a server and sends commands as local broadcasts.
 * attachBaseContext and onCreate both apply the "language" preference before any subclass view is
 * built. fetchConfigFromServer builds a gateway from the "configuration_*" preferences, runs the
 * request on a background thread, and hands the Base64 payload to applyServerConfig. Results are
 * reported as command 6 through sendCommand, which SettingsAccessActivity displays.
 */
package it.aldea.verticalman.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.config.AppLicenseManager;
import app.config.ConfigHelper;
import app.data.UserSession;
import app.device.BundleTask;
import app.device.DeviceUtils;
import app.device.PreferenceUtils;
import app.gateway.HwgGateway;
import app.locale.LocaleHelper;
import app.util.DateUtils;
import app.util.StringUtils;

import it.aldea.android.activity.LicensedActivity;
import it.aldea.verticalman.R;
import it.aldea.verticalman.VerticalManApp;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

//------------------------------------------------------------------------------
public abstract class VerticalManBaseActivity extends LicensedActivity
{

	/**
	 * The name and period are passed unchanged to LicensedActivity; subclasses here pass, for
	 * example, 60 or 15.
	 */
	public VerticalManBaseActivity(String activityName, int period)
	{
		super(activityName, period);
	}

	/**
	 * Delegates with a period of 0.
	 */
	public VerticalManBaseActivity(String activityName)
	{
		this(activityName,0);
	}

	// ---------------------------------------------------------------------------------------
	// command names, indexed by command ID
	//
	public static final String [] commandNames =
	{
		"", // 0
		"", // 1
		"VIEW_ALARM",  // 2
		"VIEW_PREALARM", // 3
		"VIEW_PREALARM", // 4
		"SET_PREALARM_LAYOUT", // 5
		"VIEW_MESSAGE", // 6
		"RESET_OTHER_ALARMS", // 7
		"UPDATE_POSTURE_PROGRESS", // 8
		"UPDATE_GPS_POSITION", // 9
		"RESET_ALARM", // 10 
		"ALARM", //11
		"UPDATE_LOCATION",
		"NOTIFY_ACCESS_VIA_WEB",
		"NOTIFY_ACCESS_VIA_SMS"
	};
	
	/**
	 * Epoch milliseconds of the last accepted fetchConfigFromServer call; it starts at 0.
	 */
	private long				lastConfigCheck;
	
	/**
	 * Holds only the most recently started fetch thread; starting a new fetch replaces the
	 * reference.
	 */
	private Thread 				configThread;
	protected BluetoothAdapter 	bluetoothAdapter = null;
	protected String 			bluetoothAddress = null;

	//--------------------------
	protected VerticalManApp getVerticalManApp()
	{
		// Assumes the application object is a VerticalManApp; any other type throws
		// ClassCastException.
		return (VerticalManApp) this.getApplication();
	}
	
	//--------------------------------------------------------------------------
	protected boolean hasPermission( String permission )
	{
		return ( ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED );
	}
	
	
	//--------------------------------------------------------------------------
	protected boolean checkSetupComplete()
	{
		// Below Android M none of these grants exist, so the method returns true straight away.
		int apiLevel = android.os.Build.VERSION.SDK_INT;
		if( apiLevel >= Build.VERSION_CODES.M )
		{
			// Each check returns false at the first missing grant, so the result says only that
			// something is missing, not which grant.
			if (!Settings.System.canWrite(getApplicationContext())) return false;
			if( !DeviceUtils.canDrawOverlays(this) ) return false;

			// Devices that report low RAM skip the Do Not Disturb policy access check.
			if( apiLevel >= Build.VERSION_CODES.M && !DeviceUtils.isLowRamDevice(this))
			{
				
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				if( !notificationManager.isNotificationPolicyAccessGranted() )
					return false;
			}
			JSONObject license = AppLicenseManager.getLicense(this);
			// The install-permission check applies only from Android O, when SEND_SMS passes
			// ConfigHelper.hasPermission and the license is valid. If checking throws, the error
			// is printed and the setup check continues.
			if(apiLevel >= Build.VERSION_CODES.O && ConfigHelper.hasPermission(this,Manifest.permission.SEND_SMS) && AppLicenseManager.isLicenseValid(this, license))
			{
				try
				{
					if(getBooleanPreference("allowAldeaUpdate") && !getPackageManager().canRequestPackageInstalls() )
						return false;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			// From Android R, full storage access is needed only when MANAGE_EXTERNAL_STORAGE
			// passes ConfigHelper.hasPermission.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				if(ConfigHelper.hasPermission(this,Manifest.permission.MANAGE_EXTERNAL_STORAGE) 
				&& !Environment.isExternalStorageManager())
					return false;
			}

			// Runtime permissions are checked last, after the special system grants.
			if( !this.hasRequiredPermissions() ) return false;
		}

		return true;
	}

	//--------------------------
	protected boolean hasRequiredPermissions()
	{
		int apiLevel = android.os.Build.VERSION.SDK_INT;
		// Storage permissions are required only up to Android R; newer levels skip both checks.
		if( apiLevel <= Build.VERSION_CODES.R )
		{
			if( !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) return false;
		}
		if( apiLevel <= Build.VERSION_CODES.R )
		{
			if( !hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ) return false;
		}
		// The SMS permissions are required only when ConfigHelper.hasPermission reports them for
		// this app; receiving SMS also needs READ_SMS.
		if( ConfigHelper.hasPermission(this,Manifest.permission.SEND_SMS) &&
			!hasPermission(Manifest.permission.SEND_SMS) ) return false;
		if( ConfigHelper.hasPermission(this,Manifest.permission.RECEIVE_SMS) && 
			(!hasPermission(Manifest.permission.RECEIVE_SMS) || !hasPermission(Manifest.permission.READ_SMS)) ) 
			return false;
		// Phone, location, audio, camera and contacts permissions are required at every API level.
		if( !hasPermission(Manifest.permission.CALL_PHONE) ) return false;
		if( !hasPermission(Manifest.permission.READ_PHONE_STATE) ) return false;
		if( !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ) return false;
		if( !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ) return false;
		if( !hasPermission(Manifest.permission.RECORD_AUDIO) ) return false;
		if( !hasPermission(Manifest.permission.CAMERA) ) return false;
		if( !hasPermission(Manifest.permission.READ_CONTACTS) ) return false;

		// From Android S, Bluetooth scan and connect must both be granted.
		if(apiLevel >= Build.VERSION_CODES.S && (!hasPermission(Manifest.permission.BLUETOOTH_SCAN) || !hasPermission(Manifest.permission.BLUETOOTH_CONNECT)))  return false;
		// The call log is needed only when calls stop at the first answer.
		if(getBooleanPreference("alarmChannel_phoneCall_stop_first_answer") && !hasPermission(Manifest.permission.READ_CALL_LOG)) return false;

		if( apiLevel >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_CONNECT) )	return false;
		
		// notifications are checked only when the gas alarm is enabled
		if( apiLevel >= Build.VERSION_CODES.TIRAMISU && getBooleanPreference("gasAlarm") )
		{
			// From Android 13, notifications must be enabled, but only when "gasAlarm" is on.
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
			if( !notificationManagerCompat.areNotificationsEnabled() ) 	return false;
		}
		
		// for Health data
		if( getBooleanPreference("wornDeviceWithHeartRate") &&	
			!hasPermission(Manifest.permission.BODY_SENSORS) )	return false;


		return true;
	}
	

	//--------------------------------------------------------------------------
	protected void sendCommand(int cmdId, String params )
	{
		// Carries the command ID and parameter to receivers of INTENT_SEND_COMMAND; 6
		// (VIEW_MESSAGE) shows "param" as text in SettingsAccessActivity.
		Intent intent = new Intent("it.aldea.verticalman.INTENT_SEND_COMMAND");
		intent.putExtra("cmdId", cmdId );
		intent.putExtra("param", params);
		sendLocalBroadcast(intent);
	}

	//--------------------------------------------------------------------------
	protected void sendServiceCommand(int cmdId, String params )
	{
		// Same extras as sendCommand, on the service command action.
		Intent intent = new Intent("it.aldea.verticalman.INTENT_SEND_SERVICE_COMMAND");
		intent.putExtra("cmdId", cmdId );
		intent.putExtra("param", params);
		sendLocalBroadcast(intent);
	}

	//--------------------------------------------------------------------------
	public void showLimitedVersionDialog(final Context context)
	{
		BundleTask taskGotoVendorSite =new BundleTask() {
			@Override
			public void run()
			{
				super.run();
				
				// Adds "en/" to the path only when the language preference is exactly "en".
				DeviceUtils.openUrl(context,"https://www.vendor.example/" + (getStringPreference("language").equals("en")?"en/":"") + "verticalman");
			}
		};
		
		// The first BundleTask is a plain instance and takes the continue-limited-version label;
		// the second opens the site.
		showMessageWithLinks (getString(R.string.apk_without_SMS), new BundleTask(),taskGotoVendorSite , getString(R.string.continue_limited_version) , getString(R.string.go_aldea_site));
	}
	//--------------------------------------------------------------------------
	@Override
	protected void attachBaseContext(Context newBase) 
	{
		try{
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(newBase); 
			// Reads preferences from the raw base context, because this runs before the activity's
			// own context is attached; "en" is the default when none is stored.
			String language = preference.getString("language", "en");

			// Attaching the localized context makes resources resolve in the chosen language from
			// the start.
			Context context = LocaleHelper.applyLocale(newBase,language);
			super.attachBaseContext(context);
		}
		catch(Throwable th)
		{
			logger.error(th);
		}
	}

	//----------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// A blank language preference leaves the current locale untouched.
			final String preferenceLanguage = getStringPreference("language");
			if (!StringUtils.isBlank(preferenceLanguage))
			{
				// if set a language , apply it
				Locale locale = new Locale(preferenceLanguage);
				// Also changes the process-wide default Locale, so it affects code outside this
				// activity.
				Locale.setDefault(locale);
				Configuration conf = new Configuration();
				conf.locale = locale;
				getBaseContext().getResources().updateConfiguration(conf,getBaseContext().getResources().getDisplayMetrics());

				if (logger.isDebugEnabled()) logger.debug(getActivityName() + " language set to " + preferenceLanguage);
			}
		}
		catch (Throwable th)
		{
			if (logger != null) logger.error(th);
			else th.printStackTrace();
		}		

	}

	//--------------------------------------------------------------------------
	@Override
	protected boolean checkLicense( boolean forceCheck ) throws JSONException
	{
		// Feature limits are applied only when the base license check passes; the returned result
		// is never changed here.
		boolean result = super.checkLicense(forceCheck);
		if( result )
		{
			JSONObject license = AppLicenseManager.getLicense(this);
			try
			{
				JSONObject featureJSON=null;
				// The features string may arrive with escaped quotes; removing every backslash
				// turns {\"IPS\":false} into {"IPS":false} before parsing.
				if(license.getString("features").contains("\\"))
					featureJSON = new JSONObject(license.getString("features").replace("\\",""));
				else
					featureJSON = new JSONObject(license.getString("features"));
				// A feature missing from the license leaves its preferences alone; only an
				// explicit false disables them.
				if(featureJSON.has("WiFi_notification")) 
					if(!featureJSON.getBoolean("WiFi_notification")) 
					{
						// disable notifications
						PreferenceUtils.writeBoolean(this, "alarmChannel_web", false);
						// A false "WiFi_notification" turns off five network-based alarm channels
						// in one step.
						PreferenceUtils.writeBoolean(this,"alarmChannel_email", false);
						PreferenceUtils.writeBoolean(this,"alarmChannel_voip", false);
						PreferenceUtils.writeBoolean(this,"alarmChannel_webSMS", false);
						PreferenceUtils.writeBoolean(this,  "alarmChannel_PTT", false);
					}
				// IPS, posture and immobility are written, and logged, only when the preference is
				// currently on.
				if(featureJSON.has("IPS"))
					if(!featureJSON.getBoolean("IPS"))
						if(getBooleanPreference("IPS")) 
						{
							PreferenceUtils.putValue(this,null,"IPS", false);
							logger.info("Disabled IPS because license not permit its");
						}
	
				if(featureJSON.has("posture_alarm"))
					if(!featureJSON.getBoolean("posture_alarm"))
						if(getBooleanPreference("postureAlarm")) 
						{
							PreferenceUtils.putValue(this,null,"postureAlarm", false);
							logger.info("Disabled Man Down alarm because license not permit its");
						}
	
				if(featureJSON.has("immobility_alarm"))
					if(!featureJSON.getBoolean("immobility_alarm"))
						if(getBooleanPreference("immobilityAlarm")) 
						{
							PreferenceUtils.putValue(this,null,"immobilityAlarm", false);
							logger.info("Disabled Motionless alarm because license not allow its");
						}
			}
			catch (Exception e)
			{
				new JSONObject().put("WiFi_notification", false);
			}
		}
	    
	    return result;
	}
	
	
	//--------------------------------------------------------------------------
	protected void fetchConfigFromServer()
	{
		// ottieni solo se sono passati 5 secondi (o piu) dall'ultimo controllo
		if( DateUtils.secondsSince(lastConfigCheck) < 5 ) return;
		// Stamped before the request starts, so any second call within 5 seconds returns early,
		// even while the first request is still running.
		lastConfigCheck = new Date().getTime();
		
		// Built on the UI thread from the "configuration_url", "configuration_user" and
		// "configuration_password" preferences.
		final HwgGateway gateway = createDefaultConfigRequest();
		gateway.setDeviceToken( getStringPreference("cloudFcmToken") );
		
		configThread = new Thread(new Runnable() 	
		{
			@Override
			public void run()
			{
				// Starts as an empty object, so the error log below can print it even when
				// getConfig throws.
				JSONObject response = new JSONObject();
				try
				{
					logger.info("Start getting Config from server ");

					JSONObject customLicense = AppLicenseManager.getLicense(VerticalManBaseActivity.this);
					// The second argument is "0" for the fetch; the call with "1" below is made
					// only after the returned config was applied without throwing.
					response = gateway.getConfig(getStringPreference("deviceId"), "0",customLicense);
					
					// A blank "config" field means there is nothing new, and command 6 reports it
					// as already updated.
					if(!StringUtils.isBlank(response.getString("config")))
					{
						applyServerConfig( response.getString("config"), response.getBoolean("importLicense") );

						gateway.getConfig(getStringPreference("deviceId"), "1",customLicense);
						logger.info("Configuration imported from web");
					}
					else
					{
						sendCommand(6, getString(R.string.config_already_updated));
						logger.info("Configuration already updated, not imported");
					}	
						
						
				}
				catch(Throwable th)
				{
					// Any failure, including missing JSON fields, is reported as command 6 and
					// logged with the gateway URL and the response received so far.
					sendCommand(6, "Error : checking configuration update via Web"); 
					logger.error("E000", "Error : checking configuration update via Web "+gateway.getBaseUrl()+"GetConfig " + response.toString(),th);
				}
			}
		});
		configThread.start();
	}
	
	//--------------------------------------------------------------------------
	private void applyServerConfig( String hexConfig, boolean importLicense ) throws JSONException
	{
		if( !StringUtils.isBlank(hexConfig) )
		{
			// Base64 flag 0 is DEFAULT decoding; the bytes become a String in the platform default
			// charset and must hold a JSON object.
			String strConfig = new String(Base64.decode(hexConfig, 0));
			JSONObject jsonObj = new JSONObject(strConfig);

			// The server's deviceId is removed so the object passed on to the importers carries
			// none.
			if (jsonObj.remove("deviceId") == null)
				logger.warn("deviceId not removed from server configuration");
			
			// Preferences are imported only when AppLicenseManager.importPreferences accepts the
			// object; otherwise the import is refused and reported as command 6.
			if(AppLicenseManager.importPreferences(this,jsonObj))
			{
				PreferenceUtils.importJsonObject(this,jsonObj,importLicense);

				// WiFi areas are reloaded into the application only when the config contains that
				// key.
				if(jsonObj.has("WiFi_areas")) 
					((VerticalManApp) getApplicationContext()).loadWifiAreas(jsonObj.getString("WiFi_areas"));
				
				// The configuration date is stamped only after a successful import.
				AppLicenseManager.stampConfigurationDate(this);
	
				logger.info("I008", "Configuration updated from server",null);
			
				sendCommand(6, getString(R.string.config_updated_from_server));
			}
			else
			{
				logger.error("E000", "Wrong Configuration from server",null);
				sendCommand(6, "Wrong Configuration from server");
			}	
		}
	}

	// ---------------------------------------------------------------------------------------
	public HwgGateway createConfigRequest( String url, String userName, String password )
	{
		HwgGateway gateway;
		if( url.toUpperCase().startsWith("GET") )
		{
			gateway = new HwgGateway( url.substring(4) );
			gateway.setHttpMethod( "GET" );
		}
		else
		{
			gateway = new HwgGateway(url);
		}
		
		// Credentials are attached only when a user name is set; the password may be empty.
		if( !StringUtils.isBlank(userName) )
		{
			UserSession credentials = new UserSession();
			credentials.setUsername( userName );
			credentials.setPassword(password);
			gateway.setCredentials( credentials );
		}
		return gateway;
	}

	// ---------------------------------------------------------------------------------------
	public HwgGateway createDefaultConfigRequest( )
	{
		String userDir = getStringPreference("configuration_url");
		String userId = getStringPreference("configuration_user");
		String	password = getStringPreference("configuration_password");

		// Takes its values straight from preferences, so an unset URL reaches createConfigRequest
		// as it is.
		return createConfigRequest(userDir,userId,password);
	}
	
}

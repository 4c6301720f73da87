/*
 * Keeps process-wide runtime state: current and previous locations, current and previous
 * BeaconTracker, a map of Wi-Fi areas, and the alarm, tracking, flash and external-sensor flags
 * that other components read and set. onCreate prepares the logger, default preferences, the TLS
 * provider on old API levels, the REST client settings, language and installation date, the Flic
 * panic buttons and the Wi-Fi areas, and it reports any failure to ACRA instead of rethrowing. The
 * flash alarm runs on a single java.util.Timer that startFlashing replaces and stopFlashing
 * cancels. Crash reports are set up in attachBaseContext, before onCreate.
 */
package it.aldea.verticalman;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import app.config.AppLogger;
import app.config.CachedApplication;
import app.config.ConfigHelper;
import app.config.RestApiClient;
import app.device.AsyncBundleTask;
import app.device.BundleTask;
import app.device.DeviceUtils;
import app.device.PreferenceUtils;
import app.gateway.AppBuildConfig;
import app.listener.Device;
import app.listener.FlicButtonListener;
import app.listener.FlicManager;
import app.monitor.BeaconConfig;
import app.monitor.BeaconTracker;
import app.monitor.NetworkInfo2;
import app.report.CrashReportSenderFactory;
import app.util.DateUtils;
import app.util.Formats;
import app.util.StringUtils;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.noob.noobcameraflash.managers.NoobCameraManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;

/**
 * ACRA takes build fields from AppBuildConfig and sends reports through the senders built by
 * CrashReportSenderFactory.
 */
@AcraCore(buildConfigClass = AppBuildConfig.class,
 reportSenderFactoryClasses = CrashReportSenderFactory.class)
public class VerticalManApp extends CachedApplication {
    /**
     * Epoch milliseconds of the first onCreate. Zero means unset, which is what lets onCreate
     * initialise it only once.
     */
    private long startTime;
    
    private Location currentLocation;
    private Location previousLocation;
    
    private NetworkInfo2 runtimeState=new NetworkInfo2();
    /**
     * Keyed by the lowercased area name, which getWifiArea matches against a lowercased SSID.
     * Filled only by loadWifiAreas.
     */
    private HashMap<String, BeaconConfig> wifiAreas=new HashMap<>();
    
    protected boolean alarmEnabled;
    protected boolean trackingEnabled;
    protected long lastEventTime=0; 
    
    /**
     * setState moves the old value into previousState, so the two always hold the last two
     * trackers passed in.
     */
    private BeaconTracker state;
	private BeaconTracker previousState;
	
    /**
     * At most one flash timer exists. Both startFlashing and stopFlashing cancel and drop the old
     * one first.
     */
    private Timer flashTimer;
    private boolean flashEnabled;
    /**
     * Created in onCreate, so it is null during attachBaseContext. This is why the lifecycle
     * callbacks check it before use.
     */
    private AppLogger logger;
    private boolean externalSensorActive;
    
    public void setFlashEnabled(boolean value) {
    	this.flashEnabled=value;
    }
    
    public void setTrackingEnabled(boolean value) {
    	this.trackingEnabled=value;
    }    
    
    public void setCurrentLocation(Location l) {
    	this.currentLocation=l;
    	
    	if(l!=null) {
    		// The fix's own timestamp is overwritten with the current time, so the location's time
    		// is when it was stored here.
    		l.setTime(new Date().getTime());
    	}
    	
   		// previousLocation takes the new fix only when it is empty or when the location is being
   		// cleared. Otherwise it keeps the earlier fix until setPreviousLocation or a null location
   		// resets it.
   		if(previousLocation==null || l==null) {
			previousLocation=l;
		}
    }
    
    public void setLastEventTime(long l) {
    	this.lastEventTime=l;
    }
    
    public void setAlarmEnabled(boolean b) {
    	this.alarmEnabled=b;    	    
    }
    
    public void startFlashing() {
 	   try {
 		   if(logger.isDebugEnabled()) {
 			   logger.debug("startFlashing"); 
 		   }
 		   if(flashTimer!=null) {
 		   		flashTimer.cancel();
 		   		flashTimer.purge();
 		   		flashTimer=null;
 		   }
 		   
 		   flashTimer=new Timer();
 		   // With both preferences at their default of 3, the first flash comes after 3*1000*60 =
 		   // 180000 ms and then repeats every 3*1000 = 3000 ms. Each run lights the flash for 500
 		   // ms.
 		   flashTimer.schedule(new TimerTask() {
 			    @Override
 			    public void run() {
 			        try {
 			        	if(logger.isDebugEnabled()) {
  			 			   logger.debug("Flashing Start"); 
  			 		   }
 			        	
 			        	NoobCameraManager ncm=NoobCameraManager.getInstance();
 			        	ncm.turnOnFlash();
 			        	Formats.sleepQuietly(500L);     
 			        	ncm.turnOffFlash();
 			            
 			        	if(logger.isDebugEnabled()) {
   			 			   logger.debug("Flashing Stop"); 
   			 		   }
 			        } catch (Exception e) {
 			        	logger.error("Error Flashing Alarm",e);
 					}
 			    }
 			},PreferenceUtils.readIntDefault("flash_min_delay", 3)*1000*60, PreferenceUtils.readIntDefault("flash_frequency", 3)*1000);    	 			   
 		   } catch(Exception e) {
 			   logger.error(e);
 		   }		
 	   }
     
     public void stopFlashing() {
  	   if(logger.isDebugEnabled()) {
  		   logger.debug("stopFlashing"); 
  	   }
  
  	   if(flashTimer!=null) {
  		   flashTimer.cancel();
  		   flashTimer.purge();
  		   flashTimer=null;
  	   }
  	   
  	   // The flash is switched off on a background task only when flash_on_alarm is set. Any error
  	   // from the camera manager is swallowed.
  	   if(getPrefBoolean("flash_on_alarm")) {
  	  	   AsyncBundleTask ast=new AsyncBundleTask(new BundleTask() {
  	  		   	@Override
  		   		public void run() {
  		   			try {
  		   				NoobCameraManager ncm=NoobCameraManager.getInstance();
  		   				if(ncm!=null) {
  		   					ncm.turnOffFlash();
  		   				}
  		   			} catch(Throwable t) {
  		   				
  		   			} 
  		   		}  		   	
  		   });
  		   ast.execute();  		   
  	   }
     }
    
    @Override
    protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      // Crash reporting is initialised here so that failures in onCreate can reach ACRA. logger
      // has not been created yet on the first attach, so the info line is skipped.
      ACRA.init(this);
      if(logger!=null) {
    	  logger.info("ACRA Initialized");
      }
    }

    /**
     * @see android.app.Application#onCreate()
     */
    @Override
    public final void onCreate() {
    	super.onCreate();
    	
    	try	{
    		// On the first creation the start time is recorded and both locations are cleared. A
    		// start time set earlier through setStartTime prevents this.
    		if(startTime ==0) {
		        this.startTime = new Date().getTime();
		        this.setCurrentLocation(null);
		        this.setPreviousLocation(null);
        	}
    		
    		// The app name is set before the logger is built, so the logger is created with it.
    		AppLogger.setAppName(ConfigHelper.getAppName2()); 
    		logger=new AppLogger(this,"VerticalManApp");
    		
    		//Load Default Parameter Values if not Defined
    		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        
    		// On API 20 and below, the Play Services security provider is installed and a TLSv1.2
    		// context is created. Each failure is only logged and startup continues.
    		if(Build.VERSION.SDK_INT<=20) {
                try {
                    ProviderInstaller.installIfNeeded(getApplicationContext());
                    
                    SSLContext sslContext;
                    sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, null, null);
                    sslContext.createSSLEngine();
                } catch (GooglePlayServicesRepairableException e) {
                	logger.error(e);
                } catch (GooglePlayServicesNotAvailableException e) {
                	logger.error(e);
                } catch (NoSuchAlgorithmException e) {
                	logger.error(e);
                } catch (KeyManagementException e) {
                	logger.error(e);
                }   
            }
        
    		// Connect and read timeouts are 5000 ms each, with up to 5 retries. The application
    		// name includes the version tag.
    		RestApiClient.setConnectTimeout(5000);
    		RestApiClient.setReadTimeout(5000);
    		RestApiClient.setMaxRetries(5);
    		RestApiClient.setApplicationName("VerticalMan v."+createTag(true));
    		ConfigHelper.sendLogReport(this,2,true);
    		
    		logger.alert("A000","*** VerticalMan v."+createTag(true)+" it.aldea.verticalman Start *** "+DateUtils.formatDate(getStartTime()));
    		
    		logger.info("Log level set to "+logger.getLevelName());
    		
    		logger.info("Preferences : "+DeviceUtils.dumpSharedPreferences(this));
    		
    		// The standby bucket API exists only from API 28, hence the version check.
    		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
    			// Android 9.0
        		UsageStatsManager usage = (UsageStatsManager)getSystemService(Context.USAGE_STATS_SERVICE); 
        		int bucket=usage.getAppStandbyBucket();        		
        		logger.info("Standby Bucket mode : "+DeviceUtils.describeStandbyBucket(bucket));
    		}
        
    	   String language=getPrefString("language");
           // With no stored language, the device language is saved if it is "it", and "en" is
           // saved for any other locale.
           if(StringUtils.isBlank(language)) {
        	   // Solo italiano o inglese
        	   language=Locale.getDefault().getLanguage();
        	   if(language.equalsIgnoreCase("it")) {
        		   PreferenceUtils.putValue(this, null, "language", language);
        		   logger.debug("Application language it");
        	   }else {
        		   PreferenceUtils.putValue(this, null, "language", "en");
        		   logger.debug("Application language en");
        	   }
           }
           
           String app_date=getPrefString("installationDate");
           // The installation date is stored once, as epoch milliseconds in a string, and later
           // starts leave it unchanged.
           if(StringUtils.isBlank(app_date)) {
        	   PreferenceUtils.writeString(this, "installationDate", Long.toString(new Date().getTime()));
           }
           
           // At startup, with "panicButton" on, each stored button connects and gets the listener;
           // Settings gives it to a button it pairs as well.
           if(getPrefs().getBoolean("panicButton",false)) {           
           		FlicManager manager = FlicManager.getInstance(getApplicationContext(), new Handler());
	           	List<Device> devices = manager.getButtons();
	           	for(Device device: devices) {
	           		//Connect the button
	           		device.connect();
	           		listenToPanicButton(device);
	           }    		
           }
           
           // A missing WiFi_areas value makes split throw inside loadWifiAreas, which catches it
           // and leaves the map as it was.
           loadWifiAreas(getPrefString("WiFi_areas"));
     	} catch(Throwable t) {
     		// Every failure during initialisation is sent to ACRA and logged (or printed if the
     		// logger does not exist yet), and the app keeps running.
     		ACRA.getErrorReporter().handleException(t);
     		if(logger!=null) {
     			logger.error("FATAL ERROR: In VerticalManApp init.",t);
     		}else {
     			System.err.println("FATAL ERROR: In VerticalManApp init."+t.getMessage());
     			t.printStackTrace();
     		}
     	}
    }
    
    /** A hold of the button raises the panic button alarm, or the SOS, as panicAlarm says. */
    public void listenToPanicButton(Device device) {
	           		device.addListener(new FlicButtonListener() {
		                @Override
		                public void onButtonEvent(Device device, boolean wasQueued,boolean wasClicked, long clickAge, boolean wasDoubleClicked, boolean wasHold) {
		                	// Queued events are dropped once getCounter() minus clickAge exceeds
		                	// 15000.
		                	if (wasQueued && device.getCounter() - clickAge > 15000)
		                    return;
		                     
		                    // Only a hold reacts; single and double clicks do nothing.
		                    if (wasHold) {
		                    	logger.info("Flic2 Button "+device+" was pressed");
		                		if(logger.isDebugEnabled()) {
		                			// In debug mode each hold also posts a notification with fixed
		                			// id 89, which replaces the previous one.
		                			Notification n= new Notification.Builder(VerticalManApp.this)
	                                    .setSmallIcon(R.mipmap.ic_launcher)
	                                    .setContentTitle("Flic2 Button was pressed")
	                                    .setContentText("Pressed last time at " + new Date())
	                                    .build();
		                			
		            
		                			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(89, n);
		                		}
		                		
		                		// panicButton is read again at event time, so turning it off
		                		// silences buttons whose listener is already attached.
		                		if(PreferenceUtils.readBoolean(VerticalManApp.this, "panicButton")) {
		                			Intent i;
		                			
		                			// panicAlarm 1 (the default) broadcasts command 11 with param
		                			// "10". Any other value broadcasts the user SOS intent
		                			// instead.
		                			if(PreferenceUtils.readInt(VerticalManApp.this, "panicAlarm", 1)==1) {
		                				i=new Intent("it.aldea.verticalman.INTENT_SEND_COMMAND");
		                				i.putExtra("cmdId", 11);
		                				i.putExtra("param", Integer.toString(10));
		                           }else {
		                        	   i=new Intent("it.aldea.verticalman.INTENT_USER_SOS");
		                           }		                           
		                           sendBroadcast(i);
		                	   }
		                	}
		                }
	            	});
    }
    
    /**
	 * @see android.app.Application#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(logger!=null) {
			logger.warn("LowMemory Alert.Free memory :"+Formats.formatFileSize(Runtime.getRuntime().freeMemory()));
		}
	}

	@Override
	public void onTerminate() {
		if(logger!=null) {
			logger.info("VerticalManApp terminated");
		}
		super.onTerminate();
	}
	
	/**
	 * Carica le aree WiFi separate da ';', ognuna nel formato
	 * nome#valore[#descrizione]. Es. Abitazione#Sede#Settori
     * @param in
     */
    public void loadWifiAreas(String in) {
    	try {
    		// For "Home#Site#Sectors;Office#HQ", key "home" gets
    		// BeaconConfig("home","Sectors","Site") and key "office" gets
    		// BeaconConfig("office","office","HQ"). An entry without '#' is skipped. The map is
    		// cleared only after split succeeds, so null input keeps the old areas.
    		String []areas=in.split(";");
        	wifiAreas.clear();
        	for(int i=0;i<areas.length;i++) {
        		String []props=areas[i].split("#");
        		if(props.length>1) {
        			wifiAreas.put(props[0].toLowerCase(), new BeaconConfig(props[0].toLowerCase(),props.length>2 ? props[2] : props[0].toLowerCase(),props[1])); 
        		}        		
        	}    		
    	}catch(Exception e) {
    		if(logger!=null) {
    			logger.error(e);
    		}else {
    			e.printStackTrace();
    		}
    	}
    }
        
    public BeaconTracker getPreviousState() {
    	return previousState;
    }
    
    public BeaconConfig getWifiArea(String ssid) {
    	BeaconConfig area=null;
    	// Blank or null SSIDs skip the lookup. An SSID with no stored area gets BeaconConfig(ssid,
    	// "", ssid), so callers never receive null.
    	if(ssid!=null && !StringUtils.isBlank(ssid)) {
    		area=wifiAreas.get(ssid.toLowerCase());
    	}
    	if(area==null) {
    		area=new BeaconConfig(ssid,"",ssid);
    	}
    	return area;
    }
    
	public NetworkInfo2 getRuntimeState() {
		return runtimeState;
	}
	
	public boolean isExternalSensorActive() {
		// True only when the externalSensor preference is on and a sensor has also been reported
		// active at runtime.
		return getPrefBoolean("externalSensor") && externalSensorActive;
	}
    
	public boolean getFlashEnabled() {
		return flashEnabled;
	}

	public boolean getTrackingEnabled() {
		return trackingEnabled;
	}	
	
	public boolean getAlarmEnabled() {
		return alarmEnabled;
	}	

	// *******************************************
	// ******* Properties
	// *******************************************	
	
	public long getStartTime() {
		return startTime;
	}
	
	public BeaconTracker getState() {
		return state;
	}
	
	public Location getPreviousLocation() {
		return previousLocation;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public long getLastEventTime() {
		return lastEventTime;
	}
	
	
	public void setStartTime(long ms) {
		startTime=ms;
	} 
	
	public void setState(BeaconTracker state) {
		this.previousState=this.state;
		this.state=state;
	}
   
    public void setExternalSensorActive(boolean externalSensorActive) {
		this.externalSensorActive = externalSensorActive;
		// An active external sensor turns flashing off, and an inactive one turns it back on,
		// overriding any earlier setFlashEnabled call.
		setFlashEnabled(!externalSensorActive);
	}
    
    public void setPreviousLocation(Location previousLocation) {
		this.previousLocation = previousLocation;
	}
}

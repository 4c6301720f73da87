/*
 * Builds a device identifier by joining whichever hardware and system values the keyCode letters
 * select, hashing them with MD5 and writing the digest as 32 uppercase hex characters. The result
 * is prefixed with the letters of the sources that gave a real value, then "-". getDeviceId2 asks
 * for all five sources. Failures while reading a source are swallowed and leave an empty value or
 * a placeholder in its place.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.util.StringUtils;

public abstract class DeviceIdentifier {

	/*Ritorna il codice che calcola il DeviceId */
	public static String getDeviceId2(Context context) {
		// "IDAWB" selects IMEI, device info, Android ID, WiFi MAC and Bluetooth address together.
		return computeDeviceId(context,"IDAWB");
		
	}

	/**Calcola Un DeviceId
	 * @param context
	 * @param keyCode - P. of function are IMEI.Device.Android.WiFi.Bluetooth
	 * @return
	 */
	public static String computeDeviceId(Context context,String keyCode) {
		
		String imei = "";
		// Letters are matched case-sensitively with contains, so their order in keyCode does not
		// matter. A lowercase letter selects nothing.
		if (keyCode.contains("I")) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();

			} catch (Exception e) {
				imei = "";
			}	
		}

		String deviceInfo = "";
		if (keyCode.contains("D")) {
			// This gives "35" followed by 13 digits, each the length of one Build field modulo 10,
			// for 15 characters in all. For example, a BOARD value of length 12 contributes the
			// digit 2.
			deviceInfo = "35" + //we make this look like a valid IMEI
		         Build.BOARD.length()%10 + Build.BRAND.length()%10 + 
		         Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 + 
		         Build.DISPLAY.length()%10 + Build.HOST.length()%10 + 
		         Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + 
		         Build.MODEL.length()%10 + Build.PRODUCT.length()%10 + 
		         Build.TAGS.length()%10 + Build.TYPE.length()%10 + 
		         Build.USER.length()%10 ; //13 digits
		}
		
		String androidId = "";
		if (keyCode.contains("A"))
			androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		
		String wfMan = "";
		if (keyCode.contains("W")) {
			// If the lookup throws, the placeholder still goes into the hashed string, but the W
			// letter is left out of the prefix.
			wfMan = "WIFINONE";
			try {
				WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wi = wifi.getConnectionInfo();
				wfMan = wi.getMacAddress();
			} catch (Exception e2) {
			}
		}
			
		
		String btAdd = "";
		if (keyCode.contains("B")) {
			btAdd ="BTNONE";
			try {
				BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
			
				btAdd = bta.getAddress();
			} catch (Exception e) {
			}
				
		}
		
		String id;
		String preDstr = imei+deviceInfo+androidId+wfMan+btAdd;
		MessageDigest algorithm;
		try {
			algorithm = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// The method returns null only when the MD5 algorithm is unavailable.
			return null;
		}
	    algorithm.update(preDstr.getBytes(), 0, preDstr.length());
	    byte messageDigest[] = algorithm.digest();
	    String sret = "";
	    int ch;
	    byte b;
	    for (int i=0;i<messageDigest.length; i++) {
	    	b = messageDigest[i];
	    	// Masking with 0xFF turns the signed byte into 0..255. Values up to 15 print as one
	    	// hex digit, so a leading "0" is added: byte 10 gives "0a" and byte -1 gives "ff".
	    	ch = b&0xFF;
	    	if (ch <= 15)
	    		sret = sret + "0";
	    	sret = sret + Integer.toHexString(ch);
	    }
		id = sret.toUpperCase();
		
		// The prefix is rebuilt in the fixed order I, D, A, W, B and lists only sources with
		// non-blank, non-placeholder values. For example, a device with no IMEI, WiFi or Bluetooth
		// yields "DA-" followed by the hash.
		sret ="";
		if (!StringUtils.isBlank(imei)) sret = sret+"I"; 
		if (!StringUtils.isBlank(deviceInfo)) sret = sret+"D"; 
		if (!StringUtils.isBlank(androidId)) sret = sret+"A";
		if (!StringUtils.isBlank(wfMan) && !wfMan.equalsIgnoreCase("WIFINONE"))sret = sret+"W"; 
		if (!StringUtils.isBlank(btAdd) && !btAdd.equalsIgnoreCase("BTNONE")) sret = sret+"B";
		
		id = sret.concat("-").concat(id);
		return id;
	}
	
}

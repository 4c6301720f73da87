package com.britetia.spcclib.spccpttutil;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.britetia.spccservice.aidl.IServiceInterface;

/**
 * Thin wrapper over the bound service. A RemoteException is swallowed, so a failed call looks the
 * same as a false result from the service.
 */
public class SPCCPTTUtil {
	IServiceInterface mServiceInterface;
	Context mContext;
	public SPCCPTTUtil(IServiceInterface serviceInterface, Context context){
		mServiceInterface = serviceInterface ;
		mContext = context ;
	}
	
	/**
	 * Returns true only if the service reported success. A failed binder call also gives false.
	 */
	public boolean allowPttKeyWakeup(boolean allow){
		boolean returnValue = false ;
		try {
			returnValue = mServiceInterface.allowPttKeyWakeup(allow);
		} catch (RemoteException e) {
		}
		return returnValue ;
	}
	
	public boolean enableVolumeKeyEvent(boolean enable){
		boolean returnValue = false ;
		try {
			returnValue = mServiceInterface.enableVolumeKeyEvent(enable);
		} catch (RemoteException e) {
		}
		return returnValue ;
	}
	
	public boolean getVolumeKeyEventStatus(){
		boolean returnValue = false ;
		try {
			returnValue = mServiceInterface.getVolumeKeyEventStatus();
		} catch (RemoteException e) {
		}
		return returnValue ;
	}
	public boolean isPttKeyWakeupAllowed(){
		boolean returnValue = false ;
		try {
			returnValue = mServiceInterface.isPttKeyWakeupAllowed();
		} catch (RemoteException e) {
		}
		return returnValue ;
	}
	
	/**
	 * The service starts the activity, not mContext. Failures are silent.
	 */
	public void startActivity(Intent intent){
		try {
			mServiceInterface.startActivity(intent);
		} catch (RemoteException e) {
		}
	}
	
}

package com.britetia.spcclib.spccutil;

import android.content.Context;
import android.os.RemoteException;

import com.britetia.spcclib.protect.SensorEventListener;
import com.britetia.spccservice.aidl.IServiceInterface;
import com.britetia.spccservice.aidl.RunningTaskDetail;

import java.util.List;

/**
 * Wrapper over the bound service. Failed remote calls give false, -1 or null instead of throwing.
 */
public class SPCCUtil {
	IServiceInterface mServiceInterface;
	Context mContext;
	/**
	 * Default thresholds are in non-decreasing order: poor 10, moderate 14, good 20.
	 */
	int mPoorBandwidth = 10 ;
	int mModerateBandwidth = 14 ;
	int mGoodBandwidth = 20 ;
	
	public SPCCUtil(IServiceInterface serviceInterface, Context context){
		mServiceInterface = serviceInterface;
		mContext = context ;
	}

	public boolean disableHideSentSMS() {
		boolean returnVal = false ;
		try {
			returnVal = mServiceInterface.disableHideSentSMS(mContext.getPackageName()) ;
		} catch (RemoteException e) {
		}
		return returnVal ;
	}
	
	public void disableInetStatusUpdate(){
		try {
			mServiceInterface.disableInetStatusUpdate();
		} catch (RemoteException e) {
		}
	}

	public boolean enableHideSentSMS() {
		boolean returnVal = false ;
		try {
			returnVal = mServiceInterface.enableHideSentSMS(mContext.getPackageName()) ;
		} catch (RemoteException e) {
		}
		return returnVal ;
	}
	
	public void enableInetStatusUpdate(int sendingInterval) {
		try {
			mServiceInterface.enableInetStatusUpdate(sendingInterval);
		} catch (RemoteException e) {
		}
	}
	
	/**
	 * Returns null if the remote call fails. count is passed to the service unchanged.
	 */
	public List<RunningTaskDetail> getRunningTaskInfo(int count){
		List<RunningTaskDetail> returnVal = null ; 
		try {
			returnVal = mServiceInterface.getRunningTaskDetail(count);
		} catch (RemoteException e) {
		}
		return returnVal ;
	}
	
	/**
	 * Limits must satisfy poor <= moderate <= good, and equal values pass. For example 5, 5, 8 is
	 * accepted, while 10, 8, 12 throws at the moderate check.
	 */
	public void setBandwidthLimit(
			int poorBandwidth, int moderateBandwidth, int goodBandwidth) throws SensorEventListener.OutOfRangeException {
		if(moderateBandwidth < poorBandwidth){
			throw new SensorEventListener.OutOfRangeException("Moderate bandwidth value cannot be less then poor bandwidth value");
		}
		if(goodBandwidth < moderateBandwidth || goodBandwidth < poorBandwidth){
			throw new SensorEventListener.OutOfRangeException("good bandwidth value cannot be less then poor or moderate bandwidth value");
		}
		this.mPoorBandwidth = poorBandwidth ;
		this.mModerateBandwidth = moderateBandwidth;
		this.mGoodBandwidth = goodBandwidth;
	}
	
	
	/**
	 * Returns -1 if the remote call fails. Any other value comes from the service.
	 */
	public int startCapturingIncomingSMS(String address) {
		int returnVal = -1;
		try {
			returnVal = mServiceInterface.startCapturingIncomingSMS(address,mContext.getPackageName()); 
		} catch (RemoteException e) {
		}
		return returnVal;
	}
	
	public boolean stopCapturingIncomingSMS(String address){
		boolean returnVal = false ;
		try {
			returnVal = mServiceInterface.stopCapturingIncomingSMS(address, mContext.getPackageName());
		} catch (RemoteException e) {
		}
		return returnVal;
	}
	
	
	
	
	 
}

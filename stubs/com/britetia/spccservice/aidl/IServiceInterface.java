package com.britetia.spccservice.aidl;

import android.content.Intent;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the interface of the rugged-phone vendor's system service (bound over AIDL on the
 * vendor's devices), which can't be had here. It declares only the calls that SPCCUtil and
 * SPCCPTTUtil make; no implementation exists off such a device.
 */
public interface IServiceInterface {
	boolean disableHideSentSMS(String packageName) throws RemoteException;

	void disableInetStatusUpdate() throws RemoteException;

	boolean enableHideSentSMS(String packageName) throws RemoteException;

	void enableInetStatusUpdate(int sendingInterval) throws RemoteException;

	List<RunningTaskDetail> getRunningTaskDetail(int count) throws RemoteException;

	int startCapturingIncomingSMS(String address, String packageName) throws RemoteException;

	boolean stopCapturingIncomingSMS(String address, String packageName) throws RemoteException;

	boolean allowPttKeyWakeup(boolean allow) throws RemoteException;

	boolean enableVolumeKeyEvent(boolean enable) throws RemoteException;

	boolean getVolumeKeyEventStatus() throws RemoteException;

	boolean isPttKeyWakeupAllowed() throws RemoteException;

	void startActivity(Intent intent) throws RemoteException;
}

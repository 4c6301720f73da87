package com.britetia.spcclib.spccutil;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.britetia.spccservice.aidl.IConnectionQualityListener;

/**
 * Moves binder callbacks onto the thread that created this object. Construct it on a thread with a
 * Looper, or the Handler constructor throws.
 */
public class BandwidthStateListener {

	IConnectionQualityListener callBack = new IConnectionQualityListener.Stub() {

		@Override
		public void onBandwidthStateChange(int state) {
			// Runs on a binder thread. The state travels in arg1 under what 1.
			Message msg = Message.obtain(mHandler, 1, state, 0, null);
			msg.sendToTarget();
		}
	};
	
	// Override to receive bandwidth state changes on the handler's thread.
	public void onBandwidthStateChange(int state){
		
	}
	
	/**
	 * The Handler is an inner class, so it holds a reference to this listener.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			if (message.what==1) {
				onBandwidthStateChange(message.arg1);
			}
		}
	};
	
	 
}

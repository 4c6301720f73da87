package com.britetia.spccservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every event carries no arguments. Only the interface token is sent.
 */
public interface ISensorEventListener extends IInterface {
void onFallDetected() throws RemoteException;
void onImpactDetected() throws RemoteException;
void onTiltDetected() throws RemoteException;
void onIdleDetected() throws RemoteException;
void onDoubleTapDetected() throws RemoteException;
/**
 * Codes run from FIRST_CALL_TRANSACTION in declaration order, fall first to double tap at +4.
 * Reordering or inserting a method changes the numbers, and both processes must agree on them.
 */
public static abstract class Stub extends Binder implements ISensorEventListener {
	static final int TRANSACTION_onFallDetected = IBinder.FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_onImpactDetected = IBinder.FIRST_CALL_TRANSACTION+1;
	static final int TRANSACTION_onTiltDetected = IBinder.FIRST_CALL_TRANSACTION+2;
	static final int TRANSACTION_onIdleDetected = IBinder.FIRST_CALL_TRANSACTION+3;
	static final int TRANSACTION_onDoubleTapDetected = IBinder.FIRST_CALL_TRANSACTION+4;
	
	private static final java.lang.String DESCRIPTOR = "com.britetia.spccservice.aidl.ISensorEventListener";
	 
    public Stub() {
        this.attachInterface(this, "com.britetia.spccservice.aidl.ISensorEventListener");
    }

    /**
     * A null binder gives null. The same process gets the Stub directly, and another process gets
     * a Proxy that parcels each call.
     */
    public static ISensorEventListener asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iInterface = obj.queryLocalInterface("com.britetia.spccservice.aidl.ISensorEventListener");
        if (iInterface != null && iInterface instanceof ISensorEventListener) {
            return (ISensorEventListener) iInterface;
        }
        return new Proxy(obj);
    }

    

    @Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
        // Descriptor query used by IBinder.getInterfaceDescriptor. It is answered without a token
        // check.
        case INTERFACE_TRANSACTION: {
            reply.writeString("com.britetia.spccservice.aidl.ISensorEventListener");
            return true;
        }
        case TRANSACTION_onFallDetected: {
            // Each case checks the token first. A mismatch throws SecurityException before the
            // callback runs.
            data.enforceInterface("com.britetia.spccservice.aidl.ISensorEventListener");
            this.onFallDetected();
            return true;
        }
        case TRANSACTION_onImpactDetected: {
            data.enforceInterface("com.britetia.spccservice.aidl.ISensorEventListener");
            this.onImpactDetected();
            return true;
        }
        case TRANSACTION_onTiltDetected: {
            data.enforceInterface("com.britetia.spccservice.aidl.ISensorEventListener");
            this.onTiltDetected();
            return true;
        }
        case TRANSACTION_onIdleDetected: {
            data.enforceInterface("com.britetia.spccservice.aidl.ISensorEventListener");
            this.onIdleDetected();
            return true;
        }
        case TRANSACTION_onDoubleTapDetected: {
            data.enforceInterface("com.britetia.spccservice.aidl.ISensorEventListener");
            this.onDoubleTapDetected();
            return true;
        }
            
    }
    // Unknown codes go to Binder, which handles the system transactions and returns false for the
    // rest.
    return super.onTransact(code, data, reply, flags);
	}



	@Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Each method writes only the token and sends with flag 1 (FLAG_ONEWAY). The sender does not
     * wait for the callback to finish.
     */
    private static class Proxy implements com.britetia.spccservice.aidl.ISensorEventListener  {

        private IBinder mRemote;

        Proxy(IBinder remote) {
            this.mRemote = remote;
        }



		@Override
        public void onFallDetected() throws RemoteException {
            Parcel _data = Parcel.obtain();
            try {
                _data.writeInterfaceToken("com.britetia.spccservice.aidl.ISensorEventListener");
                // No reply parcel, because one-way calls never get one.
                this.mRemote.transact(TRANSACTION_onFallDetected, _data, null, 1);
            } finally {
                _data.recycle();
            }
        }
		@Override
		public void onImpactDetected() throws RemoteException {
				   Parcel _data = Parcel.obtain();
	                try {
	                    _data.writeInterfaceToken("com.britetia.spccservice.aidl.ISensorEventListener");
	                    this.mRemote.transact(TRANSACTION_onImpactDetected, _data, null, 1);
	                } finally {
	                    _data.recycle();
	                }
		}

		@Override
		public void onTiltDetected() throws RemoteException {
			
			  Parcel _data = Parcel.obtain();
              try {
                  _data.writeInterfaceToken("com.britetia.spccservice.aidl.ISensorEventListener");
                  this.mRemote.transact(TRANSACTION_onTiltDetected, _data, null, 1);
              } finally {
                  _data.recycle();
              }
			
		}

		@Override
		public void onIdleDetected() throws RemoteException {
			
			 Parcel _data = Parcel.obtain();
             try {
                 _data.writeInterfaceToken("com.britetia.spccservice.aidl.ISensorEventListener");
                 this.mRemote.transact(TRANSACTION_onIdleDetected, _data, null, 1);
             } finally {
                 _data.recycle();
             }
			
		}

		@Override
		public void onDoubleTapDetected() throws RemoteException {
			Parcel _data = Parcel.obtain();
            try {
                _data.writeInterfaceToken("com.britetia.spccservice.aidl.ISensorEventListener");
                this.mRemote.transact(TRANSACTION_onDoubleTapDetected, _data, null, 1);
            } finally {
                _data.recycle();
            }
			
		}
		
		@Override
		public IBinder asBinder() {
			return mRemote;
		}

		public String getInterfaceDescriptor() {
			return DESCRIPTOR;
		}
        
    }
}
}

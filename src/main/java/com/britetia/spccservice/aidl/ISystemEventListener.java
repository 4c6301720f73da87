package com.britetia.spccservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Three argument-free one-way events. The stub dispatches them on binder threads.
 */
public interface ISystemEventListener extends IInterface {
	void onAirplaneModeEnabled() throws RemoteException;
	void onDeviceShutdown() throws RemoteException;
	void onFactoryReset() throws RemoteException;
	
    public static abstract class Stub extends Binder implements ISystemEventListener {

    	/**
    	 * Codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2 in this order. The other process must
    	 * use the same numbering.
    	 */
    	static final int TRANSACTION_onAirplaneModeEnabled = IBinder.FIRST_CALL_TRANSACTION;
    	static final int TRANSACTION_onDeviceShutdown = IBinder.FIRST_CALL_TRANSACTION+1;
    	static final int TRANSACTION_onFactoryReset = IBinder.FIRST_CALL_TRANSACTION+2;
    	
    	private static final java.lang.String DESCRIPTOR = "com.britetia.spccservice.aidl.ISystemEventListener";
    	 
        public Stub() {
            this.attachInterface(this, "com.britetia.spccservice.aidl.ISystemEventListener");
        }

        /**
         * A null binder gives null. In-process calls go straight to the Stub, and remote calls go
         * through a Proxy.
         */
        public static ISystemEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.britetia.spccservice.aidl.ISystemEventListener");
            if (iInterface != null && iInterface instanceof ISystemEventListener) {
                return (ISystemEventListener) iInterface;
            }
            return new Proxy(obj);
        }

        

        @Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.britetia.spccservice.aidl.ISystemEventListener");
                return true;
            }
            case TRANSACTION_onAirplaneModeEnabled: {
                // The token written by the Proxy must equal this descriptor, or SecurityException
                // is thrown.
                data.enforceInterface("com.britetia.spccservice.aidl.ISystemEventListener");
                this.onAirplaneModeEnabled();
                return true;
            }
            case TRANSACTION_onDeviceShutdown: {
                data.enforceInterface("com.britetia.spccservice.aidl.ISystemEventListener");
                this.onDeviceShutdown();
                return true;
            }
            case TRANSACTION_onFactoryReset: {
                data.enforceInterface("com.britetia.spccservice.aidl.ISystemEventListener");
                this.onFactoryReset();
                return true;
            }
                
        }
        // Codes not listed fall through to Binder's own handling.
        return super.onTransact(code, data, reply, flags);
		}



		@Override
        public IBinder asBinder() {
            return this;
        }

       

        /**
         * Every event is sent with flag 1 (FLAG_ONEWAY). No reply parcel is created, and the
         * sender does not block.
         */
        private static class Proxy implements com.britetia.spccservice.aidl.ISystemEventListener  {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }



			@Override
            public void onAirplaneModeEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    
                    // The token is always the first value, so enforceInterface on the receiving
                    // side can check it.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_onAirplaneModeEnabled, _data, null, 1);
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

			@Override
			public void onDeviceShutdown() throws RemoteException {
				Parcel _data = Parcel.obtain();
                try {
                    
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_onDeviceShutdown, _data, null, 1);
                } finally {
                    _data.recycle();
                }
				
			}

			@Override
			public void onFactoryReset() throws RemoteException {
				Parcel _data = Parcel.obtain();
                try {
                    
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_onFactoryReset, _data, null, 1);
                } finally {
                    _data.recycle();
                }
				
			}
            
        }
    }
}

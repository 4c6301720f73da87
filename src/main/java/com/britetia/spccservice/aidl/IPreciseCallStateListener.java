package com.britetia.spccservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPreciseCallStateListener extends IInterface {
    void onPreciseCallStateChanged(int callState) throws RemoteException;
    /**
     * Binder stub. onPreciseCallStateChanged runs on a binder thread of this process.
     */
    public abstract static class Stub extends Binder implements IPreciseCallStateListener {

    	private static final java.lang.String DESCRIPTOR = "com.britetia.spccservice.aidl.IPreciseCallStateListener";
    	
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the local Stub in the same process, and a Proxy
         * otherwise.
         */
        public static IPreciseCallStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IPreciseCallStateListener) {
                return (IPreciseCallStateListener) iInterface;
            }
            return new Proxy(obj);
        }

        

        @Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onPreciseCallStateChanged: {
                // Throws SecurityException unless the token matches DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                // The single int must be read in the same position that the Proxy wrote it.
                this.onPreciseCallStateChanged(data.readInt());
                return true;
            }
                
        }
        return super.onTransact(code, data, reply, flags);
		}



		@Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The only method, so it takes FIRST_CALL_TRANSACTION. The other process must use the same
         * code.
         */
        static final int TRANSACTION_onPreciseCallStateChanged = IBinder.FIRST_CALL_TRANSACTION;

        private static class Proxy implements com.britetia.spccservice.aidl.IPreciseCallStateListener  {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }



			@Override
            public void onPreciseCallStateChanged(int callState) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(callState);
                    // One-way (FLAG_ONEWAY = 1): no reply, and a remote exception is not reported
                    // back.
                    this.mRemote.transact(TRANSACTION_onPreciseCallStateChanged, _data, null, 1);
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

package com.britetia.spccservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConnectionQualityListener extends IInterface {
    void onBandwidthStateChange(int state) throws RemoteException;
    /**
     * Binder stub. Subclasses implement onBandwidthStateChange, which runs on a binder thread.
     */
    public static abstract class Stub extends Binder implements IConnectionQualityListener {

    	 private static final java.lang.String DESCRIPTOR = "com.britetia.spccservice.aidl.IConnectionQualityListener";
    	 
        public Stub() {
            this.attachInterface(this, "com.britetia.spccservice.aidl.IConnectionQualityListener");
        }

        /**
         * Within the same process queryLocalInterface returns the Stub itself, so calls skip
         * parceling. Otherwise a Proxy wraps the remote binder.
         */
        public static IConnectionQualityListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.britetia.spccservice.aidl.IConnectionQualityListener");
            if (iInterface != null && iInterface instanceof IConnectionQualityListener) {
                return (IConnectionQualityListener) iInterface;
            }
            return new Proxy(obj);
        }

        

        @Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
            // Answers the descriptor query behind IBinder.getInterfaceDescriptor.
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.britetia.spccservice.aidl.IConnectionQualityListener");
                return true;
            }
            case TRANSACTION_onBandwidthStateChange: {
                // Throws SecurityException if the caller wrote a different interface token.
                data.enforceInterface("com.britetia.spccservice.aidl.IConnectionQualityListener");
                // One-way call, so nothing is written to reply.
                this.onBandwidthStateChange(data.readInt());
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
         * The Proxy sends this code and onTransact matches on it. The other process must use the
         * same value.
         */
        static final int TRANSACTION_onBandwidthStateChange = IBinder.FIRST_CALL_TRANSACTION;

        private static class Proxy implements com.britetia.spccservice.aidl.IConnectionQualityListener  {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }



			@Override
            public void onBandwidthStateChange(int bandwidth) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.britetia.spccservice.aidl.IConnectionQualityListener");
                    _data.writeInt(bandwidth);
                    // Flag 1 is IBinder.FLAG_ONEWAY. transact returns without waiting, so no reply
                    // parcel is passed.
                    this.mRemote.transact(TRANSACTION_onBandwidthStateChange, _data, null, 1);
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

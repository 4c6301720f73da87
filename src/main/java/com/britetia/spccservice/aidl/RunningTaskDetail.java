package com.britetia.spccservice.aidl;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields are public and set without checks. Either ComponentName may be null, and writeParcelable
 * records null as such.
 */
public final class RunningTaskDetail implements android.os.Parcelable {

	public RunningTaskDetail(ComponentName base, int i, ComponentName top) {
		this.baseActivity = base ;
		this.id = i ;
		this.topActivity = top ;
	}
	public ComponentName baseActivity ;
	public int id ;
	public ComponentName topActivity ;
	
	

		/**
		 * The read order must match writeToParcel exactly: base activity, id, top activity.
		 */
		public void readFromParcel(Parcel source) {
			baseActivity = source.readParcelable(null);
			this.id = source.readInt();
			this.topActivity = source.readParcelable(null) ;
	   }

		public void writeToParcel(Parcel dest, int flags) {
			// PARCELABLE_WRITE_RETURN_VALUE is passed on to each nested ComponentName write.
			dest.writeParcelable(this.baseActivity, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			dest.writeInt(this.id);
			dest.writeParcelable(this.topActivity, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	   		}

		public int describeContents() {
			return 0;
		}
		

		/**
		 * Parcelable requires this CREATOR for unparceling, both for single objects and for
		 * arrays.
		 */
		public static final Creator<RunningTaskDetail> CREATOR = new android.os.Parcelable.Creator<RunningTaskDetail>() {
			public RunningTaskDetail createFromParcel(Parcel source) {
				return new RunningTaskDetail(source);
	    }

	    public RunningTaskDetail[] newArray(int size) {
	        return new RunningTaskDetail[size];
	    }
	};
	
	
	private RunningTaskDetail(Parcel source) {
		readFromParcel(source);
	}
	
	
}

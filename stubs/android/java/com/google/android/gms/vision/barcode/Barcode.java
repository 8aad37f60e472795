/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode (Google Play services vision, not
 * served): a scanned code's raw and display values, passed between activities as a Parcelable.
 */
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
	public String rawValue;
	public String displayValue;

	public Barcode() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(rawValue);
		dest.writeString(displayValue);
	}

	public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
		@Override
		public Barcode createFromParcel(Parcel source) {
			Barcode barcode = new Barcode();
			barcode.rawValue = source.readString();
			barcode.displayValue = source.readString();
			return barcode;
		}

		@Override
		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};
}

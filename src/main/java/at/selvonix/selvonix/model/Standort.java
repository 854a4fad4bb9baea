/*
 * A map location with coordinates, title, address, and phone and email lists. It is Parcelable so
 * a list of them can travel in a fragment arguments bundle.
 */
package at.selvonix.selvonix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Standort implements Parcelable {
	public double lat = Double.NaN;
	public double lon = Double.NaN;
	public String titel = "";
	public String adresse = "";
	public ArrayList<String> telefon = new ArrayList<String>();
	public ArrayList<String> email = new ArrayList<String>();
	
	public Standort() {
		
	}
	
	public void configCheck() throws Exception {
		// NaN is the unset marker, so a coordinate of 0.0 is accepted.
		if (Double.isNaN(lat) || Double.isNaN(lon) || titel.isEmpty() || adresse.isEmpty()) {
			throw new Exception("Config parse error (Standort): missing required fields");
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeString(titel);
		dest.writeString(adresse);
		dest.writeStringList(telefon);
		dest.writeStringList(email);
	}

	public Standort(Parcel in) {
		lat = in.readDouble();
		lon = in.readDouble();
		titel = in.readString();
		adresse = in.readString();
		// readStringList fills the lists already created by the field initializers, which run
		// before this constructor body.
		in.readStringList(telefon);
		in.readStringList(email);
	}
	
	/**
	 * Android uses this creator to rebuild Standort objects, and arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<Standort> CREATOR = new Parcelable.Creator<Standort>() {
		@Override
		public Standort createFromParcel(Parcel in) {
			return new Standort(in);
		}

		@Override
		public Standort[] newArray(int size) {
			return new Standort[size];
		}
		
	};
}

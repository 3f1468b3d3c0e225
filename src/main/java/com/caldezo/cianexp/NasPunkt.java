/*
 * Holds one settlement: an ordinal number, an id, a parent id and a name. It is Parcelable so that
 * lists of settlements can travel in Intent extras and saved state. writeToParcel and the Parcel
 * constructor must keep the same order, the int first and then the three strings, or the fields
 * would be read back swapped.
 */
package com.caldezo.cianexp;

import android.os.Parcel;
import android.os.Parcelable;

public class NasPunkt implements Parcelable {
	int number;
	String id;
	String p_id;
	String name;
	
	NasPunkt(int _number, String _id, String _p_id, String _name) {
		number = _number;
		id = _id;
		p_id = _p_id;
		name = _name;
	}

  @Override
  public int describeContents() {
   return 0; // It's just a plain old data object without references
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
   parcel.writeInt(number);
   parcel.writeString(id);
   parcel.writeString(p_id);
   parcel.writeString(name);
  }

  private NasPunkt(Parcel parcel) {
   number  = parcel.readInt();
   id  = parcel.readString();
   p_id  = parcel.readString();
   name = parcel.readString();
  }

  public static final Parcelable.Creator<NasPunkt> CREATOR = new Parcelable.Creator<NasPunkt>() {
   public NasPunkt createFromParcel(Parcel in) {
    return new NasPunkt(in);
   }

   public NasPunkt[] newArray(int size) {
    return new NasPunkt[size];
   }
  };
}

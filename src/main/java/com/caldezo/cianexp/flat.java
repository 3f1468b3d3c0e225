/*
 * Holds one listing as seventeen string fields and passes it between Android components as a
 * Parcelable. writeToParcel writes the fields in a fixed sequence, and the private Parcel
 * constructor, reached through CREATOR, reads them back in exactly that sequence, so both lists
 * must change together.
 */
package com.caldezo.cianexp;

import android.os.Parcel;
import android.os.Parcelable;

public class flat implements Parcelable {
	String flat_id;
	String flat_time;
	String flat_type;
	String flat_comments;
	String flat_price;
	String flat_price_add;
	String flat_metro;
	String flat_street;
	String flat_house;
	String flat_dist;
	String flat_contacts;
	String flat_have_foto;
	String flat_floor;
	String flat_comm;
	String flat_roomsquare;
	String flat_dopsved; 
	String flat_active;
	
	 /**
	  * The parameter order (id, time, type, description, price, and so on) differs from
	  * Utils.add_to_db, and _describe is stored in flat_comments, so callers must map values by
	  * position carefully.
	  */
	 flat(String _flat_id, String _time, String _type, 
			 String _describe, String _price, String _price_add, 
			 String _metro, String _street, String _house, 
			 String _dist, String _contacts, String _have_foto, 
			 String _floor, String _comm, String _roomsquare, 
			 String _dopsved, String _active) {
		 
		flat_id = _flat_id;
		flat_time = _time;
		flat_type = _type;
		flat_comments = _describe;
		flat_price = _price;
		flat_price_add = _price_add;
		flat_metro = _metro;
		flat_street = _street;
		flat_house = _house;
		flat_dist = _dist;
		flat_contacts = _contacts;
		flat_have_foto = _have_foto;
		flat_floor = _floor;
		flat_comm = _comm;
		flat_roomsquare = _roomsquare;
		flat_dopsved = _dopsved;
		flat_active = _active;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		 // Parcel strings carry no names; this order must match the reads in the private
		 // constructor field for field, or values land in the wrong fields.
		 parcel.writeString(flat_id);
		 parcel.writeString(flat_time);
		 parcel.writeString(flat_type);
		 parcel.writeString(flat_comments);
		 parcel.writeString(flat_price);
		 parcel.writeString(flat_price_add);
		 parcel.writeString(flat_metro);
		 parcel.writeString(flat_street);
		 parcel.writeString(flat_house);
		 parcel.writeString(flat_dist);
		 parcel.writeString(flat_contacts);
		 parcel.writeString(flat_have_foto);
		 parcel.writeString(flat_floor);
		 parcel.writeString(flat_comm);
		 parcel.writeString(flat_roomsquare);
		 parcel.writeString(flat_dopsved);
		 parcel.writeString(flat_active);
	}
	
	/**
	 * Used by Parcel and Intent code to rebuild flat objects and typed arrays of them.
	 */
	public static final Parcelable.Creator<flat> CREATOR = new Parcelable.Creator<flat>() {
		  public flat createFromParcel(Parcel in) {
		     return new flat(in);
		  }
		  
		  public flat[] newArray(int size) {
			  return new flat[size];
			  }
		  };
		  
		  private flat(Parcel parcel) {
			 flat_id = parcel.readString();
			 flat_time = parcel.readString();
			 flat_type = parcel.readString();
			 flat_comments = parcel.readString();
			 flat_price = parcel.readString();
			 flat_price_add = parcel.readString();
			 flat_metro = parcel.readString();
			 flat_street = parcel.readString();
			 flat_house = parcel.readString();
			 flat_dist = parcel.readString();
			 flat_contacts = parcel.readString();
			 flat_have_foto = parcel.readString();
			 flat_floor = parcel.readString();
			 flat_comm = parcel.readString();
			 flat_roomsquare = parcel.readString();
			 flat_dopsved = parcel.readString();
			 flat_active = parcel.readString();

		  }
}

/*
 * Static helpers for the listing screens: SQLite access through DbOpenHelper for saved listings
 * and cookies, SharedPreferences storage in the "cianexp_login" file for GPS search options, ad
 * timing and a click counter, plus small copying, formatting and bitmap routines. Each database
 * method creates its own helper, runs one query, insert, update or delete, and closes the database
 * before returning, so calls share no open connection. Listings are keyed by the "flat_id" column:
 * add_to_db or add_to_saledb write a row, db_flat_index and db_exist read ids back, and
 * del_from_db and update_in_db act on every row with a given id. rd_ad_active can return false
 * only after wr_ad has stored a time.
 */
package com.caldezo.cianexp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.format.Time;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Utils {
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the count actually read so a
	 * short last chunk is not padded; neither stream is closed here.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              int count=is.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }
	
	/**
	 * A null array gives null, and a null element stays null at the same index in the result, so
	 * the output always has the input's length.
	 */
	public static String[] toStringArr(StringBuffer[] sb) {
		String[] str = null;
		if (sb == null) {
			return null;
		} else {
			str = new String[sb.length];
			for (int i=0; i<sb.length; i++) {
				if (sb[i] != null) {
					str[i] = sb[i].toString();
				}
			}
		}
		return str;
	}
	
	/**
	 * Linear scan that logs every match; a list holding the same id twice logs twice but still
	 * returns true.
	 */
	public static boolean flat_exist(String id_flat, List<String> index) {
		boolean ret = false;
		for(String flat_ : index){
			if (flat_.equals(id_flat)) {
				ret = true;
				Log.d("CIANEXP", "flat " + flat_ + " = " + id_flat);
			}
		}
		return ret;
	}
	
	/**
	 * Returns the text "true" or "false" rather than a boolean, so callers must compare strings;
	 * an empty table skips the loop and yields "false".
	 */
	public static String db_exist(String id_flat, String table_name, Context context) {
		
		String ret = "false";
		
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		Cursor c = db.query(table_name, null, null, null, null, null, null);
		
		// Every stored row is scanned, and a match does not stop the loop.
		if (c.moveToFirst()) {

			// определяем номера столбцов по имени в выборке
			int nameColIndex = c.getColumnIndex("flat_id");

			do {
				if (c.getString(nameColIndex).equals(id_flat)) ret = "true";
			} while (c.moveToNext());
		}
		c.close();

		db.close();
		
		return ret;
	}
	
	/**
	 * Inserts one new row per call; nothing here checks for an existing flat_id, so calling twice
	 * with the same id stores two rows, and del_from_db later removes both.
	 */
	public static void add_to_db(Context context, String tablename, String flat_id, 
			String flat_price, String flat_price_add, String flat_metro, String flat_street, 
			String flat_house, String flat_comments, String flat_contacts, String flat_time, 
			String flat_dist, String flat_type, String flat_floor, String flat_comm, 
			String flat_roomsquare, String flat_dopsved, String flat_have_foto, String flat_active) {
		
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		
		cv.put("flat_id", flat_id);
		cv.put("price", flat_price);
		cv.put("price_add", flat_price_add);
		cv.put("metro", flat_metro);
		cv.put("street", flat_street);
		cv.put("house", flat_house);
		cv.put("comments", flat_comments);
		cv.put("contacts", flat_contacts);
		cv.put("time", flat_time);
		cv.put("dist", flat_dist);
		cv.put("type", flat_type);
		cv.put("floor", flat_floor);
		cv.put("comm", flat_comm);
		cv.put("roomsquare", flat_roomsquare);
		cv.put("dopsved", flat_dopsved);
		cv.put("have_foto", flat_have_foto);
		cv.put("active", flat_active);
		
		db.insert(tablename, null, cv);
		

		db.close();
	}
	
	/**
	 * Same row layout as add_to_db except that flat_comm goes into "extra1" and flat_roomsquare
	 * into "extra2", so sale tables must define those columns instead of "comm" and "roomsquare".
	 */
	public static void add_to_saledb(Context context, String tablename, String flat_id, 
			String flat_price, String flat_price_add, String flat_metro, String flat_street, 
			String flat_house, String flat_comments, String flat_contacts, String flat_time, 
			String flat_dist, String flat_type, String flat_floor, String flat_comm, 
			String flat_roomsquare, String flat_dopsved, String flat_have_foto, String flat_active) {
	
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		
		cv.put("flat_id", flat_id);
		cv.put("price", flat_price);
		cv.put("price_add", flat_price_add);
		cv.put("metro", flat_metro);
		cv.put("street", flat_street);
		cv.put("house", flat_house);
		cv.put("comments", flat_comments);
		cv.put("contacts", flat_contacts);
		cv.put("time", flat_time);
		cv.put("dist", flat_dist);
		cv.put("type", flat_type);
		cv.put("floor", flat_floor);
		cv.put("extra1", flat_comm);
		cv.put("extra2", flat_roomsquare);
		cv.put("dopsved", flat_dopsved);
		cv.put("have_foto", flat_have_foto);
		cv.put("active", flat_active);
		
		db.insert(tablename, null, cv);
		
	
		db.close();
	}
	
	/**
	 * The flat_id is passed as a bound argument, so every row whose id equals it is removed, and
	 * an unknown id deletes nothing.
	 */
	public static void del_from_db(Context context, String tablename, String flat_id){
				
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		db.delete(tablename, "flat_id = ?", new String[] { flat_id });
		db.close();
	}
	
	/**
	 * Changes only the named column in each row matching flat_id; column must name a real column
	 * of the table or the update fails.
	 */
	public static void update_in_db(Context context, String table_name, String flat_id, String column, String value){
		
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(column, value);

		db.update(table_name, cv, "flat_id=?", new String[] { flat_id });
		
		db.close();
	}
	
	/**
	 * Collects the flat_id of every row in query order; an empty table gives an empty list, never
	 * null.
	 */
	public static List<String> db_flat_index(String table_name, Context context){
		
		List<String> favor_index = new ArrayList<String>();
		
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
		Cursor c = db.query(table_name, null, null, null, null, null, null);
		
		if (c.moveToFirst()) {
			
			int nameColIndex = c.getColumnIndex("flat_id");

			do {
				favor_index.add(c.getString(nameColIndex));
			} while (c.moveToNext());
		}
		c.close();

		db.close();
		
		return favor_index;
	}
	
	/**
	 * Each call appends a row, so saving the same cookie name again keeps both; delete_cookie_db
	 * is the way to clear the table before saving a fresh set.
	 */
	public static void save_cookie_db(Context context, String tablename, String cname, String cvalue, String cdomain, String cexp, String cextra1){
		
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		cv.put("name", cname);
		cv.put("value", cvalue);
		cv.put("domain", cdomain);
		cv.put("exp", cexp);
		cv.put("extra1", cextra1);
		
		db.insert(tablename, null, cv);
		
		db.close();
	}
	
	/**
	 * A null where clause deletes every row in the table.
	 */
	public static void delete_cookie_db(Context context, String tablename){
		
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		db.delete(tablename, null, null);
		db.close();
	}
	
	public static List<String> read_cookie_db(String table_name, Context context){

		List<String> cookie_index = new ArrayList<String>();

		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

		Cursor c = db.query(table_name, null, null, null, null, null, null);

		// Reads the columns "name" and "value" that save_cookie_db writes.
		if (c.moveToFirst()) {

			// определяем номера столбцов по имени в выборке
			int cnameColIndex = c.getColumnIndex("name");
			int cvalueColIndex = c.getColumnIndex("value");

			do {
				// Each entry becomes "name=value", e.g. name "sid" and value "abc" give "sid=abc".
				cookie_index.add(c.getString(cnameColIndex) + "=" + c.getString(cvalueColIndex));
			} while (c.moveToNext());
		}
		c.close();

		db.close();

		return cookie_index;
	}
	
	public static void load_settings_FR(String url) {
		String[] options = url.split("\\|\\|");
		for (int i=0; i<options.length; i++) {
			
		}
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException when the package is absent, which is turned
	 * into false.
	 */
	public static boolean isGoogleMapsInstalled(Context context) {
	    try {
	        context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
	        return true;
	    } catch(PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	public static boolean isYandexMapsInstalled(Context context) {
	    try {
	        context.getPackageManager().getApplicationInfo("ru.yandex.yandexmaps", 0 );
	        return true;
	    } catch(PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * The digit group is floor(log10(size)/3) and units covers groups 0 to 3 only, so size must
	 * stay below 10^12. Example: 2500000 gives log10 6.4/3 = 2.13, cast to 2, then 2500000/1000^2
	 * = 2.5 and "2.5M"; 1500 gives "1.5K". For 0.5 the quotient is negative but the int cast
	 * truncates toward zero, giving group 0 and "0.5". DecimalFormat uses the default locale's
	 * separators.
	 */
	public static String price(double size) {
	    String s;
	    
	    if (size <= 0) {
			s = "0";
		} else {
		    String[] units = new String[] { "", "K", "M", "Млрд" }; 
		    int digitGroups = (int) (Math.log10(size)/Math.log10(1000));
		    s = new DecimalFormat("#,##0.#").format(size/Math.pow(1000, digitGroups)) + units[digitGroups];
		}
	    
	    return s;
	}
	
	/**
	 * options must hold at least three entries: deal type, object type and district type in that
	 * order, which read_gps returns at indexes 0 to 2.
	 */
	public static void wr_gps(Context ctx, String[] options, String gps_lat, String gps_lon) {
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		    
		ed.putString("gps_deal_type", options[0]);
		ed.putString("gps_obj_type", options[1]);
		ed.putString("gps_rai_type", options[2]);
		ed.putString("gps_lat", gps_lat);
		ed.putString("gps_lon", gps_lon);
		ed.commit();
	}
	
	public static String[] read_gps(Context ctx) {
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
		// The initial contents are all overwritten; any key never written comes back as the text
		// "null", not a Java null.
		String[] ret = {"0","1","2","3","4"};
		ret[0] = sPref.getString("gps_deal_type", "null");
		ret[1] = sPref.getString("gps_obj_type", "null");
		ret[2] = sPref.getString("gps_rai_type", "null");
		ret[3] = sPref.getString("gps_lat", "null");
		ret[4] = sPref.getString("gps_lon", "null");
		return ret;

	}
	
	/**
	 * Stores the current local time as an RFC 2445 string, the format rd_ad_active parses back.
	 */
	public static void wr_ad(Context ctx) {
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		ed.putString("ad_time", today.format2445());
		ed.commit();
	}
	
	/**
	 * True when no time is stored or at least one day has passed since wr_ad; false while now is
	 * still before the stored time plus one day. Example: stored 10:00 on the 5th, so false until
	 * 10:00 on the 6th.
	 */
	public static boolean rd_ad_active(Context ctx) {
		boolean ret;
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		String date = sPref.getString("ad_time", "null");
		Time ad_date = new Time();
		if (!date.equals("null")) {
			ad_date.parse(date);
			ad_date.monthDay += 1;
			if (today.before(ad_date)) {
				ret = false;
			} else {
				ret = true;
				sPref.edit().putString("ad_time", "null");
			}
		} else ret = true;
		return ret;
	}
	
	/**
	 * The count starts at 0 when absent, so the first call returns 1; the new value is committed
	 * before it is returned.
	 */
	public static int incr_click_count(Context ctx) {
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		
		int click_count = sPref.getInt("ad_click_count", 0);
		click_count += 1;
		ed.putInt("ad_click_count", click_count);
		ed.commit();
		
		return click_count;
	}
	
	/**
	 * Copies by index for the length of opt_from, so opt_to must be at least as long; extra
	 * entries of opt_to keep their values.
	 */
	public static void loadOpt(String[] opt_from, String[] opt_to) {
		
			for (int i=0; i<opt_from.length; i++) {
				opt_to[i] = opt_from[i];
			}
	}
	
	// compares two non-null strings, checking hash codes first
	public static boolean hc(String s1, String s2) {
	    if (s1 == null || s2 == null || s1.hashCode() != s2.hashCode() ) {
	        return false;
	    }
	    return s1.equals(s2);
	}
	
	/**
	 * Height comes before width in the parameters. Example: a 200x100 bitmap with newHeight 50 and
	 * newWidth 100 scales both axes by 0.5; unequal ratios stretch the image.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // создаем матрицу для манипуляций с изображением
        Matrix matrix = new Matrix();
        // изменяем размер
        matrix.postScale(scaleWidth, scaleHeight);
        // создаем новое изображение
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    } 
}

/*
 * Defines the SQLite database behind saved searches and saved listings: a SavedSearch table of
 * url, name and two extra text columns, and six listing tables that share one set of text columns.
 * Public constants name the tables and columns. SQLiteOpenHelper calls onCreate when no database
 * exists, building the full version 5 schema at once. It calls onUpgrade when the stored version
 * is lower, and each old version is taken straight to the requested one rather than stepping
 * through the versions in between.
 */
package com.caldezo.cianexp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Changing this name opens a different file, so the helper would start with a fresh, empty
     * database.
     */
    private static final String DB_NAME = "Search";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion and
     * this value as newVersion. onUpgrade only handles targets 2 through 5, so a new version needs
     * its own branches there and a matching change in onCreate.
     */
    private static final int DB_VERSION = 5;

    public static final String TABLE_NAME = "SavedSearch";
    public static final String URL = "url";
    public static final String NAME = "name";
    
    public static final String TABLE_COOKIE = "cookie";    
    public static final String CDOMAIN = "domain";
    public static final String CNAME = "name";
    public static final String CVALUE = "value";
    public static final String CEXP = "exp";  
    public static final String CEXTRA1 = "extra1";
  
    public static final String TABLE_NAME2 = "SavedFlat";
    public static final String FLAT_ID = "flat_id";
    public static final String FLAT_PRICE = "price";
    public static final String FLAT_PRICE_ADD = "price_add";
    public static final String FLAT_METRO = "metro";
    public static final String FLAT_DIST = "dist";
    public static final String FLAT_STREET = "street";
    public static final String FLAT_HOUSE = "house";
    public static final String FLAT_COMMENTS = "comments";
    public static final String FLAT_CONTACTS = "contacts";
    public static final String FLAT_TYPE = "type";
    public static final String FLAT_TIME = "time";
    public static final String FLAT_FLOOR = "floor";
    public static final String FLAT_COMM = "comm";
    public static final String FLAT_ROOMSQUARE = "roomsquare";
    public static final String FLAT_DOPSVED = "dopsved";   
    public static final String FLAT_HAVE_FOTO = "have_foto";
    public static final String FLAT_ACTIVE = "active";
    /**
     * These hold the same values as EXTRA1 and EXTRA2; columns with those names exist only in
     * SavedSellFlat, SavedSaleHouse and SavedSaleOffice.
     */
    public static final String FLAT_EXTRA1 = "extra1";
    public static final String FLAT_EXTRA2 = "extra2";
    
    /**
     * Unlike SavedFlat, this table uses extra1 and extra2 where SavedFlat has comm and roomsquare.
     */
    public static final String TABLE_NAME3 = "SavedSellFlat";
    public static final String EXTRA1 = "extra1";
    public static final String EXTRA2 = "extra2";
    
    public static final String TABLE_SALE_HOUSE = "SavedSaleHouse";
    public static final String TABLE_SALE_OFFICE = "SavedSaleOffice";
    public static final String TABLE_RENT_HOUSE = "SavedRentHouse";    
    public static final String TABLE_RENT_OFFICE = "SavedRentOffice";    
    
    /**
     * A fresh database gets extra1 and extra2 here. Upgrades to version 5 add them with ALTER
     * TABLE instead, so both paths end with the same columns.
     */
    private static final String CREATE_TABLE = "create table "
                    + TABLE_NAME + " ( _id integer primary key autoincrement, " 
                    + URL + " TEXT, " + NAME + " TEXT, " + EXTRA1 + " TEXT, " + EXTRA2 + " TEXT)";
    
   /**
    * Each listing table has _id plus 17 TEXT columns, price, time and floor included. SQL ordering
    * on them is therefore textual: '900' sorts after '1000'.
    */
   static final String CREATE_TABLE2 = "create table " 
                    + TABLE_NAME2 + " ( _id integer primary key autoincrement, " 
                    + FLAT_ID + " TEXT, " + FLAT_PRICE + " TEXT, " + FLAT_PRICE_ADD + " TEXT, " + FLAT_METRO + " TEXT, " + FLAT_DIST + " TEXT, " + FLAT_STREET + " TEXT, "
                    + FLAT_HOUSE + " TEXT, " + FLAT_COMMENTS + " TEXT, " + FLAT_CONTACTS + " TEXT, " + FLAT_TYPE + " TEXT, " + FLAT_TIME + " TEXT, "
                    + FLAT_FLOOR + " TEXT, " + FLAT_COMM + " TEXT, " + FLAT_ROOMSQUARE + " TEXT, " + FLAT_DOPSVED + " TEXT, " + FLAT_HAVE_FOTO + " TEXT, " + FLAT_ACTIVE + " TEXT)";
   
   static final String CREATE_TABLE3 = "create table " 
           + TABLE_NAME3 + " ( _id integer primary key autoincrement, " 
           + FLAT_ID + " TEXT, " + FLAT_PRICE + " TEXT, " + FLAT_PRICE_ADD + " TEXT, " + FLAT_METRO + " TEXT, " + FLAT_DIST + " TEXT, " + FLAT_STREET + " TEXT, "
           + FLAT_HOUSE + " TEXT, " + FLAT_COMMENTS + " TEXT, " + FLAT_CONTACTS + " TEXT, " + FLAT_TYPE + " TEXT, " + FLAT_TIME + " TEXT, "
           + FLAT_FLOOR + " TEXT, " + EXTRA1 + " TEXT, " + EXTRA2 + " TEXT, " + FLAT_DOPSVED + " TEXT, " + FLAT_HAVE_FOTO + " TEXT, " + FLAT_ACTIVE + " TEXT)";
   
   /**
    * The rent tables copy SavedFlat's column layout, and the sale tables below copy
    * SavedSellFlat's.
    */
   static final String CREATE_RENT_HOUSE = "create table " 
           + TABLE_RENT_HOUSE + " ( _id integer primary key autoincrement, " 
           + FLAT_ID + " TEXT, " + FLAT_PRICE + " TEXT, " + FLAT_PRICE_ADD + " TEXT, " + FLAT_METRO + " TEXT, " + FLAT_DIST + " TEXT, " + FLAT_STREET + " TEXT, "
           + FLAT_HOUSE + " TEXT, " + FLAT_COMMENTS + " TEXT, " + FLAT_CONTACTS + " TEXT, " + FLAT_TYPE + " TEXT, " + FLAT_TIME + " TEXT, "
           + FLAT_FLOOR + " TEXT, " + FLAT_COMM + " TEXT, " + FLAT_ROOMSQUARE + " TEXT, " + FLAT_DOPSVED + " TEXT, " + FLAT_HAVE_FOTO + " TEXT, " + FLAT_ACTIVE + " TEXT)";

   static final String CREATE_RENT_OFFICE = "create table " 
           + TABLE_RENT_OFFICE + " ( _id integer primary key autoincrement, " 
           + FLAT_ID + " TEXT, " + FLAT_PRICE + " TEXT, " + FLAT_PRICE_ADD + " TEXT, " + FLAT_METRO + " TEXT, " + FLAT_DIST + " TEXT, " + FLAT_STREET + " TEXT, "
           + FLAT_HOUSE + " TEXT, " + FLAT_COMMENTS + " TEXT, " + FLAT_CONTACTS + " TEXT, " + FLAT_TYPE + " TEXT, " + FLAT_TIME + " TEXT, "
           + FLAT_FLOOR + " TEXT, " + FLAT_COMM + " TEXT, " + FLAT_ROOMSQUARE + " TEXT, " + FLAT_DOPSVED + " TEXT, " + FLAT_HAVE_FOTO + " TEXT, " + FLAT_ACTIVE + " TEXT)";
   
   static final String CREATE_SALE_HOUSE = "create table " 
           + TABLE_SALE_HOUSE + " ( _id integer primary key autoincrement, " 
           + FLAT_ID + " TEXT, " + FLAT_PRICE + " TEXT, " + FLAT_PRICE_ADD + " TEXT, " + FLAT_METRO + " TEXT, " + FLAT_DIST + " TEXT, " + FLAT_STREET + " TEXT, "
           + FLAT_HOUSE + " TEXT, " + FLAT_COMMENTS + " TEXT, " + FLAT_CONTACTS + " TEXT, " + FLAT_TYPE + " TEXT, " + FLAT_TIME + " TEXT, "
           + FLAT_FLOOR + " TEXT, " + EXTRA1 + " TEXT, " + EXTRA2 + " TEXT, " + FLAT_DOPSVED + " TEXT, " + FLAT_HAVE_FOTO + " TEXT, " + FLAT_ACTIVE + " TEXT)";
   
   static final String CREATE_SALE_OFFICE = "create table " 
           + TABLE_SALE_OFFICE + " ( _id integer primary key autoincrement, " 
           + FLAT_ID + " TEXT, " + FLAT_PRICE + " TEXT, " + FLAT_PRICE_ADD + " TEXT, " + FLAT_METRO + " TEXT, " + FLAT_DIST + " TEXT, " + FLAT_STREET + " TEXT, "
           + FLAT_HOUSE + " TEXT, " + FLAT_COMMENTS + " TEXT, " + FLAT_CONTACTS + " TEXT, " + FLAT_TYPE + " TEXT, " + FLAT_TIME + " TEXT, "
           + FLAT_FLOOR + " TEXT, " + EXTRA1 + " TEXT, " + EXTRA2 + " TEXT, " + FLAT_DOPSVED + " TEXT, " + FLAT_HAVE_FOTO + " TEXT, " + FLAT_ACTIVE + " TEXT)";
    
    
    public DbOpenHelper(Context context) {
            // Passing null selects the default cursor factory.
            super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
            // None of the seven tables refers to another, so the order of these statements does
            // not matter.
            db.execSQL(CREATE_TABLE);
            db.execSQL(CREATE_TABLE2);
            db.execSQL(CREATE_TABLE3);
            db.execSQL(CREATE_RENT_HOUSE);
            db.execSQL(CREATE_RENT_OFFICE);
            db.execSQL(CREATE_SALE_HOUSE);
            db.execSQL(CREATE_SALE_OFFICE);
    }

        /**
         * The if blocks are not chained with else, so several can run for one old version. From 1
         * to 5, both the 4-or-5 block and the 5 block execute: six tables are created, then the
         * two SavedSearch columns are added.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 1) {
               if (newVersion == 2) {
                  // Version 1 has no SavedFlat, so every target from 2 upward creates it here or
                  // in the 4-or-5 block.
                  db.execSQL(CREATE_TABLE2);
               }
               if (newVersion == 3) {
            	   db.execSQL(CREATE_TABLE3); 
               }
               if (newVersion == 4 || newVersion == 5) {
            	   db.execSQL(CREATE_TABLE3);
            	   db.execSQL(CREATE_TABLE2);
            	   db.execSQL(CREATE_RENT_HOUSE);
            	   db.execSQL(CREATE_RENT_OFFICE);
            	   db.execSQL(CREATE_SALE_HOUSE);
            	   db.execSQL(CREATE_SALE_OFFICE);
               }
               if (newVersion == 5) {
            	   // ADD COLUMN leaves existing rows with NULL in the new column.
            	   db.execSQL("alter table SavedSearch add column extra1 TEXT;");
            	   db.execSQL("alter table SavedSearch add column extra2 TEXT;");
               }
            }   
            if (oldVersion == 2) {
            	// At version 2 SavedFlat already exists, so it is not created again; a plain
            	// create table without IF NOT EXISTS throws when the table is present.
            	if (newVersion == 3) {
            		db.execSQL(CREATE_TABLE3);
            	}
            	if (newVersion == 4 || newVersion == 5) {
            		db.execSQL(CREATE_TABLE3);
            		db.execSQL(CREATE_RENT_HOUSE);
             	    db.execSQL(CREATE_RENT_OFFICE);
             	    db.execSQL(CREATE_SALE_HOUSE);
             	    db.execSQL(CREATE_SALE_OFFICE);
                }
            	if (newVersion == 5) {
            		db.execSQL("alter table SavedSearch add column extra1 TEXT;");
            		db.execSQL("alter table SavedSearch add column extra2 TEXT;");
            	}
            }
            if (oldVersion == 3) {
                if (newVersion == 4) {
                	 // The four creates are marked successful only if all of them return without
                	 // throwing. endTransaction in finally closes the transaction either way.
                	 db.beginTransaction();
                     try {
                         db.execSQL(CREATE_RENT_HOUSE);
                         db.execSQL(CREATE_RENT_OFFICE);
                         db.execSQL(CREATE_SALE_HOUSE);
                         db.execSQL(CREATE_SALE_OFFICE);
                         db.setTransactionSuccessful();
                     } finally {
                         db.endTransaction();
                     }
                }
                // Version 5 adds the same four tables as version 4 plus the two SavedSearch
                // columns, all in one transaction.
                if (newVersion == 5) {
                	 db.beginTransaction();
                     try {
                         db.execSQL(CREATE_RENT_HOUSE);
                         db.execSQL(CREATE_RENT_OFFICE);
                         db.execSQL(CREATE_SALE_HOUSE);
                         db.execSQL(CREATE_SALE_OFFICE);
                         db.execSQL("alter table SavedSearch add column extra1 TEXT;");
                         db.execSQL("alter table SavedSearch add column extra2 TEXT;");
                         db.setTransactionSuccessful();                       
                     } finally {
                         db.endTransaction();
                     }
                }
             }
            if(oldVersion == 4) {    
                // A version 4 database already has every table, so only the two SavedSearch
                // columns are added.
                if (newVersion == 5) {
                	 db.execSQL("alter table SavedSearch add column extra1 TEXT;");
                     db.execSQL("alter table SavedSearch add column extra2 TEXT;");
            }}	
        }
        
        
}

/*
 * Scrapes the signed-in user's saved listings on cian.ru for six sections (flats, suburban and
 * commercial, each for rent and for sale), mirrors each list into a local SQLite table, and sends
 * form POSTs that carry the session cookies. Each get...Favor method fetches one favourites page
 * with Jsoup, walks every div.offer_container and turns its CSS-selected parts into one flat
 * object, returning an empty list when the fetch fails. A caller then hands that list to the
 * matching sync...Favor method, which scans the stored table, calls Utils.delete_cookie_db on it
 * and writes every scraped entry back through Utils.add_to_db or Utils.add_to_saledb. The cookie
 * arrays are positional: indexes 0 and 1 go under auth_tkt, 2 under hmmuid and, for the calls that
 * fetch a CSRF token first, 3 under sid. Network and protocol failures are printed and reported as
 * named events through the Yandex Metrica Counter rather than thrown.
 */
package com.caldezo.cianexp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yandex.metrica.Counter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A holder of static helpers with no fields, so each call works only from its arguments, the
 * network and the database reached through the given Context.
 */
public class AccountUtils {

	/**
	 * Fetches the rented-flat favourites page and builds one flat per offer block, in page order.
	 * Within a block the fields are filled in a fixed order because later steps reuse earlier
	 * ones: contacts must be known before the comment is cleaned, the district before the distance
	 * fallback, and city and street before they are joined. Where a selector matches several nodes
	 * the loops overwrite, so the last match wins unless a counter picks a position. cookie must
	 * hold at least three entries; a shorter array throws ArrayIndexOutOfBoundsException, which
	 * none of the catches handle.
	 */
	public static ArrayList<flat> getFlatRentFavor(String[] cookie) {
        
		// Filled one element per offer block; it stays empty when the page fetch throws.
		ArrayList<flat> rentflats = new ArrayList<flat>();
        
        // Any catch sets this to -1, so exactly one error event is sent per failed call, whichever
        // handler ran.
        int bad=0;

        // Declared outside the offer loop, so an offer with no div.objects_item_images block keeps
        // the value left by the previous offer; for the first offer the initial "true" is
        // non-empty and yields have_foto "true".
        String foto__text_temp="true";

        try
        {
        	// Blocking GET with a 6000 ms timeout, so the caller must be off the Android main
        	// thread. Jsoup raises network failures and HTTP error statuses as IOException, which
        	// lands in the handlers below before any offer is added.
        	Document doc = Jsoup.connect("https://www.cian.ru/rent/flat/favorites").timeout(6000)
    				.cookie("auth_tkt", cookie[0])
    				.cookie("auth_tkt", cookie[1])
    				.cookie("hmmuid", cookie[2])
    				.get();

    		Elements crsf_ = doc.select("td[align=right]");
    		
    		for (Element crsf_text : crsf_) {
    			crsf_text.text();
    		}
    		
    		// Each offer_container is one saved listing; its id attribute carries the listing id
    		// after an underscore.
    		Elements id_ = doc.select("div.offer_container");
    		
    		for (Element id__text : id_) {
    			
    			// For an id such as "offer_123" the split gives ["offer", "123"] and index 1
    			// becomes flat_id; an id without an underscore gives a one-element array, and the
    			// add call below then throws ArrayIndexOutOfBoundsException, which is not caught.
    			String[] flat_id_split = id__text.attr("id").split("\\_");
    			
    			// Each field starts as "" so a listing that lacks a block still yields a flat with
    			// empty strings, not nulls; comm and roomsquare are never assigned in this method
    			// and are passed as "".
    			String price__text_temp="";
    			String price_add__text_temp="";
    			String metro__text_temp="";
    			String street__text_temp="";
    			String city__text_temp="";
    			String raion__text_temp="";
    			String house__text_temp="";
    			String comment__text_temp="";
    			String contacts__text_temp="";
    			String time__text_temp="";
    			String type__text_temp="";
    			String dist__text_temp="";
    			String floor__text_temp="";
    			String comm__text_temp="";
    			String roomsquare__text_temp="";
    			String dopsved__text_temp="";
    			
    			// The price column holds stacked divs: position 0 is the main price and position 1
    			// the extra price line; any later divs are counted but ignored.
    			Elements price_add_ = id__text.select("div.objects_item_info_col_3>div.objects_item_info_col_w>div");
    			int j=0;
    			for (Element price_add__text : price_add_) {
    			  if (j==1){
    			  // Keeps only the text before the first comma, so "A, B" becomes "A"; text with
    			  // no comma is kept whole. The sale methods keep the full line instead.
    			  price_add__text_temp=(price_add__text.text().split(","))[0];
    			  }
    			  if (j==0){
    				  price__text_temp=price_add__text.text();
    			  }
    			  j++;
    			} 
    			 
    			// With several metro links only the last survives, with a trailing space so it can
    			// sit next to other text.
    			Elements metro_ = id__text.select("div.objects_item_metro a");
    			for (Element metro__text : metro_) {
    				metro__text_temp=metro__text.text()+" ";
    			}
    			
    			// Among links whose href contains obl_id, the first becomes the district (raion)
    			// and the second, with a trailing space, the city; a listing with only one such
    			// link leaves the city "".
    			Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
    			int k=0;
    			for (Element city__text : city_) {
    				if (k==0){
        				raion__text_temp=city__text.text();
        				}
        			if (k==1){
        				  city__text_temp=city__text.text()+" ";
        			  }
        			  k++;
    			}
    			
    			// Among links whose href contains street, the first (with a trailing space) is the
    			// street and the second the house; further links are skipped.
    			Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");	
    			int i=0;
    			for (Element street__text : street_) {
    				
    				    if (i==0){
    					street__text_temp=street__text.text()+" ";
    					}
    				    if (i==1){
    				    house__text_temp=street__text.text();
    				    }
    				    i++;
    			}
    			
    			// The last div in the contacts column decides both the contact string and whether
    			// the listing is still published.
    			Elements contacts_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w>div");	
    			for (Element contacts__text : contacts_) {
    				contacts__text_temp=contacts__text.text();
    			}
    			String flat_active="true";
    			// An exact match with the withdrawn-listing notice marks the flat inactive and
    			// leaves the notice itself as the contacts value, which the comment step then
    			// strips out of the comment.
    			if (contacts__text_temp.equals("Объявление снято с публикации")) {
    				flat_active="false";
    			} else {
    			// Drops everything up to and including the first colon, e.g. "Label: 123" becomes
    			// " 123" with the leading space kept; with no colon indexOf returns -1, so
    			// substring(0) keeps the whole text, and "" stays "".
    			contacts__text_temp=contacts__text_temp.substring(contacts__text_temp.indexOf(":")+1);
    			}
    			
    			// The comment is the full contacts-column text minus the contact string and the
    			// phone label, which is why this runs after contacts is settled; when contacts is
    			// "" the first replace leaves the text as it was.
    			Elements comment_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w");
    			for (Element comment__text : comment_) {
    				comment__text_temp=comment__text.text().replace(contacts__text_temp, "").
    						replace("Телефоны:", "");
    			}
    			
    			// For rented flats the type is read from a cell in the bold props row whose
    			// colspan contains 2; the other five sections read the strong tag in column 2.
    			Elements type_ = id__text.select("tr.objects_item_props_tr_bold td[colspan*=2]");
      			for (Element type__text : type_) {
				type__text_temp=type__text.text();
				}
    			
    			// The added-date span; if several match, the last one's text is kept.
    			Elements time_ = id__text.select("span.objects_item_dt_added");
      			for (Element time__text : time_) {
				time__text_temp=time__text.text();
				}
    			
    			Elements dist_ = id__text.select("span.objects_item_metro_comment");
      			for (Element dist__text : dist_) {
				dist__text_temp=dist__text.text();
				}
      			// A distance shorter than two characters, i.e. empty or a single character, is
      			// replaced by the district text from the first obl_id link, which may itself be
      			// "".
      			if (dist__text_temp.length()<2) {
      				dist__text_temp = raion__text_temp;
      			}
    			
    			// The last td of the bold props row ends up as the floor value, since every
    			// matching cell overwrites the previous one.
    			Elements floor_ = id__text.select("table.objects_item_props>tbody>tr.objects_item_props_tr_bold>td");
      			for (Element floor__text : floor_) {
				floor__text_temp=floor__text.text();
				}
      			
    			// Text of the fifth column's wrapper, which becomes the flat's dopsved field; the
    			// last match is kept.
    			Elements dopsved_ = id__text.select("div.objects_item_info_col_5>div.objects_item_info_col_w");
      			for (Element dopsved__text : dopsved_) {
				dopsved__text_temp=dopsved__text.text();
				 
				}
      			
    			Elements foto_ = id__text.select("div.objects_item_images");
      			for (Element foto__text : foto_) {
				// Jsoup's text() gathers all text inside the images block, including the
				// photo-absence marker when it is shown.
				foto__text_temp=foto__text.text();
				// Removing the marker means a block whose text is exactly the marker becomes ""
				// and gives have_foto "false", while any other remaining text gives "true".
				foto__text_temp=foto__text_temp.replace("без фото", "");
				 
				}
      			String have_foto;
      			// Stored as the strings "true"/"false" rather than a boolean, matching how the
      			// sync methods pass have_foto to the database helpers.
      			if (foto__text_temp.length()>0) {
      				have_foto="true";
      			} else {
      				have_foto="false";
      			}
      			
      			// City and street both end in a space when present, so city "C " and street "S "
      			// become "C S "; when both are "" they are equal and the street stays "", and a
      			// city with no street gives just "C ".
      			if (!city__text_temp.equals(street__text_temp)) {
      				street__text_temp=city__text_temp+street__text_temp;
      			}
      			
    			// The flat constructor takes id, time, type, comment, price, price_add, metro,
    			// street, house, dist, contacts, have_foto, floor, comm, roomsquare, dopsved,
    			// active; the sync methods pass fields to Utils in another order, so a new field
    			// has to be matched by name in both places, not by position.
    			rentflats.add(new flat(flat_id_split[1],
    					 time__text_temp,
    					 type__text_temp,
    					 comment__text_temp,
    					 price__text_temp,
    					 price_add__text_temp,
    					 metro__text_temp,	 
    					 street__text_temp,
    					 house__text_temp,
    					 dist__text_temp,
    					 contacts__text_temp,
    					 have_foto,
    					 floor__text_temp,
    					 comm__text_temp,
    					 roomsquare__text_temp,
    					 dopsved__text_temp, flat_active)); 
    			
    		}
     	
		} catch (UnsupportedEncodingException e) {
			 // UnsupportedEncodingException and ClientProtocolException are both subclasses of
			 // IOException, and all three handlers do the same thing: print the trace and mark the
			 // call failed.
			 e.printStackTrace();
			 bad=-1;
	     } catch (ClientProtocolException e) {
	     e.printStackTrace();
	     bad=-1;
	     } catch (IOException e) {
	     e.printStackTrace();
	     bad=-1;
	     } 
		// One analytics event per failed call, named after this method so failures can be told
		// apart by section.
		if (bad<0) {
			Counter.sharedInstance().reportEvent("getFlatRentFavor: Error");
		}
     // A failed fetch and a section with no saved listings both return an empty list; only the
     // analytics event separates them.
     return rentflats;
	}
	
	/**
	 * Same scrape as getFlatRentFavor against the flat-sale favourites page, with three
	 * differences: the second price line is kept whole, the type comes from the strong tag in
	 * column 2, and the floor selector looks for a td nested in a td of the props table. The same
	 * three-cookie precondition and empty-list-on-failure result apply.
	 */
	public static ArrayList<flat> getFlatSaleFavor(String[] cookie) {
        
		// One flat per offer block in page order; empty when the GET fails.
		ArrayList<flat> saleflats = new ArrayList<flat>();
        
        int bad=0;
        
        // Shared across offers like its rent counterpart, so an offer without an images block
        // inherits the previous offer's photo text.
        String foto__text_temp="true";

        try
        {
        	// 6000 ms timeout; an HTTP error status or network failure surfaces as IOException and
        	// skips all parsing.
        	Document doc = Jsoup.connect("https://www.cian.ru/sale/flat/favorites").timeout(6000)
    				.cookie("auth_tkt", cookie[0])
    				.cookie("auth_tkt", cookie[1])
    				.cookie("hmmuid", cookie[2])
    				.get();

    		Elements crsf_ = doc.select("td[align=right]");
    		
    		for (Element crsf_text : crsf_) {
    			crsf_text.text();
    		}
    		
    		// Each matched block becomes exactly one flat, so the list length equals the number of
    		// offer_container divs on the page.
    		Elements id_ = doc.select("div.offer_container");
    		
    		for (Element id__text : id_) {

    			// The part after the first underscore becomes flat_id; the sync methods match
    			// stored rows against this value.
    			String[] flat_id_split = id__text.attr("id").split("\\_");
    			
    			// Fresh "" defaults per offer, so one listing's fields never leak into the next
    			// except for the photo text noted above.
    			String price__text_temp="";
    			String price_add__text_temp="";
    			String metro__text_temp="";
    			String raion__text_temp="";
    			String city__text_temp="";
    			String street__text_temp="";
    			String house__text_temp="";
    			String comment__text_temp="";
    			String contacts__text_temp="";
    			String time__text_temp="";
    			String type__text_temp="";
    			String dist__text_temp="";
    			String floor__text_temp="";
    			String comm__text_temp="";
    			String roomsquare__text_temp="";
    			String dopsved__text_temp="";
    			
    			// Position 0 of the stacked price divs is the main price, position 1 the extra
    			// line.
    			Elements price_add_ = id__text.select("div.objects_item_info_col_3>div.objects_item_info_col_w>div");
    			int j=0;
    			for (Element price_add__text : price_add_) {
    			  if (j==1){
    			  // Unlike the rent methods, the whole extra line is kept, commas included.
    			  price_add__text_temp=price_add__text.text();
    			  }
    			  if (j==0){
    				  price__text_temp=price_add__text.text();
    			  }
    			  j++;
    			} 
    			 
    			// Last metro link wins, with a trailing space.
    			Elements metro_ = id__text.select("div.objects_item_metro a");
    			for (Element metro__text : metro_) {
    				metro__text_temp=metro__text.text()+" ";
    			}
    			
    			// First obl_id link is the district used by the distance fallback, the second the
    			// city prefix for the street.
    			Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
    			int k=0;
    			for (Element city__text : city_) {
    				if (k==0){
        				raion__text_temp=city__text.text();
        				}
        			if (k==1){
        				  city__text_temp=city__text.text()+" ";
        			  }
        			  k++;
    			}
    			
    			// First street link is the street name (with trailing space), second the house.
    			Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");	
    			int i=0;
    			for (Element street__text : street_) {
    				    if (i==0){
    					street__text_temp=street__text.text()+" ";
    					}
    				    if (i==1){
    				    house__text_temp=street__text.text();
    				    }
    				    i++;
    			}
    			
    			// The last matching div supplies the contacts text tested below.
    			Elements contacts_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w>div");	
    			for (Element contacts__text : contacts_) {
    				contacts__text_temp=contacts__text.text();
    				
    			}
    			String flat_active="true";
    			// Exact equality is required: any extra text around the notice leaves the flat
    			// active and goes through the colon trim instead.
    			if (contacts__text_temp.equals("Объявление снято с публикации")) {
    				flat_active="false";
    			} else {
    			// Keeps what follows the first colon, or the whole text when there is none.
    			contacts__text_temp=contacts__text_temp.substring(contacts__text_temp.indexOf(":")+1);
    			}
    			
    			// Built after contacts so the contact string and phone label can be removed from
    			// the column's full text.
    			Elements comment_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w");
    			for (Element comment__text : comment_) {
    				comment__text_temp=comment__text.text().replace(contacts__text_temp, "").
    						replace("Телефоны:", "");
    			}
    			
    			// Sale flats read the type from the strong tag in column 2.
    			Elements type_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w>strong");
      			for (Element type__text : type_) {
				type__text_temp=type__text.text();
				}
    			
    			Elements time_ = id__text.select("span.objects_item_dt_added");
      			for (Element time__text : time_) {
				time__text_temp=time__text.text();
				}
    			
    			Elements dist_ = id__text.select("span.objects_item_metro_comment");
      			for (Element dist__text : dist_) {
				dist__text_temp=dist__text.text();
				}
      			// Under two characters falls back to the district text.
      			if (dist__text_temp.length()<2) {
      				dist__text_temp = raion__text_temp;
      			}
      			
    			// Matches a td inside a td of the props table; if the markup has no nested cell,
    			// floor stays "".
    			Elements floor_ = id__text.select("table.objects_item_props>tbody>tr>td>td");
      			for (Element floor__text : floor_) {
				floor__text_temp=floor__text.text();
				}
      			
    			Elements dopsved_ = id__text.select("div.objects_item_info_col_5>div.objects_item_info_col_w");
      			for (Element dopsved__text : dopsved_) {
				dopsved__text_temp=dopsved__text.text();
				 
				}
      			
    			// Same marker removal as the other sections to decide have_foto.
    			Elements foto_ = id__text.select("div.objects_item_images");
      			for (Element foto__text : foto_) {
				foto__text_temp=foto__text.text();
				foto__text_temp=foto__text_temp.replace("без фото", "");
				 
				}
      			String have_foto;
      			// Any leftover text, or the inherited initial "true", counts as having photos.
      			if (foto__text_temp.length()>0) {
      				have_foto="true";
      			} else {
      				have_foto="false";
      			}
      			
      			// Prefixes the city onto the street unless the two strings are equal, e.g. both
      			// "".
      			if (!city__text_temp.equals(street__text_temp)) {
      				street__text_temp=city__text_temp+street__text_temp;
      			}
      			
    			// Same constructor order as the other scrapers; index 1 of the split id must exist
    			// or this throws.
    			saleflats.add(new flat(flat_id_split[1],
    					 time__text_temp,
    					 type__text_temp,
    					 comment__text_temp,
    					 price__text_temp,
    					 price_add__text_temp,
    					 metro__text_temp,	 
    					 street__text_temp,
    					 house__text_temp,
    					 dist__text_temp,
    					 contacts__text_temp,
    					 have_foto,
    					 floor__text_temp,
    					 comm__text_temp,
    					 roomsquare__text_temp,
    					 dopsved__text_temp, flat_active)); 
    			
    		}
     	
		} catch (UnsupportedEncodingException e) {
			 // All three handlers only print and set bad, so the list returned below is empty
			 // after a failed GET.
			 e.printStackTrace();
			 bad=-1;
	     } catch (ClientProtocolException e) {
	     e.printStackTrace();
	     bad=-1;
	     } catch (IOException e) {
	     e.printStackTrace();
	     bad=-1;
	     } 
		// Event name identifies the flat-sale scrape.
		if (bad<0) {
			Counter.sharedInstance().reportEvent("getFlatSaleFavor: Error");
		}
     // Empty both for no saved listings and for a failed fetch.
     return saleflats;
	}
	
	
	/**
	 * Scrapes the suburban-rent favourites page the same way as getFlatRentFavor, but the type
	 * comes from column 2's strong tag and is extended with plot rows from column 4. Like the
	 * other rent methods it trims the extra price line at its first comma and reads the floor from
	 * the bold props row.
	 */
	public static ArrayList<flat> getHouseRentFavor(String[] cookie) {
        
		// One flat per offer block; empty after a failed GET.
		ArrayList<flat> rentflats = new ArrayList<flat>();
        
        int bad=0;
        
        // Declared outside the offer loop, so the photo decision can carry over from the previous
        // offer.
        String foto__text_temp="true";

        try
        {
        	// Same three-cookie GET with a 6000 ms timeout as the other scrapers, pointed at the
        	// suburban-rent page.
        	Document doc = Jsoup.connect("https://www.cian.ru/rent/suburban/favorites").timeout(6000)
    				.cookie("auth_tkt", cookie[0])
    				.cookie("auth_tkt", cookie[1])
    				.cookie("hmmuid", cookie[2])
    				.get();

    		Elements crsf_ = doc.select("td[align=right]");
    		for (Element crsf_text : crsf_) {
    			crsf_text.text();
    		}
    		
    		// Each offer_container becomes one flat.
    		Elements id_ = doc.select("div.offer_container");
    		
    		for (Element id__text : id_) {
    			
    			// flat_id is the text after the first underscore of the container id.
    			String[] flat_id_split = id__text.attr("id").split("\\_");
    			
    			// All fields default to "" per offer; comm and roomsquare stay "".
    			String price__text_temp="";
    			String price_add__text_temp="";
    			String metro__text_temp="";
    			String raion__text_temp="";
    			String city__text_temp="";
    			String street__text_temp="";
    			String house__text_temp="";
    			String comment__text_temp="";
    			String contacts__text_temp="";
    			String time__text_temp="";
    			String type__text_temp="";
    			String dist__text_temp="";
    			String floor__text_temp="";
    			String comm__text_temp="";
    			String roomsquare__text_temp="";
    			String dopsved__text_temp="";
    			
    			// Position 0 is the price, position 1 the extra line.
    			Elements price_add_ = id__text.select("div.objects_item_info_col_3>div.objects_item_info_col_w>div");
    			int j=0;
    			for (Element price_add__text : price_add_) {
    			  if (j==1){
    			  // Keeps text before the first comma, e.g. "A, B" gives "A".
    			  price_add__text_temp=(price_add__text.text().split(","))[0];
    			  }
    			  if (j==0){
    				  price__text_temp=price_add__text.text();
    			  }
    			  j++;
    			} 
    			 
    			// Last metro link text plus a space.
    			Elements metro_ = id__text.select("div.objects_item_metro a");
    			for (Element metro__text : metro_) {
    				metro__text_temp=metro__text.text()+" ";
    			}
    			
    			// District first, city second, from links whose href contains obl_id.
    			Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
    			int k=0;
    			for (Element city__text : city_) {
    				if (k==0){
        				raion__text_temp=city__text.text();
        				}
        			if (k==1){
        				  city__text_temp=city__text.text()+" ";
        			  }
        			  k++;
    			}
    			
    			// Street first, house second, from links whose href contains street.
    			Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");	
    			int i=0;
    			for (Element street__text : street_) {
    				
    				    if (i==0){
    					street__text_temp=street__text.text()+" ";
    					}
    				    if (i==1){
    				    house__text_temp=street__text.text();
    				    }
    				    i++;
    			}
    			
    			// Last contacts div drives the active flag and contact text.
    			Elements contacts_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w>div");	
    			for (Element contacts__text : contacts_) {
    				contacts__text_temp=contacts__text.text();
    			}
    			String flat_active="true";
    			// The withdrawn notice marks the listing inactive and keeps the notice as
    			// contacts.
    			if (contacts__text_temp.equals("Объявление снято с публикации")) {
    				flat_active="false";
    			} else {
    			// Text after the first colon, or the whole text when no colon is present.
    			contacts__text_temp=contacts__text_temp.substring(contacts__text_temp.indexOf(":")+1);
    			}
    			
    			// Column text with the contact string and the phone label removed.
    			Elements comment_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w");
    			for (Element comment__text : comment_) {
    				comment__text_temp=comment__text.text().replace(contacts__text_temp, "").
    						replace("Телефоны:", "");
    			}
    			
    			// Base type from column 2's strong tag; the plot step below may extend it, so it
    			// must run first.
    			Elements type_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w>strong");
      			for (Element type__text : type_) {
				type__text_temp=type__text.text();
				}
      			
    			// Each row of column 4 is checked for the capitalised plot word and appended to
    			// the type as "/row" when the type does not yet contain the lowercase form.
    			Elements type_dop = id__text.select("div.objects_item_info_col_4>div.objects_item_info_col_w tr");
      			for (Element type_dop__text : type_dop) {
      				String type_dop__text_temp=type_dop__text.text();
				// The test is case-sensitive, so text appended with the capitalised word does not
				// stop a later row: type "T" with two matching rows R1 and R2 becomes "T/R1/R2",
				// while a type already containing the lowercase word gets nothing appended.
				if (type_dop__text_temp.contains("Участок") && (!type__text_temp.contains("участок"))) {
					type__text_temp = type__text_temp + "/" + type_dop__text_temp;
				}
				}
    			
    			// Last added-date span wins.
    			Elements time_ = id__text.select("span.objects_item_dt_added");
      			for (Element time__text : time_) {
				time__text_temp=time__text.text();
				}
    			
    			Elements dist_ = id__text.select("span.objects_item_metro_comment");
      			for (Element dist__text : dist_) {
				dist__text_temp=dist__text.text();
				}
      			// Distance under two characters is replaced by the district.
      			if (dist__text_temp.length()<2) {
      				dist__text_temp = raion__text_temp;
      			}
    			
    			// Bold props row cells; the last one is kept as floor.
    			Elements floor_ = id__text.select("table.objects_item_props>tbody>tr.objects_item_props_tr_bold>td");
      			for (Element floor__text : floor_) {
				floor__text_temp=floor__text.text();
				}
      			
    			// Column 5 text becomes dopsved.
    			Elements dopsved_ = id__text.select("div.objects_item_info_col_5>div.objects_item_info_col_w");
      			for (Element dopsved__text : dopsved_) {
				dopsved__text_temp=dopsved__text.text();
				 
				}
      			
    			// Marker removed before the length test below.
    			Elements foto_ = id__text.select("div.objects_item_images");
      			for (Element foto__text : foto_) {
				foto__text_temp=foto__text.text();
				foto__text_temp=foto__text_temp.replace("без фото", "");
				 
				}
      			String have_foto;
      			// Non-empty leftover text means "true".
      			if (foto__text_temp.length()>0) {
      				have_foto="true";
      			} else {
      				have_foto="false";
      			}
      			
      			// City prefixed onto the street when they differ.
      			if (!city__text_temp.equals(street__text_temp)) {
      				street__text_temp=city__text_temp+street__text_temp;
      			}
      			
    			// flat_id, then the fields in the constructor's order; type includes any appended
    			// plot rows.
    			rentflats.add(new flat(flat_id_split[1],
    					 time__text_temp,
    					 type__text_temp,
    					 comment__text_temp,
    					 price__text_temp,
    					 price_add__text_temp,
    					 metro__text_temp,	 
    					 street__text_temp,
    					 house__text_temp,
    					 dist__text_temp,
    					 contacts__text_temp,
    					 have_foto,
    					 floor__text_temp,
    					 comm__text_temp,
    					 roomsquare__text_temp,
    					 dopsved__text_temp, flat_active)); 
    			
    		}
     	
		} catch (UnsupportedEncodingException e) {
			 // Same handling as the other scrapers: print, flag, and return whatever has been
			 // collected.
			 e.printStackTrace();
			 bad=-1;
	     } catch (ClientProtocolException e) {
	     e.printStackTrace();
	     bad=-1;
	     } catch (IOException e) {
	     e.printStackTrace();
	     bad=-1;
	     } 
		// Reports the suburban-rent failure event.
		if (bad<0) {
			Counter.sharedInstance().reportEvent("getHouseRentFavor: Error");
		}
     // Empty on failure or when nothing is saved.
     return rentflats;
	}
	
	/**
	 * Scrapes the suburban-sale favourites page: like getHouseRentFavor it extends the type with
	 * plot rows from column 4, but like the other sale methods it keeps the extra price line whole
	 * and reads the floor from a td nested in a td of the props table.
	 */
	public static ArrayList<flat> getHouseSaleFavor(String[] cookie) {
        
		// One flat per offer block.
		ArrayList<flat> saleflats = new ArrayList<flat>();
        
        int bad=0;
        
        // Carries across offers, so a block without images inherits the previous offer's photo
        // decision.
        String foto__text_temp="true";

        try
        {
        	// GET of the suburban-sale page with the three positional cookies and a 6000 ms
        	// timeout.
        	Document doc = Jsoup.connect("https://www.cian.ru/sale/suburban/favorites").timeout(6000)
    				.cookie("auth_tkt", cookie[0])
    				.cookie("auth_tkt", cookie[1])
    				.cookie("hmmuid", cookie[2])
    				.get();

    		Elements crsf_ = doc.select("td[align=right]");
    		for (Element crsf_text : crsf_) {
    			crsf_text.text();
    		}
    		
    		// One flat per matched container.
    		Elements id_ = doc.select("div.offer_container");
    		
    		for (Element id__text : id_) {
    			
    			// Index 1 of the underscore split is the listing id.
    			String[] flat_id_split = id__text.attr("id").split("\\_");
    			
    			// Defaults reset for every offer.
    			String price__text_temp="";
    			String price_add__text_temp="";
    			String metro__text_temp="";
    			String raion__text_temp="";
    			String city__text_temp="";
    			String street__text_temp="";
    			String house__text_temp="";
    			String comment__text_temp="";
    			String contacts__text_temp="";
    			String time__text_temp="";
    			String type__text_temp="";
    			String dist__text_temp="";
    			String floor__text_temp="";
    			String comm__text_temp="";
    			String roomsquare__text_temp="";
    			String dopsved__text_temp="";
    			
    			// Stacked price divs, counted by position.
    			Elements price_add_ = id__text.select("div.objects_item_info_col_3>div.objects_item_info_col_w>div");
    			int j=0;
    			for (Element price_add__text : price_add_) {
    			  if (j==1){
    			  // Whole extra line kept, as on the other sale pages.
    			  price_add__text_temp=price_add__text.text();
    			  }
    			  if (j==0){
    				  price__text_temp=price_add__text.text();
    			  }
    			  j++;
    			} 
    			 
    			// Last metro link plus a space.
    			Elements metro_ = id__text.select("div.objects_item_metro a");
    			for (Element metro__text : metro_) {
    				metro__text_temp=metro__text.text()+" ";
    			}
    			
    			// District then city from obl_id links.
    			Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
    			int k=0;
    			for (Element city__text : city_) {
    				if (k==0){
        				raion__text_temp=city__text.text();
        				}
        			if (k==1){
        				  city__text_temp=city__text.text()+" ";
        			  }
        			  k++;
    			}
    			
    			// Street then house from street links.
    			Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");	
    			int i=0;
    			for (Element street__text : street_) {
    				
    				    if (i==0){
    					street__text_temp=street__text.text()+" ";
    					}
    				    if (i==1){
    				    house__text_temp=street__text.text();
    				    }
    				    i++;
    			}
    			
    			// Last contacts div decides the active flag.
    			Elements contacts_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w>div");	
    			for (Element contacts__text : contacts_) {
    				contacts__text_temp=contacts__text.text();
    			}
    			String flat_active="true";
    			// Exact notice text means inactive; the notice stays as contacts.
    			if (contacts__text_temp.equals("Объявление снято с публикации")) {
    				flat_active="false";
    			} else {
    			// Colon trim; unchanged when there is no colon.
    			contacts__text_temp=contacts__text_temp.substring(contacts__text_temp.indexOf(":")+1);
    			}
    			
    			// Contact string and phone label removed from the column text.
    			Elements comment_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w");
    			for (Element comment__text : comment_) {
    				comment__text_temp=comment__text.text().replace(contacts__text_temp, "").
    						replace("Телефоны:", "");
    			}
    			
    			// Base type, read before the plot rows are appended.
    			Elements type_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w>strong");
      			for (Element type__text : type_) {
				type__text_temp=type__text.text();
				}
      			
    			// Plot rows from column 4 are appended with "/" while the type lacks the lowercase
    			// plot word.
    			Elements type_dop = id__text.select("div.objects_item_info_col_4>div.objects_item_info_col_w tr");
      			for (Element type_dop__text : type_dop) {
      				String type_dop__text_temp=type_dop__text.text();
				// Case-sensitive checks: a row containing only the lowercase form is not appended.
				if (type_dop__text_temp.contains("Участок") && (!type__text_temp.contains("участок"))) {
					type__text_temp = type__text_temp + "/" + type_dop__text_temp;
				}
				}
    			
    			// Last added-date span wins.
    			Elements time_ = id__text.select("span.objects_item_dt_added");
      			for (Element time__text : time_) {
				time__text_temp=time__text.text();
				}
    			
    			Elements dist_ = id__text.select("span.objects_item_metro_comment");
      			for (Element dist__text : dist_) {
				dist__text_temp=dist__text.text();
				}
      			// Short distance falls back to the district.
      			if (dist__text_temp.length()<2) {
      				dist__text_temp = raion__text_temp;
      			}
      			
    			// Nested-cell floor selector shared with the other sale pages.
    			Elements floor_ = id__text.select("table.objects_item_props>tbody>tr>td>td");
      			for (Element floor__text : floor_) {
				floor__text_temp=floor__text.text();
				}
      			
    			// Column 5 text as dopsved.
    			Elements dopsved_ = id__text.select("div.objects_item_info_col_5>div.objects_item_info_col_w");
      			for (Element dopsved__text : dopsved_) {
				dopsved__text_temp=dopsved__text.text();
				 
				}
      			
    			// Marker stripped, then length decides have_foto.
    			Elements foto_ = id__text.select("div.objects_item_images");
      			for (Element foto__text : foto_) {
				foto__text_temp=foto__text.text();
				foto__text_temp=foto__text_temp.replace("без фото", "");
				 
				}
      			String have_foto;
      			// Leftover text, or an inherited value, gives "true".
      			if (foto__text_temp.length()>0) {
      				have_foto="true";
      			} else {
      				have_foto="false";
      			}
      			
      			// City prefix applied only when the strings differ.
      			if (!city__text_temp.equals(street__text_temp)) {
      				street__text_temp=city__text_temp+street__text_temp;
      			}
      			
    			// Same positional constructor call as the other scrapers.
    			saleflats.add(new flat(flat_id_split[1],
    					 time__text_temp,
    					 type__text_temp,
    					 comment__text_temp,
    					 price__text_temp,
    					 price_add__text_temp,
    					 metro__text_temp,	 
    					 street__text_temp,
    					 house__text_temp,
    					 dist__text_temp,
    					 contacts__text_temp,
    					 have_foto,
    					 floor__text_temp,
    					 comm__text_temp,
    					 roomsquare__text_temp,
    					 dopsved__text_temp, flat_active)); 
    			
    		}
     	
		} catch (UnsupportedEncodingException e) {
			 // Failure leaves the list as collected so far, which is empty when the GET threw.
			 e.printStackTrace();
			 bad=-1;
	     } catch (ClientProtocolException e) {
	     e.printStackTrace();
	     bad=-1;
	     } catch (IOException e) {
	     e.printStackTrace();
	     bad=-1;
	     } 
		if (bad<0) {
			// Suburban-sale failure event.
			Counter.sharedInstance().reportEvent("getHouseSaleFavor: Error");
		}
     // Returned even after a failure.
     return saleflats;
	}
	

	/**
	 * Scrapes the commercial-rent favourites page like getFlatRentFavor, with the type from column
	 * 2's strong tag and no plot rows. The extra price line is trimmed at its first comma and the
	 * floor comes from the bold props row, as on the other rent pages.
	 */
	public static ArrayList<flat> getOfficeRentFavor(String[] cookie) {
        
		// One flat per offer block.
		ArrayList<flat> rentflats = new ArrayList<flat>();
        
        int bad=0;
        
        // Shared photo text across offers, starting as "true".
        String foto__text_temp="true";

        try
        {
        	// GET of the commercial-rent page with the three positional cookies and a 6000 ms
        	// timeout.
        	Document doc = Jsoup.connect("https://www.cian.ru/rent/commercial/favorites").timeout(6000)
    				.cookie("auth_tkt", cookie[0])
    				.cookie("auth_tkt", cookie[1])
    				.cookie("hmmuid", cookie[2])
    				.get();

    		Elements crsf_ = doc.select("td[align=right]");
    		for (Element crsf_text : crsf_) {
    			crsf_text.text();
    		}
    		
    		// Each container becomes one flat.
    		Elements id_ = doc.select("div.offer_container");
    		
    		for (Element id__text : id_) {
    			
    			// flat_id is the text after the first underscore.
    			String[] flat_id_split = id__text.attr("id").split("\\_");
    			
    			// Per-offer defaults of "".
    			String price__text_temp="";
    			String price_add__text_temp="";
    			String metro__text_temp="";
    			String street__text_temp="";
    			String city__text_temp="";
    			String raion__text_temp="";
    			String house__text_temp="";
    			String comment__text_temp="";
    			String contacts__text_temp="";
    			String time__text_temp="";
    			String type__text_temp="";
    			String dist__text_temp="";
    			String floor__text_temp="";
    			String comm__text_temp="";
    			String roomsquare__text_temp="";
    			String dopsved__text_temp="";
    			
    			// Main price at position 0, extra line at position 1.
    			Elements price_add_ = id__text.select("div.objects_item_info_col_3>div.objects_item_info_col_w>div");
    			int j=0;
    			for (Element price_add__text : price_add_) {
    			  if (j==1){
    			  // Only the part before the first comma is kept.
    			  price_add__text_temp=(price_add__text.text().split(","))[0];
    			  }
    			  if (j==0){
    				  price__text_temp=price_add__text.text();
    			  }
    			  j++;
    			} 
    			 
    			// Last metro link plus a space.
    			Elements metro_ = id__text.select("div.objects_item_metro a");
    			for (Element metro__text : metro_) {
    				metro__text_temp=metro__text.text()+" ";
    			}
    			
    			// First obl_id link is the district, second the city.
    			Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
    			int k=0;
    			for (Element city__text : city_) {
    				if (k==0){
        				raion__text_temp=city__text.text();
        				}
        			if (k==1){
        				  city__text_temp=city__text.text()+" ";
        			  }
        			  k++;
    			}
    			
    			// First street link is the street, second the house.
    			Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");	
    			int i=0;
    			for (Element street__text : street_) {
    				
    				    if (i==0){
    					street__text_temp=street__text.text()+" ";
    					}
    				    if (i==1){
    				    house__text_temp=street__text.text();
    				    }
    				    i++;
    			}
    			
    			// Last contacts div is kept for the active test.
    			Elements contacts_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w>div");	
    			for (Element contacts__text : contacts_) {
    				contacts__text_temp=contacts__text.text();
    			}
    			String flat_active="true";
    			// Withdrawn notice sets active to "false".
    			if (contacts__text_temp.equals("Объявление снято с публикации")) {
    				flat_active="false";
    			} else {
    			// Text after the first colon, or all of it with no colon.
    			contacts__text_temp=contacts__text_temp.substring(contacts__text_temp.indexOf(":")+1);
    			}
    			
    			// Contact string and phone label removed from the column text.
    			Elements comment_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w");
    			for (Element comment__text : comment_) {
    				comment__text_temp=comment__text.text().replace(contacts__text_temp, "").
    						replace("Телефоны:", "");
    			}
    			
    			// Type from column 2's strong tag, with no plot rows added for this section.
    			Elements type_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w>strong");
      			for (Element type__text : type_) {
				type__text_temp=type__text.text();
				}
    			
    			// Last added-date span wins.
    			Elements time_ = id__text.select("span.objects_item_dt_added");
      			for (Element time__text : time_) {
				time__text_temp=time__text.text();
				}
    			
    			Elements dist_ = id__text.select("span.objects_item_metro_comment");
      			for (Element dist__text : dist_) {
				dist__text_temp=dist__text.text();
				}
      			// Short distance replaced by the district.
      			if (dist__text_temp.length()<2) {
      				dist__text_temp = raion__text_temp;
      			}
    			
    			// Bold props row, last cell kept.
    			Elements floor_ = id__text.select("table.objects_item_props>tbody>tr.objects_item_props_tr_bold>td");
      			for (Element floor__text : floor_) {
				floor__text_temp=floor__text.text();
				}
      			
    			// Column 5 text as dopsved.
    			Elements dopsved_ = id__text.select("div.objects_item_info_col_5>div.objects_item_info_col_w");
      			for (Element dopsved__text : dopsved_) {
				dopsved__text_temp=dopsved__text.text();
				 
				}
      			
    			// Marker removed before the photo test.
    			Elements foto_ = id__text.select("div.objects_item_images");
      			for (Element foto__text : foto_) {
				foto__text_temp=foto__text.text();
				foto__text_temp=foto__text_temp.replace("без фото", "");
				 
				}
      			String have_foto;
      			// Non-empty leftover means photos.
      			if (foto__text_temp.length()>0) {
      				have_foto="true";
      			} else {
      				have_foto="false";
      			}
      			
      			// City joined onto the street when they differ.
      			if (!city__text_temp.equals(street__text_temp)) {
      				street__text_temp=city__text_temp+street__text_temp;
      			}
      			
    			// Positional constructor call shared by all scrapers.
    			rentflats.add(new flat(flat_id_split[1],
    					 time__text_temp,
    					 type__text_temp,
    					 comment__text_temp,
    					 price__text_temp,
    					 price_add__text_temp,
    					 metro__text_temp,	 
    					 street__text_temp,
    					 house__text_temp,
    					 dist__text_temp,
    					 contacts__text_temp,
    					 have_foto,
    					 floor__text_temp,
    					 comm__text_temp,
    					 roomsquare__text_temp,
    					 dopsved__text_temp, flat_active)); 
    			
    		}
     	
		} catch (UnsupportedEncodingException e) {
			 // Print and flag; the list is returned as it stands.
			 e.printStackTrace();
			 bad=-1;
	     } catch (ClientProtocolException e) {
	     e.printStackTrace();
	     bad=-1;
	     } catch (IOException e) {
	     e.printStackTrace();
	     bad=-1;
	     } 
		if (bad<0) {
			// Commercial-rent failure event.
			Counter.sharedInstance().reportEvent("getOfficeRentFavor: Error");
		}
     // Empty on failure.
     return rentflats;
	}
	

	/**
	 * Scrapes the commercial-sale favourites page: column 2 type with no plot rows, the extra
	 * price line kept whole, and the floor read from a td nested in a td of the props table,
	 * otherwise the same steps as getFlatRentFavor.
	 */
	public static ArrayList<flat> getOfficeSaleFavor(String[] cookie) {
        
		// One flat per offer block.
		ArrayList<flat> saleflats = new ArrayList<flat>();
        
        int bad=0;
        
        // Photo text shared across offers.
        String foto__text_temp="true";

        try
        {
        	// GET of the commercial-sale page with the three positional cookies and a 6000 ms
        	// timeout.
        	Document doc = Jsoup.connect("https://www.cian.ru/sale/commercial/favorites").timeout(6000)
    				.cookie("auth_tkt", cookie[0])
    				.cookie("auth_tkt", cookie[1])
    				.cookie("hmmuid", cookie[2])
    				.get();

    		Elements crsf_ = doc.select("td[align=right]");
    		for (Element crsf_text : crsf_) {
    			crsf_text.text();
    		}
    		
    		// Each container becomes one flat.
    		Elements id_ = doc.select("div.offer_container");
    		
    		for (Element id__text : id_) {
    			
    			// Index 1 of the split id is the listing id.
    			String[] flat_id_split = id__text.attr("id").split("\\_");
    			
    			// Per-offer "" defaults.
    			String price__text_temp="";
    			String price_add__text_temp="";
    			String metro__text_temp="";
    			String raion__text_temp="";
    			String city__text_temp="";
    			String street__text_temp="";
    			String house__text_temp="";
    			String comment__text_temp="";
    			String contacts__text_temp="";
    			String time__text_temp="";
    			String type__text_temp="";
    			String dist__text_temp="";
    			String floor__text_temp="";
    			String comm__text_temp="";
    			String roomsquare__text_temp="";
    			String dopsved__text_temp="";
    			
    			// Price divs taken by position.
    			Elements price_add_ = id__text.select("div.objects_item_info_col_3>div.objects_item_info_col_w>div");
    			int j=0;
    			for (Element price_add__text : price_add_) {
    			  if (j==1){
    			  // Full extra line kept.
    			  price_add__text_temp=price_add__text.text();
    			  }
    			  if (j==0){
    				  price__text_temp=price_add__text.text();
    			  }
    			  j++;
    			} 
    			 
    			// Last metro link plus a space.
    			Elements metro_ = id__text.select("div.objects_item_metro a");
    			for (Element metro__text : metro_) {
    				metro__text_temp=metro__text.text()+" ";
    			}
    			
    			// District and city from obl_id links by position.
    			Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
    			int k=0;
    			for (Element city__text : city_) {
    				if (k==0){
        				raion__text_temp=city__text.text();
        				}
        			if (k==1){
        				  city__text_temp=city__text.text()+" ";
        			  }
        			  k++;
    			}
    			
    			// Street and house from street links by position.
    			Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");	
    			int i=0;
    			for (Element street__text : street_) {
    				
    				    if (i==0){
    					street__text_temp=street__text.text()+" ";
    					}
    				    if (i==1){
    				    house__text_temp=street__text.text();
    				    }
    				    i++;
    			}
    			
    			// Last contacts div drives the next test.
    			Elements contacts_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w>div");	
    			for (Element contacts__text : contacts_) {
    				contacts__text_temp=contacts__text.text();
    			}
    			String flat_active="true";
    			// Notice text means inactive.
    			if (contacts__text_temp.equals("Объявление снято с публикации")) {
    				flat_active="false";
    			} else {
    			// Colon trim of the contact text.
    			contacts__text_temp=contacts__text_temp.substring(contacts__text_temp.indexOf(":")+1);
    			}
    			
    			// Contact text and phone label removed.
    			Elements comment_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w");
    			for (Element comment__text : comment_) {
    				comment__text_temp=comment__text.text().replace(contacts__text_temp, "").
    						replace("Телефоны:", "");
    			}
    			
    			// Type from column 2's strong tag.
    			Elements type_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w>strong");
      			for (Element type__text : type_) {
				type__text_temp=type__text.text();
				}
    			
    			// Last added-date span wins.
    			Elements time_ = id__text.select("span.objects_item_dt_added");
      			for (Element time__text : time_) {
				time__text_temp=time__text.text();
				}
    			
    			Elements dist_ = id__text.select("span.objects_item_metro_comment");
      			for (Element dist__text : dist_) {
				dist__text_temp=dist__text.text();
				}
      			// Short distance falls back to the district.
      			if (dist__text_temp.length()<2) {
      				dist__text_temp = raion__text_temp;
      			}
      			
    			// Nested-cell floor selector.
    			Elements floor_ = id__text.select("table.objects_item_props>tbody>tr>td>td");
      			for (Element floor__text : floor_) {
				floor__text_temp=floor__text.text();
				}
      			
    			// Column 5 text as dopsved.
    			Elements dopsved_ = id__text.select("div.objects_item_info_col_5>div.objects_item_info_col_w");
      			for (Element dopsved__text : dopsved_) {
				dopsved__text_temp=dopsved__text.text();
				 
				}
      			
    			// Marker stripped before the length test.
    			Elements foto_ = id__text.select("div.objects_item_images");
      			for (Element foto__text : foto_) {
				foto__text_temp=foto__text.text();
				foto__text_temp=foto__text_temp.replace("без фото", "");
				 
				}
      			String have_foto;
      			// Leftover text means "true".
      			if (foto__text_temp.length()>0) {
      				have_foto="true";
      			} else {
      				have_foto="false";
      			}
      			
      			// City prefix applied when the strings differ.
      			if (!city__text_temp.equals(street__text_temp)) {
      				street__text_temp=city__text_temp+street__text_temp;
      			}
      			
    			// Positional constructor call.
    			saleflats.add(new flat(flat_id_split[1],
    					 time__text_temp,
    					 type__text_temp,
    					 comment__text_temp,
    					 price__text_temp,
    					 price_add__text_temp,
    					 metro__text_temp,	 
    					 street__text_temp,
    					 house__text_temp,
    					 dist__text_temp,
    					 contacts__text_temp,
    					 have_foto,
    					 floor__text_temp,
    					 comm__text_temp,
    					 roomsquare__text_temp,
    					 dopsved__text_temp, flat_active)); 
    			
    		}
     	
		} catch (UnsupportedEncodingException e) {
			 // Print and flag on failure.
			 e.printStackTrace();
			 bad=-1;
	     } catch (ClientProtocolException e) {
	     e.printStackTrace();
	     bad=-1;
	     } catch (IOException e) {
	     e.printStackTrace();
	     bad=-1;
	     } 
		if (bad<0) {
			// Commercial-sale failure event.
			Counter.sharedInstance().reportEvent("getOfficeSaleFavor: Error");
		}
     // Empty on failure or when nothing is saved.
     return saleflats;
	}
		
	/**
	 * Replaces the SavedFlat table's contents with the given rented-flat list. It first reads
	 * every stored row through DbOpenHelper and checks each row's flat_id against the ids in
	 * flats, resetting the match flag per row. It then closes the database, calls
	 * Utils.delete_cookie_db on SavedFlat and writes each element of flats, in list order, through
	 * Utils.add_to_db. Exceptions from the database or the helpers propagate to the caller; a
	 * normal return is always "true".
	 */
	public static String syncRentFavor(Context ctx, ArrayList<flat> flats, String[] login)
    {
        // Never changed, so callers cannot learn the outcome from the return value.
        String ret = "true";
        
        String equals_f = "false";
        // rentflats_web holds the same flat objects as flats, so later changes to the caller's
        // list do not change what is compared or written.
        ArrayList<flat> rentflats_web = new ArrayList<flat>();
        ArrayList<flat> rentflats_sql = new ArrayList<flat>();
        
        rentflats_web.addAll(flats);
        
    	// Opens a writable database through DbOpenHelper; it is closed before the table is
    	// rewritten.
    	DbOpenHelper dbh = new DbOpenHelper(ctx);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// All nulls mean every column, every row, no filter and no ordering.
		Cursor c = db.query("SavedFlat", null, null, null, null, null,
				null); 
		
		// moveToFirst returns false on an empty table, skipping the column lookup and the row
		// loop.
		if (c.moveToFirst()) {
						  		
			// Column indexes are looked up once, since they are the same for every row of the
			// cursor.
			int flatidColIndex = c.getColumnIndex("flat_id");
			int priceColIndex = c.getColumnIndex("price");
			int price_addColIndex = c.getColumnIndex("price_add");
			int metroColIndex = c.getColumnIndex("metro");
			int streetColIndex = c.getColumnIndex("street");
			int houseColIndex = c.getColumnIndex("house");
			int commentsColIndex = c.getColumnIndex("comments");
			int contactsColIndex = c.getColumnIndex("contacts");
			int typeColIndex = c.getColumnIndex("type");
			int timeColIndex = c.getColumnIndex("time");
			int distColIndex = c.getColumnIndex("dist");
			int floorColIndex = c.getColumnIndex("floor");
			int commColIndex = c.getColumnIndex("comm");
			int roomsquareColIndex = c.getColumnIndex("roomsquare");
			int dopsvedColIndex = c.getColumnIndex("dopsved");
			int have_fotoColIndex = c.getColumnIndex("have_foto");
			int activeColIndex = c.getColumnIndex("active");
			
						
			do {							 
				
				 // All seventeen columns are read as strings for the current row.
				 String flat_id_temp = c.getString(flatidColIndex); 
				 String price__text_temp = c.getString(priceColIndex);
				 String price_add__text_temp = c.getString(price_addColIndex);
				 String metroo__text_temp = c.getString(metroColIndex);
				 String street__text_temp = c.getString(streetColIndex);
				 String house__text_temp = c.getString(houseColIndex);
				 String comments__text_temp = c.getString(commentsColIndex);
				 String contacts__text_temp = c.getString(contactsColIndex);
				 String type__text_temp = c.getString(typeColIndex);
				 String time__text_temp = c.getString(timeColIndex);
				 String dist__text_temp = c.getString(distColIndex);
				 String floor__text_temp = c.getString(floorColIndex);
				 String comm__text_temp = c.getString(commColIndex);
				 String roomsquare__text_temp = c.getString(roomsquareColIndex);
				 String dopsved__text_temp = c.getString(dopsvedColIndex);
				 String have_foto__text_temp = c.getString(have_fotoColIndex);
				 String active__text_temp = c.getString(activeColIndex);
				 
				 // Linear scan: n stored rows against m scraped flats costs n*m id comparisons,
				 // e.g. 20 rows and 30 flats give 600.
				 if (rentflats_web.size() > 0) {
				    for (int i = 0; i < rentflats_web.size(); i++) {
				    	
				    	flat favor_f=rentflats_web.get(i);
				    	
				    	// Calling equals on the scraped id means a stored row with a null flat_id
				    	// simply never matches.
				    	if (favor_f.flat_id.equals(flat_id_temp)){	
				    		equals_f = "true";
				    		}
				    }// for
				  }
			    
				    if (equals_f.equals("false")){
				    }
				    
				    // Reset after each row so a match on one row does not carry into the next.
				    equals_f = "false";
				 
			} while (c.moveToNext());
		}
		// Cursor and database are closed before the Utils calls below touch the same table.
		c.close();
		db.close();
		
		// Snapshot of the scraped list that the write loop walks.
		rentflats_sql.addAll(rentflats_web);
		
		// Called on SavedFlat before any write; everything written afterwards comes from the
		// scraped list.
		Utils.delete_cookie_db(ctx, "SavedFlat");
		// Declared once and reassigned per entry in the loop below.
		String flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp, street__text_temp, house__text_temp
		, comments__text_temp, contacts__text_temp, time__text_temp, dist__text_temp, type__text_temp, 
		floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp;
		
		 // One write per scraped flat, in list order, so duplicates in flats are written twice.
		 for (int i = 0; i < rentflats_sql.size(); i++) {
		    	flat fb=rentflats_sql.get(i);
		    	flat_id_temp = fb.flat_id;
		    	price__text_temp = fb.flat_price;
		    	price_add__text_temp = fb.flat_price_add;
		    	metro__text_temp = fb.flat_metro;
		    	street__text_temp = fb.flat_street;
		    	house__text_temp = fb.flat_house;
		    	comments__text_temp = fb.flat_comments;
		    	contacts__text_temp = fb.flat_contacts;
		    	type__text_temp = fb.flat_type;
		    	time__text_temp = fb.flat_time;
		    	dist__text_temp = fb.flat_dist;
		    	floor__text_temp = fb.flat_floor;
		    	comm__text_temp = fb.flat_comm;
		    	roomsquare__text_temp = fb.flat_roomsquare;
		    	dopsved__text_temp = fb.flat_dopsved;
		    	have_foto__text_temp = fb.flat_have_foto;
		    	active__text_temp = fb.flat_active;
				    	
		    	// Utils.add_to_db takes id, price, price_add, metro, street, house, comments,
		    	// contacts, time, dist, type, floor, comm, roomsquare, dopsved, have_foto, active,
		    	// with time before dist and type, unlike the flat constructor.
		    	Utils.add_to_db(ctx, "SavedFlat", flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp,
		    						street__text_temp, house__text_temp, comments__text_temp, contacts__text_temp, time__text_temp,
		    						dist__text_temp, type__text_temp, floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp);
				    
				  }
		 
	     // "true" on every path that returns normally.
	     return ret;
	     
    }
	

	/**
	 * Replaces the SavedSellFlat table's contents with the given sale-flat list, following the
	 * same read, compare, delete and rewrite steps as syncRentFavor. Differences: the table stores
	 * comm and roomsquare in columns named extra1 and extra2, and rows are written through
	 * Utils.add_to_saledb.
	 */
	public static String syncSaleFavor(Context ctx, ArrayList<flat> flats, String[] login)
    {
        // Always "true" on return.
        String ret = "true";
        
        String equals_f = "false";
        // saleflats_web holds the same flat objects as flats.
        ArrayList<flat> saleflats_web = new ArrayList<flat>();
        ArrayList<flat> saleflats_sql = new ArrayList<flat>();
        
        saleflats_web.addAll(flats);
        
    	// Writable database handle, closed before the table is rewritten.
    	DbOpenHelper dbh = new DbOpenHelper(ctx);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Every column, every row, no ordering.
		Cursor c = db.query("SavedSellFlat", null, null, null, null, null,
				null); 
		
		// Empty table skips the whole scan.
		if (c.moveToFirst()) {
						  		
			int flatidColIndex = c.getColumnIndex("flat_id");
			int priceColIndex = c.getColumnIndex("price");
			int price_addColIndex = c.getColumnIndex("price_add");
			int metroColIndex = c.getColumnIndex("metro");
			int streetColIndex = c.getColumnIndex("street");
			int houseColIndex = c.getColumnIndex("house");
			int commentsColIndex = c.getColumnIndex("comments");
			int contactsColIndex = c.getColumnIndex("contacts");
			int typeColIndex = c.getColumnIndex("type");
			int timeColIndex = c.getColumnIndex("time");
			int distColIndex = c.getColumnIndex("dist");
			int floorColIndex = c.getColumnIndex("floor");
			// This table keeps comm under extra1.
			int commColIndex = c.getColumnIndex("extra1");
			// and roomsquare under extra2.
			int roomsquareColIndex = c.getColumnIndex("extra2");
			int dopsvedColIndex = c.getColumnIndex("dopsved");
			int have_fotoColIndex = c.getColumnIndex("have_foto");
			int activeColIndex = c.getColumnIndex("active");
			
			do {							 
				
				 // All seventeen columns read as strings for each row.
				 String flat_id_temp = c.getString(flatidColIndex); 
				 String price__text_temp = c.getString(priceColIndex);
				 String price_add__text_temp = c.getString(price_addColIndex);
				 String metroo__text_temp = c.getString(metroColIndex);
				 String street__text_temp = c.getString(streetColIndex);
				 String house__text_temp = c.getString(houseColIndex);
				 String comments__text_temp = c.getString(commentsColIndex);
				 String contacts__text_temp = c.getString(contactsColIndex);
				 String type__text_temp = c.getString(typeColIndex);
				 String time__text_temp = c.getString(timeColIndex);
				 String dist__text_temp = c.getString(distColIndex);
				 String floor__text_temp = c.getString(floorColIndex);
				 String comm__text_temp = c.getString(commColIndex);
				 String roomsquare__text_temp = c.getString(roomsquareColIndex);
				 String dopsved__text_temp = c.getString(dopsvedColIndex);
				 String have_foto__text_temp = c.getString(have_fotoColIndex);
				 String active__text_temp = c.getString(activeColIndex);
				 
				 // Every scraped flat is compared with the current row's id.
				 if (saleflats_web.size() > 0) {
				    for (int i = 0; i < saleflats_web.size(); i++) {
				    	
				    	flat favor_f=saleflats_web.get(i);
				    	
				    	// equals on the scraped id, so a null stored id never matches.
				    	if (favor_f.flat_id.equals(flat_id_temp)){	
				    		equals_f = "true";
				    		}
				    }// for
				  }
			    
				    if (equals_f.equals("false")){
				    }
				    
				    // Flag reset per row.
				    equals_f = "false";
				 
			} while (c.moveToNext());
		}
		// Closed before the table is rewritten through Utils.
		c.close();
		db.close();
		
		// Snapshot of the list to be written.
		saleflats_sql.addAll(saleflats_web);
		
		// Called on SavedSellFlat before the writes.
		Utils.delete_cookie_db(ctx, "SavedSellFlat");
		String flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp, street__text_temp, house__text_temp
		, comments__text_temp, contacts__text_temp, time__text_temp, dist__text_temp, type__text_temp, 
		floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp;
		
		 // One add_to_saledb call per scraped flat, in list order.
		 for (int i = 0; i < saleflats_sql.size(); i++) {
		    	flat fb=saleflats_sql.get(i);
		    	flat_id_temp = fb.flat_id;
		    	price__text_temp = fb.flat_price;
		    	price_add__text_temp = fb.flat_price_add;
		    	metro__text_temp = fb.flat_metro;
		    	street__text_temp = fb.flat_street;
		    	house__text_temp = fb.flat_house;
		    	comments__text_temp = fb.flat_comments;
		    	contacts__text_temp = fb.flat_contacts;
		    	type__text_temp = fb.flat_type;
		    	time__text_temp = fb.flat_time;
		    	dist__text_temp = fb.flat_dist;
		    	floor__text_temp = fb.flat_floor;
		    	// flat_comm and flat_roomsquare go into the argument positions that correspond to
		    	// extra1 and extra2 in this table.
		    	comm__text_temp = fb.flat_comm;
		    	roomsquare__text_temp = fb.flat_roomsquare;
		    	dopsved__text_temp = fb.flat_dopsved;
		    	have_foto__text_temp = fb.flat_have_foto;
		    	active__text_temp = fb.flat_active;
				    	
		    	// Sale tables use add_to_saledb with the same argument order as add_to_db: time
		    	// before dist before type.
		    	Utils.add_to_saledb(ctx, "SavedSellFlat", flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp,
		    						street__text_temp, house__text_temp, comments__text_temp, contacts__text_temp, time__text_temp,
		    						dist__text_temp, type__text_temp, floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp);
				    
				  }
		 
	     // Always "true" on a normal return.
	     return ret;
	     
    }//syncSaleFavor
	

	/**
	 * Replaces the SavedSaleHouse table with the given suburban-sale list, with the same read,
	 * compare, delete and rewrite steps and the extra1/extra2 column names as syncSaleFavor,
	 * writing through Utils.add_to_saledb.
	 */
	public static String syncSaleHouseFavor(Context ctx, ArrayList<flat> flats, String[] login)
    {
        // Fixed "true" result.
        String ret = "true";
        
        String equals_f = "false";
        // Working copy of the scraped list.
        ArrayList<flat> saleflats_web = new ArrayList<flat>();
        ArrayList<flat> saleflats_sql = new ArrayList<flat>();
        
        saleflats_web.addAll(flats);
        
    	// Database opened through DbOpenHelper and closed before the rewrite.
    	DbOpenHelper dbh = new DbOpenHelper(ctx);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Full scan of SavedSaleHouse.
		Cursor c = db.query("SavedSaleHouse", null, null, null, null, null,
				null); 
		
		// An empty table skips the comparison loop.
		if (c.moveToFirst()) {
						  		
			int flatidColIndex = c.getColumnIndex("flat_id");
			int priceColIndex = c.getColumnIndex("price");
			int price_addColIndex = c.getColumnIndex("price_add");
			int metroColIndex = c.getColumnIndex("metro");
			int streetColIndex = c.getColumnIndex("street");
			int houseColIndex = c.getColumnIndex("house");
			int commentsColIndex = c.getColumnIndex("comments");
			int contactsColIndex = c.getColumnIndex("contacts");
			int typeColIndex = c.getColumnIndex("type");
			int timeColIndex = c.getColumnIndex("time");
			int distColIndex = c.getColumnIndex("dist");
			int floorColIndex = c.getColumnIndex("floor");
			// comm is stored under extra1 here.
			int commColIndex = c.getColumnIndex("extra1");
			// roomsquare is stored under extra2 here.
			int roomsquareColIndex = c.getColumnIndex("extra2");
			int dopsvedColIndex = c.getColumnIndex("dopsved");
			int have_fotoColIndex = c.getColumnIndex("have_foto");
			int activeColIndex = c.getColumnIndex("active");
			
			do {							 
				
				 // Each row's columns read as strings.
				 String flat_id_temp = c.getString(flatidColIndex); 
				 String price__text_temp = c.getString(priceColIndex);
				 String price_add__text_temp = c.getString(price_addColIndex);
				 String metroo__text_temp = c.getString(metroColIndex);
				 String street__text_temp = c.getString(streetColIndex);
				 String house__text_temp = c.getString(houseColIndex);
				 String comments__text_temp = c.getString(commentsColIndex);
				 String contacts__text_temp = c.getString(contactsColIndex);
				 String type__text_temp = c.getString(typeColIndex);
				 String time__text_temp = c.getString(timeColIndex);
				 String dist__text_temp = c.getString(distColIndex);
				 String floor__text_temp = c.getString(floorColIndex);
				 String comm__text_temp = c.getString(commColIndex);
				 String roomsquare__text_temp = c.getString(roomsquareColIndex);
				 String dopsved__text_temp = c.getString(dopsvedColIndex);
				 String have_foto__text_temp = c.getString(have_fotoColIndex);
				 String active__text_temp = c.getString(activeColIndex);
				 
				 // Scraped flats compared by flat_id with the current row.
				 if (saleflats_web.size() > 0) {
				    for (int i = 0; i < saleflats_web.size(); i++) {
				    	
				    	flat favor_f=saleflats_web.get(i);
				    	
				    	if (favor_f.flat_id.equals(flat_id_temp)){	
				    		equals_f = "true";
				    		}
				    }// for
				  }
			    
				    if (equals_f.equals("false")){
				    }
				    
				    // Flag cleared for the next row.
				    equals_f = "false";
				 
			} while (c.moveToNext());
		}
		// Closed before the Utils calls.
		c.close();
		db.close();
		
		// Snapshot walked by the write loop.
		saleflats_sql.addAll(saleflats_web);
		
		// Called on SavedSaleHouse before writing.
		Utils.delete_cookie_db(ctx, "SavedSaleHouse");
		String flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp, street__text_temp, house__text_temp
		, comments__text_temp, contacts__text_temp, time__text_temp, dist__text_temp, type__text_temp, 
		floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp;
		
		 // Each scraped flat written once, in order.
		 for (int i = 0; i < saleflats_sql.size(); i++) {
		    	flat fb=saleflats_sql.get(i);
		    	flat_id_temp = fb.flat_id;
		    	price__text_temp = fb.flat_price;
		    	price_add__text_temp = fb.flat_price_add;
		    	metro__text_temp = fb.flat_metro;
		    	street__text_temp = fb.flat_street;
		    	house__text_temp = fb.flat_house;
		    	comments__text_temp = fb.flat_comments;
		    	contacts__text_temp = fb.flat_contacts;
		    	type__text_temp = fb.flat_type;
		    	time__text_temp = fb.flat_time;
		    	dist__text_temp = fb.flat_dist;
		    	floor__text_temp = fb.flat_floor;
		    	comm__text_temp = fb.flat_comm;
		    	roomsquare__text_temp = fb.flat_roomsquare;
		    	dopsved__text_temp = fb.flat_dopsved;
		    	have_foto__text_temp = fb.flat_have_foto;
		    	active__text_temp = fb.flat_active;
				    	
		    	// Same argument order as the other sale writes.
		    	Utils.add_to_saledb(ctx, "SavedSaleHouse", flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp,
		    						street__text_temp, house__text_temp, comments__text_temp, contacts__text_temp, time__text_temp,
		    						dist__text_temp, type__text_temp, floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp);
				    
				  }
		 
	     // Always "true".
	     return ret;
	     
    }//syncSaleHouseFavor

	
	/**
	 * Replaces the SavedSaleOffice table with the given commercial-sale list, following
	 * syncSaleFavor step for step: read and compare by flat_id, close, call
	 * Utils.delete_cookie_db, then write every flat through Utils.add_to_saledb with comm and
	 * roomsquare in the extra1/extra2 positions.
	 */
	public static String syncSaleOfficeFavor(Context ctx, ArrayList<flat> flats, String[] login)
	{
	    // Fixed "true" result.
	    String ret = "true";
	    
	    String equals_f = "false";
	    // Working copy of the scraped list.
	    ArrayList<flat> saleflats_web = new ArrayList<flat>();
	    ArrayList<flat> saleflats_sql = new ArrayList<flat>();
	        
	    saleflats_web.addAll(flats);
	        
		// Database opened through DbOpenHelper and closed before the rewrite.
		DbOpenHelper dbh = new DbOpenHelper(ctx);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Full scan of SavedSaleOffice.
		Cursor c = db.query("SavedSaleOffice", null, null, null, null, null,
					null); 
			
		// An empty table skips the scan.
		if (c.moveToFirst()) {
							  		
				int flatidColIndex = c.getColumnIndex("flat_id");
				int priceColIndex = c.getColumnIndex("price");
				int price_addColIndex = c.getColumnIndex("price_add");
				int metroColIndex = c.getColumnIndex("metro");
				int streetColIndex = c.getColumnIndex("street");
				int houseColIndex = c.getColumnIndex("house");
				int commentsColIndex = c.getColumnIndex("comments");
				int contactsColIndex = c.getColumnIndex("contacts");
				int typeColIndex = c.getColumnIndex("type");
				int timeColIndex = c.getColumnIndex("time");
				int distColIndex = c.getColumnIndex("dist");
				int floorColIndex = c.getColumnIndex("floor");
				// extra1 holds comm in this table.
				int commColIndex = c.getColumnIndex("extra1");
				// extra2 holds roomsquare in this table.
				int roomsquareColIndex = c.getColumnIndex("extra2");
				int dopsvedColIndex = c.getColumnIndex("dopsved");
				int have_fotoColIndex = c.getColumnIndex("have_foto");
				int activeColIndex = c.getColumnIndex("active");
				
				do {							 
					
					 // All columns read as strings per row.
					 String flat_id_temp = c.getString(flatidColIndex); 
					 String price__text_temp = c.getString(priceColIndex);
					 String price_add__text_temp = c.getString(price_addColIndex);
					 String metroo__text_temp = c.getString(metroColIndex);
					 String street__text_temp = c.getString(streetColIndex);
					 String house__text_temp = c.getString(houseColIndex);
					 String comments__text_temp = c.getString(commentsColIndex);
					 String contacts__text_temp = c.getString(contactsColIndex);
					 String type__text_temp = c.getString(typeColIndex);
					 String time__text_temp = c.getString(timeColIndex);
					 String dist__text_temp = c.getString(distColIndex);
					 String floor__text_temp = c.getString(floorColIndex);
					 String comm__text_temp = c.getString(commColIndex);
					 String roomsquare__text_temp = c.getString(roomsquareColIndex);
					 String dopsved__text_temp = c.getString(dopsvedColIndex);
					 String have_foto__text_temp = c.getString(have_fotoColIndex);
					 String active__text_temp = c.getString(activeColIndex);
					 
					 // Id comparison against every scraped flat.
					 if (saleflats_web.size() > 0) {
					    for (int i = 0; i < saleflats_web.size(); i++) {
					    	
					    	flat favor_f=saleflats_web.get(i);
					    	
					    	if (favor_f.flat_id.equals(flat_id_temp)){	
					    		equals_f = "true";
					    		}
					    }// for
					  }
				    
					    if (equals_f.equals("false")){
					    }
					    
					    // Flag reset per row.
					    equals_f = "false";
					 
				} while (c.moveToNext());
			}
			// Closed before the Utils calls touch the table.
			c.close();
			db.close();
			
			// Snapshot for the write loop.
			saleflats_sql.addAll(saleflats_web);
			
			// Called on SavedSaleOffice before writing.
			Utils.delete_cookie_db(ctx, "SavedSaleOffice");
			String flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp, street__text_temp, house__text_temp
			, comments__text_temp, contacts__text_temp, time__text_temp, dist__text_temp, type__text_temp, 
			floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp;
			
			 // One write per scraped flat.
			 for (int i = 0; i < saleflats_sql.size(); i++) {
			    	flat fb=saleflats_sql.get(i);
			    	flat_id_temp = fb.flat_id;
			    	price__text_temp = fb.flat_price;
			    	price_add__text_temp = fb.flat_price_add;
			    	metro__text_temp = fb.flat_metro;
			    	street__text_temp = fb.flat_street;
			    	house__text_temp = fb.flat_house;
			    	comments__text_temp = fb.flat_comments;
			    	contacts__text_temp = fb.flat_contacts;
			    	type__text_temp = fb.flat_type;
			    	time__text_temp = fb.flat_time;
			    	dist__text_temp = fb.flat_dist;
			    	floor__text_temp = fb.flat_floor;
			    	comm__text_temp = fb.flat_comm;
			    	roomsquare__text_temp = fb.flat_roomsquare;
			    	dopsved__text_temp = fb.flat_dopsved;
			    	have_foto__text_temp = fb.flat_have_foto;
			    	active__text_temp = fb.flat_active;
					    	
			    	// Sale-table write with time before dist before type.
			    	Utils.add_to_saledb(ctx, "SavedSaleOffice", flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp,
			    						street__text_temp, house__text_temp, comments__text_temp, contacts__text_temp, time__text_temp,
			    						dist__text_temp, type__text_temp, floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp);
					    
					  }
			 
		     // Always "true".
		     return ret;
		     
	    }//syncSaleOfficeFavor

	/**
	 * Replaces the SavedRentHouse table with the given suburban-rent list using the same steps as
	 * syncRentFavor; this rent table uses the comm and roomsquare column names and rows are
	 * written through Utils.add_to_db.
	 */
	public static String syncRentHouseFavor(Context ctx, ArrayList<flat> flats, String[] login)
    {
        // Fixed "true" result.
        String ret = "true";
        
        String equals_f = "false";
        // Working copy of the scraped list.
        ArrayList<flat> rentflats_web = new ArrayList<flat>();
        ArrayList<flat> rentflats_sql = new ArrayList<flat>();
        
        rentflats_web.addAll(flats);
        
    	// Database opened through DbOpenHelper and closed before the rewrite.
    	DbOpenHelper dbh = new DbOpenHelper(ctx);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Full scan of SavedRentHouse.
		Cursor c = db.query("SavedRentHouse", null, null, null, null, null,
				null); 
		
		// An empty table skips the scan.
		if (c.moveToFirst()) {
						  		
			int flatidColIndex = c.getColumnIndex("flat_id");
			int priceColIndex = c.getColumnIndex("price");
			int price_addColIndex = c.getColumnIndex("price_add");
			int metroColIndex = c.getColumnIndex("metro");
			int streetColIndex = c.getColumnIndex("street");
			int houseColIndex = c.getColumnIndex("house");
			int commentsColIndex = c.getColumnIndex("comments");
			int contactsColIndex = c.getColumnIndex("contacts");
			int typeColIndex = c.getColumnIndex("type");
			int timeColIndex = c.getColumnIndex("time");
			int distColIndex = c.getColumnIndex("dist");
			int floorColIndex = c.getColumnIndex("floor");
			// Rent tables use the comm and roomsquare names directly.
			int commColIndex = c.getColumnIndex("comm");
			int roomsquareColIndex = c.getColumnIndex("roomsquare");
			int dopsvedColIndex = c.getColumnIndex("dopsved");
			int have_fotoColIndex = c.getColumnIndex("have_foto");
			int activeColIndex = c.getColumnIndex("active");
			
			do {							 
				
				 // All seventeen columns read as strings.
				 String flat_id_temp = c.getString(flatidColIndex); 
				 String price__text_temp = c.getString(priceColIndex);
				 String price_add__text_temp = c.getString(price_addColIndex);
				 String metroo__text_temp = c.getString(metroColIndex);
				 String street__text_temp = c.getString(streetColIndex);
				 String house__text_temp = c.getString(houseColIndex);
				 String comments__text_temp = c.getString(commentsColIndex);
				 String contacts__text_temp = c.getString(contactsColIndex);
				 String type__text_temp = c.getString(typeColIndex);
				 String time__text_temp = c.getString(timeColIndex);
				 String dist__text_temp = c.getString(distColIndex);
				 String floor__text_temp = c.getString(floorColIndex);
				 String comm__text_temp = c.getString(commColIndex);
				 String roomsquare__text_temp = c.getString(roomsquareColIndex);
				 String dopsved__text_temp = c.getString(dopsvedColIndex);
				 String have_foto__text_temp = c.getString(have_fotoColIndex);
				 String active__text_temp = c.getString(activeColIndex);
				 
				 // Each scraped flat compared with the current row.
				 if (rentflats_web.size() > 0) {
				    for (int i = 0; i < rentflats_web.size(); i++) {
				    	
				    	flat favor_f=rentflats_web.get(i);
				    	
				    	if (favor_f.flat_id.equals(flat_id_temp)){	
				    		equals_f = "true";
				    		}
				    }// for
				  }
			    
				    if (equals_f.equals("false")){
				    }
				    
				    // Flag reset per row.
				    equals_f = "false";
				 
			} while (c.moveToNext());
		}
		// Closed before the rewrite.
		c.close();
		db.close();
		
		// Snapshot walked by the write loop.
		rentflats_sql.addAll(rentflats_web);
		
		// Called on SavedRentHouse before writing.
		Utils.delete_cookie_db(ctx, "SavedRentHouse");
		String flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp, street__text_temp, house__text_temp
		, comments__text_temp, contacts__text_temp, time__text_temp, dist__text_temp, type__text_temp, 
		floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp;
		
		 // Each scraped flat written once, in list order.
		 for (int i = 0; i < rentflats_sql.size(); i++) {
		    	flat fb=rentflats_sql.get(i);
		    	flat_id_temp = fb.flat_id;
		    	price__text_temp = fb.flat_price;
		    	price_add__text_temp = fb.flat_price_add;
		    	metro__text_temp = fb.flat_metro;
		    	street__text_temp = fb.flat_street;
		    	house__text_temp = fb.flat_house;
		    	comments__text_temp = fb.flat_comments;
		    	contacts__text_temp = fb.flat_contacts;
		    	type__text_temp = fb.flat_type;
		    	time__text_temp = fb.flat_time;
		    	dist__text_temp = fb.flat_dist;
		    	floor__text_temp = fb.flat_floor;
		    	comm__text_temp = fb.flat_comm;
		    	roomsquare__text_temp = fb.flat_roomsquare;
		    	dopsved__text_temp = fb.flat_dopsved;
		    	have_foto__text_temp = fb.flat_have_foto;
		    	active__text_temp = fb.flat_active;
				    	
		    	// Rent write through add_to_db, with time before dist before type.
		    	Utils.add_to_db(ctx, "SavedRentHouse", flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp,
		    						street__text_temp, house__text_temp, comments__text_temp, contacts__text_temp, time__text_temp,
		    						dist__text_temp, type__text_temp, floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp);
				    
				  }
		 
	     // Always "true".
	     return ret;
	     
    }//syncRentHouseFavor

	/**
	 * Replaces the SavedRentOffice table with the given commercial-rent list, using the same steps
	 * as syncRentFavor and writing through Utils.add_to_db with the comm and roomsquare column
	 * names.
	 */
	public static String syncRentOfficeFavor(Context ctx, ArrayList<flat> flats, String[] login)
    {
        // Fixed "true" result.
        String ret = "true";
        
        String equals_f = "false";
        // Working copy of the scraped list.
        ArrayList<flat> rentflats_web = new ArrayList<flat>();
        ArrayList<flat> rentflats_sql = new ArrayList<flat>();
        
        rentflats_web.addAll(flats);
        
    	// Database opened through DbOpenHelper and closed before the rewrite.
    	DbOpenHelper dbh = new DbOpenHelper(ctx);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Full scan of SavedRentOffice.
		Cursor c = db.query("SavedRentOffice", null, null, null, null, null,
				null); 
		
		// An empty table skips the scan.
		if (c.moveToFirst()) {
						  		
			int flatidColIndex = c.getColumnIndex("flat_id");
			int priceColIndex = c.getColumnIndex("price");
			int price_addColIndex = c.getColumnIndex("price_add");
			int metroColIndex = c.getColumnIndex("metro");
			int streetColIndex = c.getColumnIndex("street");
			int houseColIndex = c.getColumnIndex("house");
			int commentsColIndex = c.getColumnIndex("comments");
			int contactsColIndex = c.getColumnIndex("contacts");
			int typeColIndex = c.getColumnIndex("type");
			int timeColIndex = c.getColumnIndex("time");
			int distColIndex = c.getColumnIndex("dist");
			int floorColIndex = c.getColumnIndex("floor");
			// comm and roomsquare columns under their own names, as in the other rent tables.
			int commColIndex = c.getColumnIndex("comm");
			int roomsquareColIndex = c.getColumnIndex("roomsquare");
			int dopsvedColIndex = c.getColumnIndex("dopsved");
			int have_fotoColIndex = c.getColumnIndex("have_foto");
			int activeColIndex = c.getColumnIndex("active");
			
			do {							 
				
				 // Each row read as strings.
				 String flat_id_temp = c.getString(flatidColIndex); 
				 String price__text_temp = c.getString(priceColIndex);
				 String price_add__text_temp = c.getString(price_addColIndex);
				 String metroo__text_temp = c.getString(metroColIndex);
				 String street__text_temp = c.getString(streetColIndex);
				 String house__text_temp = c.getString(houseColIndex);
				 String comments__text_temp = c.getString(commentsColIndex);
				 String contacts__text_temp = c.getString(contactsColIndex);
				 String type__text_temp = c.getString(typeColIndex);
				 String time__text_temp = c.getString(timeColIndex);
				 String dist__text_temp = c.getString(distColIndex);
				 String floor__text_temp = c.getString(floorColIndex);
				 String comm__text_temp = c.getString(commColIndex);
				 String roomsquare__text_temp = c.getString(roomsquareColIndex);
				 String dopsved__text_temp = c.getString(dopsvedColIndex);
				 String have_foto__text_temp = c.getString(have_fotoColIndex);
				 String active__text_temp = c.getString(activeColIndex);
				 
				 // Id comparison against every scraped flat.
				 if (rentflats_web.size() > 0) {
				    for (int i = 0; i < rentflats_web.size(); i++) {
				    	
				    	flat favor_f=rentflats_web.get(i);
				    	
				    	if (favor_f.flat_id.equals(flat_id_temp)){	
				    		equals_f = "true";
				    		}
				    }// for
				  }
			    
				    if (equals_f.equals("false")){
				    }
				    
				    // Flag reset per row.
				    equals_f = "false";
				 
			} while (c.moveToNext());
		}
		// Closed before the Utils calls.
		c.close();
		db.close();
		
		// Snapshot for the write loop.
		rentflats_sql.addAll(rentflats_web);
		
		// Called on SavedRentOffice before writing.
		Utils.delete_cookie_db(ctx, "SavedRentOffice");
		String flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp, street__text_temp, house__text_temp
		, comments__text_temp, contacts__text_temp, time__text_temp, dist__text_temp, type__text_temp, 
		floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp;
		
		 // One write per scraped flat.
		 for (int i = 0; i < rentflats_sql.size(); i++) {
		    	flat fb=rentflats_sql.get(i);
		    	flat_id_temp = fb.flat_id;
		    	price__text_temp = fb.flat_price;
		    	price_add__text_temp = fb.flat_price_add;
		    	metro__text_temp = fb.flat_metro;
		    	street__text_temp = fb.flat_street;
		    	house__text_temp = fb.flat_house;
		    	comments__text_temp = fb.flat_comments;
		    	contacts__text_temp = fb.flat_contacts;
		    	type__text_temp = fb.flat_type;
		    	time__text_temp = fb.flat_time;
		    	dist__text_temp = fb.flat_dist;
		    	floor__text_temp = fb.flat_floor;
		    	comm__text_temp = fb.flat_comm;
		    	roomsquare__text_temp = fb.flat_roomsquare;
		    	dopsved__text_temp = fb.flat_dopsved;
		    	have_foto__text_temp = fb.flat_have_foto;
		    	active__text_temp = fb.flat_active;
				    	
		    	// Rent write with the shared add_to_db argument order.
		    	Utils.add_to_db(ctx, "SavedRentOffice", flat_id_temp, price__text_temp, price_add__text_temp, metro__text_temp,
		    						street__text_temp, house__text_temp, comments__text_temp, contacts__text_temp, time__text_temp,
		    						dist__text_temp, type__text_temp, floor__text_temp, comm__text_temp, roomsquare__text_temp, dopsved__text_temp, have_foto__text_temp, active__text_temp);
				    
				  }
		 
	     // Always "true".
	     return ret;
	     
    }//syncRentOfficeFavor
	
	
	/**
	 * Sends one form-encoded POST to url with three name/value pairs and the first three cookies
	 * in a hand-built Cookie header, without fetching a page or adding a CSRF token. The returned
	 * array is the same coockies reference that was passed in, on success and on failure alike, so
	 * only the analytics event records a failure. coockies needs at least three entries; the
	 * network call blocks and must run off the Android main thread.
	 */
	public static String[] execute_query(Context ctx, String url, String[] coockies, 
			 String params1, String params1_value,
			 String params2, String params2_value,
			 String params3, String params3_value )
	{
		    // Set to -1 by any handler to trigger the single error event below.
		    int bad=0;
			
		
	        try
	        {
	          // A new client per call, so no cookie store or connection is shared between calls;
	          // the session travels only in the Cookie header.
	          DefaultHttpClient httpClient = new DefaultHttpClient();
	          HttpParams params = new BasicHttpParams();
	          HttpPost httpPost = new HttpPost(url);
	          
	          // Declares UTF-8 form encoding to match the UrlEncodedFormEntity set below.
	          httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
              // Marks the POST as an XMLHttpRequest-style call, the way a browser script would
              // send it.
              httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
	          // With values a, b, c the header reads "auth_tkt=a; auth_tkt=b;hmmuid=c;", so both
	          // auth_tkt values are sent under the same name.
	          httpPost.setHeader("Cookie", "auth_tkt=" + coockies[0] + "; auth_tkt=" + coockies[1] + ";hmmuid="+ coockies[2] +";");
	          httpPost.setHeader("Cache-Control", "max-age=0");
	          httpPost.setHeader("Host", "www.cian.ru");
	          httpPost.setHeader("Origin", "https://www.cian.ru");
	          
	          // The pairs are encoded in insertion order, e.g. "n1=v1&n2=v2&n3=v3".
	          List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> ();
	          nameValuePairs.clear();
	          nameValuePairs.add(new BasicNameValuePair(params1, params1_value));
	          nameValuePairs.add(new BasicNameValuePair(params2, params2_value));
	          nameValuePairs.add(new BasicNameValuePair(params3, params3_value));
	          httpPost.setParams(params);
	          // Percent-encodes the pairs as UTF-8; UnsupportedEncodingException would only arise
	          // if that charset were unavailable.
	          httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	          
	          // Blocking call; a connection failure surfaces as IOException in the handlers below.
	          HttpResponse response = httpClient.execute(httpPost);
	          
	          Header[] headers = response.getAllHeaders();
	          for (Header header : headers) {
	          }
	          
	        }	       
	        
	        catch (UnsupportedEncodingException e){
	        	// Each handler prints the trace and flags failure; none rethrows.
	        	e.printStackTrace();
	        	bad=-1;
	        }	       
	        catch (ClientProtocolException e){
            	e.printStackTrace();
            	bad=-1;
	        }
            catch (IOException e){
            	e.printStackTrace();
            	bad=-1;
	        }
		// One analytics event per failed POST.
		if (bad<0) {
			Counter.sharedInstance().reportEvent("execute querry: Error");
		}
	             // The same array the caller passed, unchanged by this method.
	             return coockies;
    }
	
	/**
	 * Two-step form action. It first GETs referer+params3_value with four cookies and takes the
	 * csrf_token value from that page, then POSTs to url with the pairs params1, params2 and
	 * params3, plus params4 paired with the scraped token. The response body is read afterwards,
	 * and the result is "ok" only if every step succeeded, otherwise "error". coockies needs at
	 * least four entries.
	 */
	public static String execute_query4(Context ctx, String url, String referer, String[] coockies, 
			 String params1, String params1_value,
			 String params2, String params2_value,
			 String params3, String params3_value,
			 String params4, String params4_value)
	{
			// Any failure in either block sets this to -1.
			int bad=0;
			// Stays null when the first block fails before a response arrives, which makes the
			// reading block fail too.
			InputStream is = null;
			
			// Stays "" when the page has no csrf_token element; the POST is still sent with an
			// empty token value.
			String token="";
			
	        try
	        {
			// the page carries the csrf_token that the POST needs
			Connection.Response connect=Jsoup.connect(referer+params3_value)
					.timeout(6000)
					.cookie("auth_tkt", coockies[0])
					.cookie("auth_tkt", coockies[1])
					.cookie("hmmuid", coockies[2])
					.cookie("sid", coockies[3])
					.execute();
			
			// Parses the fetched page so the token can be selected from it.
			Document doc1 = connect.parse();

			// Matches any element whose name attribute is csrf_token; with several, the last one's
			// value is used.
			Elements crsf_ = doc1.select("[name=csrf_token]");
			for (Element crsf_text : crsf_) {
				token= crsf_text.attr("value");
			}
			
	          // Fresh client per call; the session is carried only in the Cookie header below.
	          DefaultHttpClient httpClient = new DefaultHttpClient();
	          HttpParams params = new BasicHttpParams();
	          HttpPost httpPost = new HttpPost(url);
	          
	          httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	          httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
	          // Same cookie layout as execute_query plus sid from index 3.
	          httpPost.setHeader("Cookie", "auth_tkt=" + coockies[0] + "; auth_tkt=" + coockies[1] + ";hmmuid=" + coockies[2] + ";sid=" + coockies[3] + ";");
	          httpPost.setHeader("Host", "www.cian.ru");
	          httpPost.setHeader("Accept", "*/*");
	          httpPost.setHeader("Origin", "https://www.cian.ru");
	          // Referer names the same page the token was read from.
	          httpPost.setHeader("Referer", referer+params3_value);
	          
	          List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> ();
	          nameValuePairs.clear();
	          nameValuePairs.add(new BasicNameValuePair(params1, params1_value));
	          nameValuePairs.add(new BasicNameValuePair(params2, params2_value));
	          nameValuePairs.add(new BasicNameValuePair(params3, params3_value));
	          // The fourth pair pairs params4 with the scraped token.
	          nameValuePairs.add(new BasicNameValuePair(params4, token));
	          httpPost.setParams(params);
	          // UTF-8 form encoding of the four pairs in insertion order.
	          httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	          
	          // Blocking POST; IOException lands in the handlers below.
	          HttpResponse response = httpClient.execute(httpPost);
	          
	          Header[] headers = response.getAllHeaders();
	          for (Header header : headers) {
	          }

	          is = response.getEntity().getContent();
	        }
	        	       
	        catch (UnsupportedEncodingException e){
	        	// Each handler prints and flags failure; the reading block still runs afterwards.
	        	e.printStackTrace();
	        	bad=-1;
	        }	       
	        catch (ClientProtocolException e){
            	e.printStackTrace();
            	bad=-1;
	        }
            catch (IOException e){
            	e.printStackTrace();
            	bad=-1;
	        }
	        try
	         {
	           // Reads the body as ISO-8859-1 with an 8-character buffer; if is is null the
	           // InputStreamReader constructor throws NullPointerException, which the catch below
	           // turns into bad = -1.
	           BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	           StringBuilder sb = new StringBuilder();
	           String line = null;
	           
	           
	           // readLine drops line terminators, so each line is re-joined with "\n".
	           while ((line = reader.readLine()) != null)
	           {
	             sb.append(line + "\n");
	           }
	           // Closed only when reading completes; a read error skips this line.
	           is.close();
	           sb.toString();
	         }
		     catch (Exception e)
	         {
		    	 // Catches any exception from reading, including the null stream after an earlier
		    	 // failure.
		    	 bad=-1;
	         }
		 // One event whether the failure came from the token fetch, the POST or the read.
		 if (bad<0) {
			 Counter.sharedInstance().reportEvent("execute querry4: Error");
		 }
	          // "error" if any step failed, "ok" otherwise.
	          return (bad<0) ? "error" : "ok";

	}
	
	public static String execute_query4_sell(Context ctx, String url, String[] coockies, 
			 String params1, String params1_value,
			 String params2, String params2_value,
			 String params3, String params3_value,
			 String params4, String params4_value)
	{
			// Set to -1 by any handler.
			int bad=0;
			
			// Stays "" when the page carries no csrf_token, and the POST is still sent.
			String token="";
			
	        try
	        {
			// The sale-flat page for params3_value, fetched with four cookies and a 6000 ms
			// timeout.
			Connection.Response connect=Jsoup.connect("https://www.cian.ru/sale/flat/"+params3_value)
					.timeout(6000)
					.cookie("auth_tkt", coockies[0])
					.cookie("auth_tkt", coockies[1])
					.cookie("hmmuid", coockies[2])
					.cookie("sid", coockies[3])
					.execute();
			
			// Parsed so the token can be selected.
			Document doc1 = connect.parse();

			// Last element named csrf_token supplies the value.
			Elements crsf_ = doc1.select("[name=csrf_token]");
			for (Element crsf_text : crsf_) {
				token= crsf_text.attr("value");
			}
			
	          // Fresh client per call.
	          DefaultHttpClient httpClient = new DefaultHttpClient();
	          HttpParams params = new BasicHttpParams();
	          HttpPost httpPost = new HttpPost(url);
	          
	          httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	          httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
	          // Four-cookie header, both auth_tkt values under the same name.
	          httpPost.setHeader("Cookie", "auth_tkt=" + coockies[0] + "; auth_tkt=" + coockies[1] + ";hmmuid=" + coockies[2] + ";sid=" + coockies[3] + ";");
	          httpPost.setHeader("Host", "www.cian.ru");
	          httpPost.setHeader("Origin", "https://www.cian.ru");
	          // Referer is the same sale-flat page the token came from.
	          httpPost.setHeader("Referer", "https://www.cian.ru/sale/flat/"+params3_value);
	          
	          List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> ();
	          nameValuePairs.clear();
	          // Pairs are encoded in insertion order.
	          nameValuePairs.add(new BasicNameValuePair(params1, params1_value));
	          nameValuePairs.add(new BasicNameValuePair(params2, params2_value));
	          nameValuePairs.add(new BasicNameValuePair(params3, params3_value));
	          // Fourth pair carries the scraped token.
	          nameValuePairs.add(new BasicNameValuePair(params4, token));
	          httpPost.setParams(params);
	          httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	          
	          // Blocking POST; the response content is left unread.
	          HttpResponse response = httpClient.execute(httpPost);
	          
	          Header[] headers = response.getAllHeaders();
	          for (Header header : headers) {
	          }
	        }
	        	       
	        catch (UnsupportedEncodingException e){
	        	// Each handler prints and flags failure.
	        	e.printStackTrace();
	        	bad=-1;
	        }	       
	        catch (ClientProtocolException e){
            	e.printStackTrace();
            	bad=-1;
	        }
            catch (IOException e){
            	e.printStackTrace();
            	bad=-1;
	        }
		 // One analytics event per failed call.
		 if (bad<0) {
				Counter.sharedInstance().reportEvent("execute querry4_sale: Error");
			}
	          // "ok" only when neither request threw.
	          return (bad<0) ? "error" : "ok";

	}
	
	/**
	 * Three-pair variant of the token flow: it GETs referer+params2_value with four cookies, takes
	 * the csrf_token value from that page, and POSTs params1 and params2 with their values plus
	 * params3 paired with the token. The body is not read, so "ok" only means neither request
	 * threw. coockies needs at least four entries.
	 */
	public static String execute_query3(Context ctx, String url, String referer, String[] coockies, 
			 String params1, String params1_value,
			 String params2, String params2_value,
			 String params3, String params3_value)
	{
			// Set to -1 by any handler.
			int bad=0;
			
			// Stays "" when the page has no csrf_token element.
			String token="";
			
	        try
	        {
			// The token page is built from referer and the second value, unlike execute_query4,
			// which uses the third.
			Connection.Response connect=Jsoup.connect(referer+params2_value)
					.timeout(6000)
					.cookie("auth_tkt", coockies[0])
					.cookie("auth_tkt", coockies[1])
					.cookie("hmmuid", coockies[2])
					.cookie("sid", coockies[3])
					.execute();
			
			// Parsed so the token can be selected.
			Document doc1 = connect.parse();

			// Last element named csrf_token wins.
			Elements crsf_ = doc1.select("[name=csrf_token]");
			for (Element crsf_text : crsf_) {
				token= crsf_text.attr("value");
			}
	          // Fresh client per call; only the Cookie header carries the session.
	          DefaultHttpClient httpClient = new DefaultHttpClient();
	          HttpParams params = new BasicHttpParams();
	          HttpPost httpPost = new HttpPost(url);
	          
	          httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	          httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
	          // Cookie header with both auth_tkt values, hmmuid and sid.
	          httpPost.setHeader("Cookie", "auth_tkt=" + coockies[0] + "; auth_tkt=" + coockies[1] + ";hmmuid=" + coockies[2] + ";sid=" + coockies[3] + ";");
	          httpPost.setHeader("Host", "www.cian.ru");
	          httpPost.setHeader("Accept", "*/*");
	          httpPost.setHeader("Origin", "https://www.cian.ru");
	          // Referer matches the page the token was read from.
	          httpPost.setHeader("Referer", referer+params2_value);
	          
	          List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> ();
	          nameValuePairs.clear();
	          nameValuePairs.add(new BasicNameValuePair(params1, params1_value));
	          nameValuePairs.add(new BasicNameValuePair(params2, params2_value));
	          // The third pair pairs params3 with the scraped token.
	          nameValuePairs.add(new BasicNameValuePair(params3, token));
	          httpPost.setParams(params);
	          // UTF-8 form encoding of the three pairs in insertion order.
	          httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	          
	          // Blocking POST; a failure lands in the handlers below.
	          HttpResponse response = httpClient.execute(httpPost);
	          
	          Header[] headers = response.getAllHeaders();
	          for (Header header : headers) {
	          }
	        }
	        	       
	        catch (UnsupportedEncodingException e){
	        	// Each handler prints and flags failure without rethrowing.
	        	e.printStackTrace();
	        	bad=-1;
	        }	       
	        catch (ClientProtocolException e){
            	e.printStackTrace();
            	bad=-1;
	        }
            catch (IOException e){
            	e.printStackTrace();
            	bad=-1;
	        }
		 // One analytics event per failed call.
		 if (bad<0) {
				Counter.sharedInstance().reportEvent("execute querry3: Error");
			}
	          // "error" after any caught failure, otherwise "ok".
	          return (bad<0) ? "error" : "ok";

	}

}

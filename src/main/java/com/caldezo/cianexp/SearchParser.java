/*
 * Downloads one page of listing search results with Jsoup and turns each listing block into a flat
 * object, built from text that CSS selectors pick out of the page. Each of the six public methods
 * fetches a URL, with or without login cookies, and records the HTTP status. It then reads the
 * total count from the page and walks the listing containers in document order. GetFRSR_list and
 * GetFSSR_list read a table-row layout and the other four read a div layout; only GetORSR_list and
 * GetOSSR_list add a page number to the URL. Every call appends to one list field and returns it,
 * while doc, response and the status fields are overwritten on each call. Callers read GetStatus
 * (1 listings found, 0 none, -1 I/O failure), GetStatusCode, GetStatusMsg and GetObjCount after a
 * call returns, and OnCancel sets a flag that each listing loop checks before each listing.
 */
package com.caldezo.cianexp;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchParser {

	/**
	 * Parsed page of the most recent call; replaced on every successful fetch.
	 */
	Document doc=null;
	/**
	 * Every method appends to and returns this same list, and nothing in this class clears it, so
	 * a second call returns the first call's listings followed by the new ones.
	 */
	ArrayList<flat> flats_temp =new ArrayList<flat>();
	/**
	 * Total taken from the page's counter span; it changes only when listings are found and the
	 * span exists, otherwise the previous call's value stays.
	 */
	int Obj_Count=0;
	/**
	 * Outcome of the last call as set through SetStatus: 1 listings found, 0 no listing
	 * containers, -1 IOException.
	 */
	int StatusCode=0;
	/**
	 * HTTP status code as text; it is written only after a successful fetch, so after an
	 * IOException it still holds the previous call's value.
	 */
	String Status_code="";
	/**
	 * Either the HTTP status message of the last reply or the text of the last IOException.
	 */
	String Status_msg="";
	Connection.Response response = null;
	/**
	 * Set by OnCancel and read before each listing; nothing in this class sets it back to false.
	 */
	boolean abort = false;
	
	/**
	 * Fetches ed_summ_url as given, without using page, and parses the tr.offer_container table
	 * layout. User_logged must be exactly "true" for cookies to be sent, so "True" fetches without
	 * them, and a null value throws NullPointerException.
	 */
	public ArrayList<flat> GetFRSR_list(Context ctx, String ed_summ_url, int page, String User_logged, String[] login){
		// Becomes the StatusCode: 1 when listing rows exist, 0 when none, -1 after an IOException.
		int bad=0;
		try {
			// The cookie branch reads login[0] to login[2], so a shorter array throws
			// ArrayIndexOutOfBoundsException, which the catch below does not handle.
			if (User_logged.equals("true")){
				// With a 6000 ms timeout, a slow reply ends in an IOException. By Jsoup's default,
				// a non-2xx reply also throws an IOException (HttpStatusException), so both reach
				// the catch with no status code stored.
				response = Jsoup.connect(ed_summ_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").cookie("auth_tkt",login[0]).cookie("auth_tkt",login[1]).cookie("hmmuid",login[2]).execute();
				doc = response.parse();
			} else {
				response = Jsoup.connect(ed_summ_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").execute();
				doc = response.parse();
			}
			// Code and message are stored before any parsing, so they describe the reply even when
			// the page has no listings.
			this.SetStatusCode(""+response.statusCode());
			this.SetStatusMsg(""+response.statusMessage());
			// The number of listing rows alone decides between status 1 and status 0.
			Elements tr = doc.select("tr.offer_container");
			if (tr.size()>0){
				bad=1;
				// If no counter span is found, SetObjCount is not called and Obj_Count keeps its
				// earlier value.
				Elements summ_result_temp = doc.select("span.objects_list_title_site_selected");
				// Span text without any digit becomes an empty string, and a number above
				// Integer.MAX_VALUE cannot be parsed. In either case Integer.parseInt throws
				// NumberFormatException, which is not caught here.
				for (Element summ_result_text: summ_result_temp){
					// Only the digits of the span text are read, so "1 234" or "1 234 объявления"
					// gives 1234. With several matching spans, the last one wins.
					this.SetObjCount(Integer.parseInt(summ_result_text.text().replaceAll("\\D","")));
				}
				Elements id_ = doc.select("tr.offer_container");
				for (Element id__text: id_) {
					// The id attribute is split on underscores and its second part becomes the
					// listing id, so "x_42" and "x_42_7" both give "42". An id with no underscore
					// has no index 1 and throws ArrayIndexOutOfBoundsException. The split happens
					// before the abort check.
					String[] flat_id_split=id__text.attr("id").split("\\_");
					// Once OnCancel has set abort, the loop breaks and the listings already added
					// stay in the list. Later calls still fetch and set status but add nothing.
					if	(abort!=true){
						// Values are reset for each listing. Contacts, price_add, floor,
						// roomsquare and dopsved have no selector in this layout, so they are
						// passed as empty strings, and active stays "true".
						String new_new_comments_temp="";
						String contacts_temp="";
						String metro_temp="";
						String dist_temp="";
						String street_temp="";
						String house_temp="";
						String price_temp="";
						String price_add_temp="";
						String type_temp="";
						String time_added_temp="";
						String foto_temp="";
						String floor_temp="";
						String comm_temp="";
						String roomsquare_temp="";
						String dopsved_temp="";
						String active_temp="true";
						String raion_temp="";
						String city_temp="";
						String city_temp_2="";

						// Each loop below keeps the text of the last match and leaves the empty
						// default when nothing matches.
						Elements time_added = id__text.select("span.objects_item_dt_added");
						for (Element time_added_text: time_added){
							time_added_temp=time_added_text.text();}

						Elements comments = id__text.select("td.objects_item_info_col_9>div.objects_item_info_col_w>div.objects_item_info_col_comment_text");
						for (Element comments_text: comments){
							new_new_comments_temp=comments_text.text();}

						// Read by position in the price column: the first div is the price and the
						// second goes to comm. Later divs are ignored, and with a single div comm
						// stays empty.
						Elements price_add_ = id__text.select("td.objects_item_info_col_4>div.objects_item_info_col_w>div");
						int ji=0;
						for (Element price_add__text : price_add_) {
							if (ji==1){
								comm_temp=price_add__text.text();}
							if (ji==0){
								price_temp=price_add__text.text();}
							ji++;}

						Elements type_ = id__text.select("td.objects_item_info_col_2>div.objects_item_info_col_w");
						for (Element type__text : type_) {
							type_temp=type__text.text();}

						// Only the last metro link is kept, with a trailing space, so links "A"
						// and "B" give "B ".
						Elements metro_ = id__text.select("div.objects_item_metro a");
						for (Element metro__text : metro_) {
							metro_temp=metro__text.text()+" ";}

						// Address links whose href contains obl_id are read by position: the first
						// goes to raion, and the second and third go to city_temp and city_temp_2,
						// each with a trailing space. Any further links are ignored.
						Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
						int k=0;
						for (Element city__text : city_) {
							if (k==0){
								raion_temp=city__text.text();}
							if (k==1){
								city_temp=city__text.text()+" ";}
							if (k==2){
								city_temp_2=city__text.text()+" ";}
							k++;}

						// The first street link becomes the street, with a trailing space, and the
						// second becomes the house.
						Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");
						int i=0;
						for (Element street__text : street_) {
							if (i==0){
								street_temp=street__text.text()+" ";}
							if (i==1){
								house_temp=street__text.text();}
							i++;}

						Elements dist_ = id__text.select("span.objects_item_metro_comment");
						for (Element dist__text : dist_) {
							dist_temp=dist__text.text();}
						// A metro comment shorter than two characters, including a missing one, is
						// replaced by raion, so "" with raion "R" gives "R".
						if (dist_temp.length()<2) {dist_temp=raion_temp;}

						// Takes the text of the last action link with the exact phrase "без фото"
						// removed. foto_temp is declared per listing, so a listing without such a
						// link gets "false".
						Elements foto_ = id__text.select("td.objects_item_info_col_9>div.objects_item_info_col_w>div.object_actions>a");
						for (Element foto__text: foto_) {
							foto_temp=foto__text.text();
							foto_temp=foto_temp.replace("без фото","");}

						String have_foto = "false";
						// contains is case-sensitive, so "Фото 3" gives "true" while text holding
						// only a lowercase "фото" gives "false".
						if (foto_temp.contains("Фото")) {have_foto="true";} else {have_foto="false";}

						// city_temp_2 is put in front of the street unless city_temp equals
						// street_temp. With city "C ", street "S " and a third link "D ", the
						// street becomes "D S ". With no address links both are empty and equal,
						// so the street stays "".
						if (city_temp.equals(street_temp)!=true){street_temp=city_temp_2+street_temp;};
						// All seventeen constructor arguments are Strings, in the same order in
						// every method here, so the compiler would not catch a swapped pair.
						flats_temp.add(new flat(flat_id_split[1],time_added_temp,type_temp,new_new_comments_temp,price_temp,price_add_temp,metro_temp,street_temp,house_temp,dist_temp,contacts_temp,have_foto,floor_temp,comm_temp,roomsquare_temp,dopsved_temp,active_temp));
					}else {break;}
				}
				// Status 1 is written after the loop ends, including when it broke because of
				// abort.
				this.SetStatus(bad);
			}else {
				// No listing rows: status 0, and the returned list holds only what earlier calls
				// added.
				bad=0;
				this.SetStatus(bad);
			}}
		catch (IOException e) 
		{
			// Only IOException is handled here: network failure, timeout or a rejected reply. The
			// message is replaced by the exception text, and Status_code keeps its previous value
			// because it is set only after a successful fetch.
			e.printStackTrace();
			this.SetStatusMsg(e.getLocalizedMessage());
			bad=-1;
			this.SetStatus(bad);
		}
		// The same list object is returned on every path, including after an IOException.
		return flats_temp;
	}

	
	/**
	 * Performs the same steps with the same selectors as GetFRSR_list for the tr.offer_container
	 * layout, so the two return equal listings for the same page; an edit to one method's parsing
	 * must be copied to the other to keep this so.
	 */
	public ArrayList<flat> GetFSSR_list(Context ctx, String ed_summ_url, int page, String User_logged, String[] login){
		int bad=0;
		try {
			if (User_logged.equals("true")){
				// Needs a login array of at least three entries whenever User_logged is "true".
				response = Jsoup.connect(ed_summ_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").cookie("auth_tkt",login[0]).cookie("auth_tkt",login[1]).cookie("hmmuid",login[2]).execute();
				doc = response.parse();
			} else {
				response = Jsoup.connect(ed_summ_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").execute();
				doc = response.parse();
			}
			this.SetStatusCode(""+response.statusCode());
			this.SetStatusMsg(""+response.statusMessage());
			Elements tr = doc.select("tr.offer_container");
			if (tr.size()>0){
				bad=1;
				Elements summ_result_temp = doc.select("span.objects_list_title_site_selected");
				for (Element summ_result_text: summ_result_temp){
					// Same digit-only parse; a counter span with no digits throws
					// NumberFormatException out of the method.
					this.SetObjCount(Integer.parseInt(summ_result_text.text().replaceAll("\\D","")));
				}
				Elements id_ = doc.select("tr.offer_container");
				for (Element id__text: id_) {
					// The second underscore-separated part of the id becomes the listing id; an id
					// without an underscore throws.
					String[] flat_id_split=id__text.attr("id").split("\\_");
					// Checked per listing, so a cancel keeps the rows already parsed from this
					// page.
					if	(abort!=true){
						String new_new_comments_temp="";
						String contacts_temp="";
						String metro_temp="";
						String dist_temp="";
						String street_temp="";
						String house_temp="";
						String price_temp="";
						String price_add_temp="";
						String type_temp="";
						String time_added_temp="";
						String foto_temp="";
						String floor_temp="";
						String comm_temp="";
						String roomsquare_temp="";
						String dopsved_temp="";
						String active_temp="true";
						String raion_temp="";
						String city_temp="";
						String city_temp_2="";

						Elements time_added = id__text.select("span.objects_item_dt_added");
						for (Element time_added_text: time_added){
							time_added_temp=time_added_text.text();}

						Elements comments = id__text.select("td.objects_item_info_col_9>div.objects_item_info_col_w>div.objects_item_info_col_comment_text");
						for (Element comments_text: comments){
							new_new_comments_temp=comments_text.text();}

						Elements price_add_ = id__text.select("td.objects_item_info_col_4>div.objects_item_info_col_w>div");
						int ji=0;
						for (Element price_add__text : price_add_) {
							if (ji==1){
								comm_temp=price_add__text.text();}
							if (ji==0){
								price_temp=price_add__text.text();}
							ji++;}

						Elements type_ = id__text.select("td.objects_item_info_col_2>div.objects_item_info_col_w");
						for (Element type__text : type_) {
							type_temp=type__text.text();}

						Elements metro_ = id__text.select("div.objects_item_metro a");
						for (Element metro__text : metro_) {
							metro_temp=metro__text.text()+" ";}

						Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
						int k=0;
						for (Element city__text : city_) {
							if (k==0){
								raion_temp=city__text.text();}
							if (k==1){
								city_temp=city__text.text()+" ";}
							if (k==2){
								city_temp_2=city__text.text()+" ";}
							k++;}

						Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");
						int i=0;
						for (Element street__text : street_) {
							if (i==0){
								street_temp=street__text.text()+" ";}
							if (i==1){
								house_temp=street__text.text();}
							i++;}

						Elements dist_ = id__text.select("span.objects_item_metro_comment");
						for (Element dist__text : dist_) {
							dist_temp=dist__text.text();}
						if (dist_temp.length()<2) {dist_temp=raion_temp;}

						Elements foto_ = id__text.select("td.objects_item_info_col_9>div.objects_item_info_col_w>div.object_actions>a");
						for (Element foto__text: foto_) {
							foto_temp=foto__text.text();
							foto_temp=foto_temp.replace("без фото","");}

						String have_foto = "false";
						if (foto_temp.contains("Фото")) {have_foto="true";} else {have_foto="false";}

						// Example: city "C " and street "S " with third link "D " give "D S ";
						// equal values leave the street unchanged.
						if (city_temp.equals(street_temp)!=true){street_temp=city_temp_2+street_temp;};
						// Same argument order as the other methods; contacts, price_add, floor,
						// roomsquare and dopsved are empty here.
						flats_temp.add(new flat(flat_id_split[1],time_added_temp,type_temp,new_new_comments_temp,price_temp,price_add_temp,metro_temp,street_temp,house_temp,dist_temp,contacts_temp,have_foto,floor_temp,comm_temp,roomsquare_temp,dopsved_temp,active_temp));
					}else {break;}
				}
				// Written only when listing rows exist; the else and catch branches write 0 and -1
				// themselves.
				this.SetStatus(bad);
			}else {
				bad=0;
				this.SetStatus(bad);
			}}
		catch (IOException e) 
		{
			e.printStackTrace();
			this.SetStatusMsg(e.getLocalizedMessage());
			bad=-1;
			this.SetStatus(bad);
		}
		return flats_temp;
	}

	
	/**
	 * Parses the div.offer_container layout of the URL as given. Column 3 holds price and comm,
	 * column 2 the type, column 4 property rows, column 5 extra details, and column 6 contacts and
	 * comment. Unlike the table layout, it fills contacts, floor, dopsved and price_add and
	 * decides active per listing.
	 */
	public ArrayList<flat> GetHRSR_list(Context ctx, String ed_summ_url, int page, String User_logged, String[] login){
		// kept across listings: an item without an images block reuses the previous value
		String foto__text_temp="true";
		// Written at the end of the method; the else and catch branches also write the same 0 or
		// -1 before that.
		int bad=0;
		try {
			if (User_logged.equals("true")){
				response = Jsoup.connect(ed_summ_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").cookie("auth_tkt",login[0]).cookie("auth_tkt",login[1]).cookie("hmmuid",login[2]).execute();
				doc = response.parse();
			} else {
				response = Jsoup.connect(ed_summ_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").execute();
				doc = response.parse();
			}
			this.SetStatusCode(""+response.statusCode());
			this.SetStatusMsg(""+response.statusMessage());
			Elements tr = doc.select("div.offer_container");
			if (tr.size()>0){
				bad=1;
				Elements summ_result_temp = doc.select("span.objects_list_title_site_selected");
				for (Element summ_result_text: summ_result_temp){
					this.SetObjCount(Integer.parseInt(summ_result_text.text().replaceAll("\\D","")));
				}
				Elements id_ = doc.select("div.offer_container");
				for (Element id__text: id_) {
					// The listing id is the second underscore-separated part of the container id,
					// as in the table layout.
					String[] flat_id_split=id__text.attr("id").split("\\_");
					// Once abort is set, the loop stops before the next listing.
					if	(abort!=true){
						String dist__text_temp="";
						String floor__text_temp="";
						String comm__text_temp="";
						String roomsquare__text_temp="";
						String dopsved__text_temp="";
						String city__text_temp="";
						String raion__text_temp="";
						String metro__text_temp="";
						String street__text_temp="";
						String house__text_temp="";
						String contacts__text_temp="";
						String comment__text_temp="";
						String time__text_temp="";
						String type__text_temp="";
						String price__text_temp="";
						String price_add__text_temp="";
						// Starts empty and becomes "true" or "false" in the contacts check below.
						String flat_active="";

						// In this layout the price sits in column 3: the first div is the price
						// and the second is comm.
						Elements price_add_ = id__text.select("div.objects_item_info_col_3>div.objects_item_info_col_w>div");
						int ji=0;
						for (Element price_add__text : price_add_) {
							if (ji==1){
								comm__text_temp=price_add__text.text();}
							if (ji==0){
								price__text_temp=price_add__text.text();}
							ji++;}

						Elements metro_ = id__text.select("div.objects_item_metro a");
						for (Element metro__text : metro_) {
							metro__text_temp=metro__text.text()+" ";}

						// Only the first two obl_id links are used here: raion, then the city with
						// a trailing space.
						Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
						int k=0;
						for (Element city__text : city_) {
							if (k==0){
								raion__text_temp=city__text.text();}
							if (k==1){
								city__text_temp=city__text.text()+" ";}
							k++;}

						Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");
						int i=0;
						for (Element street__text : street_) {
							if (i==0){
								street__text_temp=street__text.text()+" ";}
							if (i==1){
								house__text_temp=street__text.text();}
							i++;}

						// Contacts must be read before the comment, because the comment step
						// removes this text from the same column.
						Elements contacts_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w>div");
						for (Element contacts__text : contacts_) {
							contacts__text_temp=contacts__text.text();}
						// If the text is exactly this notice, the listing is marked inactive and
						// the notice stays as contacts. Otherwise only the part after the first
						// colon is kept, so "x: 123" gives " 123" and "a:b:c" gives "b". Text with
						// no colon, including an empty column, has no index 1 and throws
						// ArrayIndexOutOfBoundsException.
						if (contacts__text_temp.equals("Объявление снято с публикации")) {flat_active="false"; }
						else {flat_active="true"; contacts__text_temp=contacts__text_temp.split(":")[1]; }

						// The comment is the whole column text with the contacts text and the
						// "Телефоны:" label cut out. "Телефоны: 123 Big flat" with contacts " 123"
						// gives " Big flat".
						Elements comment_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w");
						for (Element comment__text : comment_) {
							comment__text_temp=comment__text.text();
							comment__text_temp=comment__text_temp.replace(contacts__text_temp,"");
							comment__text_temp=comment__text_temp.replace("Телефоны:","");}

						// type_strong keeps this bold text for the price_add step, after type may
						// have been extended by plot rows.
						Elements type_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w>strong");
						for (Element type__text : type_) {
							type__text_temp=type__text.text();}
						String type_strong__text_temp=type__text_temp;

						// A property row containing a capitalised "Участок" is appended as "/row"
						// unless the type already holds a lowercase "участок". The test is
						// case-sensitive, so type "T" with rows "Участок 6" and "Участок 8" gives
						// "T/Участок 6/Участок 8".
						Elements type_dop = id__text.select("div.objects_item_info_col_4>div.objects_item_info_col_w tr");
						for (Element type_dop__text : type_dop) {
							String type_dop__text_temp=type_dop__text.text();
							if (type_dop__text_temp.contains("Участок") && type__text_temp.contains("участок")!=true){
								type__text_temp=type__text_temp+ "/" +type_dop__text_temp;}}

						Elements type_col_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w");
						for (Element type_col__text : type_col_) {
							price_add__text_temp=type_col__text.text();
							// price_add is the column text with the type text removed. For
							// example, column "A B" with type "A" gives " B". The type is taken
							// as the column shows it, before a plot row is added to it.
							price_add__text_temp=price_add__text_temp.replace(type_strong__text_temp,"");}

						Elements time_ = id__text.select("span.objects_item_dt_added");
						for (Element time__text : time_) {
							time__text_temp=time__text.text();}

						Elements dist_ = id__text.select("span.objects_item_metro_comment");
						for (Element dist__text : dist_) {
							dist__text_temp=dist__text.text();}
						// Missing or one-character metro comments fall back to raion.
						if (dist__text_temp.length()<2) {dist__text_temp=raion__text_temp;}

						// Only the last bold cell of the props table is kept as the floor value.
						Elements floor_ = id__text.select("table.objects_item_props>tbody>tr.objects_item_props_tr_bold>td");
						for (Element floor__text : floor_) {
							floor__text_temp=floor__text.text();}

						// Extra details are the last matching column 5 text, or empty if there is
						// none.
						Elements dopsved_ = id__text.select("div.objects_item_info_col_5>div.objects_item_info_col_w");
						for (Element dopsved__text : dopsved_) {
							dopsved__text_temp=dopsved__text.text();}

						// Takes the text of the last images block with "без фото" removed, so "без
						// фото" gives "" and "false". Because the initial value is "true", the
						// first listing on a page without this block counts as having photos.
						Elements foto_ = id__text.select("div.objects_item_images");
						for (Element foto__text: foto_) {
							foto__text_temp=foto__text.text();
							foto__text_temp=foto__text_temp.replace("без фото","");
						}
						String have_foto = "false";
						if (foto__text_temp.length()>0) {have_foto="true";} else {have_foto="false";}

						// Here the city itself goes in front of the street: city "C " and street
						// "S " give "C S ". Equal values, including both empty, leave the street
						// unchanged.
						if (city__text_temp.equals(street__text_temp)!=true){street__text_temp=city__text_temp+street__text_temp;};
						// Passes the computed flat_active instead of a fixed "true".
						flats_temp.add(new flat(flat_id_split[1],time__text_temp,type__text_temp,comment__text_temp,price__text_temp,price_add__text_temp,metro__text_temp,street__text_temp,house__text_temp,dist__text_temp,contacts__text_temp,have_foto,floor__text_temp,comm__text_temp,roomsquare__text_temp,dopsved__text_temp,flat_active));
					}else {break;}
				}
			}else {
				// No div listings: status 0, written here and again after the try.
				bad=0;
				this.SetStatus(bad);
			}}
		catch (IOException e) 
		{
			// As in the other methods, only IOException is handled, and Status_code keeps the
			// value from an earlier successful fetch.
			e.printStackTrace();
			this.SetStatusMsg(e.getLocalizedMessage());
			bad=-1;
			this.SetStatus(bad);
		}
		// Runs after the try on both the normal and the IOException path, so the final status
		// equals bad in both.
		this.SetStatus(bad);
		return flats_temp;
	}

	/**
	 * Uses the same selectors and steps as GetHRSR_list for the div layout. The status is written
	 * only once, after the try, and not also in the else and catch branches.
	 */
	public ArrayList<flat> GetHSSR_list(Context ctx, String ed_summ_url, int page, String User_logged, String[] login){
		// kept across listings: an item without an images block reuses the previous value
		String foto__text_temp="true";
		int bad=0;
		try {
			if (User_logged.equals("true")){
				response = Jsoup.connect(ed_summ_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").cookie("auth_tkt",login[0]).cookie("auth_tkt",login[1]).cookie("hmmuid",login[2]).execute();
				doc = response.parse();
			} else {
				response = Jsoup.connect(ed_summ_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").execute();
				doc = response.parse();
			}
			this.SetStatusCode(""+response.statusCode());
			this.SetStatusMsg(""+response.statusMessage());
			Elements tr = doc.select("div.offer_container");
			if (tr.size()>0){
				bad=1;
				Elements summ_result_temp = doc.select("span.objects_list_title_site_selected");
				for (Element summ_result_text: summ_result_temp){
					this.SetObjCount(Integer.parseInt(summ_result_text.text().replaceAll("\\D","")));
				}
				Elements id_ = doc.select("div.offer_container");
				for (Element id__text: id_) {
					// An id without an underscore throws here, before any field is read.
					String[] flat_id_split=id__text.attr("id").split("\\_");
					if	(abort!=true){
						String dist__text_temp="";
						String floor__text_temp="";
						String comm__text_temp="";
						String roomsquare__text_temp="";
						String dopsved__text_temp="";
						String city__text_temp="";
						String raion__text_temp="";
						String metro__text_temp="";
						String street__text_temp="";
						String house__text_temp="";
						String contacts__text_temp="";
						String comment__text_temp="";
						String time__text_temp="";
						String type__text_temp="";
						String price__text_temp="";
						String price_add__text_temp="";
						String flat_active="";

						Elements price_add_ = id__text.select("div.objects_item_info_col_3>div.objects_item_info_col_w>div");
						int ji=0;
						for (Element price_add__text : price_add_) {
							if (ji==1){
								comm__text_temp=price_add__text.text();}
							if (ji==0){
								price__text_temp=price_add__text.text();}
							ji++;}

						Elements metro_ = id__text.select("div.objects_item_metro a");
						for (Element metro__text : metro_) {
							metro__text_temp=metro__text.text()+" ";}

						Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
						int k=0;
						for (Element city__text : city_) {
							if (k==0){
								raion__text_temp=city__text.text();}
							if (k==1){
								city__text_temp=city__text.text()+" ";}
							k++;}

						Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");
						int i=0;
						for (Element street__text : street_) {
							if (i==0){
								street__text_temp=street__text.text()+" ";}
							if (i==1){
								house__text_temp=street__text.text();}
							i++;}

						Elements contacts_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w>div");
						for (Element contacts__text : contacts_) {
							contacts__text_temp=contacts__text.text();}
						// Text without a colon makes index 1 fail with an exception that the catch
						// below does not handle.
						if (contacts__text_temp.equals("Объявление снято с публикации")) {flat_active="false"; }
						else {flat_active="true"; contacts__text_temp=contacts__text_temp.split(":")[1]; }

						Elements comment_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w");
						for (Element comment__text : comment_) {
							comment__text_temp=comment__text.text();
							comment__text_temp=comment__text_temp.replace(contacts__text_temp,"");
							comment__text_temp=comment__text_temp.replace("Телефоны:","");}

						Elements type_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w>strong");
						for (Element type__text : type_) {
							type__text_temp=type__text.text();}
						String type_strong__text_temp=type__text_temp;

						Elements type_dop = id__text.select("div.objects_item_info_col_4>div.objects_item_info_col_w tr");
						for (Element type_dop__text : type_dop) {
							String type_dop__text_temp=type_dop__text.text();
							// A second matching plot row is appended too, because the appended
							// text has a capital letter and the lowercase test stays false.
							if (type_dop__text_temp.contains("Участок") && type__text_temp.contains("участок")!=true){
								type__text_temp=type__text_temp+ "/" +type_dop__text_temp;}}

						Elements type_col_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w");
						for (Element type_col__text : type_col_) {
							price_add__text_temp=type_col__text.text();
							// The type is taken as the column shows it, before a plot row is added.
							price_add__text_temp=price_add__text_temp.replace(type_strong__text_temp,"");}

						Elements time_ = id__text.select("span.objects_item_dt_added");
						for (Element time__text : time_) {
							time__text_temp=time__text.text();}

						Elements dist_ = id__text.select("span.objects_item_metro_comment");
						for (Element dist__text : dist_) {
							dist__text_temp=dist__text.text();}
						if (dist__text_temp.length()<2) {dist__text_temp=raion__text_temp;}

						Elements floor_ = id__text.select("table.objects_item_props>tbody>tr.objects_item_props_tr_bold>td");
						for (Element floor__text : floor_) {
							floor__text_temp=floor__text.text();}

						Elements dopsved_ = id__text.select("div.objects_item_info_col_5>div.objects_item_info_col_w");
						for (Element dopsved__text : dopsved_) {
							dopsved__text_temp=dopsved__text.text();}

						Elements foto_ = id__text.select("div.objects_item_images");
						for (Element foto__text: foto_) {
							foto__text_temp=foto__text.text();
							foto__text_temp=foto__text_temp.replace("без фото","");
						}
						String have_foto = "false";
						if (foto__text_temp.length()>0) {have_foto="true";} else {have_foto="false";}

						// The city is put in front unless it equals the street text, as in
						// GetHRSR_list.
						if (city__text_temp.equals(street__text_temp)!=true){street__text_temp=city__text_temp+street__text_temp;};
						flats_temp.add(new flat(flat_id_split[1],time__text_temp,type__text_temp,comment__text_temp,price__text_temp,price_add__text_temp,metro__text_temp,street__text_temp,house__text_temp,dist__text_temp,contacts__text_temp,have_foto,floor__text_temp,comm__text_temp,roomsquare__text_temp,dopsved__text_temp,flat_active));
					}else {break;}
				}
			}else {
				// No listing containers: bad stays 0 and is stored after the try.
				bad=0;
			}}
		catch (IOException e) 
		{
			e.printStackTrace();
			this.SetStatusMsg(e.getLocalizedMessage());
			bad=-1;
		}
		// Single place where this method stores 1, 0 or -1.
		this.SetStatus(bad);
		return flats_temp;
	}
	
	
	/**
	 * Fetches result page number page by adding "&p=" to ed_summ_url, then parses the div layout.
	 * Contacts stay empty, active stays "true", and when no metro is shown dist is built from
	 * region and city.
	 */
	public ArrayList<flat> GetORSR_list(Context ctx, String ed_summ_url, int page, String User_logged, String[] login){
		int bad=0;
		// kept across listings
		String new_new_comments_temp="0";
		// Not reset per listing: the first listing without an images block gets "false", and later
		// ones repeat the previous listing's result.
		String foto_temp="";
		String roomsquare_temp="";
		// Never changed in this method, so every listing is passed as active.
		String active_temp="true";
		// The "&" only continues a query string that is already there: "s?q=1" with page 2 gives
		// "s?q=1&p=2".
		String page_url=ed_summ_url+"&p="+page;
		try { 
			
			if (User_logged.equals("true")){
				response = Jsoup.connect(page_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").cookie("auth_tkt",login[0]).cookie("auth_tkt",login[1]).cookie("hmmuid",login[2]).execute();
				doc = response.parse();
			} else {
				response = Jsoup.connect(page_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").execute();
				doc = response.parse();
			}
			this.SetStatusCode(""+response.statusCode());
			this.SetStatusMsg(""+response.statusMessage());
			Elements tr = doc.select("div.offer_container");
			if (tr.size()>0){
				bad=1;
				Elements summ_result_temp = doc.select("span.objects_list_title_site_selected");
				for (Element summ_result_text: summ_result_temp){
					this.SetObjCount(Integer.parseInt(summ_result_text.text().replaceAll("\\D","")));
				}
				Elements id_ = doc.select("div.offer_container");
				for (Element id__text: id_) {
					String[] flat_id_split=id__text.attr("id").split("\\_");
					if	(abort!=true){
						String price_temp="";
						String price_add_temp="";
						String metro_temp="";
						String street_temp="";
						String city_temp="";
						String raion_temp="";
						String house_temp="";
						// This layout has no contacts selector here, so the value stays empty.
						String contacts_temp="";
						String time_added_temp="";
						String type_temp="";
						String dist_temp="";
						String floor_temp="";
						String comm_temp="";
						String dopsved_temp="";
						String new_comments_temp="";

						Elements price_add_ = id__text.select("div.objects_item_info_col_3>div.objects_item_info_col_w>div");
						int ji=0;
						for (Element price_add__text : price_add_) {
							if (ji==1){
								comm_temp=price_add__text.text();}
							if (ji==0){
								price_temp=price_add__text.text();}
							ji++;}

						Elements metro_ = id__text.select("div.objects_item_metro a");
						for (Element metro__text : metro_) {
							metro_temp=metro__text.text()+" ";}

						Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
						int k=0;
						for (Element city__text : city_) {

							if (k==0){
								raion_temp=city__text.text();}
							if (k==1){
								city_temp=city__text.text()+" ";}
							k++;}

						Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");
						int i=0;
						for (Element street__text : street_) {
							if (i==0){
								street_temp=street__text.text()+" ";}
							if (i==1){
								house_temp=street__text.text();}
							i++;}

						// Since contacts_temp is empty, only the "Телефоны:" label is cut out. A
						// listing without this column passes on the previous listing's comment, or
						// "0" for the first listing.
						Elements comment_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w");
						for (Element comment__text : comment_) {
							new_comments_temp=comment__text.text();
							new_comments_temp=new_comments_temp.replace(contacts_temp,"");
							new_new_comments_temp=new_comments_temp.replace("Телефоны:","");}

						Elements type_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w>strong");
						for (Element type__text : type_) {
							type_temp=type__text.text();}

						Elements type_col_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w");
						for (Element type_col__text : type_col_) {
							price_add_temp=type_col__text.text();
							// The bold type is removed from the column text with no plot-row step,
							// so price_add is the rest of column 2.
							price_add_temp=price_add_temp.replace(type_temp,"");}

						Elements time_ = id__text.select("span.objects_item_dt_added");
						for (Element time__text : time_) {
							time_added_temp=time__text.text();}

						Elements dist_ = id__text.select("span.objects_item_metro_comment");
						for (Element dist__text : dist_) {
							dist_temp=dist__text.text();}
						// This fallback is overwritten by the next step whenever metro_temp is
						// shorter than three characters.
						if (dist_temp.length()<2) {dist_temp=raion_temp;}

						Elements floor_ = id__text.select("table.objects_item_props>tbody>tr.objects_item_props_tr_bold>td");
						for (Element floor__text : floor_) {
							floor_temp=floor__text.text();}

						Elements dopsved_ = id__text.select("div.objects_item_info_col_5>div.objects_item_info_col_w");
						for (Element dopsved__text : dopsved_) {
							dopsved_temp=dopsved__text.text();}

						Elements foto_ = id__text.select("div.objects_item_images");
						for (Element foto__text: foto_) {
							foto_temp=foto__text.text();
							foto_temp=foto_temp.replace("без фото","");
						}
						String have_foto = "false";
						if (foto_temp.length()>0) {have_foto="true";} else {have_foto="false";}

						// metro_temp ends with a space, so a length below 3 means no metro link or
						// a one-character name. Then dist becomes raion, a space and city_temp, so
						// "R" and "C " give "R C ".
						if (metro_temp.length()<3){dist_temp=raion_temp+" "+city_temp;}

						// The street is passed without the city prefix that the other layouts add.
						flats_temp.add(new flat(flat_id_split[1],time_added_temp,type_temp,new_new_comments_temp,price_temp,price_add_temp,metro_temp,street_temp,house_temp,dist_temp,contacts_temp,have_foto,floor_temp,comm_temp,roomsquare_temp,dopsved_temp,active_temp));
					}else {break;}
				}
			}else {
				// No listing containers: status 0, stored after the try.
				bad=0;
			}}
		catch (IOException e) 
		{
			e.printStackTrace();
			this.SetStatusMsg(e.getLocalizedMessage());
			bad=-1;
		}
		// Stores 1, 0 or -1; a runtime exception thrown during parsing skips this line and leaves
		// the previous status.
		this.SetStatus(bad);
		return flats_temp;}
	
	/**
	 * Builds the same page URL and parses with the same steps as GetORSR_list, one for one.
	 */
	public ArrayList<flat> GetOSSR_list(Context ctx, String ed_summ_url, int page, String User_logged, String[] login){
		int bad=0;
		// kept across listings
		String new_new_comments_temp="0";
		String foto_temp="";
		String roomsquare_temp="";
		String active_temp="true";
		// For page 3, "s?q=1" becomes "s?q=1&p=3".
		String page_url=ed_summ_url+"&p="+page;
		try { 
			if (User_logged.equals("true")){
				response = Jsoup.connect(page_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").cookie("auth_tkt",login[0]).cookie("auth_tkt",login[1]).cookie("hmmuid",login[2]).execute();
				doc = response.parse();
			} else {
				response = Jsoup.connect(page_url).timeout(6000).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36").execute();
				doc = response.parse();
			}
			this.SetStatusCode(""+response.statusCode());
			this.SetStatusMsg(""+response.statusMessage());
			Elements tr = doc.select("div.offer_container");
			if (tr.size()>0){
				bad=1;
				Elements summ_result_temp = doc.select("span.objects_list_title_site_selected");
				for (Element summ_result_text: summ_result_temp){
					this.SetObjCount(Integer.parseInt(summ_result_text.text().replaceAll("\\D","")));
				}
				Elements id_ = doc.select("div.offer_container");
				for (Element id__text: id_) {
					// The listing id is taken before the abort check, so a malformed id throws
					// even after a cancel.
					String[] flat_id_split=id__text.attr("id").split("\\_");
					if	(abort!=true){
						String price_temp="";
						String price_add_temp="";
						String metro_temp="";
						String street_temp="";
						String city_temp="";
						String raion_temp="";
						String house_temp="";
						String contacts_temp="";
						String time_added_temp="";
						String type_temp="";
						String dist_temp="";
						String floor_temp="";
						String comm_temp="";
						String dopsved_temp="";
						String new_comments_temp="";

						Elements price_add_ = id__text.select("div.objects_item_info_col_3>div.objects_item_info_col_w>div");
						int ji=0;
						for (Element price_add__text : price_add_) {
							if (ji==1){
								comm_temp=price_add__text.text();}
							if (ji==0){
								price_temp=price_add__text.text();}
							ji++;}

						Elements metro_ = id__text.select("div.objects_item_metro a");
						for (Element metro__text : metro_) {
							metro_temp=metro__text.text()+" ";}

						Elements city_ = id__text.select("div.objects_item_addr>a[href*=obl_id]");
						int k=0;
						for (Element city__text : city_) {

							if (k==0){
								raion_temp=city__text.text();}
							if (k==1){
								city_temp=city__text.text()+" ";}
							k++;}

						Elements street_ = id__text.select("div.objects_item_addr>a[href*=street]");
						int i=0;
						for (Element street__text : street_) {
							if (i==0){
								street_temp=street__text.text()+" ";}
							if (i==1){
								house_temp=street__text.text();}
							i++;}

						Elements comment_ = id__text.select("div.objects_item_info_col_6>div.objects_item_info_col_w");
						for (Element comment__text : comment_) {
							new_comments_temp=comment__text.text();
							new_comments_temp=new_comments_temp.replace(contacts_temp,"");
							// Keeps the previous listing's comment, or the initial "0", when the
							// column is missing.
							new_new_comments_temp=new_comments_temp.replace("Телефоны:","");}

						Elements type_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w>strong");
						for (Element type__text : type_) {
							type_temp=type__text.text();}

						Elements type_col_ = id__text.select("div.objects_item_info_col_2>div.objects_item_info_col_w");
						for (Element type_col__text : type_col_) {
							price_add_temp=type_col__text.text();
							price_add_temp=price_add_temp.replace(type_temp,"");}

						Elements time_ = id__text.select("span.objects_item_dt_added");
						for (Element time__text : time_) {
							time_added_temp=time__text.text();}

						Elements dist_ = id__text.select("span.objects_item_metro_comment");
						for (Element dist__text : dist_) {
							dist_temp=dist__text.text();}
						if (dist_temp.length()<2) {dist_temp=raion_temp;}

						Elements floor_ = id__text.select("table.objects_item_props>tbody>tr.objects_item_props_tr_bold>td");
						for (Element floor__text : floor_) {
							floor_temp=floor__text.text();}

						Elements dopsved_ = id__text.select("div.objects_item_info_col_5>div.objects_item_info_col_w");
						for (Element dopsved__text : dopsved_) {
							dopsved_temp=dopsved__text.text();}

						Elements foto_ = id__text.select("div.objects_item_images");
						for (Element foto__text: foto_) {
							foto_temp=foto__text.text();
							foto_temp=foto_temp.replace("без фото","");
						}
						String have_foto = "false";
						if (foto_temp.length()>0) {have_foto="true";} else {have_foto="false";}

						// Replaces the metro-comment fallback when no usable metro name is
						// present.
						if (metro_temp.length()<3){dist_temp=raion_temp+" "+city_temp;}

						flats_temp.add(new flat(flat_id_split[1],time_added_temp,type_temp,new_new_comments_temp,price_temp,price_add_temp,metro_temp,street_temp,house_temp,dist_temp,contacts_temp,have_foto,floor_temp,comm_temp,roomsquare_temp,dopsved_temp,active_temp));
					}else {break;}
				}
			}else {
				bad=0;
			}}
		catch (IOException e) 
		{
			e.printStackTrace();
			this.SetStatusMsg(e.getLocalizedMessage());
			bad=-1;
		}
		// Single write of the outcome after the try, as in GetORSR_list.
		this.SetStatus(bad);
		return flats_temp;}
	
	
	
	
	/**
	 * Returns the value just stored, so a caller can set and read it in one expression.
	 */
	public int SetObjCount(int count){
		this.Obj_Count=count;
		return this.Obj_Count;
	}
	public int GetObjCount(){
		return Obj_Count;
	}
	/**
	 * Holds the parse outcome (1, 0 or -1), not the HTTP code, which SetStatusCode stores as text.
	 */
	public int SetStatus(int status){
		this.StatusCode=status;
		return this.StatusCode;
	}
	public int GetStatus(){
		return StatusCode;
	}
	/**
	 * Receives the numeric HTTP code as a string, for example "200".
	 */
	public void SetStatusCode(String code){
		this.Status_code=code;
	}
	public String GetStatusCode(){
		return Status_code;
	}
	/**
	 * Receives the HTTP status message after a successful fetch, or the exception text after an
	 * IOException.
	 */
	public void SetStatusMsg(String msg){
		this.Status_msg=msg;
	}
	public String GetStatusMsg(){
		return Status_msg;
	}


	/**
	 * Only sets the flag. A request already running is not interrupted, and the flag takes effect
	 * at the next listing of a page that has already been fetched.
	 */
	public void OnCancel(){
		abort=true;
	}

}

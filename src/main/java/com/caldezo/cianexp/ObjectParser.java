/*
 * Downloads one property listing page with Jsoup and copies text from fixed CSS selections into
 * this object's package-visible string fields. Six methods, one for each kind of listing, follow
 * the same path: fetch the URL, with three cookies when the login flag is "true", then run a fixed
 * series of selections in which the last match usually overwrites the field. They differ mainly in
 * how the property table cells map to fields and how the payment or agent fee text is read. All of
 * them share one set of fields, so values from an earlier call remain unless the new page
 * overwrites them, and the photo list keeps growing. A failed download sets bad_inet to -1 and
 * changes nothing else.
 */
package com.caldezo.cianexp;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The methods return nothing, so their results are available only through these fields, which one
 * call fills and the next call may partly overwrite.
 */
public class ObjectParser{
	/**
	 * Holds the last page fetched. It is replaced on each successful download and left as it was
	 * when the download throws.
	 */
	Document doc1=null;
	/**
	 * Every field starts as "" and changes only when a selector matches, so an element missing
	 * from the page leaves "" or the value from a previous call. flat_active starts as "true", and
	 * flat_dopsved is set only by GetFlatRentObject.
	 */
	String flat_price="",
			flat_price_add="",
			flat_metro="",
			flat_street="",
			flat_house="",
			flat_type="",
			flat_floor="",
			flat_dist="",
			flat_comm="",
			flat_roomsquare="",
			flat_dopsved="",
			flat_time="",
			flat_comments="",
			flat_contacts="",
			flat_have_foto="",
			flat_id="",
			flat_summ_square="",
			flat_room_square="",
			flat_live_square="",
			flat_kit_square="",
			flat_user_comment="",
			flat_house_type="",
			flat_sell_type="",
			flat_sanuzel="",
			flat_balcon="",
			flat_lift="",
			flat_window="",
			user_comment_error="ok",
			flat_active="true";
	/**
	 * Holds the pieces split from a script's "center:" line, as strings. It stays {"0","0"} when
	 * no script contains "center:", and it has more than two entries if that line has more commas.
	 */
	String[] GPS={"0","0"};
	/**
	 * Photo link hrefs. Every method appends to this list and none clears it, so a second call on
	 * the same instance adds its links after the first call's links.
	 */
	ArrayList<String> urllist = new ArrayList<String>();
	/**
	 * Starts at 1 and becomes -1 only when a page download throws IOException. No method here sets
	 * it back to 1.
	 */
	int bad_inet=1;
	/**
	 * Holds the value attribute of the last element named csrf_token on the page, and stays "" if
	 * there is none.
	 */
	String token="";
	
	/**
	 * Parses a flat rental page. The table cells fill floor and area fields in order, the phone
	 * text sets flat_active, and the payment block is split into a prepayment and deposit part and
	 * a commission part. ctx is not read. User_logged must be non-null, and when it equals "true",
	 * login must hold at least three entries.
	 */
	public void GetFlatRentObject(Context ctx, String SummUrl, String User_logged, String[] login) 
	{
		try {	
				// Only the exact string "true" sends cookies, and any other value, even "True",
				// fetches without them. A null User_logged throws NullPointerException, which
				// escapes the method because the catch handles only IOException.
				if(User_logged.equals("true"))
				{
					// Jsoup waits at most 6000 ms. A timeout, a connection failure or an HTTP
					// error status raises IOException, and control goes to the catch before any
					// field is written.
					doc1 = Jsoup.connect(SummUrl).timeout(6000)
							.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
					.cookie("auth_tkt",login[0]).cookie("auth_tkt", login[1]).cookie("hmmuid", login[2]).get();
				}
				else
				{
					doc1 = Jsoup.connect(SummUrl).timeout(6000)
							.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
					.get();
				}					
					String tr_temp=null;
	        		// Selects links that are direct children of the image wrapper. attr returns
	        		// the href as written, so a relative link stays relative.
	        		Elements tr=doc1.select("div.object_descr_images_w>a");//photo
	        		
	        			for (Element link : tr) {
	        				String flat_id_foto=link.attr("href");
	        				urllist.add(flat_id_foto);
	        			}
	        		// This is decided from the whole list, so links left over from an earlier call
	        		// also make it "true".
	        		if(urllist.size()>0){flat_have_foto="true";}else	{flat_have_foto="false";}
	        		Elements tr2=doc1.select("strong.object_descr_phone_orig");//contacts
	        		for (Element link : tr2) {
	        			String flat_contacts_new_temp=link.text();
	        			// Each phone element is checked in turn, so the last one decides
	        			// flat_active. The notice "объявление снято с публикации" ("listing
	        			// removed from publication") sets it to "false" and never reaches
	        			// flat_contacts, which keeps its earlier value.
	        			if(flat_contacts_new_temp.equals("объявление снято с публикации")) {flat_active="false";}else {flat_contacts=flat_contacts_new_temp;flat_active="true";}
	        		}
	        		// The mapping is by position: the k-th cell feeds a field whatever its label
	        		// says.
	        		Elements tr3=doc1.select("table.object_descr_props>tbody>tr>td");//все квадратуры и этаж
	        		int k=0;
		        	for (Element link : tr3) {
		        		String tr3_temp = link.text();
		        		// With the five cells "3/9", "54", "18", "30", "9", this gives floor
		        		// "3/9", total "54", room "18", living "30" and kitchen "9". A sixth cell
		        		// is counted but not stored, and with fewer cells the later fields keep
		        		// their earlier values.
		        		if(k==0) {flat_floor=tr3_temp;}
		        		if(k==1) {flat_summ_square=tr3_temp;}
		        		if(k==2) {flat_room_square=tr3_temp;}
		        		if(k==3) {flat_live_square=tr3_temp;}
		        		if(k==4) {flat_kit_square=tr3_temp;}
		        		k++;
		        	}		        				
		        	// Selects dt elements at any depth inside the user comment block; the text of
		        	// the last one is kept.
		        	Elements tr4=doc1.select("div.object_user_data_comment dt");//user comment
		        	for (Element link : tr4) {
		        		String tr4_temp = link.text();
		        		flat_user_comment=tr4_temp;
		        	}		        	
		        	// Inline scripts are read as raw data. Each script containing "center:"
		        	// overwrites GPS, so the last such script wins.
		        	Elements tr5=doc1.select("script[type=text/javascript]");//GPS
		        	for (Element link : tr5) {
		        		String tr5_temp = link.data();
		        		if(tr5_temp.contains("center:"))
		        		{
		        			// The coordinates are taken from the seventh line (index 6), counting
		        			// \n or \r\n breaks. A matching script with fewer lines throws
		        			// ArrayIndexOutOfBoundsException, which is not an IOException and so
		        			// leaves the method.
		        			String GPS_temp = tr5_temp.split("\\r?\\n")[6];
		        			// For example, the line "    center: ['55.75', '37.61']," loses its
		        			// label, spaces, quotes and brackets and becomes "55.75,37.61,".
		        			// split(",") then drops the trailing empty piece and gives
		        			// {"55.75","37.61"}.
		        			GPS_temp=GPS_temp.replace("center:", "");
		        			GPS_temp=GPS_temp.replace(" ", "");
		        			GPS_temp=GPS_temp.replace("'", "");
		        			GPS_temp=GPS_temp.replace("[", "");
		        			GPS_temp=GPS_temp.replace("]", "");
		        			GPS = GPS_temp.split(",");
		        		}
		        	}		    		
	    		Elements tr6=doc1.select("div.object_descr_price");//price
        		// Stores the price text as the page shows it, unparsed; the last match wins.
        		for (Element link : tr6) {tr_temp=link.text();flat_price=tr_temp;}
        		Elements tr7=doc1.select("div.object_descr_title");//title
	        	for (Element link : tr7) {tr_temp=link.text();flat_type=tr_temp;}
	        	Elements tr8=doc1.select("div.object_descr_metro");//metro
	        	for (Element link : tr8) {tr_temp=link.text();flat_metro=tr_temp;}
		        Elements tr9=doc1.select("h1.object_descr_addr");//street
		        for (Element link : tr9) {tr_temp=link.text();flat_street=tr_temp;}
	            Elements tr10=doc1.select("div.object_descr_text");//comment and flat_contacts
	        	for (Element link : tr10) 
	        	{	       
	        		// Everything from the first "Телефоны:" ("Phones:") onward is cut off. For
	        		// "Nice view. Телефоны: ..." flat_comments becomes "Nice view. ", and text
	        		// that starts with that label becomes "".
	        		tr_temp=link.text();flat_comments=tr_temp;
		        	if(flat_comments.contains("Телефоны:")){flat_comments=flat_comments.split("Телефоны:")[0];}		        	
		        }	        
	        	Elements tr11=doc1.select("td.object_descr_td_l>div");//prepl
	        	for (Element link : tr11) 
	        	{
	        		tr_temp=link.text();
	        		// All three words must appear: "предоплат" ("prepayment", with any ending),
	        		// "депозит" ("deposit") and "комиссия" ("commission"). A block with only some
	        		// of them is skipped, and flat_comm and flat_price_add keep their earlier
	        		// values.
	        		if(tr_temp.contains("предоплат") && tr_temp.contains("депозит") && tr_temp.contains("комиссия")){
	        			String[] tr11array=tr_temp.split(",");
	        			// Each comma piece that mentions the commission overwrites flat_comm, so
	        			// the last such piece is kept, leading space included.
	        			for(int i=0;i<tr11array.length;i++){
	        				if(tr11array[i].contains("комиссия")){flat_comm=tr11array[i];}
	        			}
	        			// The commission piece keeps the space after its comma, so it is removed with
	        			// the "," that precedes it. For "предоплата 1 мес, депозит 30000, комиссия 50%"
	        			// this gives "предоплата 1 мес, депозит 30000". If the commission piece comes
	        			// first, there is no preceding ",", so nothing is removed.
	        			flat_price_add=tr_temp.replace(","+flat_comm,"");
	        		}
	        	}
	        	// Stores the added-time text as shown, without parsing it.
	        	Elements tr12=doc1.select("span.object_descr_dt_added");//время
	        	for (Element link : tr12) {tr_temp=link.text();flat_time=tr_temp;}
	        	// Stores the text of the extra details block; no other method here reads this
	        	// block.
	        	Elements tr14=doc1.select("div.object_descr_details");//dopsved
	        	for (Element link : tr14) {tr_temp=link.text();flat_dopsved=tr_temp;}
	        	// The attribute selector matches any element with that name, not only form inputs,
	        	// and the last value wins.
	        	Elements crsf_=doc1.select("[name=csrf_token]");//token
	            for (Element crsf_text : crsf_) {token=crsf_text.attr("value");}
		 } 
		catch (IOException e) 
		{
			// The fetch is the only call in the try that throws IOException, so when this runs, no
			// field except bad_inet has been touched.
			bad_inet=-1;
			e.printStackTrace();
		}
	}
	/**
	 * Parses a flat sale page. Eleven table cells are read by position, the price loses its
	 * mortgage phrase, and the payment block is split at its first comma. The preconditions on
	 * User_logged and login are the same as for GetFlatRentObject, and ctx is not read.
	 */
	public void GetFlatSaleObject(Context ctx, String SummUrl, String User_logged, String[] login)
	{
		try {	
			if(User_logged.equals("true"))
			{
				doc1 = Jsoup.connect(SummUrl).timeout(6000)
						.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
						.cookie("auth_tkt",login[0]).cookie("auth_tkt", login[1]).cookie("hmmuid", login[2]).get();
			}
			else
			{
				doc1 = Jsoup.connect(SummUrl).timeout(6000)
						.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
				.get();}
		
		String tr_temp=null;
		Elements tr=doc1.select("div.object_descr_images_w>a");//photo
		for (Element link : tr) {
		   String flat_id_foto=link.attr("href");
		   urllist.add(flat_id_foto);
		}
		// This counts links from earlier calls too, because urllist is never cleared.
		if(urllist.size()>0){flat_have_foto="true";}else	{flat_have_foto="false";}
		Elements tr2=doc1.select("strong.object_descr_phone_orig");//contacts
		for (Element link : tr2) {
		   String flat_contacts_new_temp=link.text();
		   // As in the rental parser, the removal notice sets flat_active to "false" and leaves
		   // flat_contacts unchanged.
		   if(flat_contacts_new_temp.equals("объявление снято с публикации")) {flat_active="false";}
		   else  {flat_contacts=flat_contacts_new_temp;flat_active="true";}
		}
		Elements tr3=doc1.select("table.object_descr_props>tbody>tr>td");//все квадратуры и этаж
		int k=0;
		for (Element link : tr3) {
		   String tr3_temp = link.text();
		   // The order is floor, house type, sale type, total, room, living, kitchen, bathroom,
		   // balcony, lift and windows. A cell at index 3 holding "65" sets flat_summ_square to
		   // "65", and a page with only four cells leaves the bathroom through windows fields
		   // unchanged.
		   if(k==0) {flat_floor=tr3_temp;}
		   if(k==1) {flat_house_type=tr3_temp;}
		   if(k==2) {flat_sell_type=tr3_temp;}
		   if(k==3) {flat_summ_square=tr3_temp;}
		   if(k==4) {flat_room_square=tr3_temp;}
		   if(k==5) {flat_live_square=tr3_temp;}
		   if(k==6) {flat_kit_square=tr3_temp;}
		   if(k==7) {flat_sanuzel=tr3_temp;}
		   if(k==8) {flat_balcon=tr3_temp;}
		   if(k==9) {flat_lift=tr3_temp;}
		   if(k==10) {flat_window=tr3_temp;}
		   k++;
		}		        				
		Elements tr4=doc1.select("div.object_user_data_comment dt");//user comment
		for (Element link : tr4) {
		  String tr4_temp = link.text();
		  flat_user_comment=tr4_temp;
		}  		        	
		Elements tr5=doc1.select("script[type=text/javascript]");//GPS
		for (Element link : tr5) {
		   String tr5_temp = link.data();
		   if(tr5_temp.contains("center:"))
		   {
		   	String GPS_temp = tr5_temp.split("\\r?\\n")[6];
		  	GPS_temp=GPS_temp.replace("center:", "");
		  	GPS_temp=GPS_temp.replace(" ", "");
		  	GPS_temp=GPS_temp.replace("'", "");
		  	GPS_temp=GPS_temp.replace("[", "");
		  	GPS_temp=GPS_temp.replace("]", "");
		  	GPS = GPS_temp.split(",");
		   }
		 }		    		
		 Elements tr6=doc1.select("div.object_descr_price");//price
		 // Removes the phrase "рассчитать ипотеку" ("calculate mortgage") from the price text. "5
		 // 000 000 руб. рассчитать ипотеку" becomes "5 000 000 руб. " and keeps its trailing
		 // space.
		 for (Element link : tr6) {tr_temp=link.text();flat_price=tr_temp;flat_price = flat_price.replace("рассчитать ипотеку", "");}
		 Elements tr7=doc1.select("div.object_descr_title");//title
		 for (Element link : tr7) {tr_temp=link.text();flat_type=tr_temp;}
		 Elements tr8=doc1.select("div.object_descr_metro");//metro
		 for (Element link : tr8) {tr_temp=link.text();flat_metro=tr_temp;}
		 Elements tr9=doc1.select("h1.object_descr_addr");//street
		 for (Element link : tr9) {tr_temp=link.text();flat_street=tr_temp;}
		 Elements tr10=doc1.select("div.object_descr_text");//comment and flat_contacts
		 for (Element link : tr10) 
		 {	       
		 	tr_temp=link.text();flat_comments=tr_temp;
		 	if(flat_comments.contains("Телефоны:")){flat_comments=flat_comments.split("Телефоны:")[0];}		        	
		 }	        
		Elements tr11=doc1.select("td.object_descr_td_l>div");//prepl
		for (Element link : tr11) 
		{
		   tr_temp=link.text();
		   // Either word is enough here, unlike the flat rental parser, which needs all three.
		   if(tr_temp.contains("комиссия") || tr_temp.contains("предоплата"))
		   {
		   // For "предоплата 1 мес, комиссия 2%" this gives flat_price_add "предоплата 1 мес" and
		   // flat_comm " комиссия 2%" with its leading space. Any text after a second comma is
		   // dropped.
		   String[] tr11array=tr_temp.split(",");
		   // A block with no comma has no second piece, and flat_comm keeps its previous value.
		   if(tr11array.length>1){flat_comm=tr11array[1];}
		   flat_price_add=tr11array[0];
		   }
		}
		Elements tr12=doc1.select("span.object_descr_dt_added");//время
		for (Element link : tr12) {tr_temp=link.text();flat_time=tr_temp;}
		// The last element named csrf_token supplies the token; flat_dopsved is not read on this
		// page type.
		Elements crsf_=doc1.select("[name=csrf_token]");//token
        for (Element crsf_text : crsf_) {token=crsf_text.attr("value");}
		 } 
		catch (IOException e) 
		{
			bad_inet=-1;
			e.printStackTrace();
		}
	}	
	/**
	 * Parses a house rental page. Only the first table cell is used, as total area. The rental
	 * term comes from the title, and the agent fee block is stored whole. The preconditions on
	 * User_logged and login are the same as for the flat parsers.
	 */
	public void GetHouseRentObject(Context ctx, String SummUrl, String User_logged, String[] login)
	{
		try {	
			if(User_logged.equals("true"))
			{
				doc1 = Jsoup.connect(SummUrl).timeout(6000)
						.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
						.cookie("auth_tkt",login[0]).cookie("auth_tkt", login[1]).cookie("hmmuid", login[2]).get();
			}
			else
			{
				doc1 = Jsoup.connect(SummUrl).timeout(6000)
						.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
				.get();
			}
		
		        	String tr_temp=null;
		        	Elements tr=doc1.select("div.object_descr_images_w>a");//photo
		        		for (Element link : tr) {
		        			String flat_id_foto=link.attr("href");
		        			urllist.add(flat_id_foto);
		        		}
		        		if(urllist.size()>0){flat_have_foto="true";}else	{flat_have_foto="false";}
		        		Elements tr2=doc1.select("strong.object_descr_phone_orig");//contacts
		        		for (Element link : tr2) {
		        			String flat_contacts_new_temp=link.text();
		        			// The text is stored before the check, so, unlike the flat parsers,
		        			// the removal notice itself ends up in flat_contacts while flat_active
		        			// becomes "false".
		        			flat_contacts=flat_contacts_new_temp;
		        			if(flat_contacts_new_temp.equals("объявление снято с публикации")) {flat_active="false";}else {flat_contacts=flat_contacts_new_temp;flat_active="true";}
		        		}
		        		Elements tr3=doc1.select("table.object_descr_props>tbody>tr>td");//квадратура
		        		int k=0;
			        	for (Element link : tr3) {
			        		String tr3_temp = link.text();
			        		// Only the first cell is stored. Later cells are counted and ignored.
			        		if(k==0) {flat_summ_square=tr3_temp;}
			        		k++;
			        	}		        				
			        	Elements tr4=doc1.select("div.object_user_data_comment dt");//user comment
			        	for (Element link : tr4) {
			        		String tr4_temp = link.text();
			        		flat_user_comment=tr4_temp;
			        	}		        	
			        	Elements tr5=doc1.select("script[type=text/javascript]");//GPS
			        	for (Element link : tr5) {
			        		String tr5_temp = link.data();
			        		if(tr5_temp.contains("center:"))
			        		{
			        			String GPS_temp = tr5_temp.split("\\r?\\n")[6];
			        			GPS_temp=GPS_temp.replace("center:", "");
			        			GPS_temp=GPS_temp.replace(" ", "");
			        			GPS_temp=GPS_temp.replace("'", "");
			        			GPS_temp=GPS_temp.replace("[", "");
			        			GPS_temp=GPS_temp.replace("]", "");
			        			GPS = GPS_temp.split(",");
			        		}
			        	}		    		
		    		Elements tr6=doc1.select("div.object_descr_price");//price
	        		for (Element link : tr6) {tr_temp=link.text();flat_price=tr_temp;}
	        		Elements tr7=doc1.select("div.object_descr_title");//title
		        	for (Element link : tr7) 
		        	{
		        		tr_temp=link.text();flat_type=tr_temp;
		        		// The three checks run in order and each match overwrites, so a title that
		        		// contains more than one term keeps the last. A title containing
		        		// "посуточно" ("daily") gives "посуточно", and a title with no term leaves
		        		// flat_price_add as it was.
		        		if(flat_type.contains("посуточно")) {flat_price_add = "посуточно";}
		        		if(flat_type.contains("на длительный срок (от года)")) {flat_price_add="на длительный срок (от года)";}
		        		if(flat_type.contains("на несколько месяцев (меньше года)")) {flat_price_add="на несколько месяцев (меньше года)";}
		        	}
		        	Elements tr8=doc1.select("div.object_descr_metro");//metro
		        	for (Element link : tr8) {tr_temp=link.text();flat_metro=tr_temp;}
			        Elements tr9=doc1.select("h1.object_descr_addr");//street
			        for (Element link : tr9) {tr_temp=link.text();flat_street=tr_temp;}
		            Elements tr10=doc1.select("div.object_descr_text");//comment and flat_contacts
		        	for (Element link : tr10) 
		        	{	       
		        		tr_temp=link.text();flat_comments=tr_temp;
			        	if(flat_comments.contains("Телефоны:")){flat_comments=flat_comments.split("Телефоны:")[0];}		        	
			        }	        
		        	Elements tr11=doc1.select("td.object_descr_td_l>div");//prepl
		        	for (Element link : tr11) 
		        	{
		        		tr_temp=link.text();
		        		// The whole text of the last div that mentions "для агента" ("for agent")
		        		// becomes flat_comm, without splitting.
		        		if(tr_temp.contains("для агента")){flat_comm=tr_temp;}
		        	}
		        	Elements tr12=doc1.select("span.object_descr_dt_added");//время
		        	// Stores the added-time text as shown.
		        	for (Element link : tr12) {tr_temp=link.text();flat_time=tr_temp;}
		        	Elements crsf_=doc1.select("[name=csrf_token]");//token
		            for (Element crsf_text : crsf_) {token=crsf_text.attr("value");}
		 } 
		catch (IOException e) 
		{
			bad_inet=-1;
			e.printStackTrace();
		}
	}	 
	/**
	 * Parses a house sale page. The first table cell goes into flat_price_add and the second into
	 * total area; the rest follows the house rental parser except for the title terms.
	 */
	public void GetHouseSaleObject(Context ctx, String SummUrl, String User_logged, String[] login)
	{
		try {	
			if(User_logged.equals("true"))
			{
				// The cookies and the user agent are set through independent builder calls, so
				// setting a cookie before the user agent gives the same request as in the other
				// methods.
				doc1 = Jsoup.connect(SummUrl).timeout(6000)
						.cookie("auth_tkt",login[0])
						.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
						.cookie("auth_tkt", login[1]).cookie("hmmuid", login[2]).get();
			}
			else
			{
				doc1 = Jsoup.connect(SummUrl).timeout(6000)
						.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
				.get();}
		
		        	String tr_temp=null;
		        	Elements tr=doc1.select("div.object_descr_images_w>a");//photo
		        		for (Element link : tr) {
		        			String flat_id_foto=link.attr("href");
		        			urllist.add(flat_id_foto);
		        		}
		        		if(urllist.size()>0){flat_have_foto="true";}else	{flat_have_foto="false";}
		        		Elements tr2=doc1.select("strong.object_descr_phone_orig");//contacts
		        		for (Element link : tr2) {
		        			String flat_contacts_new_temp=link.text();
		        			flat_contacts=flat_contacts_new_temp;
		        			if(flat_contacts_new_temp.equals("объявление снято с публикации")) {flat_active="false";}else {flat_contacts=flat_contacts_new_temp;flat_active="true";}
		        		}
		        		Elements tr3=doc1.select("table.object_descr_props>tbody>tr>td");//квадратура
		        		int k=0;
			        	for (Element link : tr3) {
			        		String tr3_temp = link.text();
			        		// With cells A, B and C, only A and B are stored, into flat_price_add
			        		// and flat_summ_square. A single cell leaves flat_summ_square
			        		// unchanged.
			        		if(k==0) {flat_price_add=tr3_temp;}
			        		if(k==1) {flat_summ_square=tr3_temp;}
			        		k++;
			        	}		        				
			        	Elements tr4=doc1.select("div.object_user_data_comment dt");//user comment
			        	for (Element link : tr4) {
			        		String tr4_temp = link.text();
			        		flat_user_comment=tr4_temp;
			        	}		        	
			        	Elements tr5=doc1.select("script[type=text/javascript]");//GPS
			        	for (Element link : tr5) {
			        		String tr5_temp = link.data();
			        		if(tr5_temp.contains("center:"))
			        		{
			        			// The same seventh-line rule as in the flat parsers applies, with
			        			// the same exception when a matching script is shorter.
			        			String GPS_temp = tr5_temp.split("\\r?\\n")[6];
			        			GPS_temp=GPS_temp.replace("center:", "");
			        			GPS_temp=GPS_temp.replace(" ", "");
			        			GPS_temp=GPS_temp.replace("'", "");
			        			GPS_temp=GPS_temp.replace("[", "");
			        			GPS_temp=GPS_temp.replace("]", "");
			        			GPS = GPS_temp.split(",");
			        		}
			        	}		    		
		    		Elements tr6=doc1.select("div.object_descr_price");//price
	        		for (Element link : tr6) {tr_temp=link.text();flat_price=tr_temp;}
	        		Elements tr7=doc1.select("div.object_descr_title");//title
		        	for (Element link : tr7) {tr_temp=link.text();flat_type=tr_temp;}
		        	Elements tr8=doc1.select("div.object_descr_metro");//metro
		        	for (Element link : tr8) {tr_temp=link.text();flat_metro=tr_temp;}
			        Elements tr9=doc1.select("h1.object_descr_addr");//street
			        for (Element link : tr9) {tr_temp=link.text();flat_street=tr_temp;}
		            Elements tr10=doc1.select("div.object_descr_text");//comment and flat_contacts
		        	for (Element link : tr10) 
		        	{	       
		        		tr_temp=link.text();flat_comments=tr_temp;
			        	if(flat_comments.contains("Телефоны:")){flat_comments=flat_comments.split("Телефоны:")[0];}		        	
			        }	        
		        	Elements tr11=doc1.select("td.object_descr_td_l>div");//prepl
		        	for (Element link : tr11) 
		        	{
		        		tr_temp=link.text();
		        		// Stores the agent fee text whole; the last matching div wins.
		        		if(tr_temp.contains("для агента")){flat_comm=tr_temp;}
		        	}
		        	Elements tr12=doc1.select("span.object_descr_dt_added");//время
		        	for (Element link : tr12) {tr_temp=link.text();flat_time=tr_temp;}
		        	Elements crsf_=doc1.select("[name=csrf_token]");//token
		            for (Element crsf_text : crsf_) {token=crsf_text.attr("value");}
		 } 
		catch (IOException e) 
		{
			// Reached only if the download fails; the fields keep whatever earlier calls stored.
			bad_inet=-1;
			e.printStackTrace();
		}
	}	
	/**
	 * Parses an office rental page. It uses the eleven-cell table mapping of GetFlatSaleObject,
	 * takes the rental term from the title as GetHouseRentObject does, and stores the agent fee
	 * block whole.
	 */
	public void GetOfficeRentObject(Context ctx, String SummUrl, String User_logged, String[] login)
	{
		try {	
			if(User_logged.equals("true"))
			{
				doc1 = Jsoup.connect(SummUrl).timeout(6000)
						.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
						.cookie("auth_tkt",login[0]).cookie("auth_tkt", login[1]).cookie("hmmuid", login[2]).get();
			}
			else
			{
				doc1 = Jsoup.connect(SummUrl).timeout(6000)
						.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
				.get();
			}
		
		        	String tr_temp=null;
		        	Elements tr=doc1.select("div.object_descr_images_w>a");//photo
		        		for (Element link : tr) {
		        			String flat_id_foto=link.attr("href");
		        			urllist.add(flat_id_foto);
		        		}
		        		if(urllist.size()>0){flat_have_foto="true";}else	{flat_have_foto="false";}
		        		Elements tr2=doc1.select("strong.object_descr_phone_orig");//contacts
		        		for (Element link : tr2) {
		        			String flat_contacts_new_temp=link.text();
		        			if(flat_contacts_new_temp.equals("объявление снято с публикации")) {flat_active="false";}else {flat_contacts=flat_contacts_new_temp;flat_active="true";}
		        		}
		        		Elements tr3=doc1.select("table.object_descr_props>tbody>tr>td");//все квадратуры и этаж
		        		int k=0;
			        	for (Element link : tr3) {
			        		String tr3_temp = link.text();
			        		// These are the same eleven positions as for flat sales, so the field
			        		// names carry their flat meanings even on an office page.
			        		if(k==0) {flat_floor=tr3_temp;}
			        		if(k==1) {flat_house_type=tr3_temp;}
			        		if(k==2) {flat_sell_type=tr3_temp;}
			        		if(k==3) {flat_summ_square=tr3_temp;}
			        		if(k==4) {flat_room_square=tr3_temp;}
			        		if(k==5) {flat_live_square=tr3_temp;}
			        		if(k==6) {flat_kit_square=tr3_temp;}
			        		if(k==7) {flat_sanuzel=tr3_temp;}
			        		if(k==8) {flat_balcon=tr3_temp;}
			        		if(k==9) {flat_lift=tr3_temp;}
			        		if(k==10) {flat_window=tr3_temp;}
			        		k++;
			        	}		        				
			        	Elements tr4=doc1.select("div.object_user_data_comment dt");//user comment
			        	for (Element link : tr4) {
			        		String tr4_temp = link.text();
			        		flat_user_comment=tr4_temp;
			        	}		        	
			        	Elements tr5=doc1.select("script[type=text/javascript]");//GPS
			        	for (Element link : tr5) {
			        		String tr5_temp = link.data();
			        		if(tr5_temp.contains("center:"))
			        		{
			        			String GPS_temp = tr5_temp.split("\\r?\\n")[6];
			        			GPS_temp=GPS_temp.replace("center:", "");
			        			GPS_temp=GPS_temp.replace(" ", "");
			        			GPS_temp=GPS_temp.replace("'", "");
			        			GPS_temp=GPS_temp.replace("[", "");
			        			GPS_temp=GPS_temp.replace("]", "");
			        			GPS = GPS_temp.split(",");
			        		}
			        	}		    		
		    		Elements tr6=doc1.select("div.object_descr_price");//price
	        		for (Element link : tr6) {tr_temp=link.text();flat_price=tr_temp;}
	        		Elements tr7=doc1.select("div.object_descr_title");//title
		        	for (Element link : tr7) 
		        	{tr_temp=link.text();flat_type=tr_temp;
		        	
		        		// Same title-to-term rules as GetHouseRentObject: checks run in order, the
		        		// last match wins, and no match keeps the earlier value.
		        		if(flat_type.contains("посуточно")) {flat_price_add = "посуточно";}
		        		if(flat_type.contains("на длительный срок (от года)")) {flat_price_add="на длительный срок (от года)";}
		        		if(flat_type.contains("на несколько месяцев (меньше года)")) {flat_price_add="на несколько месяцев (меньше года)";}
		        	}
		        	Elements tr8=doc1.select("div.object_descr_metro");//metro
		        	for (Element link : tr8) {tr_temp=link.text();flat_metro=tr_temp;}
			        Elements tr9=doc1.select("h1.object_descr_addr");//street
			        for (Element link : tr9) {tr_temp=link.text();flat_street=tr_temp;}
		            Elements tr10=doc1.select("div.object_descr_text");//comment and flat_contacts
		        	for (Element link : tr10) 
		        	{	       
		        		tr_temp=link.text();flat_comments=tr_temp;
			        	if(flat_comments.contains("Телефоны:")){flat_comments=flat_comments.split("Телефоны:")[0];}		        	
			        }	        
		        	Elements tr11=doc1.select("td.object_descr_td_l>div");//prepl
		        	for (Element link : tr11) 
		        	{
		        		tr_temp=link.text();
		        		// Stores the agent fee text whole; flat_price_add here comes only from the
		        		// title.
		        		if(tr_temp.contains("для агента")){flat_comm=tr_temp;}
		        	}
		        	Elements tr12=doc1.select("span.object_descr_dt_added");//время
		        	for (Element link : tr12) {tr_temp=link.text();flat_time=tr_temp;}
		        	Elements crsf_=doc1.select("[name=csrf_token]");//token
		            for (Element crsf_text : crsf_) {token=crsf_text.attr("value");}
		 } 
		catch (IOException e) 
		{
			// Reached only if the download fails.
			bad_inet=-1;
			e.printStackTrace();
		}
	}	 
	/**
	 * Parses an office sale page. It matches GetOfficeRentObject except that the title does not
	 * touch flat_price_add, so this page type never sets that field.
	 */
	public void GetOfficeSaleObject(Context ctx, String SummUrl, String User_logged, String[] login)
	{
		try {	
			if(User_logged.equals("true"))
			{
				doc1 = Jsoup.connect(SummUrl).timeout(6000)
						.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
						.cookie("auth_tkt",login[0]).cookie("auth_tkt", login[1]).cookie("hmmuid", login[2]).get();
			}
			else
			{
				doc1 = Jsoup.connect(SummUrl).timeout(6000)
						.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36")
				.get();
			}
		
		        	String tr_temp=null;
		        	Elements tr=doc1.select("div.object_descr_images_w>a");//photo
		        		for (Element link : tr) {
		        			String flat_id_foto=link.attr("href");
		        			urllist.add(flat_id_foto);
		        		}
		        		if(urllist.size()>0){flat_have_foto="true";}else	{flat_have_foto="false";}
		        		Elements tr2=doc1.select("strong.object_descr_phone_orig");//contacts
		        		for (Element link : tr2) {
		        			String flat_contacts_new_temp=link.text();
		        			// The removal notice sets flat_active to "false" without touching
		        			// flat_contacts.
		        			if(flat_contacts_new_temp.equals("объявление снято с публикации")) {flat_active="false";}else {flat_contacts=flat_contacts_new_temp;flat_active="true";}
		        		}
		        		Elements tr3=doc1.select("table.object_descr_props>tbody>tr>td");//все квадратуры и этаж
		        		int k=0;
			        	for (Element link : tr3) {
			        		String tr3_temp = link.text();
			        		if(k==0) {flat_floor=tr3_temp;}
			        		if(k==1) {flat_house_type=tr3_temp;}
			        		if(k==2) {flat_sell_type=tr3_temp;}
			        		if(k==3) {flat_summ_square=tr3_temp;}
			        		if(k==4) {flat_room_square=tr3_temp;}
			        		if(k==5) {flat_live_square=tr3_temp;}
			        		if(k==6) {flat_kit_square=tr3_temp;}
			        		if(k==7) {flat_sanuzel=tr3_temp;}
			        		if(k==8) {flat_balcon=tr3_temp;}
			        		if(k==9) {flat_lift=tr3_temp;}
			        		if(k==10) {flat_window=tr3_temp;}
			        		k++;
			        	}		        				
			        	Elements tr4=doc1.select("div.object_user_data_comment dt");//user comment
			        	for (Element link : tr4) {
			        		String tr4_temp = link.text();
			        		flat_user_comment=tr4_temp;
			        	}		        	
			        	Elements tr5=doc1.select("script[type=text/javascript]");//GPS
			        	for (Element link : tr5) {
			        		String tr5_temp = link.data();
			        		if(tr5_temp.contains("center:"))
			        		{
			        			String GPS_temp = tr5_temp.split("\\r?\\n")[6];
			        			GPS_temp=GPS_temp.replace("center:", "");
			        			GPS_temp=GPS_temp.replace(" ", "");
			        			GPS_temp=GPS_temp.replace("'", "");
			        			GPS_temp=GPS_temp.replace("[", "");
			        			GPS_temp=GPS_temp.replace("]", "");
			        			GPS = GPS_temp.split(",");
			        		}
			        	}		    		
		    		Elements tr6=doc1.select("div.object_descr_price");//price
	        		// Unlike GetFlatSaleObject, the price text is stored without removing the
	        		// mortgage phrase.
	        		for (Element link : tr6) {tr_temp=link.text();flat_price=tr_temp;}
	        		Elements tr7=doc1.select("div.object_descr_title");//title
		        	for (Element link : tr7) {tr_temp=link.text();flat_type=tr_temp;}
		        	Elements tr8=doc1.select("div.object_descr_metro");//metro
		        	for (Element link : tr8) {tr_temp=link.text();flat_metro=tr_temp;}
			        Elements tr9=doc1.select("h1.object_descr_addr");//street
			        for (Element link : tr9) {tr_temp=link.text();flat_street=tr_temp;}
		            Elements tr10=doc1.select("div.object_descr_text");//comment and flat_contacts
		        	for (Element link : tr10) 
		        	{	       
		        		tr_temp=link.text();flat_comments=tr_temp;
			        	if(flat_comments.contains("Телефоны:")){flat_comments=flat_comments.split("Телефоны:")[0];}		        	
			        }	        
		        	Elements tr11=doc1.select("td.object_descr_td_l>div");//prepl
		        	for (Element link : tr11) 
		        	{
		        		tr_temp=link.text();
		        		// Stores the whole text of the last div mentioning "для агента" as
		        		// flat_comm.
		        		if(tr_temp.contains("для агента")){flat_comm=tr_temp;}
		        	}
		        	Elements tr12=doc1.select("span.object_descr_dt_added");//время
		        	for (Element link : tr12) {tr_temp=link.text();flat_time=tr_temp;}
		        	Elements crsf_=doc1.select("[name=csrf_token]");//token
		            // Any element named csrf_token supplies the token, and the last one wins.
		            for (Element crsf_text : crsf_) {token=crsf_text.attr("value");}
		 } 
		catch (IOException e) 
		{
			// The download is the only step that throws IOException here, so no other field has
			// changed.
			bad_inet=-1;
			e.printStackTrace();
		}
	}	 
}

/*
 * Signs in to the listing site, checks and ends the session, and keeps session data and tab
 * choices in the "cianexp_login" shared preferences. try_login first fetches the sign-in page with
 * Jsoup to collect session cookies and the csrf_token field, then posts the credentials with
 * Apache HttpClient and reads auth_tkt and hmmuid from the Set-Cookie headers. Its result is a
 * seven-slot array: slots 0 to 2 come from the login response and are sent as cookies by is_loged
 * and try_logout, and slots 3 to 6 hold cookies from the first page. save_log_details and
 * get_cookie store and load the array in that same slot order. Network failures are caught and
 * come back as empty slots or the string "error" instead of exceptions.
 */
package com.caldezo.cianexp;

import android.content.Context;
import android.content.SharedPreferences;

import com.yandex.metrica.Counter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LoginUtils {

	/**
	 * Posts to url a form made of csrf_token, back_url "/", and the two name/value pairs given for
	 * the user name and password.
	 */
	public static String[] try_login(Context ctx, String url, String name, String name_value, String pass, String pass_value, String query, String query_value)
	{
		boolean bad = false;
		String[] cook;
		// Every slot starts as "", so a slot whose cookie never arrives, or any slot after a
		// failure, is returned empty; the trailing comma does not add an eighth element.
		cook = new String[] {"","", "", "", "", "", "",};
		//get coocki
		Connection.Response res;
		Document doc;
		String token = "";
		Map<String, String> cookie1 = new HashMap<String, String>();
		try {
				// A 6-second timeout applies; an IOException here skips the post, and the array of
				// empty strings is returned.
				res = Jsoup.connect("https://www.cian.ru/authenticate/").timeout(6000).execute();
				doc = res.parse();
				
				String PHPSESSID = res.cookie("PHPSESSID");
				String HMMUID = res.cookie("hmmuid");
				String SID = res.cookie("sid");
				String first = res.cookie("first");
				String complaint = res.cookie("complaint");
				String h_p = res.cookie("h_p");
				// If several fields match, the last one's value is kept; if none match, token
				// stays "".
				Elements crsf_ = doc.select("[name=csrf_token]");
				//значение csrf_token
				for (Element crsf_text:crsf_){
					token = crsf_text.attr("value");
				
				}
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpParams params = new BasicHttpParams();
				// Redirects are not followed, so the headers read below belong to the login
				// response itself and not to a page it redirects to.
				params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				httpPost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml");
				httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
				// A cookie missing from the first response is null, and string concatenation
				// writes it as the text null.
				httpPost.setHeader("Cookie", "hmmuid="+HMMUID+"; "+"sid="+SID+"; "+"h_p="+h_p+"; "+"complaint="+complaint+";"+"PHPSESSID="+PHPSESSID+";"+"first="+first+";");

				httpPost.setHeader("Cache-Control", "max-age=0");
				httpPost.setHeader("Host", "www.cian.ru");
				httpPost.setHeader("Origin", "https://www.cian.ru");
				httpPost.setHeader("Referer", "https://www.cian.ru/authenticate/");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.clear();
				nameValuePairs.add(new BasicNameValuePair("csrf_token" , token));
				nameValuePairs.add(new BasicNameValuePair("back_url" , "/"));
				nameValuePairs.add(new BasicNameValuePair(name , name_value));
				nameValuePairs.add(new BasicNameValuePair(pass , pass_value));
	    		// The no-redirect setting is attached to this request, not to the client.
	    		httpPost.setParams(params);
	    		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));


	                    HttpResponse response = httpClient.execute(httpPost);
	                    Header[] headers_r = response.getAllHeaders();
	                    for(org.apache.http.Header h:headers_r){
							if(h.getName().equals("Set-Cookie")){
	             		       // For "auth_tkt=abc; Path=/", splitting at ';' gives "auth_tkt=abc"
	             		       // and splitting at '=' gives name auth_tkt and value abc. The limit
	             		       // -1 keeps an empty value, so "auth_tkt=" yields "" instead of a
	             		       // one-element array. A value that contains '=' is cut at its first
	             		       // '='.
	             		       String coockie = h.getValue(); //Variable coockie holds coockie 
	             		       String[] Coocs_=coockie.split(";"); 
	             		       String[] Coocs2 = Coocs_[0].split("=", -1);
	             		       // Slots 0 and 1 both receive auth_tkt and slot 2 receives hmmuid
	             		       // from this response; if a name appears in more than one header,
	             		       // the last one wins.
	             		       if (Coocs2[0].equals("auth_tkt"))
	             		           cook[0] = Coocs2[1]; // The coockie value includes, coocName as well, so i used Split to get only coockie 
	             		       if (Coocs2[0].equals("auth_tkt"))
	             		           cook[1] = Coocs2[1]; // The coockie value includes, coocName as well, so i used Split to get only coockie
	             		       if (Coocs2[0].equals("hmmuid"))
	             		           cook[2] = Coocs2[1]; // The coockie value includes, coocName as well, so i used Split to get only coockie
	                    	}
                    		// Slots 3 to 6 are set inside the header loop, so they stay "" when
                    		// the response has no headers at all.
                    		cook[3] = SID;
                    		cook[4] = complaint;
                    		cook[5] = PHPSESSID;
                    		cook[6] = first;
	                    }
	                    httpClient.getConnectionManager().shutdown();

	            } 
				catch (UnsupportedEncodingException e) {e.printStackTrace(); bad = true;} 
	            catch (ClientProtocolException e) {e.printStackTrace(); bad = true;} 
	            catch (IOException e) {e.printStackTrace();bad = true;}
	            // A failure is only reported to the counter; the caller still gets the array, with
	            // whatever slots were filled before the error.
	            if (bad) Counter.sharedInstance().reportEvent("try_login: Error");
				return cook;
	        }
	
	/**
	 * Returns "true" when the page shows the account ID id_, "false" when it shows another ID, and
	 * "error" when no ID can be parsed or the request fails.
	 */
	public static String is_loged(String[] coocki, String id_) {
		boolean bad = false;
		String test_id = "";
		Document doc;
		String ret = "false";
		try {
			//сайт Cian
			doc = Jsoup.connect("https://www.cian.ru/").timeout(6000) 
					//отправить coockie			
					.cookie("auth_tkt", coocki[0])
					.cookie("auth_tkt", coocki[1])
					.cookie("hmmuid", coocki[2])
					.post();
				
				// The text of the last right-aligned cell is used. For "ID: 12345 Email: a@b" the
				// labels are removed, leaving " 12345  a@b", and the whitespace split gives "",
				// "12345", "a@b", because of the leading space. That puts the ID at index 1.
				Elements crsf_ = doc.select("td[align=right]");
				for (Element crsf_text:crsf_){
					test_id = crsf_text.text();
				}
				String id_split[] = test_id.replace("ID:", "").replace("Email:", "").split("\\s+");
				// When no cell matches, test_id is "", the split gives a single element, and the
				// result is "error".
				if(id_split.length > 1){
					if(id_split[1].equals(id_)) ret = "true"; else ret = "false";
				}
				else ret = "error";
		} catch (UnsupportedEncodingException e) {e.printStackTrace(); bad = true;} catch (ClientProtocolException e) {e.printStackTrace(); bad = true;} catch (IOException e) {e.printStackTrace();bad = true;}
		if (bad) ret = "error";
	    return ret;
	}
	
	/**
	 * Sends the stored session cookies to the logout page without reading the response, and
	 * returns "error" if the request fails or "false" otherwise.
	 */
	public static String try_logout(String[] coocki) {
		boolean bad = false;
		String ret = "false";
		try {

			Jsoup.connect("https://www.cian.ru/logout/").timeout(6000)
					//отправить coockie			
					.cookie("auth_tkt", coocki[0])
					.cookie("auth_tkt", coocki[1])
					.cookie("hmmuid", coocki[2])
					.get();
				
		} catch (UnsupportedEncodingException e) {e.printStackTrace(); bad = true;} catch (ClientProtocolException e) {e.printStackTrace(); bad = true;} catch (IOException e) {e.printStackTrace();bad = true;}
		if (bad){
			ret = "error"; 
			Counter.sharedInstance().reportEvent("try_logout: Error");
		}
	    return ret;
	}
	
	/**
	 * Needs an array of at least seven entries; it stores every slot under the keys coockie0 to
	 * coockie6, together with the ID, and marks the user as logged in. commit writes
	 * synchronously.
	 */
	public static void save_log_details(String[] coocki, String id_, Context ctx){
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
	    SharedPreferences.Editor ed = sPref.edit();
	    ed.putString("coockie0", coocki[0]);
	    ed.putString("coockie1", coocki[1]);
	    ed.putString("coockie2", coocki[2]);
	    ed.putString("coockie3", coocki[3]);
	    ed.putString("coockie4", coocki[4]);
	    ed.putString("coockie5", coocki[5]);
	    ed.putString("coockie6", coocki[6]);
	    ed.putString("id", id_);
	    ed.putString("logged", "true");
	    ed.commit();
		return;
	}
	
	/**
	 * Only the flag changes; the stored cookies and ID remain, so get_cookie and get_id still
	 * return them.
	 */
	public static void set_not_logged(Context ctx){
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
	    SharedPreferences.Editor ed = sPref.edit();
	    ed.putString("logged", "false");
	    ed.commit();
		return;
	}
	
	/**
	 * Returns "true" only when the stored flag is exactly "true"; a missing key or any other value
	 * gives "false".
	 */
	public static String login_state (Context ctx){
		String ret = "false";
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
		String islogged = sPref.getString("logged", null);
		if (islogged != null){
			if (islogged.equals("true")) ret = "true";
		}
		return ret;
	}

	/**
	 * When nothing has been saved, slots 0 to 2 come back null and slots 3 to 6 come back "0"; the
	 * array's initial values are always overwritten.
	 */
	public static String[] get_cookie(Context ctx){
		String[] ret = new String[] {"0","0","0","0","0","0","0"};
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
		ret[0] = sPref.getString("coockie0", null);
		ret[1] = sPref.getString("coockie1", null);
		ret[2] = sPref.getString("coockie2", null);
		ret[3] = sPref.getString("coockie3", "0");
		ret[4] = sPref.getString("coockie4", "0");
		ret[5] = sPref.getString("coockie5", "0");
		ret[6] = sPref.getString("coockie6", "0");
		return ret;
	}
	
	/**
	 * Returns null until save_log_details has stored an ID.
	 */
	public static String get_id(Context ctx){
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
		return sPref.getString("id", null);
	}
	
	/**
	 * The selected tab index shares the login preferences file; read_favor_tab returns 0 until a
	 * value has been written.
	 */
	public static void wr_favor_tab(Context ctx, int tab){
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
	    SharedPreferences.Editor ed = sPref.edit();
	    ed.putInt("favor_tab", tab);
	    ed.commit();
		return;
	}

	public static int read_favor_tab(Context ctx){
		int ret;
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
		ret = sPref.getInt("favor_tab", 0);
		return ret;
	}

	/**
	 * Works the same way as the favourites tab pair, under the key main_tab, which also defaults
	 * to 0.
	 */
	public static void wr_main_tab(Context ctx, int tab){
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
	    SharedPreferences.Editor ed = sPref.edit();
	    ed.putInt("main_tab", tab);
	    ed.commit();
		return;
	}

	public static int read_main_tab(Context ctx){
		int ret;
		SharedPreferences sPref = ctx.getSharedPreferences("cianexp_login", Context.MODE_PRIVATE);
		ret = sPref.getInt("main_tab", 0);
		return ret;
	}

}

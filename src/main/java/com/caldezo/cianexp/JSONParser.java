/*
 * Sends a form POST or a plain GET, reads the whole reply as UTF-8 text and parses it as a JSON
 * array or object. Both public calls go through get_body, which records the status line and the
 * code read by GetStatus. A cancel from another thread can cut get_body short. The status fields
 * describe the latest request only.
 */
package com.caldezo.cianexp;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocking JSON requests for the autocomplete and map screens; callers run it from an AsyncTask.
 * Status as in SearchParser: 1 received, 0 HTTP status not OK, -1 no connection.
 */
public class JSONParser {

	int StatusCode=0;
	String Status_code="";
	String Status_msg="";
	/**
	 * Both fields are volatile because OnCancel writes and reads them on the UI thread while
	 * get_body runs on a worker. Nothing here clears abort, so after OnCancel every later call on
	 * this instance gets no body.
	 */
	volatile boolean abort = false;
	volatile HttpRequestBase request = null;

	// The three pairs are posted as a UTF-8 form; never returns null.
	public JSONArray getJSONFromUrl_AC(String url, String k1, String v1, String k2, String v2, String k3, String v3) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(k1, v1));
		nameValuePairs.add(new BasicNameValuePair(k2, v2));
		nameValuePairs.add(new BasicNameValuePair(k3, v3));
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			String body = get_body(httpPost);
			if (body != null) return new JSONArray(body);
		} catch (IOException e) {e.printStackTrace();} catch (JSONException e) {e.printStackTrace();}
		// A bad encoding, a failed request or unparsable text all end here as an empty array.
		return new JSONArray();
	}

	public JSONObject getJSONFromUrl_MAP(String url) {
		try {
			String body = get_body(new HttpGet(url));
			if (body != null) return new JSONObject(body);
		} catch (JSONException e) {e.printStackTrace();}
		// Returns null on failure, unlike the autocomplete call.
		return null;
	}

	private String get_body(HttpRequestBase req) {
		request = req;
		try {
			if (abort) return null;
			HttpResponse response = new DefaultHttpClient().execute(req);
			Status_code = String.valueOf(response.getStatusLine().getStatusCode());
			Status_msg = response.getStatusLine().getReasonPhrase();
			String body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				StatusCode = 0;
				return null;
			}
			StatusCode = 1;
			// A cancel that lands during the read still discards the body, even though StatusCode
			// already says 1.
			return abort ? null : body;
		} catch (IOException e) {
			e.printStackTrace();
			StatusCode = -1;
			return null;
		}
	}

	// Called on the UI thread: drops the running request's result.
	public void OnCancel() {
		abort = true;
		HttpRequestBase req = request;
		// The request is copied into a local so the null check and the abort act on the same
		// request, even if get_body swaps it meanwhile.
		if (req != null) req.abort();
	}

	public int GetStatus() {
		return StatusCode;
	}
	public String GetStatusCode() {
		return Status_code;
	}
	public String GetStatusMsg() {
		return Status_msg;
	}
}

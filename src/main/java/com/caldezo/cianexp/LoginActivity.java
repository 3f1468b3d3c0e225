/*
 * Sends the typed login and password to the site through LoginUtils on a worker thread. It then
 * fetches the home page with the returned cookies to read the user id. The result comes back on
 * the UI thread, where a refused login only shows a toast.
 */
package com.caldezo.cianexp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

/**
 * Login form. A right password stores the session with LoginUtils.save_log_details and returns
 * "LOGIN" with the cookie array; a wrong one says so and stays.
 */
public class LoginActivity extends Activity {

	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	// android:onClick of the login button
	public void login(View v) {
		new trylogin().execute(((EditText) findViewById(R.id.editText)).getText().toString(),
				((EditText) findViewById(R.id.editText2)).getText().toString());
	}

	class trylogin extends AsyncTask<String, Void, String[]> {
		/**
		 * Stays empty when the home page fetch fails or no cell matches. The login is saved
		 * anyway.
		 */
		String id = "";

		@Override
		protected String[] doInBackground(String... args) {
			String[] cookie = LoginUtils.try_login(context, "https://www.cian.ru/authenticate/", "login", args[0], "password", args[1], "", "");
			// An empty first cookie means the login was refused, and returning null tells
			// onPostExecute so.
			if (cookie[0].length() == 0) return null;
			try {
				// the user id as LoginUtils.is_loged reads it back
				Document doc = Jsoup.connect("https://www.cian.ru/").timeout(6000)
						.cookie("auth_tkt", cookie[1])
						.cookie("hmmuid", cookie[2])
						.post();
				for (Element td:doc.select("td[align=right]")) {
					// For cell text "ID: 123 Email: x" the replaces leave " 123  x", which splits
					// into "", "123" and "x", so index 1 holds the id. The last matching cell
					// wins.
					String[] id_split = td.text().replace("ID:", "").replace("Email:", "").split("\\s+");
					if (id_split.length > 1) id = id_split[1];
				}
			} catch (IOException e) {e.printStackTrace();}
			return cookie;
		}

		@Override
		protected void onPostExecute(String[] cookie) {
			if (cookie == null) {
				Toast.makeText(context, "Неверный логин или пароль", Toast.LENGTH_LONG).show();
				return;
			}
			LoginUtils.save_log_details(cookie, id, context);
			Intent data = new Intent();
			data.putExtra("activity", "LOGIN");
			data.putExtra("login", cookie);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}

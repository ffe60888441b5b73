/*
 * Creates a patient account on the server and then adds it to the configured class with the
 * privileged role. onResume fills the password field with eight random lowercase letters and wires
 * the buttons. OK runs createUser and, only if that succeeds or already succeeded for the same
 * username, updateClass; the screen closes only when the class update succeeds. Both requests are
 * form POSTs carrying the shared Constants.token, run directly on the main thread, and count as
 * success only on HTTP 200 with a JSON "result" of "success".
 */
package com.zenrelor.acescreeningphysician;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrelor.acescreeningphysician.utility.Constants;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CreatePatientActivity extends Activity {

	Button btn_cancel;
	Button btn_ok;

	EditText tb_username;
	EditText tb_password;

	// The username whose account was created here while its class update failed, kept until a
	// resume shows a fresh password.
	String s_createdUsername = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_create_patient);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Views are looked up and listeners attached again on every resume, so returning to this
		// screen shows a new password and forgets any earlier created username; OK for that
		// username then tries to create the account again.
		btn_cancel = (Button) this.findViewById(R.id.btn_create_patient_cancel);
		btn_ok = (Button) this.findViewById(R.id.btn_create_patient_ok);

		tb_username = (EditText) this.findViewById(R.id.tb_create_patient_username);
		tb_password = (EditText) this.findViewById(R.id.tb_create_patient_password);
		tb_password.setText(randomPassword(8));
		s_createdUsername = null;

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The class update runs only after the account exists. If it fails, the account
				// stays created and the screen stays open, and OK for that username again only
				// retries the update.
				if (tb_username.getText().toString().equals(s_createdUsername) || createUser())
					if (updateClass())
						finish();

			}
		});
	}

	/**
	 * Returns true only when the server answers 200 with result "success". Every failure path,
	 * including the IllegalArgumentException thrown after a toast, ends in the catch and returns
	 * false. The account is sent as enabled and not admin.
	 */
	private boolean createUser() {
		boolean result = false;
		HttpResponse response;

		try {

			HttpPost httppost = new HttpPost(Constants.SERVER
					+ Constants.USER_CREATE);

			List<NameValuePair> pairs = new ArrayList<NameValuePair>(6);
			pairs.add(new BasicNameValuePair("auth_token", Constants.token));
			pairs.add(new BasicNameValuePair("username", tb_username.getText()
					.toString()));
			pairs.add(new BasicNameValuePair("password", tb_password.getText()
					.toString()));
			pairs.add(new BasicNameValuePair("admin", "false"));
			pairs.add(new BasicNameValuePair("enabled", "true"));
			pairs.add(new BasicNameValuePair("client", Constants.CLIENT));

			httppost.setEntity(new UrlEncodedFormEntity(pairs));

			// The token goes both as a form field and as a cookie in a store made for this request
			// only; updateClass sends it only as a form field.
			BasicCookieStore cookieStore = new BasicCookieStore();
			BasicClientCookie cookie = new BasicClientCookie("auth_token",
					Constants.token);
			cookieStore.addCookie(cookie);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setCookieStore(cookieStore);

			response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() != 200) {
				Toast.makeText(this, "Network Error. Cannot connect to server.",
						Toast.LENGTH_SHORT).show();
				// Throwing jumps to the catch, so result stays false and no body parsing is tried.
				throw new IllegalArgumentException();
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			response.getEntity().writeTo(stream);
			stream.close();

			String content = stream.toString();
			JSONObject jobj = new JSONObject(content);

			if (!jobj.getString("result").equalsIgnoreCase("success")) {
				// The toast shows the first error's text followed by its code, for example "Bad
				// name(Error Code: 0101)".
				Toast.makeText(
						CreatePatientActivity.this,
						jobj.getJSONArray("errors").getJSONObject(0)
								.getString("text")
								+ "(Error Code: "
								+ jobj.getJSONArray("errors").getJSONObject(0)
										.getString("code") + ")",
						Toast.LENGTH_SHORT).show();
				throw new IllegalArgumentException();
			} else {
				result = true;
				// Recorded so that a later OK with the same username skips account creation and
				// only retries updateClass.
				s_createdUsername = tb_username.getText().toString();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// A refusal already showed its toast and threw with no message.
			if (ex.getMessage() != null)
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}

		return result;

	}

	/**
	 * Adds the username in the text field to Constants.CLASS as "name;privileged", for example
	 * "jdoe;privileged". It returns true only on a 200 reply whose result is "success"; every
	 * other outcome is caught and returns false.
	 */
	private boolean updateClass() {
		boolean result = false;
		HttpResponse response;

		try {
			HttpPost httppost = new HttpPost(Constants.SERVER
					+ Constants.CLASS_UPDATE);

			List<NameValuePair> pairs = new ArrayList<NameValuePair>(4);
			pairs.add(new BasicNameValuePair("auth_token", Constants.token));
			pairs.add(new BasicNameValuePair("user_role_list_add", tb_username
					.getText().toString() + ";privileged"));
			pairs.add(new BasicNameValuePair("client", Constants.CLIENT));
			pairs.add(new BasicNameValuePair("class_urn", Constants.CLASS));

			httppost.setEntity(new UrlEncodedFormEntity(pairs));

			DefaultHttpClient httpclient = new DefaultHttpClient();
			response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() != 200) {
				// The response stream is closed before the throw, because the body is never read
				// on this path.
				response.getEntity().getContent().close();
				Toast.makeText(this, "Network Error. Cannot connect to server.",
						Toast.LENGTH_SHORT).show();
				throw new IllegalArgumentException();
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			response.getEntity().writeTo(stream);
			stream.close();

			String content = stream.toString();
			JSONObject jobj = new JSONObject(content);

			if (!jobj.getString("result").equalsIgnoreCase("success")) {
				response.getEntity().getContent().close();
				Toast.makeText(
						CreatePatientActivity.this,
						jobj.getJSONArray("errors").getJSONObject(0)
								.getString("text")
								+ "(Error Code: "
								+ jobj.getJSONArray("errors").getJSONObject(0)
										.getString("code") + ")",
						Toast.LENGTH_SHORT).show();
				throw new IllegalArgumentException();
			} else
				result = true;

		} catch (Exception ex) {
			ex.printStackTrace();
			// A refusal already showed its toast and threw with no message.
			if (ex.getMessage() != null)
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}

		return result;
	}

	/**
	 * Each character is nextInt(26) + 97, so 0 gives 'a' and 25 gives 'z'. A length of 0 returns
	 * an empty string.
	 */
	private String randomPassword(int length) {
		Random rand = new SecureRandom();
		String s_password = new String();

		// lowercase letters starting at 'a'
		for (int i = 0; i < length; i++)
			s_password += (char) (rand.nextInt(26) + 97);

		return s_password;
	}

}

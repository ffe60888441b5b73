/*
 * Lists the patient usernames from the configured class and opens the create and edit screens.
 * Each resume relaxes the main thread's StrictMode policy so the blocking HTTP calls can run
 * there. It then logs in when Constants.token is missing, reads the class roster into
 * Constants.list_users when that list is absent or empty, and binds the list to
 * PatientListAdapter. Tapping a row passes that username to EditPatientActivity. The add button
 * clears the cached list and opens CreatePatientActivity, so the next resume fetches the list
 * again and includes the new patient.
 */
package com.zenrelor.acescreeningphysician;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zenrelor.acescreeningphysician.adapter.PatientListAdapter;
import com.zenrelor.acescreeningphysician.utility.Constants;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainMenuActivity extends Activity {

	ListView lv_menu_patient = null;
	Button btn_add = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_main_menu);

	}

	@Override
	protected void onResume() {
		super.onResume();

		lv_menu_patient = (ListView) this.findViewById(R.id.lv_menu_patientList);
		btn_add = (Button) this.findViewById(R.id.btn_menu_add);


		// permitAll lets network calls run on the main thread without the network-on-main-thread
		// check throwing. The policy stays on that thread, which covers the requests made by the
		// other screens too.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Both values are cached in Constants across resumes. A failed login leaves token null and
		// is retried on the next resume. A null token or a failed read makes getAllUser return an
		// empty list, which is fetched again on the next resume; a full list is kept until the add
		// button clears it.
		if (Constants.token == null)
			Constants.token = login();
		if (Constants.list_users == null || Constants.list_users.isEmpty())
			Constants.list_users = getAllUser();

		// The adapter receives the same list object that the row click indexes, so a row's
		// position maps directly to a username in Constants.list_users.
		lv_menu_patient.setAdapter(new PatientListAdapter(MainMenuActivity.this,
				R.id.lv_menu_patientList, Constants.list_users));
		
		lv_menu_patient
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent myIntent = new Intent(
						MainMenuActivity.this, EditPatientActivity.class);

				// The username is the only data handed to the edit screen; it is shown there and
				// uploaded as the PatientUsername response.
				myIntent.putExtra(Intent.EXTRA_TEXT,
						Constants.list_users.get(position));

				MainMenuActivity.this.startActivity(myIntent);

			}

		});
		
		btn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the cache makes the next resume call getAllUser again instead of
				// reusing the old list.
				Constants.list_users = null;
				Intent myIntent = new Intent(
						MainMenuActivity.this, CreatePatientActivity.class);

				MainMenuActivity.this.startActivity(myIntent);

			}
		});



	}

	/**
	 * Posts the fixed USERNAME and PASSWORD and returns the reply's "token" field. It returns null
	 * on a non-200 reply, a refusal or any exception, and onResume treats null as not logged in.
	 */
	private String login() {
		String token = null;
		HttpResponse response;

		try {
			HttpPost httppost = new HttpPost(Constants.SERVER
					+ Constants.USER_AUTH_TOKEN);

			DefaultHttpClient httpclient = new DefaultHttpClient();

			// Add the encoded form into Entity.
			List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
			pairs.add(new BasicNameValuePair("user", Constants.USERNAME));
			pairs.add(new BasicNameValuePair("password", Constants.PASSWORD));
			pairs.add(new BasicNameValuePair("client", Constants.CLIENT));

			httppost.setEntity(new UrlEncodedFormEntity(pairs));

			// Execution.
			response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() != 200) {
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
				Toast.makeText(
						MainMenuActivity.this,
						jobj.getJSONArray("errors").getJSONObject(0)
								.getString("text")
								+ "(Error Code: "
								+ jobj.getJSONArray("errors").getJSONObject(0)
										.getString("code") + ")",
						Toast.LENGTH_SHORT).show();
				throw new IllegalArgumentException();
			} else
				token = jobj.getString("token");

		} catch (Exception ex) {
			ex.printStackTrace();
			// A refusal already showed its toast and threw with no message.
			if (ex.getMessage() != null)
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}

		return token;
	}

	/**
	 * Returns an empty list without any request when there is no token. Otherwise it flattens
	 * data, which maps class URNs to objects whose "users" keys are usernames. For example,
	 * {c1:{users:{a,b}}, c2:{users:{c}}} gives [a, b, c]. A user in two classes is added twice.
	 */
	private List<String> getAllUser() {
		List<String> list_allUser = new ArrayList<String>();
		HttpResponse response;

		if (Constants.token != null)
			try {
				HttpPost httppost = new HttpPost(Constants.SERVER
						+ Constants.CLASS_READ);
				DefaultHttpClient httpclient = new DefaultHttpClient();

				List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
				pairs.add(new BasicNameValuePair("auth_token", Constants.token));
				pairs.add(new BasicNameValuePair("client", Constants.CLIENT));
				pairs.add(new BasicNameValuePair("class_urn_list",
						Constants.CLASS));

				httppost.setEntity(new UrlEncodedFormEntity(pairs));

				response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() != 200) {
					// The response stream is closed before the throw, because the body is never
					// read on this path.
					response.getEntity().getContent().close();
					Toast.makeText(this,
							"Network Error. Cannot connect to server.",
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
							MainMenuActivity.this,
							jobj.getJSONArray("errors").getJSONObject(0)
									.getString("text")
									+ "(Error Code: "
									+ jobj.getJSONArray("errors")
											.getJSONObject(0).getString("code")
									+ ")", Toast.LENGTH_SHORT).show();
					throw new IllegalArgumentException();
				} else {
					Iterator<String> itr_class = jobj.getJSONObject("data")
							.keys();

					// Getting the name of each class
					while (itr_class.hasNext()) {
						String s_class = itr_class.next();

						// get all users from that class
						Iterator<String> itr_user = jobj.getJSONObject("data")
								.getJSONObject(s_class)
								.getJSONObject("users").keys();

						while (itr_user.hasNext())
							list_allUser.add(itr_user.next());

					}

				}
			} catch (Exception e) {
				// A refusal already showed its toast and threw with no message.
				if (e.getMessage() != null)
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

		// If an exception occurs partway through the loop, the names collected so far are still
		// returned. A non-empty partial list is then cached by onResume and is not fetched again
		// on later resumes.
		return list_allUser;
	}
	
	

}

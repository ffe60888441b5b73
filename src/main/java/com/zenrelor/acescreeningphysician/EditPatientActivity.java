/*
 * Records one medication entry for the patient chosen on the main menu and uploads it as a survey
 * response. onCreate shows the username passed as Intent.EXTRA_TEXT and finishes when no extras
 * were given. onResume fills the date fields with today's date and wires the buttons. OK calls
 * submit, which builds a one-survey JSON array by string concatenation and posts it as a multipart
 * form with the token, campaign URN and campaignTimestamp; the screen closes only on a "success"
 * reply.
 */
package com.zenrelor.acescreeningphysician;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrelor.acescreeningphysician.utility.Constants;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class EditPatientActivity extends Activity {

	Button btn_cancel;
	Button btn_ok;

	EditText tb_dosage;
	EditText tb_note;
	EditText tb_year;
	EditText tb_month;
	EditText tb_day;
	TextView tv_patientName;

	Spinner sp_medication;

	/**
	 * Sent unchanged as campaign_creation_timestamp with every upload.
	 */
	public String campaignTimestamp = "2013-04-15 23:44:47";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_edit_patient);

		tv_patientName = (TextView) this
				.findViewById(R.id.tv_edit_patient_name);

		Bundle extras = this.getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}

		tv_patientName.setText(extras.getString(Intent.EXTRA_TEXT));

	}

	@Override
	protected void onResume() {
		super.onResume();

		btn_cancel = (Button) this.findViewById(R.id.btn_edit_patient_cancel);
		btn_ok = (Button) this.findViewById(R.id.btn_edit_patient_ok);

		tb_dosage = (EditText) this.findViewById(R.id.tb_edit_patient_dosage);
		tb_note = (EditText) this.findViewById(R.id.tb_edit_patient_note);
		tb_year = (EditText) this.findViewById(R.id.tb_edit_patient_year);
		tb_month = (EditText) this.findViewById(R.id.tb_edit_patient_month);
		tb_day = (EditText) this.findViewById(R.id.tb_edit_patient_day);
		sp_medication = (Spinner) this
				.findViewById(R.id.sp_edit_patient_medication);

		// Each date field reads its own Calendar instance, so the three values come from three
		// separate reads of the clock.
		tb_year.setText(Integer.toString(Calendar.getInstance().get(
				Calendar.YEAR)));
		// Calendar.MONTH counts from zero, so January reads 0 and is shown as 1.
		tb_month.setText(Integer.toString(Calendar.getInstance().get(
				Calendar.MONTH) + 1));
		tb_day.setText(Integer.toString(Calendar.getInstance().get(
				Calendar.DATE)));

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (submit())
					finish();

			}
		});
	}

	/**
	 * Returns true only on HTTP 200 with result "success". A non-200 reply or a refusal shows a
	 * toast and leaves result false without throwing; exceptions from building or parsing are
	 * caught and also give false.
	 */
	private boolean submit() {
		boolean result = false;
		HttpResponse response;

		try {
			MultipartEntity multipartContent = new MultipartEntity();
			multipartContent.addPart(
					"campaign_urn",
					new StringBody(Constants.CAMPAIGN));
			multipartContent.addPart(
					"campaign_creation_timestamp",
					new StringBody(campaignTimestamp));
			multipartContent.addPart(
					"auth_token",
					new StringBody(Constants.token));
			multipartContent
					.addPart(
							"client",
							new StringBody(Constants.CLIENT));
			// "time" is the current time in milliseconds. The survey_key ends in that value
			// divided by 10, for example 12345 gives 1234. Every prompt value passes through
			// jsonValue, so numeric fields go unquoted and free text is quoted and escaped. The
			// body is encoded as UTF-8.
			multipartContent
					.addPart(
							"surveys",
							new StringBody(
									"[{\"timezone\":\"Asia\\/Hong_Kong\",\"time\":"
											+ Calendar.getInstance()
													.getTimeInMillis()
											+ ",\"survey_key\":\"6b07c468-f60a-4d00-9c44-"
											+ Calendar.getInstance()
													.getTimeInMillis() / 10
											+ "\",\"survey_launch_context\":{\"launch_time\":1367195522000,\"active_triggers\":[],\"launch_timezone\":\"Asia\\/Hong_Kong\"},\"survey_id\":\""
											+ Constants.PROFILENAME
											+ "\",\"location_status\":\"unavailable\",\"responses\":[{\"value\":"
											+ jsonValue(tb_year.getText().toString())
											+ ",\"prompt_id\":\"Year\"},{\"value\":"
											+ jsonValue(tb_month.getText().toString())
											+ ",\"prompt_id\":\"Month\"},{\"value\":"
											+ jsonValue(tb_day.getText().toString())
											+ ",\"prompt_id\":\"Day\"},{\"value\":"
											+ jsonValue(tb_dosage.getText().toString())
											+ " ,\"prompt_id\":\"Dosage\"},{\"value\":"
											+ jsonValue(sp_medication.getSelectedItem()
													.toString())
											+ ",\"prompt_id\":\"Medication\"},{\"value\":"
											+ jsonValue(tv_patientName.getText()
													.toString())
											+ ",\"prompt_id\":\"PatientUsername\"},{\"value\":"
											+ jsonValue(tb_note.getText().toString())
											+ ",\"prompt_id\":\"Notes\"}]}]",
								Charset.forName("UTF-8")));

			HttpPost httppost = new HttpPost(Constants.SERVER
					+ Constants.SURVEY_UPLOAD);
			httppost.setEntity(multipartContent);

			DefaultHttpClient httpclient = new DefaultHttpClient();

			response = httpclient.execute(httppost);

			// This path does not throw, unlike the other screens' requests; it falls through to
			// return false.
			if (response.getStatusLine().getStatusCode() != 200) {
				Toast.makeText(this, "Network Error. Cannot connect to server.",
						Toast.LENGTH_SHORT).show();
			}

			else {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				response.getEntity().writeTo(stream);
				stream.close();

				String content = stream.toString();
				JSONObject jobj = new JSONObject(content);

				if (!jobj.getString("result").equalsIgnoreCase("success")) {
					Toast.makeText(
							this,
							jobj.getJSONArray("errors").getJSONObject(0)
									.getString("text")
									+ "(Error Code: "
									+ jobj.getJSONArray("errors")
											.getJSONObject(0)
											.getString("code") + ")",
							Toast.LENGTH_SHORT).show();
				} else
					result = true;

			}

		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();

		}

		return result;

	}

	/**
	 * Emits the trimmed text as a JSON number when it parses as a BigDecimal, so " 12.5 " becomes
	 * 12.5, 04 becomes 4 and .5 becomes 0.5. Otherwise it returns the original untrimmed text as a
	 * JSON string literal, so abc becomes "abc" with its quotes.
	 */
	private static String jsonValue(String text) {
		String trimmed = text.trim();
		try {
			// Scientific notation passes as a number in BigDecimal form, so "1e3" becomes 1E+3,
			// which JSON accepts.
			return new BigDecimal(trimmed).toString();
		} catch (NumberFormatException ex) {
			// An empty or all-blank field fails to parse and is sent as a string, so "" becomes ""
			// in quotes and "  " keeps its spaces.
			return JSONObject.quote(text);
		}
	}
}

/*
 * Drives the app's screens under Robolectric against an in-memory survey server, and checks both
 * what the screens show and what the server ends up storing. Before each test, serve starts a
 * fresh server whose class holds the given patients and points Constants at it. After each test,
 * stop shuts it down. Each test launches the main menu and follows the next started intent to the
 * create or edit screen. It then types into fields and clicks buttons, and reads the toasts,
 * isFinishing, and the server's accounts, class members and campaign responses.
 */
package com.zenrelor.acescreeningphysician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrelor.acescreeningphysician.utility.Constants;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import surveyserver.AppHost;
import surveyserver.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	private SurveyServer server;

	@Before
	public void serve() throws Exception {
		// Because serve also nulls Constants.token and Constants.list_users, no sign-in or patient
		// list cached by an earlier test carries over through those statics.
		server = AppHost.serve("alice", "bob");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void startSignsInAndListsTheClassPatients() throws Exception {
		assertEquals(Arrays.asList("alice", "bob"), AppHost.rows(AppHost.launch().get()));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndNoPatientsUntilASignInSucceeds() throws Exception {
		// The real password is kept so that the sign-in can succeed later in this same test. The
		// next test's serve sets a new one anyway.
		String password = Constants.PASSWORD;
		Constants.PASSWORD = "wrong";
		ActivityController<Activity> menu = AppHost.launch();
		// The server's code 101 text reaches the toast with "(Error Code: 101)" appended.
		assertEquals("Unknown user or wrong password.(Error Code: 101)", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.rows(menu.get()).isEmpty());

		Constants.PASSWORD = password;
		// Pausing and resuming the same menu makes it sign in again with the restored password and
		// reload the list, without launching a new activity.
		menu.pause().resume();
		assertEquals(Arrays.asList("alice", "bob"), AppHost.rows(menu.get()));
	}

	@Test
	public void addedPatientJoinsTheClassAndTheList() throws Exception {
		ActivityController<Activity> menu = AppHost.launch();
		Activity create = openCreate(menu.get());
		String password = text(create, R.id.tb_create_patient_password);
		// The create screen fills in the password itself. The test requires only eight lowercase
		// letters, then checks that exactly this value reaches the server.
		assertTrue(password, password.matches("[a-z]{8}"));

		type(create, R.id.tb_create_patient_username, "carol");
		create.findViewById(R.id.btn_create_patient_ok).performClick();

		assertTrue(create.isFinishing());
		assertEquals(password, server.account("carol").password);
		assertTrue(server.account("carol").enabled);
		assertFalse(server.account("carol").admin);
		// "privileged" is the role that serve gave alice and bob, so carol joins on the same
		// terms.
		assertEquals("privileged", server.members(Constants.CLASS).get("carol"));
		menu.pause().resume();
		assertEquals(Arrays.asList("alice", "bob", "carol"), AppHost.rows(menu.get()));
	}

	@Test
	public void refusedPatientKeepsTheScreenOpenAndTheClassAsItWas() throws Exception {
		Activity create = openCreate(AppHost.launch().get());
		// The empty name is refused as a missing parameter (103) and alice as already existing
		// (104). Both are tried in turn on one screen, so a refusal must leave that screen usable.
		String[][] refusals = { { "", "Missing or empty parameter: username(Error Code: 103)" },
				{ "alice", "The user already exists: alice(Error Code: 104)" } };
		for (String[] refusal : refusals) {
			type(create, R.id.tb_create_patient_username, refusal[0]);
			create.findViewById(R.id.btn_create_patient_ok).performClick();
			assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
			assertFalse(create.isFinishing());
		}
		// Members keep their join order, so this checks both that nobody was added and that the
		// order is unchanged.
		assertEquals(Arrays.asList("alice", "bob"), Arrays.asList(server.members(Constants.CLASS).keySet().toArray()));

		create.findViewById(R.id.btn_create_patient_cancel).performClick();
		assertTrue(create.isFinishing());
	}

	@Test
	public void medicationIsStoredAsOneSurveyResponse() throws Exception {
		Activity edit = openEdit("bob");
		Calendar today = Calendar.getInstance();
		assertEquals("bob", text(edit, R.id.tv_edit_patient_name));
		// The date fields default to today with a one-based month, hence the +1: Calendar.MONTH 3
		// shows as 4.
		assertEquals(today.get(Calendar.YEAR) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DATE),
				text(edit, R.id.tb_edit_patient_year) + "/" + text(edit, R.id.tb_edit_patient_month) + "/"
						+ text(edit, R.id.tb_edit_patient_day));
		Spinner medication = (Spinner) edit.findViewById(R.id.sp_edit_patient_medication);
		medication.setSelection(2);
		// "04" and ".5" are not strict JSON numbers. Stored values of 4 and 0.5 show that the
		// screen turned them into plain numbers before uploading.
		type(edit, R.id.tb_edit_patient_month, "04");
		type(edit, R.id.tb_edit_patient_dosage, ".5");
		// The quotes and the accented letter check that the note survives JSON escaping and the
		// form's character encoding unchanged.
		type(edit, R.id.tb_edit_patient_note, "Take \"after\" meals, apr\u00e8s");
		edit.findViewById(R.id.btn_edit_patient_ok).performClick();

		assertTrue(edit.isFinishing());
		assertEquals(1, server.responses(Constants.CAMPAIGN).size());
		JSONArray responses = server.responses(Constants.CAMPAIGN).get(0).getJSONArray("responses");
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < responses.length(); i++)
			values.put(responses.getJSONObject(i).getString("prompt_id"), responses.getJSONObject(i).get("value"));
		assertEquals(today.get(Calendar.YEAR), values.get("Year"));
		assertEquals(4, values.get("Month"));
		assertEquals(today.get(Calendar.DATE), values.get("Day"));
		assertEquals(0.5, values.get("Dosage"));
		assertEquals(medication.getSelectedItem().toString(), values.get("Medication"));
		assertEquals("bob", values.get("PatientUsername"));
		assertEquals("Take \"after\" meals, apr\u00e8s", values.get("Notes"));
	}

	@Test
	public void refusedDosageStoresNothingAndKeepsTheScreenOpen() throws Exception {
		Activity edit = openEdit("alice");
		type(edit, R.id.tb_edit_patient_dosage, "ten");
		edit.findViewById(R.id.btn_edit_patient_ok).performClick();

		// "ten" goes out as a non-number for a number prompt, which the server refuses with 112
		// before anything is stored.
		assertEquals("The value of Dosage is not a number.(Error Code: 112)", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertTrue(server.responses(Constants.CAMPAIGN).isEmpty());
		edit.findViewById(R.id.btn_edit_patient_cancel).performClick();
		assertTrue(edit.isFinishing());
	}

	private static Activity openCreate(Activity menu) throws Exception {
		menu.findViewById(R.id.btn_menu_add).performClick();
		// The click only records an intent. AppHost.open builds and sets up that activity and
		// idles the main looper, so the activity's startup work is done when this returns.
		return AppHost.open(shadowOf(menu).getNextStartedActivity()).get();
	}

	/** Taps the patient's row in the started main menu and opens the screen that it starts. */
	private static Activity openEdit(String patient) throws Exception {
		Activity menu = AppHost.launch().get();
		ListView list = (ListView) menu.findViewById(R.id.lv_menu_patientList);
		// The row index is taken from the names shown, so the patient's position need not be known
		// in advance.
		shadowOf(list).performItemClick(AppHost.rows(menu).indexOf(patient));
		return AppHost.open(shadowOf(menu).getNextStartedActivity()).get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}

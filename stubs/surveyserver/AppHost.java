/*
 * The app's start: Robolectric stands in for the Android device. It starts a SurveyServer (the
 * stand-in survey server) on 127.0.0.1 with a service account, the class and the medication
 * campaign, points Constants at it, launches the manifest's launcher activity and prints the
 * patients that it lists. Run it with `mvn -q test-compile exec:exec`; the tests start the app
 * through the same methods.
 */
package surveyserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrelor.acescreeningphysician.R;
import com.zenrelor.acescreeningphysician.utility.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	public static final String SERVICE_USER = "physician";
	public static final String CAMPAIGN_CREATED = "2013-04-15 23:44:47";

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppHost.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		SurveyServer server = serve("patient.one", "patient.two");
		try {
			Activity menu = launch().get();
			System.out.println(menu.getTitle() + ": " + rows(menu));
			if (ShadowToast.getTextOfLatestToast() != null)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}

	/**
	 * Starts a stand-in server whose class holds the patients, and points Constants at it with a
	 * fresh service account; the cached token and patient list are cleared.
	 */
	public static SurveyServer serve(String... patients) throws IOException {
		SurveyServer server = new SurveyServer();
		String password = UUID.randomUUID().toString();
		server.addAccount(SERVICE_USER, password, true);
		for (String patient : patients)
			server.addAccount(patient, UUID.randomUUID().toString(), false);
		server.addClass(Constants.CLASS, "privileged", patients);
		Map<String, Boolean> numberPrompts = new HashMap<String, Boolean>();
		for (String prompt : new String[] { "Year", "Month", "Day", "Dosage" })
			numberPrompts.put(prompt, true);
		for (String prompt : new String[] { "Medication", "PatientUsername", "Notes" })
			numberPrompts.put(prompt, false);
		server.addCampaign(Constants.CAMPAIGN, CAMPAIGN_CREATED, Constants.PROFILENAME, numberPrompts);

		Constants.SERVER = "http://127.0.0.1:" + server.start(0);
		Constants.USERNAME = SERVICE_USER;
		Constants.PASSWORD = password;
		Constants.token = null;
		Constants.list_users = null;
		return server;
	}

	/** Starts the activity that the package manager gives as the app's launcher. */
	public static ActivityController<Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Starts the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> open(Intent intent) throws ClassNotFoundException {
		Class<Activity> activity = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<Activity> controller = Robolectric.buildActivity(activity, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The names in the main menu's patient list, one a row. */
	public static List<String> rows(Activity menu) {
		ListView list = (ListView) menu.findViewById(R.id.lv_menu_patientList);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_list_patient_name))
					.getText().toString());
		return rows;
	}
}

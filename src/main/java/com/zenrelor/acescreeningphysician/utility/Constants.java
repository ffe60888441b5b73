/*
 * Static settings for talking to an ohmage server: account, server address, client name, class,
 * campaign and profile identifiers, and endpoint paths, plus two fields for values shared at
 * runtime.
 */
package com.zenrelor.acescreeningphysician.utility;

import java.util.List;

public class Constants {
	public static String USERNAME = "service.account";
	public static String PASSWORD = "PASSWORD_PLACEHOLDER";
	public static String SERVER = "https://ohmage.example/";
	public static String CLIENT = "ohmage-android";
	public static String CLASS = "urn:class:ace:acescreening:patient";
	public static String CAMPAIGN = "urn:campaign:ace:medication:1";
	public static String PROFILENAME = "MedicationSurvey";

	// location on ohmage server
	public static String USER_AUTH_TOKEN = "/app/user/auth_token";
	public static String USER_READ = "/app/user/read";
	public static String USER_CREATE = "/app/user/create";
	public static String CLASS_READ = "/app/class/read";
	public static String CLASS_UPDATE = "/app/class/update";
	public static String SURVEY_UPLOAD = "/app/survey/upload";

	/**
	 * Both fields start null and are public and non-final, so any code may set them; readers must
	 * handle null.
	 */
	public static String token = null;
	public static List<String> list_users = null;

}

/*
 * Stand-in for the survey server that the app talks to, which can't be had here. It serves on
 * 127.0.0.1 only the five calls that the app makes, keeps its state in memory, and answers with
 * {"result":"success",...} or {"result":"failure","errors":[{"code":...,"text":...}]}.
 * Whoever starts it gives the service account, the class and the campaign.
 */
package surveyserver;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyServer {

	public static class Account {
		public final String password;
		public final boolean admin;
		public final boolean enabled;

		Account(String password, boolean admin, boolean enabled) {
			this.password = password;
			this.admin = admin;
			this.enabled = enabled;
		}
	}

	static class Campaign {
		final String creationTimestamp;
		final String surveyId;
		/** Prompt id to whether its value must be a number. */
		final Map<String, Boolean> numberPrompts;
		final List<JSONObject> responses = new ArrayList<JSONObject>();

		Campaign(String creationTimestamp, String surveyId, Map<String, Boolean> numberPrompts) {
			this.creationTimestamp = creationTimestamp;
			this.surveyId = surveyId;
			this.numberPrompts = numberPrompts;
		}
	}

	/** A refusal, answered as result failure with its code and text. */
	static class Refusal extends Exception {
		final String code;

		Refusal(String code, String text) {
			super(text);
			this.code = code;
		}
	}

	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, Map<String, String>> classes = new HashMap<String, Map<String, String>>();
	private final Map<String, Campaign> campaigns = new HashMap<String, Campaign>();
	private HttpServer server;

	public synchronized void addAccount(String username, String password, boolean admin) {
		accounts.put(username, new Account(password, admin, true));
	}

	/** Adds a class whose members all take the given role. */
	public synchronized void addClass(String urn, String role, String... members) {
		Map<String, String> roles = new LinkedHashMap<String, String>();
		for (String member : members)
			roles.put(member, role);
		classes.put(urn, roles);
	}

	public synchronized void addCampaign(String urn, String creationTimestamp, String surveyId,
			Map<String, Boolean> numberPrompts) {
		campaigns.put(urn, new Campaign(creationTimestamp, surveyId, numberPrompts));
	}

	public synchronized Account account(String username) {
		return accounts.get(username);
	}

	/** The class's members and their roles, in the order they joined. */
	public synchronized Map<String, String> members(String classUrn) {
		return new LinkedHashMap<String, String>(classes.get(classUrn));
	}

	/** The survey responses stored for the campaign, each with its uploader as "username". */
	public synchronized List<JSONObject> responses(String campaignUrn) {
		return new ArrayList<JSONObject>(campaigns.get(campaignUrn).responses);
	}

	/** Starts serving on 127.0.0.1 at the port, or a free one for 0, and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			Map<String, String> params = params(exchange);
			synchronized (this) {
				answer = answer(exchange.getRequestURI().getPath(), params);
			}
		} catch (Refusal refusal) {
			answer = failure(refusal.code, refusal.getMessage());
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String path, Map<String, String> params) throws Refusal, JSONException {
		JSONObject success = new JSONObject().put("result", "success");
		switch (path) {
		case "/app/user/auth_token":
			Account account = accounts.get(params.get("user"));
			if (account == null || !account.enabled || !account.password.equals(params.get("password")))
				throw new Refusal("101", "Unknown user or wrong password.");
			String token = UUID.randomUUID().toString();
			tokens.put(token, params.get("user"));
			return success.put("token", token);
		case "/app/class/read":
			user(params);
			JSONObject data = new JSONObject();
			for (String urn : required(params, "class_urn_list").split(","))
				data.put(urn, new JSONObject().put("users", new JSONObject(classOf(urn))));
			return success.put("data", data);
		case "/app/user/create":
			user(params);
			String username = required(params, "username");
			String password = required(params, "password");
			if (accounts.containsKey(username))
				throw new Refusal("104", "The user already exists: " + username);
			accounts.put(username, new Account(password, Boolean.parseBoolean(params.get("admin")),
					Boolean.parseBoolean(params.get("enabled"))));
			return success;
		case "/app/class/update":
			user(params);
			Map<String, String> members = classOf(required(params, "class_urn"));
			Map<String, String> added = new LinkedHashMap<String, String>();
			for (String entry : required(params, "user_role_list_add").split(",")) {
				String[] userRole = entry.split(";");
				if (userRole.length != 2 || !accounts.containsKey(userRole[0]))
					throw new Refusal("106", "Unknown user in the role list: " + entry);
				added.put(userRole[0], userRole[1]);
			}
			members.putAll(added);
			return success;
		case "/app/survey/upload":
			String uploader = user(params);
			Campaign campaign = campaigns.get(required(params, "campaign_urn"));
			if (campaign == null)
				throw new Refusal("107", "Unknown campaign: " + params.get("campaign_urn"));
			if (!campaign.creationTimestamp.equals(params.get("campaign_creation_timestamp")))
				throw new Refusal("108", "The campaign's creation timestamp is out of date.");
			List<JSONObject> surveys = surveys(campaign, required(params, "surveys"));
			for (JSONObject survey : surveys)
				campaign.responses.add(survey.put("username", uploader));
			return success;
		default:
			return null;
		}
	}

	/**
	 * Checks every survey against the campaign before any of them is stored. The text must be
	 * strict JSON (Jackson's parser reads it), as Android's org.json alone also takes 04 or .5.
	 */
	private static List<JSONObject> surveys(Campaign campaign, String text) throws Refusal {
		List<JSONObject> surveys = new ArrayList<JSONObject>();
		try (JsonParser parser = new JsonFactory().createParser(text)) {
			while (parser.nextToken() != null)
				;
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject survey = array.getJSONObject(i);
				if (!campaign.surveyId.equals(survey.getString("survey_id")))
					throw new Refusal("110", "Unknown survey: " + survey.getString("survey_id"));
				JSONArray responses = survey.getJSONArray("responses");
				for (int j = 0; j < responses.length(); j++) {
					String promptId = responses.getJSONObject(j).getString("prompt_id");
					Boolean number = campaign.numberPrompts.get(promptId);
					if (number == null)
						throw new Refusal("111", "Unknown prompt: " + promptId);
					if (number && !(responses.getJSONObject(j).get("value") instanceof Number))
						throw new Refusal("112", "The value of " + promptId + " is not a number.");
				}
				surveys.add(survey);
			}
		} catch (JSONException | IOException ex) {
			throw new Refusal("109", "The surveys are not valid JSON: " + ex.getMessage());
		}
		return surveys;
	}

	/** Returns the user that the request's token was issued to. */
	private String user(Map<String, String> params) throws Refusal {
		String user = tokens.get(params.get("auth_token"));
		if (user == null)
			throw new Refusal("102", "Unknown or missing authentication token.");
		return user;
	}

	private Map<String, String> classOf(String urn) throws Refusal {
		Map<String, String> members = classes.get(urn);
		if (members == null)
			throw new Refusal("105", "Unknown class: " + urn);
		return members;
	}

	private static String required(Map<String, String> params, String name) throws Refusal {
		String value = params.get(name);
		if (value == null || value.isEmpty())
			throw new Refusal("103", "Missing or empty parameter: " + name);
		return value;
	}

	private static JSONObject failure(String code, String text) {
		try {
			return new JSONObject().put("result", "failure").put("errors",
					new JSONArray().put(new JSONObject().put("code", code).put("text", text)));
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Reads a urlencoded form or a multipart/form-data body into its fields. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> params = new HashMap<String, String>();
		Matcher boundary = BOUNDARY.matcher(type);
		if (!boundary.find()) {
			Charset charset = charset(type, StandardCharsets.ISO_8859_1);
			for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&"))
				if (pair.contains("="))
					params.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), charset),
							URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), charset));
			return params;
		}
		// ISO-8859-1 maps each byte to one char, so the parts can be cut as text and re-read as bytes.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0)
				continue;
			String headers = part.substring(0, end);
			Matcher name = NAME.matcher(headers);
			if (name.find()) {
				String value = part.substring(end + 4, part.length() - 2);
				params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1),
						charset(headers, StandardCharsets.UTF_8)));
			}
		}
		return params;
	}

	private static Charset charset(String contentType, Charset otherwise) {
		Matcher charset = CHARSET.matcher(contentType);
		return charset.find() ? Charset.forName(charset.group(1)) : otherwise;
	}

}

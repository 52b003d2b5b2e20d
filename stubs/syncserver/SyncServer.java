/*
 * Stand-in for the app's sync server, which can't be had here. It keeps accounts in memory (a
 * plain sign-in stand-in) and merges each account's pantry, list names and list entries for real,
 * the newer "mod" winning, and stores pictures. It speaks the app's protocol: form-encoded POSTs
 * signed with a lowercase hex SHA-256 "signature" header, answered with one line of JSON
 * {"code":N,"message":"...","data":"<JSON text>"}, 100 meaning OK. It listens on 127.0.0.1.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServer {
	static final int OK = 100;
	static final int BAD_SIGNATURE = 122;
	static final int EMAIL_TAKEN = 236;
	static final int MISSING_LOGIN = 237;
	static final int WRONG_LOGIN = 238;
	static final int NOT_AUTHORIZED = 239;
	static final int NO_IMAGE = 240;
	static final int BAD_REQUEST = 241;

	/** The lists a device sends, currentIndex0 and currentIndex1 */
	static final int LISTS = 2;

	static class Account {
		String password;
		String userId;
		String auth;
		final Map<String, JSONObject> pantry = new LinkedHashMap<>();
		final JSONObject[] listNames = new JSONObject[LISTS];
		final Map<String, JSONObject>[] current = newLists();
		final Map<String, JSONObject> images = new HashMap<>();

		@SuppressWarnings("unchecked")
		private static Map<String, JSONObject>[] newLists() {
			Map<String, JSONObject>[] lists = new Map[LISTS];
			for (int l = 0; l < LISTS; l++) {
				lists[l] = new LinkedHashMap<>();
			}
			return lists;
		}
	}

	private final HttpServer server;
	private final Map<String, Account> accountsByEmail = new HashMap<>();
	private final Map<String, Account> accountsById = new HashMap<>();

	public SyncServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		SyncServer syncServer = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Sync server stand-in listening on http://127.0.0.1:" + syncServer.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject reply;
		try {
			Map<String, String> form = new LinkedHashMap<>();
			StringBuilder signed = new StringBuilder();
			for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
				String[] nameValue = pair.split("=", 2);
				String name = URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8);
				String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
				form.put(name, value);
				signed.append(signed.length() > 0 ? "&" : "").append(name).append('=').append(value);
			}
			if (!sha256(signed.toString()).equals(exchange.getRequestHeaders().getFirst("signature"))) {
				reply = reply(BAD_SIGNATURE, "The signature does not match.", null);
			} else {
				synchronized (this) {
					reply = answer(exchange.getRequestURI().getPath(), form);
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			reply = reply(BAD_REQUEST, "Bad request: " + e.getMessage(), null);
		}
		byte[] bytes = (reply.toString() + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject answer(String path, Map<String, String> form) throws JSONException {
		if (path.equals("/signup") || path.equals("/login")) {
			String email = form.getOrDefault("email", "");
			String password = form.getOrDefault("password", "");
			if (email.isEmpty() || password.isEmpty()) {
				return reply(MISSING_LOGIN, "Email and password are required.", null);
			}
			Account account = accountsByEmail.get(email);
			if (path.equals("/signup")) {
				if (account != null) {
					return reply(EMAIL_TAKEN, "That email already has an account.", null);
				}
				account = new Account();
				account.password = password;
				account.userId = "u" + (accountsById.size() + 1);
				account.auth = UUID.randomUUID().toString().replace("-", "");
				accountsByEmail.put(email, account);
				accountsById.put(account.userId, account);
			} else if (account == null || !account.password.equals(password)) {
				return reply(WRONG_LOGIN, "Wrong email or password.", null);
			}
			return reply(OK, "OK", new JSONObject().put("userId", account.userId).put("auth", account.auth));
		}

		Account account = accountsById.get(form.get("userid"));
		if (account == null || !account.auth.equals(form.get("auth"))) {
			return reply(NOT_AUTHORIZED, "Not authorized.", null);
		}
		if (path.equals("/sync")) {
			return reply(OK, "OK", sync(account, form));
		}
		if (path.equals("/sync_image")) {
			String action = form.getOrDefault("action", "");
			if (action.equals("uploadImage")) {
				JSONObject image = new JSONObject(form.get("imageData"));
				mergeById(account.images, image);
				return reply(OK, "OK", null);
			}
			if (action.equals("requestImage")) {
				JSONObject image = account.images.get(form.get("requestImageId"));
				return image == null ? reply(NO_IMAGE, "No such image.", null) : reply(OK, "OK", image);
			}
		}
		return reply(BAD_REQUEST, "Unknown request.", null);
	}

	/**
	 * Merges what the device sent into the account and answers the merged state.
	 */
	private JSONObject sync(Account account, Map<String, String> form) throws JSONException {
		JSONArray pantry = new JSONObject(form.getOrDefault("pantry", "{}")).optJSONArray("pantry");
		for (int i = 0; pantry != null && i < pantry.length(); i++) {
			mergeById(account.pantry, pantry.getJSONObject(i));
		}
		JSONObject data = new JSONObject().put("pantry", new JSONArray(account.pantry.values()));
		for (int l = 0; l < LISTS; l++) {
			JSONObject index = new JSONObject(form.getOrDefault("currentIndex" + l, "{}"));
			JSONObject listName = index.optJSONObject("listName");
			if (listName != null && (account.listNames[l] == null || newer(listName, account.listNames[l]))) {
				account.listNames[l] = listName;
			}
			JSONArray current = index.optJSONArray("current");
			for (int i = 0; current != null && i < current.length(); i++) {
				mergeById(account.current[l], current.getJSONObject(i));
			}
			data.put("currentList" + l, new JSONObject().put("listName", account.listNames[l])
					.put("current", new JSONArray(account.current[l].values())));
		}
		return data;
	}

	/** Keeps item under its id unless the stored one is as new or newer. */
	private static void mergeById(Map<String, JSONObject> stored, JSONObject item) {
		String id = item.optString("id");
		if (!id.isEmpty() && (!stored.containsKey(id) || newer(item, stored.get(id)))) {
			stored.put(id, item);
		}
	}

	private static boolean newer(JSONObject item, JSONObject than) {
		return item.optLong("mod") > than.optLong("mod");
	}

	private static JSONObject reply(int code, String message, JSONObject data) {
		try {
			return new JSONObject().put("code", code).put("message", message).put("data", data == null ? "" : data.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Stand-in for a Proxmox VE server, which can't run here. Not a rebuild of Proxmox: a small generic store of
 * API answers (loaded from a data file such as stubs/pve-data.json) served over HTTPS on 127.0.0.1 by
 * MockWebServer, with a self-signed certificate made at start, and the few rules that the library needs:
 * ticket and API token login, GET of stored answers, POST/PUT/DELETE changing the store, and the guest agent.
 *
 * A DELETE removes what is stored at and below its path, and from a list stored at the parent path the items whose
 * first field is the last path segment.
 *
 * Start: PveStandIn <port> <data-file> <user> <password> <api-token>
 * (user as Proxmox names it, e.g. root@pam; the token as sent after "PVEAPIToken=").
 */
package pve;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class PveStandIn extends Dispatcher implements Closeable {
	private static final String API = "/api2/json";
	private static final String[] NOT_STORED = {"node", "vmid", "delete", "skiplock", "digest"};

	private final Map<String, JsonElement> store = new LinkedHashMap<>();
	private final Map<String, String[]> tickets = new HashMap<>(); // ticket -> {user, CSRF token}
	private final Map<String, String> frozen = new HashMap<>(); // VM path -> fsfreeze status
	private final String user;
	private final String password;
	private final String apiToken;
	private final MockWebServer server = new MockWebServer();
	private int counter;

	public PveStandIn(Path dataFile, String user, String password, String apiToken) throws IOException {
		JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
		data.entrySet().forEach(e -> store.put(e.getKey(), e.getValue()));
		this.user = user;
		this.password = password;
		this.apiToken = apiToken;
	}

	/** Starts to listen on 127.0.0.1 at the port (0: a free one). */
	public PveStandIn start(int port) throws IOException {
		HeldCertificate certificate = new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
		server.setDispatcher(this);
		server.start(InetAddress.getByName("127.0.0.1"), port);
		return this;
	}

	public int getPort() {
		return server.getPort();
	}

	/** What is stored under a key (an API path below /api2/json, a query allowed), or null. */
	public synchronized JsonElement stored(String key) {
		return store.get(API + key);
	}

	@Override
	public void close() {
		server.close();
	}

	@Override
	public synchronized MockResponse dispatch(RecordedRequest request) {
		String method = request.getMethod();
		String target = request.getTarget();
		String body = request.getBody() == null ? "" : request.getBody().utf8();
		System.out.println(method + " " + target + (body.isEmpty() ? "" : " " + body));
		String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
		String query = target.contains("?") ? URLDecoder.decode(target.substring(target.indexOf('?') + 1), StandardCharsets.UTF_8) : null;
		JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();

		if ("POST".equals(method) && path.equals(API + "/access/ticket")) {
			return login(json);
		}
		String caller = authorize(request);
		if (caller == null) {
			return error(401, "No ticket");
		}
		if (path.contains("/agent/")) {
			return agent(path, query, json);
		}
		switch (method) {
			case "GET":
				return read(path, query);
			case "POST":
			case "PUT":
				return write(path, json, caller);
			case "DELETE":
				return remove(path, caller);
			default:
				return error(501, "Method '" + method + " " + path + "' not implemented");
		}
	}

	private MockResponse login(JsonObject json) {
		if (!user.equals(text(json, "username")) || !password.equals(text(json, "password"))) {
			return error(401, "authentication failure");
		}
		// These tickets never expire and are not signed, unlike Proxmox VE, whose tickets are
		// signed and run out after two hours.
		String ticket = "PVE:" + user + ":" + Long.toHexString(System.currentTimeMillis() / 1000).toUpperCase() + "::" + UUID.randomUUID();
		String csrf = Long.toHexString(System.currentTimeMillis() / 1000).toUpperCase() + ":" + UUID.randomUUID();
		tickets.put(ticket, new String[] {user, csrf});
		JsonObject data = new JsonObject();
		data.addProperty("username", user);
		data.addProperty("ticket", ticket);
		data.addProperty("CSRFPreventionToken", csrf);
		return ok(data);
	}

	/** The caller's user, or null when neither the ticket (with its CSRF token on writes) nor the API token holds. */
	private String authorize(RecordedRequest request) {
		String authorization = request.getHeaders().get("Authorization");
		if (authorization != null) {
			return authorization.equals("PVEAPIToken=" + apiToken) ? apiToken.split("!")[0] : null;
		}
		String cookie = request.getHeaders().get("Cookie");
		String ticket = cookie == null ? null : cookie.replaceFirst("^.*PVEAuthCookie=([^;]*).*$", "$1");
		String[] session = tickets.get(ticket);
		if (session == null) {
			return null;
		}
		boolean write = !"GET".equals(request.getMethod());
		return !write || session[1].equals(request.getHeaders().get("CSRFPreventionToken")) ? session[0] : null;
	}

	private MockResponse read(String path, String query) {
		JsonElement value = query == null ? null : store.get(path + "?" + query);
		if (value == null) {
			value = store.get(path);
		}
		if (value == null && path.endsWith("/pending")) {
			value = pending(path);
		}
		if (value == null) {
			return notExist(path);
		}
		String start = parameter(query, "start");
		String limit = parameter(query, "limit");
		if (value.isJsonArray() && start != null && limit != null) {
			JsonArray all = value.getAsJsonArray();
			JsonArray slice = new JsonArray();
			int from = Integer.parseInt(start);
			for (int i = from; i < all.size() && i < from + Integer.parseInt(limit); i++) {
				slice.add(all.get(i));
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("total", all.size());
			answer.add("data", slice);
			return json(200, "OK", answer);
		}
		return ok(value);
	}

	/** The pending list of a VM made from its config: one {key, value} item a config key. */
	private JsonElement pending(String path) {
		// Each item here has only the key and value taken from the config. Proxmox VE also marks
		// pending changes and deletions with pending and delete fields, which this code never
		// gives.
		JsonElement config = store.get(path.substring(0, path.length() - "/pending".length()) + "/config");
		if (config == null) {
			return null;
		}
		JsonArray items = new JsonArray();
		for (Map.Entry<String, JsonElement> entry : config.getAsJsonObject().entrySet()) {
			JsonObject item = new JsonObject();
			item.addProperty("key", entry.getKey());
			item.add("value", entry.getValue());
			items.add(item);
		}
		return items;
	}

	private MockResponse write(String path, JsonObject json, String caller) {
		JsonElement current = store.get(path);
		if (current != null && current.isJsonObject()) {
			JsonObject object = current.getAsJsonObject();
			json.entrySet().stream().filter(e -> !Arrays.asList(NOT_STORED).contains(e.getKey()))
					.forEach(e -> object.add(e.getKey(), e.getValue()));
			String delete = text(json, "delete");
			if (delete != null) {
				Arrays.stream(delete.split("[,; ]+")).forEach(object::remove);
			}
		} else if (current != null && current.isJsonArray()) {
			current.getAsJsonArray().add(json);
		} else {
			store.put(path, json);
		}
		// Every write answers with a UPID and takes effect at once. In Proxmox VE some calls, such
		// as a config PUT, return null, and task calls finish later.
		return ok(upid(path, text(json, "vmid"), caller));
	}

	private MockResponse remove(String path, String caller) {
		boolean found = store.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
		String parent = path.substring(0, path.lastIndexOf('/'));
		String last = path.substring(path.lastIndexOf('/') + 1);
		for (Map.Entry<String, JsonElement> entry : store.entrySet()) {
			if (entry.getKey().split("\\?")[0].equals(parent) && entry.getValue().isJsonArray()) {
				found |= entry.getValue().getAsJsonArray().asList().removeIf(item -> holds(item, last));
			}
		}
		return found ? ok(upid(path, null, caller)) : notExist(path);
	}

	private static boolean holds(JsonElement item, String value) {
		// the first field of a list item names it (name, vmid, storage, upid, ...); a parent field must not count
		JsonElement first = item.isJsonObject() ? item.getAsJsonObject().entrySet().stream().findFirst().map(Map.Entry::getValue).orElse(null) : null;
		return first != null && first.isJsonPrimitive() && first.getAsString().equals(value);
	}

	private MockResponse agent(String path, String query, JsonObject json) {
		String vm = path.substring(0, path.indexOf("/agent/"));
		String command = path.substring(path.indexOf("/agent/") + "/agent/".length());
		JsonElement config = store.get(vm + "/config");
		if (config == null) {
			return notExist(vm);
		}
		String agent = text(config.getAsJsonObject(), "agent");
		if (agent == null || !(agent.startsWith("1") || agent.contains("enabled=1"))) {
			return error(500, "No QEMU guest agent configured");
		}
		JsonObject result = new JsonObject();
		switch (command) {
			case "fsfreeze-freeze":
			case "fsfreeze-thaw":
				frozen.put(vm, command.equals("fsfreeze-freeze") ? "frozen" : "thawed");
				// The result is always 1, unlike the QEMU guest agent, whose fsfreeze-freeze
				// result is the number of file systems frozen.
				result.addProperty("result", 1);
				return ok(result);
			case "fsfreeze-status":
				result.addProperty("result", frozen.getOrDefault(vm, "thawed"));
				return ok(result);
			case "exec":
				// Nothing runs in the guest: the stored exec-status reports that the command
				// exited at once with code 0.
				int pid = 1000 + ++counter;
				JsonObject status = new JsonObject();
				status.addProperty("exited", 1);
				status.addProperty("exitcode", 0);
				store.put(vm + "/agent/exec-status?pid=" + pid, status);
				result.addProperty("pid", pid);
				return ok(result);
			case "file-write":
				String content = text(json, "content");
				String encode = text(json, "encode");
				if (content != null && ("0".equals(encode) || "false".equals(encode))) {
					// encode 0: the caller sent the agent's base64 buffer, which the guest gets decoded
					try {
						content = new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
					} catch (IllegalArgumentException e) {
						return error(500, "can't write to file: invalid base64");
					}
				}
				JsonObject file = new JsonObject();
				file.addProperty("content", content);
				// bytes-read counts the chars of the decoded text rather than its bytes, so it
				// differs from the agent for non-ASCII content.
				file.addProperty("bytes-read", content == null ? 0 : content.length());
				store.put(vm + "/agent/file-read?file=" + text(json, "file"), file);
				return ok(JsonNull.INSTANCE);
			default:
				return read(path, query);
		}
	}

	private String upid(String path, String vmid, String caller) {
		String[] segments = path.substring(API.length()).split("/");
		String node = segments.length > 2 && segments[1].equals("nodes") ? segments[2] : "";
		for (int i = 0; i + 1 < segments.length && vmid == null; i++) {
			vmid = segments[i].equals("qemu") ? segments[i + 1] : null;
		}
		counter++;
		// The task type is the last path segment, unlike Proxmox VE, which uses type names such as
		// qmstart. The pid is 4000 plus the counter.
		return String.format("UPID:%s:%08X:%08X:%08X:%s:%s:%s:", node, 4000 + counter, counter,
				System.currentTimeMillis() / 1000, segments[segments.length - 1], vmid == null ? "" : vmid, caller);
	}

	private static String parameter(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static String text(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static MockResponse ok(Object data) {
		JsonObject answer = new JsonObject();
		answer.add("data", data instanceof JsonElement ? (JsonElement) data : new JsonPrimitive((String) data));
		return json(200, "OK", answer);
	}

	private static MockResponse notExist(String path) {
		return error(500, "'" + path.substring(API.length()) + "' does not exist");
	}

	private static MockResponse error(int code, String reason) {
		return json(code, reason, JsonParser.parseString("{\"data\":null}").getAsJsonObject());
	}

	private static MockResponse json(int code, String reason, JsonObject answer) {
		return new MockResponse.Builder().status("HTTP/1.1 " + code + " " + reason)
				.setHeader("Content-Type", "application/json;charset=UTF-8").body(answer.toString()).build();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("usage: PveStandIn <port> <data-file> <user> <password> <api-token>");
			System.exit(2);
		}
		try (PveStandIn standIn = new PveStandIn(Path.of(args[1]), args[2], args[3], args[4]).start(Integer.parseInt(args[0]))) {
			System.out.println("Proxmox VE stand-in listening on https://127.0.0.1:" + standIn.getPort());
			new CountDownLatch(1).await();
		}
	}
}

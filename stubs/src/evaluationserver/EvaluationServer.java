/*
 * Stand-in for the app's server at 203.0.113.10 (index.php/evaluation/..., index.php/callback/index
 * and the image files under /upload/), which cannot be had here. It also stands in for the SMS
 * gateway (codes and temporary passwords are written to this server's output) and for the Weibo
 * sign-in service (callback/index accepts the token it is given and signs that account in).
 * JDK only. State lives in memory while it runs. The catalogue (groups, questions, options, plans,
 * stories) is read from the INSERT lines of src/main/res/raw/content, the file the app ships.
 * Every answer is JSON: {"f":1,...} or {"f":0,"m":"<code of utils/ErrorList.java>"}; the meaning
 * of each code is the text of err_* in res/values/strings_net.xml. Shapes: README, section Stand-ins.
 *
 * Run alone:  java stubs/src/evaluationserver/EvaluationServer.java [port] [content file]
 * and point the app's HTTP proxy (http.proxyHost/http.proxyPort) at it.
 */
package evaluationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EvaluationServer {

	/** A failure answered as {"f":0,"m":code}. */
	static class Fail extends RuntimeException {
		final String code;

		Fail(String code) {
			super(code);
			this.code = code;
		}
	}

	static class User {
		long uid;
		String mobile = "", pwd, tmpPwd, name = "", fullname = "", email = "", avatar = "";
		int gender = 2;
		long created, updated;
		String sk, security;
		int st;
	}

	static class Baby {
		long bid, uid;
		String name, avatar = "";
		long birthday, created;
		int gender;
		/** uid -> {relate, permission} */
		Map<Long, String[]> relations = new LinkedHashMap<>();
	}

	static class TmpUser {
		long uid, bid, birthday, created;
		int sex;
		String device;
	}

	static class Result {
		long rid, uid, tmpUid, bid, stamp;
		int group, level;
		/** group_3_id -> sum (level 2) */
		Map<Integer, Long> sums = new LinkedHashMap<>();
		long score;
		Map<String, Object> report;
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, List<Map<String, Object>>> catalogue = new LinkedHashMap<>();
	private final Map<Long, Map<String, Object>> groups = new HashMap<>();
	private final Map<Long, Long> contentGroup = new HashMap<>();
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, Long> weibo = new HashMap<>();
	private final Map<String, String> regCodes = new HashMap<>();
	private final Map<String, Integer> vps = new HashMap<>();
	private final Map<Long, Baby> babies = new LinkedHashMap<>();
	private final Map<Long, TmpUser> tmpUsers = new HashMap<>();
	private final Map<Long, Result> results = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Integer> pushSettings = new HashMap<>();
	private final List<String> feedback = new ArrayList<>();
	private final List<Map<String, Object>> actionInputs = new ArrayList<>();
	private final Map<String, String> sms = new HashMap<>();
	private long nextUid = 1001, nextBid = 101, nextTmpUid = 5001, nextTmpBid = 7001,
			nextRid = 501;
	private HttpServer http;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File content = new File(args.length > 1 ? args[1] : "src/main/res/raw/content");
		new EvaluationServer(content).start(port);
		System.out.println("EvaluationServer on 127.0.0.1:" + port + ", catalogue " + content);
	}

	public EvaluationServer(File content) throws IOException {
		readCatalogue(content);
	}

	public EvaluationServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/** The last SMS "sent" to this mobile (the gateway stand-in prints it too). */
	public synchronized String lastSms(String mobile) {
		return sms.get(mobile);
	}

	private void sendSms(String mobile, String text) {
		sms.put(mobile, text);
		System.out.println("[SMS to " + mobile + "] " + text);
	}

	// ---------------------------------------------------------------- HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/upload/")) {
				serveFile(ex, path);
				return;
			}
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> parts = new HashMap<>();
			readParams(ex, p, parts);
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("f", 1);
			try {
				String name = path.substring(path.lastIndexOf('/') + 1);
				if (path.endsWith("/callback/index")) {
					weiboSignin(p, out);
				} else if (path.startsWith("/index.php/evaluation/")) {
					call(name, p, parts, out);
				} else {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
			} catch (Fail f) {
				out.clear();
				out.put("f", 0);
				out.put("m", f.code);
			} catch (RuntimeException e) {
				e.printStackTrace();
				out.clear();
				out.put("f", 0);
				out.put("m", "600");
			}
			send(ex, 200, "application/json; charset=UTF-8",
					Json.write(out).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		byte[] data = files.get(path);
		String query = ex.getRequestURI().getQuery();
		if (data != null && query != null && query.contains("s=")) {
			Map<String, String> q = new HashMap<>();
			parseForm(query, q);
			User u = users.get(toLong(q.get("u")));
			if (u == null || !u.security.equals(q.get("s"))) {
				send(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		if (data == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "image/jpeg", data);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body)
			throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void readParams(HttpExchange ex, Map<String, String> p,
			Map<String, byte[]> parts) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9))
					.getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, boundary, 0);
			while (at >= 0) {
				int start = at + boundary.length + 2;
				int next = indexOf(body, boundary, start);
				if (next < 0) {
					break;
				}
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
				String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
				if (head.contains("filename=")) {
					parts.put(name, value);
				} else {
					p.put(name, new String(value, StandardCharsets.UTF_8));
				}
				at = next;
			}
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), p);
		}
	}

	private static void parseForm(String form, Map<String, String> p) {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- endpoints

	private void call(String name, Map<String, String> p, Map<String, byte[]> parts,
			Map<String, Object> out) {
		long now = System.currentTimeMillis() / 1000L;
		switch (name) {
		case "tmp_reg": {
			if (p.containsKey("device_id")) {
				pushSettings.putIfAbsent(p.get("device_id"), 1);
				return;
			}
			TmpUser t = new TmpUser();
			t.uid = nextTmpUid++;
			t.bid = nextTmpBid++;
			t.sex = (int) need(p, "sex");
			t.birthday = need(p, "bd");
			t.device = text(p, "d");
			t.created = now;
			tmpUsers.put(t.uid, t);
			out.put("tmp_uid", t.uid);
			out.put("tmp_bid", t.bid);
			return;
		}
		case "tmp_post": {
			TmpUser t = tmpUsers.get(need(p, "tmp_uid"));
			if (t == null) {
				throw new Fail("201");
			}
			if (t.bid != need(p, "tmp_bid")) {
				throw new Fail("202");
			}
			out.putAll(evaluate(0, t.uid, t.bid, p));
			out.put("tmp_uid", t.uid);
			out.put("tmp_bid", t.bid);
			return;
		}
		case "post": {
			User u = auth(p, "u");
			out.putAll(evaluate(u.uid, 0, related(u, need(p, "bid")).bid, p));
			return;
		}
		case "reg": {
			String m = mobile(p, "m");
			if (byMobile(m) != null) {
				throw new Fail("106");
			}
			String code = digits(4);
			regCodes.put(m, code);
			sendSms(m, "注册验证码 " + code);
			return;
		}
		case "reg_auth": {
			String m = mobile(p, "m");
			if (regCodes.get(m) == null || !regCodes.get(m).equals(p.get("p"))) {
				throw new Fail("107");
			}
			regCodes.remove(m);
			int vp = 100000 + random.nextInt(900000);
			vps.put(m, vp);
			out.put("vp", vp);
			return;
		}
		case "setpwd": {
			String m = mobile(p, "m");
			Integer vp = vps.get(m);
			if (vp == null || !String.valueOf(vp).equals(p.get("vp"))) {
				throw new Fail("121");
			}
			if (byMobile(m) != null) {
				throw new Fail("106");
			}
			User u = newUser();
			u.mobile = m;
			u.name = m;
			u.pwd = text(p, "pwd");
			vps.remove(m);
			session(u, out, "u");
			return;
		}
		case "signin": {
			User u = byMobile(mobile(p, "m"));
			if (u == null) {
				throw new Fail("122");
			}
			String pwd = text(p, "p");
			if (!pwd.equals(u.pwd) && !pwd.equals(u.tmpPwd)) {
				throw new Fail("120");
			}
			session(u, out, "u");
			return;
		}
		case "f_pin": {
			User u = byMobile(mobile(p, "m"));
			if (u == null) {
				throw new Fail("122");
			}
			u.tmpPwd = digits(6);
			sendSms(u.mobile, "临时密码 " + u.tmpPwd);
			return;
		}
		case "chg_pin": {
			User u = auth(p, "u");
			String cp = text(p, "cp");
			if (!cp.equals(u.pwd) && !cp.equals(u.tmpPwd)) {
				throw new Fail("123");
			}
			u.pwd = text(p, "np");
			u.tmpPwd = null;
			u.updated = now;
			return;
		}
		case "chg_mobile": {
			User u = auth(p, "u");
			if (!text(p, "p").equals(u.pwd)) {
				throw new Fail("120");
			}
			String nm = mobile(p, "nm");
			if (nm.equals(u.mobile)) {
				throw new Fail("241");
			}
			if (byMobile(nm) != null) {
				throw new Fail("240");
			}
			u.mobile = nm;
			u.updated = now;
			return;
		}
		case "edit_user": {
			User u = auth(p, "u");
			String email = p.getOrDefault("email", "");
			if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+")) {
				throw new Fail("304");
			}
			u.name = p.getOrDefault("n", u.name);
			u.fullname = p.getOrDefault("fn", u.fullname);
			u.email = email;
			u.gender = p.containsKey("gender") ? gender(p, "gender") : u.gender;
			u.avatar = avatar(u.uid, p, parts, u.avatar);
			u.updated = now;
			return;
		}
		case "get_user_info": {
			auth(p, "u");
			User t = users.get(toLong(p.get("uid")));
			if (t == null) {
				throw new Fail("303");
			}
			out.put("name", t.name);
			out.put("fullname", t.fullname);
			out.put("gender", t.gender);
			out.put("email", t.email);
			out.put("activited", 1);
			out.put("mobile", toLong(t.mobile));
			out.put("avatar", t.avatar);
			out.put("created", t.created);
			out.put("update", t.updated);
			return;
		}
		case "create_bb": {
			User u = auth(p, "u");
			Baby b = new Baby();
			b.bid = nextBid++;
			b.uid = u.uid;
			b.name = babyName(p);
			b.birthday = need(p, "bd");
			b.gender = gender(p, "g");
			b.created = now;
			b.avatar = avatar(u.uid, p, parts, "");
			b.relations.put(u.uid, new String[] { p.getOrDefault("r", ""), "1" });
			babies.put(b.bid, b);
			out.put("b", b.bid);
			out.put("ct", b.created);
			return;
		}
		case "edit_bb": {
			User u = auth(p, "u");
			Baby b = related(u, need(p, "b"));
			b.name = babyName(p);
			b.birthday = need(p, "bd");
			b.gender = gender(p, "g");
			// r (always "A_1" from the app) leaves the relation text given at create_bb as it is
			b.avatar = avatar(b.uid, p, parts, b.avatar);
			return;
		}
		case "del_bb": {
			User u = auth(p, "u");
			Baby b = related(u, need(p, "b"));
			if (!"1".equals(b.relations.get(u.uid)[1])) {
				throw new Fail("131");
			}
			babies.remove(b.bid);
			results.values().removeIf(r -> r.bid == b.bid && r.uid != 0);
			return;
		}
		case "get_bb": {
			User u = auth(p, "uid");
			Map<String, Object> rs = new LinkedHashMap<>();
			rs.put("baby", babyRows(u));
			out.put("rs", rs);
			return;
		}
		case "set_report": {
			User u = auth(p, "u");
			Baby b = related(u, need(p, "b"));
			TmpUser t = tmpUsers.get(need(p, "tmp_uid"));
			if (t == null) {
				throw new Fail("201");
			}
			if (t.bid != need(p, "tmp_bid")) {
				throw new Fail("202");
			}
			List<Result> moved = new ArrayList<>();
			for (String rid : text(p, "rid").split("[^0-9]+")) {
				Result r = rid.isEmpty() ? null : results.get(Long.parseLong(rid));
				if (r == null || r.tmpUid != t.uid) {
					throw new Fail("205");
				}
				moved.add(r);
			}
			if (moved.isEmpty()) {
				throw new Fail("205");
			}
			for (Result r : moved) {
				r.tmpUid = 0;
				r.uid = u.uid;
				r.bid = b.bid;
			}
			return;
		}
		case "del_report": {
			Result r = results.get(need(p, "rid"));
			boolean own;
			if (p.containsKey("tmp_u")) {
				own = r != null && r.tmpUid == need(p, "tmp_u");
			} else {
				User u = auth(p, "u");
				own = r != null && r.uid != 0 && babies.containsKey(r.bid)
						&& babies.get(r.bid).relations.containsKey(u.uid);
			}
			if (!own) {
				throw new Fail("205");
			}
			results.remove(r.rid);
			return;
		}
		case "setting": {
			String who = p.containsKey("u") ? "u" + auth(p, "u").uid : "d" + text(p, "d");
			String v = text(p, "setting");
			if (!v.equals("0") && !v.equals("1")) {
				throw new Fail("260");
			}
			pushSettings.put(who, Integer.valueOf(v));
			return;
		}
		case "suggestion": {
			String who = p.containsKey("uid") ? "u" + auth(p, "uid").uid : "guest";
			String content = p.getOrDefault("content", "").trim();
			if (content.isEmpty()) {
				throw new Fail("250");
			}
			feedback.add(who + ": " + content);
			System.out.println("[feedback] " + who + ": " + content);
			return;
		}
		case "check_version":
			out.put("version_id", "1.0");
			return;
		case "set_tmp_device":
			related(auth(p, "u"), need(p, "b"));
			return;
		case "parent_input":
		case "child_input": {
			User u = auth(p, "u");
			Object rows = parseJson(text(p, name.equals("child_input") ? "child" : "parents"));
			if (!(rows instanceof List)) {
				throw new Fail("204");
			}
			for (Object row : (List<?>) rows) {
				if (!(row instanceof Map)) {
					throw new Fail("204");
				}
				related(u, toLong(((Map<?, ?>) row).get("bid")));
				@SuppressWarnings("unchecked")
				Map<String, Object> record = new LinkedHashMap<>((Map<String, Object>) row);
				record.put("kind", name);
				actionInputs.add(record);
			}
			return;
		}
		case "sync_user_info": {
			User u = auth(p, "u");
			long since = toLong(p.getOrDefault("time", "0"));
			Map<String, Object> rs = new LinkedHashMap<>();
			List<Object> userRows = new ArrayList<>();
			List<Long> seen = new ArrayList<>();
			userRows.add(userRow(u));
			seen.add(u.uid);
			List<Object> reports = new ArrayList<>();
			for (Baby b : babies.values()) {
				if (!b.relations.containsKey(u.uid)) {
					continue;
				}
				if (!seen.contains(b.uid)) {
					seen.add(b.uid);
					userRows.add(userRow(users.get(b.uid)));
				}
				for (Result r : results.values()) {
					if (r.uid != 0 && r.bid == b.bid && r.stamp >= since) {
						Map<String, Object> row = new LinkedHashMap<>(r.report);
						row.put("bid", r.bid);
						row.put("group_id", r.group);
						reports.add(row);
					}
				}
			}
			rs.put("user", userRows);
			rs.put("baby", babyRows(u));
			rs.put("report", reports);
			out.put("rs", rs);
			out.put("time", now);
			return;
		}
		case "sync": {
			long since = toLong(p.getOrDefault("bt", "0"));
			Map<String, Object> rs = new LinkedHashMap<>();
			String[][] tables = { { "eva_group", "eva_group" }, { "content", "content" },
					{ "contentValue", "content_value" }, { "plan", "plan" },
					{ "plan_action", "plan_action" }, { "plan_concrete", "plan_concrete" },
					{ "plan_function", "plan_function" } };
			for (String[] t : tables) {
				List<Object> rows = new ArrayList<>();
				for (Map<String, Object> row : catalogue.getOrDefault(t[0], List.of())) {
					long updated = row.get("updated") instanceof Number
							? ((Number) row.get("updated")).longValue() : 0;
					if (Math.max(updated, 1) > since) {
						Map<String, Object> copy = new LinkedHashMap<>(row);
						if (t[0].equals("contentValue")) {
							copy.remove("id");
						}
						rows.add(copy);
					}
				}
				rs.put(t[1], rows);
			}
			out.put("rs", rs);
			out.put("time", now);
			return;
		}
		case "sync_story": {
			long since = toLong(p.getOrDefault("time", "0"));
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> row : catalogue.getOrDefault("story", List.of())) {
				if (((Number) row.get("time")).longValue() > since) {
					rows.add(row);
				}
			}
			out.put("rs", rows);
			out.put("time", now);
			return;
		}
		default:
			throw new Fail("101");
		}
	}

	/** Weibo sign-in stand-in: any non-empty token of type sina is that Weibo account. */
	private void weiboSignin(Map<String, String> p, Map<String, Object> out) {
		String token = text(p, "code");
		if (!"sina".equals(p.get("type"))) {
			throw new Fail("302");
		}
		if (token.isEmpty()) {
			throw new Fail("301");
		}
		User u = users.get(weibo.get(token));
		if (u == null) {
			u = newUser();
			u.name = "微博用户" + u.uid;
			weibo.put(token, u.uid);
		}
		session(u, out, "uid");
	}

	// ---------------------------------------------------------------- evaluation

	/**
	 * post / tmp_post: the report of a level-1 or level-2 group, from the submitted rows and
	 * "all" (content_id -> score), compared with the results this server already holds.
	 */
	private Map<String, Object> evaluate(long uid, long tmpUid, long bid, Map<String, String> p) {
		long group = need(p, "group_id");
		if (!groups.containsKey(group) || level(group) == 3) {
			throw new Fail("203");
		}
		Object rowsValue = parseJson(text(p, "rows"));
		Object allValue = parseJson(p.getOrDefault("all", "{}"));
		if (!(rowsValue instanceof Map) || !(allValue instanceof Map)) {
			throw new Fail("204");
		}
		Map<?, ?> rows = (Map<?, ?>) rowsValue;
		Map<Long, Long> all = new HashMap<>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) allValue).entrySet()) {
			all.put(toLong(e.getKey()), toLong(e.getValue()));
		}
		Result r = new Result();
		r.rid = nextRid++;
		r.uid = uid;
		r.tmpUid = tmpUid;
		r.bid = bid;
		r.group = (int) group;
		r.level = level(group);
		r.stamp = System.currentTimeMillis() / 1000L;
		if (r.level == 2) {
			r.sums = level3Sums(group, all, rows);
			r.score = total(r.sums);
			results.put(r.rid, r);
			r.report = level2Report(r, group);
		} else {
			List<Object> second = new ArrayList<>();
			List<Map<String, Object>> parts = new ArrayList<>();
			for (long g2 : childrenOf(group)) {
				Result part = new Result();
				part.level = 2;
				part.group = (int) g2;
				part.sums = level3Sums(g2, all, secondRow(rows, g2));
				if (total(part.sums) == 0) {
					Result last = latest(uid, tmpUid, bid, g2);
					part.sums = last != null ? last.sums : part.sums;
				}
				part.score = total(part.sums);
				Map<String, Object> s = level2Report(part, g2);
				s.remove("result_id");
				s.remove("level");
				s.remove("created");
				s.put("group_id", g2);
				second.add(s);
				parts.add(s);
				r.score += part.score;
			}
			results.put(r.rid, r);
			r.report = level1Report(r, group, parts, second);
		}
		return r.report;
	}

	private Map<Integer, Long> level3Sums(long g2, Map<Long, Long> all, Map<?, ?> row) {
		Map<Integer, Long> sums = new LinkedHashMap<>();
		boolean answered = false;
		for (long g3 : childrenOf(g2)) {
			long sum = 0;
			for (Map.Entry<Long, Long> e : all.entrySet()) {
				if (Long.valueOf(g3).equals(contentGroup.get(e.getKey()))) {
					sum += e.getValue();
					answered = true;
				}
			}
			sums.put((int) g3, sum);
		}
		if (!answered && row != null && row.get("children") instanceof List) {
			for (Object c : (List<?>) row.get("children")) {
				Map<?, ?> child = (Map<?, ?>) c;
				sums.put((int) toLong(child.get("group_id")), toLong(child.get("sum")));
			}
		}
		return sums;
	}

	private static Map<?, ?> secondRow(Map<?, ?> rows, long g2) {
		if (rows.get("second") instanceof List) {
			for (Object s : (List<?>) rows.get("second")) {
				if (s instanceof Map && toLong(((Map<?, ?>) s).get("group_id")) == g2) {
					return (Map<?, ?>) s;
				}
			}
		}
		return null;
	}

	private Result latest(long uid, long tmpUid, long bid, long g2) {
		Result found = null;
		for (Result r : results.values()) {
			if (r.level == 2 && r.group == g2 && r.bid == bid && r.uid == uid
					&& r.tmpUid == tmpUid) {
				found = r;
			}
		}
		return found;
	}

	/** score, avg, type, percent, action and children of a level-2 group's result */
	private Map<String, Object> level2Report(Result r, long g2) {
		List<Long> scores = new ArrayList<>();
		for (Result o : results.values()) {
			if (o.level == 2 && o.group == g2) {
				scores.add(o.score);
			}
		}
		if (scores.isEmpty()) {
			scores.add(r.score);
		}
		Map<String, Object> m = report(r, scores);
		List<Object> children = new ArrayList<>();
		for (Map.Entry<Integer, Long> e : r.sums.entrySet()) {
			long sum = 0;
			int n = 0;
			for (Result o : results.values()) {
				if (o.level == 2 && o.sums.containsKey(e.getKey())) {
					sum += o.sums.get(e.getKey());
					n++;
				}
			}
			Map<String, Object> c = new LinkedHashMap<>();
			c.put("group_id", e.getKey());
			c.put("sum", e.getValue());
			c.put("avg", n == 0 ? e.getValue() : Math.round((double) sum / n));
			children.add(c);
		}
		m.put("children", children);
		return m;
	}

	private Map<String, Object> level1Report(Result r, long g1, List<Map<String, Object>> parts,
			List<Object> second) {
		List<Long> scores = new ArrayList<>();
		for (Result o : results.values()) {
			if (o.level == 1 && o.group == g1) {
				scores.add(o.score);
			}
		}
		Map<String, Object> m = report(r, scores);
		Map<String, Object> best = null, worst = null;
		for (Map<String, Object> s : parts) {
			if (best == null || ratio(s) > ratio(best)) {
				best = s;
			}
			if (worst == null || ratio(s) <= ratio(worst)) {
				worst = s;
			}
		}
		String good = best == null ? "" : name((Long) best.get("group_id"));
		String weak = worst == null ? "" : name((Long) worst.get("group_id"));
		m.put("goodness", good + "方面表现最好。");
		m.put("defect", weak + "方面相对薄弱。");
		m.put("target", "下一阶段重点提升" + weak + "。");
		m.put("strategy", "每天安排一段亲子游戏，围绕" + weak + "多做练习。");
		m.put("watch", "持续观察" + weak + "的变化，一个月后再次测评。");
		m.put("second", second);
		// plans of the groups under g1, the weakest level-3 groups first
		List<Object[]> ranked = new ArrayList<>();
		for (Map<String, Object> s : parts) {
			for (Object c : (List<?>) s.get("children")) {
				Map<?, ?> child = (Map<?, ?>) c;
				double avg = Math.max(1, toLong(child.get("avg")));
				ranked.add(new Object[] { toLong(child.get("group_id")),
						toLong(child.get("sum")) / avg });
			}
			ranked.add(new Object[] { s.get("group_id"), ratio(s) });
		}
		ranked.add(new Object[] { g1, 1e9 });
		ranked.sort((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
		List<Object> plans = new ArrayList<>();
		for (Object[] g : ranked) {
			for (Map<String, Object> plan : catalogue.getOrDefault("plan", List.of())) {
				if (plans.size() < 5 && toLong(plan.get("group_id")) == (Long) g[0]) {
					Map<String, Object> chosen = new LinkedHashMap<>();
					chosen.put("plan_id", plan.get("plan_id"));
					chosen.put("type", String.valueOf((char) ('a' + plans.size())));
					plans.add(chosen);
				}
			}
		}
		m.put("plans", plans);
		return m;
	}

	private static double ratio(Map<String, Object> s) {
		return toLong(s.get("score")) / (double) Math.max(1, toLong(s.get("avg")));
	}

	/** score, avg over the stored scores, percent of stored scores not above it, type, action */
	private static Map<String, Object> report(Result r, List<Long> scores) {
		long sum = 0, notAbove = 0;
		for (long s : scores) {
			sum += s;
			notAbove += s <= r.score ? 1 : 0;
		}
		long avg = Math.round((double) sum / scores.size());
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("result_id", r.rid);
		m.put("level", r.level);
		m.put("created", r.stamp);
		m.put("score", r.score);
		m.put("avg", avg);
		String type, action;
		if (r.score * 10 >= avg * 11) {
			type = "领先";
			action = "得分高于平均水平，继续保持现在的陪伴方式。";
		} else if (r.score * 10 >= avg * 9) {
			type = "平稳";
			action = "得分接近平均水平，多给孩子尝试的机会。";
		} else {
			type = "成长";
			action = "得分低于平均水平，请按建议方案多做练习。";
		}
		m.put("type", type);
		m.put("percent", String.valueOf(notAbove * 100 / scores.size()));
		m.put("action", action);
		return m;
	}

	private static long total(Map<Integer, Long> sums) {
		long t = 0;
		for (long s : sums.values()) {
			t += s;
		}
		return t;
	}

	// ---------------------------------------------------------------- users and babies

	private User newUser() {
		User u = new User();
		u.uid = nextUid++;
		u.created = u.updated = System.currentTimeMillis() / 1000L;
		u.security = token();
		users.put(u.uid, u);
		return u;
	}

	private void session(User u, Map<String, Object> out, String idKey) {
		u.sk = token();
		u.st = 1 + random.nextInt(Integer.MAX_VALUE - 1);
		out.put(idKey, u.uid);
		out.put("sk", u.sk);
		out.put("st", u.st);
	}

	/** the user of the id in idKey, whose sk and st must be the session's */
	private User auth(Map<String, String> p, String idKey) {
		User u = users.get(toLong(p.get(idKey)));
		if (u == null) {
			throw new Fail("104");
		}
		if (u.sk == null || !u.sk.equals(p.get("sk"))) {
			throw new Fail("103");
		}
		if (!String.valueOf(u.st).equals(p.get("st"))) {
			throw new Fail("105");
		}
		return u;
	}

	private User byMobile(String m) {
		for (User u : users.values()) {
			if (m.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	private Baby related(User u, long bid) {
		Baby b = babies.get(bid);
		if (b == null) {
			throw new Fail("130");
		}
		if (!b.relations.containsKey(u.uid)) {
			throw new Fail("131");
		}
		return b;
	}

	private List<Object> babyRows(User u) {
		List<Object> rows = new ArrayList<>();
		for (Baby b : babies.values()) {
			String[] rel = b.relations.get(u.uid);
			if (rel != null) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("bid", b.bid);
				m.put("uid", b.uid);
				m.put("name", b.name);
				m.put("gender", b.gender);
				m.put("birthday", b.birthday);
				m.put("avatar", b.avatar);
				m.put("created", b.created);
				m.put("relate", rel[0]);
				m.put("permission", Integer.parseInt(rel[1]));
				rows.add(m);
			}
		}
		return rows;
	}

	private static Map<String, Object> userRow(User u) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("uid", u.uid);
		m.put("mobile", toLong(u.mobile));
		m.put("name", u.name);
		m.put("fullname", u.fullname);
		m.put("gender", u.gender);
		m.put("email", u.email);
		m.put("avatar", u.avatar);
		m.put("created", u.created);
		m.put("path", "/upload/" + u.uid + "/");
		m.put("security", u.security);
		return m;
	}

	/** stores part af under the owner's image path as an (or the part's name) */
	private String avatar(long owner, Map<String, String> p, Map<String, byte[]> parts,
			String old) {
		byte[] data = parts.get("af");
		String an = p.getOrDefault("an", "");
		if (data == null) {
			return an.isEmpty() ? old : an;
		}
		if (an.isEmpty() || !an.matches("[\\w.\\-]+")) {
			throw new Fail("221");
		}
		if (data.length == 0) {
			throw new Fail("220");
		}
		if (data.length > 2 * 1024 * 1024) {
			throw new Fail("222");
		}
		files.put("/upload/" + owner + "/" + an, data);
		return an;
	}

	private static String babyName(Map<String, String> p) {
		String n = p.getOrDefault("n", "").trim();
		if (n.isEmpty()) {
			throw new Fail("132");
		}
		return n;
	}

	// ---------------------------------------------------------------- parameters

	private static long need(Map<String, String> p, String key) {
		try {
			return Long.parseLong(p.get(key).trim());
		} catch (RuntimeException e) {
			throw new Fail("101");
		}
	}

	private static String text(Map<String, String> p, String key) {
		String v = p.get(key);
		if (v == null) {
			throw new Fail("102");
		}
		return v;
	}

	private static int gender(Map<String, String> p, String key) {
		long g = need(p, key);
		if (g != 1 && g != 2) {
			throw new Fail("101");
		}
		return (int) g;
	}

	private static String mobile(Map<String, String> p, String key) {
		String m = text(p, key).trim();
		if (!m.matches("1\\d{10}")) {
			throw new Fail("108");
		}
		return m;
	}

	private static long toLong(Object v) {
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			return Long.parseLong(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(random.nextInt(10));
		}
		return s.toString();
	}

	private String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static Object parseJson(String s) {
		try {
			return new Json(s).value();
		} catch (RuntimeException e) {
			throw new Fail("204");
		}
	}

	// ---------------------------------------------------------------- catalogue

	private void readCatalogue(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			java.util.regex.Matcher m = java.util.regex.Pattern
					.compile("(?i)INSERT INTO (\\w+) \\(([^)]*)\\) VALUES \\((.*)\\);?\\s*")
					.matcher(line);
			if (!m.matches()) {
				continue;
			}
			String[] cols = m.group(2).split("\\s*,\\s*");
			List<Object> values = sqlValues(m.group(3));
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 0; i < cols.length; i++) {
				row.put(cols[i].trim(), values.get(i));
			}
			catalogue.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(row);
		}
		for (Map<String, Object> g : catalogue.getOrDefault("eva_group", List.of())) {
			groups.put(toLong(g.get("group_id")), g);
		}
		for (Map<String, Object> c : catalogue.getOrDefault("content", List.of())) {
			contentGroup.put(toLong(c.get("content_id")), toLong(c.get("group_id")));
		}
	}

	private static List<Object> sqlValues(String s) {
		List<Object> values = new ArrayList<>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == ' ' || c == ',') {
				i++;
			} else if (c == '\'') {
				StringBuilder v = new StringBuilder();
				for (i++; i < s.length(); i++) {
					if (s.charAt(i) == '\'') {
						if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
							v.append('\'');
							i++;
						} else {
							i++;
							break;
						}
					} else {
						v.append(s.charAt(i));
					}
				}
				values.add(v.toString());
			} else {
				int end = s.indexOf(',', i);
				String token = s.substring(i, end < 0 ? s.length() : end).trim();
				values.add(token.equalsIgnoreCase("NULL") ? null
						: token.contains(".") ? (Object) Double.valueOf(token)
								: (Object) Long.valueOf(token));
				i = end < 0 ? s.length() : end;
			}
		}
		return values;
	}

	private int level(long group) {
		int level = 1;
		for (long g = group; toLong(groups.get(g).get("parent_id")) != 0; level++) {
			g = toLong(groups.get(g).get("parent_id"));
			if (!groups.containsKey(g)) {
				break;
			}
		}
		return level;
	}

	private List<Long> childrenOf(long parent) {
		List<Long> ids = new ArrayList<>();
		for (Map.Entry<Long, Map<String, Object>> e : groups.entrySet()) {
			if (toLong(e.getValue().get("parent_id")) == parent) {
				ids.add(e.getKey());
			}
		}
		ids.sort(null);
		return ids;
	}

	private String name(long group) {
		return groups.containsKey(group) ? String.valueOf(groups.get(group).get("name")) : "";
	}

	// ---------------------------------------------------------------- JSON

	/** A small JSON reader (objects, arrays, strings, numbers, true/false/null) and writer. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			Object v = read();
			skip();
			if (i != s.length()) {
				throw new IllegalArgumentException("trailing text");
			}
			return v;
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object read() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					skip();
					String key = (String) read();
					skip();
					expect(':');
					m.put(key, read());
					skip();
					if (s.charAt(i++) == '}') {
						return m;
					}
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(read());
					skip();
					if (s.charAt(i++) == ']') {
						return l;
					}
				}
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else {
							ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r'
									: ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
						}
					}
					b.append(ch);
				}
				i++;
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String t = s.substring(start, i);
			switch (t) {
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
			case "null":
				return null;
			default:
				return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
			}
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) {
				throw new IllegalArgumentException("expected " + c);
			}
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(v, b);
			return b.toString();
		}

		private static void write(Object v, StringBuilder b) {
			if (v instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					b.append(first ? "" : ",");
					first = false;
					write(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				boolean first = true;
				for (Object o : (List<?>) v) {
					b.append(first ? "" : ",");
					first = false;
					write(o, b);
				}
				b.append(']');
			} else if (v instanceof String) {
				b.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\') {
						b.append('\\').append(c);
					} else if (c < 0x20) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
				b.append('"');
			} else {
				b.append(v);
			}
		}
	}
}

/*
 * STAND-IN for the app's HTTP servers, which cannot be had here: speech.example:6080 (AppApi,
 * ChatApi, the share page and the images it hands out), voice.example:6080 (VoiceCollectionApi),
 * sns.example and passport.example, version.example:10020 and update.example, the avatar hosts,
 * and over TLS stats.example (CbasReporter) and the push-registration hosts. One handler serves
 * every host on ports 6080, 80, 10020 and 443 of 127.0.0.1 (stubs/hosts maps the names there).
 * State lives in memory for the life of the process; every answer is computed from the request and
 * that state. The starting catalog is catalog.json beside this file. Sign codes (the SMS gateway's
 * part) and stats events are written to the log, target/standin-backend.log. The TLS key pair is
 * target/standin-tls.p12, made by keytool in build-res.sh. Start alone: see README.md.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer implements HttpHandler {
	private static final String SPEECH = "http://speech.example:6080";
	private static final char[] TLS_PASSWORD = "standin".toCharArray();
	private static final Object LOG_LOCK = new Object();
	private static BackendServer instance;

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final String signSecret = Long.toHexString(random.nextLong());
	private final JsonObject catalog;
	private final List<String> texts = new ArrayList<>();
	private final Map<String, User> accounts = new HashMap<>();
	private final Map<String, User> usersById = new HashMap<>();
	private final Map<String, User> tickets = new HashMap<>();
	private final Map<String, String[]> signCodes = new HashMap<>();
	private final Map<Integer, Book> books = new LinkedHashMap<>();
	private final Map<String, Voice> voices = new LinkedHashMap<>();
	private final Map<String, String[]> memos = new LinkedHashMap<>();
	private final Map<String, String[]> shares = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<Map<String, String>> statsEvents = new ArrayList<>();
	private final Map<String, Map<String, String>> pushTokens = new HashMap<>();
	private int nextUserId = 100001;
	private int nextBookId = 5001;
	private int nextMemId = 1;

	private static class User {
		String id, account, password, nickname;
		Set<String> sessions = new LinkedHashSet<>();
		Set<String> collected = new LinkedHashSet<>();
		Map<Integer, int[]> positions = new HashMap<>();
		Task task;
		int made, skips;
	}

	private static class Task {
		String taskId;
		List<Integer> textIds = new ArrayList<>();
		int madeIndex;
	}

	private static class Book {
		int id, typeId;
		String name, url, owner, photoPath;
		List<String[]> chapters = new ArrayList<>();
	}

	private static class Voice {
		String engineName, audioName, owner, photoPath;
		// 0 queued, 1 and 2 in training, 3 ready
		int step;
		boolean deleted, failed;
	}

	private static class Raw {
		final String type;
		final byte[] bytes;

		Raw(String type, byte[] bytes) {
			this.type = type;
			this.bytes = bytes;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** Starts the servers once; a port already bound counts as served (another class loader or process). */
	public static synchronized void start() throws Exception {
		if (instance != null) {
			return;
		}
		instance = new BackendServer();
		if (!bind(HttpServer.create(), 6080)) {
			return;
		}
		// Sign codes are not sent by SMS. They are written to this log, which is emptied here on
		// each start. A caller gets a code back through lastSignCode, which takes the last line
		// starting "signcode mobile=<number> " and keeps the digits after "code=".
		Files.write(logFile().toPath(), new byte[0]);
		bind(HttpServer.create(), 80);
		bind(HttpServer.create(), 10020);
		File keyStore = new File(root(), "target/standin-tls.p12");
		if (keyStore.exists()) {
			HttpsServer https = HttpsServer.create();
			https.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
			bind(https, 443);
		}
		log("serving 127.0.0.1 ports 6080, 80, 10020" + (keyStore.exists() ? ", 443" : " (no " + keyStore + ": no TLS)"));
	}

	private static boolean bind(HttpServer server, int port) throws IOException {
		try {
			server.bind(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			return false;
		}
		server.createContext("/", instance);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "standin-backend");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return true;
	}

	private static SSLContext tls(File keyStore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, TLS_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, TLS_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private static File root() {
		return new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile().getParentFile().getParentFile();
	}

	private static File logFile() {
		return new File(root(), "target/standin-backend.log");
	}

	private static void log(String line) {
		synchronized (LOG_LOCK) {
			System.out.println("[standin-backend] " + line);
			try (Writer out = new FileWriter(logFile(), true)) {
				out.write(line + "\n");
			} catch (IOException ignored) {
				// the console line stays
			}
		}
	}

	/** The log of the running server, read from its file so that every class loader sees it. */
	public static List<String> logLines() throws IOException {
		synchronized (LOG_LOCK) {
			return Files.readAllLines(logFile().toPath(), StandardCharsets.UTF_8);
		}
	}

	/** The last sign code the server sent to this mobile number (the SMS gateway's log), or null. */
	public static String lastSignCode(String mobile) throws IOException {
		String code = null;
		for (String line : logLines()) {
			if (line.startsWith("signcode mobile=" + mobile + " ")) {
				code = line.replaceAll(".* code=(\\d+).*", "$1");
			}
		}
		return code;
	}

	private BackendServer() throws IOException {
		File file = new File(root(), "stubs/standin/backend/catalog.json");
		catalog = gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class);
		for (JsonElement text : catalog.getAsJsonArray("trainingTexts")) {
			texts.add(text.getAsString());
		}
		for (JsonElement element : catalog.getAsJsonArray("books")) {
			JsonObject item = element.getAsJsonObject();
			Book book = new Book();
			book.id = item.get("bookId").getAsInt();
			book.typeId = item.get("typeId").getAsInt();
			book.name = item.get("bookName").getAsString();
			book.url = SPEECH + "/info/book/" + book.id + ".html";
			book.photoPath = SPEECH + "/info/img/book/" + book.id + ".png";
			for (JsonElement chapter : item.getAsJsonArray("chapters")) {
				JsonObject c = chapter.getAsJsonObject();
				book.chapters.add(new String[]{c.get("title").getAsString(), c.get("content").getAsString()});
			}
			books.put(book.id, book);
		}
		for (JsonElement element : catalog.getAsJsonArray("defaultVoices")) {
			JsonObject item = element.getAsJsonObject();
			Voice voice = new Voice();
			voice.engineName = item.get("engineName").getAsString();
			voice.audioName = item.get("audioName").getAsString();
			voice.photoPath = SPEECH + "/info/img/voice/" + voice.engineName + ".png";
			voice.step = 3;
			voices.put(voice.engineName, voice);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, String> p = new HashMap<>();
			parseForm(exchange.getRequestURI().getRawQuery(), p);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			}
			Object reply;
			synchronized (this) {
				reply = route(exchange, exchange.getRequestURI().getPath(), p, body);
			}
			if (reply == null) {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else if (reply instanceof Raw) {
				send(exchange, 200, ((Raw) reply).type, ((Raw) reply).bytes);
			} else {
				send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			log("error " + exchange.getRequestURI() + ": " + e);
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object route(HttpExchange exchange, String path, Map<String, String> p, byte[] body) throws Exception {
		if (path.equals("/info/api/v1/auth/get/logout")) {
			return logout(exchange);
		}
		if (path.startsWith("/info/api/v1/")) {
			Object reply = api(path.substring("/info/api/v1/".length()), p);
			// a sign-in also hands the session over as a cookie of this host, which logout ends
			Object data = reply instanceof Map ? ((Map<?, ?>) reply).get("data") : null;
			if (data instanceof Map && ((Map<?, ?>) data).get("sessionId") != null) {
				exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + ((Map<?, ?>) data).get("sessionId") + "; Path=/");
			}
			return reply;
		}
		if (path.startsWith("/info/img/") || path.startsWith("/avatar/") || path.startsWith("/version/qr/")) {
			return image(path);
		}
		if (path.startsWith("/info/book/")) {
			return bookPage(path);
		}
		if (path.startsWith("/outHttp/download/")) {
			return apk(path);
		}
		if (path.startsWith("/fileupload/index/avatar")) {
			return uploadAvatar(exchange, p, body);
		}
		JsonObject version = catalog.getAsJsonObject("version");
		switch (path) {
			case "/info/user/register.do":
				return legacyRegister(p.get("account"), p.get("password"));
			case "/info/user/login.do": {
				User user = accounts.get(p.get("account"));
				return user != null && user.password.equals(p.get("password")) ? ok(user.id) : fail(-1, "账号或密码错误");
			}
			case "/info/shareVoice.html":
				return sharePage(p.get("audioId"));
			case "/info/search.html":
				return searchPage(String.valueOf(p.get("word")).trim());
			case "/docookie2.php":
				return passport(exchange, p);
			case "/api.php":
				return sns(exchange, p);
			case "/version/publish":
				// the release desk: a new lowest version that clients must run
				version.addProperty("minimum", p.get("andriod"));
				return ok(null);
			case "/version/version.json":
				return map("version", map("andriod", version.get("minimum").getAsString()));
			case "/outHttp/checkMaxVersion.do": {
				String latest = version.get("latest").getAsString();
				return reply(0, "success", map("downLoadUrl", "http://update.example/outHttp/download/fininfo-" + latest + ".apk",
						"versionContent", version.get("content").getAsString(), "plistUrl", null, "version", latest));
			}
			case "/version/getQRCodeImgByType.do":
				return reply(0, "success", map("downLoadUrl", "http://version.example:10020/version/qr/" + p.get("platformType") + ".png"));
			case "/q": {
				statsEvents.add(p);
				log("stats id=" + p.get("id") + " xx_userid=" + p.get("xx_userid") + " targid=" + p.get("targid"));
				return ok(String.valueOf(statsEvents.size()));
			}
			case "/register": {
				String userId = p.get("userid");
				if (userId == null || p.get("devicetoken") == null || p.get("devicetoken").isEmpty()) {
					return fail(-1, "missing userid or devicetoken");
				}
				// Tokens are only kept in memory, one per device name under each user id, and
				// logged. Nothing here ever sends a push notification to them.
				pushTokens.computeIfAbsent(userId, k -> new HashMap<>()).put(p.get("device"), p.get("devicetoken"));
				log("push device=" + p.get("device") + " userid=" + userId + " devicetoken=" + p.get("devicetoken"));
				return ok(null);
			}
			default:
				return null;
		}
	}

	private Object api(String api, Map<String, String> p) throws Exception {
		User user = usersById.get(p.get("userId"));
		switch (api) {
			// accounts
			case "auth/get/signcode":
				return sendSignCode(p.get("mobile"), p.get("type"));
			case "auth/get/register": {
				String error = useSignCode(p.get("account"), p.get("signcode"));
				if (error != null) {
					return fail(-1, error);
				}
				if (accounts.containsKey(p.get("account"))) {
					return fail(-1, "该手机号已注册，请直接登录");
				}
				User created = newUser(p.get("account"), Long.toHexString(random.nextLong()));
				Map<String, Object> info = thsUser(created);
				info.put("pw", created.password);
				return ok(info);
			}
			case "auth/post/password": {
				User found = accounts.get(p.get("account"));
				if (found == null || !found.password.equals(p.get("mdpw"))) {
					return fail(-1, "账号或密码错误");
				}
				if (!empty(p.get("password"))) {
					found.password = p.get("password");
				}
				if (!empty(p.get("nickname"))) {
					found.nickname = p.get("nickname");
				}
				return ok(thsUser(found));
			}
			case "auth/get/login": {
				User found = accounts.get(p.get("account"));
				return found != null && found.password.equals(p.get("password")) ? ok(thsUser(found)) : fail(-1, "账号或密码错误");
			}
			case "auth/get/signlogin": {
				User found = accounts.get(p.get("account"));
				String error = found == null ? "该手机号尚未注册" : useSignCode(p.get("account"), p.get("signcode"));
				return error == null ? ok(thsUser(found)) : fail(-1, error);
			}
			case "auth/put/password": {
				User found = accounts.get(p.get("account"));
				String error = found == null ? "该手机号尚未注册" : useSignCode(p.get("account"), p.get("signcode"));
				if (error == null && (p.get("password") == null || p.get("password").length() < 6)) {
					error = "请至少输入6位密码";
				}
				if (error != null) {
					return fail(-1, error);
				}
				found.password = p.get("password");
				return ok(thsUser(found));
			}
			case "auth/post/pair": {
				User current = usersById.get(p.get("thsUserId"));
				User old = accounts.get(p.get("account"));
				if (current == null) {
					return fail(-1, "请先登录");
				}
				if (old == null || !old.password.equals(p.get("password"))) {
					return fail(-1, "账号或密码错误");
				}
				if (old == current) {
					return fail(-1, "不能关联当前账号");
				}
				int moved = 0;
				for (Voice voice : voices.values()) {
					if (old.id.equals(voice.owner)) {
						voice.owner = current.id;
						moved++;
					}
				}
				current.made += old.made;
				current.collected.addAll(old.collected);
				return ok("找回" + moved + "个声音");
			}
			// books
			case "book/get/type":
				return ok(catalog.get("bookTypes"));
			case "book/get/list": {
				int typeId = parseInt(p.get("typeId"));
				List<Object> list = new ArrayList<>();
				for (Book book : books.values()) {
					if (typeId == 1 ? user != null && user.id.equals(book.owner) : book.owner == null && book.typeId == typeId) {
						list.add(bookInfo(book, user));
					}
				}
				return ok(list);
			}
			case "book/get/web_source":
				return parsePage(p.get("url"), p.get("body"));
			case "book/put/web_source":
				return addWebBook(user, p);
			case "book/delete/book": {
				if (user == null) {
					return fail(-1, "请先登录");
				}
				int removed = 0;
				for (String id : split(p.get("bookIds"))) {
					Book book = books.get(parseInt(id));
					if (book != null && user.id.equals(book.owner)) {
						books.remove(book.id);
						removed++;
					}
				}
				return removed > 0 ? ok(String.valueOf(removed)) : fail(-1, "书架上没有这些书");
			}
			case "book/get/hotwords":
				return ok(catalog.get("hotWords"));
			case "book/post/position": {
				Book book = books.get(parseInt(p.get("bookId")));
				if (user == null || book == null) {
					return fail(-1, user == null ? "请先登录" : "书籍不存在");
				}
				user.positions.put(book.id, new int[]{parseInt(p.get("chapterId")), parseInt(p.get("characterNumber"))});
				return ok(null);
			}
			case "book/get/chapter": {
				Book book = books.get(parseInt(p.get("bookId")));
				int chapterId = parseInt(p.get("chapterId"));
				if (book == null || chapterId < 1 || chapterId > book.chapters.size()) {
					return fail(-1, "没有这一章");
				}
				String[] chapter = book.chapters.get(chapterId - 1);
				return ok(map("ListenBookChapter", map("bookId", book.id, "chapterId", chapterId, "title", chapter[0],
						"content", chapter[1], "chapterCount", book.chapters.size())));
			}
			case "audio/get/carousel_img": {
				List<Object> list = new ArrayList<>();
				int index = 0;
				for (JsonElement banner : catalog.getAsJsonArray("banners")) {
					list.add(map("imgPath", SPEECH + "/info/img/banner/" + index++ + ".png",
							"imgUrl", banner.getAsJsonObject().get("imgUrl").getAsString()));
				}
				return ok(list);
			}
			// notebooks
			case "memorandum/put/record": {
				if (user == null) {
					return fail(-1, "请先登录");
				}
				if (empty(p.get("name")) && empty(p.get("content"))) {
					return fail(-1, "笔记内容不能为空");
				}
				String memId = String.valueOf(nextMemId++);
				memos.put(memId, new String[]{user.id, p.get("name"), p.get("content")});
				return ok(memId);
			}
			case "memorandum/get/list": {
				List<Object> list = new ArrayList<>();
				for (Map.Entry<String, String[]> memo : memos.entrySet()) {
					if (memo.getValue()[0].equals(p.get("userId"))) {
						list.add(map("memId", memo.getKey(), "name", memo.getValue()[1], "content", memo.getValue()[2]));
					}
				}
				return ok(list);
			}
			case "memorandum/post/record": {
				String[] memo = memos.get(p.get("memId"));
				if (memo == null) {
					return fail(-1, "笔记不存在");
				}
				memo[1] = p.get("name");
				memo[2] = p.get("content");
				return ok(p.get("memId"));
			}
			case "memorandum/delete/record": {
				int removed = 0;
				for (String memId : split(p.get("memId"))) {
					removed += memos.remove(memId) != null ? 1 : 0;
				}
				return removed > 0 ? ok(String.valueOf(removed)) : fail(-1, "笔记不存在");
			}
			// voices
			case "audio/get/list":
				return ok(voiceLists(user));
			case "audio/delete/model": {
				Voice voice = voices.get(p.get("engineName"));
				if (user == null || voice == null || voice.deleted) {
					return fail(-1, user == null ? "请先登录" : "声音不存在");
				}
				if (parseInt(p.get("type")) == 1 && user.id.equals(voice.owner)) {
					voice.deleted = true;
				} else if (!user.collected.remove(voice.engineName)) {
					return fail(-1, voice.owner == null ? "默认声音不能删除" : "声库里没有这个声音");
				}
				return ok(null);
			}
			case "audio/put/image": {
				Voice voice = voices.get(p.get("engineName"));
				if (user == null || voice == null || !user.id.equals(voice.owner)) {
					return fail(-1, "只能修改自己声音的图片");
				}
				byte[] image = decodeBase64(p.get("imageStr"));
				if (image.length == 0) {
					return fail(-1, "图片为空");
				}
				String imagePath = "/info/img/voice/" + voice.engineName + "-" + random.nextInt(1000000) + ".jpg";
				uploads.put(imagePath, image);
				voice.photoPath = SPEECH + imagePath;
				return ok(voice.photoPath);
			}
			case "audio/put/collection": {
				Voice voice = voices.get(p.get("engineName"));
				if (user == null) {
					return fail(-1, "请先登录");
				}
				if (voice == null || voice.deleted) {
					return fail(-1, "声音不存在");
				}
				if (user.id.equals(voice.owner)) {
					return fail(-2, "不能领取自己的声音");
				}
				if (voice.owner == null || !user.collected.add(voice.engineName)) {
					return fail(-3, "该声音已经在声库里");
				}
				return ok(null);
			}
			case "share/post/voice": {
				Voice voice = voices.get(p.get("modelNumber"));
				if (voice == null || voice.deleted) {
					return fail(-1, "声音不存在");
				}
				if (empty(p.get("txt"))) {
					return fail(-1, "分享内容不能为空");
				}
				String audioId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				shares.put(audioId, new String[]{voice.engineName, p.get("txt"), p.get("endTime")});
				return ok(audioId);
			}
			// chat
			case "luka/get/chat": {
				String name = user != null ? user.nickname : "朋友";
				String answer = "firstopen".equals(p.get("type"))
						? "你好，" + name + "！我是小象，可以陪你聊天，也可以给你读书。"
						: answer(p.get("message"), name);
				return ok(map("answer", map("textAnswer", answer)));
			}
			// voice making (voice.example)
			case "audio/get/text_list":
				return textList(user, p.get("taskId"));
			case "voice/get/skip":
				return skipText(user);
			case "voice/get/process":
				return progress(user, p.get("userId"));
			case "audio/put/name":
				return nameVoice(user, p.get("audioName"), p.get("taskId"));
			case "audio/post/file": {
				// the app's upload and the reading-check server (which has no login) both name the task
				User owner = null;
				for (User candidate : usersById.values()) {
					if (candidate.task != null && candidate.task.taskId.equals(p.get("taskId"))) {
						owner = candidate;
					}
				}
				if (owner == null) {
					return fail(-1, "没有进行中的定制任务");
				}
				if (decodeBase64(p.get("audioStr")).length <= 44) {
					return fail(-1, "录音无效");
				}
				owner.task.madeIndex++;
				return ok(p.get("fileName"));
			}
			default:
				return null;
		}
	}

	private Object sendSignCode(String mobile, String type) {
		if (mobile == null || !mobile.matches("1\\d{10}")) {
			return fail(-1, "请输入正确的手机号");
		}
		boolean known = accounts.containsKey(mobile);
		if ("2".equals(type) && known) {
			return fail(-1, "该手机号已注册，请直接登录");
		}
		if (!"2".equals(type) && !known) {
			return fail(-1, "该手机号尚未注册");
		}
		String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		signCodes.put(mobile, new String[]{code, String.valueOf(System.currentTimeMillis() + 5 * 60 * 1000)});
		// This log line is the only place the code goes; no message reaches the phone. useSignCode
		// accepts the code for five minutes and only once, because it removes the entry after a
		// match.
		log("signcode mobile=" + mobile + " code=" + code + " type=" + type);
		return ok(null);
	}

	private String useSignCode(String mobile, String code) {
		String[] sent = signCodes.get(mobile);
		if (sent == null || Long.parseLong(sent[1]) < System.currentTimeMillis()) {
			return "验证码已失效，请重新获取";
		}
		if (!sent[0].equals(code)) {
			return "验证码错误";
		}
		signCodes.remove(mobile);
		return null;
	}

	private User newUser(String account, String password) {
		User user = new User();
		user.id = String.valueOf(nextUserId++);
		user.account = account;
		user.password = password;
		user.nickname = "用户" + account.substring(Math.max(0, account.length() - 4));
		accounts.put(account, user);
		usersById.put(user.id, user);
		return user;
	}

	private Object legacyRegister(String account, String password) {
		if (empty(account) || password == null || password.length() < 6) {
			return fail(-1, "请输入账号和至少6位密码");
		}
		if (accounts.containsKey(account)) {
			return fail(-2, "账号已存在");
		}
		return ok(newUser(account, password).id);
	}

	/** A new session for each sign-in; passport turns it into the session cookies. */
	private Map<String, Object> thsUser(User user) {
		String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		user.sessions.add(session);
		return map("userId", user.id, "sessionId", session, "account", user.account);
	}

	private Map<String, Object> bookInfo(Book book, User user) {
		int[] position = user != null && user.positions.containsKey(book.id) ? user.positions.get(book.id) : new int[]{1, 0};
		int characters = 0;
		for (String[] chapter : book.chapters) {
			characters += chapter[1].length();
		}
		return map("bookId", book.id, "photoPath", book.photoPath, "bookName", book.name,
				"readMode", book.owner == null ? 1 : 0, "chapterPosition", position[0], "pagePosition", 0,
				"readPosition", position[1], "bookUrl", book.url, "characterNum", characters);
	}

	private Object parsePage(String url, String html) {
		if (empty(html)) {
			return fail(-1, "网页内容为空");
		}
		Document document = Jsoup.parse(html, url == null ? "" : url);
		String title = document.title();
		Element heading = document.selectFirst("h1");
		if (empty(title) && heading != null) {
			title = heading.text();
		}
		StringBuilder content = new StringBuilder();
		for (Element paragraph : document.select("p")) {
			if (!paragraph.text().trim().isEmpty()) {
				content.append(content.length() > 0 ? "\n" : "").append(paragraph.text().trim());
			}
		}
		if (content.length() == 0) {
			content.append(document.body().text().trim());
		}
		boolean found = content.length() > 0;
		return ok(map("status_code", found ? 0 : 1, "statusMsg", found ? "ok" : "没有找到正文", "title", title,
				"content", content.toString(), "isEntry", !found, "templateId", "paragraphs", "url", url));
	}

	private Object addWebBook(User user, Map<String, String> p) {
		if (user == null) {
			return fail(-1, "请先登录");
		}
		String url = p.get("bookUrl");
		if (empty(url)) {
			return fail(-1, "网址为空");
		}
		for (Book book : books.values()) {
			if (user.id.equals(book.owner) && url.equals(book.url)) {
				return ok(String.valueOf(book.id));
			}
		}
		Book book = new Book();
		book.id = nextBookId++;
		book.owner = user.id;
		book.url = url;
		book.name = empty(p.get("bookName")) ? url : p.get("bookName");
		byte[] cover = decodeBase64(p.get("bookImgStr"));
		String coverPath = "/info/img/book/" + book.id + (cover.length > 0 ? ".jpg" : ".png");
		if (cover.length > 0) {
			uploads.put(coverPath, cover);
		}
		book.photoPath = SPEECH + coverPath;
		books.put(book.id, book);
		return ok(String.valueOf(book.id));
	}

	private Map<String, Object> voiceLists(User user) {
		List<Object> defaults = new ArrayList<>();
		List<Object> own = new ArrayList<>();
		List<Object> collected = new ArrayList<>();
		// one voice trains at a time, for two looks; the others wait behind it
		int ahead = 0;
		for (Voice voice : voices.values()) {
			if (voice.owner == null) {
				defaults.add(audioInfo(voice, 2, 0));
			} else if (user != null && user.id.equals(voice.owner) && !voice.deleted) {
				own.add(audioInfo(voice, 1, voice.step == 0 ? ahead : 0));
				if (!voice.failed && voice.step < 3 && ahead++ == 0) {
					voice.step++;
				}
			}
		}
		if (user != null) {
			for (String engine : user.collected) {
				Voice voice = voices.get(engine);
				if (voice != null && !voice.deleted && !user.id.equals(voice.owner)) {
					collected.add(audioInfo(voice, 0, 0));
				}
			}
		}
		return map("collectionList", collected, "defaultList", defaults, "userList", own);
	}

	private Map<String, Object> audioInfo(Voice voice, int voiceType, int waitNum) {
		int finishFlag = voice.failed ? -1 : voice.step == 0 ? 0 : voice.step < 3 ? 2 : 1;
		return map("userId", voice.owner, "audioName", voice.audioName, "engineName", voice.engineName,
				"photoPath", voice.photoPath, "finishFlag", finishFlag, "delFlag", 0, "waitNum", waitNum,
				"isPrivate", false, "voiceType", voiceType);
	}

	private String answer(String message, String name) {
		String question = message == null ? "" : message.trim();
		Matcher sum = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*([-+*/×÷加减乘除])\\s*(-?\\d+(?:\\.\\d+)?)").matcher(question);
		if (sum.find()) {
			double a = Double.parseDouble(sum.group(1));
			double b = Double.parseDouble(sum.group(3));
			String op = sum.group(2);
			if ("/÷除".contains(op) && b == 0) {
				return "除数不能是0哦。";
			}
			double result = "+加".contains(op) ? a + b : "-减".contains(op) ? a - b : "*×乘".contains(op) ? a * b : a / b;
			String text = result == Math.rint(result) ? String.valueOf((long) result) : String.valueOf(result);
			return sum.group(1) + op + sum.group(3) + "等于" + text + "。";
		}
		if (question.contains("几点") || question.contains("时间")) {
			return "现在是" + new SimpleDateFormat("H点m分", Locale.CHINA).format(new Date()) + "。";
		}
		if (question.contains("几号") || question.contains("日期") || question.contains("星期")) {
			return "今天是" + new SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA).format(new Date()) + "。";
		}
		for (Book book : books.values()) {
			if (book.owner == null && question.contains(book.name)) {
				return "《" + book.name + "》共" + book.chapters.size() + "章，开头是这样的：" + book.chapters.get(0)[1] + " 在这里读：<a href=\"" + book.url + "\">" + escape(book.name) + "</a>";
			}
		}
		if (question.contains("你好") || question.contains("您好")) {
			return "你好，" + name + "！今天想聊点什么？";
		}
		if (question.isEmpty()) {
			return "";
		}
		return "你说的是“" + question + "”。这个我还在学习，可以问我算术、时间，或者书架上的书。";
	}

	private Object textList(User user, String taskId) {
		if (user == null || empty(taskId)) {
			return fail(-1, user == null ? "请先登录" : "任务为空");
		}
		if (user.task == null || !user.task.taskId.equals(taskId)) {
			user.task = new Task();
			user.task.taskId = taskId;
			int count = Math.min(texts.size(), catalog.get("textsPerTask").getAsInt());
			for (int i = 1; i <= count; i++) {
				user.task.textIds.add(i);
			}
		}
		return ok(map("total", user.task.textIds.size(), "result", textItems(user.task)));
	}

	private List<Object> textItems(Task task) {
		List<Object> items = new ArrayList<>();
		for (int id : task.textIds) {
			items.add(map("textId", id, "audioText", texts.get(id - 1)));
		}
		return items;
	}

	private Object skipText(User user) {
		if (user == null || user.task == null) {
			return fail(-1, "没有进行中的定制任务");
		}
		for (int tries = 0; tries < texts.size(); tries++) {
			int id = (user.skips++ % texts.size()) + 1;
			if (!user.task.textIds.contains(id)) {
				user.task.textIds.set(Math.min(user.task.madeIndex, user.task.textIds.size() - 1), id);
				return ok(map("textId", id, "audioText", texts.get(id - 1)));
			}
		}
		return fail(-1, "没有更多文本了");
	}

	private Object progress(User user, String userId) {
		if (user == null) {
			return ok(map("process", null, "madeCount", 0, "hasMade", 0, "text", new ArrayList<>()));
		}
		Task task = user.task;
		Object process = null;
		if (task != null) {
			StringBuilder ids = new StringBuilder();
			for (int id : task.textIds) {
				ids.append(ids.length() > 0 ? "," : "").append(id);
			}
			int madeId = task.madeIndex > 0 ? task.textIds.get(task.madeIndex - 1) : 0;
			process = map("totalNumber", task.textIds.size(), "madeId", madeId, "madeIndex", task.madeIndex,
					"userId", parseInt(userId), "taskId", task.taskId, "voiceList", ids.toString());
		}
		int hasMade = user.made == 0 ? 0 : task == null ? 1 : 2;
		return ok(map("process", process, "madeCount", user.made, "hasMade", hasMade,
				"text", task == null ? new ArrayList<>() : textItems(task)));
	}

	private Object nameVoice(User user, String audioName, String taskId) {
		if (user == null || user.task == null || !user.task.taskId.equals(taskId)) {
			return fail(-1, "没有进行中的定制任务");
		}
		if (empty(audioName)) {
			return fail(-1, "名称不能为空");
		}
		for (Voice voice : voices.values()) {
			if (!voice.deleted && audioName.equals(voice.audioName)) {
				return fail(-2, "名称已存在");
			}
		}
		Voice voice = new Voice();
		voice.engineName = "voice_" + user.id + "_" + (user.made + 1);
		voice.audioName = audioName;
		voice.owner = user.id;
		voice.photoPath = SPEECH + "/info/img/voice/" + voice.engineName + ".png";
		// training needs a reading of every text
		voice.failed = user.task.madeIndex < user.task.textIds.size();
		voices.put(voice.engineName, voice);
		user.made++;
		user.task = null;
		return ok(voice.engineName);
	}

	private Object passport(HttpExchange exchange, Map<String, String> p) {
		User user = usersById.get(p.get("userid"));
		if (user == null || !user.sessions.contains(p.get("sessionid"))) {
			return map("errorcode", -1, "errormsg", "会话无效");
		}
		String ticket = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		tickets.put(ticket, user);
		String expires = "";
		try {
			SimpleDateFormat cookieDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			cookieDate.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
			expires = "; Expires=" + cookieDate.format(new SimpleDateFormat("yyyyMMdd").parse(p.get("signvalid").substring(0, 8)));
		} catch (Exception ignored) {
			// no valid date given: a session cookie
		}
		exchange.getResponseHeaders().add("Set-Cookie", "userid=" + user.id + "; Path=/" + expires);
		exchange.getResponseHeaders().add("Set-Cookie", "ticket=" + ticket + "; Path=/" + expires);
		return map("errorcode", 0, "errormsg", "ok");
	}

	/** The SNS user from the passport ticket, sent as a Cookie header and in the cookie parameter. */
	private User snsUser(HttpExchange exchange, Map<String, String> p) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie") + "; " + p.get("cookie");
		Matcher ticket = Pattern.compile("ticket=([0-9a-f]+)").matcher(cookies);
		while (ticket.find()) {
			if (tickets.containsKey(ticket.group(1))) {
				return tickets.get(ticket.group(1));
			}
		}
		return null;
	}

	private Object sns(HttpExchange exchange, Map<String, String> p) throws Exception {
		User user = snsUser(exchange, p);
		if (user == null) {
			return map("errorcode", -1, "errormsg", "请先登录");
		}
		String method = String.valueOf(p.get("method"));
		if (method.equals("trace.getUserMenuInfo")) {
			return map("errorcode", 0, "errormsg", "ok", "result", map("nickname", user.nickname,
					"avatar", "http://avatar.example/avatar/" + Long.parseLong(user.id) % 10000 + "/" + user.id + ".gif"));
		}
		if (method.equals("trace.getAvatarUploadUrl")) {
			String time = String.valueOf(System.currentTimeMillis() / 1000);
			return map("errorcode", 0, "errormsg", "ok", "result", map("url",
					"http://sns.example/fileupload/index/avatar/?apiName=avatar&apiCode=0&uploadType=2&act=upfile&userid="
							+ user.id + "&uname=" + user.account + "&pubtime=" + time + "&sign=" + sign(user.id, time)));
		}
		if (method.equals("user.modifyNickname")) {
			if (empty(p.get("nickname"))) {
				return map("errorcode", -1, "errormsg", "昵称不能为空");
			}
			user.nickname = p.get("nickname");
			return map("errorcode", 0, "errormsg", "修改成功");
		}
		return map("errorcode", -1, "errormsg", "unknown method " + method);
	}

	private String sign(String userId, String time) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((signSecret + userId + time).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			hex.append(String.format("%02x", digest[i]));
		}
		return hex.toString();
	}

	private Object uploadAvatar(HttpExchange exchange, Map<String, String> p, byte[] body) throws Exception {
		String userId = String.valueOf(p.get("userid"));
		String time = String.valueOf(p.get("pubtime"));
		if (!usersById.containsKey(userId) || !sign(userId, time).equals(p.get("sign"))
				|| Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(time)) > 600) {
			return map("errorcode", -2, "errormsg", "签名无效");
		}
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"file\"");
		int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
		int end = start < 0 ? -1 : text.indexOf("\r\n--" + type.replaceAll(".*boundary=", ""), start + 4);
		if (end <= start + 4) {
			return map("errorcode", -3, "errormsg", "没有图片");
		}
		uploads.put("/avatar/" + userId, text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
		return map("errorcode", -1, "errormsg", "新头像已提交，等待审核");
	}

	private Object sharePage(String audioId) {
		String[] share = shares.get(audioId);
		String html;
		if (share == null) {
			html = "<h1>分享不存在</h1>";
		} else if (Long.parseLong(share[2]) < System.currentTimeMillis()) {
			html = "<h1>分享已过期</h1>";
		} else {
			html = "<h1>" + escape(voices.get(share[0]).audioName) + "的声音</h1><p>" + escape(share[1])
					+ "</p><p><a href=\"xiaoxiang://voice?engineName=" + share[0] + "\">领取这个声音</a></p>";
		}
		return page("分享的声音", html);
	}

	private Object logout(HttpExchange exchange) {
		Matcher session = Pattern.compile("sessionid=([0-9a-f]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
		boolean ended = false;
		while (session.find()) {
			for (User user : usersById.values()) {
				ended |= user.sessions.remove(session.group(1));
			}
		}
		return ended ? ok(null) : fail(-1, "请先登录");
	}

	/** The catalog's books whose name or chapters hold the word, each linked to its page. */
	private Object searchPage(String word) {
		StringBuilder html = new StringBuilder("<h1>" + escape(word) + "</h1><ul>");
		for (Book book : books.values()) {
			boolean found = book.name.contains(word);
			for (String[] chapter : book.chapters) {
				found |= chapter[0].contains(word) || chapter[1].contains(word);
			}
			if (book.owner == null && !word.isEmpty() && found) {
				html.append("<li><a href=\"").append(book.url).append("\">").append(escape(book.name)).append("</a></li>");
			}
		}
		return page("搜索 " + word, html.append("</ul>").toString());
	}

	private Object bookPage(String path) {
		Book book = books.get(parseInt(path.replaceAll("\\D", "")));
		if (book == null || book.owner != null) {
			return null;
		}
		StringBuilder html = new StringBuilder("<h1>" + escape(book.name) + "</h1>");
		for (String[] chapter : book.chapters) {
			html.append("<h2>").append(escape(chapter[0])).append("</h2><p>").append(escape(chapter[1])).append("</p>");
		}
		return page(book.name, html.toString());
	}

	private static Raw page(String title, String body) {
		return new Raw("text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
				+ "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** An uploaded image, or a solid placeholder whose colour comes from the path. */
	private Object image(String path) throws IOException {
		String key = path.startsWith("/avatar/") ? "/avatar/" + path.replaceAll(".*/(\\d+)\\.gif$", "$1") : path;
		if (uploads.containsKey(key)) {
			return new Raw("image/jpeg", uploads.get(key));
		}
		String format = path.endsWith(".gif") ? "gif" : "png";
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
		for (int y = 0; y < 96; y++) {
			for (int x = 0; x < 96; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return new Raw("image/" + format, out.toByteArray());
	}

	/** The update package: a small archive standing in for the APK. */
	private Object apk(String path) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The package holds a single text entry and has no AndroidManifest.xml or compiled
			// code. Android's package installer therefore cannot parse or install it, as it could
			// a real APK.
			zip.putNextEntry(new ZipEntry("standin.txt"));
			zip.write(("stand-in update package " + path).getBytes(StandardCharsets.UTF_8));
		}
		return new Raw("application/vnd.android.package-archive", bytes.toByteArray());
	}

	private static Map<String, Object> ok(Object data) {
		return reply(1, "成功", data);
	}

	private static Map<String, Object> fail(int code, String note) {
		return reply(code, note, null);
	}

	private static Map<String, Object> reply(int code, String note, Object data) {
		return map("code", code, "note", note, "data", data);
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static boolean empty(String text) {
		return text == null || text.trim().isEmpty();
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String[] split(String list) {
		return list == null ? new String[0] : list.split("\\s*[,;]\\s*");
	}

	private static byte[] decodeBase64(String text) {
		return empty(text) ? new byte[0] : Base64.getMimeDecoder().decode(text);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
			into.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

// Stand-in for the band maker's cloud server, written for the tests and the app's start.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Speaks the SDK's wire format on 127.0.0.1: POST path?access_token=..., a JSON body whose
 * request_body holds the parameters as a JSON string; answers {"status_code":"200","data":...}
 * or a failure code with error_msg. Everything it is sent is kept in memory.
 */
public class CloudServer
{
	public static final String OK = "200";
	public static final String TOKEN_INVALID = "4001";   // the client renews its access token
	public static final String LOGGED_OUT = "4004";      // the client logs out
	public static final String NOT_FOUND = "6001";       // no such account, lost device, clock face
	public static final String NAME_TAKEN = "6002";
	public static final String BAD_REQUEST = "6003";     // a parameter is missing or malformed
	public static final String WRONG_PASSWORD = "6011";
	public static final String WRONG_CAPTCHA = "6015";
	public static final String UPLOAD_PATH = "api/direct";

	private static final long TOKEN_LIFETIME = 7L * 24 * 3600 * 1000;
	// paths the service sends without an access token, or where it is not needed
	private static final Set<String> OPEN_PATHS = Set.of("auth/email/login", "auth/token", "auth/SignUp", "auth/logout",
			"auth/captcha", "auth/PasswordCaptcha", "user/resetPassword", "file/app", "file/watchface", "file/setface", UPLOAD_PATH);

	/** One request as received; headers are looked up ignoring case. */
	public record Request(String method, String path, Map<String, String> headers, Map<String, String> query,
			JsonObject body, JsonObject params)
	{
	}

	private static class Failure extends RuntimeException
	{
		final String mCode;

		Failure(String code, String message)
		{
			super(message);
			mCode = code;
		}
	}

	private static class Account
	{
		String mPassword;
		int mUserId;
		JsonObject mProfile = new JsonObject();
		JsonObject mDevice;
		TreeMap<Long, JsonObject> mMinutes = new TreeMap<>();
		Map<String, TreeMap<Long, JsonObject>> mDayTotals = new HashMap<>();
		JsonArray mPills = new JsonArray();
		JsonArray mReminders = new JsonArray();
		JsonArray mConfirms = new JsonArray();
		JsonArray mTrinks = new JsonArray();
		TreeMap<Long, JsonObject> mTrails = new TreeMap<>();   // workouts by start time
		Map<Long, JsonObject> mGpsSets = new HashMap<>();       // uploaded tracks by gps id
		JsonObject mPosition;
		TreeMap<Long, JsonObject> mWeights = new TreeMap<>();
		TreeMap<Long, JsonObject> mGoals = new TreeMap<>();
		TreeMap<Long, JsonObject> mBubbleDays = new TreeMap<>();
	}

	private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
	private final Random mRandom = new Random();
	private HttpServer mServer;
	private int mNextUserId = 1;
	private int mNextId = 1;
	private final List<Request> mRequests = new ArrayList<>();
	private final Map<String, Account> mAccounts = new HashMap<>();
	private final Map<Integer, Account> mUsers = new HashMap<>();
	private final Map<String, Account> mRequestTokens = new HashMap<>();
	private final Map<String, Account> mAccessTokens = new HashMap<>();
	private final Map<String, Long> mTokenExpiry = new HashMap<>();
	private final Map<String, String> mCaptchas = new HashMap<>();
	private final Map<String, byte[]> mFiles = new HashMap<>();
	private final Map<String, JsonObject> mLatestFiles = new HashMap<>();
	private final TreeMap<Integer, JsonObject> mClockFaces = new TreeMap<>();
	private final Map<Integer, String> mClockFaceFiles = new HashMap<>();
	private final Map<String, Integer> mFaceChoices = new HashMap<>();
	private final List<JsonObject> mLostDevices = new ArrayList<>();
	private final List<JsonObject> mSosMessages = new ArrayList<>();
	private final List<JsonObject> mCrashReports = new ArrayList<>();
	private final Map<String, ArrayDeque<String>> mForcedCodes = new HashMap<>();
	private JsonArray mForecast = new JsonArray();
	private final Map<String, JsonObject> mAirQuality = new HashMap<>();

	public static void main(String[] args) throws IOException
	{
		CloudServer server = new CloudServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.getBaseUrl());
	}

	/** Listens on 127.0.0.1; port 0 takes any free port. */
	public void start(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** The address to give PictureUploader.apiUrl. */
	public String getUploadUrl()
	{
		return getBaseUrl() + UPLOAD_PATH;
	}

	public synchronized List<Request> requests()
	{
		return new ArrayList<>(mRequests);
	}

	public synchronized String latestCaptcha(String target)
	{
		return mCaptchas.get(target);
	}

	/** Makes every access token issued so far expire; the client then renews it by its request token. */
	public synchronized void expireTokens()
	{
		mTokenExpiry.replaceAll((token, expiry) -> 0L);
	}

	/** Answers the next requests to path with the status code instead (4000-4005 or any other failure). */
	public synchronized void failNext(String path, String code, int times)
	{
		for (int i = 0; i < times; i++)
			mForcedCodes.computeIfAbsent(path, k -> new ArrayDeque<>()).add(code);
	}

	/** Creates an account as sign-up does; the password is compared as given (already encoded by the client). */
	public synchronized int createAccount(String username, String encodedPassword)
	{
		if (mAccounts.containsKey(username))
			throw new Failure(NAME_TAKEN, "username already exists");

		Account account = new Account();
		account.mPassword = encodedPassword;
		account.mUserId = mNextUserId++;
		boolean isEmail = username.contains("@");
		account.mProfile.addProperty("id", account.mUserId);
		account.mProfile.addProperty("userid", account.mUserId);
		account.mProfile.addProperty("name", username);
		account.mProfile.addProperty("nickname", username);
		account.mProfile.addProperty(isEmail ? "email" : "phone", username);
		account.mProfile.addProperty("isemail", isEmail ? 1 : 0);
		account.mProfile.addProperty("signuptime", System.currentTimeMillis() / 1000);
		// the band's settings every profile carries (the screens copy them before they edit them)
		JsonObject pace = new JsonObject();
		for (String key : new String[] { "screen", "page", "touch_vibration", "auto_outdoor_rstride", "run_page", "sleep_min_b", "sleep_min_e" })
			pace.addProperty(key, 0);
		pace.addProperty("week_choice", 127);
		pace.addProperty("sleep_hour_b", 23);
		pace.addProperty("sleep_hour_e", 7);
		account.mProfile.add("pace_cfg", pace);
		mAccounts.put(username, account);
		mUsers.put(account.mUserId, account);
		return account.mUserId;
	}

	/** Registers a firmware image for a platform type (AppUtils.getPlatformType()); file/updatecling answers the latest. */
	public synchronized String registerFirmware(String platformType, String version, String desc, byte[] bytes)
	{
		return registerFile("firmware:" + platformType, "files/firmware/" + platformType + "_" + version + ".bin", version, desc, bytes);
	}

	/** Registers an APK; version ends in "_<versionCode>" as AppUpdateManager parses it. */
	public synchronized String registerApp(String version, String desc, byte[] bytes)
	{
		return registerFile("app:android", "files/app/" + version + ".apk", version, desc, bytes);
	}

	public synchronized void registerClockFace(int faceId, byte[] image, byte[] file)
	{
		JsonObject face = new JsonObject();
		face.addProperty("faceid", faceId);
		face.addProperty("count", 0);
		face.addProperty("url", putFile("files/face/" + faceId + ".png", image));
		mClockFaces.put(faceId, face);
		mClockFaceFiles.put(faceId, putFile("files/face/" + faceId + ".bin", file));
	}

	/** The face id that file/setface chose for a band's slot (facetype), or null. */
	public synchronized Integer chosenClockFace(String clingId, int faceType)
	{
		return mFaceChoices.get(clingId + "/" + faceType);
	}

	/** Adds a pill to a user's list (the tree has no sender of pill/editpill); returns its id. */
	public synchronized int addPill(int userId, String name)
	{
		JsonObject pill = new JsonObject();
		pill.addProperty("id", mNextId);
		pill.addProperty("name", name);
		user(userId).mPills.add(pill);
		return mNextId++;
	}

	/** Adds a pill reminder to a user's list (the tree has no sender of pill/editreminder). */
	public synchronized int addPillReminder(int userId, int localId, int hour, int minute, int weekday, String pillIds)
	{
		JsonObject reminder = new JsonObject();
		reminder.addProperty("id", mNextId++);
		reminder.addProperty("localid", localId);
		reminder.addProperty("hour", hour);
		reminder.addProperty("minute", minute);
		reminder.addProperty("weekday", weekday);
		reminder.addProperty("pillids", pillIds);
		user(userId).mReminders.add(reminder);
		return reminder.get("id").getAsInt();
	}

	/** Sets a user's goals of a day (no request of the client sets any); data/getgoal answers them. */
	public synchronized void addGoal(int userId, long dayBeginTime, int sleepGoal, int stepsGoal, int caloriesGoal)
	{
		JsonObject goal = new JsonObject();
		goal.addProperty("dayBeginTime", dayBeginTime);
		goal.addProperty("sleepGoal", sleepGoal);
		goal.addProperty("stepsGoal", stepsGoal);
		goal.addProperty("caloriesGoal", caloriesGoal);
		user(userId).mGoals.put(dayBeginTime, goal);
	}

	/** Adds a scale's weighing to a user's records (the tree has no sender of data/addweight); time in seconds. */
	public synchronized void addWeight(int userId, long time, double weight, double height)
	{
		JsonObject record = new JsonObject();
		record.addProperty("time", time);
		record.addProperty("weight", weight);
		record.addProperty("height", height);
		record.addProperty("ismanual", 0);
		user(userId).mWeights.put(time, record);
	}

	/** Reports a user's band as lost (the tree has no sender of lost/report); returns the lostid. */
	public synchronized int addLostDevice(int userId, String clingId, String mac)
	{
		JsonObject lost = new JsonObject();
		lost.addProperty("lostid", mNextId++);
		lost.addProperty("clingid", clingId);
		lost.addProperty("mac", mac);
		lost.addProperty("userid", userId);
		lost.addProperty("losttime", System.currentTimeMillis() / 1000);
		lost.addProperty("status", 0);
		lost.add("founds", new JsonArray());
		mLostDevices.add(lost);
		return lost.get("lostid").getAsInt();
	}

	/** The weather service's forecast: days of {code, date "d MMM yyyy", high, low} in Fahrenheit. */
	public synchronized void setForecast(JsonArray forecast)
	{
		mForecast = forecast;
	}

	/** The air-quality service's reading of a city (named as the app sends it), taken now. */
	public synchronized void setAirQuality(String city, int aqi, String level)
	{
		JsonObject reading = new JsonObject();
		reading.addProperty("city", city);
		reading.addProperty("time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
		reading.addProperty("aqi", aqi);
		reading.addProperty("level", level);
		mAirQuality.put(city, reading);
	}

	/** The position the user's phone last sent (user/position), or null. */
	public synchronized JsonObject position(int userId)
	{
		return user(userId).mPosition;
	}

	public synchronized List<JsonObject> sosMessages()
	{
		return new ArrayList<>(mSosMessages);
	}

	public synchronized List<JsonObject> crashReports()
	{
		return new ArrayList<>(mCrashReports);
	}

	private String registerFile(String key, String path, String version, String desc, byte[] bytes)
	{
		JsonObject info = new JsonObject();
		info.addProperty("version", version);
		info.addProperty("url", putFile(path.replaceAll("[^A-Za-z0-9._/-]", "_"), bytes));
		info.addProperty("desc", desc);
		info.addProperty("size", bytes.length);
		info.addProperty("time", System.currentTimeMillis() / 1000);
		mLatestFiles.put(key, info);
		return info.get("url").getAsString();
	}

	private String putFile(String path, byte[] bytes)
	{
		mFiles.put(path, bytes);
		return getBaseUrl() + path;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
		Map<String, String> query = new LinkedHashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}

		if (!exchange.getRequestMethod().equals("POST"))
		{
			mRequests.add(new Request(exchange.getRequestMethod(), path, headers, query, new JsonObject(), new JsonObject()));
			byte[] file = mFiles.get(path);
			send(exchange, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
			return;
		}

		String contentType = headers.getOrDefault("Content-Type", "");
		JsonObject fields = new JsonObject();
		JsonObject params = new JsonObject();
		Map<String, byte[]> files = new HashMap<>();
		JsonObject reply;
		try
		{
			boolean multipart = contentType.startsWith("multipart/form-data");
			if (multipart)
				readMultipart(body, contentType, fields, files);
			else
				fields = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			// PictureUploader writes its request_body with its quotes escaped
			String requestBody = fields.has("request_body") ? fields.get("request_body").getAsString() : "{}";
			params = JsonParser.parseString(multipart ? requestBody.replace("\\\"", "\"") : requestBody).getAsJsonObject();
		}
		catch (RuntimeException e)
		{
			fields.addProperty("unparsed", new String(body, StandardCharsets.UTF_8));
		}
		mRequests.add(new Request("POST", path, headers, query, fields, params));

		try
		{
			String forced = mForcedCodes.containsKey(path) ? mForcedCodes.get(path).poll() : null;
			if (forced != null)
				throw new Failure(forced, "failure asked for by the test");

			Account account = null;
			if (!OPEN_PATHS.contains(path))
			{
				String token = query.get("access_token");
				account = mAccessTokens.get(token);
				if (account == null || mTokenExpiry.get(token) < System.currentTimeMillis())
					throw new Failure(TOKEN_INVALID, "access token is invalid or expired");
			}
			reply = answer(path, params.deepCopy(), account, query, files);
		}
		catch (Failure f)
		{
			reply = new JsonObject();
			reply.addProperty("status_code", f.mCode);
			reply.addProperty("error_msg", f.getMessage());
		}
		catch (RuntimeException e)
		{
			reply = new JsonObject();
			reply.addProperty("status_code", BAD_REQUEST);
			reply.addProperty("error_msg", "invalid request: " + e);
		}

		if (reply == null)
			send(exchange, 404, "text/plain", new byte[0]);
		else
			send(exchange, 200, "application/json; charset=utf-8", mGson.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(bytes);
		}
	}

	/** Text parts go into fields; file parts into files as "name" -> bytes and "name.filename" -> name bytes. */
	private static void readMultipart(byte[] body, String contentType, JsonObject fields, Map<String, byte[]> files)
	{
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		Pattern disposition = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary)))
		{
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher m = disposition.matcher(part.substring(0, Math.max(headerEnd, 0)));
			if (headerEnd < 0 || !m.find())
				continue;

			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			if (m.group(3) == null)
			{
				fields.addProperty(m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
			else
			{
				files.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
				files.put(m.group(1) + ".filename", m.group(3).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** Returns the reply of a known path, null for an unknown one. */
	private JsonObject answer(String path, JsonObject p, Account a, Map<String, String> query, Map<String, byte[]> files)
	{
		JsonObject data = new JsonObject();
		switch (path)
		{
			case "auth/SignUp":
			case "auth/email/login":
			{
				String username = str(p, "username");
				Account account = mAccounts.get(username);
				if (path.equals("auth/SignUp"))
					account = mUsers.get(createAccount(username, str(p, "password")));
				else if (account == null)
					throw new Failure(NOT_FOUND, "account does not exist");
				else if (!account.mPassword.equals(str(p, "password")))
					throw new Failure(WRONG_PASSWORD, "wrong password");

				String requestToken = newToken();
				mRequestTokens.put(requestToken, account);
				data.addProperty("request_token", requestToken);
				data.addProperty("userid", account.mUserId);
				return ok(data);
			}
			case "auth/token":
			{
				Account account = mRequestTokens.get(str(p, "request_token"));
				if (account == null)
					throw new Failure(LOGGED_OUT, "request token is invalid, please log in again");

				String accessToken = newToken();
				mAccessTokens.put(accessToken, account);
				mTokenExpiry.put(accessToken, System.currentTimeMillis() + TOKEN_LIFETIME);
				data.addProperty("access_token", accessToken);
				JsonArray clingIds = new JsonArray();
				if (account.mDevice != null)
				{
					data.add("cling_id", account.mDevice.get("cling_id"));
					clingIds.add(account.mDevice.get("cling_id"));
				}
				data.add("cling_ids", clingIds);
				return ok(data);
			}
			case "auth/logout":
				mAccessTokens.remove(query.get("access_token"));
				mTokenExpiry.remove(query.get("access_token"));
				return ok(null);
			case "auth/captcha":
			case "auth/PasswordCaptcha":
			{
				String target = p.has("param") ? str(p, "param") : p.has("phone") ? str(p, "phone") : str(p, "email");
				if (path.equals("auth/PasswordCaptcha") && !mAccounts.containsKey(target))
					throw new Failure(NOT_FOUND, "account does not exist");

				String captcha = String.valueOf(100000 + mRandom.nextInt(900000));
				mCaptchas.put(target, captcha);
				// no SMS or mail goes out: the sign-up screen compares the code it is given here
				if (path.equals("auth/captcha"))
					data.addProperty("captcha", captcha);
				return ok(path.equals("auth/captcha") ? data : null);
			}
			case "user/resetPassword":
			{
				String target = str(p, "param");
				Account account = mAccounts.get(target);
				if (account == null)
					throw new Failure(NOT_FOUND, "account does not exist");
				if (!str(p, "captcha").equals(mCaptchas.get(target)))
					throw new Failure(WRONG_CAPTCHA, "wrong verification code");

				mCaptchas.remove(target);
				account.mPassword = str(p, "newpassword");
				return ok(null);
			}
			case "user/profile/get":
			{
				int friend = p.has("frienduserid") ? p.get("frienduserid").getAsInt() : 0;
				Account shown = friend > 0 ? user(friend) : a;
				JsonObject profile = shown.mProfile.deepCopy();
				profile.addProperty("totaltime", 60 * shown.mMinutes.size()); // the seconds of its band minutes
				return ok(profile);
			}
			case "user/profile/edit":
				p.remove("id");
				p.remove("userid");
				merge(a.mProfile, p);
				return ok(null);
			case "user/quick/bind":
				a.mDevice = new JsonObject();
				a.mDevice.addProperty("cling_id", str(p, "cling_id"));
				a.mDevice.addProperty("mac", p.has("mac") ? str(p, "mac") : "");
				data.add("cling_id", a.mDevice.get("cling_id"));
				return ok(data);
			case "user/device/remove":
				a.mDevice = null;
				return ok(null);
			case "user/position":
				a.mPosition = p;
				return ok(null);
			case "data/activity2":
				for (JsonElement minute : p.getAsJsonObject("timedata").getAsJsonArray("activityminutedata"))
					a.mMinutes.put(num(minute.getAsJsonObject(), "u"), minute.getAsJsonObject());
				return ok(null);
			case "data/activityStats2":
				data.add("activityminutedata", toArray(a.mMinutes.subMap(num(p, "startutcminute"), true, num(p, "endutcminute"), true)));
				return ok(data);
			case "data/activity/minute/itemcount":
				data.addProperty("itemcount", a.mMinutes.subMap(num(p, "starttime"), true, num(p, "endtime"), true).size());
				return ok(data);
			case "data/getgoal": // the goals of the day holding time, or of the 7 days before it for "week"
			{
				long time = num(p, "time");
				boolean week = str(p, "type").equals("week");
				return ok(toArray(a.mGoals.subMap(week ? time - 7 * 86400 : time - 86399, true, week ? time - 1 : time, true)));
			}
			case "data/getweight":
				data.add("weight", toArray(a.mWeights.subMap(num(p, "starttime"), true, num(p, "endtime"), true)));
				return ok(data);
			case "data/pagerweight":
			{
				List<JsonObject> weights = new ArrayList<>(a.mWeights.values());
				if (!"asc".equals(str(p, "order")))
					java.util.Collections.reverse(weights);
				int size = (int) num(p, "pagesize");
				int from = (int) Math.max(0, (num(p, "pageindex") - 1) * size);
				JsonArray page = new JsonArray();
				weights.subList(Math.min(from, weights.size()), Math.min(from + size, weights.size())).forEach(page::add);
				data.addProperty("totalcount", weights.size());
				data.add("weight", page);
				return ok(data);
			}
			case "data/addbubble": // one entry a day: its time (day start) and its bubbles
				for (JsonElement day : p.getAsJsonArray("datas"))
					a.mBubbleDays.put(num(day.getAsJsonObject(), "time"), day.getAsJsonObject());
				return ok(null);
			case "data/getbubble":
				data.add("datas", toArray(a.mBubbleDays.subMap(num(p, "starttime"), true, num(p, "endtime"), true)));
				return ok(data);
			case "data/getsport": // the stored days of each time node asked for
			{
				JsonArray nodes = new JsonArray();
				for (JsonElement node : p.getAsJsonArray("timenodes"))
				{
					JsonObject n = node.getAsJsonObject().deepCopy();
					n.add("datas", toArray(a.mBubbleDays.subMap(num(n, "starttime"), true, num(n, "endtime"), false)));
					nodes.add(n);
				}
				data.add("timenodes", nodes);
				return ok(data);
			}
			case "data/chart/set":
			{
				JsonObject day = p.getAsJsonObject("data");
				a.mDayTotals.computeIfAbsent(str(p, "type"), k -> new TreeMap<>()).put(num(day, "beginTime"), day);
				return ok(null);
			}
			case "data/chart/get":
			{
				TreeMap<Long, JsonObject> days = a.mDayTotals.getOrDefault(str(p, "type"), new TreeMap<>());
				return ok(toArray(days.subMap(num(p, "beginTime"), true, num(p, "endTime"), true)));
			}
			case "data/gps/set":
			{
				long id = mNextId++;
				p.addProperty("id", id);
				a.mGpsSets.put(id, p);
				data.addProperty("id", id);
				data.add("starttime", p.get("starttime"));
				data.add("endtime", p.get("endtime"));
				return ok(data);
			}
			case "data/gps/get":
			{
				JsonObject set = a.mGpsSets.get(num(p, "id"));
				JsonArray gps = set == null ? new JsonArray() : set.getAsJsonArray("gps");
				int beats = 0, rated = 0;
				for (JsonElement point : gps)
					if (num(point.getAsJsonObject(), "hr") > 0)
					{
						beats += num(point.getAsJsonObject(), "hr");
						rated++;
					}
				data.addProperty("avghr", rated > 0 ? beats / rated : 0);
				data.add("gps", gps);
				return ok(data);
			}
			case "data/addtrail":
				for (JsonElement trail : p.getAsJsonArray("trails"))
					a.mTrails.put(num(trail.getAsJsonObject(), "starttime"), trail.getAsJsonObject());
				return ok(null);
			case "data/trail": // newest first, pageindex from 1
			{
				List<JsonObject> trails = new ArrayList<>(a.mTrails.descendingMap().values());
				int size = (int) num(p, "pagesize");
				int from = (int) Math.min(trails.size(), Math.max(0, num(p, "pageindex") - 1) * size);
				JsonArray page = new JsonArray();
				trails.subList(from, Math.min(from + size, trails.size())).forEach(page::add);
				data.addProperty("totalcount", trails.size());
				data.add("trail", page);
				return ok(data);
			}
			case "data/extend": // the workout totals of the account
			{
				long distance = 0, time = 0;
				for (JsonObject trail : a.mTrails.values())
				{
					distance += num(trail, "rundistance");
					time += num(trail, "endtime") - num(trail, "starttime");
				}
				data.addProperty("userid", a.mUserId);
				data.addProperty("map_totaldistance", distance);
				data.addProperty("map_totaltime", time);
				data.addProperty("map_totalcount", a.mTrails.size());
				return ok(data);
			}
			case "file/updatecling":
				return ok(mLatestFiles.get("firmware:" + str(p, "type")));
			case "file/app":
				return ok(mLatestFiles.get("app:" + str(p, "type")));
			case "file/watchface":
			{
				List<JsonObject> faces = new ArrayList<>(mClockFaces.values());
				int size = p.has("pagesize") && num(p, "pagesize") > 0 ? (int) num(p, "pagesize") : Math.max(faces.size(), 1);
				int from = (int) Math.max(0, (p.has("pageindex") ? num(p, "pageindex") - 1 : 0) * size);
				JsonArray page = new JsonArray();
				faces.subList(Math.min(from, faces.size()), Math.min(from + size, faces.size())).forEach(page::add);
				JsonObject current = new JsonObject();
				for (String slot : new String[] { "face1", "face2" })
				{
					JsonObject face = p.has(slot + "id") ? mClockFaces.get((int) num(p, slot + "id")) : null;
					if (face != null)
						current.add(slot, face.get("url"));
				}
				data.addProperty("totalcount", faces.size());
				data.add("datas", page);
				data.add("type", current);
				return ok(data);
			}
			case "file/setface":
			{
				int faceId = (int) num(p, "faceid");
				JsonObject face = mClockFaces.get(faceId);
				if (face == null)
					throw new Failure(NOT_FOUND, "no such clock face");

				face.addProperty("count", face.get("count").getAsInt() + 1);
				mFaceChoices.put(str(p, "clingid") + "/" + num(p, "facetype"), faceId);
				data.addProperty("faceid", faceId);
				data.addProperty("code", mClockFaceFiles.get(faceId));
				return ok(data);
			}
			case "notice/crashreport":
				mCrashReports.add(p);
				return ok(null);
			case UPLOAD_PATH:
			{
				Account account = user((int) num(p, "userid"));
				byte[] picture = files.get("ufile");
				if (picture == null)
					throw new Failure(BAD_REQUEST, "no file uploaded");

				String name = new String(files.get("ufile.filename"), StandardCharsets.UTF_8);
				String url = putFile("pictures/" + str(p, "client") + "/" + str(p, "category") + "/" + account.mUserId + "_" + mNextId++
						+ name.substring(Math.max(name.lastIndexOf('.'), 0)), picture);
				// no cropping is done: each crop asked for points at the uploaded picture
				JsonArray crops = new JsonArray();
				for (JsonElement crop : p.has("crop") ? p.getAsJsonArray("crop") : new JsonArray())
				{
					crop.getAsJsonObject().addProperty("url", url);
					crops.add(crop);
				}
				data.addProperty("url", url);
				data.add("crops", crops);
				JsonArray pictures = new JsonArray();
				pictures.add(data);
				return ok(pictures);
			}
			case "pill/confirm":
				for (JsonElement confirm : p.getAsJsonArray("confirms"))
					if (!a.mConfirms.contains(confirm))
						a.mConfirms.add(confirm);
				return ok(null);
			case "pill/allpill":
				data.add("pills", a.mPills);
				return ok(data);
			case "pill/allreminder":
				data.add("reminders", a.mReminders);
				return ok(data);
			case "pill/history":
			{
				int size = p.has("pagesize") ? (int) num(p, "pagesize") : a.mConfirms.size();
				int from = (int) Math.max(0, (p.has("pageindex") ? num(p, "pageindex") - 1 : 0) * size);
				JsonArray page = new JsonArray();
				for (int i = from; i < Math.min(from + size, a.mConfirms.size()); i++)
					page.add(a.mConfirms.get(i));
				data.addProperty("totalcount", a.mConfirms.size());
				data.add("history", page);
				return ok(data);
			}
			case "sos/emergency/send":
				p.addProperty("userid", a.mUserId);
				mSosMessages.add(p);
				return ok(null);
			case "weather/Forecast": // the weather service's own reply, beside the status
			{
				JsonObject item = new JsonObject();
				item.add("forecast", mForecast);
				JsonObject channel = new JsonObject();
				channel.add("item", item);
				JsonObject results = new JsonObject();
				results.add("channel", channel);
				JsonObject yql = new JsonObject();
				yql.addProperty("count", 1);
				yql.add("results", results);
				JsonObject reply = ok(null);
				reply.add("query", yql);
				return reply;
			}
			case "weather/aqi": // the air-quality service's own reply for the city sent, beside the status
			{
				JsonObject reading = mAirQuality.get(str(p, "city"));
				JsonObject reply = ok(null);
				reply.addProperty("errNum", reading == null ? -1 : 0);
				reply.addProperty("retMsg", reading == null ? "unknown city" : "success");
				if (reading != null)
					reply.add("retData", reading);
				return reply;
			}
			case "trink/report":
				a.mTrinks.addAll(p.getAsJsonArray("data"));
				return ok(null);
			case "trink/status":
			{
				long begin = num(p, "begintime");
				long end = num(p, "endtime");
				JsonArray trails = new JsonArray();
				int connected = 0;
				for (JsonElement record : a.mTrinks)
				{
					long time = num(record.getAsJsonObject(), "time");
					if (time >= begin && time <= end)
					{
						trails.add(record);
						connected += record.getAsJsonObject().has("isconn") ? record.getAsJsonObject().get("isconn").getAsInt() : 0;
					}
				}
				JsonObject status = new JsonObject();
				status.addProperty("userid", a.mUserId);
				status.addProperty("begintime", begin);
				status.addProperty("connect", connected);
				status.add("trails", trails);
				JsonArray statuses = new JsonArray();
				statuses.add(status);
				data.addProperty("userid", a.mUserId);
				data.addProperty("totalcount", trails.size());
				data.add("status", statuses);
				return ok(data);
			}
			case "lost/data":
			{
				JsonArray losts = new JsonArray();
				mLostDevices.forEach(losts::add);
				data.addProperty("totalcount", losts.size());
				data.add("losts", losts);
				return ok(data);
			}
			case "lost/found":
			{
				long lostId = num(p, "lostid");
				JsonObject lost = mLostDevices.stream().filter(l -> l.get("lostid").getAsLong() == lostId).findFirst()
						.orElseThrow(() -> new Failure(NOT_FOUND, "no such lost device"));
				p.addProperty("id", mNextId++);
				p.addProperty("foundtime", System.currentTimeMillis() / 1000);
				lost.getAsJsonArray("founds").add(p);
				return ok(null);
			}
			default:
				return null;
		}
	}

	private Account user(int userId)
	{
		Account account = mUsers.get(userId);
		if (account == null)
			throw new Failure(NOT_FOUND, "account does not exist");
		return account;
	}

	private static JsonObject ok(JsonElement data)
	{
		JsonObject reply = new JsonObject();
		reply.addProperty("status_code", OK);
		if (data != null)
			reply.add("data", data);
		return reply;
	}

	private static String str(JsonObject o, String key)
	{
		if (!o.has(key) || o.get(key).isJsonNull())
			throw new Failure(BAD_REQUEST, "missing " + key);
		return o.get(key).getAsString();
	}

	private static long num(JsonObject o, String key)
	{
		return (long) Double.parseDouble(str(o, key));
	}

	private static JsonArray toArray(Map<Long, JsonObject> items)
	{
		JsonArray array = new JsonArray();
		items.values().forEach(array::add);
		return array;
	}

	private static void merge(JsonObject into, JsonObject from)
	{
		for (Map.Entry<String, JsonElement> e : from.entrySet())
		{
			JsonElement old = into.get(e.getKey());
			if (old != null && old.isJsonObject() && e.getValue().isJsonObject())
				merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
			else
				into.add(e.getKey(), e.getValue());
		}
	}

	private static String newToken()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}
}

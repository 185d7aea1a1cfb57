/*
 * Stand-in for the app's HTTP backend (the shlf.mobile client interfaces and the 6995 mutual_cms pages;
 * there is no real server here). A com.sun.net.httpserver server on 127.0.0.1: the app reaches it through
 * the JVM proxy settings (http.proxyHost/http.proxyPort), so request lines carry absolute URIs and every
 * request is answered by its path alone. List data comes from plain JSON files under stubs/data/ (system
 * property standin.data); users come from the shared UserStore; verification codes (printed on the console,
 * since no SMS can be sent here), sessions (cookie JSESSIONID), recommendations, service orders and 6995
 * tokens are kept in memory.
 */
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.selrilin.sdk.utils.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import gaf.mobile.util.crypto.SMS4;

public class BackendServer {
	private static final String CLIENT = "/shlf.mobile/action/client/";
	/** 图片地址 (app 经代理取回, 仍由本服务按路径回答) */
	private static final String HOST = "http://203.0.113.16/shlf.mobile/";
	/** 验证码与 6995 时间戳的有效期 */
	private static final long TTL = 5 * 60 * 1000L;

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final UserStore users = UserStore.get();
	private final SecureRandom random = new SecureRandom();
	/** 手机号 -> {验证码, 发送时间} */
	private final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();
	/** 会话 id (cookie JSESSIONID) -> 手机号 */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** 被推荐号码 -> 推荐人 */
	private final Map<String, String> recommends = new ConcurrentHashMap<String, String>();
	/** 号码|业务代码 -> 资费类型 (已开通的业务) */
	private final Map<String, String> orders = new ConcurrentHashMap<String, String>();
	/** 6995 号码 -> checkMember 发出的 token */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final JSONObject weather, areas, answers, prices, soil, experts, services, members;
	private final String pwd6995, mutualKey;

	public static BackendServer start(int port) throws IOException {
		return new BackendServer(port);
	}

	private BackendServer(int port) throws IOException {
		File dir = new File(System.getProperty("standin.data", "stubs/data"));
		weather = load(dir, "weather.json");
		areas = load(dir, "areas.json");
		answers = load(dir, "answers.json");
		prices = load(dir, "prices.json");
		soil = load(dir, "soil.json");
		experts = load(dir, "experts.json");
		services = load(dir, "services.json");
		members = load(dir, "mutual6995.json").optJSONObject("members");
		String strings = new String(Files.readAllBytes(new File(System.getProperty("standin.res", "src/main/res"),
				"values/strings.xml").toPath()), UTF_8);
		pwd6995 = resString(strings, "pwd_6995");
		mutualKey = resString(strings, "mutualkeypwd");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** 最近发给该号码且尚未用掉的验证码 (代替短信, 供测试读取), 没有时为 null */
	public String getVerifyCode(String phoneNo) {
		String[] code = codes.get(phoneNo);
		return code == null ? null : code[0];
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Req r = new Req(ex);
			if (path.startsWith(CLIENT)) {
				JSONObject reply = api(path.substring(CLIENT.length()), r);
				if (reply != null) {
					send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(UTF_8));
				}
			} else if (path.startsWith("/shlf.mobile/images/weather/") && path.endsWith(".png")) {
				image(ex, weatherIcon(path.substring(28, path.length() - 4)), "png");
			} else if (path.startsWith("/shlf.mobile/upload/export/")) {
				image(ex, expertPhoto(path.substring(27)), "jpeg");
			} else if (path.equals("/mutual_cms/external/checkMember.html")) {
				send(ex, 200, "application/json;charset=UTF-8", checkMember(r).toString().getBytes(UTF_8));
			} else if (path.equals("/mutual_cms/external/login.html")) {
				send(ex, 200, "text/html;charset=UTF-8", login6995(r).getBytes(UTF_8));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	/** shlf.mobile 客户端接口, 返回 null 表示已自行应答 */
	private JSONObject api(String name, Req r) throws Exception {
		switch (name) {
		case "interfaces/weather": return weather(r);
		case "interfaces/getAreaList": return areaList();
		case "interfaces/getSonList": return sonList(r);
		case "interfaces/getOneTypeId": return oneTypeList(r);
		case "interfaces/getAnswersTypeList":
		case "interfaces/getPriceQuotesType": return twoTypeList(r);
		case "interfaces/getAnswersList": return answersList(r);
		case "interfaces/getPriceQuotesList": return priceQuotesList(r);
		case "interfaces/getSoilTestingList": return soilTestingList(r);
		case "interfaces/getFirstLevel": return firstLevel();
		case "interfaces/getExportLibraryList": return exportLibraryList(r);
		case "interfaces/getBusinessServiceList": return businessServiceList(r);
		case "interfaces/businessServiceOpenCancel": return businessServiceOpenCancel(r);
		case "recommendInfo/add": return recommend(r);
		case "mobileUser/sendVerifyCode": return sendVerifyCode(r);
		case "mobileUser/add": return addUser(r);
		case "mobileUser/login": return login(r);
		case "mobileUser/loginAuto": return loginAuto(r);
		case "mobileUser/getPicFriends": return picFriends(r);
		case "mobileUser/getMemo": return getMemo(r);
		case "mobileUser/editMemo": return editMemo(r);
		case "mobileUser/getPic": return getPic(r);
		case "mobileUser/editPic": return editPic(r);
		default:
			send(r.ex, 404, "text/plain", new byte[0]);
			return null;
		}
	}

	// ---------------------------------------------------------------- 天气

	/** city_name (R.array.cities 里的城市名) 在表单编码之前已被客户端编码过一次 */
	private JSONObject weather(Req r) throws Exception {
		String city = URLDecoder.decode(r.get("city_name"), "UTF-8");
		JSONObject w = weather.optJSONObject(city);
		if (w == null) {
			return result(new JSONObject().put("msgCode", "001").put("msg", "没有该城市的天气信息"));
		}
		Calendar now = Calendar.getInstance();
		JSONObject res = new JSONObject().put("msgCode", "000").put("CITY_NAME", city)
				.put("T_DATE", format("yyyy-MM-dd", now)).put("INSERT_DATE", format("yyyy-MM-dd HH:mm:ss", now))
				.put("T_WEEKDAY", format("yyyy年M月d日 ", now) + week(now)).put("URL", icon(w.getString("ICON")));
		for (String key : new String[] { "SD", "PDIRECT", "DAY_TO_NIGHT_TEMP", "LOW_WEN", "HIGH_WEN", "NOW_WEN" }) {
			res.put(key, w.getString(key));
		}
		JSONArray future = new JSONArray();
		for (JSONObject day : rows(w, "FUTURE")) {
			now.add(Calendar.DAY_OF_MONTH, 1);
			future.put(new JSONObject().put("WEEK", week(now)).put("SMALL_IMAGE", icon(day.getString("ICON")))
					.put("CITY_NAME", city).put("HIGH_TEMPERATURE", day.getString("HIGH_TEMPERATURE"))
					.put("WEATHINFO", day.getString("WEATHINFO"))
					.put("LOW_TEMPERATURE", day.getString("LOW_TEMPERATURE")).put("WIND", day.getString("WIND")));
		}
		return result(res.put("FUTURE_LIST", future));
	}

	private static String icon(String name) {
		return HOST + "images/weather/" + name + ".png";
	}

	private static String week(Calendar c) {
		return "星期" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1);
	}

	// ---------------------------------------------------------------- 地区与分类 (一次一级)

	private JSONObject areaList() throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject a : rows(areas, "areas")) {
			out.put(level(a.getString("name"), a.getString("areaNo"), null, null));
		}
		return result(out);
	}

	private JSONObject sonList(Req r) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject a : rows(areas, "areas")) {
			if (a.getString("areaNo").equals(r.get("areaNo"))) {
				for (JSONObject c : rows(a, "counties")) {
					out.put(level(c.getString("name"), a.getString("areaNo"), c.getString("countyNo"), null));
				}
			}
		}
		return result(out);
	}

	private JSONObject oneTypeList(Req r) throws Exception {
		JSONArray out = new JSONArray();
		JSONObject[] county = county(r.get("countyNo"));
		if (county != null) {
			for (JSONObject t : rows(areas, "oneTypes")) {
				out.put(level(t.getString("name"), county[0].getString("areaNo"), county[1].getString("countyNo"),
						t.getString("oneTypeId")));
			}
		}
		return result(out);
	}

	/** 二级分类 (专家指导与价格行情共用): 县须存在, 取该一级分类下的全部 */
	private JSONObject twoTypeList(Req r) throws Exception {
		JSONArray out = new JSONArray();
		if (county(r.get("countyNo")) != null) {
			for (JSONObject t : rows(areas, "twoTypes")) {
				if (t.getString("oneTypeId").equals(r.get("oneTypeId"))) {
					out.put(new JSONObject().put("id", t.getString("id")).put("name", t.getString("name")));
				}
			}
		}
		return result(out);
	}

	private static JSONObject level(String name, String areaNo, String countyNo, String oneTypeId) throws Exception {
		return new JSONObject().put("name", name).put("areaNo", areaNo)
				.put("countyNo", countyNo == null ? JSONObject.NULL : countyNo)
				.put("oneTypeId", oneTypeId == null ? JSONObject.NULL : oneTypeId);
	}

	/** {地区, 县}, 没有时为 null */
	private JSONObject[] county(String countyNo) throws Exception {
		for (JSONObject a : rows(areas, "areas")) {
			for (JSONObject c : rows(a, "counties")) {
				if (c.getString("countyNo").equals(countyNo)) {
					return new JSONObject[] { a, c };
				}
			}
		}
		return null;
	}

	private JSONObject twoType(String id) throws Exception {
		for (JSONObject t : rows(areas, "twoTypes")) {
			if (t.getString("id").equals(id)) {
				return t;
			}
		}
		return new JSONObject().put("id", id).put("oneTypeId", "").put("name", "");
	}

	private JSONObject oneType(String id) throws Exception {
		for (JSONObject t : rows(areas, "oneTypes")) {
			if (t.getString("oneTypeId").equals(id)) {
				return t;
			}
		}
		return new JSONObject().put("oneTypeId", id).put("name", "");
	}

	// ---------------------------------------------------------------- 列表 (过滤后分页)

	/** 专家问答: 没有 countyNo 的问答适用于所有县; askContent 为关键字 (问或答中出现) */
	private JSONObject answersList(Req r) throws Exception {
		List<JSONObject> hits = new ArrayList<JSONObject>();
		String key = r.get("askContent");
		for (JSONObject a : rows(answers, "answers")) {
			if (match(r.get("twoTypeId"), a.getString("twoTypeId"))
					&& match(r.get("oneTypeId"), twoType(a.getString("twoTypeId")).getString("oneTypeId"))
					&& (!a.has("countyNo") || match(r.get("countyNo"), a.getString("countyNo")))
					&& (a.getString("askContent").contains(key) || a.getString("answerContent").contains(key))) {
				hits.add(new JSONObject().put("askContent", a.getString("askContent"))
						.put("answerContent", a.getString("answerContent")));
			}
		}
		return result(page(hits, r));
	}

	/** 价格行情: 按县、分类和内容关键字过滤, 日期新的在前 */
	private JSONObject priceQuotesList(Req r) throws Exception {
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject p : rows(prices, "prices")) {
			JSONObject two = twoType(p.getString("twoTypeId"));
			JSONObject[] county = county(p.getString("countyNo"));
			if (county != null && match(r.get("countyNo"), p.getString("countyNo"))
					&& match(r.get("oneTypeId"), two.getString("oneTypeId"))
					&& match(r.get("twoTypeId"), p.getString("twoTypeId")) && p.getString("content").contains(r.get("content"))) {
				hits.add(new JSONObject().put("content", p.getString("content")).put("date", p.getString("date"))
						.put("areaInfo", new JSONObject().put("name", county[0].getString("name"))
								.put("countyName", county[1].getString("name")))
						.put("oneType", new JSONObject().put("name", oneType(two.getString("oneTypeId")).getString("name")))
						.put("twoType", new JSONObject().put("name", two.getString("name"))));
			}
		}
		Collections.sort(hits, (a, b) -> b.optString("date").compareTo(a.optString("date")));
		return result(page(hits, r));
	}

	/** 测土结果: 只给该号码的 */
	private JSONObject soilTestingList(Req r) throws Exception {
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject s : rows(soil, "soil")) {
			if (s.getString("phoneNo").equals(r.get("phoneNo"))) {
				hits.add(new JSONObject().put("varieties", s.getString("varieties")).put("yield", s.getString("yield"))
						.put("content", s.getString("content")));
			}
		}
		return result(page(hits, r));
	}

	private JSONObject firstLevel() throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject l : rows(experts, "levels")) {
			out.put(new JSONObject().put("id", l.getString("id")).put("name", l.getString("name")));
		}
		return result(out);
	}

	/** 专家库: 姓名关键字与一级分类过滤 (app 发来的二、三级分类总是空的) */
	private JSONObject exportLibraryList(Req r) throws Exception {
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject e : rows(experts, "experts")) {
			if (e.getString("name").contains(r.get("name")) && match(r.get("firstLevel"), e.getString("firstLevel"))) {
				JSONObject row = new JSONObject();
				for (String key : new String[] { "name", "ptitle", "exportTypes", "pgood", "company", "birthday",
						"experience", "hireTime", "post", "schools", "industry", "level", "sex" }) {
					row.put(key, e.getString(key));
				}
				String photo = e.getString("photo");
				hits.add(row.put("photo", photo.isEmpty() ? "" : HOST + "upload/export/" + photo));
			}
		}
		return result(page(hits, r));
	}

	private JSONObject businessServiceList(Req r) throws Exception {
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject s : rows(services, "services")) {
			if (s.getString("businessServiceName").contains(r.get("businessServiceName"))) {
				hits.add(new JSONObject(s.toString()));
			}
		}
		return result(page(hits, r));
	}

	/** 办理 (type 0) 或取消 (type 1) 一项业务, 已开通的业务记在内存里 */
	private JSONObject businessServiceOpenCancel(Req r) throws Exception {
		String code = r.get("code"), mobile = r.get("mobile"), key = mobile + "|" + code;
		String status, message;
		boolean known = false;
		for (JSONObject s : rows(services, "services")) {
			known |= s.getString("code").equals(code);
		}
		if (!known) {
			status = "1001";
			message = "业务不存在";
		} else if (!mobile.matches("1\\d{10}")) {
			status = "1002";
			message = "号码格式不正确";
		} else if (!r.get("feeType").matches("0[1-4]")) {
			status = "1003";
			message = "资费类型不正确";
		} else if ("0".equals(r.get("type"))) {
			boolean opened = orders.putIfAbsent(key, r.get("feeType")) == null;
			status = opened ? "0000" : "1004";
			message = opened ? r.get("name") + "办理成功" : "该号码已开通" + r.get("name");
		} else if ("1".equals(r.get("type"))) {
			boolean cancelled = orders.remove(key) != null;
			status = cancelled ? "0000" : "1005";
			message = cancelled ? r.get("name") + "已取消" : "该号码未开通" + r.get("name");
		} else {
			status = "1006";
			message = "操作类型不正确";
		}
		return result(new JSONObject().put("response_status", status).put("response_message", message));
	}

	// ---------------------------------------------------------------- 用户

	/** 推荐好友: 须已登录 */
	private JSONObject recommend(Req r) throws Exception {
		String to = r.get("toPhoneNo");
		if (r.user == null) {
			return result("请先登录");
		} else if (!to.matches("1\\d{10}")) {
			return result("手机号码格式不正确");
		} else if (to.equals(r.user.phoneNo)) {
			return result("不能推荐自己");
		} else if (users.find(to) != null) {
			return result("该号码已是注册用户");
		} else if (recommends.putIfAbsent(to, r.user.phoneNo) != null) {
			return result("该号码已被推荐过");
		}
		return result("ok");
	}

	/** 生成 6 位验证码; 短信发不出去, 打印在控制台 */
	private JSONObject sendVerifyCode(Req r) throws Exception {
		String phone = r.get("phoneNo");
		if (!phone.matches("1\\d{10}")) {
			return error("手机号码格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, new String[] { code, String.valueOf(System.currentTimeMillis()) });
		System.out.println("[backend] SMS to " + phone + ": 您的验证码是" + code + "。");
		return result("ok");
	}

	/** 注册: phoneNo 为 SMS4 密文 */
	private JSONObject addUser(Req r) throws Exception {
		String phone = phone(r);
		if (phone == null) {
			return result("手机号码不正确");
		} else if (!useCode(phone, r.get("verifyCode"))) {
			return result("验证码错误或已过期");
		} else if (r.get("name").isEmpty()) {
			return result("昵称不能为空");
		}
		UserStore.User user = users.add(phone, r.get("name"), r.get("sex"));
		if (user == null) {
			return result("该手机号码已注册");
		}
		user.memo = r.get("memo");
		return result("注册成功");
	}

	/** 验证码登录, 开始会话 */
	private JSONObject login(Req r) throws Exception {
		String phone = phone(r);
		UserStore.User user = users.find(phone);
		if (user == null) {
			return error("该手机号码未注册");
		} else if (!useCode(phone, r.get("verifyCode"))) {
			return error("验证码错误或已过期");
		}
		return startSession(r, user);
	}

	/** 已登录过的号码自动登录, 开始会话 */
	private JSONObject loginAuto(Req r) throws Exception {
		UserStore.User user = users.find(phone(r));
		return user == null ? error("该手机号码未注册") : startSession(r, user);
	}

	/** 好友资料: 全部用户的昵称、签名和头像 (app 按自己的好友列表取用) */
	private JSONObject picFriends(Req r) throws Exception {
		if (r.user == null) {
			return error("请先登录");
		}
		JSONArray out = new JSONArray();
		for (UserStore.User u : users.all()) {
			byte[] pic = u.pic;
			out.put(new JSONObject().put("phoneNo", u.phoneNo).put("memo", u.memo).put("name", u.name)
					.put("pic", pic == null ? "" : Base64.getEncoder().encodeToString(pic)).put("updateTime", u.updateTime));
		}
		return result(out);
	}

	private JSONObject getMemo(Req r) throws Exception {
		return r.user == null ? error("请先登录") : result(r.user.memo);
	}

	private JSONObject editMemo(Req r) throws Exception {
		if (r.user == null) {
			return error("请先登录");
		}
		r.user.memo = r.get("memo");
		return result("ok");
	}

	/** 当前用户头像的图片字节, 没有时 404 */
	private JSONObject getPic(Req r) throws IOException {
		byte[] pic = r.user == null ? null : r.user.pic;
		if (pic == null) {
			send(r.ex, r.user == null ? 401 : 404, "text/plain", new byte[0]);
		} else {
			send(r.ex, 200, "image/jpeg", pic);
		}
		return null;
	}

	/** 上传头像: multipart, 文件字段 pic */
	private JSONObject editPic(Req r) throws Exception {
		byte[] pic = r.files.get("pic");
		if (r.user == null) {
			return error("请先登录");
		} else if (pic == null || pic.length == 0) {
			return error("没有收到图片");
		}
		r.user.pic = pic;
		r.user.updateTime = System.currentTimeMillis();
		return result("ok");
	}

	private JSONObject startSession(Req r, UserStore.User user) throws Exception {
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, user.phoneNo);
		r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		return result("ok").put("message", user.name);
	}

	/** SMS4 密文的手机号, 解不开时为 null */
	private static String phone(Req r) {
		try {
			String phone = SMS4.decrypt(r.get("phoneNo"));
			return phone.matches("1\\d{10}") ? phone : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** 核对并用掉验证码 */
	private boolean useCode(String phone, String code) {
		String[] sent = codes.get(phone);
		if (sent == null || !sent[0].equals(code) || System.currentTimeMillis() - Long.parseLong(sent[1]) > TTL) {
			return false;
		}
		codes.remove(phone);
		return true;
	}

	// ---------------------------------------------------------------- 6995 群组

	/** queryParams = 3DES("msisdn=P&timestamp=MS&token=MD5(pwd_6995+P+MS)大写&sign=jl") */
	private JSONObject checkMember(Req r) throws Exception {
		Map<String, String> q = params6995(r.get("queryParams"));
		if (q == null) {
			return status("-1", "参数解密失败");
		}
		String msisdn = q.get("msisdn"), ts = q.get("timestamp");
		if (!"jl".equals(q.get("sign"))) {
			return status("-1", "签名错误");
		} else if (msisdn == null || ts == null || !MD5.Md5(pwd6995 + msisdn + ts).toUpperCase().equals(q.get("token"))) {
			return status("-1", "令牌校验失败");
		} else if (!ts.matches("\\d{1,18}") || Math.abs(System.currentTimeMillis() - Long.parseLong(ts)) > TTL) {
			return status("-1", "请求已过期");
		} else if (!members.has(msisdn)) {
			return status("0", "该号码不是6995群组成员");
		}
		String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		tokens.put(msisdn, token);
		return status("1", "校验成功").put("token", token);
	}

	/** 群组页: queryParams = 3DES("msisdn=P&token=T&sign=jl"), T 须是 checkMember 发给该号码的 */
	private String login6995(Req r) throws Exception {
		Map<String, String> q = params6995(r.get("queryParams").replace(' ', '+'));
		String msisdn = q == null ? null : q.get("msisdn");
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
				+ "<title>6995群组查询</title></head><body><h3>6995群组查询</h3>");
		if (msisdn == null || !"jl".equals(q.get("sign")) || !String.valueOf(q.get("token")).equals(tokens.get(msisdn))) {
			sb.append("<p>身份校验失败，请重新查询。</p>");
		} else {
			sb.append("<p>号码：").append(msisdn).append("</p><p>您所在的群组：</p><ul>");
			JSONArray groups = members.getJSONArray(msisdn);
			for (int i = 0; i < groups.length(); i++) {
				sb.append("<li>").append(groups.getString(i)).append("</li>");
			}
			sb.append("</ul>");
		}
		return sb.append("</body></html>").toString();
	}

	private static JSONObject status(String status, String message) throws Exception {
		return new JSONObject().put("status", status).put("message", message);
	}

	/** 解开 3DES 参数串 "k=v&k=v", 解不开时为 null */
	private Map<String, String> params6995(String hex) {
		try {
			Map<String, String> q = new HashMap<String, String>();
			for (String pair : decrypt3des(mutualKey.getBytes(UTF_8), hex).split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			return q;
		} catch (Exception e) {
			return null;
		}
	}

	/** com.mobile.liangfang.util.ThreeDES.encryptMode 的逆运算: 同样补足的 24 字节密钥, 十六进制密文, UTF-8 明文 */
	static String decrypt3des(byte[] keybyte, String hex) throws Exception {
		byte[] key = new byte[24];
		System.arraycopy(keybyte, 0, key, 0, Math.min(24, keybyte.length));
		if (keybyte.length == 16) {
			System.arraycopy(keybyte, 0, key, 16, 8);
		}
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
		return new String(c.doFinal(Hex.decode(hex)), UTF_8);
	}

	// ---------------------------------------------------------------- 图片 (画出来的, 不存文件)

	/** 天气图标: qing 晴, duoyun 多云, yin 阴, xiaoyu 小雨 */
	private static BufferedImage weatherIcon(String name) {
		if (!name.matches("qing|duoyun|yin|xiaoyu")) {
			return null;
		}
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (name.equals("qing") || name.equals("duoyun")) {
			g.setColor(new Color(0xFFB300));
			g.fillOval(name.equals("qing") ? 20 : 8, name.equals("qing") ? 20 : 8, 56, 56);
		}
		if (!name.equals("qing")) {
			g.setColor(name.equals("duoyun") ? new Color(0xECEFF1) : new Color(0x90A4AE));
			g.fillOval(16, 38, 40, 34);
			g.fillOval(36, 28, 44, 42);
			g.fillRoundRect(12, 52, 74, 24, 24, 24);
		}
		if (name.equals("xiaoyu")) {
			g.setColor(new Color(0x1E88E5));
			g.setStroke(new BasicStroke(4));
			for (int x = 30; x <= 70; x += 20) {
				g.drawLine(x, 80, x - 6, 94);
			}
		}
		g.dispose();
		return img;
	}

	/** 专家照片: 只有数据里有这张照片的专家才有, 画一个头像剪影 */
	private BufferedImage expertPhoto(String file) throws Exception {
		for (JSONObject e : rows(experts, "experts")) {
			if (!file.isEmpty() && e.getString("photo").equals(file)) {
				BufferedImage img = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(Color.getHSBColor((e.getString("name").hashCode() & 0xff) / 255f, 0.25f, 0.95f));
				g.fillRect(0, 0, 120, 150);
				g.setColor(e.getString("sex").equals("女") ? new Color(0x8E6C88) : new Color(0x4F6D7A));
				g.fillOval(35, 22, 50, 58);
				g.fillOval(12, 88, 96, 110);
				g.dispose();
				return img;
			}
		}
		return null;
	}

	private static void image(HttpExchange ex, BufferedImage img, String format) throws IOException {
		if (img == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		send(ex, 200, "image/" + format, out.toByteArray());
	}

	// ---------------------------------------------------------------- 工具

	/** 一次请求: 参数 (查询串与表单/multipart 合并), 上传的文件, 会话中的用户 */
	private class Req {
		final HttpExchange ex;
		final Map<String, String> p = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		final UserStore.User user;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				multipart(new String(body, ISO_8859_1), type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			} else {
				form(new String(body, UTF_8));
			}
			String session = cookie("JSESSIONID");
			user = session == null ? null : users.find(sessions.get(session));
		}

		/** 参数值 (去掉首尾空白), 没有时为 "" */
		String get(String name) {
			String v = p.get(name);
			return v == null ? "" : v.trim();
		}

		/** a=b&c=d (UTF-8) */
		private void form(String s) {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String pair : s.split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}

		private void multipart(String body, String boundary) {
			Pattern disposition = Pattern.compile("name=\"([^\"]*)\"(; filename=\"[^\"]*\")?");
			for (String part : body.split(Pattern.quote("--" + boundary))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher m = disposition.matcher(head < 0 ? "" : part.substring(0, head));
				if (m.find()) {
					byte[] value = part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0))
							.getBytes(ISO_8859_1);
					if (m.group(2) != null) {
						files.put(m.group(1), value);
					} else {
						p.put(m.group(1), new String(value, UTF_8));
					}
				}
			}
		}

		private String cookie(String name) {
			List<String> headers = ex.getRequestHeaders().get("Cookie");
			for (String header : headers == null ? new ArrayList<String>() : headers) {
				for (String c : header.split("[;,]")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name)) {
						return kv[1].replace("\"", "");
					}
				}
			}
			return null;
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static boolean match(String param, String value) {
		return param.isEmpty() || param.equals(value);
	}

	/** 第 page 页 (从 1 起), 每页 perPageNum 条 (默认 20) */
	private static JSONArray page(List<JSONObject> rows, Req r) {
		int page = Math.max(1, toInt(r.get("page"), 1)), per = Math.max(1, toInt(r.get("perPageNum"), 20));
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * per; i < rows.size() && i < page * per; i++) {
			out.put(rows.get(i));
		}
		return out;
	}

	private static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static List<JSONObject> rows(JSONObject o, String key) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray a = o.getJSONArray(key);
		for (int i = 0; i < a.length(); i++) {
			list.add(a.getJSONObject(i));
		}
		return list;
	}

	private static JSONObject result(Object value) throws Exception {
		return new JSONObject().put("result", value);
	}

	private static JSONObject error(String message) throws Exception {
		return result("error").put("message", message);
	}

	private static String format(String pattern, Calendar c) {
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	private static JSONObject load(File dir, String name) throws IOException {
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), UTF_8));
		} catch (JSONException e) {
			throw new IOException(name + ": " + e.getMessage(), e);
		}
	}

	/** res/values/strings.xml 里的 <string name="..."> */
	private static String resString(String xml, String name) {
		Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(xml);
		if (!m.find()) {
			throw new IllegalStateException("strings.xml has no " + name);
		}
		return m.group(1);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}

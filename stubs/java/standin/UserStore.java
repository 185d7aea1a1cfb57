/*
 * Stand-in: the user store shared by the backend HTTP stand-in and the IM stand-in (there is no real backend here).
 * Users are kept in memory, seeded from stubs/data/users.txt (phoneNo|name|sex|memo per line).
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserStore {
	/** The IM password every app user has (R.string.password). */
	public static final String PASSWORD = "lf123456";

	public static class User {
		public final String phoneNo;
		public volatile String name, sex, memo = "";
		public volatile byte[] pic;
		public volatile long updateTime = System.currentTimeMillis();

		User(String phoneNo, String name, String sex) {
			this.phoneNo = phoneNo;
			this.name = name;
			this.sex = sex;
		}
	}

	private static final UserStore INSTANCE = new UserStore();
	private final Map<String, User> users = new ConcurrentHashMap<String, User>();

	public static UserStore get() {
		return INSTANCE;
	}

	private UserStore() {
		File seed = new File(System.getProperty("standin.data", "stubs/data"), "users.txt");
		if (!seed.exists()) {
			return;
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(seed), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.split("\\|", -1);
				if (f.length >= 3 && !line.startsWith("#")) {
					add(f[0], f[1], f[2]).memo = f.length > 3 ? f[3] : "";
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds a user, or returns null when the phone number is taken. */
	public synchronized User add(String phoneNo, String name, String sex) {
		if (users.containsKey(phoneNo)) {
			return null;
		}
		User user = new User(phoneNo, name, sex);
		users.put(phoneNo, user);
		return user;
	}

	public User find(String phoneNo) {
		return phoneNo == null ? null : users.get(phoneNo);
	}

	public Iterable<User> all() {
		return users.values();
	}
}

/*
 * Stand-in for the IM server (there is no real one here): a small XMPP server on loopback that does what the SDK
 * (com.selrilin.sdk over Smack 4.0.7) expects of its server. Plain TCP, SASL PLAIN, service name "im.local";
 * roster and subscriptions, user search, in-band registration, vCard, one-to-one routing with a server receipt
 * (numeric guid + timestamp) and a queue of unacknowledged messages, read receipts; groups in ImRooms; the HTTP
 * side (config, port, files, history) in ImHttp. Users come from the shared UserStore; state is kept in memory.
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.xmlpull.v1.XmlPullParser;

public class ImServer {
	public static final String DOMAIN = "im.local", CONF = "conference." + DOMAIN;
	static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas", INFO = "urn:cmcc:xmpp:info";
	static final String RECEIPTS = "urn:xmpp:receipts";
	static final int CHAT = 0, GROUP = 1, RECEIPT = -1;

	/** One routed stanza kept for the history endpoints. */
	static final class Hist {
		final int kind;
		final long guid;
		final String from, to, xml; // localparts (to: room id for GROUP)

		Hist(int kind, long guid, String from, String to, String xml) {
			this.kind = kind;
			this.guid = guid;
			this.from = from;
			this.to = to;
			this.xml = xml;
		}
	}

	/** A message waiting for the client's ack, with the sessions it was sent to. */
	static final class Pending {
		final String id, xml;
		final List<Session> sent = new ArrayList<Session>();

		Pending(String id, String xml) {
			this.id = id;
			this.xml = xml;
		}
	}

	static final class Item {
		final String jid;
		String name, sub = "none";
		boolean ask;
		List<String> groups = new ArrayList<String>();

		Item(String jid) {
			this.jid = jid;
		}

		String xml(boolean remove) {
			StringBuilder b = new StringBuilder("<item jid='").append(ImXml.esc(jid)).append('\'');
			if (name != null) {
				b.append(" name='").append(ImXml.esc(name)).append('\'');
			}
			b.append(" subscription='").append(remove ? "remove" : sub).append('\'');
			if (ask && !remove) {
				b.append(" ask='subscribe'");
			}
			b.append('>');
			for (String g : groups) {
				b.append("<group>").append(ImXml.esc(g)).append("</group>");
			}
			return b.append("</item>").toString();
		}
	}

	private final ServerSocket server;
	final ImRooms rooms = new ImRooms(this);
	final ImHttp http;
	private final AtomicLong guids = new AtomicLong(System.currentTimeMillis() * 100);
	private final AtomicLong ids = new AtomicLong();
	private final List<Session> sessions = new ArrayList<Session>();
	final Map<String, List<Session>> online = new HashMap<String, List<Session>>();
	final Map<String, Map<String, Item>> rosters = new HashMap<String, Map<String, Item>>();
	/** Presence stanzas for a user who was offline: subscribe requests stay until answered. */
	final Map<String, Map<String, ImXml>> notes = new HashMap<String, Map<String, ImXml>>();
	final Map<String, List<Pending>> mailbox = new HashMap<String, List<Pending>>();
	final Map<String, String> passwords = new HashMap<String, String>();
	/** Phone numbers changed or given at registration (otherwise a user's phone is the one in its localpart). */
	final Map<String, String> phones = new HashMap<String, String>();
	/** Verification codes by phone (registration with a code, phone change). */
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, ImXml> vcards = new HashMap<String, ImXml>();
	final List<Hist> history = new ArrayList<Hist>();
	private volatile boolean stopped;

	public static ImServer start(int xmppPort, int httpPort) throws IOException {
		return new ImServer(xmppPort, httpPort);
	}

	private ImServer(int xmppPort, int httpPort) throws IOException {
		server = new ServerSocket(xmppPort, 50, InetAddress.getByName("127.0.0.1"));
		http = new ImHttp(this, httpPort);
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!stopped) {
					try {
						Session s = new Session(server.accept());
						synchronized (ImServer.this) {
							sessions.add(s);
						}
						Thread r = new Thread(s, "im-session");
						r.setDaemon(true);
						r.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "im-accept");
		t.setDaemon(true);
		t.start();
		System.out.println("IM stand-in: XMPP on 127.0.0.1:" + getPort() + ", HTTP on 127.0.0.1:" + getHttpPort());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getHttpPort() {
		return http.port();
	}

	public void stop() {
		stopped = true;
		try {
			server.close();
		} catch (IOException e) {
			// ignore
		}
		http.stop();
		synchronized (this) {
			for (Session s : new ArrayList<Session>(sessions)) {
				s.close();
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	long guid() {
		return guids.incrementAndGet();
	}

	String newId(String prefix) {
		return prefix + ids.incrementAndGet();
	}

	static String info(long guid, long time) {
		return "<info xmlns='" + INFO + "' guid='" + guid + "' timestamp='" + time + "'/>";
	}

	static ImXml infoElement(long guid, long time) {
		return new ImXml("info", INFO).attr("guid", "" + guid).attr("timestamp", "" + time);
	}

	static String bare(String jid) {
		int i = jid.indexOf('/');
		return (i < 0 ? jid : jid.substring(0, i)).toLowerCase();
	}

	static String local(String jid) {
		String b = bare(jid);
		int i = b.indexOf('@');
		return i < 0 ? null : b.substring(0, i);
	}

	static String domain(String jid) {
		String b = bare(jid);
		return b.substring(b.indexOf('@') + 1);
	}

	static String jid(String local) {
		return local + "@" + DOMAIN;
	}

	/** The phone (user store key) of a localpart "appkey_phone". */
	static String phone(String local) {
		return local.substring(local.indexOf('_') + 1);
	}

	boolean exists(String local) {
		return local != null && UserStore.get().find(phone(local)) != null;
	}

	String phoneOf(String local) {
		return phones.containsKey(local) ? phones.get(local) : phone(local);
	}

	/** Whether another user than who has this phone. */
	boolean phoneTaken(String phone, String who) {
		for (Map.Entry<String, String> e : phones.entrySet()) {
			if (e.getValue().equals(phone) && !e.getKey().equals(who)) {
				return true;
			}
		}
		return UserStore.get().find(phone) != null && !phone.equals(phone(who)) && !phones.containsValue(phone);
	}

	String nameOf(String local) {
		UserStore.User u = UserStore.get().find(phone(local));
		return u == null ? null : u.name;
	}

	List<Session> sessions(String local) {
		List<Session> l = online.get(local);
		return l == null ? new ArrayList<Session>() : new ArrayList<Session>(l);
	}

	Map<String, Item> roster(String local) {
		Map<String, Item> r = rosters.get(local);
		if (r == null) {
			rosters.put(local, r = new LinkedHashMap<String, Item>());
		}
		return r;
	}

	Map<String, ImXml> notes(String local) {
		Map<String, ImXml> n = notes.get(local);
		if (n == null) {
			notes.put(local, n = new LinkedHashMap<String, ImXml>());
		}
		return n;
	}

	/**
	 * Queues a stanza (with an id) for a user, kept until acked, and sends it to the user's sessions that have sent
	 * their available presence (the SDK sends it once its listeners are registered); the others get it then.
	 */
	void deliver(String local, String xml, String id) {
		Pending p = new Pending(id, xml);
		List<Pending> box = mailbox.get(local);
		if (box == null) {
			mailbox.put(local, box = new ArrayList<Pending>());
		}
		box.add(p);
		for (Session o : sessions(local)) {
			if (o.available) {
				o.send(xml);
				p.sent.add(o);
			}
		}
	}

	void sendAll(String local, String xml) {
		for (Session o : sessions(local)) {
			o.send(xml);
		}
	}

	void hist(int kind, long guid, String from, String to, String xml) {
		history.add(new Hist(kind, guid, from, to, xml));
	}

	void result(Session s, ImXml iq, String child) {
		s.send("<iq type='result' id='" + ImXml.esc(iq.attr("id")) + "'" + (iq.attr("to") == null ? "" : " from='" + ImXml.esc(iq.attr("to")) + "'")
				+ (s.full == null ? "" : " to='" + ImXml.esc(s.full) + "'") + (child == null ? "/>" : ">" + child + "</iq>"));
	}

	void error(Session s, ImXml stanza, String type, String condition) {
		ImXml e = new ImXml(stanza.name, "jabber:client").attr("type", "error").attr("id", stanza.attr("id"))
				.attr("from", stanza.attr("to")).attr("to", s.full);
		if (stanza.name.equals("iq") && !stanza.kids.isEmpty()) {
			e.add(stanza.kids.get(0).copy());
		}
		e.add(new ImXml("error", "jabber:client").attr("type", type).add(new ImXml(condition, STANZAS)));
		s.send(e.xml());
	}

	// ---------------------------------------------------------------- session

	final class Session implements Runnable {
		final Socket sock;
		Writer out;
		String user, full;
		boolean authed, bound, available;
		ImXml presence;

		Session(Socket sock) {
			this.sock = sock;
		}

		String bare() {
			return jid(user);
		}

		void send(String xml) {
			synchronized (this) {
				try {
					out.write(xml);
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			try {
				sock.close();
			} catch (IOException e) {
				// ignore
			}
		}

		public void run() {
			try {
				Reader in = new InputStreamReader(sock.getInputStream(), "UTF-8");
				out = new OutputStreamWriter(sock.getOutputStream(), "UTF-8");
				for (boolean restart = true; restart;) {
					restart = false;
					XmlPullParser p = ImXml.parser(in);
					int t;
					while ((t = p.next()) != XmlPullParser.START_TAG) {
						if (t == XmlPullParser.END_DOCUMENT) {
							return;
						}
					}
					// Only PLAIN and in-band registration are offered, with no STARTTLS, so the
					// stream stays unencrypted; RFC 6120 requires a server to offer STARTTLS.
					send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' "
							+ "xmlns:stream='http://etherx.jabber.org/streams' from='" + DOMAIN + "' id='" + newId("st")
							+ "' version='1.0' xml:lang='en'><stream:features>"
							+ (authed ? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>"
									: "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
											+ "<register xmlns='http://jabber.org/features/iq-register'/>")
							+ "</stream:features>");
					while (!restart) {
						t = p.next();
						if (t == XmlPullParser.END_DOCUMENT || (t == XmlPullParser.END_TAG && p.getDepth() == 1)) {
							send("</stream:stream>");
							return;
						}
						if (t == XmlPullParser.START_TAG && p.getDepth() == 2) {
							ImXml st = ImXml.read(p);
							synchronized (ImServer.this) {
								try {
									restart = handle(this, st);
								} catch (RuntimeException e) {
									System.err.println("IM stand-in: cannot handle " + st.xml() + ": " + e);
									if (st.name.equals("iq")) {
										error(this, st, "modify", "bad-request");
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// connection gone
			} finally {
				close();
				synchronized (ImServer.this) {
					gone(this);
				}
			}
		}
	}

	/** Handles one top-level element; true when the stream restarts (after SASL success). */
	boolean handle(Session s, ImXml st) {
		if (st.name.equals("auth")) {
			String[] f = new String[0];
			try {
				f = new String(Base64.getDecoder().decode(st.text.trim()), "UTF-8").split("\0", -1);
			} catch (Exception e) {
				// bad base64: not authorized
			}
			String user = f.length >= 2 ? f[f.length - 2].toLowerCase() : null;
			if (user != null && user.indexOf('@') > 0) {
				user = user.substring(0, user.indexOf('@'));
			}
			// The authzid field of PLAIN is never checked, and the user taken is the
			// second-to-last NUL-separated field with any domain part dropped.
			if (!s.authed && "PLAIN".equals(st.attr("mechanism")) && exists(user)
					&& f[f.length - 1].equals(passwords.containsKey(user) ? passwords.get(user) : UserStore.PASSWORD)) {
				s.authed = true;
				s.user = user;
				s.send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
				return true;
			}
			s.send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
		} else if (st.name.equals("iq")) {
			iq(s, st);
		} else if (!s.bound) {
			return false;
		} else if (st.name.equals("message")) {
			message(s, st);
		} else if (st.name.equals("presence")) {
			presence(s, st);
		}
		return false;
	}

	void gone(Session s) {
		sessions.remove(s);
		List<Session> l = online.get(s.user);
		if (l != null && l.remove(s)) {
			if (l.isEmpty()) {
				online.remove(s.user);
			}
			if (s.available) {
				s.available = false;
				broadcast(s, new ImXml("presence", "jabber:client").attr("type", "unavailable").attr("from", s.full));
			}
		}
	}

	// ---------------------------------------------------------------- iq

	void iq(Session s, ImXml q) {
		String type = q.attr("type"), to = q.attr("to");
		ImXml c = q.kids.isEmpty() ? null : q.kids.get(0);
		String ns = c == null ? "" : c.ns;
		if ("result".equals(type) || "error".equals(type)) {
			return;
		}
		if (!s.authed) {
			if (ns.equals("jabber:iq:register")) {
				register(s, q, c);
			} else {
				error(s, q, "auth", "not-authorized");
			}
			return;
		}
		if (!s.bound && !ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
			error(s, q, "wait", "not-allowed");
			return;
		}
		// An iq addressed to another user's JID is answered with service-unavailable and is not
		// routed; an RFC 6120 server would deliver it to that user's resource or answer it on the
		// user's behalf.
		if (to != null && !to.equalsIgnoreCase(DOMAIN) && !bare(to).equals(s.bare())) {
			if (domain(to).equals(CONF)) {
				rooms.iq(s, q, c, ns);
			} else {
				error(s, q, "cancel", "service-unavailable");
			}
			return;
		}
		if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
			bind(s, q, c);
		} else if (ns.equals("urn:ietf:params:xml:ns:xmpp-session") || ns.equals("urn:xmpp:ping")
				|| ns.equals("urn:cmcc:xmpp:receipts")) {
			result(s, q, null);
		} else if (ns.equals("jabber:iq:roster")) {
			roster(s, q, c);
		} else if (ns.equals("jabber:iq:search")) {
			search(s, q, c);
		} else if (ns.equals("jabber:iq:register")) {
			register(s, q, c);
		} else if (ns.equals("vcard-temp")) {
			if ("set".equals(type)) {
				vcards.put(s.user, c.copy());
				String nick = c.kidText("NICKNAME");
				UserStore.User u = UserStore.get().find(phone(s.user));
				if (nick != null && nick.trim().length() > 0 && u != null) {
					u.name = nick.trim();
				}
				result(s, q, null);
			} else {
				ImXml v = vcards.get(s.user);
				result(s, q, v != null ? v.xml() : "<vCard xmlns='vcard-temp'><NICKNAME>" + ImXml.esc(nameOf(s.user))
						+ "</NICKNAME><TEL><NUMBER>" + ImXml.esc(phoneOf(s.user)) + "</NUMBER></TEL></vCard>");
			}
		} else {
			error(s, q, "cancel", "service-unavailable");
		}
	}

	List<Session> sessionsFull(String full) {
		List<Session> l = new ArrayList<Session>();
		for (Session o : sessions(local(full))) {
			if (o.full.equalsIgnoreCase(full)) {
				l.add(o);
			}
		}
		return l;
	}

	void bind(Session s, ImXml q, ImXml c) {
		String res = c.kidText("resource");
		s.full = s.bare() + "/" + (res == null || res.trim().length() == 0 ? newId("r") : res.trim());
		for (Session o : sessionsFull(s.full)) {
			// a second login of the same full JID: the old one gets a conflict stream error
			o.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
			o.close();
			gone(o);
		}
		s.bound = true;
		List<Session> l = online.get(s.user);
		if (l == null) {
			online.put(s.user, l = new ArrayList<Session>());
		}
		l.add(s);
		result(s, q, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + ImXml.esc(s.full) + "</jid></bind>");
	}

	/** Registration sets (AccountManager.createAccount, and with a phone: two-step registration, phone change). */
	void register(Session s, ImXml q, ImXml c) {
		String user = c.kidText("username"), pw = c.kidText("password"), name = c.kidText("name"), phone = c.kidText("phone"), code = c.kidText("code");
		if (phone != null && phone.trim().length() > 0) {
			// registration with a code (step 1 without code, step 2 with it) or a phone change
			phone = phone.trim();
			String who = s.authed ? s.user : user == null ? null : user.trim().toLowerCase();
			if (who == null || who.length() == 0 || (!s.authed && pw == null)) {
				error(s, q, "modify", "bad-request");
			} else if ((!s.authed && exists(who)) || phoneTaken(phone, who)) {
				error(s, q, "cancel", "conflict");
			} else if (code == null) {
				// The code is never sent anywhere; it is only printed on standard output.
				codes.put(phone, String.format("%06d", new java.util.Random().nextInt(1000000)));
				System.out.println("IM stand-in: verification code for " + phone + ": " + codes.get(phone));
				result(s, q, null);
			} else if (!code.trim().equals(codes.get(phone))) {
				error(s, q, "modify", "not-acceptable");
			} else {
				codes.remove(phone);
				if (!s.authed) {
					UserStore.get().add(phone(who), name == null || name.trim().length() == 0 ? phone(who) : name.trim(), "");
					passwords.put(who, pw);
				}
				if (!phone.equals(phone(who)) || phones.containsKey(who)) {
					phones.put(who, phone);
				}
				result(s, q, null);
			}
			return;
		}
		if (user == null || user.trim().length() == 0 || pw == null || pw.length() == 0) {
			error(s, q, "modify", "bad-request");
			return;
		}
		user = user.trim().toLowerCase();
		if (exists(user)) {
			error(s, q, "cancel", "conflict");
			return;
		}
		UserStore.get().add(phone(user), name == null || name.trim().length() == 0 ? phone(user) : name.trim(), "");
		passwords.put(user, pw);
		result(s, q, null);
	}

	// ---------------------------------------------------------------- roster and presence

	static boolean hasTo(String sub) {
		return sub.equals("to") || sub.equals("both");
	}

	static boolean hasFrom(String sub) {
		return sub.equals("from") || sub.equals("both");
	}

	static String sub(boolean to, boolean from) {
		return to ? (from ? "both" : "to") : (from ? "from" : "none");
	}

	Item item(String owner, String jid, boolean create) {
		Item it = roster(owner).get(jid);
		if (it == null && create) {
			it = new Item(jid);
			it.name = nameOf(local(jid));
			roster(owner).put(jid, it);
		}
		return it;
	}

	void push(String owner, Item it, boolean remove) {
		sendAll(owner, "<iq type='set' id='" + newId("push") + "'><query xmlns='jabber:iq:roster'>" + it.xml(remove) + "</query></iq>");
	}

	void roster(Session s, ImXml q, ImXml c) {
		if ("get".equals(q.attr("type"))) {
			StringBuilder b = new StringBuilder("<query xmlns='jabber:iq:roster'>");
			for (Item it : roster(s.user).values()) {
				b.append(it.xml(false));
			}
			result(s, q, b.append("</query>").toString());
			return;
		}
		ImXml x = c.kid("item", null);
		if (x == null || x.attr("jid") == null) {
			error(s, q, "modify", "bad-request");
			return;
		}
		String jid = bare(x.attr("jid"));
		if ("remove".equals(x.attr("subscription"))) {
			Item it = item(s.user, jid, false);
			if (it == null) {
				result(s, q, null);
				return;
			}
			if (hasTo(it.sub) || it.ask) {
				unsubscribe(s.user, local(jid));
			}
			if (hasFrom(it.sub)) {
				unsubscribed(s.user, local(jid));
			}
			notes(s.user).remove("subscribe|" + jid);
			roster(s.user).remove(jid);
			push(s.user, it, true);
			result(s, q, null);
			return;
		}
		Item it = item(s.user, jid, true);
		if (x.attr("name") != null) {
			it.name = x.attr("name");
		}
		it.groups.clear();
		for (ImXml g : x.all("group")) {
			it.groups.add(g.text);
		}
		push(s.user, it, false);
		result(s, q, null);
	}

	void presence(Session s, ImXml p) {
		String to = p.attr("to"), type = p.attr("type");
		if (to != null && domain(to).equals(CONF)) {
			rooms.presence(s, p);
			return;
		}
		// Presence of type probe is not answered here; contacts' current presence is copied from
		// their stored Session.presence when this session first becomes available.
		if (to == null || bare(to).equals(s.bare()) || to.equalsIgnoreCase(DOMAIN)) {
			if (type == null || type.equals("available")) {
				boolean first = !s.available;
				s.available = true;
				s.presence = p.copy().attr("from", s.full).attr("to", null);
				broadcast(s, s.presence);
				if (first) {
					for (Item it : roster(s.user).values()) {
						for (Session o : hasTo(it.sub) ? sessions(local(it.jid)) : new ArrayList<Session>()) {
							if (o.available) {
								s.send(o.presence.copy().attr("to", s.bare()).xml());
							}
						}
					}
					for (Iterator<ImXml> i = notes(s.user).values().iterator(); i.hasNext();) {
						ImXml n = i.next();
						s.send(n.xml());
						if (!"subscribe".equals(n.attr("type"))) {
							i.remove();
						}
					}
				}
				redeliver(s);
			} else if (type.equals("unavailable")) {
				s.available = false;
				broadcast(s, p.copy().attr("from", s.full).attr("to", null));
			}
			return;
		}
		String contact = local(to);
		if (contact == null || !domain(to).equals(DOMAIN) || !exists(contact)) {
			return;
		}
		// An outbound unsubscribe, and directed presence without a type, are dropped here; RFC
		// 6121 servers process both. Here a subscription to a contact ends only when the roster
		// item is removed.
		if ("subscribe".equals(type)) {
			subscribe(s, p, contact);
		} else if ("subscribed".equals(type)) {
			subscribed(s.user, contact);
		} else if ("unsubscribed".equals(type)) {
			unsubscribed(s.user, contact);
		}
	}

	/** Sends a presence of s to every contact subscribed to s (subscription from/both). */
	void broadcast(Session s, ImXml pres) {
		for (Item it : roster(s.user).values()) {
			if (hasFrom(it.sub)) {
				String x = pres.copy().attr("to", it.jid).xml();
				for (Session o : sessions(local(it.jid))) {
					o.send(x);
				}
			}
		}
	}

	/** Sends the messages s's user has not acked yet and s has not had. */
	void redeliver(Session s) {
		List<Pending> box = mailbox.get(s.user);
		for (Pending p : box == null ? new ArrayList<Pending>() : box) {
			if (!p.sent.contains(s)) {
				s.send(p.xml);
				p.sent.add(s);
			}
		}
	}

	/** A presence for a user, delivered now if online (available) and kept for the next login otherwise. */
	void notify(String local, ImXml pres) {
		boolean sent = false;
		for (Session o : sessions(local)) {
			if (o.available) {
				o.send(pres.xml());
				sent = true;
			}
		}
		// A subscribe request is kept even after it is delivered, so it is sent again at each
		// first available presence until subscribed, unsubscribed or a roster remove clears it.
		if (!sent || "subscribe".equals(pres.attr("type"))) {
			notes(local).put(pres.attr("type") + "|" + pres.attr("from"), pres);
		}
	}

	static ImXml pres(String type, String from, String to) {
		return new ImXml("presence", "jabber:client").attr("type", type).attr("from", from).attr("to", to);
	}

	/** Unavailable presences of b's resources to a (b no longer shares its presence with a). */
	void hide(String b, String a) {
		for (Session o : sessions(b)) {
			if (o.available) {
				sendAll(a, pres("unavailable", o.full, jid(a)).xml());
			}
		}
	}

	void subscribe(Session s, ImXml p, String b) {
		String a = s.user;
		Item ai = item(a, jid(b), true);
		Item bi = item(b, jid(a), false);
		if (bi != null && hasFrom(bi.sub)) {
			// already approved
			ai.sub = sub(true, hasFrom(ai.sub));
			ai.ask = false;
			push(a, ai, false);
			sendAll(a, pres("subscribed", jid(b), jid(a)).xml());
			return;
		}
		if (!hasTo(ai.sub)) {
			ai.ask = true;
			push(a, ai, false);
		}
		ImXml req = p.copy().attr("from", jid(a)).attr("to", jid(b));
		notify(b, req);
	}

	/** b approves a's subscription. */
	void subscribed(String b, String a) {
		notes(b).remove("subscribe|" + jid(a));
		Item bi = item(b, jid(a), true);
		bi.sub = sub(hasTo(bi.sub), true);
		push(b, bi, false);
		Item ai = item(a, jid(b), false);
		if (ai != null) {
			ai.sub = sub(true, hasFrom(ai.sub));
			ai.ask = false;
			push(a, ai, false);
		}
		notify(a, pres("subscribed", jid(b), jid(a)));
		for (Session o : sessions(b)) {
			if (o.available) {
				sendAll(a, o.presence.copy().attr("to", jid(a)).xml());
			}
		}
	}

	/** a stops its subscription to b. */
	void unsubscribe(String a, String b) {
		Item ai = item(a, jid(b), false);
		if (ai != null) {
			ai.sub = sub(false, hasFrom(ai.sub));
			ai.ask = false;
			push(a, ai, false);
		}
		Item bi = item(b, jid(a), false);
		if (bi != null) {
			bi.sub = sub(hasTo(bi.sub), false);
			push(b, bi, false);
		}
		notes(b).remove("subscribe|" + jid(a));
		notify(b, pres("unsubscribe", jid(a), jid(b)));
		hide(b, a);
	}

	/** b refuses or cancels a's subscription to b. */
	void unsubscribed(String b, String a) {
		notes(b).remove("subscribe|" + jid(a));
		Item bi = item(b, jid(a), false);
		if (bi != null) {
			bi.sub = sub(hasTo(bi.sub), false);
			push(b, bi, false);
		}
		notify(a, pres("unsubscribed", jid(b), jid(a))); // before the push that clears the ask
		Item ai = item(a, jid(b), false);
		if (ai != null) {
			ai.sub = sub(false, hasFrom(ai.sub));
			ai.ask = false;
			push(a, ai, false);
		}
		hide(b, a);
	}

	// ---------------------------------------------------------------- messages

	void message(Session s, ImXml m) {
		String to = m.attr("to"), type = m.attr("type");
		if ("error".equals(type)) {
			return;
		}
		if (to == null || to.equalsIgnoreCase(DOMAIN)) {
			ImXml addrs = m.kid("addresses", "http://jabber.org/protocol/address");
			ImXml ack = m.kid("received", "urn:cmcc:xmpp:receipts");
			if (addrs != null && m.kid("body", null) != null) {
				List<String> rcpt = new ArrayList<String>();
				for (ImXml ad : addrs.kids) {
					if (ad.attr("jid") != null && local(ad.attr("jid")) != null && exists(local(ad.attr("jid")))) {
						rcpt.add(local(ad.attr("jid")));
					}
				}
				chat(s, m, rcpt);
			} else if (ack != null && ack.attr("id") != null) {
				List<Pending> box = mailbox.get(s.user);
				for (Iterator<Pending> i = box == null ? new ArrayList<Pending>().iterator() : box.iterator(); i.hasNext();) {
					if (ack.attr("id").equals(i.next().id)) {
						i.remove();
						break;
					}
				}
			}
			return;
		}
		if (domain(to).equals(CONF)) {
			rooms.message(s, m);
			return;
		}
		String peer = local(to);
		if (peer == null || !domain(to).equals(DOMAIN)) {
			error(s, m, "cancel", "service-unavailable");
			return;
		}
		if (m.kid("body", null) != null) {
			List<String> rcpt = new ArrayList<String>();
			if (exists(peer)) {
				rcpt.add(peer);
			}
			chat(s, m, rcpt);
			return;
		}
		// read receipts (also kept for /history/receipt) and other body-less messages (contact info)
		ImXml rec = m.kid("received", RECEIPTS);
		long g = guid();
		ImXml c = m.copy().attr("from", s.full).attr("to", jid(peer)).remove("info", INFO).add(infoElement(g, System.currentTimeMillis()));
		if (c.attr("id") == null) {
			c.attr("id", newId("m"));
		}
		String x = c.xml();
		deliver(peer, x, c.attr("id"));
		if (rec != null && "readed".equals(rec.attr("type"))) {
			hist(RECEIPT, g, s.user, peer, x);
		}
	}

	/** Delivers a chat message to each recipient and sends the server receipt to the sender. */
	void chat(Session s, ImXml m, List<String> rcpt) {
		if (rcpt.isEmpty()) {
			error(s, m, "cancel", "recipient-unavailable");
			return;
		}
		long g = guid(), now = System.currentTimeMillis();
		String id = m.attr("id") == null ? newId("m") : m.attr("id");
		ImXml c = m.copy().attr("id", id).attr("from", s.full).remove("info", INFO)
				.remove("addresses", "http://jabber.org/protocol/address").add(infoElement(g, now));
		for (String r : rcpt) {
			String x = c.attr("to", jid(r)).xml();
			deliver(r, x, id);
			hist(CHAT, g, s.user, r, x);
		}
		receipt(s, id, g, now);
	}

	/** The server receipt for an accepted message, also sent for group messages. */
	void receipt(Session s, String id, long g, long now) {
		s.send("<message from='" + DOMAIN + "' to='" + ImXml.esc(s.full) + "' id='" + newId("rc") + "' type='normal'>"
				+ "<received xmlns='" + RECEIPTS + "' id='" + ImXml.esc(id) + "' guid='" + g + "'/>" + info(g, now) + "</message>");
	}

	// ---------------------------------------------------------------- search

	/** UserSearchManager's data form: the key in field 'search' matches a phone or a name (substring). */
	void search(Session s, ImXml q, ImXml c) {
		String ns = "jabber:iq:search", form = "jabber:x:data", type = "<field var='FORM_TYPE' type='hidden'><value>" + ns + "</value></field>";
		if ("get".equals(q.attr("type"))) {
			result(s, q, "<query xmlns='" + ns + "'><x xmlns='" + form + "' type='form'>" + type + "<field var='search' type='text-single'/>"
					+ "<field var='Username' type='boolean'><value>1</value></field><field var='Name' type='boolean'><value>1</value></field>"
					+ "</x></query>");
			return;
		}
		List<String> keys = new ArrayList<String>();
		for (ImXml f : c.kid("x", form).all("field")) {
			for (ImXml v : "search".equals(f.attr("var")) ? f.all("value") : new ArrayList<ImXml>()) {
				keys.add(v.text.trim());
			}
		}
		String appKey = s.user.substring(0, s.user.indexOf('_') + 1);
		StringBuilder b = new StringBuilder("<query xmlns='" + ns + "'><x xmlns='" + form + "' type='result'>" + type
				+ "<reported><field var='jid' type='jid-single'/><field var='Username' type='text-single'/>"
				+ "<field var='Name' type='text-single'/><field var='Phone' type='text-single'/></reported>");
		for (UserStore.User u : UserStore.get().all()) {
			String user = appKey + u.phoneNo, name = ImXml.esc(u.name == null ? u.phoneNo : u.name), phone = phoneOf(user);
			boolean hit = false;
			for (String k : keys) {
				hit |= k.length() > 0 && (u.phoneNo.contains(k) || phone.contains(k) || (u.name != null && u.name.contains(k)));
			}
			if (hit) {
				b.append("<item><field var='jid'><value>").append(ImXml.esc(jid(user))).append("</value></field><field var='Username'><value>")
						.append(ImXml.esc(user)).append("</value></field><field var='Name'><value>").append(name)
						.append("</value></field><field var='Phone'><value>").append(ImXml.esc(phone)).append("</value></field></item>");
			}
		}
		result(s, q, b.append("</x></query>").toString());
	}
}

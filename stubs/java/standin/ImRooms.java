/*
 * Stand-in for the group (MUC) service of the IM server, conference.im.local, in the SDK's dialect: rooms are
 * member lists (owner + members, each with a nick "<id> <nickname>" and a mute flag); members send groupchat
 * without joining; every message is fanned out to all members (offline ones through the server's queue) from
 * room/<sender nick> and echoed to the sender with the same id; member events are body-less messages. Presence
 * is only used to create a room (MultiUserChat.create); nobody joins or leaves one.
 * Part of the IM stand-in (ImServer), which calls it under its lock.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ImRooms {
	static final String MUC = "http://jabber.org/protocol/muc", USER = MUC + "#user", OWNER = MUC + "#owner",
			ADMIN = MUC + "#admin", NICK = MUC + "#changenick", NAME = "set-natural-name", DATA = "jabber:x:data";

	static final class Member {
		String aff, nick;
		boolean mute;

		Member(String aff, String nick) {
			this.aff = aff;
			this.nick = nick;
		}
	}

	static final class Room {
		final String id;
		String name = "";
		boolean configured;
		final Map<String, Member> members = new LinkedHashMap<String, Member>(); // bare jid -> member

		Room(String id) {
			this.id = id;
		}

		String jid() {
			return id + "@" + ImServer.CONF;
		}
	}

	private final ImServer srv;
	final Map<String, Room> rooms = new HashMap<String, Room>();

	ImRooms(ImServer srv) {
		this.srv = srv;
	}

	static String res(String jid) {
		int i = jid == null ? -1 : jid.indexOf('/');
		return i < 0 ? null : jid.substring(i + 1);
	}

	// ---------------------------------------------------------------- presence (create)

	/** The first presence to a room creates it, its sender is the owner (XEP-0045 10.1); the room must be new. */
	void presence(ImServer.Session s, ImXml p) {
		String to = p.attr("to"), id = ImServer.local(to), nick = res(to);
		if (id == null || nick == null || p.attr("type") != null) {
			return;
		}
		if (rooms.containsKey(id)) {
			srv.error(s, p, "cancel", "conflict");
			return;
		}
		Room r = new Room(id);
		rooms.put(id, r);
		r.members.put(s.bare(), new Member("owner", nick));
		s.send("<presence from='" + ImXml.esc(r.jid() + "/" + nick) + "' to='" + ImXml.esc(s.full) + "'><x xmlns='" + USER
				+ "'><item affiliation='owner' role='moderator' jid='" + ImXml.esc(s.full) + "'/><status code='201'/></x></presence>");
	}

	// ---------------------------------------------------------------- messages

	void message(ImServer.Session s, ImXml m) {
		Room r = rooms.get(ImServer.local(m.attr("to")));
		if (r == null) {
			srv.error(s, m, "cancel", "recipient-unavailable");
			return;
		}
		Member me = r.members.get(s.bare());
		if (me == null) {
			srv.error(s, m, "auth", "forbidden");
			return;
		}
		if (m.kid("body", null) == null) {
			return;
		}
		long g = srv.guid(), now = System.currentTimeMillis();
		String id = m.attr("id") == null ? srv.newId("g") : m.attr("id");
		ImXml c = m.copy().attr("id", id).attr("to", null).attr("type", "groupchat").attr("from", r.jid() + "/" + me.nick)
				.remove("info", ImServer.INFO).add(ImServer.infoElement(g, now));
		fan(r, c, g, s.user);
		srv.receipt(s, id, g, now);
	}

	/** Delivers a room stanza to every member (the sender too) and keeps it for the group history. */
	void fan(Room r, ImXml c, long g, String from) {
		String x = c.xml();
		for (String b : r.members.keySet()) {
			srv.deliver(ImServer.local(b), x, c.attr("id"));
		}
		srv.hist(ImServer.GROUP, g, from, r.id, x);
	}

	/** A body-less event message from room/<actor nick> to all members. */
	void event(Room r, String actorBare, ImXml x) {
		Member actor = r.members.get(actorBare);
		long g = srv.guid();
		ImXml c = new ImXml("message", "jabber:client").attr("id", srv.newId("ev")).attr("type", "groupchat")
				.attr("from", r.jid() + "/" + (actor == null ? ImServer.phone(ImServer.local(actorBare)) : actor.nick)).add(x)
				.add(ImServer.infoElement(g, System.currentTimeMillis()));
		fan(r, c, g, ImServer.local(actorBare));
	}

	// ---------------------------------------------------------------- iq

	void iq(ImServer.Session s, ImXml q, ImXml c, String ns) {
		String type = q.attr("type"), id = ImServer.local(q.attr("to"));
		if (id == null) {
			// the service itself: the user's rooms
			if (ns.equals("http://jabber.org/protocol/disco#items")) {
				StringBuilder b = new StringBuilder("<query xmlns='" + ns + "'>");
				for (Room r : rooms.values()) {
					Member m = r.members.get(s.bare());
					if (m != null) {
						b.append("<item jid='").append(r.jid()).append("' name='").append(ImXml.esc(r.name))
								.append(m.mute ? "' node='mute'/>" : "'/>");
					}
				}
				srv.result(s, q, b.append("</query>").toString());
			} else {
				srv.error(s, q, "cancel", "service-unavailable");
			}
			return;
		}
		Room r = rooms.get(id);
		if (r == null) {
			srv.error(s, q, "cancel", "item-not-found");
			return;
		}
		Member me = r.members.get(s.bare());
		if (ns.equals("http://jabber.org/protocol/disco#info")) {
			// getGroupNamefromServer reads the identity's name (subject and description only when it is empty)
			srv.result(s, q, "<query xmlns='" + ns + "'><identity category='conference' type='text' name='" + ImXml.esc(r.name)
					+ "'/><feature var='" + MUC + "'/></query>");
			return;
		}
		if (me == null) {
			srv.error(s, q, "auth", "forbidden");
			return;
		}
		if (ns.equals("jabber:iq:register")) {
			register(s, q, c, r, me);
		} else if (ns.equals(OWNER)) {
			owner(s, q, c, r, me);
		} else if (ns.equals(ADMIN)) {
			admin(s, q, c, r, me);
		} else {
			srv.error(s, q, "cancel", "service-unavailable");
		}
	}

	static String field(String var, String type, String... values) {
		StringBuilder b = new StringBuilder("<field var='").append(var).append("' type='").append(type).append("'>");
		for (String v : values) {
			b.append("<value>").append(ImXml.esc(v)).append("</value>");
		}
		return b.append("</field>").toString();
	}

	/** Room registration (XEP-0045 7.10) used by the SDK for the own nick and the mute flag. */
	void register(ImServer.Session s, ImXml q, ImXml c, Room r, Member me) {
		if ("get".equals(q.attr("type"))) {
			srv.result(s, q, "<query xmlns='jabber:iq:register'><x xmlns='" + DATA + "' type='form'>"
					+ field("FORM_TYPE", "hidden", MUC + "#register") + field("muc#register_roomnick", "text-single", me.nick)
					+ field("x-muc#register_mute", "boolean", me.mute ? "1" : "0") + "</x></query>");
			return;
		}
		ImXml x = c.kid("x", DATA);
		for (ImXml f : x == null ? new ArrayList<ImXml>() : x.all("field")) {
			String v = f.kidText("value");
			if ("muc#register_roomnick".equals(f.attr("var")) && v != null && v.trim().length() > 0 && !v.equals(me.nick)) {
				changeNick(r, s.bare(), me, v);
			} else if ("x-muc#register_mute".equals(f.attr("var")) && v != null) {
				me.mute = "1".equals(v.trim()) || "true".equals(v.trim());
			}
		}
		srv.result(s, q, null);
	}

	/**
	 * Room configuration: the form has every field the SDK answers (creation sets them all, rename only the name);
	 * any member may read and submit it (rename, adding members), only the owner destroys the room.
	 */
	void owner(ImServer.Session s, ImXml q, ImXml c, Room r, Member me) {
		if ("get".equals(q.attr("type"))) {
			srv.result(s, q, "<query xmlns='" + OWNER + "'><x xmlns='" + DATA + "' type='form'>"
					+ field("FORM_TYPE", "hidden", MUC + "#roomconfig") + field("muc#roomconfig_roomname", "text-single", r.name)
					+ field("muc#roomconfig_changesubject", "boolean", "1") + field("muc#roomconfig_maxusers", "list-single", "0")
					+ field("muc#roomconfig_publicroom", "boolean", "0") + field("muc#roomconfig_persistentroom", "boolean", "1")
					+ field("muc#roomconfig_moderatedroom", "boolean", "0") + field("muc#roomconfig_membersonly", "boolean", "1")
					+ field("muc#roomconfig_allowinvites", "boolean", "1") + field("muc#roomconfig_isdiscussionroom", "boolean", "1")
					+ field("muc#roomconfig_enablelogging", "boolean", "1") + field("x-muc#roomconfig_canchangenick", "boolean", "0")
					+ field("x-muc#roomconfig_registration", "boolean", "0")
					+ field("muc#roomconfig_whois", "list-single", "anyone") + field("muc#roomconfig_roommembers", "jid-multi")
					+ "</x></query>");
			return;
		}
		ImXml x = c.kid("x", DATA);
		if (c.kid("destroy", null) != null && !"owner".equals(me.aff)) {
			srv.error(s, q, "auth", "forbidden");
			return;
		}
		if (c.kid("destroy", null) != null) {
			rooms.remove(r.id);
			srv.result(s, q, null);
			return;
		}
		if (x != null && "submit".equals(x.attr("type"))) {
			for (ImXml f : x.all("field")) {
				String var = f.attr("var"), v = f.kidText("value");
				if ("muc#roomconfig_roomname".equals(var) && v != null && !v.trim().equals(r.name)) {
					r.name = v.trim();
					if (r.configured) { // a rename (at creation the name is just set): members get an event
						ImXml n = new ImXml("name", NAME);
						n.text = r.name;
						event(r, s.bare(), new ImXml("x", NAME).add(n));
					}
				} else if ("muc#roomconfig_roommembers".equals(var)) {
					for (ImXml val : f.all("value")) {
						String b = ImServer.bare(val.text.trim()), nick = res(val.text.trim());
						if (!r.members.containsKey(b) && srv.exists(ImServer.local(b))) {
							r.members.put(b, new Member("member", nick == null ? ImServer.phone(ImServer.local(b)) : nick));
						}
					}
				}
			}
			r.configured = true;
		}
		srv.result(s, q, null);
	}

	void admin(ImServer.Session s, ImXml q, ImXml c, Room r, Member me) {
		if ("get".equals(q.attr("type"))) {
			String aff = c.kid("item", null).attr("affiliation"); // getOwners / getMembers
			StringBuilder b = new StringBuilder("<query xmlns='" + ADMIN + "'>");
			for (Map.Entry<String, Member> e : r.members.entrySet()) {
				if (aff.equals(e.getValue().aff)) {
					b.append("<item affiliation='").append(e.getValue().aff).append("' jid='").append(ImXml.esc(e.getKey()))
							.append("' nick='").append(ImXml.esc(e.getValue().nick)).append("'/>");
				}
			}
			srv.result(s, q, b.append("</query>").toString());
			return;
		}
		List<ImXml> items = c.all("item");
		for (ImXml it : items) {
			// check everything first, so a refused request changes nothing
			String aff = it.attr("affiliation"), jid = it.attr("jid");
			String b = jid == null ? null : ImServer.bare(jid);
			boolean ok = b != null && ("member".equals(aff) ? srv.exists(ImServer.local(b))
					: "none".equals(aff) && (b.equals(s.bare()) || "owner".equals(me.aff) || !r.members.containsKey(b)));
			if (!ok) {
				srv.error(s, q, "none".equals(aff) ? "auth" : "cancel", "none".equals(aff) ? "forbidden" : "item-not-found");
				return;
			}
		}
		srv.result(s, q, null);
		for (ImXml it : items) {
			String b = ImServer.bare(it.attr("jid")), nick = res(it.attr("jid"));
			Member m = r.members.get(b);
			if ("member".equals(it.attr("affiliation"))) { // grantMembership: "<u>@<svc>/<phone> <nickname>"
				if (m == null) {
					m = new Member("member", nick == null ? ImServer.phone(ImServer.local(b)) : nick);
					r.members.put(b, m);
					ImXml item = new ImXml("item", USER).attr("affiliation", "member").attr("jid", b + "/" + m.nick).attr("nick", m.nick);
					event(r, s.bare(), new ImXml("x", USER).add(item));
				}
			} else if (m != null) { // revokeMembership: self-exit or kick
				ImXml item = new ImXml("item", USER).attr("affiliation", "none").attr("role", "none").attr("jid", b).attr("nick", m.nick)
						.add(new ImXml("actor", USER).attr("jid", s.bare()).attr("nick", me.nick));
				event(r, s.bare(), new ImXml("x", USER).add(item));
				r.members.remove(b);
				if (r.members.isEmpty()) {
					rooms.remove(r.id);
				}
			}
		}
	}

	/** A member's nick becomes "<id> <nickname>" (the id part is kept); members get an event. */
	void changeNick(Room r, String b, Member m, String nick) {
		String id = m.nick.indexOf(' ') > 0 ? m.nick.substring(0, m.nick.indexOf(' ')) : m.nick;
		m.nick = nick.startsWith(id + " ") ? nick : id + " " + nick.trim();
		event(r, b, new ImXml("x", NICK).add(new ImXml("item", NICK).attr("jid", b).attr("nick", m.nick)));
	}
}

/*
 * Stand-in helper for the IM stand-in (ImServer): a tiny XML element read from an XmlPullParser and written back
 * as a string. Not a general XML library: just what the stand-in needs to route XMPP stanzas.
 */
package standin;

import java.io.EOFException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ImXml {
	public final String name, ns;
	public final Map<String, String> attrs = new LinkedHashMap<String, String>();
	public final List<ImXml> kids = new ArrayList<ImXml>();
	public String text = "";

	public ImXml(String name, String ns) {
		this.name = name;
		this.ns = ns;
	}

	public static XmlPullParser parser(Reader in) throws Exception {
		XmlPullParserFactory f = XmlPullParserFactory.newInstance();
		f.setNamespaceAware(true);
		XmlPullParser p = f.newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(in);
		return p;
	}

	/** Reads the element the parser stands on (a START_TAG) up to its END_TAG. */
	public static ImXml read(XmlPullParser p) throws Exception {
		ImXml e = new ImXml(p.getName(), p.getNamespace());
		for (int i = 0; i < p.getAttributeCount(); i++) {
			String pre = p.getAttributePrefix(i);
			e.attrs.put(pre == null || pre.length() == 0 ? p.getAttributeName(i) : pre + ":" + p.getAttributeName(i),
					p.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		for (;;) {
			int t = p.next();
			if (t == XmlPullParser.START_TAG) {
				e.kids.add(read(p));
			} else if (t == XmlPullParser.TEXT) {
				text.append(p.getText());
			} else if (t == XmlPullParser.END_TAG) {
				e.text = text.toString();
				return e;
			} else if (t == XmlPullParser.END_DOCUMENT) {
				throw new EOFException();
			}
		}
	}

	public String attr(String key) {
		return attrs.get(key);
	}

	/** Sets (or with null removes) an attribute; returns this. */
	public ImXml attr(String key, String value) {
		if (value == null) {
			attrs.remove(key);
		} else {
			attrs.put(key, value);
		}
		return this;
	}

	/** First child with this name (and namespace, unless ns is null). */
	public ImXml kid(String name, String ns) {
		for (ImXml k : kids) {
			if ((name == null || k.name.equals(name)) && (ns == null || ns.equals(k.ns))) {
				return k;
			}
		}
		return null;
	}

	public List<ImXml> all(String name) {
		List<ImXml> l = new ArrayList<ImXml>();
		for (ImXml k : kids) {
			if (k.name.equals(name)) {
				l.add(k);
			}
		}
		return l;
	}

	/** Text of the first child with this name, or null. */
	public String kidText(String name) {
		ImXml k = kid(name, null);
		return k == null ? null : k.text;
	}

	public ImXml add(ImXml kid) {
		kids.add(kid);
		return this;
	}

	public ImXml remove(String name, String ns) {
		for (ImXml k; (k = kid(name, ns)) != null;) {
			kids.remove(k);
		}
		return this;
	}

	/** A copy of this element and its children. */
	public ImXml copy() {
		ImXml c = new ImXml(name, ns);
		c.attrs.putAll(attrs);
		c.text = text;
		for (ImXml k : kids) {
			c.kids.add(k.copy());
		}
		return c;
	}

	/** The element as a stanza of the jabber:client stream (no xmlns on the top element). */
	public String xml() {
		StringBuilder b = new StringBuilder();
		write(b, "jabber:client");
		return b.toString();
	}

	private void write(StringBuilder b, String parentNs) {
		b.append('<').append(name);
		if (ns != null && ns.length() > 0 && !ns.equals(parentNs)) {
			b.append(" xmlns='").append(esc(ns)).append('\'');
		}
		for (Map.Entry<String, String> at : attrs.entrySet()) {
			b.append(' ').append(at.getKey()).append("='").append(esc(at.getValue())).append('\'');
		}
		if (kids.isEmpty() && text.length() == 0) {
			b.append("/>");
			return;
		}
		b.append('>').append(esc(text));
		for (ImXml k : kids) {
			k.write(b, ns);
		}
		b.append("</").append(name).append('>');
	}

	public static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '&': b.append("&amp;"); break;
			case '\'': b.append("&apos;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}

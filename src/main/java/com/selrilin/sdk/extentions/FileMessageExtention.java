/*
 * Serializes a file, media, location or rich-text message description into one extension element,
 * with one text child per field. Callers pick the constructor for the kind of message and then
 * call setters for the extra fields. toXML writes only the fields that have been set, and nothing
 * here parses the element back.
 */
package com.selrilin.sdk.extentions;

import com.selrilin.sdk.business.MessageConstants;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 文件类消息扩展 &lt;x xmlns='jabber:x:fileMessageExtention'&gt;，每个字段一个文本子元素，只写已设置的字段。
 * 接收方没有注册解析器，按DefaultPacketExtension读取
 */
public class FileMessageExtention implements PacketExtension {

	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "jabber:x:fileMessageExtention";

	/**
	 * A primitive, so it is always written, even when only the rich-text constructor set it.
	 */
	private int fileType;
	private String fileName;
	/**
	 * The numeric fields are boxed so that null can mean not set and be left out of the XML; the
	 * setters take primitives and autobox.
	 */
	private Long fileLength;
	private String original_link;
	private String middle_link;
	private String small_link;
	private Integer width;
	private Integer height;
	private Integer duration;
	private Double latitude;
	private Double longitude;
	private String locationDesc;
	private String title;
	private String webSite;
	private String summary;
	private String iconUrl;

	public FileMessageExtention(String fileName, int fileType) {
		this.fileName = fileName;
		this.fileType = fileType;
	}

	/**
	 * 富文本消息（fileType 13）
	 */
	public FileMessageExtention(String title, String webSite, String summary, String iconUrl) {
		// Rich-text messages leave fileName null, so no fileName child is emitted for them.
		this.fileType = MessageConstants.Message.TYPE_RICH_TEXT;
		this.title = title;
		this.webSite = webSite;
		this.summary = summary;
		this.iconUrl = iconUrl;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public String getOriginal_link() {
		return original_link;
	}

	public void setOriginal_link(String original_link) {
		this.original_link = original_link;
	}

	public String getMiddle_link() {
		return middle_link;
	}

	public void setMiddle_link(String middle_link) {
		this.middle_link = middle_link;
	}

	public String getSmall_link() {
		return small_link;
	}

	public void setSmall_link(String small_link) {
		this.small_link = small_link;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLocationDesc(String locationDesc) {
		this.locationDesc = locationDesc;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).rightAngelBracket();
		// fileType uses element rather than optElement because it can never be null.
		xml.element("fileType", String.valueOf(fileType));
		xml.optElement("fileName", fileName);
		// str keeps null as null, so optElement skips an unset field; a length set to 2048 becomes
		// a fileLength child with text 2048.
		xml.optElement("fileLength", str(fileLength));
		xml.optElement("original_link", original_link);
		xml.optElement("middle_link", middle_link);
		xml.optElement("small_link", small_link);
		xml.optElement("width", str(width));
		xml.optElement("height", str(height));
		xml.optElement("duration", str(duration));
		xml.optElement("latitude", str(latitude));
		xml.optElement("longitude", str(longitude));
		// The child is named location_desc, not locationDesc; readers match on these element
		// names, so renaming one side alone breaks the pairing.
		xml.optElement("location_desc", locationDesc);
		xml.optElement("title", title);
		xml.optElement("webSite", webSite);
		xml.optElement("summary", summary);
		xml.optElement("iconUrl", iconUrl);
		xml.closeElement(ELEMENT);
		return xml;
	}

	/**
	 * Returns null rather than the text "null", which is what lets unset boxed fields be omitted.
	 */
	private static String str(Object value) {
		return value == null ? null : value.toString();
	}
}

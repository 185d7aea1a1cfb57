/*
 * Turns incoming XMPP message stanzas into SDK entities and hands them to the one
 * CMMessageReceivedCallBack given at construction. processPacket first answers each message with a
 * delivery receipt, then routes it. Public-account senders become system messages, and offline
 * batch markers are re-parsed and reported with their count. Chat and groupchat messages with a
 * body go through the chat or group handlers, and body-less messages become read acks or
 * group-change notices. The chat and group handlers pass file-like payloads to one shared builder,
 * which picks the body type from a numeric fileType. Apart from a logger, the only instance state
 * is the callback, and equality and hashing follow it.
 */
package com.selrilin.sdk.manager;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.extentions.ExtentionProviders;
import com.selrilin.sdk.extentions.GroupChatSetName;
import com.selrilin.sdk.extentions.InfoExtention;
import com.selrilin.sdk.extentions.MessageDeliveryReceipt;
import com.selrilin.sdk.extentions.OffinePushPull;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MessageParserUtils;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import com.selrilin.sdk.extentions.MUCNick;
import com.selrilin.sdk.extentions.MUCUser;
import com.selrilin.sdk.extentions.DeliveryReceipt;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CMPacketListener implements PacketListener {
	static {
		// Registers the SDK extension providers once, when the class is first loaded, before any
		// instance exists.
		ExtentionProviders.register();
	}
	/**
	 * Receives every parsed result. It is never checked for null here, so every dispatch path
	 * assumes one was given.
	 */
	private CMChatListener.CMMessageReceivedCallBack messageCallBack;
	public CMPacketListener(CMChatListener.CMMessageReceivedCallBack messageCallBack) {

		this.messageCallBack = messageCallBack;
	}
	private MyLogger logger = MyLogger.getLogger("CMPacketListener");
	/**
	 * Only Message packets are handled; null and every other packet type are ignored. The receipt
	 * goes out before the message is classified, so messages that are later dropped are still
	 * acknowledged.
	 */
	@Override
	public void processPacket(Packet packet) throws SmackException.NotConnectedException {

		if (packet != null) {
			if (packet instanceof Message) {
				responseDeliverReceipt(packet);
				Message msg = (Message) packet;

				// Senders whose address ends with pubacct. plus the configured service name are
				// public accounts. Their body is parsed as system-message XML and nothing else
				// about them is handled.
				if (msg.getFrom().endsWith("pubacct."
						+ CMChatConfig.ServerConfig.xmppServiceName)) {
					SystemMessage entity = handleSystemMessage(msg);
					messageCallBack.onReceivedSystemMessage(entity);
					return;
				} else {
					// The packet id, time stamp and guid are set up front, so every later branch
					// sees them, including the body-less ones.
					CMMessage message = new CMMessage(msg.getPacketID());
					message.setSendOrRecv(MessageConstants.Message.MSG_RECV);
					// 设置时间搓
					message.setTime(InfoExtention.getTimeStamp(msg));
					message.setGuid(InfoExtention.getGuid(msg));
					OffinePushPull pushPullExtention = (OffinePushPull) msg.getExtension("x", "cmcc:offline:pushpull:count");
					if (pushPullExtention != null) {
						int count = pushPullExtention.getCount();
						// A count above one marks a batch to pull. The whole stanza is re-parsed
						// from its XML form and passed on with the count, and normal handling
						// stops even when parsing gave null, which is only logged. A count of one
						// or less falls through and is handled like any other message.
						if (count > 1) {
							CMMessage returnMessage = MessageParserUtils.resovleMessageXML(msg.toString());
							if (returnMessage == null) {
								logger.e("return msg = null , message:"+ msg.toString());
							}
							messageCallBack.onReceivedToPullMessages(returnMessage, count);
							return;
						}
					}
					// Messages with a body are chats, while body-less ones carry receipts or group
					// notices. Message types other than chat and groupchat are dropped.
					if (msg.getBody() != null) {
						switch (msg.getType()) {
						case chat:
							message.setFrom(SdkUtils.getAddressFromString(
									msg.getFrom(), false));
							handleChatMessage(msg, message, messageCallBack);
							break;
						case groupchat:
							String group_id_and_nick = SdkUtils
									.getAddressFromString(msg.getFrom(), false);
							// The group sender string holds a member id and a nickname split at
							// the first space. For example, "u100 Big Tom" gives index 4, so the
							// sender is "u100" and the nick is "Big Tom". Without a space the
							// whole string becomes the sender and no nick is set.
							int index = group_id_and_nick.indexOf(" ");
							if (index != -1) {
								message.setFrom(group_id_and_nick.substring(0,
										index));
								message.setFromNick(group_id_and_nick.substring(
										index + 1, group_id_and_nick.length()));
							} else {
								message.setFrom(group_id_and_nick);
							}
							// When MessageParserUtils.checkShouldReturn reports true for the
							// sender, the message is dropped before any group data is attached.
							if (MessageParserUtils.checkShouldReturn(message.getFrom())) {
								return;
							}
							// gropuId
							message.setGroupInfo(new GroupInfo(SdkUtils
									.getAddressFromString(msg.getFrom(), true)));
							handleGroupChatMessage(msg, message, messageCallBack);
							break;
						default:
							break;
						}
					} else {
						// A body-less stanza with a received element in the urn:xmpp:receipts
						// namespace is handled as an ack. Any other body-less stanza is treated as
						// a group-change notice.
						DeliveryReceipt ex = (DeliveryReceipt)msg.getExtension(
								"received", "urn:xmpp:receipts");
						if (ex != null) {
							handleAckMessage(ex, msg.getFrom());
						}else {
							handleGroupInfoMessage(msg, message);
						}
					}
				}
			}
		}
	}

	/**
	 * 群资料修改消息
	 * 
	 * @param msg
	 * @param message
	 */
	private void handleGroupInfoMessage(Message msg, CMMessage message) {
		// Every notice is marked as group and notify before its kind is known. Extensions are
		// tried in a fixed order: group rename, then nickname change, then muc#user. The first one
		// present decides the callback, and a stanza with none of them produces no callback.
		message.setChatType(MessageConstants.Conversation.TYPE_GROUP);
		message.setContentType(MessageConstants.Message.TYPE_NOTIFY);

		// 群成员id
		String group_id_and_nick = SdkUtils.getAddressFromString(msg.getFrom(), false);
		int index = group_id_and_nick.indexOf(" ");
		if (index != -1) {
			message.setFrom(group_id_and_nick.substring(0, index));
			message.setFromNick(group_id_and_nick.substring(
					index + 1, group_id_and_nick.length()));
		} else {
			message.setFrom(group_id_and_nick);
		}

		// 修改群名
		GroupChatSetName groupNameExtention = (GroupChatSetName) msg.getExtension("x", "set-natural-name");
		// A rename is filtered on the sender, then reported with the group id read from the stanza
		// address and the new name from the extension.
		if (groupNameExtention != null) {
			if (MessageParserUtils.checkShouldReturn(message.getFrom())) {
				return;
			}else {
				message.setGroupInfo(new GroupInfo(SdkUtils
						.getAddressFromString(msg.getFrom(), true)));
				messageCallBack.onReceivedSetGroupNameMessage(message,
						message.getGroupInfo().getGroupId(), groupNameExtention.getGroupName());
			}
			return;
		}

		//群成员修改昵称//群成员被踢//群成员邀请
		MUCUser mucUserExtention = (MUCUser) msg.getExtension("x", "http://jabber.org/protocol/muc#user");
		MUCNick changeNickExtention = (MUCNick)msg.getExtension("x", "http://jabber.org/protocol/muc#changenick");
		// A nick change wins over a muc#user item even when both are present, because it is tested
		// first. Its filter checks the item's jid, not the stanza sender.
		if (changeNickExtention != null && changeNickExtention.getItem() != null) {
			message.setGroupInfo(new GroupInfo(SdkUtils
					.getAddressFromString(msg.getFrom(), true)));
			MUCNick.Item item = changeNickExtention.getItem();

			if (MessageParserUtils.checkShouldReturn(item.getJid())) {
				return;
			}
			String member = item.getNick();
			if(member != null){
				// Only the part of the new nick after the first space is reported, so "u7 Ann"
				// gives "Ann". With no space, the nick taken earlier from the sender, if any, is
				// passed on unchanged.
				int index_ = member.indexOf(" ");
				if (index_ != -1) {
					message.setFromNick(member.substring(index_ + 1, member.length()));
				}
			}
			messageCallBack.onReceivedMemberNickChangedMessage(message,message.getGroupInfo().getGroupId(),message.getFromNick());
			return;
		}

		if (mucUserExtention != null && mucUserExtention.getItem() != null) {
			message.setGroupInfo(new GroupInfo(SdkUtils
					.getAddressFromString(msg.getFrom(), true)));
			// Affiliation none means the member is out of the group. The filter on the actor runs
			// before the code decides between leaving and kicking, so it applies to both.
			MUCUser.Item item = mucUserExtention.getItem();

			//被踢
			if (item.getAffiliation().equals("none")) {
				if (MessageParserUtils.checkShouldReturn(item.getActor())) {
					return;
				}
				// 主动退群
				if (item.getJid().contains(item.getActor())) {
					// When the affected jid contains the actor's address, the member removed
					// themselves, so it is reported as an exit rather than a kick.
					messageCallBack.onReceivedExitGroupMessage(message,message.getGroupInfo().getGroupId());
					return;
				} else {
					CMMember kickedMember = null;
					// The kicked member comes from the item nick, split at its first space into id
					// and nickname. When no nick is given, it comes from the jid's address
					// instead.
					String member = item.getNick();
					if(member != null){
						int index_member = member.indexOf(" ");
						if (index_member != -1) {
							kickedMember = new CMMember(member.substring(0, index_member), member.substring(index_member + 1, member.length()));
						}else {
							kickedMember = new CMMember(member);
						}
					}else {
						kickedMember = new CMMember(SdkUtils.getAddressFromString(item.getJid(), false));
					}
					// For kicks the message sender becomes the actor, and its nickname is the part
					// of the actor nick after the first space, if there is one.
					message.setFrom(SdkUtils
							.getAddressFromString(item.getActor(), false));
					String actorNick = item.getActorNick();
					if(actorNick != null){
						int index_actor = actorNick.indexOf(" ");
						if (index_actor != -1) {
							message.setFromNick(actorNick.substring(index_actor + 1, actorNick.length()));
						}
					}
					messageCallBack.onReceivedKickMemberMessage(message,message.getGroupInfo().getGroupId(), kickedMember);
					return;
				}

			} else if (mucUserExtention.getItem().getAffiliation().equals("member")) {
				// Affiliation member means an invite, and exactly one member, taken from the item
				// jid, is reported. Any other affiliation gives no callback.
				if (MessageParserUtils.checkShouldReturn(message.getFrom())) {
					return;
				}
				// 群成员被邀请
				ArrayList<CMMember> mList = new ArrayList<CMMember>();
				String member = SdkUtils
						.getId_NickFromString(mucUserExtention.getItem().getJid());
				// The id-and-nick string is split at its first space. Without a space, the member
				// gets the whole string as id and a null nickname.
				int index_member = member.indexOf(" ");
				if (index_member != -1) {
					mList.add(new CMMember(member.substring(0, index_member), member.substring(index_member+1, member.length())));
				}else {
					mList.add(new CMMember(member, null));
				}
				messageCallBack.onReceivedAddMembersMessage(message,message.getGroupInfo().getGroupId(), mList);
				return;

			}
		}
	}

	/**
	 * Turns a receipt into a read ack only when its type contains readed and its guid is non-empty
	 * and parses as a long; for example, "1024" gives 1024. Other receipts are dropped, as are bad
	 * guids, which are logged first. The ack names the local user as the target and the stanza
	 * sender as its origin.
	 */
	private void handleAckMessage(DeliveryReceipt ex, String from) {
		String guid = ex.getGuid();
		String receiptType = ex.getReceiptType();
		if (receiptType != null && receiptType.contains("readed") && !TextUtils.isEmpty(guid)) {
            long guidValue;
            try {
                guidValue = Long.parseLong(guid);
            } catch (NumberFormatException e) {
                logger.e("invalid ack guid: " + guid);
                return;
            }
            AckMessage ackMessage = new AckMessage(SdkUtils.getAddressFromString(
                    SdkUtils.myJid, false), guidValue);
            ackMessage.setFrom(SdkUtils.getAddressFromString(from, false));
            messageCallBack.onReceivedAckMessage(ackMessage);

		}
	}

	/**
	 * Answers each message that has a packet id with a receipt stanza addressed to the service
	 * name and carrying that id. A lost connection is printed and swallowed, so the incoming
	 * message is still processed.
	 */
	private void responseDeliverReceipt(Packet packet) {
		if (packet.getPacketID() != null) {
			Message receiptMessage = new Message(CMChatConfig.ServerConfig.xmppServiceName);
			receiptMessage.addExtension(new MessageDeliveryReceipt(packet.getPacketID()));
			try {
				XMPPConnectionManager.getInstance().getConnection()
						.sendPacket(receiptMessage);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles only the create-group case of a member-update extension; other types give no
	 * callback. The group's MultiUserChat is built and registered with CMMessageManager before the
	 * member list is read. If the JSON then fails, the chat stays registered, the error is printed
	 * and no callback fires.
	 */
	private void handleMemberUpdatedMessage(PacketExtension packetExtension, CMMessage message, CMChatListener.CMMessageReceivedCallBack messageCallBack) {
		DefaultPacketExtension ex = (DefaultPacketExtension) packetExtension;
		
		message.setChatType(MessageConstants.Conversation.TYPE_GROUP);
		message.setContentType(MessageConstants.Message.TYPE_NOTIFY);
		
		String groupId = ex.getValue("groupId");
		CMGroupManager.Type type = CMGroupManager.Type.fromString(ex.getValue("member_updated_type"));
		switch (type) {
		case TYPE_CREATEGROUP:
			try {

				MultiUserChat localMultiUserChat = new MultiUserChat(XMPPConnectionManager.getInstance().getConnection(), SdkUtils.getJidWithServiceName(groupId, true));

				CMMessageManager.getInstance().addMUC(groupId, localMultiUserChat);
				
				CMGroup group = new CMGroup(groupId, ex.getValue("groupName"));
				String jsonString = ex.getValue("members");
				JSONArray array = new JSONArray(jsonString);
				ArrayList<CMMember> memberList = new ArrayList<CMMember>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					// optString gives an empty string for a missing memberId or memberNick, so
					// each array entry still yields one member.
					memberList.add(new CMMember(obj.optString("memberId"), obj.optString("memberNick")));
				}
				group.setMembers(memberList);
				messageCallBack.onReceivedCreateGroupMessage(message,group);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * A SystemMessageExtention turns a chat into a system message built from the sender, the time,
	 * the packet id and the extension's title and content. That message is not reported as a chat.
	 * Otherwise the chat is single, and a file extension takes precedence over the plain body.
	 */
	private void handleChatMessage(Message msg, CMMessage message, CMChatListener.CMMessageReceivedCallBack messageCallBack) {
		PacketExtension exSystemMessage = msg.getExtension("x",
				"jabber:x:SystemMessageExtention");
		if (exSystemMessage != null) {
			DefaultPacketExtension ex = (DefaultPacketExtension) exSystemMessage;
			SystemMessage entity = new SystemMessage(message.getFrom(),
					message.getTime());
			entity.setPacketId(message.getPacketId());
			entity.setTitle(ex.getValue("title"));
			entity.setContent(ex.getValue("content"));
			messageCallBack.onReceivedSystemMessage(entity);
		} else {
			message.setChatType(MessageConstants.Conversation.TYPE_SINGLE);
			PacketExtension exFileMessage = msg.getExtension("x",
					"jabber:x:fileMessageExtention");
			
			if (exFileMessage != null) {
				handleExtentionFileMessage(exFileMessage, message);
			} else {
				// text message
				message.setContentType(MessageConstants.Message.TYPE_TEXT);
				message.setMessageBody(new TextMessageBody(msg.getBody()
						.toString()));
				messageCallBack.onReceivedChatMessage(message);
			}
		}
	}
	
	/**
	 * The sender id is the part of the stanza sender before the first @. A null body yields an
	 * entity with only that id and the time. Parser errors are printed and the partly filled
	 * entity is returned.
	 */
	private SystemMessage handleSystemMessage(Message msg){
		SystemMessage entity = new SystemMessage(
				msg.getFrom().split("@")[0],
				InfoExtention.getTimeStamp(msg));
		String xmlStr = msg.getBody();
		try {
			if (xmlStr != null) {
				boolean done = false;
				boolean justReturnMsgContent = false;
				String msgContent = null;
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				XmlPullParser xmlParse = factory.newPullParser();
				xmlParse.setInput(new ByteArrayInputStream(xmlStr.getBytes()),
						"utf-8");
				int evnType = xmlParse.getEventType();
				// The first pass reads msgbiztype, msgid and msg_content, and stops once
				// msg_content is seen (or at the end, without one). It assumes msgbiztype comes
				// before msg_content.
				while (!done) {
					String tag = xmlParse.getName();
					switch (evnType) {
					case XmlPullParser.START_TAG:
						// Tags match case-insensitively in this pass but exactly in the second
						// one.
						if (tag.equalsIgnoreCase("msgbiztype")) {
							String bizType = xmlParse.nextText();
							entity.setType(bizType);
							// Any business type other than DEVELOPER_CENTER_PUSH gets msg_content
							// as its raw content. Only that type, or a missing msgbiztype, has the
							// content parsed again as XML.
							if (!bizType.equals("DEVELOPER_CENTER_PUSH")) {
								justReturnMsgContent = true;
							}
						} else if (tag.equalsIgnoreCase("msgid")) {
							entity.setPacketId(xmlParse.nextText());
						} else if (tag.equalsIgnoreCase("msg_content")) {
							msgContent = xmlParse.nextText();
							if (justReturnMsgContent) {
								entity.setContent(msgContent);
								return entity;
							}
							done = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						return entity;
					}
					evnType = xmlParse.next();
				}
				// The same parser is reused on the trimmed content string, so a title is kept only
				// if it appears before the content tag.
				done = false;
				// The second pass parses msg_content itself as XML. It sets the title and stops at
				// the first content tag, or at the end when there is none.
				xmlParse.setInput(new ByteArrayInputStream(msgContent
						.toString().trim().getBytes()), "utf-8");
				evnType = xmlParse.getEventType();
				while (!done) {
					String tag = xmlParse.getName();
					switch (evnType) {
					case XmlPullParser.START_TAG:
						if ("title".equals(tag)) {
							entity.setTitle(xmlParse.nextText());
						} else if ("content".equals(tag)) {
							entity.setContent(xmlParse.nextText());
							done = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						return entity;
					}
					evnType = xmlParse.next();
				}
				return entity;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * The extensions are tested in a fixed order: file, then member update, then @ mention, then
	 * plain text. A stanza carrying several is handled by the first one present only.
	 */
	private void handleGroupChatMessage(Message msg, CMMessage message, CMChatListener.CMMessageReceivedCallBack messageCallBack){
		message.setChatType(MessageConstants.Conversation.TYPE_GROUP);
		message.setPacketId(msg.getPacketID());
		PacketExtension exFileMessage = msg.getExtension("x",
				"jabber:x:fileMessageExtention");
		PacketExtension memberInfoUpdatedMessageExtention = msg
				.getExtension("x", "jabber:x:MemberUpdatedMessageExtention");

		PacketExtension atMessageExtention = msg.getExtension("x", "jabber:x:atMessageExtention");
		if (exFileMessage != null) {
			handleExtentionFileMessage(exFileMessage, message);
		} else {
			if (memberInfoUpdatedMessageExtention != null) {
				handleMemberUpdatedMessage(
						memberInfoUpdatedMessageExtention, message,
						messageCallBack);
			} else if (atMessageExtention != null) {
				DefaultPacketExtension ex = (DefaultPacketExtension) atMessageExtention;
				String names = ex.getValue("names");
				// Names are separated by semicolons, so "ann;bob" gives [ann, bob], and a missing
				// list becomes empty. The content type becomes at-text only when the local user
				// name is in the list, but the body is an AtTextMessageBody either way.
				String[] nameList = names == null ? new String[0] : names.split(";");
				String userName = SdkUtils.getUserNameFromUserId(SdkUtils.myJid);
				List<String> nameList1 = Arrays.asList(nameList);
				if (nameList1.contains(userName)) {
					message.setContentType(MessageConstants.Message.TYPE_AT_TEXT);
				}
				message.setMessageBody(new AtTextMessageBody(msg.getBody().toString(), nameList1));
				messageCallBack.onReceivedGroupChatMessage(message);
			} else {
				
				message.setContentType(MessageConstants.Message.TYPE_TEXT);
				message.setMessageBody(new TextMessageBody(msg.getBody()
						.toString()));
				messageCallBack.onReceivedGroupChatMessage(message);
			}
		}
	}
	
	/**
	 * Reads the numeric fileType as the content type and builds the matching body from the
	 * extension's values; a non-numeric type is logged and the message dropped. A type with no
	 * case here, or a location without usable coordinates, leaves the body null, so no callback
	 * fires. The finished message goes to the group or the chat callback according to the chat
	 * type the caller set beforehand.
	 */
	private void handleExtentionFileMessage(PacketExtension exFileMessage,
			CMMessage message) {
		DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
		int contentType;
		try {
			contentType = Integer.parseInt(ex.getValue("fileType"));
		} catch (NumberFormatException e) {
			logger.e("invalid fileType: " + ex.getValue("fileType"));
			return;
		}
		message.setContentType(contentType);
		MessageBody messageBody = null;
		boolean needToSleep = false;
		switch (message.getContentType()) {
		// image message
		case MessageConstants.Message.TYPE_GIF:
		case MessageConstants.Message.TYPE_PIC:
			needToSleep = true;
			messageBody = new ImageMessageBody(ex.getValue("fileName"),
					ex.getValue("original_link"), ex.getValue("middle_link"),
					ex.getValue("small_link"));
			// A missing or non-numeric size falls back to 0, and height and width each fall back
			// to 100.
			try {
				((ImageMessageBody) messageBody).setFileLength(Long.valueOf(ex.getValue("fileLength")));
			} catch (Exception e) {
				((ImageMessageBody) messageBody).setFileLength(0);
			}
			
			try {

				((ImageMessageBody) messageBody).setHeight(Integer.valueOf(ex.getValue("height")));
			} catch (Exception e) {
				((ImageMessageBody) messageBody).setHeight(100);
			}
			try {
				((ImageMessageBody) messageBody).setWidth(Integer.valueOf(ex.getValue("width")));
			} catch (Exception e) {
				((ImageMessageBody) messageBody).setWidth(100);
			}
			
			break;
		// audio message
		case MessageConstants.Message.TYPE_AUDIO:
			String length = ex.getValue("duration");
			String fileLength = ex.getValue("fileLength");
			// Duration and file length default to 0 when they are absent or non-numeric. The
			// length is read as an int here but as a long for images and files.
			messageBody = new AudioMessageBody(ex.getValue("fileName"),
					ex.getValue("original_link"), parseIntOrDefault(length, 0));
			
			((AudioMessageBody) messageBody).setFileLength(parseIntOrDefault(fileLength, 0));
			break;
		// video message
		case MessageConstants.Message.TYPE_VIDEO:
			needToSleep = true;
			String flieLength = ex.getValue("fileLength");
			String duration = ex.getValue("duration");
			messageBody = new VideoMessageBody(ex.getValue("fileName"),
					ex.getValue("original_link"), ex.getValue("middle_link"),
					parseIntOrDefault(flieLength, 0),
					parseIntOrDefault(duration, 0));
			break;
		case MessageConstants.Message.TYPE_FILE:
			// Stays 0 when fileLength is absent or not a number.
			long fileLength2 = 0;
			try {
				fileLength2 = Long.valueOf(ex.getValue("fileLength"));
			} catch (Exception e) {
			}
			messageBody = new FileMessageBody(ex.getValue("fileName"),
					fileLength2, ex.getValue("original_link"));
			break;
		case MessageConstants.Message.TYPE_LOCATION:
			needToSleep = true;
			double latitude;
			double longitude;
			// Both coordinates are required. A null or malformed value breaks out with no body, so
			// the message is not delivered.
			try {
				latitude = Double.parseDouble(ex.getValue("latitude"));
				longitude = Double.parseDouble(ex.getValue("longitude"));
			} catch (NumberFormatException e) {
				logger.e("invalid location coordinates");
				break;
			} catch (NullPointerException e) {
				logger.e("missing location coordinates");
				break;
			}
			messageBody = new LocationMessageBody(latitude, longitude,
					ex.getValue("location_desc"), null);
			try {
				((LocationMessageBody) messageBody).setFileLength(Long.valueOf(ex.getValue("fileLength")));
			} catch (Exception e) {
				((LocationMessageBody) messageBody).setFileLength(0);
			}
			
			try {

				((LocationMessageBody) messageBody).setHeight(Integer.valueOf(ex.getValue("height")));
			} catch (Exception e) {
				((LocationMessageBody) messageBody).setHeight(100);
			}
			try {
				((LocationMessageBody) messageBody).setWidth(Integer.valueOf(ex.getValue("width")));
			} catch (Exception e) {
				((LocationMessageBody) messageBody).setWidth(100);
			}
			
			try {
				((LocationMessageBody) messageBody).setFileName(ex.getValue("fileName"));
			} catch (Exception e) {
			}
			
			try {
				((LocationMessageBody) messageBody).setOriginalUri(ex.getValue("original_link"));
			} catch (Exception e) {
			}
			break;
		// 富文本
		case MessageConstants.Message.TYPE_RICH_TEXT:
			messageBody = new RichTextMessageBody(ex.getValue("title"),ex.getValue("webSite"),ex.getValue("summary"),ex.getValue("iconUrl"));
			
		}
		// Images, videos and locations block the thread running processPacket for one second
		// before delivery.
		if (messageBody != null) {
			if (needToSleep) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}
			message.setMessageBody(messageBody);
			if (message.getChatType() == MessageConstants.Conversation.TYPE_GROUP) {
				messageCallBack.onReceivedGroupChatMessage(message);
			} else {
				messageCallBack.onReceivedChatMessage(message);
			}
		}
	}
	
	/**
	 * Returns the default for null or non-integer text; for example, "12" gives 12, while "1.5" or
	 * "" gives the default.
	 */
	private static int parseIntOrDefault(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Hash and equality depend only on the callback, so two listeners wrapping equal callbacks
	 * count as the same listener. A null callback hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((messageCallBack == null) ? 0 : messageCallBack.hashCode());
		return result;
	}
	/**
	 * Two listeners are equal when both callbacks are null or the callbacks are equal. The
	 * instanceof check lets subclasses compare equal as well.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CMPacketListener))
			return false;
		CMPacketListener other = (CMPacketListener) obj;
		if (messageCallBack == null) {
			if (other.messageCallBack != null)
				return false;
		} else if (!messageCallBack.equals(other.messageCallBack))
			return false;
		return true;
	}
	
	
}

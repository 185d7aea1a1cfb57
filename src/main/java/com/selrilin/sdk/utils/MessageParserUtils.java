/*
 * Turns pushed XMPP message XML into the SDK's CMMessage model. resovleMessageXML finds the first
 * message element with an XmlPullParser, has Smack's PacketParserUtils build a Message, and passes
 * it to parseCMMessage. parseCMMessage sets direction, guid, time and sender, then routes on
 * whether a body is present. Chat bodies go to handleChatMessage, groupchat bodies go to
 * handleGroupChatMessage, and bodiless packets are read as group events (rename, nick change,
 * leave, kick, join). Both content handlers pass file-style extensions to
 * handleExtentionFileMessage, which builds a typed MessageBody from the extension's string values.
 * Direction depends on the shared static SdkUtils.myJid, and null is returned for unparseable XML,
 * instruction packets and unrecognised events.
 */
package com.selrilin.sdk.utils;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.groupinfo.AddMembersMessage;
import com.selrilin.sdk.entity.groupinfo.CreateGroupMessage;
import com.selrilin.sdk.entity.groupinfo.ExitGroupMessage;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.groupinfo.KickMemberMessage;
import com.selrilin.sdk.entity.groupinfo.NickChangedMessage;
import com.selrilin.sdk.entity.groupinfo.SetNameMessage;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.extentions.GroupChatSetName;
import com.selrilin.sdk.extentions.InfoExtention;
import com.selrilin.sdk.manager.CMGroupManager;
import com.selrilin.sdk.manager.CMIMHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import com.selrilin.sdk.extentions.MUCNick;
import com.selrilin.sdk.extentions.MUCUser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageParserUtils {

	/**
	 * 将收到的推送xml解析为CMMessage
	 */
	public static CMMessage resovleMessageXML(String xml){
		// Any exception thrown while parsing or converting, including ones from the handlers
		// below, is printed here and ends in a null result.
		try {
			XmlPullParser newPullParser = XmlPullParserFactory.newInstance().newPullParser();
			// Namespace processing is turned on so element namespaces are kept; later lookups find
			// extensions by element name plus namespace string.
			newPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
			newPullParser.setInput(new StringReader(xml));
			int eventType = newPullParser.getEventType();
			// Only the first message start tag is converted and returned; any later message in the
			// same XML is ignored, and XML without one falls through to null.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if("message".equals(newPullParser.getName())){
						// The parser is handed over while positioned on the message start tag, and
						// Smack reads the whole stanza from there.
						Message message = PacketParserUtils.parseMessage(newPullParser);
						return parseCMMessage(message);
					}
					break;
				default:
					break;
				}
				eventType = newPullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 将收到的Message，转交为CMMessage
	 */
	private static CMMessage parseCMMessage(Message message) {
		// 将接收到的聊天消息包装为CMMessage
		CMMessage cmMessage = null;// 用来返回报装后的消息实例
		if (null != message) {
			// The packet ID becomes the CMMessage id; guid and time are filled separately below.
			cmMessage = new CMMessage(message.getPacketID());
			String fromUserId = message.getFrom();// 消息发送方
			// For chat, the message counts as sent when the sender's user name, as extracted by
			// SdkUtils, equals the logged-in user's; otherwise it counts as received.
			if (message.getType() == Message.Type.chat) {
				// 确定消息的会话主人
				if (SdkUtils.getUserNameFromUserId(fromUserId)
						.equals(SdkUtils.getUserNameFromUserId(SdkUtils.myJid))) {// 发送
					cmMessage.setSendOrRecv(MessageConstants.Message.MSG_SEND);
				} else {// 收到
					cmMessage.setSendOrRecv(MessageConstants.Message.MSG_RECV);
				}
			} else if (message.getType() == Message.Type.groupchat) {
				// In group chat the address part carries an id and a nickname separated by a
				// space, and only the id is compared, e.g. "u1 Tom" becomes "u1".
				String fromAddress = SdkUtils.getAddressFromString(fromUserId, false);
				int indexSpace = fromAddress.indexOf(" ");
				if (indexSpace != -1) {
					fromAddress = fromAddress.substring(0, indexSpace);
				}
				// 确定消息的会话主人
				if (fromAddress.equals(SdkUtils.getUserNameFromUserId(SdkUtils.myJid))) {// 发送
					cmMessage.setSendOrRecv(MessageConstants.Message.MSG_SEND);
				} else {// 收到
					cmMessage.setSendOrRecv(MessageConstants.Message.MSG_RECV);
				}
			}
			// Guid and timestamp are read for every packet type, before the body or event branches
			// run.
			cmMessage.setGuid(InfoExtention.getGuid(message));
			cmMessage.setTime(InfoExtention.getTimeStamp(message));
			// A body means user content; no body means an instruction or a group event.
			if (message.getBody() != null) {
				switch (message.getType()) {
				case chat:// 单聊
					cmMessage.setFrom(SdkUtils.getAddressFromString(fromUserId,
							false));
					handleChatMessage(message, cmMessage);
					break;
				case groupchat:// 群聊
					String fromNickName = SdkUtils.getAddressFromString(
							fromUserId, false);
					// The sender string is split at its first space, e.g. "u1 Tom" gives from "u1"
					// and fromNick "Tom"; without a space the whole string is from and fromNick is
					// not set.
					int indexSpace = fromNickName.indexOf(" ");
					if (indexSpace != -1) {
						cmMessage.setFrom(fromNickName.substring(0, indexSpace));
						cmMessage.setFromNick(fromNickName.substring(
								indexSpace + 1, fromNickName.length()));
					} else {
						cmMessage.setFrom(fromNickName);
					}
					// The group id comes from the same from address, read with the true flag of
					// getAddressFromString.
					cmMessage.setGroupInfo(new GroupInfo(SdkUtils
							.getAddressFromString(message.getFrom(), true)));
					handleGroupChatMessage(message, cmMessage);
					break;
				default:
					break;
				}
			} else {
				// Packets carrying an Instruction extension are dropped by returning null before
				// any event handling.
				Object instruction = message.getExtension("Instruction","http://jabber.org/protocol/Instruction");
				if (instruction != null) {
					return null;// 过滤指令(未处理指令暂时丢弃)
				}
				// 群事件处理
				cmMessage.setChatType(MessageConstants.Conversation.TYPE_GROUP);
				cmMessage.setContentType(MessageConstants.Message.TYPE_NOTIFY);
				String fromNickName = SdkUtils.getAddressFromString(fromUserId,
						false);
				int indexSpace = fromNickName.indexOf(" ");
				if (indexSpace != -1) {
					cmMessage.setFrom(fromNickName.substring(0, indexSpace));
					cmMessage.setFromNick(fromNickName.substring(
							indexSpace + 1, fromNickName.length()));
				} else {
					cmMessage.setFrom(fromNickName);
				}
                // A rename extension is checked first and wins over the nick-change and member
                // extensions.
                GroupChatSetName groupChatSetName = (GroupChatSetName) message.getExtension("x", "set-natural-name");
                // 修改群名称事件
                if (groupChatSetName != null) {
                    String groupId = SdkUtils.getAddressFromString(message.getFrom(), true);
                    cmMessage.setGroupInfo(new GroupInfo(groupId));
                    cmMessage.setGroupInfo(new SetNameMessage(groupId , groupChatSetName.getGroupName()));
                    // The notice text names the sender by nickname when one was parsed, otherwise
                    // by id.
                    cmMessage.setMessageBody(new TextMessageBody((cmMessage.getFromNick() == null ? cmMessage.getFrom() : cmMessage.getFromNick()) + "修改群名字为\"" + groupChatSetName.getGroupName() + "\""));

                } else {
				// 群事件
				MUCUser mucUser = (MUCUser) message.getExtension("x",
						"http://jabber.org/protocol/muc#user");
				// 改变成员昵称消息
				MUCNick mucNick = (MUCNick) message.getExtension("x",
						"http://jabber.org/protocol/muc#changenick");
				// A nick change is handled before member events. GroupInfo is set first because
				// NickChangedMessage reads the group id back from it.
				if (mucNick != null && mucNick.getItem() != null) {
					cmMessage.setGroupInfo(new GroupInfo(SdkUtils
							.getAddressFromString(message.getFrom(), true)));
					fromNickName = mucNick.getItem().getNick();
					if (fromNickName != null) {
						// Only the text after the first space of the new nick is used; a nick
						// without a space leaves fromNick as parsed from the sender address.
						indexSpace = fromNickName.indexOf(" ");
						if (indexSpace != -1) {
							cmMessage.setFromNick(fromNickName.substring(
									indexSpace + 1, fromNickName.length()));
						}
					}
					cmMessage.setGroupInfo(new NickChangedMessage(cmMessage
							.getGroupInfo().getGroupId(), cmMessage.getFromNick()));
					// 成员相关事件
				} else if (mucUser != null && mucUser.getItem() != null) {
					String groupId = SdkUtils.getAddressFromString(
							message.getFrom(), true);
					cmMessage.setGroupInfo(new GroupInfo(groupId));
					MUCUser.Item item = mucUser.getItem();
					// 离开群组或被踢出群组
					if (mucUser.getItem().getAffiliation().equals("none")) {
						if (item.getJid().contains(item.getActor())) {
							cmMessage.setGroupInfo(new ExitGroupMessage(cmMessage
									.getGroupInfo().getGroupId()));
							cmMessage.setMessageBody(new TextMessageBody(
									(cmMessage.getFromNick() == null ? message
											.getFrom() : cmMessage.getFromNick())
											+ "退出了该群"));
						} else {// 被踢
							CMMember removeMember;
							// The removed member comes from the item nick, split like "u2 Ann"
							// into id and nick, or from the nick alone. With no nick it comes from
							// the jid's address part.
							fromNickName = item.getNick();
							if (fromNickName != null) {
								indexSpace = fromNickName.indexOf(" ");
								if (indexSpace != -1) {
									removeMember = new CMMember(
											fromNickName.substring(0, indexSpace),
											fromNickName.substring(indexSpace + 1,
													fromNickName.length()));
								} else {
									removeMember = new CMMember(fromNickName);
								}
							} else {
								removeMember = new CMMember(
										SdkUtils.getAddressFromString(
												item.getJid(), false));
							}
							// For a kick, the sender becomes the acting member, not the packet's
							// from address, so the notice names who removed whom.
							cmMessage.setFrom(SdkUtils.getAddressFromString(
									item.getActor(), false));
							fromNickName = item.getActorNick();
							if (fromNickName != null) {
								indexSpace = fromNickName.indexOf(" ");
								if (indexSpace != -1) {
									cmMessage.setFromNick(fromNickName.substring(
											indexSpace + 1,
											fromNickName.length()));
								}
							}
							// KickMemberMessage takes the group id back from the GroupInfo set
							// just above.
							cmMessage.setGroupInfo(new KickMemberMessage(cmMessage
									.getGroupInfo().getGroupId(), removeMember));
							cmMessage.setMessageBody(new TextMessageBody(
									(cmMessage.getFromNick() == null ? message
											.getFrom() : cmMessage.getFromNick())
											+ "将"
											+ removeMember.getMemberNick()
											+ "移除了该群"));
						}
						// 加入群组
					} else if (mucUser.getItem().getAffiliation()
							.equals("member")) {
						// The list only ever holds the one member taken from the item jid, split
						// into id and nick at its first space.
						ArrayList<CMMember> members = new ArrayList<CMMember>();
						fromNickName = SdkUtils.getId_NickFromString(mucUser
								.getItem().getJid());
						indexSpace = fromNickName.indexOf(" ");
						if (indexSpace != -1) {
							members.add(new CMMember(fromNickName.substring(0,
									indexSpace), fromNickName.substring(
									indexSpace + 1, fromNickName.length())));
						} else {
							members.add(new CMMember(fromNickName, null));
						}
						StringBuilder sb = new StringBuilder();// 组装昵称字符串
						// Names are joined with "、". Two fixed ids map to fixed display names, and
						// the logged-in user, matched case-insensitively, is shown with a pronoun
						// instead of a nick.
						for (CMMember member : members) {
							if (member.getMemberId().equals("default_user_1")){
								sb.append("小小");
							} else if (member.getMemberId().equals("default_user_2")){
								sb.append("溪溪");
							} else {
								sb.append(member
										.getMemberId()
										.equalsIgnoreCase(SdkUtils.getAddressFromString(
												CMChatGlobalStorage.getInstance()
														.getLoginUserName(), false)) ? "你"
										: member.getMemberNick());
							}

							sb.append("、");
						}
						// Drops the trailing separator; the list is never empty here, so the
						// builder always has at least one character.
						sb.deleteCharAt(sb.length() - 1);
						cmMessage.setGroupInfo(new AddMembersMessage(groupId,
								members));
						cmMessage.setMessageBody(new TextMessageBody(
								(cmMessage.getFromNick() == null ? cmMessage
										.getFrom() : cmMessage.getFromNick())
										+ "邀请" + sb.toString() + "加入了群聊 "));
                } else {
					// Any affiliation other than "none" or "member" yields no message.
					cmMessage = null;// 不处理的消息，返回null
				}
                } else {
					// A bodiless packet with no rename, nick or member item also yields no
					// message.
					cmMessage = null;// 既无昵称变更也无成员变动，返回null
				}
            }
        }
		}
		return cmMessage;
	}

	 /**
	  * Returns true when the given address refers to the logged-in user, comparing the address
	  * parts case-insensitively.
	  */
	 public static boolean checkShouldReturn(String fromAddress) {
	        fromAddress = SdkUtils.getAddressFromString(fromAddress, false);
	        String localAddress = SdkUtils.getAddressFromString(CMChatGlobalStorage.getInstance().getLoginUserName(), false);
	        return fromAddress.equalsIgnoreCase(localAddress);
	    }

	/**
	 * 成员变动消息处理（目前只处理创建群）
	 */
	private static void handleMemberUpdatedMessage(
			PacketExtension packetExtension, CMMessage message) {
		// The extension must be a DefaultPacketExtension, since its values are read by key name.
		DefaultPacketExtension extension = (DefaultPacketExtension) packetExtension;
		message.setChatType(MessageConstants.Conversation.TYPE_GROUP);
		message.setContentType(MessageConstants.Message.TYPE_NOTIFY);
		JSONArray jsonArray;
		String groupId = extension.getValue("groupId");
		// Only group creation is handled. Any other type leaves the message as a group
		// notification with no group info or body set here.
		CMGroupManager.Type type = CMGroupManager.Type.fromString(extension.getValue("member_updated_type"));
		switch (type) {
		case TYPE_CREATEGROUP:
			try {
				// Parsing has a side effect: a MultiUserChat for the new group is created on the
				// current connection and registered under groupId with the message manager.
				MultiUserChat tempMultiUserChat = new MultiUserChat(
						XMPPConnectionManager.getInstance().getConnection(),
						SdkUtils.getJidWithServiceName(groupId, true));
				CMIMHelper.getCmMessageManager().addMUC(groupId,
						tempMultiUserChat);
				CMGroup cmGroup = new CMGroup(groupId,
						extension.getValue("groupName"));
				String membersJson = extension.getValue("members");
				// members is a JSON array of objects. optString gives an empty string for a
				// missing memberId or memberNick instead of failing.
				jsonArray = new JSONArray(membersJson);
				ArrayList<CMMember> membersList = new ArrayList<CMMember>();
				JSONObject jsonObject;
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					membersList.add(new CMMember(jsonObject
							.optString("memberId"), jsonObject
							.optString("memberNick")));
				}
				cmGroup.setMembers(membersList);
				message.setGroupInfo(new CreateGroupMessage(groupId, cmGroup));
				message.setMessageBody(new TextMessageBody((message
						.getFromNick() == null ? message.getFrom() : message
						.getFromNick())
						+ "创建群（" + cmGroup.getGroupName() + "），成员包括 "
						+ cmGroup.getMembersString("、")));
			} catch (Exception e) {
				// A JSON or connection failure is only printed, leaving the body unset; a MUC
				// registered before the failure stays registered.
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 单聊消息处理
	 */
	private static void handleChatMessage(Message packet, CMMessage cmMessage) {
		// Single chat content is either a file-style extension or plain text from the body.
		cmMessage.setChatType(MessageConstants.Conversation.TYPE_SINGLE);
		PacketExtension pe = packet.getExtension("x",
				"jabber:x:fileMessageExtention");
		if (pe != null) {
			handleExtentionFileMessage(pe, cmMessage);
		} else {
			cmMessage.setContentType(MessageConstants.Message.TYPE_TEXT);
			cmMessage.setMessageBody(new TextMessageBody(packet.getBody()
					.toString()));
		}
	}

	/**
	 * 群聊消息处理
	 */
	private static void handleGroupChatMessage(Message message, CMMessage cmMessage){
		cmMessage.setChatType(MessageConstants.Conversation.TYPE_GROUP);
		// The packet ID is copied onto the message again.
		cmMessage.setPacketId(message.getPacketID());
		// 获取不同类型扩展
		PacketExtension fileExtension = message.getExtension("x", "jabber:x:fileMessageExtention");
		PacketExtension groupInfoMessageExtension = message.getExtension("x", "jabber:x:MemberUpdatedMessageExtention");
		PacketExtension atExtension = message.getExtension("x", "jabber:x:atMessageExtention");
		// Extensions are tried in a fixed priority: file first, then member update, then
		// @-mention, then plain text.
		if (fileExtension != null) {//文件、图片、视频等文件类型消息
			handleExtentionFileMessage(fileExtension, cmMessage);
		} else if (groupInfoMessageExtension != null) {// 群变动类消息
			handleMemberUpdatedMessage(groupInfoMessageExtension, cmMessage);
		}else if (atExtension != null) {// 群at消息
			DefaultPacketExtension defaultPacketExtension = (DefaultPacketExtension) atExtension;
			String names = defaultPacketExtension.getValue("names");
			// Mentioned user names are separated by ";". The content type becomes TYPE_AT_TEXT
			// only when the own user name is among them; otherwise this branch does not set a
			// content type.
			String[] nameList = names.split(";");
			String userId = SdkUtils.getUserNameFromUserId(SdkUtils.myJid);
			List<String> nameList2 = Arrays.asList(nameList);
			if (nameList2.contains(userId)) {
				cmMessage.setContentType(MessageConstants.Message.TYPE_AT_TEXT);
			}
			cmMessage.setMessageBody(new AtTextMessageBody(message.getBody().toString(), nameList2));
		}else {// 普通文本消息
			cmMessage.setContentType(MessageConstants.Message.TYPE_TEXT);
			cmMessage.setMessageBody(new TextMessageBody(message.getBody().toString()));
		}
	}

	/**
	 * 处理自定义的文件类消息（暂时包括图片、音频、文件等自定义消息）
	 */
	private static void handleExtentionFileMessage(
			PacketExtension packetExtension, CMMessage cmMessage) {
		DefaultPacketExtension extension = (DefaultPacketExtension) packetExtension;
		// The numeric fileType becomes the content type and picks the branch below. A missing or
		// non-numeric value throws out of this method.
		cmMessage.setContentType(Integer
				.valueOf(extension.getValue("fileType")));
		MessageBody messageBody = null;
		String lengthStr = null;
		switch (cmMessage.getContentType()) {
		case MessageConstants.Message.TYPE_GIF:
		case MessageConstants.Message.TYPE_PIC:
			messageBody = new ImageMessageBody(extension.getValue("fileName"),
					extension.getValue("original_link"),
					extension.getValue("middle_link"),
					extension.getValue("small_link"));
			// A missing or non-numeric fileLength is stored as 0.
			try {
				long fileLength = Long
						.valueOf(extension.getValue("fileLength"));
				((ImageMessageBody) messageBody).setFileLength(fileLength);
			} catch (Exception e) {
				((ImageMessageBody) messageBody).setFileLength(0);
			}
			// Height and width default to 100 when absent or not numeric, so the image body always
			// gets both values set.
			int height = 100;
			int width = 100;
			try {
				height = Integer.valueOf(extension.getValue("height"));
				((ImageMessageBody) messageBody).setHeight(height);
			} catch (Exception e) {
				((ImageMessageBody) messageBody).setHeight(height);
			}
			try {
				width = Integer.valueOf(extension.getValue("width"));
				((ImageMessageBody) messageBody).setWidth(width);
			} catch (Exception e) {
				((ImageMessageBody) messageBody).setWidth(width);
			}
			break;
		case MessageConstants.Message.TYPE_AUDIO:
			String durationStr = extension.getValue("duration");
			lengthStr = extension.getValue("fileLength");
			// Missing duration or length stays 0, but a present non-numeric value throws, because
			// only null is checked.
			int duration = 0;
			int fileLength = 0;
			if (durationStr != null) {
				duration = Integer.valueOf(durationStr);
			}
			if (lengthStr != null) {
				fileLength = Integer.valueOf(lengthStr);
			}
			messageBody = new AudioMessageBody(extension.getValue("fileName"),
					extension.getValue("original_link"), duration);
			((AudioMessageBody) messageBody).setFileLength(fileLength);
			break;
		case MessageConstants.Message.TYPE_FILE:
			// An absent or invalid file length leaves 0.
			long fileLength2 = 0;
			try {
				fileLength2 = Long.valueOf(extension.getValue("fileLength"));
			} catch (Exception e) {
			}
			messageBody = new FileMessageBody(
					extension.getValue("fileName"), fileLength2,
					extension.getValue("original_link"));
			break;
		case MessageConstants.Message.TYPE_LOCATION:
			// Latitude and longitude are parsed with no fallback, so a missing or invalid
			// coordinate throws.
			messageBody = new LocationMessageBody(Double
					.parseDouble(extension.getValue("latitude")), Double
					.parseDouble(extension.getValue("longitude")), extension
					.getValue("location_desc"), null);

			try {
				long fileLength3 = Long.valueOf(extension
						.getValue("fileLength"));
				((LocationMessageBody) messageBody).setFileLength(fileLength3);
			} catch (Exception e) {
				((LocationMessageBody) messageBody).setFileLength(0);
			}
			int height2 = 100;
			int width2 = 100;
			try {
				height2 = Integer.valueOf(extension.getValue("height"));
				((LocationMessageBody) messageBody).setHeight(height2);
			} catch (Exception e) {
				((LocationMessageBody) messageBody).setHeight(height2);
			}
			try {
				width2 = Integer.valueOf(extension.getValue("width"));
				((LocationMessageBody) messageBody).setWidth(width2);
			} catch (Exception e) {
				((LocationMessageBody) messageBody).setWidth(width2);
			}
			try {
				((LocationMessageBody) messageBody)
						.setFileName(extension.getValue("fileName"));
			} catch (Exception e) {
			}
			// The location's original URI is taken from the middle_link value, not from
			// original_link.
			try {
				((LocationMessageBody) messageBody)
						.setOriginalUri(extension.getValue("middle_link"));
			} catch (Exception e) {
			}

			break;
		case MessageConstants.Message.TYPE_VIDEO:
			lengthStr = extension.getValue("fileLength");
			String durationLengthStr = extension.getValue("duration");
			// As with audio, absent values stay 0 while non-numeric ones throw.
			int fileLengthInt = 0;
			int durationLengthInt = 0;
			if (lengthStr != null) {
				fileLengthInt = Integer.valueOf(lengthStr);
			}
			if (durationLengthStr != null) {
				durationLengthInt = Integer.valueOf(durationLengthStr);
			}
			messageBody = new VideoMessageBody(extension.getValue("fileName"),
					extension.getValue("original_link"),
					extension.getValue("middle_link"), fileLengthInt,
					durationLengthInt);
			break;
		case MessageConstants.Message.TYPE_RICH_TEXT:
			messageBody = new RichTextMessageBody(
					extension.getValue("title"),
					extension.getValue("webSite"),
					extension.getValue("summary"),
					extension.getValue("iconUrl"));
			break;
		// An unknown fileType leaves the body unset, although the content type has already been
		// changed.
		default:
			break;
		}
		if (messageBody != null) {// 如果文件消息实例不为空
			cmMessage.setMessageBody(messageBody);
		}
	}
}

/*
 * Manages multi-user chat rooms as groups over the shared XMPP connection: it lists, creates,
 * configures and leaves rooms and reads and changes their members. Each room's MultiUserChat is
 * stored in CMMessageManager under its group ID, either when the room list is fetched or when a
 * room is created. Every other operation looks the room up there, so one of those two must run
 * first for a given group. Member nicknames are stored on the server as "<id> <nickname>", and
 * every parser here takes the text after the first space as the nickname.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.extentions.MemberUpdatedMessageExtention;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * 群组管理类
 */
public class CMGroupManager {
    /**
     * Kinds of membership change carried by the update message extension; only TYPE_CREATEGROUP
     * adds extra content when sent.
     */
    public enum Type {
        TYPE_CREATEGROUP, TYPE_KICKMEMBER, TYPE_ADDMEMBER, TYPE_EXITGROUP, TYPE_OTHER;
        /**
         * Maps a name to its constant, falling back to TYPE_OTHER instead of failing. Enum.valueOf
         * throws IllegalArgumentException for an unknown name and NullPointerException for null,
         * and both are caught, so "TYPE_KICKMEMBER" gives TYPE_KICKMEMBER while "kick" or null
         * gives TYPE_OTHER.
         */
        public static Type fromString(String typeName) {
            Type type = null;
            try {
                type = Type.valueOf(typeName);
            } catch (Exception e) {
                type = TYPE_OTHER;
            }
            return type;
        }
    }

    /**
     * Volatile so that the double-checked lock in getInstance never hands another thread a partly
     * built manager.
     */
    private static volatile CMGroupManager instance = null;

    /**
     * The connection is read once here, so a manager keeps the connection that existed when it was
     * built until destroy() clears the singleton.
     */
    private CMGroupManager() {
        connection = XMPPConnectionManager.getInstance().getConnection();
    }

    private XMPPConnection connection = null;

    private MyLogger logger = MyLogger.getLogger("CMGroupManager");

    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two racing threads from each building one.
     */
    protected static CMGroupManager getInstance() {
        if (instance == null) {
            synchronized (CMGroupManager.class) {
                if (instance == null) {
                    instance = new CMGroupManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the singleton reference; the next getInstance builds a fresh manager that picks
     * up the current connection. Rooms registered in CMMessageManager are left as they are.
     */
    public void destroy() {
        instance = null;
    }

    /**
     * Builds an ID from "a", the current millisecond time and a random number from 100 to 999
     * (nextInt(900) is 0..899), so the suffix always has three digits. For example, time
     * 1700000000000 and nextInt 42 give "a1700000000000142".
     */
    private static synchronized String generateGroupID() {
        return "a" + System.currentTimeMillis()
                + (100 + new java.util.Random().nextInt(900));
    }

    // 从服务器获取完整群列表
    public void getGroupListFromServer(CMChatListener.OnGroupListener onGroupListener) {
        // Fails fast, because the result is only ever delivered through the listener.
        if (onGroupListener == null) {
            throw new NullPointerException("listener should't be null");
        }
        List<CMGroup> mList = new ArrayList<CMGroup>();
        CMGroup group = null;
        MultiUserChat muc = null;
        try {
            // Asks the conference service for its hosted rooms through service discovery; each
            // returned item is one group.
            List<DiscoverItems.Item> hostedRooms = ServiceDiscoveryManager.getInstanceFor(
                    connection).discoverItems(CMChatConfig.ServerConfig.xmppConferenceServiceName).getItems();
            Iterator<DiscoverItems.Item> iter = hostedRooms.iterator();
            while (iter.hasNext()) {
                DiscoverItems.Item room = iter.next();
                // The group's ID comes from the room's entity ID, and its display name comes from
                // the item name.
                group = new CMGroup(SdkUtils.getAddressFromString(room.getEntityID(), true), room.getName());
                // An item whose node is exactly "mute" marks the group as muted; any other node,
                // including none, leaves it unmuted.
                group.setMute("mute".equals(room.getNode()));
                muc = new MultiUserChat(connection, room.getEntityID());
                // Registering the room here is what lets the lookup in later calls find it by
                // group ID.
                CMMessageManager.getInstance().addMUC(group.getGroupId(), muc);
                mList.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onGroupListener.onFailed("获取群列表失败");
            return;
        }
        onGroupListener.onSuccess(mList);
    }

    // 从服务器获取完整的群成员列表
    public ArrayList<CMMember> getGroupMembersfromServer(String groupId) {
        // Returns null when the group was never registered; the resulting NullPointerException is
        // caught below and the method returns null.
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        String id_nick = null;
        String id = null;
        int index = -1;
        ArrayList<CMMember> mList = new ArrayList<CMMember>();
        try {
            // Owners are listed first and then ordinary members, so the creator, who becomes
            // owner, normally heads the list.
            Collection<Affiliate> list = muc.getOwners();
            for (Iterator<Affiliate> iterator = list.iterator(); iterator.hasNext();) {
                Affiliate affiliate = iterator.next();
                id = SdkUtils.getAddressFromString(affiliate.getJid(), false);
                id_nick = affiliate.getNick();
                if (id_nick != null) {
                    // Splits the stored "<id> <nickname>" form at the first space. For "alice Bob
                    // Smith" the member nickname is "Bob Smith"; a nick with no space, or no nick
                    // at all, yields a null nickname.
                    index = id_nick.indexOf(" ");
                    if (index != -1) {
                        mList.add(new CMMember(id, id_nick.substring(index + 1, id_nick.length())));
                    } else {
                        mList.add(new CMMember(id, null));
                    }
                } else {
                    mList.add(new CMMember(id, null));
                }
            }
            // The member fetch returns null on its own failure, in which case only the owners are
            // returned.
            ArrayList<CMMember> other = getMemberListfromServer(muc);
            if (other != null) {
                mList.addAll(other);
            }
        } catch (Exception e) {
            logger.e("群id：" + groupId);
            e.printStackTrace();
            return null;
        }
        return mList;
    }

    // 从服务器获取完整的群名称
    public String getGroupNamefromServer(String groupId) {
        String result = null;
        try {
            // Both the room info and the discovery identities are fetched before the fallbacks are
            // checked, so a failure of either returns null.
            RoomInfo info = MultiUserChat.getRoomInfo(
                    XMPPConnectionManager.getInstance().getConnection(),
                    SdkUtils.getJidWithServiceName(groupId, true));
            List<DiscoverInfo.Identity> identities = ServiceDiscoveryManager.getInstanceFor(XMPPConnectionManager.getInstance()
                    .getConnection()).discoverInfo(SdkUtils.getJidWithServiceName(groupId, true)).getIdentities();
            // The name is chosen in order of preference: the first discovery identity's name, then
            // the room subject, then the description. An empty string at any step counts as
            // missing.
            result = identities.isEmpty() ? null : identities.get(0).getName();
            if (result == null || result.equals("")) {
                result = info.getSubject();
                if (result == null || result.equals("")) {
                    result = info.getDescription();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 
     * @title changeGroupName
     * @description 修改群名称
     * @param groupID
     *            群ID， newName 要修改的新的群名Name
     * @throws XMPPErrorException
     *             ,IllegalArgumentException,NullPointerException,NoResponseException,NotConnectedException
     */
    public void changeGroupName(String groupID, String newName) throws Exception {
        if (groupID == null) {
            throw new NullPointerException();
        }
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupID);
        // Only the room-name field is answered on a fresh answer form, and the name is first
        // passed through checkGroupName.
        Form nameForm = muc.getConfigurationForm().createAnswerForm();
        nameForm.setAnswer("muc#roomconfig_roomname", SdkUtils.checkGroupName(newName));
        muc.sendConfigurationForm(nameForm);
    }

    /**
     * 
     * @title changeNickname
     * @description 更改群内昵称
     * @param groupID
     *            群ID， newNickname 要更改的新的群内昵称
     * @throws XMPPErrorException
     *             ,IllegalArgumentException,,NoResponseException,NotConnectedException
     */
    public void changeNickname(String groupID, String newNickname) throws Exception {
        SdkUtils.checkGroupId(groupID);
        if (!SdkUtils.checkNickName(newNickname)) {
            throw new IllegalArgumentException("昵称不合法，请重新输入");
        }
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupID);
        // The nickname goes through the room registration form, not a presence nick change.
        Form nickForm = muc.getRegistrationForm().createAnswerForm();
        // Stores the nick in the "<own id> <nickname>" form that the member list parsers split at
        // the first space. For example, own id "alice" and " Bob " gives "alice Bob".
        nickForm.setAnswer("muc#register_roomnick", SdkUtils.getAddressFromString(SdkUtils.myJid, false) + " " + newNickname.trim());
        muc.sendRegistrationForm(nickForm);
    }

    // 创建群后，发一条透传消息出去
    private void sendMemberUpdateMessage(MultiUserChat muc, CMGroup cmGroup, Type type,
            ArrayList<String> list) {
        // Errors are only printed, so a failed notification never undoes or fails the operation
        // that triggered it.
        try {
            Message msg = new Message(SdkUtils.getJidWithServiceName(cmGroup.getGroupId(), true),
                    Message.Type.groupchat);
            MemberUpdatedMessageExtention msgExtension = new MemberUpdatedMessageExtention(type);
            msgExtension.setGroupId(cmGroup.getGroupId());
            // Only a creation message carries a body, the group name and the full member list.
            // Every other type sends the extension with just the group ID.
            switch (type) {
                case TYPE_CREATEGROUP:
                    msg.setBody("create group");
                    msgExtension.setGroupName(cmGroup.getGroupName());
                    msgExtension.setMembers(cmGroup.getMembers());
                    break;
                default:
                    break;
            }
            msg.addExtension(msgExtension);
            muc.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 从服务器获取一次群成员列表
    private ArrayList<CMMember> getMemberListfromServer(MultiUserChat muc) {
        // Null means either no room or a failed query; getGroupMembersfromServer treats both the
        // same way.
        if (muc == null) {
            return null;
        }
        ArrayList<CMMember> array = null;
        try {
            String id_nick = null;
            String id = null;
            int index = -1;
            // Only affiliates with the member affiliation are returned here; owners are fetched by
            // the caller.
            Collection<Affiliate> list = muc.getMembers();
            array = new ArrayList<CMMember>();
            for (Iterator<Affiliate> iterator = list.iterator(); iterator.hasNext();) {
                Affiliate affiliate = iterator.next();
                id = SdkUtils.getAddressFromString(affiliate.getJid(), false);
                id_nick = affiliate.getNick();
                if (id_nick != null) {
                    index = id_nick.indexOf(" ");
                    if (index != -1) {
                        array.add(new CMMember(id, id_nick.substring(index + 1, id_nick.length())));
                    } else {
                        array.add(new CMMember(id, null));
                    }
                } else {
                    array.add(new CMMember(id, null));
                }
            }
        } catch (Exception e) {
            logger.e("muc群id：" + muc.getRoom());
            e.printStackTrace();
            return null;
        }

        return array;
    }

    /**
     * 
     * @title muteNotifications
     * @description 群内消息免打扰
     * @param groupID
     *            群ID， slient 是否免打扰
     * @throws XMPPErrorException
     *             ,NullPointerException,NoResponseException,NotConnectedException,IllegalArgumentException
     */
    public void muteNotifications(String groupID, boolean slient) throws Exception {
        // The checked group ID replaces the argument before the room lookup.
        groupID = SdkUtils.checkGroupId(groupID);
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupID);
        Form muteForm = muc.getRegistrationForm().createAnswerForm();
        // Mute is a per-user registration setting on the room, so it affects only the current
        // user.
        muteForm.setAnswer("x-muc#register_mute", slient);
        muc.sendRegistrationForm(muteForm);
    }

    /**
     * 
     * @Title createGroup
     * @Description 创建群
     * @param groupName
     *            群名称，describe 群描述，nickname 群主昵称，memberNickMap 群成员列表（key：帐号，value：昵称）
     * @throws SmackException,IllegalArgumentException
     * @return 群实体类 CMGroup
     * 
     */
    public CMGroup createGroup(String groupName, String describe, String nickname,
            HashMap<String, String> memberNickMap) throws SmackException.NoResponseException,
            SmackException.NotConnectedException, XMPPException.XMPPErrorException, Exception {

        // Checks run before anything touches the server, so invalid input never leaves a
        // half-created room.
        if (connection == null || groupName == null || memberNickMap == null) {
            throw new NullPointerException();
        }
        groupName = SdkUtils.checkGroupName(groupName);
        // The creator nickname is validated before it is trimmed, then trimmed for use in the room
        // nick and the member entry.
        if (!SdkUtils.checkNickName(nickname)) {
            throw new IllegalArgumentException("群主昵称不合法");
        }
        nickname = nickname.trim();
        // The count includes the creator's own entry if present, which setForm later drops.
        int size = memberNickMap.entrySet().size();
        if (size <= 1) {
            throw new IllegalArgumentException("请至少选择2个群成员");
        }
        // The caller's own ID is used both for the owner nick and to drop the creator from the
        // configured member list.
        String myId = SdkUtils.getAddressFromString(SdkUtils.myJid, false);
        String id = generateGroupID();
        // Each call targets a freshly generated room ID on the conference service.
        MultiUserChat muc = new MultiUserChat(connection,
                SdkUtils.getJidWithServiceName(id, true));// createRoom
        List<CMMember> cmMemberList = null;
        boolean created = false;
        try {
            // creator -> owner
            muc.create(myId + " " + nickname);
            // Set only after creation succeeds, so cleanup below runs only for a room that
            // actually exists on the server.
            created = true;
            // Passes 0 as the maximum room size. Invalid member entries throw from here, after the
            // room exists, which triggers the cleanup path.
            cmMemberList = setForm(muc, groupName, describe, memberNickMap, 0);// 设置form流，设置群成员
            // Registration happens only after configuration succeeds, so a failed creation leaves
            // no entry in CMMessageManager.
            CMMessageManager.getInstance().addMUC(id, muc);
            CMGroup group = new CMGroup(id, groupName);
            // Map keys are distinct and at least two exist, so at least one differs from myId and
            // the list is non-null. The creator, excluded by setForm, is put first.
            cmMemberList.add(0, new CMMember(myId, nickname));
            group.setMembers(cmMemberList);
            // The creation notice goes out after the member list is complete, so it carries the
            // creator plus every configured member.
            sendMemberUpdateMessage(muc, group, Type.TYPE_CREATEGROUP, null);
            return group;
        } catch (Exception e) {
            // Cancel and destroy are attempted once the room was created. Their errors are
            // ignored so that the original exception is rethrown.
            if (created) {
                try {
                    // A "cancel" form first ends the pending configuration, and destroy then
                    // removes the room.
                    muc.sendConfigurationForm(new Form("cancel"));
                } catch (Exception e1) {
                }
                try {
                    muc.destroy("create error", null);
                } catch (Exception e1) {
                }
            }
            throw e;
        }
    }

    /**
     * 
     * @Title exitGroup
     * @Description 退出群
     * @param groupID
     *            群ID
     * @throws XMPPErrorException,NoResponseException,NotConnectedException
     * 
     */
    public void exitGroup(String groupID) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // Requires a live, authenticated connection before contacting the room.
        if (connection == null || !connection.isConnected()
                || !connection.isAuthenticated()) {
            throw new SmackException.NotConnectedException();
        }
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupID);
        // Removes the user's own membership; the local room entry is dropped only if this
        // succeeds, so a failure leaves the group still registered.
        muc.revokeMembership(SdkUtils.myJid);
        CMMessageManager.getInstance().removeMUC(groupID);
    }

    /**
     * 
     * @Title inviteMembersToGroup
     * @Description 邀请人进群
     * @param groupId
     *            群ID，memberNickMap 群成员列表（key：帐号，value：昵称）
     * @throws XMPPErrorException,NoResponseException,NotConnectedException
     * 
     * @return 被邀请的群成员列表
     * 
     */
    public List<CMMember> inviteMembersToGroup(String groupId,
            HashMap<String, String> memberNickMap) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        List<CMMember> memberList = new ArrayList<CMMember>();
        String id, nickname, jid;
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        ArrayList<String> mList = new ArrayList<String>();
        // All entries are validated and built before any request is sent, so one invalid entry
        // aborts the whole invitation with nothing granted.
        for (Iterator<Map.Entry<String, String>> iter = memberNickMap.entrySet().iterator(); iter
                .hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            id = entry.getKey();
            nickname = entry.getValue();
            // Invalid input is reported as a not_allowed XMPP error rather than
            // IllegalArgumentException.
            if (!SdkUtils.checkUserName(id) || !SdkUtils.checkNickName(nickname)) {
                throw new XMPPException.XMPPErrorException(new XMPPError(XMPPError.Condition.not_allowed,
                        "用户名或昵称不合法"));
            }
            nickname = nickname.trim();
            // Each JID takes the form "<bare jid>/<id> <nickname>", with the nickname XML-escaped;
            // the returned member list keeps the unescaped nickname.
            jid = SdkUtils.getJidWithServiceName(id, false) + "/" + id + " "
                    + StringUtils.escapeForXML(nickname);
            mList.add(jid);
            memberList.add(new CMMember(id, nickname));
        }
        // One membership request covers every invited user.
        muc.grantMembership(mList);
        return memberList;
    }

    /**
     * 
     * @Title kickMemberFromGroup
     * @Description 将某人移除群
     * @param id
     *            群ID，member 被移除成员的ID
     * @throws XMPPErrorException,NoResponseException,NotConnectedException,IllegalArgumentException
     * 
     */
    public void kickMemberFromGroup(String id, String member) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(id);
        // The member ID is validated first, and membership is revoked on its bare JID on the user
        // service.
        if (SdkUtils.checkUserName(member)) {
            muc.revokeMembership(SdkUtils.getJidWithServiceName(member, false));
        } else {
            throw new IllegalArgumentException("成员id不合法");
        }
    }

    /**
     * Submits the room's configuration on creation: defaults for every visible field, then fixed
     * room settings and the member list. Returns the configured members without the creator, or
     * null if no entry other than the creator was given.
     */
    private List<CMMember> setForm(MultiUserChat muc, String groupName, String describe,
            HashMap<String, String> memberNickMap, int maxNumbers) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        Form form = muc.getConfigurationForm();
        // Create a new form to submit based on the original form
        Form submitForm = form.createAnswerForm();
        List<FormField> formFieldsList = form.getFields();
        // Add default answers to the form to submit
        for (Iterator<FormField> i = formFieldsList.iterator(); i.hasNext();) {
            FormField formField = i.next();
            // Hidden fields and fields without a variable get no default; every other field starts
            // from its server default before the overrides below.
            if (!"hidden".equals(formField.getType())
                    && formField.getVariable() != null) {
                submitForm.setDefaultAnswer(formField.getVariable());
            }
        }

        List<String> mJidList = new ArrayList<String>();
        String id, nickname, jid;
        List<CMMember> cmMemberList = null;
        String myId = SdkUtils.getAddressFromString(SdkUtils.myJid, false);
        for (Iterator<Map.Entry<String, String>> iter = memberNickMap.entrySet().iterator(); iter
                .hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            id = entry.getKey();
            nickname = entry.getValue();
            // An invalid entry throws before the form is sent, so the room remains unconfigured.
            if (SdkUtils.checkUserName(id) && SdkUtils.checkNickName(nickname)) {
                // exclude myself
                if (!id.equals(myId)) {
                    nickname = nickname.trim();
                    // Unlike inviteMembersToGroup, the nickname is not XML-escaped here.
                    jid = SdkUtils.getJidWithServiceName(id, false) + "/" + id + " " + nickname;
                    mJidList.add(jid);
                    // The list is created lazily, which is why a map that holds only the creator
                    // yields null.
                    if (cmMemberList == null) {
                        cmMemberList = new ArrayList<CMMember>();
                    }
                    cmMemberList.add(new CMMember(id, nickname));
                }
            } else {
                throw new IllegalArgumentException("用户名:" + id + "昵称:" + nickname
                        + ",成员用户名或昵称不合法");
            }

        }
        // Sets the members of the room
        submitForm.setAnswer("muc#roomconfig_roommembers", mJidList);
        submitForm.setAnswer("muc#roomconfig_roomname", groupName);
        submitForm.setAnswer("muc#roomconfig_moderatedroom", false);
        // Set the room to as persistent room
        submitForm.setAnswer("muc#roomconfig_persistentroom", true);
        // Members-only and non-public settings mean only listed or invited users can enter.
        submitForm.setAnswer("muc#roomconfig_membersonly", true);// 邀请后才能进群
        submitForm.setAnswer("muc#roomconfig_allowinvites", true);// 成员可邀请
        submitForm.setAnswer("muc#roomconfig_publicroom", false);
        submitForm.setAnswer("muc#roomconfig_isdiscussionroom", true);
        submitForm.setAnswer("muc#roomconfig_changesubject", true);
        submitForm.setAnswer("muc#roomconfig_enablelogging", true);
        submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);
        submitForm.setAnswer("x-muc#roomconfig_registration", false);
        List<String> anyone = new ArrayList<String>();
        anyone.add("anyone");
        // Real JIDs are visible to anyone in the room.
        submitForm.setAnswer("muc#roomconfig_whois", anyone);
        List<String> maxUser = new ArrayList<String>();// 群大小
        // The size limit is sent as the decimal string of maxNumbers, for example 0 becomes "0".
        maxUser.add(maxNumbers + "");
        submitForm.setAnswer("muc#roomconfig_maxusers", maxUser);
        muc.sendConfigurationForm(submitForm);
        return cmMemberList;
    }
}

/*
 * Manages friends over the logged-in XMPP connection: roster reads and removals, friend requests
 * and answers sent as presence subscriptions, and user lookup through the server's search form.
 * connection() ties the singleton to whichever connection is logged in. It attaches roster,
 * presence and info-update listeners and resets per-login state whenever that connection changes.
 * handlePresence sorts incoming subscription presences using two name sets, filled when this side
 * sends requests or accepts invitations, so the public methods and the listener must keep those
 * sets consistent. destory detaches everything and drops the singleton.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * 好友管理：好友列表（roster）、好友请求（presence订阅）、用户搜索（jabber:iq:search）。
 * 所有回调都在调用线程上、方法返回之前执行
 */
public class CMContactManager {

    /**
     * 联系人资料变化通知（AccountUpdate 发给各联系人）：
     * &lt;x xmlns='jabber:x:contactInfoUpdated'&gt;&lt;attr&gt;nickName&lt;/attr&gt;&lt;value&gt;..&lt;/value&gt;&lt;/x&gt;
     */
    public static final String INFO_UPDATED_NAMESPACE = "jabber:x:contactInfoUpdated";

    private static final MyLogger logger = MyLogger.getLogger("CMContactManager");
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance;
     * destory resets it to null.
     */
    private static volatile CMContactManager instance = null;

    private CMContactListener mContactListener = null;
    /**
     * The connection the listeners are attached to; connection() compares it by identity to notice
     * a new login.
     */
    private XMPPConnection mBoundConnection = null;
    // 本次登录中我发出好友请求的用户
    private final Set<String> mRequested = Collections.synchronizedSet(new HashSet<String>());
    // 本次登录中我同意了其好友请求的用户
    private final Set<String> mAgreed = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Receives every presence on the bound connection, not only subscription ones; handlePresence
     * ignores the other types.
     */
    private final PacketListener mPresenceListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            handlePresence((Presence) packet);
        }
    };

    private final PacketListener mInfoListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // The cast relies on the element being parsed generically as a DefaultPacketExtension,
            // which exposes the texts of the attr and value children by name.
            DefaultPacketExtension ext = (DefaultPacketExtension) packet.getExtension("x", INFO_UPDATED_NAMESPACE);
            // The listener is read once into a local, so a concurrent destory or
            // setContactListener cannot null it between the check and the call; the other
            // callbacks follow the same pattern.
            CMContactListener l = mContactListener;
            if (ext != null && l != null) {
                l.onContactInfoUpdated(SdkUtils.getUserNameFromUserId(packet.getFrom()),
                        ext.getValue("attr"), ext.getValue("value"));
            }
        }
    };

    private final RosterListener mRosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<String> addresses) {
            // Driven by roster pushes; each added address is reported as a user name.
            CMContactListener l = mContactListener;
            if (l != null) {
                for (String address : addresses) {
                    l.onContactAdded(SdkUtils.getUserNameFromUserId(address));
                }
            }
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
            CMContactListener l = mContactListener;
            if (l != null) {
                for (String address : addresses) {
                    l.onContactDeleted(SdkUtils.getUserNameFromUserId(address));
                }
            }
        }

        @Override
        public void presenceChanged(Presence presence) {
        }
    };

    private CMContactManager() {
    }

    /**
     * Creates the singleton lazily with double-checked locking; after destory, the next call
     * builds a fresh instance with no listener.
     */
    protected static CMContactManager getInstance() {
        if (instance == null) {
            synchronized (CMContactManager.class) {
                if (instance == null) {
                    instance = new CMContactManager();
                }
            }
        }
        return instance;
    }

    /**
     * 退出登录时调用：移除监听，下次 getInstance 重新创建
     */
    public synchronized void destory() {
        // Synchronized like connection(), so detaching cannot interleave with a rebind on another
        // thread.
        unbind();
        mContactListener = null;
        instance = null;
    }

    /**
     * 好友事件监听（SdkUtils.addListeners 调用）
     */
    public void setContactListener(CMContactListener listener) {
        mContactListener = listener;
        // Binds at once when already logged in, so presence and roster events reach the new
        // listener without waiting for another call.
        connection();
    }

    /**
     * 当前登录用户的信息；未登录时返回null
     */
    public CMContact getLoginedUserInfo() {
        XMPPConnection conn = connection();
        if (conn == null || SdkUtils.myJid == null) {
            return null;
        }
        // Looks the logged-in user up through the same search used for other users and keeps only
        // an exact, case-sensitive user-name match. A search error or no match still returns a
        // CMContact holding just the user name.
        String userName = SdkUtils.getUserNameFromUserId(SdkUtils.myJid);
        try {
            for (CMContact contact : search(conn, userName)) {
                if (userName.equals(contact.getUserName())) {
                    return contact;
                }
            }
        } catch (Exception e) {
            logger.e("getLoginedUserInfo: " + e);
        }
        return new CMContact(userName);
    }

    /**
     * 取好友列表（双方或单方已订阅的联系人）
     */
    public void loadAllContacts(CMChatListener.OnContactListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        XMPPConnection conn = connection();
        if (conn == null) {
            listener.onFailed("not connected");
            return;
        }
        List<CMContact> contacts = new ArrayList<CMContact>();
        try {
            // Sends a fresh roster get instead of reading Smack's cached Roster, and blocks until
            // the reply or an error arrives.
            RosterPacket request = new RosterPacket();
            RosterPacket result = (RosterPacket) conn.createPacketCollectorAndSend(request).nextResultOrThrow();
            for (RosterPacket.Item item : result.getRosterItems()) {
                RosterPacket.ItemType type = item.getItemType();
                // Only entries with a subscription in at least one direction count; entries of
                // type none and remove are skipped.
                if (type == RosterPacket.ItemType.both || type == RosterPacket.ItemType.to
                        || type == RosterPacket.ItemType.from) {
                    String userName = SdkUtils.getUserNameFromUserId(item.getUser());
                    // The display name falls back to the user name when the roster name is null or
                    // empty.
                    String name = item.getName() == null || item.getName().length() == 0 ? userName : item.getName();
                    contacts.add(new CMContact(userName, name, null));
                }
            }
        } catch (Exception e) {
            logger.e("loadAllContacts: " + e);
            listener.onFailed("获取好友列表失败");
            return;
        }
        listener.onSuccess(contacts);
    }

    /**
     * 按用户名或昵称搜索服务器上的用户
     */
    public void searchContactsFromServer(String key, CMChatListener.OnContactListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        // A key made only of spaces is rejected before any network call; otherwise the trimmed key
        // is searched.
        if (key == null || key.trim().length() == 0) {
            listener.onFailed("搜索内容不能为空");
            return;
        }
        XMPPConnection conn = connection();
        if (conn == null) {
            listener.onFailed("not connected");
            return;
        }
        List<CMContact> contacts;
        try {
            contacts = search(conn, key.trim());
        } catch (Exception e) {
            logger.e("searchContactsFromServer: " + e);
            listener.onFailed("查询用户失败");
            return;
        }
        listener.onSuccess(contacts);
    }

    /**
     * 发送好友请求，reason 作为请求附言
     */
    public void addContact(String userName, String reason, CMChatListener.OnCMListener listener) {
        XMPPConnection conn = checkedConnection(userName, listener);
        if (conn == null) {
            return;
        }
        // Compared, ignoring case, with the logged-in user's own name.
        if (userName.equalsIgnoreCase(SdkUtils.getUserNameFromUserId(SdkUtils.myJid))) {
            listener.onFailed("不能添加自己为好友");
            return;
        }
        try {
            boolean exists = false;
            // The search can also match by name, so the user exists only if some result's user
            // name equals the requested one, ignoring case.
            for (CMContact contact : search(conn, userName)) {
                exists |= userName.equalsIgnoreCase(contact.getUserName());
            }
            if (!exists) {
                listener.onFailed("该用户名无效！");
                return;
            }
            // Recorded before the subscribe goes out. When the peer accepts and subscribes back,
            // handlePresence then recognizes the reply and accepts it automatically instead of
            // raising an invitation.
            mRequested.add(userName);
            Presence subscribe = new Presence(Presence.Type.subscribe);
            subscribe.setTo(SdkUtils.getJidFromUserName(userName));
            // The reason travels as the presence status and reaches the peer's onContactInvited as
            // its message.
            if (reason != null) {
                subscribe.setStatus(reason);
            }
            conn.sendPacket(subscribe);
        } catch (Exception e) {
            logger.e("addContact: " + e);
            listener.onFailed("发送好友请求失败");
            return;
        }
        listener.onSuccess();
    }

    /**
     * 从好友列表删除（服务器随之取消双方订阅）
     */
    public void deleteContact(String userName, String reason, CMChatListener.OnCMListener listener) {
        XMPPConnection conn = checkedConnection(userName, listener);
        if (conn == null) {
            return;
        }
        try {
            RosterPacket remove = new RosterPacket();
            // A roster set with an item of type remove asks the server to drop the entry; the call
            // waits for the server's result before clearing local state.
            remove.setType(IQ.Type.SET);
            RosterPacket.Item item = new RosterPacket.Item(SdkUtils.getJidFromUserName(userName), null);
            item.setItemType(RosterPacket.ItemType.remove);
            remove.addRosterItem(item);
            conn.createPacketCollectorAndSend(remove).nextResultOrThrow();
            // Forgetting the user in both sets stops later presences from that user being treated
            // as replies to old requests.
            mRequested.remove(userName);
            mAgreed.remove(userName);
        } catch (Exception e) {
            logger.e("deleteContact: " + e);
            // An XMPP error passes the server's error condition to the caller; any other failure
            // gives a generic message.
            listener.onFailed(e instanceof XMPPException.XMPPErrorException
                    ? ((XMPPException.XMPPErrorException) e).getXMPPError().getCondition() : "删除好友失败");
            return;
        }
        listener.onSuccess();
    }

    /**
     * 处理好友请求：同意时回订对方，双方成为好友；拒绝时取消对方的订阅请求
     */
    public void dealWithInvitation(String userName, boolean agree, CMChatListener.OnCMListener listener) {
        XMPPConnection conn = checkedConnection(userName, listener);
        if (conn == null) {
            return;
        }
        String jid = SdkUtils.getJidFromUserName(userName);
        try {
            if (agree) {
                // Marked before sending. The peer answers our subscribe with subscribed, and
                // handlePresence uses this mark to swallow that answer instead of reporting
                // onContactAgreed for a friendship this side accepted.
                mAgreed.add(userName);
                // subscribed grants the peer's request, then subscribe asks for the reverse
                // direction, so both sides end up subscribed; the peer's own mRequested entry lets
                // it accept automatically.
                sendPresence(conn, Presence.Type.subscribed, jid);
                sendPresence(conn, Presence.Type.subscribe, jid);
            } else {
                // Declining only sends unsubscribed; no roster entry is created or removed here.
                sendPresence(conn, Presence.Type.unsubscribed, jid);
            }
        } catch (SmackException.NotConnectedException e) {
            listener.onFailed("not connected");
            return;
        }
        listener.onSuccess();
    }

    /**
     * 好友操作共用的检查：listener 为 null 时抛出 NullPointerException；用户名不合法或未登录时回调 onFailed 并返回 null
     */
    private XMPPConnection checkedConnection(String userName, CMChatListener.OnCMListener listener) {
        // Order matters: a null listener fails fast first, then an invalid name is reported before
        // the connection is looked up.
        if (listener == null) {
            throw new NullPointerException();
        }
        if (!SdkUtils.checkUserName(userName)) {
            listener.onFailed(userName + "," + "用户名不合法，请重新输入");
            return null;
        }
        XMPPConnection conn = connection();
        if (conn == null) {
            // The null connection is still returned, so callers need only test for null and
            // return.
            listener.onFailed("not connected");
        }
        return conn;
    }

    private void handlePresence(Presence presence) {
        if (presence.getFrom() == null) {
            return;
        }
        // The resource is stripped, so roster lookups and the name sets work on the bare address.
        String bareJid = StringUtils.parseBareAddress(presence.getFrom());
        String userName = SdkUtils.getUserNameFromUserId(bareJid);
        XMPPConnection conn = mBoundConnection;
        RosterEntry entry = conn == null ? null : conn.getRoster().getEntry(bareJid);
        // pending means this side has a subscribe to that user still awaiting an answer.
        boolean pending = entry != null && entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING;
        CMContactListener l = mContactListener;
        // Example with users A and B. A calls addContact(B), so A's mRequested holds B. B gets a
        // subscribe with no record and no roster entry, so onContactInvited fires. B agrees, marks
        // A in mAgreed, and sends subscribed then subscribe. A gets subscribed, drops B from
        // mRequested and, having no mAgreed mark, fires onContactAgreed. A accepts B's subscribe
        // automatically through mRequested or its roster entry, and B silently consumes its mark
        // for A when A's subscribed arrives.
        switch (presence.getType()) {
            case subscribe:
                // 我先发出过请求（或已订阅对方）时，这是对方同意后的回订，自动同意
                if (mRequested.contains(userName) || pending || (entry != null
                        && (entry.getType() == RosterPacket.ItemType.to || entry.getType() == RosterPacket.ItemType.both))) {
                    // A failed auto-accept is only logged; the presence is not passed to the
                    // listener as an invitation either.
                    try {
                        sendPresence(conn, Presence.Type.subscribed, bareJid);
                    } catch (Exception e) {
                        logger.e("auto subscribed: " + e);
                    }
                } else if (l != null) {
                    // Any other subscribe is a new request from that user, with the presence
                    // status as its message.
                    l.onContactInvited(userName, presence.getStatus());
                }
                break;
            case subscribed:
                mRequested.remove(userName);
                // remove returns true only for a peer whose invitation this side accepted, and
                // that answer is consumed silently; every other subscribed means the peer accepted
                // our request.
                if (!mAgreed.remove(userName) && l != null) {
                    l.onContactAgreed(userName);
                }
                break;
            case unsubscribed:
                // Removes and tests in one step. A rejection of our outstanding request is
                // reported as refused, while an unsubscribed from someone already in the roster
                // means they removed us.
                if (mRequested.remove(userName) || pending) {
                    if (l != null) {
                        l.onContactRefused(userName);
                    }
                } else if (entry != null && l != null) {
                    l.onContactDeleted(userName);
                }
                break;
            // Available, unavailable, unsubscribe and other types are ignored.
            default:
                break;
        }
    }

    /**
     * Sends a bare presence of the given type; only NotConnectedException is declared, so callers
     * can map it to not connected.
     */
    private static void sendPresence(XMPPConnection conn, Presence.Type type, String to)
            throws SmackException.NotConnectedException {
        Presence presence = new Presence(type);
        presence.setTo(to);
        conn.sendPacket(presence);
    }

    /**
     * jabber:iq:search，搜索服务为IM服务本身；表单字段 search（关键字），Username、Name（是否按该项搜索）
     */
    private List<CMContact> search(XMPPConnection conn, String key) throws Exception {
        // The IM service itself answers searches. Its form is fetched first because the fields it
        // offers decide which answers can be set.
        String service = CMChatConfig.ServerConfig.xmppServiceName;
        UserSearchManager searchManager = new UserSearchManager(conn);
        Form form = searchManager.getSearchForm(service);
        Form answer = form.createAnswerForm();
        answer.setAnswer("search", key);
        // Username and Name are switched on only when the server's form declares them as boolean
        // fields, so no unknown or mistyped field is sent.
        for (String field : new String[]{"Username", "Name"}) {
            FormField formField = answer.getField(field);
            if (formField != null && FormField.TYPE_BOOLEAN.equals(formField.getType())) {
                answer.setAnswer(field, true);
            }
        }
        ReportedData data = searchManager.getSearchResults(answer, service);
        List<CMContact> contacts = new ArrayList<CMContact>();
        for (ReportedData.Row row : data.getRows()) {
            // Each row uses its jid column, or the Username column when jid is absent. Rows that
            // yield no user name are dropped, and Name and Phone may be null.
            String jid = first(row, "jid");
            String userName = SdkUtils.getUserNameFromUserId(jid != null ? jid : first(row, "Username"));
            if (userName != null) {
                contacts.add(new CMContact(userName, first(row, "Name"), first(row, "Phone")));
            }
        }
        return contacts;
    }

    /**
     * Returns the first value of a column, or null when the row lacks the column or it is empty.
     */
    private static String first(ReportedData.Row row, String variable) {
        List<String> values = row.getValues(variable);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * 已登录的连接；第一次用到某个连接时在其上注册好友相关监听。未登录返回null
     */
    private synchronized XMPPConnection connection() {
        XMPPConnection conn = XMPPConnectionManager.getInstance().getLoginedConnection();
        if (conn == null) {
            return null;
        }
        // Compared by identity: a new connection object after re-login triggers a full rebind,
        // while repeated calls on the same connection do nothing.
        if (conn != mBoundConnection) {
            unbind();
            Roster roster = conn.getRoster();
            // Manual mode stops Smack from answering subscription requests itself, leaving every
            // decision to handlePresence and the public methods.
            roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
            roster.addRosterListener(mRosterListener);
            conn.addPacketListener(mPresenceListener, new PacketTypeFilter(Presence.class));
            conn.addPacketListener(mInfoListener, new PacketExtensionFilter("x", INFO_UPDATED_NAMESPACE));
            mBoundConnection = conn;
            // The sets describe requests made during one login, so they are cleared whenever a
            // different connection is bound.
            mRequested.clear();
            mAgreed.clear();
        }
        return conn;
    }

    /**
     * Detaches all three listeners from the previously bound connection; does nothing when no
     * connection is bound.
     */
    private void unbind() {
        if (mBoundConnection != null) {
            mBoundConnection.getRoster().removeRosterListener(mRosterListener);
            mBoundConnection.removePacketListener(mPresenceListener);
            mBoundConnection.removePacketListener(mInfoListener);
            mBoundConnection = null;
        }
    }
}

/*
 * Input validation and address conversion for the SDK, plus one-time listener registration. Ids
 * become XMPP addresses by prefixing the appKey and adding a service name, and the reverse methods
 * strip the resource, domain and appKey prefix back off. Both directions rely on the service names
 * in CMChatConfig.ServerConfig. Static state records which appKey already has its server config
 * and which connection and callback already have a message listener.
 */
package com.selrilin.sdk.utils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.manager.CMIMHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPConnection;

/**
 * SDK工具方法。
 * XMPP用户名 = appKey + "_" + 用户名，用户JID = appKey_用户名@服务名；
 * 群JID = 群ID@conference.服务名，群内昵称为 "用户名 昵称"
 */
public class SdkUtils {

    /**
     * 登录成功后的完整JID，例如 100001lf_13800000000@im.local/Smack
     */
    public static String myJid = null;

    // 已取得服务器配置的 appKey（GetServerConfigTask 设置）
    static String sConfiguredAppKey = null;

    /**
     * Each pattern is matched against the whole string with matches(), so "100001lf" passes APPKEY
     * but "100001lfx" does not.
     */
    private static final Pattern APPKEY = Pattern.compile("\\d{6}[a-zA-Z]{2}");
    /**
     * It is anchored and ends in the underscore, so replaceFirst strips only a leading appKey_ and
     * leaves the rest of the name alone.
     */
    private static final Pattern APPKEY_PREFIX = Pattern.compile("^\\d{6}[a-zA-Z]{2}_");
    private static final Pattern USERNAME = Pattern.compile("[a-zA-Z0-9]{6,24}");
    private static final Pattern PASSWORD = Pattern.compile("\\S{6,16}");
    private static final Pattern GROUPID = Pattern.compile("[a-zA-Z0-9_.\\-]{1,64}");
    /**
     * Both limits count UTF-16 chars after trimming.
     */
    private static final int MAX_NICK_LENGTH = 32;
    private static final int MAX_GROUPNAME_LENGTH = 50;

    // 已注册消息监听的连接和回调，避免重复注册
    private static XMPPConnection sListenedConnection = null;
    /**
     * This field and sListenedConnection are compared by identity, so re-registration is skipped
     * for the same connection and callback.
     */
    private static CMChatListener.CMMessageReceivedCallBack sListenedCallBack = null;

    /**
     * 注册好友监听和消息监听（同一连接上同一回调只注册一次），然后发送在线状态
     */
    public static synchronized void addListeners(CMContactListener contactListener,
                                                 CMChatListener.CMMessageReceivedCallBack messageReceivedCallBack) {
        // Both listeners are required, even though the message callback is only used when a
        // connection exists.
        if (contactListener == null || messageReceivedCallBack == null) {
            throw new NullPointerException("listener should't be null");
        }
        CMIMHelper.getCmContactManager().setContactListener(contactListener);
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        // Without a connection only the contact listener is set; no message listener is added and
        // no presence is sent.
        if (conn == null) {
            return;
        }
        // A new connection or a different callback object adds the listener again, while the same
        // pair is skipped, so repeated calls don't multiply callbacks. A callback added earlier is
        // not removed here.
        if (conn != sListenedConnection || messageReceivedCallBack != sListenedCallBack) {
            CMIMHelper.getCmMessageManager().addMessageListener(messageReceivedCallBack);
            sListenedConnection = conn;
            sListenedCallBack = messageReceivedCallBack;
        }
        // 监听就绪后再上线，服务器此后投递的消息和好友请求都能收到
        XMPPConnectionManager.getInstance().sendOnlinePacket();
    }

    /**
     * 6位数字后加2位字母
     */
    public static boolean checkAppKey(String appKey) {
        // Surrounding whitespace is ignored only for the check; the caller's string is not
        // changed.
        return appKey != null && APPKEY.matcher(appKey.trim()).matches();
    }

    /**
     * 当前 appKey 还没有取过服务器配置时返回 true
     */
    public static boolean isAppkeyEnvironmentNeedChange() {
        // A null appKey always needs setup; otherwise only an exact, case-sensitive match with the
        // key GetServerConfigTask recorded counts as configured.
        return CMChatConfig.appKey == null || !CMChatConfig.appKey.equals(sConfiguredAppKey);
    }

    /**
     * 6到24位的字母或者数字
     */
    public static boolean checkUserName(String userName) {
        return userName != null && USERNAME.matcher(userName).matches();
    }

    /**
     * 6到16位、不含空白的字符；allowEmpty 为 true 时空密码也合法
     */
    public static boolean checkPassWord(String passWord, boolean allowEmpty) {
        // null and the empty string are treated alike, so allowEmpty decides both.
        if (passWord == null || passWord.length() == 0) {
            return allowEmpty;
        }
        return PASSWORD.matcher(passWord).matches();
    }

    /**
     * 去掉首尾空白后 1 到 32 个字符，不含控制字符
     */
    public static boolean checkNickName(String nickName) {
        if (nickName == null) {
            return false;
        }
        String nick = nickName.trim();
        // For example, "  Tom  " trims to 3 chars and passes, while a string of only spaces trims
        // to empty and fails.
        if (nick.length() == 0 || nick.length() > MAX_NICK_LENGTH) {
            return false;
        }
        for (int i = 0; i < nick.length(); i++) {
            if (Character.isISOControl(nick.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return 去掉首尾空白的群名称
     * @throws IllegalArgumentException 群名称为空或超过50个字符
     */
    public static String checkGroupName(String groupName) {
        // null is treated as empty and so throws IllegalArgumentException, unlike checkGroupId.
        String name = groupName == null ? "" : groupName.trim();
        if (name.length() == 0) {
            throw new IllegalArgumentException("群名称不能为空");
        }
        if (name.length() > MAX_GROUPNAME_LENGTH) {
            throw new IllegalArgumentException("群名称不能超过" + MAX_GROUPNAME_LENGTH + "个字符");
        }
        return name;
    }

    /**
     * @return 去掉首尾空白的群ID
     * @throws NullPointerException 群ID为null
     * @throws IllegalArgumentException 群ID为空或含有非法字符
     */
    public static String checkGroupId(String groupId) {
        if (groupId == null) {
            throw new NullPointerException("群ID不能为空");
        }
        String id = groupId.trim();
        // The check runs after trimming and allows 1 to 64 letters, digits, underscores, dots and
        // hyphens, so an "@" or a space inside is rejected.
        if (!GROUPID.matcher(id).matches()) {
            throw new IllegalArgumentException("群ID不合法");
        }
        return id;
    }

    /**
     * 列表中每个用户名都合法时返回 true（空列表合法，null 不合法）
     */
    public static boolean checkUserNameList(List<String> userNames) {
        if (userNames == null) {
            return false;
        }
        for (String name : userNames) {
            if (!checkUserName(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按文件头判断是否为GIF图片
     */
    public static boolean isGifImage(String filePath) {
        if (filePath == null) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            byte[] head = new byte[6];
            int n = 0;
            // read may return fewer bytes than asked, so it loops until all six are in; a file
            // shorter than six bytes returns false.
            while (n < head.length) {
                int r = in.read(head, n, head.length - n);
                if (r < 0) {
                    return false;
                }
                n += r;
            }
            String sig = new String(head, "US-ASCII");
            return sig.equals("GIF87a") || sig.equals("GIF89a");
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * appKey + "_" + name
     */
    public static String getStringWithAppkey(String name) {
        // For example, name "13800000000" with appKey "100001lf" gives "100001lf_13800000000".
        return CMChatConfig.appKey + "_" + name;
    }

    /**
     * 用户名 → appKey_用户名@服务名；群ID → 群ID@conference.服务名；已是JID（含"@"）则原样返回
     */
    public static String getJidWithServiceName(String id, boolean isGroup) {
        // An "@" means the id is already a JID, so calling this again on its own result returns
        // that result unchanged; null passes through as well.
        if (id == null || id.indexOf('@') != -1) {
            return id;
        }
        if (isGroup) {
            return id + "@" + CMChatConfig.ServerConfig.xmppConferenceServiceName;
        }
        // For example, "13800000000" becomes "100001lf_13800000000@" followed by the XMPP service
        // name.
        return getStringWithAppkey(id) + "@" + CMChatConfig.ServerConfig.xmppServiceName;
    }

    public static String getJidFromUserName(String userName) {
        return getJidWithServiceName(userName, false);
    }

    /**
     * isGroup 为 true：群JID → 群ID。
     * isGroup 为 false：群成员JID（群JID/用户名 昵称）→ "用户名 昵称"；
     * 用户JID或XMPP用户名 → 用户名；不含"@"的用户名原样返回
     */
    public static String getAddressFromString(String address, boolean isGroup) {
        if (address == null) {
            return "";
        }
        if (isGroup) {
            return localPart(address);
        }
        int slash = address.indexOf('/');
        // Only a resource after a conference-domain JID is taken as a member nick; "Smack" after a
        // user JID falls through to the username path.
        if (slash != -1 && isRoomJid(address.substring(0, slash))) {
            return address.substring(slash + 1);
        }
        return getUserNameFromUserId(address);
    }

    /**
     * 用户JID（可带资源）或 appKey_用户名 → 用户名
     */
    public static String getUserNameFromUserId(String userId) {
        if (userId == null) {
            return null;
        }
        return APPKEY_PREFIX.matcher(localPart(userId)).replaceFirst("");
    }

    /**
     * 被邀请成员JID（appKey_用户名@服务名/用户名 昵称）→ "用户名 昵称"；没有资源部分时返回用户名
     */
    public static String getId_NickFromString(String jid) {
        if (jid == null) {
            return "";
        }
        int slash = jid.indexOf('/');
        // A trailing slash with nothing after it is treated as no resource.
        if (slash != -1 && slash < jid.length() - 1) {
            return jid.substring(slash + 1);
        }
        return getUserNameFromUserId(jid);
    }

    // JID 中 "@" 之前的部分（没有"@"时为去掉资源后的整串）
    private static String localPart(String jid) {
        // The resource is cut before looking for "@", so an "@" inside the resource is ignored.
        int slash = jid.indexOf('/');
        String bare = slash == -1 ? jid : jid.substring(0, slash);
        int at = bare.indexOf('@');
        return at == -1 ? bare : bare.substring(0, at);
    }

    private static boolean isRoomJid(String bareJid) {
        int at = bareJid.indexOf('@');
        if (at == -1) {
            return false;
        }
        String domain = bareJid.substring(at + 1);
        String conference = CMChatConfig.ServerConfig.xmppConferenceServiceName;
        // With a conference name configured, the domain must equal it ignoring case; without one,
        // any domain starting with "conference." counts.
        return conference != null ? domain.equalsIgnoreCase(conference) : domain.startsWith("conference.");
    }
}

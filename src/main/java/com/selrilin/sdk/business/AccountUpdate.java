package com.selrilin.sdk.business;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.manager.CMContactManager;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * 修改帐号资料（已登录）。
 * 修改手机号：jabber:iq:register 更新注册信息，先提交 phone（不带 code），服务器发验证码；再提交 phone + code。
 * 修改昵称：vCard（vcard-temp）的 NICKNAME。
 * 修改成功后给 contacts 中的每个联系人发送资料变化通知。回调在调用线程上、方法返回前执行
 */
public class AccountUpdate {

    private static final MyLogger sLogger = MyLogger.getLogger("AccountUpdate");
    private static AccountUpdate mInstance = null;

    // 已请求验证码的新手机号
    private String mPendingPhone = null;

    private AccountUpdate() {
    }

    public static synchronized AccountUpdate getInstance() {
        if (mInstance == null) {
            mInstance = new AccountUpdate();
        }
        return mInstance;
    }

    public synchronized void getUpdatePhoneNumberVerificationCode(String newPhoneNumber,
                                                                  CMChatListener.OnCMListener listener) {
        String error = Register.checkPhone(newPhoneNumber);
        if (error != null) {
            listener.onFailed(error);
            return;
        }
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("phone", newPhoneNumber.trim());
        if (update(attributes, listener, "获取验证码失败")) {
            mPendingPhone = newPhoneNumber.trim();
            listener.onSuccess();
        }
    }

    public synchronized void updatePhoneNumWithVerificationCode(List<String> contacts, String verificationCode,
                                                                CMChatListener.OnCMListener listener) {
        if (mPendingPhone == null || verificationCode == null || verificationCode.trim().length() == 0) {
            listener.onFailed("请先获取验证码");
            return;
        }
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("phone", mPendingPhone);
        attributes.put("code", verificationCode.trim());
        if (update(attributes, listener, "修改手机号失败")) {
            notifyContacts(contacts, "phoneNumber", mPendingPhone);
            mPendingPhone = null;
            listener.onSuccess();
        }
    }

    public void updateNickName(String newNickName, List<String> contacts, CMChatListener.OnCMListener listener) {
        if (!SdkUtils.checkNickName(newNickName)) {
            listener.onFailed("昵称不合法，请重新输入");
            return;
        }
        XMPPConnection conn = XMPPConnectionManager.getInstance().getLoginedConnection();
        if (conn == null) {
            listener.onFailed("not connected");
            return;
        }
        try {
            VCard vCard = new VCard();
            try {
                vCard.load(conn);
            } catch (XMPPException.XMPPErrorException e) {
                // 还没有vCard时从空白vCard开始
                vCard = new VCard();
            }
            vCard.setNickName(newNickName.trim());
            vCard.save(conn);
        } catch (Exception e) {
            sLogger.e("update nick failed: " + e);
            listener.onFailed("修改昵称失败");
            return;
        }
        notifyContacts(contacts, "nickName", newNickName.trim());
        listener.onSuccess();
    }

    /**
     * 向服务发送注册信息更新，成功返回 true；失败时已回调 onFailed
     */
    private boolean update(Map<String, String> attributes, CMChatListener.OnCMListener listener, String failed) {
        XMPPConnection conn = XMPPConnectionManager.getInstance().getLoginedConnection();
        if (conn == null) {
            listener.onFailed("not connected");
            return false;
        }
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put("username", SdkUtils.getStringWithAppkey(SdkUtils.getUserNameFromUserId(SdkUtils.myJid)));
        attrs.putAll(attributes);
        Registration reg = new Registration();
        reg.setType(IQ.Type.SET);
        reg.setTo(conn.getServiceName());
        reg.setAttributes(attrs);
        try {
            conn.createPacketCollectorAndSend(reg).nextResultOrThrow();
            return true;
        } catch (XMPPException.XMPPErrorException e) {
            String condition = e.getXMPPError().getCondition();
            sLogger.e("update failed: " + condition);
            if ("not-acceptable".equals(condition) && attributes.containsKey("code")) {
                listener.onFailed("验证码不正确，请重新输入！");
            } else if ("conflict".equals(condition)) {
                listener.onFailed("该手机号已被注册！");
            } else {
                listener.onFailed(failed);
            }
        } catch (Exception e) {
            sLogger.e("update failed: " + e);
            listener.onFailed(failed);
        }
        return false;
    }

    private void notifyContacts(List<String> contacts, String attr, String value) {
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        if (contacts == null || conn == null) {
            return;
        }
        for (String contact : contacts) {
            if (!SdkUtils.checkUserName(contact)) {
                continue;
            }
            Message msg = new Message(SdkUtils.getJidFromUserName(contact), Message.Type.normal);
            DefaultPacketExtension ext = new DefaultPacketExtension("x", CMContactManager.INFO_UPDATED_NAMESPACE);
            ext.setValue("attr", attr);
            ext.setValue("value", value);
            msg.addExtension(ext);
            try {
                conn.sendPacket(msg);
            } catch (Exception e) {
                sLogger.e("notify " + contact + " failed: " + e);
            }
        }
    }
}

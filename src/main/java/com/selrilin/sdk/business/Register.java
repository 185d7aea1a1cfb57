/*
 * Registers accounts in-band over a temporary XMPP TCP connection that is opened for each attempt
 * and always disconnected afterwards. createAccount validates the input and submits the name in a
 * single step. The two-step flow starts with getConfigurationForm, which validates, keeps the user
 * name, password and attributes on the singleton, and submits them with the phone.
 * createAccountWithCode then resubmits that kept data plus the code. Validation errors reach the
 * listener on the caller's thread; server and network outcomes reach it on the worker thread.
 */
package com.selrilin.sdk.business;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * 用户注册（XEP-0077 带内注册，用单独的临时连接，注册后断开）
 * 一步注册：username、password、name；
 * 两步注册：第一步带上 phone（不带 code），服务器向该手机号发送验证码；第二步同样的信息再加 code
 * 回调在注册线程上执行
 */
public class Register {

    private static final MyLogger sLogger = MyLogger.getLogger("Register");
    /**
     * Single shared instance; the pending fields live on it, so both steps of a two-step
     * registration must go through the same instance.
     */
    private static Register mRegister = null;

    // 第一步提交的信息，第二步带上验证码再次提交
    private String mPendingUserName = null;
    /**
     * Set by getConfigurationForm and read by createAccountWithCode; mPendingAttributes being null
     * means no first step is pending. They survive a failed second step, so the user can retry
     * with another code.
     */
    private String mPendingPassWord = null;
    private Map<String, String> mPendingAttributes = null;

    private Register() {
    }

    /**
     * Synchronized so two threads calling at once cannot build two instances and split the pending
     * state between them.
     */
    public static synchronized Register getInstance() {
        if (mRegister == null) {
            mRegister = new Register();
        }
        return mRegister;
    }

    public void destory() {
        // Only drops the static reference: the next getInstance builds an instance with no pending
        // data, while callers still holding the old one keep its state.
        mRegister = null;
    }

    /**
     * 一步注册
     */
    public void createAccount(String userName, String nickName, String passWord,
                              String confirmPassWord, CMChatListener.OnCMListener mListener) {
        // Validation runs before any network work; on failure the listener is called directly on
        // the caller's thread and no thread is started.
        String error = checkRegisterInfo(nickName, passWord, confirmPassWord);
        if (error != null) {
            mListener.onFailed(error);
            return;
        }
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("name", nickName);
        register(userName, passWord, attributes, mListener, false);
    }

    /**
     * 两步注册第一步：提交注册信息和手机号，服务器发送验证码
     */
    public synchronized void getConfigurationForm(String userName, String nickName, String phone, String passWord,
                                                  String confirmPassWord, CMChatListener.OnCMListener mListener) {
        String error = checkRegisterInfo(nickName, passWord, confirmPassWord);
        if (error == null) {
            error = checkPhone(phone);
        }
        if (error != null) {
            mListener.onFailed(error);
            return;
        }
        // Kept before submitting; a second call replaces any earlier pending data, even if that
        // earlier submission is still running.
        mPendingUserName = userName;
        mPendingPassWord = passWord;
        mPendingAttributes = new HashMap<String, String>();
        mPendingAttributes.put("name", nickName);
        mPendingAttributes.put("phone", phone.trim());
        // A copy is submitted, so the worker thread never shares the map held in
        // mPendingAttributes.
        register(userName, passWord, new HashMap<String, String>(mPendingAttributes), mListener, false);
    }

    /**
     * 两步注册第二步：带验证码完成注册
     */
    public synchronized void createAccountWithCode(String code, CMChatListener.OnCMListener mListener) {
        // Rejects the second step when getConfigurationForm has not passed validation since the
        // last successful code registration, or when the code is empty.
        if (mPendingAttributes == null || TextUtils.isEmpty(code)) {
            mListener.onFailed("请先获取验证码");
            return;
        }
        // The code goes into a copy, so the pending map stays without it and a retry with a
        // different code starts from the same attributes.
        Map<String, String> attributes = new HashMap<String, String>(mPendingAttributes);
        attributes.put("code", code.trim());
        register(mPendingUserName, mPendingPassWord, attributes, mListener, true);
    }

    private void register(final String userName, final String passWord, final Map<String, String> attributes,
                          final CMChatListener.OnCMListener mListener, final boolean withCode) {
        // Each attempt gets its own thread and connection; nothing here limits how many run at
        // once.
        new Thread("register") {
            @Override
            public void run() {
                ConnectionConfiguration config = new ConnectionConfiguration(
                        CMChatConfig.ServerConfig.getIM_HOST(), CMChatConfig.ServerConfig.getImPort());
                // The connection serves registration only: no TLS, no automatic reconnect and no
                // initial presence, because it is closed right after createAccount.
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
                config.setReconnectionAllowed(false);
                config.setSendPresence(false);
                XMPPTCPConnection conn = new XMPPTCPConnection(config);
                try {
                    conn.connect();
                    // The server receives the account name as returned by
                    // SdkUtils.getStringWithAppkey(userName), not userName itself.
                    AccountManager.getInstance(conn).createAccount(
                            SdkUtils.getStringWithAppkey(userName), passWord, attributes);
                } catch (XMPPException.XMPPErrorException e) {
                    // Server rejections carry an XMPP error condition, which is mapped to a user
                    // message; this catch must stay ahead of the generic Exception catch, or it
                    // would never run.
                    String condition = e.getXMPPError().getCondition();
                    sLogger.e("register failed: " + condition);
                    if ("conflict".equals(condition)) {
                        mListener.onFailed("该用户已存在！");
                    } else if ("not-acceptable".equals(condition)) {
                        // The same condition means a wrong code in the second step and an invalid
                        // name or password otherwise.
                        mListener.onFailed(withCode ? "验证码不正确，请重新输入！" : "用户名或密码不合法，请重新输入");
                    } else {
                        mListener.onFailed("用户注册失败！");
                    }
                    return;
                } catch (Exception e) {
                    // Any other failure, including a failed connect, is reported as a network
                    // problem.
                    sLogger.e("register failed: " + e);
                    mListener.onFailed("无法连接到服务器，请检查你的网络或稍后重试");
                    return;
                } finally {
                    // Runs on every path, including the early returns above, so the temporary
                    // connection is always closed; errors while closing are ignored.
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                    }
                }
                // Pending data is cleared only after a successful second step, under the same
                // instance lock that the synchronized entry methods use.
                if (withCode) {
                    synchronized (Register.this) {
                        mPendingAttributes = null;
                    }
                }
                // Reached only when createAccount returned without throwing.
                mListener.onSuccess();
            }
        }.start();
    }

    /**
     * Returns the message of the first rule that fails, or null. The order is: empty password, the
     * format check in SdkUtils.checkPassWord, mismatch with the confirmation, then nickname.
     */
    private String checkRegisterInfo(String nickName, String passWord, String confirmPassWord) {
        if (TextUtils.isEmpty(passWord)) {
            return "密码不能为空！";
        }
        if (!SdkUtils.checkPassWord(passWord, false)) {
            return "长度为6到16位的字符；不能包含空格";
        }
        if (!passWord.equals(confirmPassWord)) {
            return "两次输入的密码不一致，请重新输入";
        }
        if (!SdkUtils.checkNickName(nickName)) {
            return "昵称不合法，请重新输入";
        }
        return null;
    }

    /**
     * Package-private; returns an error message or null.
     */
    static String checkPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "手机号不能为空";
        }
        // After trimming, the number must be exactly 11 digits starting with 1: surrounding spaces
        // pass, while ten digits or a leading 2 fail.
        if (!phone.trim().matches("1\\d{10}")) {
            return "手机号输入不合法, 请重新输入";
        }
        return null;
    }
}

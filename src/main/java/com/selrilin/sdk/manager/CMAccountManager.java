/*
 * Account entry point of the SDK. init checks the app key and builds the on-disk directory layout.
 * Login, registration and profile updates are handed to business singletons. XMPP connection
 * events are turned into Handler messages so the app's listener is called on the Handler's thread.
 * The instance is created lazily, and doLogOut discards it, together with the other managers, when
 * a connection exists. init must run before doLogOut, because the NotificationManager is taken
 * from the stored context, and a login must succeed before addConnectionListener.
 */
package com.selrilin.sdk.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.AccountUpdate;
import com.selrilin.sdk.business.Login;
import com.selrilin.sdk.business.MessageService;
import com.selrilin.sdk.business.Register;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CommonUtils;
import com.selrilin.sdk.utils.HotPotHttpClient;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;

public class CMAccountManager {

    public static final MyLogger sLogger = MyLogger.getLogger("CMAccountManager");
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile CMAccountManager mCMAccountManagerInstance = null;
    /**
     * Static, so the context set by init outlives the instance reset done in doLogOut.
     */
    private static Context mAppContext = null;

    private CMContact mCurrentAccount = null;
    /**
     * Kept so the next addConnectionListener or doLogOut can remove this exact listener from the
     * connection.
     */
    private AbstractConnectionListener mConnectionListener = null;

    private static final int ACCOUNT_DISCONNECT = 100;
    private static final int ACCOUNT_DESTROYED = 101;
    private static final int ACCOUNT_CONFLICT = 102;
    private static final int ACCOUNT_RECONNECTTED = 103;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the instance, so
     * getInstance must first be called on a thread with a Looper, normally the main thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is the app listener captured when the callback was registered; a message
            // without one is dropped.
            CMChatListener.OnConnectionListener mListener = (CMChatListener.OnConnectionListener)msg.obj;
            if(mListener != null){
                switch (msg.what) {
                    case ACCOUNT_DISCONNECT:
                        mListener.onDisConnected();
                        break;
                    case ACCOUNT_DESTROYED:
                        // On destroyed and conflict, message resending stops before the app hears
                        // of it, since the session cannot go on.
                        CMMessageManager.getInstance().stopResendMessage();
                        mListener.onAccountDestroyed();
                        break;
                    case ACCOUNT_CONFLICT:
                        CMMessageManager.getInstance().stopResendMessage();
                        mListener.onAccountConflict();
                        break;
                    case ACCOUNT_RECONNECTTED:
                        mListener.onReConnected();
                        break;
                    default:
                        break;
                }

            }
        }
    };

    private CMAccountManager() {
    }

    protected static CMAccountManager getInstance() {
        if (mCMAccountManagerInstance == null) {
            synchronized (CMAccountManager.class) {
                if (mCMAccountManagerInstance == null) {
                    mCMAccountManagerInstance = new CMAccountManager();
                }
            }
        }
        return mCMAccountManagerInstance;
    }

    /**
     * Checks run in order: null context, null key, then key format. The stored key is trimmed and
     * lowercased, so "123456AB" is stored as "123456ab".
     */
    public void init(Context appContext, String appkey){
        sLogger.e("==do init");
        if(appContext == null){
            throw new NullPointerException("传入Context不能为空");
        }else if(appkey == null){
            throw new NullPointerException("app key 传入出错,应该为6位数字后加2位字母");
        }else if(!SdkUtils.checkAppKey(appkey)){
            throw new RuntimeException("app key 传入出错,应该为6位数字后加2位字母");
        }
        mAppContext = appContext;
        CMChatConfig.appKey = appkey.trim().toLowerCase();
        pathConfig();
    }

    /**
     * Only valid after a successful login; with no connection it throws. A null listener is
     * ignored. A later call replaces the listener set before.
     */
    public void addConnectionListener(final CMChatListener.OnConnectionListener listener){
        if(listener != null){
            XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
            if(conn == null){
                throw new NullPointerException("请在登录成功后，再调用连接状态的监听");
            }
            // Removes the listener from any earlier call so callbacks are not delivered twice.
            conn.removeConnectionListener(mConnectionListener);
            mConnectionListener = new CMAbstractConnectionListener(listener){
                @Override
                public void reconnectionSuccessful() {
                    sLogger.e("reconnectionSuccessful");
                    // Status returns to logged-in and delivery receipts are turned back on before
                    // the app is told that it reconnected.
                    CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_LOGINED);
                    //重连成功后enableDeliverReceiptPacket
                    MessageService.getService().enableDeliverReceiptPacket();
                    //同时重连成功后向服务器重新发一个在线状态
                    XMPPConnectionManager.getInstance().sendOnlinePacketAfterReconected();
                    // Posting through mHandler moves the callback off Smack's thread.
                    Message msg = mHandler.obtainMessage(ACCOUNT_RECONNECTTED,listener);
                    msg.sendToTarget();
                }
                @Override
                public void connectionClosedOnError(Exception e) {
                    sLogger.e("connectionClosedOnError");
                    // Every error close marks the connection as not online, whatever the cause.
                    XMPPConnectionManager.getInstance().setOnlineAvailable(false);
                    boolean conflict = false;
                    boolean destroyed = false;
                    // The error text must match exactly. "stream:error (conflict)" leads to
                    // ACCOUNT_CONFLICT and "stream:error (not-authorized)" to ACCOUNT_DESTROYED.
                    // Any other text, or a null message, sets STANDBY and sends
                    // ACCOUNT_DISCONNECT. The two named cases leave the login status unchanged.
                    if (null != e.getMessage()) {
                        conflict = e.getMessage().equals(
                                "stream:error (conflict)");
                        destroyed = e.getMessage().equals("stream:error (not-authorized)");
                    }
                    if (conflict) {
                        sLogger.e("======账号conflict=======");
                        Message msg = mHandler.obtainMessage(ACCOUNT_CONFLICT,listener);
                        msg.sendToTarget();
                    } else if(destroyed){
                        sLogger.e("======账号 destroyed =======");
                        Message msg = mHandler.obtainMessage(ACCOUNT_DESTROYED,listener);
                        msg.sendToTarget();
                    }else{
                        CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_STANDBY);
                        Message msg = mHandler.obtainMessage(ACCOUNT_DISCONNECT,listener);
                        msg.sendToTarget();
                    }
                }

                @Override
                public void connectionClosed() {
                    // A normal close only clears the online flag and sends no callback to the app.
                    XMPPConnectionManager.getInstance().setOnlineAvailable(false);
                }

            };
            conn.addConnectionListener(mConnectionListener);
        }
    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    public void doLogin(String userName, String passWord,
                        final CMChatListener.OnCMListener loginListener) {
        sLogger.e("==doLogin,"+userName);
        // Null arguments throw at once rather than reaching the login flow.
        if (userName == null || passWord == null || loginListener == null) {
            throw new NullPointerException();
        }
        Login.getInstance().doLogin(userName, passWord, loginListener);
    }


    public void doLogOut() {
        sLogger.e("==doLogOut");
        // getApplicationContext returns null if init was never called, and this call then fails.
        NotificationManager manager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        HotPotHttpClient.closeHttpConnection();
        // Status becomes NONE and queued messages are released before the connection is torn down.
        CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_NONE);
        CMMessageManager.getInstance().release();
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        // Without a connection only the notifications, HTTP connection, status and message manager
        // are reset. The business singletons and this instance stay in place.
        if(conn != null){
            // ReconnectionManager.stopReconection(): disconnect() below turns off reconnection for this connection
            conn.removeConnectionListener(mConnectionListener);
            // conn.reSet(): Smack 4.0.7 has none; disconnect() below drops this connection object, so the next login starts on a new one
            sLogger.d("release 断开连接操作   ");
            XMPPConnectionManager.getInstance().disconnect();
            MessageService.getService().destory();
            Login.getInstance().destory();
            Register.getInstance().destory();
            CMChatGlobalStorage.getInstance().destory();
            CMGroupManager.getInstance().destroy();
            CMContactManager.getInstance().destory();
            // The next getInstance builds a fresh manager with a new Handler and no connection
            // listener, while mAppContext survives.
            mCMAccountManagerInstance = null;

        }

    }

    /**
     * 根据注册信息创建新账号
     * @param registerInfo
     * userName
     * nickName
     * passWord
     * confirmPassWord
     * @param mListener
     */
    public void createAccount(HashMap<String, String> registerInfo, CMChatListener.OnCMListener mListener) {
        // A null map or listener throws, but an invalid user name is reported through onFailed.
        // Passwords are passed on unchecked.
        if (registerInfo == null || mListener == null) {
            throw new NullPointerException();
        }
        String userName = registerInfo.get("userName");
        String nickName = registerInfo.get("nickName");
        String passWord = registerInfo.get("passWord");
        String confirmPassWord = registerInfo.get("confirmPassWord");
        if(!SdkUtils.checkUserName(userName)){
            mListener.onFailed("用户名不合法，请重新输入");
            return;
        }
        // Lowercasing happens after validation, so "Alice" passes the check and is registered as
        // "alice". An empty nickname takes that lowercased name.
        userName = userName.toLowerCase();
        // 如果昵称为空，则昵称为用户名
        if (TextUtils.isEmpty(nickName)) {
            nickName = userName;
        }
        nickName = nickName.trim();
        Register.getInstance().createAccount(userName, nickName, passWord,
                confirmPassWord, mListener);

    }

    /**
     * 第一步，输入用户信息，获取验证码
     * @param registerInfo
     * userName
     * nickName
     * phone
     * passWord
     * confirmPassWord
     * @param mListener
     */
    public void getConfigurationForm(HashMap<String, String> registerInfo, CMChatListener.OnCMListener mListener) {
        // Unlike createAccount, a null map is reported through onFailed; only a null listener
        // throws.
        if(mListener == null){
            throw new NullPointerException("监听不能为空");
        }
        if(registerInfo == null){
            mListener.onFailed("参数无效!");
            return;
        }

        String userName = registerInfo.get("userName");
        String nickName = registerInfo.get("nickName");
        String phone = registerInfo.get("phone");
        String passWord = registerInfo.get("passWord");
        String confirmPassWord = registerInfo.get("confirmPassWord");

        if(!SdkUtils.checkUserName(userName)){
            mListener.onFailed("用户名不合法，请重新输入");
            return;
        }
        userName = userName.toLowerCase();
        // 如果昵称为空，则昵称为用户名
        if (TextUtils.isEmpty(nickName)) {
            nickName = userName;
        }
        nickName = nickName.trim();
        Register.getInstance().getConfigurationForm(userName, nickName, phone, passWord, confirmPassWord, mListener);
    }

    /**
     * 第二步，用验证码完成注册
     * @param code
     * @param mListener
     */
    public void createAccountWithCode(String code, CMChatListener.OnCMListener mListener) {
        // Depends on getConfigurationForm having run first; the code alone identifies the pending
        // registration.
        if (code == null || mListener == null) {
            throw new NullPointerException();
        }
        Register.getInstance().createAccountWithCode(code, mListener);
    }

    public void requestUpdatePhoneNumber(String newPhoneNumber, CMChatListener.OnCMListener updatePhoneNumListener){
        // Pure delegation with no null checks here; the verification code then goes to
        // updatePhoneNumber.
        AccountUpdate.getInstance().getUpdatePhoneNumberVerificationCode(newPhoneNumber, updatePhoneNumListener);
    }

    public void updatePhoneNumber(String verificatinCode, List<String> contacts, CMChatListener.OnCMListener updatePhoneNumListener){
        // AccountUpdate takes the contacts before the code, the reverse of this method's
        // parameters.
        AccountUpdate.getInstance().updatePhoneNumWithVerificationCode(contacts,verificatinCode, updatePhoneNumListener);
    }

    public void updateNickName(String newNickName, List<String> contacts, CMChatListener.OnCMListener updateNickNameListener){
        AccountUpdate.getInstance().updateNickName(newNickName, contacts, updateNickNameListener);
    }


    private void pathConfig() {
        // Builds rootDir/xmpp with the subfolders email, profiles, log, crash_log and
        // download/appupdate. The paths are stored in static fields of CMChatGlobalStorage for the
        // rest of the SDK.
        String rootDir = CommonUtils.getDataDir(mAppContext);
        CMChatGlobalStorage.MTC_DATA_PATH = rootDir + "/xmpp";
        CMChatGlobalStorage.MTC_DATA_EMAIL_PATH = CMChatGlobalStorage.MTC_DATA_PATH
                + "/email";
        CMChatGlobalStorage.MTC_PROFILE_PATH = CMChatGlobalStorage.MTC_DATA_PATH
                + "/profiles";
        CMChatGlobalStorage.MTC_LOG_PATH = CMChatGlobalStorage.MTC_DATA_PATH
                + "/log";
        CMChatGlobalStorage.MTC_CRASH_LOG_PATH = CMChatGlobalStorage.MTC_DATA_PATH
                + "/crash_log";
        CMChatGlobalStorage.MTC_DOWNLOAD_PATH = CMChatGlobalStorage.MTC_DATA_PATH
                + "/download";
        CMChatGlobalStorage.MTC_DOWNLOAD_APP_UPDATE_PATH = CMChatGlobalStorage.MTC_DOWNLOAD_PATH
                + "/appupdate";
        File file = new File(CMChatGlobalStorage.MTC_DATA_PATH);
        // The result of mkdirs is ignored, so a directory that cannot be created is not reported
        // here.
        file.mkdirs();
        file = new File(CMChatGlobalStorage.MTC_DATA_EMAIL_PATH);
        file.mkdirs();
        file = new File(CMChatGlobalStorage.MTC_LOG_PATH);
        file.mkdirs();
        file = new File(CMChatGlobalStorage.MTC_CRASH_LOG_PATH);
        file.mkdirs();
        file = new File(CMChatGlobalStorage.MTC_DOWNLOAD_PATH);
        file.mkdirs();
        file = new File(CMChatGlobalStorage.MTC_DOWNLOAD_APP_UPDATE_PATH);
        file.mkdirs();
        // 删除根目录下的PicPool目录
        File picPoolFile = new File(rootDir + "/PicPool");
        if (picPoolFile != null) {
            // The PicPool folder under the root is removed on every init.
            CommonUtils.delete(picPoolFile);
        }
        file = new File(CMChatGlobalStorage.MTC_PROFILE_PATH);
        file.mkdirs();
    }

    public CMContact getCurrentAccount() {
        if (mCurrentAccount == null) {
            // The lookup is cached after its first non-null result and not refreshed until
            // doLogOut replaces the instance. A null result is retried on the next call.
            mCurrentAccount = CMIMHelper.getCmContactManager()
                    .getLoginedUserInfo();
        }
        return mCurrentAccount;
    }
}

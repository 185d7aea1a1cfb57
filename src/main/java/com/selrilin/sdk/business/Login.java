/*
 * Runs an XMPP login: doLogin checks the credentials and the network, stores the lowercased user
 * name and the password in CMChatGlobalStorage, and then either refreshes the server config,
 * fetches a port, or goes straight to a background thread that connects and authenticates. Every
 * outcome goes through handleActionCode as one of the four int codes, which sets the shared login
 * status (STATE_NONE on failure, STATE_LOGINED on success) and calls the listener. Connecting must
 * come before login, because login reads the connection that connectXMPPServer creates. Smack
 * connection failures delete the cached port in SDKSharedPreferences, so the next attempt fetches
 * it again.
 */
package com.selrilin.sdk.business;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.GetPortTask;
import com.selrilin.sdk.utils.GetServerConfigTask;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.io.IOException;

import javax.security.sasl.SaslException;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 用户登录
 */
public class Login {


	/**
	 * 登录失败 -- 由于账户无效引起的失败
	 */
	public static final int LOGIN_FAILED_INVALID_USER = 1;

	/**
	 * 登录失败 -- 由于超时引起的失败
	 */
	public static final int LOGIN_FAILED_TIMEOUT = 2;

	/**
	 * 登录失败 -- 无法连接到服务器
	 */
	public static final int LOGIN_FAILED_CONNECT_ERROR = 3;
	

	/**
	 * 登录成功
	 */
	public static final int LOGIN_SUCCESS = 4;



	public static final MyLogger sLogger = MyLogger.getLogger("Login");


	// 懒汉式单例
	private static Login mLogin = null;

	private Login() {

	}

	public static Login getInstance() {
		// Locks on the class so that two threads calling at once cannot both create an instance.
		synchronized (Login.class) {
			if (mLogin == null) {
				mLogin = new Login();
			}
		}
		return mLogin;
	}




	// ==============登录流程函数===========
	/**
	 * 校验登录数据和网络后发起登录
	 * @param userName
	 * @param passWord
	 * @param mListener
	 */
	public void doLogin(final String userName, final String passWord,final CMChatListener.OnCMListener mListener) {
		StringBuffer errorDesc = new StringBuffer("");
		// 校验数据的有效性
		if (!checkLoginDataValidation(userName, passWord, errorDesc)) {
			loginFailed(errorDesc.toString(), mListener);
			return;
		}


		// 检测网络是否可用
		if (!NetworkUtil.isNetworkConnected(CMIMHelper.getCmAccountManager().getApplicationContext())) {
			loginFailed("连接服务器失败，请检查你的网络或稍后重试",mListener);
			return;
		}

		// Only the stored name is lowercased, e.g. "Alice" is stored as "alice"; validation above
		// ran on the name as typed.
		String myUserName = userName.toLowerCase();
		CMChatGlobalStorage.getInstance().setLoginUserName(myUserName);
		CMChatGlobalStorage.getInstance().setLoginPassWord(passWord);
		
		// A second call while a login is running returns without calling the listener, though the
		// new credentials are already stored above.
		if (CMChatGlobalStorage.getInstance().getLoginStatus() == EnumLoginStatus.STATE_LOGINING) { // 正在登录
			return;
		} else {

			// Each branch ends in doXMPPLogin once its async task reports; on a config failure the
			// listener is called here directly, so the login status is not reset.
			if(SdkUtils.isAppkeyEnvironmentNeedChange()){//需要改变相关环境
				new GetServerConfigTask(new CMChatListener.OnCMListener() {
					@Override
					public void onSuccess() {
						doXMPPLogin(mListener);
					}

					@Override
					public void onFailed(String errorMsg) {
						mListener.onFailed(errorMsg);
					}
				}).execute(CMChatConfig.ServerConfig.getServerConfigAddress());

			}else{//环境没有变化

				// -1 is the default returned when no port is stored, and acts as the "not cached"
				// marker.
				int port = SDKSharedPreferences.getPort(-1);
				if(port != -1){//port已经存储

					doXMPPLogin(mListener);

				}else{//port没有存储
					new GetPortTask(new CMChatListener.OnPortListener() {

						@Override
						public void onResult(int port) {
							doXMPPLogin(mListener);
						}
					})
							.execute(CMChatConfig.ServerConfig.getPortAdapterAddress());

				}

			}


		}
	}

	/**
	 * Moves the network work off the caller's thread; the synchronized methods share the
	 * singleton's lock, so connect and login attempts on this instance run one at a time.
	 */
	private synchronized void doXMPPLogin(final CMChatListener.OnCMListener mListener) {
		sLogger.d("doXMPPLogin");
		new Thread() {
			@Override
			public void run() {
				doXMPPLoginServer(mListener);
			}
		}.start();
	}

	/**
	 * 在线程中进行xmpp连接和登录
	 * 连接失败后删除已存储的port
	 * @param mListener 成功 或者 失败 或者 超时
	 */
	private synchronized void doXMPPLoginServer(final CMChatListener.OnCMListener mListener) {
		try {
			sLogger.d("xmpp begin to connect, waiting 3min later will timeout");
			// Set before connecting so that doLogin rejects repeat calls for the whole connect and
			// login.
			CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_LOGINING);// 设置状态为登录中
			
			// XMPP Connect
            connectXMPPServer();

            // XMPP Login
	    	XMPPConnection connection = XMPPConnectionManager.getInstance()
					.getConnection();

	    	sLogger.d(""+CMChatGlobalStorage.getInstance().getLoginStatus());
	    	
	    	// If the status was set back to STATE_NONE while connect() ran, an open connection is
	    	// closed and the listener gets no callback.
	    	if (CMChatGlobalStorage.getInstance().getLoginStatus() == EnumLoginStatus.STATE_NONE) {
	    		if (connection.isConnected()) {
	    			XMPPConnectionManager.getInstance().disconnect();
	    		}
	    	}
	    	else {
	    		if (connection == null) {
	    			sLogger.e("xmpp connect failue ，connection == null");
	    			// Reported as a login timeout.
	    			handleActionCode(LOGIN_FAILED_TIMEOUT, mListener);
	    		}
	    		else{
	    			sLogger.w("XMPP start to login======,host:" + CMChatConfig.ServerConfig.getIM_HOST() +
	        				",user:"+SdkUtils.getStringWithAppkey(CMChatGlobalStorage.getInstance().getLoginUserName()));

	    			// A connection that is already authenticated skips login and goes straight to
	    			// the success steps.
	    			if (!connection.isAuthenticated()) {
	    	        	connection.login(SdkUtils.getStringWithAppkey(CMChatGlobalStorage.getInstance().getLoginUserName()),
		        			CMChatGlobalStorage.getInstance().getLoginPassWord());// 登录
	    			}
	    			SdkUtils.myJid = connection.getUser();
	    			// Smack 4.0.7 learns the service name from the bound JID at login, not at connect
	    			CMChatConfig.ServerConfig.xmppServiceName = connection.getServiceName();
	    			CMChatConfig.ServerConfig.xmppConferenceServiceName = "conference."+CMChatConfig.ServerConfig.xmppServiceName;
	    			handleActionCode(LOGIN_SUCCESS, mListener);

	    			sLogger.w("XMPP connect ok---done");
	            }
	    	}
        }
        catch (SaslException e) {//登录失败
        	sLogger.e("xmpp connect failue ，SaslException, wrong username or password");
		    dealException(e, LOGIN_FAILED_INVALID_USER, mListener);
        }
        catch (IOException e) {//失败
        	sLogger.e("xmpp connect failue ，IOException");// 连接失败
        	dealException(e, LOGIN_FAILED_CONNECT_ERROR, mListener);//3
        }
        catch (XMPPException e) {//失败
        	sLogger.e("xmpp connect failue ，XMPPException,saslError not authorized");
        	dealException(e, LOGIN_FAILED_INVALID_USER, mListener);
        }
        catch (SmackException.ConnectionException e) {//失败
        	sLogger.e("xmpp connect failue ，ConnectionException");
        	//连接失败，删除port
        	dealException(e, LOGIN_FAILED_CONNECT_ERROR, mListener);//3
        	// The port is cleared only for Smack errors, not for IOException or XMPPException.
        	SDKSharedPreferences.deletePort();
		}
        catch (SmackException e) {//失败
			sLogger.e("xmpp connect failue ，SmackException");
			//连接失败，删除port
        	dealException(e, LOGIN_FAILED_CONNECT_ERROR, mListener);//3
        	SDKSharedPreferences.deletePort();
		}
	}

    /**
     * 必要时初始化连接并连接到xmpp服务器，记录服务名和会议服务名
     * @return 总是返回true
     * @throws SmackException
     * @throws IOException
     * @throws XMPPException
     */
    private synchronized boolean connectXMPPServer() throws SmackException, IOException, XMPPException {
        // Creates the connection on first use from the configured host and port, and calls
        // connect() only when it is not already connected. Failure surfaces only as an exception,
        // so the return value carries no information.
        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        
        if (connection == null) {
        	XMPPConnectionManager.getInstance().init(CMChatConfig.ServerConfig.getIM_HOST(),CMChatConfig.ServerConfig.getImPort());
        	connection = XMPPConnectionManager.getInstance().getConnection();

		}

        if (!connection.isConnected()) {
        	sLogger.w("use port:" + CMChatConfig.ServerConfig.getImPort() + ",init done and connection.connect() begin");
        	connection.connect();//connect contain handshake
        	sLogger.d("connection.connect() success");
    		sLogger.d("connectionID: "+connection.getConnectionID());
    		sLogger.d("serviceName: "+connection.getServiceName());
            
        	// Stores the service name as soon as connect() returns. The conference name is derived
        	// from it, e.g. "example.org" gives "conference.example.org".
        	CMChatConfig.ServerConfig.xmppServiceName = connection.getServiceName();
        	CMChatConfig.ServerConfig.xmppConferenceServiceName = "conference."+CMChatConfig.ServerConfig.xmppServiceName;
		}

        return true;
    }

    /**
     * Disconnects before reporting, so the listener never sees a half-open connection.
     */
    private void dealException(Exception e, int code,final CMChatListener.OnCMListener mListener) {
		if (e != null) {
			e.printStackTrace();
		}
		XMPPConnectionManager.getInstance().disconnect();
		handleActionCode(code, mListener);
	}

	/**
	 * 不同的code处理不同的逻辑
	 *
	 * @param code
	 */
	private void handleActionCode(final int code,final  CMChatListener.OnCMListener mListener) {
		// Codes 1 to 3 end in loginFailed with a message. Any exception from the listener is
		// printed rather than thrown, and codes outside 1 to 4 do nothing.
		switch (code) {
		case Login.LOGIN_FAILED_INVALID_USER:
			try {
				// The same code gets a different message depending on whether the network is up at
				// report time.
				if (NetworkUtil.isNetworkConnected(CMIMHelper.getCmAccountManager().getApplicationContext())) {
					loginFailed("用户名或密码错误，请重新填写",mListener);
				} else {
					loginFailed("连接服务器失败，请检查你的网络或稍后重试",mListener);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case Login.LOGIN_FAILED_TIMEOUT:
			try {
				loginFailed("登录超时",mListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case Login.LOGIN_FAILED_CONNECT_ERROR:// 连接失败
			try {
				loginFailed("无法连接到服务器，请检查你的网络或稍后重试",mListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case Login.LOGIN_SUCCESS://登录成功
			try {
				sLogger.d("#######loginSuccess####");
			
				// If any step below throws, the login is reported as failed (disconnected, status
				// STATE_NONE) instead.
				CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_LOGINED);// 设置状态为已登陆
				// Runs after the status is set to STATE_LOGINED and before the delivery-receipt
				// request, which needs the service name set during login.
				configurePath();
				
				MessageService.getService().enableDeliverReceiptPacket();// 打开送达回执
				
				CMIMHelper.getCmAccountManager().getCurrentAccount();

				//登录成功
				if (mListener != null) {
					mListener.onSuccess();
				}
			} catch (Exception e) {
				dealException(e, LOGIN_FAILED_CONNECT_ERROR, mListener);
			}
			break;
		default:
			break;
		}
	}



	/**
	 * 设置下载路径并创建缩略图目录
	 */
	private void configurePath() {
		// 设置图片存取路径
		CMChatGlobalStorage.MTC_DOWNLOAD_PATH = CMChatGlobalStorage.MTC_DATA_PATH + "/download/" + "personal";
		// For example, an MTC_DATA_PATH of "/sdcard/app" gives
		// "/sdcard/app/download/personal/Thumbnail_Small".
		CMChatGlobalStorage.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH = CMChatGlobalStorage.MTC_DOWNLOAD_PATH + "/Thumbnail_Small";
		CMChatGlobalStorage.MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH = CMChatGlobalStorage.MTC_DOWNLOAD_PATH + "/Thumbnail_Middle";
		
		// 创建图片目录
		File fileSmallThumbnail = new File(CMChatGlobalStorage.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH);
		if (!fileSmallThumbnail.exists()) {
			// mkdirs also creates the missing parents download and personal; its boolean result is
			// not checked.
			fileSmallThumbnail.mkdirs();
		}
		
		File fileMiddleThumbnail = new File(CMChatGlobalStorage.MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH);
		if (!fileMiddleThumbnail.exists()) {
			fileMiddleThumbnail.mkdirs();
		}
	}

	/**
	 * 登录失败
	 *
	 * @param description
	 */
	private void loginFailed(String description,CMChatListener.OnCMListener  mListener) {
		// The status is reset before the callback, so a retry from inside onFailed passes the
		// STATE_LOGINING check in doLogin.
		CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_NONE);
		if (mListener != null) mListener.onFailed(description);
	}

	/**
	 * 检查登录数据的合法性
	 * @return 合法则返回true
	 */
	private boolean checkLoginDataValidation(String userName, String passWord, StringBuffer errorDesc) {
		boolean valiable = false;
		// Checks run in order and only the first failure is recorded, e.g. an empty name with an
		// empty password gives only the user-name message.
		if (TextUtils.isEmpty(userName)) {
			errorDesc.append("用户名不能为空！");
		} else if (TextUtils.isEmpty(passWord)) {
			errorDesc.append("密码不能为空！");
		} else if (!SdkUtils.checkUserName(userName)) {
			errorDesc.append(userName + "," + "用户名不合法，请重新输入");
		} else if (!SdkUtils.checkPassWord(passWord, false)) {
			errorDesc.append("密码不合法，请重新输入");
		} else
			valiable = true;

		return valiable;
	}

	public void destory() {
		// The next getInstance call builds a new instance.
		mLogin = null;
	}
	

}

package com.selrilin.sdk.utils;

import com.selrilin.sdk.entity.EnumLoginStatus;

/**
 * @ClassName: CMChatGlobalStorage
 * @Description: 全局存储工具类
 */
public class CMChatGlobalStorage {

	//存储目录
	public static String MTC_DATA_PATH ;
	/**
	 * Paths are static, so they outlive destory, which drops only the instance.
	 */
	public static String MTC_DATA_EMAIL_PATH; 
	public static String MTC_PROFILE_PATH;
	public static String MTC_DOWNLOAD_PATH;
	public static String MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH;
	public static String MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH;
	public static String MTC_LOG_PATH;
	public static String MTC_CRASH_LOG_PATH;
	public static String MTC_DOWNLOAD_APP_UPDATE_PATH;
	private static final String TAG = "CMChatGlobalStorage";
	
	
	//单例类
	private static volatile CMChatGlobalStorage mGlobalInstance = null;
	
	//用户名
	private String mLoginUserName ;
	
	//密码
	private String mLoginPassWord;

	private String mLoginUserPhone;
	
	//私有构造器
	private CMChatGlobalStorage(){
        super();
        // Fields start as empty strings, not null, so getters return "" before login.
        mLoginUserName = "";
        mLoginPassWord = "";
        mLoginUserPhone = "";
        mLoginStatus = EnumLoginStatus.STATE_NONE;
    }
	
	/**
	 * @Title: getInstance
	 * @Description: 获取单例
	 * @return CMChatGlobalStorage 返回类型
	 */
	public static CMChatGlobalStorage getInstance()
    {
        // Lazy creation. The lock is taken only while no instance exists.
        if (null == mGlobalInstance){
			synchronized (CMChatGlobalStorage.class) {
				if(null == mGlobalInstance)
					mGlobalInstance = new CMChatGlobalStorage();
			}
		}
		return mGlobalInstance;
    }
	
	/**
	 * @Title: destory
	 * @Description: 程序退出时，进行的清理工作
	 * @return void 返回类型
	 */
	public void destory(){
	    // After this call getInstance builds a fresh object. References to the old one keep the
	    // cleared values.
	    clearUser();
	    mLoginStatus = EnumLoginStatus.STATE_NONE;
	    mGlobalInstance = null;
	}
	
	/**
	 * @Title: getLoginUserName
	 * @Description: 获取用户名
	 * @return String 返回类型
	 */
	public String getLoginUserName(){
		return mLoginUserName;
	}
	
	/**
	 * @Title: setLoginUserName
	 * @Description: 设置用户名
	 * @param username 用户名
	 * @return void 返回类型
	 */
	public void setLoginUserName(String username){
		mLoginUserName = username;
	}
	
	/**
	 * @Title: getLoginPassWord
	 * @Description: 获取密码
	 * @return String 返回类型
	 */
	public String getLoginPassWord(){
		return mLoginPassWord;
	}
	
	/**
	 * @Title: setLoginPassWord
	 * @Description: 设置密码
	 * @param passwd 设置的密码
	 * @return void 返回类型
	 */
	public void setLoginPassWord(String passwd){
		mLoginPassWord = passwd;
	}

	/**
	 * Starts as STATE_NONE in the constructor and returns to it in destory.
	 */
	private EnumLoginStatus mLoginStatus;
	public void setLoginStatus(EnumLoginStatus status) {
	    mLoginStatus = status;
	}
    
    /**
     * @Title: getLoginStatus
     * @Description: 登录状态  
     * @return EnumLoginStatus 返回类型 
     */
    public EnumLoginStatus getLoginStatus() {
        return mLoginStatus;
    }
	
	/**
	 * @Title: clearUser
	 * @Description: 清除保存的用户名和密码
	 * @return void 返回类型
	 */
	private void clearUser(){
		// The stored phone number is left as it is.
		mLoginPassWord = "";
		mLoginUserName = "";
	}
	
	
}

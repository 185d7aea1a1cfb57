/*
 * Holds every endpoint the client calls as fixed strings: a server address and port, portal links,
 * and HTTP endpoints grouped by the banner comments. Nothing here builds a URL at run time, so
 * each string is used exactly as written. Most endpoints share one host and the shlf.mobile
 * context, but that host is typed into each literal rather than taken from TCP_IP. Changing a
 * server therefore means editing every affected string, and the classes that read them must be
 * recompiled, because Java copies static final String constants into those classes.
 */
package com.mobile.liangfang.util;

/**
 * Has only static constants and no state, so every screen reads the same values and needs no setup
 * order.
 */
public class RequestUrls {
	/**
	 * Points at a static HTML page under pages, not at an action/client endpoint, so it is meant
	 * to be loaded as a page rather than called for data.
	 */
	public static final String SongLiuLiang = "http://203.0.113.16/shlf.mobile/pages/huodong/shuangchongyouli.html";

	/**
	 * No URL in this class is built from this value; the same address is repeated literally in
	 * each endpoint string.
	 */
	public static final String TCP_IP = "203.0.113.16";// 服务器地址
	/**
	 * Port 80 is the HTTP default, so URLs that write the host with :80 and URLs that omit it
	 * reach the same port.
	 */
	public static final int TCP_PORT = 80;// 服务器端口号
	/**
	 * This link and the three below use a separate portal host, not the shlf.mobile server.
	 */
	public static final String LifeUrl = "http://wap.portal.example/shbz";// 生活包装链接
	public static final String NewsUrl = "http://wap.portal.example/zxzx";// 快讯链接
	public static final String NoticeUrl = "http://wap.portal.example/gsggcc";// 公示公告链接
	public static final String EleUrl = "http://wap.portal.example/dfcj";// 地方风采链接

	/**
	 * Uses its own host, independent of both the shlf.mobile server and the portal links.
	 */
	public static final String MobileUrl = "http://203.0.113.34/cmcc/home/index.jsp";// 手机地址

	/**************************************************************************************************
	 * 飞鸽传输功能接口
	 *************************************************************************************************/
	// 设置头像图片
	public static final String setImageUrl = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/editPic";
	// 获取头像图片路径
	public static final String getImageUrl = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/getPic";
	// 获取好友头像图片路径
	public static final String getFriendsImageUrl = "http://203.0.113.16:80/shlf.mobile/action/client/mobileUser/getPicFriends";
	// 设置个性签名
	public static final String setSignature = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/editMemo";
	// 获取个性签名
	public static final String getSignature = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/getMemo";
	// 根据手机号码查询群组
	public static final String get_qunzu = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/findByPhoneNo";
	// 根据群组id查群成员
	public static final String get_qunzu_num = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/findByGroupId";
	// 发送信息
	public static final String sendMsgUrl = "http://203.0.113.16/shlf.mobile/action/client/chatRecordMulti/add";
	// 判断是否是第一次进入某群组
	public static final String firstLoginIdUrl = "http://203.0.113.16/shlf.mobile/action/client/chatRecord/returnId";
	// 下载信息至本地
	public static final String getMsgUrl_Data = "http://203.0.113.16/shlf.mobile/action/client/chatRecordMulti/queryByIdNextAndGroupId";
	// 获取网络消息(重新登陆)
	public static final String getMsgUrl_GroupId = "http://203.0.113.16/shlf.mobile/action/client/chatRecordMulti/queryByGroupId";
	// 获取网络消息(最新消息)
	public static final String getMsgUrl_Id = "http://203.0.113.16/shlf.mobile/action/client/chatRecordMulti/queryById";

	/**************************************************************************************************
	 * 惠农功能接口
	 *************************************************************************************************/
	// 注册
	public static final String RegisterUrl = "http://203.0.113.16:80/shlf.mobile/action/client/mobileUser/add";
	// 发送验证码
	public static final String VerifyCode_url = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/sendVerifyCode";
	// 检查更新
	public static final String checkRegUrl = "http://203.0.113.16:80/shlf.mobile/update/update.xml";
	// 登录
	public static final String login_url = "http://203.0.113.16:80/shlf.mobile/action/client/mobileUser/login";
	/**
	 * Differs from login_url only in its final path segment, on the same host and port.
	 */
	public static final String LoginAuto = "http://203.0.113.16:80/shlf.mobile/action/client/mobileUser/loginAuto";
	// 二级菜单
	public static final String Zj_Grid = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getAnswersTypeList";
	// 专家寻专家列表
	public static final String Zj_QueLei = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getAnswersList";
	// 推荐信息
	public static final String RECOMMEND_URL = "http://203.0.113.16/shlf.mobile/action/client/recommendInfo/add";
	// 询种子询肥料询农机
	public static final String Zj_YuAllLei = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getAreaListAndSonListAndOneTypeIdList";
	/**
	 * This and the next two names each appear inside the path of Zj_YuAllLei, which requests those
	 * lists in one call.
	 */
	public static final String Zj_XianList = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getSonList";
	public static final String Zj_QuYu = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getAreaList";
	public static final String Zj_LeiB = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getOneTypeId";
	// 商联加盟数据接口
	public static final String FenLeiSer = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getBusinessServiceList";
	/**
	 * Shares the interfaces path prefix with FenLeiSer above.
	 */
	public static final String FenLeiDo = "http://203.0.113.16/shlf.mobile/action/client/interfaces/businessServiceOpenCancel";
	
	// 专家库数据接口
	public static final String Zjk_Data = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getExportLibraryList";
	/**
	 * The name is used as spelled; callers must reference Zjk_Firt exactly.
	 */
	public static final String Zjk_Firt = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getFirstLevel";
	
	/**
	 * This and JG_Detail differ only in their last path segment.
	 */
	public static final String JG_Data = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getPriceQuotesType";
	public static final String JG_Detail = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getPriceQuotesList";
	
	/**
	 * Another endpoint under the same interfaces prefix on the shared host.
	 */
	public static final String SoilList_Data = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getSoilTestingList";
	
	public static final String GetCity_Weather= "http://203.0.113.16/shlf.mobile/action/client/interfaces/weather";
	/**
	 * Unlike GetCity_Weather, this goes to a separate host on port 16002 and has no shlf.mobile
	 * context in its path.
	 */
	public static final String Get_Weather = "http://203.0.113.37:16002/AppInterface_new";
	
	
	// 校验会员
	public static final String shengcan_6995="http://203.0.113.38:8082/mutual_cms/external/checkMember.html";
	// 登入
	public static final String login_sc_6995="http://203.0.113.38:8082/mutual_cms/external/login.html?queryParams=";
	// 测试校验会员
	public static final String ceshi_6995="http://203.0.113.209:7778/mutual_cms/external/checkMember.html";
	// 测试登入
	public static final String login_cs_6995="http://203.0.113.209:7778/mutual_cms/external/login.html?queryParams=";

}

/*
 * Queries a history server over HTTP for one-to-one or group chat history and for read receipts,
 * and hands results to caller callbacks. Public methods check their arguments, build a JSON body
 * holding the current user, target and paging fields, then run an HttpPostTask subclass. Each
 * subclass's onPostExecute checks the HTTP status, parses the JSON array of message XML, and calls
 * Success, RequestedAll or Error on the callback it was built with. One lazily created instance is
 * shared through getInstance.
 */
package com.selrilin.sdk.manager;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.MessageHistory;
import com.selrilin.sdk.extentions.ExtentionProviders;
import com.selrilin.sdk.utils.CMChatConstant.ErrorCode;
import com.selrilin.sdk.utils.HttpPostTask;
import com.selrilin.sdk.utils.MessageParserUtils;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import com.selrilin.sdk.extentions.DeliveryReceipt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HistoryMessageManager {
	static {
		// Runs once when the class loads, so it happens before any response in this class is
		// parsed.
		ExtentionProviders.register();
	}
	
	/**
	 * Volatile, so the double-checked locking in getInstance never publishes a half-built instance
	 * to another thread.
	 */
	private static volatile HistoryMessageManager hisMsgManger;
	/**
	 * Ack queries pass this as the error code, with the HTTP status as the second callback
	 * argument.
	 */
	public static int ERROR_RESPONSE = 0;//服务器返回响应码错误，回调参数2位该错误码
	/**
	 * Sent with -1 as the response code when a response body cannot be parsed.
	 */
	public static int ERROR_DATA_RESOLVE = 1;//服务器返回数据解析错误
	private final static int DEFAULTNUMBERS = 100;
	/**
	 * Example: count 5 gives a threshold of min(5, 10) = 5, so 3 results mean the end; count 100
	 * gives a threshold of 10, so 8 results mean the end.
	 */
	private final static int MAXNUMBERS = 10;//返回条数少于该值（或更少的请求条数）时视为已全部获取
	private MyLogger logger = MyLogger.getLogger("HistoryMessageManager");
	
	
	/**
	 * 构造函数
	 */
	private HistoryMessageManager(){
	}
	

	/**
	 * 获取HistoryMessageManager单例
	 * @return
	 */
	protected static HistoryMessageManager getInstance(){
		if(hisMsgManger == null){
			synchronized (HistoryMessageManager.class) {
				// The second null check under the lock stops two threads that both passed the
				// first check from each creating an instance.
				if(hisMsgManger == null){
					hisMsgManger = new HistoryMessageManager();
				}
			}
		}
		return hisMsgManger;
	}
	
	/**
	 * 按参数查询单聊历史消息
	 * @param msgHistory 历史消息查询参数实体
	 * @param historyCallback 回调接口实例
	 */
	public void getChatMessages(final MessageHistory msgHistory, final HistoryMessageCallback historyCallback){
		// A null argument throws synchronously; no callback runs.
		if(msgHistory == null || msgHistory.getTargetUserName() == null || historyCallback == null){
			throw new NullPointerException();
		}else if(!SdkUtils.checkUserName(msgHistory.getTargetUserName())){
			throw new IllegalArgumentException("targetUserName illegal");
		}else{
			// Type 0 selects the single-chat server address and the "to" field.
			getHistoryMessage(0,msgHistory, historyCallback);
		}
	}	
	
	/**
	 * 按参数查询群聊历史消息
	 * @param msgHistory 历史消息查询参数实体
	 * @param historyCallback 回调接口实例
	 */
	public void getGroupChatMessages(final MessageHistory msgHistory, final HistoryMessageCallback historyCallback){
		if(msgHistory == null || msgHistory.getTargetUserName() == null || historyCallback == null){
			throw new NullPointerException();
		}else if(TextUtils.isEmpty(msgHistory.getTargetUserName().trim())){
			throw new IllegalArgumentException("targetUserName illegal");
		}else{
			getHistoryMessage(1, msgHistory, historyCallback);
		}
	}
	
	/**
	 * 按参数查询历史消息
	 * @param historyType 历史消息查询类型
	 */
	private void getHistoryMessage(int historyType, final MessageHistory msgHistory, final HistoryMessageCallback historyCallback){
		//发送信息
		String to = SdkUtils.getStringWithAppkey(msgHistory.getTargetUserName());
		// A zero or negative count reports error 3000 with -1 and sends no request.
		if(msgHistory.getCount() <= 0){
			historyCallback.Error(ErrorCode.ERROR_MSG_HISTORY_COUNT_ILLEGAL, -1);
		}else{
			// Strips the "@service" suffix from the current JID; with a JID of "alice@chat" and
			// service "chat", this gives "alice".
			String from = SdkUtils.myJid.split("@"+CMChatConfig.ServerConfig.xmppServiceName)[0];
			RequestHistoryMsg requestHistoryMsg = new RequestHistoryMsg(historyCallback, msgHistory.getCount());
			String url = CMChatConfig.ServerConfig.getHistoryServerAddress(historyType);
			JSONObject jsonObject = new JSONObject();
			try {	
			    if(historyType == 0){
			    	jsonObject.put("to", to);
			    }else if(historyType == 1){
			    	jsonObject.put("group", to);
			    }
				jsonObject.put("from", from);
				// begin and end are sent only when positive, so 0 leaves that bound open.
				if(msgHistory.getBeginGuid() > 0){
					jsonObject.put("begin", msgHistory.getBeginGuid());	
				}
				if(msgHistory.getEndGuid() > 0){
					jsonObject.put("end", msgHistory.getEndGuid());
				}
				jsonObject.put("limit", msgHistory.getCount());
				// Inverse queries send "1", other queries send "0".
				jsonObject.put("direction", msgHistory.isInverse() ? "1" : "0");
				if(msgHistory.isInclude()){
					jsonObject.put("includebegin", "1");
				}	
				requestHistoryMsg.addJsonEntity(jsonObject.toString());	
				requestHistoryMsg.addHeadValuePair("Content-Type", "application/json");
				logger.i("url:"+url+","+jsonObject.toString());
				// An empty server address skips the request, and the callback is never called.
				if(!TextUtils.isEmpty(url))
					requestHistoryMsg.execute(url);
			} catch (JSONException e) {
				// A JSON build failure is only logged, and the caller gets no callback.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 历史消息返回信息类
	 */
	private class RequestHistoryMsg extends HttpPostTask{

		private HistoryMessageCallback callback;
		/**
		 * The requested limit, kept to decide whether a short page means all history has been
		 * fetched.
		 */
		private int count;
		
		public RequestHistoryMsg(HistoryMessageCallback historyCallback, int count) {
			callback = historyCallback;
			this.count = count;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result); 
			logger.i("getResponseCode():"+getResponseCode()+",返回结果："+result);
			// Any non-200 status reports 3001 along with that status.
			if(getResponseCode() != 200){
				callback.Error(ErrorCode.ERROR_MSG_HISTORY_RESPONSECODE_NOT_OK, getResponseCode());
			}else if(getResponseCode() == 200 && result.equals("[]")){
				callback.RequestedAll();
			}else{
				List<CMMessage> msgList = new ArrayList<CMMessage>();
				try {	
					JSONArray json = new JSONArray(result);
					// A page shorter than the threshold calls RequestedAll first, and any parsed
					// messages are still passed to Success afterwards.
					if(json.length()<Math.min(count, MAXNUMBERS)){
						callback.RequestedAll();	
					}
					for(int i=0;i<json.length();i++){
						// Each array element is message XML; elements that parse to null are
						// dropped.
						CMMessage tem = MessageParserUtils.resovleMessageXML(json.get(i).toString());
						if(tem != null){
							msgList.add(tem);
						}						
					}
					if(callback != null){
						if(msgList.size() > 0){
							callback.Success(msgList);	
						}else{
							// If every element was dropped, the caller is told paging is finished
							// and gets no empty list.
							callback.RequestedAll();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();			
					// Any failure in parsing reports ERROR_DATA_RESOLVE with -1, and no partial
					// list is delivered.
					callback.Error(ERROR_DATA_RESOLVE ,-1);
				}
			}
		}
	}
	
	/**
	 * 按参数查询单聊对方消息已读回执信息
	 * @param targetUserName 查询的好友用户名，为null时查询全部
	 * @param mCallback 回调接口实例
	 */
	public void getAckMessages(String targetUserName, final AckMessageCallback mCallback){
		if(mCallback == null){
			throw new NullPointerException();
		}else{			
			String from = SdkUtils.myJid.split("@"+CMChatConfig.ServerConfig.xmppServiceName)[0];
			// Address key -1 selects the read-receipt endpoint.
			String url = CMChatConfig.ServerConfig.getHistoryServerAddress(-1);
			RequestAckMessage requestAckMessage = new RequestAckMessage(mCallback);
			JSONObject jsonObject = new JSONObject();
			try {	
			    	jsonObject.put("from", from);
			    	// A null target leaves out "to", which queries receipts from all contacts.
			    	if(targetUserName != null){
			    		if(!SdkUtils.checkUserName(targetUserName)){
			    			// This exception is not a JSONException, so it reaches the caller
			    			// synchronously before any request is sent.
			    			throw new IllegalArgumentException(targetUserName+"，输入用户名不合法");
			    		}
			    		jsonObject.put("to", SdkUtils.getStringWithAppkey(targetUserName));
			    	}
			    	requestAckMessage.addJsonEntity(jsonObject.toString());	
			    	requestAckMessage.addHeadValuePair("Content-Type", "application/json");
			    	logger.i("url:"+url+","+jsonObject.toString());
				if(!TextUtils.isEmpty(url))
					requestAckMessage.execute(url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	
	/**
	 * 已读回执消息返回信息类
	 */
	class RequestAckMessage extends HttpPostTask{
		private AckMessageCallback callback;
		
		public RequestAckMessage(AckMessageCallback mCallback) {
			callback = mCallback;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result); 
			//解析数据
			logger.i("返回结果："+result+",响应码："+getResponseCode());
			if(getResponseCode() != 200){
				callback.Error(ERROR_RESPONSE ,getResponseCode());
			}else{
				// LinkedHashMap keeps senders in the order they first appear in the response.
				HashMap<String, Long> guids = new LinkedHashMap<String, Long>();
				try {
					JSONArray jsonArray = new JSONArray(result);			
					// An empty array succeeds with an empty map.
					if(jsonArray.length()<=0){
						callback.Success(guids);	
					}else{
						try {
							for(int i=0;i<jsonArray.length();i++){
							    XmlPullParserFactory pullParserFactory;
							    pullParserFactory = XmlPullParserFactory.newInstance();
							    XmlPullParser parser = pullParserFactory.newPullParser();
							    // Namespace processing lets the receipt extension be found by its
							    // "urn:xmpp:receipts" namespace.
							    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true); 
							    parser.setInput(new StringReader(jsonArray.get(i).toString()));
							    int eventType = parser.getEventType();
								while(eventType != XmlPullParser.END_DOCUMENT){
									switch (eventType) {
									case XmlPullParser.START_TAG:
										// Only "message" start tags are parsed; parseMessage
										// consumes the whole stanza.
										if(parser.getName().equals("message")){
											    Message message = PacketParserUtils.parseMessage(parser);
											    String from = SdkUtils.getAddressFromString(message.getFrom(),false);
							                    DeliveryReceipt dr = (DeliveryReceipt) message.getExtension("received", "urn:xmpp:receipts");		          
							                    //每个发送方只保留最大的已读回执guid
							                    if(dr.getReceiptType().equals("readed")){	
								        			// Only the largest guid per sender is kept; guids 5,
								        			// 9, then 7 from one sender leave 9.
								        			if(guids.get(from) == null ||guids.get(from) < new Long(dr.getGuid())){
											    		guids.put(from,new Long(dr.getGuid()));
								        			}
							        		}
										}
								    	break;
									default:
										break;
									}
									eventType = parser.next();
								}
							}
							// Success runs once, after every element has been parsed.
							callback.Success(guids);
						} catch (Exception e) {
							e.printStackTrace();
							// A failure on any element discards the whole map and reports
							// ERROR_DATA_RESOLVE with -1.
							callback.Error(ERROR_DATA_RESOLVE, -1);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();		
					callback.Error(ERROR_DATA_RESOLVE , -1);
				}
			}
		}
	}
	
	/**
	 * 历史消息查询回调接口
	 */
	public interface HistoryMessageCallback {
		
		/**
		 * 查询历史消息完成，将返回消息类
		 */
		void Success(List<CMMessage> ChatMessages);
		
		/**
		 * 查询已完成
		 */
		void RequestedAll();
		
		/**
		 * 查询发生异常，返回参数1位错误码，参数2为服务器响应码
		 */
		void Error(int errorCode,int ResponseCode);
	}
	

	/**
	 * 已读回执消息查询回调接口
	 */
	public interface AckMessageCallback{
		
		/**
		 * 接收已读回执消息查询已完成，返回查询结果
		 */
		void Success(HashMap<String, Long> ackMessages);
		
		/**
		 * 查询发生异常，返回参数1位错误码，参数2为服务器响应码
		 */
		void Error(int errorCode,int ResponseCode);
	}

}

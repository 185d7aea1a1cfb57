/*
 * Singleton that sends and receives chat messages over the XMPP connection held by
 * XMPPConnectionManager, for one-to-one, group room and multi-recipient conversations. Each send
 * is first checked for conversation type and content. Text-like bodies then go straight to a
 * background send. Media bodies are first uploaded over HTTP by FileUploadAsyncTask, whose JSON
 * reply becomes a FileMessageExtention stored on the message before the same background send runs.
 * Background sends and all uploads except location ones share one fixed pool of five threads, and
 * each retries up to fifteen times with twenty-second pauses until a reply arrives or the done
 * flag set by stopResendMessage ends it; release() clears the cached Chat and MultiUserChat
 * objects, stops resending, shuts the pool and drops the singleton.
 */
package com.selrilin.sdk.manager;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.ProgressListener;
import com.selrilin.sdk.entity.ProgressOutHttpEntity;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.SMSMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.entity.messagebody.VoiceMailMessageBody;
import com.selrilin.sdk.extentions.AtMessageExtention;
import com.selrilin.sdk.extentions.DeliveryReceiptRequestAndType;
import com.selrilin.sdk.extentions.FileMessageExtention;
import com.selrilin.sdk.extentions.MessageBizExtention;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import com.selrilin.sdk.extentions.DeliveryReceiptFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.address.packet.MultipleAddresses;
import org.jivesoftware.smackx.muc.MultiUserChat;
import com.selrilin.sdk.extentions.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONException;
import org.json.JSONObject;

public class CMMessageManager {

    /**
     * Attribute key under which a FileMessageExtention is stored on a CMMessage. It is written by
     * forwardMessage and by FileUploadAsyncTask.onPostExecute, and read when the outgoing packet
     * is composed, so it must be set before the message is submitted.
     */
    private static final String EXTENTION_FILEMESSAGE = "fileMessageExtention";
    /**
     * Each background send holds one pool thread for its whole retry loop, sleeps included, so at
     * most five sends or uploads on the pool run at once and the rest wait in the queue.
     */
    private static final int THREAD_NUMBER_IN_POOLS = 5;
    private static final MyLogger logger = MyLogger.getLogger("CMMessageManager");
    private static volatile CMMessageManager mInstance = null;
    /**
     * Attempts per send or upload. The counter is decremented after each failed attempt, so 15
     * attempts are made with 14 pauses between them before the final error callback.
     */
    private static final int CUSTOM_DEFAULT_TRY_TIMES = 15;//默认重试次数
    /**
     * Milliseconds slept between attempts. With 14 pauses, a send that never succeeds spends 14 ×
     * 20 s = 280 s sleeping, plus the reply wait of each attempt, before it reports failure.
     */
    private static final int CUSTOM_DEFAULT_TRY_TIME_SPAN = 1000*20;//默认重试的时间
    /**
     * Passed to nextResultOrThrow in milliseconds; an attempt that gets no matching reply within
     * 10 s throws and is treated as a failed attempt.
     */
    private static final int CUSTOMDEFAULTPACKETREPLYTIMEOUT = 10000;//默认收到回复超时时间
    /**
     * Chat objects keyed by the address returned by SdkUtils.getAddressFromString(to, false); an
     * entry is created on first send to a recipient and reused afterwards.
     */
    private Map<String, Chat> chats = new ConcurrentHashMap<String, Chat>();
    private Map<String, MultiUserChat> mucs = new ConcurrentHashMap<String, MultiUserChat>();
    private ExecutorService executorService = null;
    /**
     * The single listener currently registered on the connection, kept so that it can be removed
     * before a replacement is added and on release.
     */
    private CMPacketListener cmPacketListener;
    /**
     * Once true, no retry loop or upload on this instance starts another attempt. It is read and
     * written only through the two synchronized methods and is never set back to false on the same
     * instance.
     */
    private boolean done = false;

    /**
     * The pool is created once per instance; after release shuts it down, the next getInstance
     * call builds a new instance with its own pool.
     */
    private CMMessageManager() {
        executorService = Executors.newFixedThreadPool(THREAD_NUMBER_IN_POOLS);
    }

    /**
     * Double-checked locking: the unlocked check avoids taking the lock on every call, and the
     * volatile field makes a fully built instance visible to other threads.
     */
    protected static CMMessageManager getInstance() {
        if (mInstance == null) {
            synchronized (CMMessageManager.class) {
                if (mInstance == null) {
                    mInstance = new CMMessageManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Order matters: caches are cleared, then the done flag makes running loops quit at their next
     * check, then the pool stops taking new tasks while already queued ones still run. A task
     * submitted to this instance afterwards is rejected by the pool.
     */
    public void release() {
        if (chats != null) {
            chats.clear();
        }
        if (mucs != null) {
            mucs.clear();
        }
        // Send loops and uploads check the flag before each attempt, so one that is sleeping ends
        // with "not connected" or an upload failure after its current pause.
        stopResendMessage();
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        // The listener is removed from whichever connection the connection manager holds now; if
        // that is null, nothing is removed.
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        if (conn != null && cmPacketListener != null) {
            conn.removePacketListener(cmPacketListener);
        }
        // The next getInstance call creates a fresh manager, whose done flag starts false, so
        // resending works again on the new instance.
        mInstance = null;
    }

    /**
     * Listens for groupchat, chat and normal messages. If there is no connection, nothing is
     * registered and no error is raised. A later call replaces the listener set before, and
     * release() removes it.
     */
    public void addMessageListener(final CMChatListener.CMMessageReceivedCallBack messageCallBack) {
        if (messageCallBack == null) {
            throw new NullPointerException();
        }
        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        if (connection != null) {
            // Only groupchat, chat and normal message stanzas pass this filter; error and headline
            // messages never reach the callback.
            PacketFilter filter = new OrFilter(new MessageTypeFilter(Message.Type.groupchat),
                    new MessageTypeFilter(Message.Type.chat), new MessageTypeFilter(Message.Type.normal));
            // Removing the old listener first keeps a single listener on the connection; without
            // it each call would add another and every incoming message would be delivered once
            // per call.
            if (cmPacketListener != null) {
                connection.removePacketListener(cmPacketListener);
            }
            cmPacketListener = new CMPacketListener(messageCallBack);
            logger.e("addPacketListener 加入监听");
            connection.addPacketListener(cmPacketListener, filter);
        }
    }

    /**
     * Returns false after reporting through callback.onError, so callers only need to stop. Single
     * chats need a valid user name, groups a non-empty id, and multi chats a space-separated list
     * whose every entry is valid. For example, "u1 u2" checks "u1" and then "u2", and the first
     * invalid one is reported. Any other chat type is rejected.
     */
    private boolean checkChatType(CMMessage message,
                                  final CMChatListener.CallBack callback) {

        switch (message.getChatType()) {

            case MessageConstants.Conversation.TYPE_SINGLE:
                if (!SdkUtils.checkUserName(message.getTo())) {
                    callback.onError(message, message.getTo() + "," + "用户名不合法，请重新输入");
                    return false;
                }
                break;
            case MessageConstants.Conversation.TYPE_GROUP:
                if (TextUtils.isEmpty(message.getTo())) {
                    callback.onError(message, "群ID不能为空");
                    return false;
                }
                break;
            case MessageConstants.Conversation.TYPE_MULTI:
                String to = message.getTo();
                String tos[] = to.split(" ");
                for (String toT : tos) {
                    if (!SdkUtils.checkUserName(toT)) {
                        callback.onError(message, toT + "," + "存在"+"用户名不合法，请重新输入");
                        return false;
                    }
                }
                break;
            default:
                callback
                        .onError(message,
                                "传入会话类型参数错误，共有单聊、群聊两种");
                return false;
        }
        return true;
    }

    /**
     * Routes by content type once the chat type is valid. Text, emotion and notify share the
     * direct path, while picture and GIF both go through sendMessagePic. A content type not listed
     * here matches no case, so no callback is made.
     */
    private void doSendMessage(CMMessage message,
                               final CMChatListener.CallBack callback) {
        if (!checkChatType(message, callback)) {
            return;
        }
        logger.w("doSendMessage");
        switch (message.getContentType()) {
            case MessageConstants.Message.TYPE_TEXT:
            case MessageConstants.Message.TYPE_EMOTION:
            case MessageConstants.Message.TYPE_NOTIFY:
                sendMessageText(message, callback);
                break;
            case MessageConstants.Message.TYPE_PIC:
                sendMessagePic(message, callback);
                break;
            case MessageConstants.Message.TYPE_AUDIO:
                sendMessageAudio(message, callback);
                break;
            case MessageConstants.Message.TYPE_VIDEO:
                sendMessageVideo(message, callback);
                break;
            case MessageConstants.Message.TYPE_FILE:
                sendMessageFile(message, callback);
                break;
            case MessageConstants.Message.TYPE_SMS:
                sendMessageSMS(message, callback);
                break;
            case MessageConstants.Message.TYPE_VOICE_MAIL:
                sendMessageVoiceMail(message, callback);
                break;
            case MessageConstants.Message.TYPE_LOCATION:
                sendMessageLocation(message, callback);
                break;
            case MessageConstants.Message.TYPE_GIF:
                sendMessagePic(message, callback);
                break;
            case MessageConstants.Message.TYPE_AT_TEXT:
                sendMessageATText(message, callback);
                break;
            case MessageConstants.Message.TYPE_RICH_TEXT:
                sendMessageRichText(message, callback);
                break;
        }
    }

    /**
     * Builds the file extension from links already present on the body, with no upload; used when
     * forwarding. The subclass checks come before the FileMessageBody branch because every listed
     * body type is a FileMessageBody, and the last branch would otherwise catch them all.
     */
    private FileMessageExtention buildForwardFileMessageExtention(int messageType, FileMessageBody content) {
        FileMessageExtention packetExtension = new FileMessageExtention(content.getFileName(), messageType);
        if (content instanceof AudioMessageBody) {
            packetExtension.setDuration(((AudioMessageBody) content).getDuration());
            packetExtension.setFileLength(content.getFileLength());
            packetExtension.setOriginal_link(content.getOriginalUri());
        } else if (content instanceof ImageMessageBody) {
            packetExtension.setOriginal_link(content.getOriginalUri());
            packetExtension.setMiddle_link(((ImageMessageBody) content).getMiddleUri());
            packetExtension.setSmall_link(((ImageMessageBody) content).getSmallUri());
            packetExtension.setWidth(((ImageMessageBody) content).getWidth());
            packetExtension.setHeight(((ImageMessageBody) content).getHeight());
            packetExtension.setFileLength(content.getFileLength());
        } else if (content instanceof VideoMessageBody) {
            packetExtension.setOriginal_link(content.getOriginalUri());
            // For video, the thumbnail URL travels in the middle-link slot of the extension.
            packetExtension.setMiddle_link(((VideoMessageBody) content).getThumbnailUrl());
            packetExtension.setDuration(((VideoMessageBody) content).getDuration());
            packetExtension.setFileLength(content.getFileLength());
        } else if (content instanceof VoiceMailMessageBody) {
            packetExtension.setDuration(((VoiceMailMessageBody) content).getDuration());
            packetExtension.setFileLength(content.getFileLength());
            packetExtension.setOriginal_link(content.getOriginalUri());
            packetExtension.setOriginal_link(content.getOriginalUri());
        } else if (content instanceof LocationMessageBody) {
            // Location extensions carry the coordinates and address together with the size, length
            // and link of the map image.
            packetExtension.setLatitude(((LocationMessageBody) content).getLatitude());
            packetExtension.setLongitude(((LocationMessageBody) content).getLongitude());
            packetExtension.setLocationDesc(((LocationMessageBody) content).getAddress());
            packetExtension.setWidth(((LocationMessageBody) content).getWidth());
            packetExtension.setHeight(((LocationMessageBody) content).getHeight());
            packetExtension.setFileLength(content.getFileLength());
            packetExtension.setOriginal_link(content.getOriginalUri());
        } else if (content instanceof FileMessageBody) {
            packetExtension.setOriginal_link(content.getOriginalUri());
            packetExtension.setFileLength(content.getFileLength());
        }
        return packetExtension;
    }

    /**
     * Forwards a body that already has server links: it checks the chat type through the callback,
     * throws NullPointerException when a required link or name is missing, attaches an extension
     * built from the existing links and sends without uploading anything.
     */
    public void forwardMessage(int chatType, String to, MessageBody content, final CMChatListener.CMCallBack callback) {
        if (to == null || content == null || callback == null) {
            throw new NullPointerException();
        }
        CMMessage message = new CMMessage(chatType, to, content);
        // An invalid chat type is reported through callback.onError rather than thrown, so nothing
        // is sent.
        if (!checkChatType(message, callback)) {
            return;
        }
        switch (message.getContentType()) {
            case MessageConstants.Message.TYPE_PIC:
                ImageMessageBody imageMessageBody = (ImageMessageBody) content;
                if (imageMessageBody.getOriginalUri() == null ||
                        imageMessageBody.getMiddleUri() == null ||
                        imageMessageBody.getSmallUri() == null) {
                    throw new NullPointerException();
                }
                if (imageMessageBody.getOriginalUri().toLowerCase().endsWith(".gif")) {
                    message.setContentType(MessageConstants.Message.TYPE_GIF);
                }
                break;
            case MessageConstants.Message.TYPE_AUDIO:
                AudioMessageBody audioMessageBody = (AudioMessageBody) content;
                if (audioMessageBody.getOriginalUri() == null) {
                    throw new NullPointerException();
                }
                break;
            case MessageConstants.Message.TYPE_VIDEO:
                VideoMessageBody videoMessageBody = (VideoMessageBody) content;
                if (videoMessageBody.getFileName() == null ||
                        videoMessageBody.getOriginalUri() == null ||
                        videoMessageBody.getThumbnailUrl() == null) {
                    throw new NullPointerException();
                }
                break;
            case MessageConstants.Message.TYPE_FILE:
                FileMessageBody fileMessageBody = (FileMessageBody) content;
                if (fileMessageBody.getOriginalUri() == null) {
                    throw new NullPointerException();
                }
                if (fileMessageBody.getFileName() == null) {
                    throw new NullPointerException();
                }
                break;
            case MessageConstants.Message.TYPE_LOCATION:
                LocationMessageBody locationMessageBody = (LocationMessageBody) content;
                if (locationMessageBody.getOriginalUri() == null ||
                        locationMessageBody.getAddress() == null) {
                    throw new NullPointerException();
                }
                break;
            case MessageConstants.Message.TYPE_AT_TEXT:
                // At-text messages cannot be forwarded and always throw here.
                throw new UnsupportedOperationException();
            case MessageConstants.Message.TYPE_RICH_TEXT:
                RichTextMessageBody richTextMessageBody = (RichTextMessageBody) content;
                if (richTextMessageBody.getTitle() == null ||
                        richTextMessageBody.getWebSite() == null) {
                    throw new NullPointerException();
                }
                break;
        }
        // Only file-based bodies get the extension. It must be stored before submitting, because
        // composing the packet reads it back from the message attribute.
        if (content instanceof FileMessageBody) {
            FileMessageExtention packetExtention = buildForwardFileMessageExtention(message.getContentType(), (FileMessageBody) content);
            message.setAttribute(EXTENTION_FILEMESSAGE, packetExtention);
        }
        doSubmitMessageToExecutor(message, callback);
    }

    public void sendMessage(CMMessage message,
                            final CMChatListener.CMCallBack callback) {
        String to = message.getTo();
        // These checks throw synchronously on the caller's thread before anything is queued; every
        // later validation problem is reported through the callback instead.
        if (callback == null || to == null || message.getMessageBody().getContent() == null) {
            throw new NullPointerException();
        }
        doSendMessage(message, callback);
    }

    /**
     * Sends a read acknowledgement for a received message. The callback is optional, and an
     * invalid recipient is reported through it rather than thrown.
     */
    public void sendMessage(AckMessage ackMessage, final CMChatListener.OnCMListener callback) {
        if (ackMessage == null) {
            throw new NullPointerException();
        }
        if (!SdkUtils.checkUserName(ackMessage.getTo())) {
            if (callback != null) {
                callback.onFailed(ackMessage.getTo() + "," + "用户名不合法，请重新输入");
            }
            return;
        }

        final Message msg = new Message(SdkUtils.getJidWithServiceName(ackMessage.getTo(), false), Message.Type.chat);
        // The receipt is marked "readed" and carries the guid of the message being acknowledged,
        // so the peer can match it.
        DeliveryReceipt deliveryReceipt = new DeliveryReceipt("readed", ackMessage.getGuid(), null);
        msg.addExtension(deliveryReceipt);

        // Runs once on the pool with no retry and no wait for a reply; success means only that the
        // packet was handed to the connection.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
                if (conn == null || !conn.isConnected()) {
                    if (callback != null) {
                        callback.onFailed("消息报文发送失败");
                    }
                } else {
                    try {
                        conn.sendPacket(msg);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailed("消息报文发送失败");
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }
        });

    }

    /**
     * At-text messages are accepted only for group conversations; any other chat type reports an
     * error without sending.
     */
    private void sendMessageATText(final CMMessage message,
                                   final CMChatListener.CallBack callback) {
        if (message.getChatType() == MessageConstants.Conversation.TYPE_GROUP) {
            callback.onProgress(message, -1);
            sendGroupChatMessage(message, callback);
        } else {
            callback
                    .onError(message,
                            "传入会话类型参数错误，仅能为群聊");
        }
    }

    /**
     * Plain text needs no upload, so it goes straight to the chat-type dispatch.
     */
    private void sendMessageText(final CMMessage message,
                                 final CMChatListener.CallBack callback) {
        doSubmitMessageToExecutor(message, callback);
    }

    /**
     * The title and web site are required and checked here by throwing, while the summary and icon
     * URL may be null when the extension is built.
     */
    private void sendMessageRichText(final CMMessage message,
                                     final CMChatListener.CallBack callback) {
        RichTextMessageBody richTextMessageBody = (RichTextMessageBody) message.getMessageBody();
        if (richTextMessageBody.getTitle() == null || richTextMessageBody.getWebSite() == null) {
            throw new NullPointerException();
        }
        doSubmitMessageToExecutor(message, callback);
    }

    private void sendMessageSMS(final CMMessage message,
                                final CMChatListener.CallBack callback) {
        String content = message.getMessageBody().getContent();
        // The limit counts Java chars: a 1000-char text is sent, and a 1001-char text throws on
        // the caller's thread.
        if (content.length() > 1000) {
            throw new IllegalArgumentException("发送短信文本字数太长，最多1000字");
        }
        // SMS is allowed for single and multi-recipient chats only; a group chat type gets the
        // error callback.
        if (message.getChatType() == MessageConstants.Conversation.TYPE_SINGLE) {
            callback.onProgress(message, -1);
            sendChatMessage(message, callback);
        } else if (message.getChatType() == MessageConstants.Conversation.TYPE_MULTI) {
            callback.onProgress(message, -1);
            sendMutilChatMessage(message, callback);
        } else {
            callback.onError(message, "传入会话类型参数错误，仅能传入单聊");
        }
    }

    /**
     * One multi-recipient send with retries, run on a pool thread. It returns after exactly one
     * callback: success, "recipient-unavailable", "not connected" or the final failure.
     */
    private void sendMutilChatMessageInBackGround(
            final CMMessage message, final CMChatListener.CallBack callback) {

        // The packet is composed once, outside the loop, so every retry sends the same packet id
        // that the receipt filter below is built from.
        Message msg = composeMutilOrChatMessage(message);

        int tryTims = CUSTOM_DEFAULT_TRY_TIMES;
        while (true) {
            if (!isResendMessageAllowed()) {
                callback.onError(message, "not connected");
                return;
            }
            //检查连接是否可用
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            // A missing connection ends the send at once instead of using up retries.
            if (connection == null) {
                callback.onError(message, "not connected");
                return;
            }
            logger.w("sendMutilChatMessageInBackGround");
            // When the connection is up but not authenticated, or down, no packet is sent, yet the
            // attempt still counts against the retry budget and is followed by a pause.
            if (connection.isConnected() && connection.isAuthenticated()) {
                try {
                    //监听返回结果
                    PacketFilter responseFilter = new AndFilter(
                            new DeliveryReceiptFilter("received", "urn:xmpp:receipts", message.getPacketId()),
                            new PacketTypeFilter(Message.class));
                    // The collector is created before the packet is sent so that a receipt
                    // arriving immediately is still caught.
                    PacketCollector response = connection.createPacketCollector(responseFilter);
                    //socket建立后先发一个上线包
                    XMPPConnectionManager.getInstance().sendOnlinePacket();
                    connection.sendPacket(msg);
                    //发送报文后，等待获取发送报文的回复信息
                    Packet result = response.nextResultOrThrow(CUSTOMDEFAULTPACKETREPLYTIMEOUT);
                    if (result != null) {
                        DeliveryReceipt deliveryReceipt = (DeliveryReceipt) result.getExtension("received", "urn:xmpp:receipts");
                        // The guid from the receipt is parsed as a long and stored on the message.
                        // A non-numeric guid throws inside the try and is handled like any other
                        // failed attempt.
                        if (!TextUtils.isEmpty(deliveryReceipt.getGuid())) {
                            message.setGuid(Long.valueOf(deliveryReceipt.getGuid()));
                        }
                    }
                    // The progress update and the success callback are each wrapped so that an
                    // exception from them cannot reach the outer catch and cause an already
                    // delivered message to be sent again.
                    try {
                        message.setProgress(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        callback.onSuccess(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } catch (Exception e) {
                    logger.e("send failed,start to e.printStackTrace:");
                    e.printStackTrace();
                    logger.e("send failed,packetId:" + msg.getPacketID());
                    // Only an exception whose message is exactly "recipient-unavailable" ends the
                    // loop early; every other failure falls through to the retry countdown.
                    if (e.getMessage() != null && e.getMessage().equals("recipient-unavailable")) {
                        callback.onError(message, "recipient-unavailable");
                        return;
                    }
                }
            }
            // Countdown example: after the 15th failure tryTims reaches 0 and the final error is
            // reported with no further pause.
            tryTims--;
            if (tryTims > 0) {
                try {
                    logger.w("sendMutilChatMessage try sleep");
                    Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                callback.onError(message, "消息报文发送失败");
                return;
            }
        }
    }

    /**
     * Builds the outgoing chat stanza for a single or multi-recipient message and records its
     * packet id on the message. The body text depends on the body type, and the file extension and
     * a receipt request are attached.
     */
    private Message composeMutilOrChatMessage(CMMessage message) {
        Message msg = null;
        if (message.getChatType() == MessageConstants.Conversation.TYPE_MULTI) {
            // A multi-recipient message is addressed to the service name, and each space-separated
            // recipient is added as a "bcc" address in a MultipleAddresses extension.
            msg = new Message(CMChatConfig.ServerConfig.xmppServiceName, Message.Type.chat);
            MultipleAddresses multipleAddresses = new MultipleAddresses();
            String tos[] = message.getTo().split(" ");
            for (String to : tos) {
                multipleAddresses.addAddress("bcc", SdkUtils.getJidFromUserName(to), null, null, false, null);
            }
            msg.addExtension(multipleAddresses);
        } else {
            // A single message goes to the recipient's JID, built with the non-group variant of
            // getJidWithServiceName.
            msg = new Message(SdkUtils.getJidWithServiceName(message.getTo(), false), Message.Type.chat);
        }

        // The id is stored on the message before sending so that the receipt filters, and callers,
        // can match replies to this message.
        message.setPacketId(msg.getPacketID());
        MessageBody messageBody = message.getMessageBody();
        // Text and SMS bodies send their real text. File-like, location and rich text bodies send
        // a fixed placeholder body, and their data travels in extensions.
        if (messageBody instanceof TextMessageBody) {
            msg.setBody(((TextMessageBody) message.getMessageBody()).getMessageContent());
        } else if (messageBody instanceof SMSMessageBody) {
            PacketExtension packetExtension1 = new MessageBizExtention("sms");
            msg.addExtension(packetExtension1);
            String content = message.getMessageBody().getContent();
            msg.setBody(content);
        } else if (messageBody instanceof VoiceMailMessageBody) {
            PacketExtension packetExtension1 = new MessageBizExtention("voicemail");
            msg.addExtension(packetExtension1);
            msg.setBody("file msg");
        } else if (messageBody instanceof LocationMessageBody) {
            msg.setBody("location msg");
        } else if (messageBody instanceof RichTextMessageBody) {
            RichTextMessageBody richTextMessageBody = (RichTextMessageBody) messageBody;
            PacketExtension packetExtension1 = new FileMessageExtention(
                    richTextMessageBody.getTitle(),
                    richTextMessageBody.getWebSite(),
                    richTextMessageBody.getSummary(),
                    richTextMessageBody.getIconUrl());
            msg.setBody("rich text msg");
            msg.addExtension(packetExtension1);
        } else {
            msg.setBody("file msg");
        }
        // Present only after a successful upload or a forward; without it, a file-like body would
        // go out with just its placeholder text.
        PacketExtension packetExtension = (FileMessageExtention) message.getAttribute(EXTENTION_FILEMESSAGE);
        if (packetExtension != null) {
            msg.addExtension(packetExtension);
        }
        // Either a custom request naming both "arrive" and "read" receipts, or the standard
        // delivery receipt request; the single and multi send loops wait for a "received" receipt
        // in both cases.
        if (CMChatOption.isRequireReadedAck()) {
            DeliveryReceiptRequestAndType deliveryReceiptRequestAndType = new DeliveryReceiptRequestAndType("arrive|read");
            msg.addExtension(deliveryReceiptRequestAndType);
        } else {
            DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
        }
        return msg;
    }

    /**
     * Single-chat send with the same retry, reply-wait and callback rules as the multi-recipient
     * loop, but sent through a cached Chat object.
     */
    private void sendChatMessageInBackGround(final CMMessage message, final CMChatListener.CallBack callback) {

        Message msg = composeMutilOrChatMessage(message);

        int tryTims = CUSTOM_DEFAULT_TRY_TIMES;
        while (true) {
            if (!isResendMessageAllowed()) {
                callback.onError(message, "not connected");
                return;
            }
            // The Chat is looked up on every attempt and created on first use with no message
            // listener, then cached under the bare address for later sends.
            String to = SdkUtils.getAddressFromString(message.getTo(), false);
            Chat chat = chats.get(to);
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            if (connection == null) {
                callback.onError(message, "not connected");
                return;
            }
            if (chat == null) {
                chat = ChatManager.getInstanceFor(connection).createChat(SdkUtils.getJidWithServiceName(to, false), null);
                chats.put(to, chat);
            }
            logger.w("sendChatMessageInBackGround");
            if (connection.isConnected() && connection.isAuthenticated()) {
                try {
                    //监听返回结果
                    PacketFilter responseFilter = new AndFilter(
                            new DeliveryReceiptFilter("received", "urn:xmpp:receipts", message.getPacketId()),
                            new PacketTypeFilter(Message.class));
                    PacketCollector response = connection.createPacketCollector(responseFilter);

                    //socket建立后先发一个上线包
                    XMPPConnectionManager.getInstance().sendOnlinePacket();

                    // Sent through the Chat, unlike the multi-recipient path, which calls
                    // connection.sendPacket directly.
                    chat.sendMessage(msg);
                    //发送报文后，等待获取发送报文的回复信息
                    Packet result = response.nextResultOrThrow(CUSTOMDEFAULTPACKETREPLYTIMEOUT);
                    if (result != null) {
                        DeliveryReceipt deliveryReceipt = (DeliveryReceipt) result.getExtension("received", "urn:xmpp:receipts");
                        if (!TextUtils.isEmpty(deliveryReceipt.getGuid())) {
                            message.setGuid(Long.valueOf(deliveryReceipt.getGuid()));
                        }
                    }
                    try {
                        message.setProgress(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        callback.onSuccess(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } catch (Exception e) {
                    logger.e("send failed,start to e.printStackTrace:");
                    e.printStackTrace();
                    logger.e("send failed,packetId:" + msg.getPacketID());
                    if (e.getMessage() != null && e.getMessage().equals("recipient-unavailable")) {
                        callback.onError(message, "recipient-unavailable");
                        return;
                    }
                }
            }
            tryTims--;
            if (tryTims > 0) {
                try {
                    logger.w("sendChatMessageInBackGround try sleep");
                    Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                callback.onError(message, "消息报文发送失败");
                return;
            }
        }
    }

    /**
     * Synchronized with stopResendMessage so that a pool thread sees the flag as soon as it is
     * set.
     */
    private synchronized boolean isResendMessageAllowed(){
        return !done;
    }

    /**
     * Stops every retry loop and upload on this instance at its next check. There is no method to
     * allow resending again; only a new instance does.
     */
    public synchronized void stopResendMessage(){
        done = true;
    }

    /**
     * Group send with retries. It builds its own groupchat stanza instead of using
     * composeMutilOrChatMessage, so no receipt request is added, and success is judged by any
     * reply carrying the same packet id.
     */
    private void sendGroupChatMessageInBackGround(final CMMessage message,
                                                  final CMChatListener.CallBack callback) {

        //构建消息
        final Message msg = new Message(SdkUtils.getJidWithServiceName(message.getTo(), true), Message.Type.groupchat);

        message.setPacketId(msg.getPacketID());
        if (message.getMessageBody() instanceof TextMessageBody) {
            msg.setBody(((TextMessageBody) message.getMessageBody()).getMessageContent());
        } else if (message.getMessageBody() instanceof AtTextMessageBody) {
            AtTextMessageBody atTextMessageBody = (AtTextMessageBody) message.getMessageBody();
            List<String> list = atTextMessageBody.getAtUsernames();
            // Invalid mentioned user names end the send with an error before any packet is sent or
            // any retry is counted.
            if (!SdkUtils.checkUserNameList(list)) {
                callback.onError(message, "含有不合法的用户名");
                return;
            }
            PacketExtension atMessageExtention = new AtMessageExtention(list);
            msg.addExtension(atMessageExtention);
            msg.setBody(atTextMessageBody.getMessageContent());
        } else if (message.getMessageBody() instanceof LocationMessageBody) {
            msg.setBody("location msg");
        } else if (message.getMessageBody() instanceof RichTextMessageBody) {
            RichTextMessageBody richTextMessageBody = (RichTextMessageBody) message.getMessageBody();
            PacketExtension packetExtension = new FileMessageExtention(
                    richTextMessageBody.getTitle(),
                    richTextMessageBody.getWebSite(),
                    richTextMessageBody.getSummary(),
                    richTextMessageBody.getIconUrl());
            msg.setBody("rich text msg");
            msg.addExtension(packetExtension);

        } else {
            msg.setBody("file msg");
        }

        //检查文件扩展内容
        PacketExtension packetExtension = (FileMessageExtention) message.getAttribute(EXTENTION_FILEMESSAGE);
        if (packetExtension != null) {
            msg.addExtension(packetExtension);
        }

        int tryTims = CUSTOM_DEFAULT_TRY_TIMES;
        while (true) {
            if (!isResendMessageAllowed()) {
                callback.onError(message, "not connected");
                return;
            }
            String to = SdkUtils.getAddressFromString(message.getTo(), true);
            MultiUserChat muc = mucs.get(to);
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            if (connection == null) {
                callback.onError(message, "not connected");
                return;
            }
            // A new MultiUserChat is created on first use per group and cached, so later sends and
            // getMUCByGroupId share the same object.
            String room = SdkUtils.getJidWithServiceName(to, true);
            if (muc == null) {
                muc = new MultiUserChat(connection, room);
                mucs.put(to, muc);
            }
            if (connection.isConnected() && connection.isAuthenticated()) {
                try {

                    //监听返回结果
                    PacketFilter responseFilter = new AndFilter(
                            new PacketIDFilter(msg.getPacketID()),
                            new PacketTypeFilter(Message.class));


                    PacketCollector response = connection.createPacketCollector(responseFilter);

                    //socket建立后先发一个上线包
                    XMPPConnectionManager.getInstance().sendOnlinePacket();

                    muc.sendMessage(msg);
                    //发送报文后，等待获取发送报文的回复信息
                    response.nextResultOrThrow(CUSTOMDEFAULTPACKETREPLYTIMEOUT);
                    try {
                        message.setProgress(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        callback.onSuccess(message);
                    } catch (Exception e) {
                        logger.w("onSuccess 回调里出现异常");
                        e.printStackTrace();
                    }
                    return;
                } catch (Exception e) {
                    logger.e("send failed,start to e.printStackTrace，packetId:"
                            + msg.getPacketID());
                    e.printStackTrace();
                    // Besides "recipient-unavailable", a "forbidden" message also ends the loop at
                    // once; other failures are retried.
                    if (e.getMessage() != null) {
                        if (e.getMessage().equals("recipient-unavailable")) {
                            callback.onError(message, "recipient-unavailable");
                            return;
                        } else if (e.getMessage().equals("forbidden")) {
                            callback.onError(message, "forbidden");
                            return;
                        }
                    }
                }
            }
            tryTims--;
            if (tryTims > 0) {
                try {
                    logger.w("sendGroupChatMessageInBackGround try sleep");
                    Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                callback.onError(message, "消息报文发送失败");
                return;
            }
        }
    }

    /**
     * Treats null, "" and "/" as no file path.
     */
    private boolean checkFileEmpty(String filePath) {
        if (TextUtils.isEmpty(filePath) || filePath.equals("/")) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only the three known conversation types.
     */
    private boolean isValidChatType(int chatType) {
        if (chatType == MessageConstants.Conversation.TYPE_SINGLE || chatType == MessageConstants.Conversation.TYPE_GROUP || chatType == MessageConstants.Conversation.TYPE_MULTI) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in this order: chat type, empty path, extension, existence, non-zero size, size
     * under the limit. The image dimensions are then read and the upload is queued on the pool.
     */
    private void sendMessagePic(final CMMessage message,
                                final CMChatListener.CallBack callback) {

        if (!isValidChatType(message.getChatType())) {
            callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }
        String filePath = message.getMessageBody().getContent();
        if (checkFileEmpty(filePath)) {
            callback.onError(message, "传入文件路径不能为空");
            return;
        }
        if (!checkFileformat(MessageConstants.Message.TYPE_PIC, filePath)) {
            callback.onError(message,
                    "传入图片文件格式错误，目前支持jpg、jpeg、png、bmp、gif格式");
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            callback.onError(message, "文件不存在");
            return;
        }
        if (file.length() <= 0) {
            callback.onError(message, "文件内容不能为空");
            return;
        }
        // 10485760 bytes is 10 × 1024 × 1024. The check uses >=, so a file of exactly that size is
        // rejected and one byte less is accepted.
        if (file.length() >= 10485760L) {
            callback.onError(message, "文件超过10M");
            return;
        }

        // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without allocating
        // pixels, so large images cost no bitmap memory here.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);

        ((ImageMessageBody) message.getMessageBody()).setHeight(opts.outHeight);
        ((ImageMessageBody) message.getMessageBody()).setWidth(opts.outWidth);

        // The extension check above accepts ".gif" as a picture; this second check decides whether
        // the message is switched to TYPE_GIF before the upload.
        if (SdkUtils.isGifImage(filePath)) {
            message.setContentType(MessageConstants.Message.TYPE_GIF);
        }

        FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callback);
        fileUploadAsyncTask.executeOnExecutor(executorService, file);

    }

    /**
     * General files have no size limit here, unlike pictures, audio, video and voice mail, and are
     * uploaded to the common file server address chosen in doInBackground.
     */
    private void sendMessageFile(final CMMessage message,
                                 final CMChatListener.CallBack callback) {
        if (!isValidChatType(message.getChatType())) {
            callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }
        String filePath = message.getMessageBody().getContent();
        if (checkFileEmpty(filePath)) {
            callback.onError(message, "传入文件路径不能为空");
            return;
        }
        if (!checkFileformat(MessageConstants.Message.TYPE_FILE, filePath)) {
            callback.onError(message, "传入文件格式错误，不支持的文件格式");
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            callback.onError(message, "文件不存在");
            return;
        }
        if (file.length() <= 0) {
            callback.onError(message, "文件内容不能为空");
            return;
        }
        FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callback);
        fileUploadAsyncTask.executeOnExecutor(executorService, file);
    }

    /**
     * A location message uploads a map image, so it needs the image checks plus valid coordinates
     * and a non-null address.
     */
    private void sendMessageLocation(final CMMessage message,
                                     final CMChatListener.CallBack callBack) {

        if (!isValidChatType(message.getChatType())) {
            callBack.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }

        LocationMessageBody locationMessageBody = (LocationMessageBody) message.getMessageBody();

        String filePath = locationMessageBody.getContent();
        if (checkFileEmpty(filePath)) {
            callBack.onError(message, "传入文件路径不能为空");
            return;
        }

        String address = locationMessageBody.getAddress();
        double longtitudu = locationMessageBody.getLongitude();
        double latitude = locationMessageBody.getLatitude();
        // Bounds are inclusive: latitude 90 and longitude -180 pass, while latitude 90.5 or
        // longitude 181 are rejected.
        if (longtitudu < -180 || longtitudu > 180 || latitude < -90 || latitude > 90) {
            callBack.onError(message, "经纬度输入错误，纬度介于-90~90，经度介于-180~180");
            return;
        }
        if (address == null) {
            callBack.onError(message, "位置地址描述不能为空");
            return;
        }
        // The map image must carry one of the picture extensions.
        if (!checkFileformat(MessageConstants.Message.TYPE_PIC, filePath)) {
            callBack.onError(message, "传入图片文件格式错误，目前支持jpg、jpeg、png、bmp、gif格式");
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            callBack.onError(message, "文件不存在");
            return;
        }
        if (file.length() <= 0) {
            callBack.onError(message, "文件内容不能为空");
            return;
        }
        if (file.length() >= 10485760L) {
            callBack.onError(message, "文件超过10M");
            return;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);

        locationMessageBody.setHeight(opts.outHeight);
        locationMessageBody.setWidth(opts.outWidth);

        FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callBack);
        // Unlike the other uploads, this one uses AsyncTask's default executor rather than the
        // manager's pool, so it does not take one of the five pool threads.
        fileUploadAsyncTask.execute(file);
    }

    /**
     * Voice mail has no empty-path check; existence and size are checked before the mp3/amr
     * extension check.
     */
    private void sendMessageVoiceMail(final CMMessage message,
                                      final CMChatListener.CallBack callback) {

        if (!isValidChatType(message.getChatType())) {
            callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }
        String filePath = message.getMessageBody().getContent();
        File file = new File(filePath);
        if (!file.exists()) {
            callback.onError(message, "文件不存在");
            return;
        }
        if (file.length() <= 0) {
            callback.onError(message, "文件内容不能为空");
            return;
        }
        if (file.length() >= 10485760L) {
            callback.onError(message, "文件超过10M");
            return;
        }
        if (!checkFileformat(MessageConstants.Message.TYPE_AUDIO, filePath)) {
            callback.onError(message, "文件类型错误，目前支持mp3、amr格式语音");
            return;
        }
        FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callback);
        fileUploadAsyncTask.executeOnExecutor(executorService, file);
    }

    /**
     * Video follows the same order as audio: existence, non-zero size, the 10 MB limit, then the
     * extension list.
     */
    private void sendMessageVideo(final CMMessage message,
                                  final CMChatListener.CallBack callback) {
        if (!isValidChatType(message.getChatType())) {
            callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }
        String filePath = message.getMessageBody().getContent();
        File file = new File(filePath);
        if (!file.exists()) {
            callback.onError(message, "文件不存在");
            return;
        }
        if (file.length() <= 0) {
            callback.onError(message, "文件内容不能为空");
            return;
        }
        if (file.length() >= 10485760L) {
            callback.onError(message, "文件超过10M");
            return;
        }
        if (!checkFileformat(MessageConstants.Message.TYPE_VIDEO, filePath)) {
            callback.onError(message, "传入视频文件格式错误，不支持的视频格式");
            return;
        }
        FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callback);
        fileUploadAsyncTask.executeOnExecutor(executorService, file);
    }

    /**
     * Audio accepts only mp3 and amr files under 10 MB.
     */
    private void sendMessageAudio(final CMMessage message,
                                  final CMChatListener.CallBack callback) {
        if (!isValidChatType(message.getChatType())) {
            callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }
        String filePath = message.getMessageBody().getContent();
        File file = new File(filePath);
        if (!file.exists()) {
            callback.onError(message, "文件不存在");
            return;
        }
        if (file.length() <= 0) {
            callback.onError(message, "文件内容不能为空");
            return;
        }
        if (file.length() >= 10485760L) {
            callback.onError(message, "文件超过10M");
            return;
        }
        if (!checkFileformat(MessageConstants.Message.TYPE_AUDIO, filePath)) {
            callback.onError(message, "文件类型错误，目前支持mp3、amr格式语音");
            return;
        }
        FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callback);
        fileUploadAsyncTask.executeOnExecutor(executorService, file);
    }

    /**
     * Matches on the lowercased path suffix, so "VOICE.AMR" passes as audio. An unknown mode
     * returns false.
     */
    private boolean checkFileformat(int fileMode, String filePath) {

        filePath = filePath.toLowerCase();
        switch (fileMode) {
            case MessageConstants.Message.TYPE_PIC:
                if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".png") || filePath.endsWith(".bmp") || filePath.endsWith(".gif"))
                    return true;
                break;
            case MessageConstants.Message.TYPE_AUDIO:
                if (filePath.endsWith(".mp3") || filePath.endsWith(".amr"))
                    return true;
                break;
            case MessageConstants.Message.TYPE_VIDEO:
                if (filePath.endsWith(".rmvb") || filePath.endsWith(".avi") || filePath.endsWith(".rm")
                        || filePath.endsWith(".mpg") || filePath.endsWith(".mpeg") || filePath.endsWith(".mov") || filePath.endsWith(".wmv")
                        || filePath.endsWith(".asf") || filePath.endsWith(".dat") || filePath.endsWith(".asx") || filePath.endsWith(".mp4")
                        || filePath.endsWith(".3gp"))
                    return true;
                break;

            case MessageConstants.Message.TYPE_FILE:
                // TYPE_FILE accepts the image, audio and video suffixes, app packages and common
                // office and text documents; any other suffix returns false from this case.
                if (filePath.endsWith(".bmp") || filePath.endsWith(".gif") || filePath.endsWith(".jpeg")
                        || filePath.endsWith(".jpeg2000") || filePath.endsWith(".jp2") || filePath.endsWith(".tiff")
                        || filePath.endsWith(".psd") || filePath.endsWith(".png") || filePath.endsWith(".svg")
                        || filePath.endsWith(".pcx") || filePath.endsWith(".dxf") || filePath.endsWith(".wmf")
                        || filePath.endsWith(".emf") || filePath.endsWith(".lic") || filePath.endsWith(".fli")
                        || filePath.endsWith(".flc") || filePath.endsWith(".eps") || filePath.endsWith(".tga")
                        || filePath.endsWith(".jpg") || filePath.endsWith(".wma") || filePath.endsWith(".mp3")
                        || filePath.endsWith(".wav") || filePath.endsWith(".mid") || filePath.endsWith(".mp1")
                        || filePath.endsWith(".mp2") || filePath.endsWith(".amr"))
                    return true;
                else if (filePath.endsWith(".wma") || filePath.endsWith(".m4a") || filePath.endsWith(".aac"))
                    return true;
                else if (filePath.endsWith(".rmvb") || filePath.endsWith(".avi") || filePath.endsWith(".rm")
                        || filePath.endsWith(".mpg") || filePath.endsWith(".mpeg") || filePath.endsWith(".mov") || filePath.endsWith(".wmv")
                        || filePath.endsWith(".asf") || filePath.endsWith(".dat") || filePath.endsWith(".asx")
                        || filePath.endsWith(".wvx") || filePath.endsWith(".mpe") || filePath.endsWith(".mpa")
                        || filePath.endsWith(".mp4") || filePath.endsWith(".3gp"))
                    return true;
                else if (filePath.endsWith(".apk") || filePath.endsWith(".ipa"))
                    return true;
                else if (filePath.endsWith(".doc") || filePath.endsWith(".docx") || filePath.endsWith(".ppt")
                        || filePath.endsWith(".pptx") || filePath.endsWith(".xls") || filePath.endsWith(".xlsx")
                        || filePath.endsWith(".txt") || filePath.endsWith(".plist") || filePath.endsWith(".vcf"))
                    return true;
                else
                    return false;
            default:
                return false;
        }
        return false;
    }

    /**
     * Queues the multi-recipient send; the caller returns immediately and hears the result only
     * through the callback.
     */
    private void sendMutilChatMessage(final CMMessage message,
                                      final CMChatListener.CallBack callback) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                sendMutilChatMessageInBackGround(message, callback);
            }
        });
    }

    /**
     * Queues the single-chat send on the shared pool.
     */
    private void sendChatMessage(final CMMessage message,
                                 final CMChatListener.CallBack callback) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                sendChatMessageInBackGround(message, callback);
            }
        });
    }

    /**
     * Reports progress -1 before queueing each valid type. It is reached from text sends, forwards
     * and FileUploadAsyncTask.onPostExecute, so after an upload it runs on the thread that
     * delivers onPostExecute.
     */
    private void doSubmitMessageToExecutor(CMMessage message, final CMChatListener.CallBack callback) {
        if (message.getChatType() == MessageConstants.Conversation.TYPE_SINGLE) {
            callback.onProgress(message, -1);
            sendChatMessage(message, callback);
        } else if (message.getChatType() == MessageConstants.Conversation.TYPE_GROUP) {
            callback.onProgress(message, -1);
            sendGroupChatMessage(message, callback);
        } else if (message.getChatType() == MessageConstants.Conversation.TYPE_MULTI) {
            callback.onProgress(message, -1);
            sendMutilChatMessage(message, callback);
        } else {
            callback
                    .onError(message,
                            "传入会话类型参数错误，共有单聊、群聊两种");
        }
    }

    /**
     * Queues the group send on the shared pool.
     */
    private void sendGroupChatMessage(final CMMessage message,
                                      final CMChatListener.CallBack callback) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                sendGroupChatMessageInBackGround(message, callback);
            }
        });
    }

    public void addMUC(String to, MultiUserChat multiUserChat) {
        if (to.contains("@")) {
            String s[] = to.split("@");
            to = s[0];
        }
        mucs.put(to, multiUserChat);
    }

    public void removeMUC(String to) {
        mucs.remove(to);
    }

    /**
     * Returns the cached room object for a group id, creating and caching one on first request.
     * Synchronized so that two callers cannot both create one for the same id through this method.
     */
    public synchronized MultiUserChat getMUCByGroupId(String groupId) {
        if (groupId == null) {
            throw new NullPointerException();
        }
        if (TextUtils.isEmpty(groupId.trim())) {
            throw new IllegalArgumentException("群id不合法");
        }
        // Everything from the first "@" on is dropped, so "g1@host" and "g1" find the same entry.
        if(groupId.contains("@")){
            groupId = groupId.split("@")[0];
        }
        MultiUserChat multiUserChat = mucs.get(groupId);
        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        if(multiUserChat == null){
            multiUserChat = new MultiUserChat(connection, SdkUtils.getJidWithServiceName(groupId, true));
            addMUC(groupId, multiUserChat);
        }
        return multiUserChat;
    }

    /**
     * Uploads one file as multipart HTTP POST with retries, reporting percentage progress. On
     * success it turns the JSON reply into a FileMessageExtention on the message and hands the
     * message to the normal send path.
     */
    private class FileUploadAsyncTask extends AsyncTask<File, Integer, Boolean> {

        /**
         * Total multipart length, set before uploading and used as the divisor for progress
         * percentages.
         */
        private long totalSize;
        private CMMessage message;
        private CMChatListener.CallBack callback;
        /**
         * JSON text of the last successful upload reply; written by uploadFile on the background
         * thread and read in onPostExecute.
         */
        private String resultJson;

        public FileUploadAsyncTask(CMMessage message,
                                   final CMChatListener.CallBack callback) {
            this.message = message;
            this.callback = callback;
        }

        /**
         * AsyncTask runs this on the main thread before doInBackground, so the -1 progress reaches
         * the callback before any upload starts.
         */
        @Override
        protected void onPreExecute() {
            logger.i("onPreExecute");
            callback.onProgress(message, -1);
        }

        @Override
        protected Boolean doInBackground(File... file) {
            logger.w("doInBackground");
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));
            File sendFile = file[0];
            // The form carries the file name as a text field and the file itself as a part named
            // after the file.
            multipartEntityBuilder.addTextBody("fileName", sendFile.getName());
            FileBody fileBody = new FileBody(sendFile);
            multipartEntityBuilder.addPart(sendFile.getName(), fileBody);
            logger.w("文件路径：" + sendFile.getAbsolutePath());
            HttpEntity httpEntity = multipartEntityBuilder.build();
            totalSize = httpEntity.getContentLength();
            ProgressOutHttpEntity progressOutHttpEntity = new ProgressOutHttpEntity(httpEntity,
                    new ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            // Converts bytes written into a percentage, multiplying in long first
                            // so it cannot overflow. For example, 512 of 2048 bytes gives 100 ×
                            // 512 / 2048 = 25.
                            publishProgress((int) (100L * num / totalSize));
                        }
                    });
            int tryTimes = CUSTOM_DEFAULT_TRY_TIMES;
            String url = "";
            // General files go to the common file server; pictures, audio, video, voice mail and
            // location images go to the other file server.
            if (message.getContentType() == MessageConstants.Message.TYPE_FILE) {
                url = CMChatConfig.ServerConfig.getCommonFileServerAddress();
            } else {
                url = CMChatConfig.ServerConfig.getFileServerAddress();
            }
            logger.w("url:" + url);
            while (true) {
                if(!isResendMessageAllowed()){
                    return false;
                }
                // Each attempt opens a new client; the stop flag is checked before every attempt,
                // so a stop during a pause ends the task at its next check.
                Boolean uploadResult = uploadFile(url, progressOutHttpEntity);
                if (uploadResult) {
                    return true;
                }
                tryTimes--;
                if (tryTimes > 0) {
                    try {
                        Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return false;
                }
            }
        }

        /**
         * Runs on the main thread, and calls back only when the percentage changes, so repeated
         * values from many small writes are dropped.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            int progress = values[0];
            if (progress != message.getProgress()) {
                message.setProgress(progress);
                try {
                    callback.onProgress(message, progress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * A JSON parse failure and an upload failure both end with the same error callback, and no
         * XMPP send is made in either case.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    FileMessageExtention packetExtention = buildFileMessageExtention(message, resultJson);
                    message.setAttribute(EXTENTION_FILEMESSAGE, packetExtention);
                    doSubmitMessageToExecutor(message, callback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(message, "文件上传失败");
                }
            } else {
                callback.onError(message, "文件上传失败");
            }
        }

        /**
         * Maps the upload reply onto the extension and writes the server links back into the
         * message body, so the caller's message ends up holding the uploaded URLs.
         */
        private FileMessageExtention buildFileMessageExtention(CMMessage message, String json) throws JSONException {
            JSONObject jsonObject = new JSONObject(json);
            FileMessageBody fileMessageBody = (FileMessageBody) message.getMessageBody();
            FileMessageExtention packetExtension = new FileMessageExtention(fileMessageBody.getFileName(), message.getContentType());
            if (fileMessageBody instanceof AudioMessageBody) {
                packetExtension.setDuration(((AudioMessageBody) fileMessageBody).getDuration());
                packetExtension.setFileLength(fileMessageBody.getFileLength());
                packetExtension.setOriginal_link(jsonObject.optString("original_link"));
                fileMessageBody.setOriginalUri(packetExtension.getOriginal_link());
            } else if (fileMessageBody instanceof ImageMessageBody) {
                // Every "original" in the returned link is replaced. For example,
                // ".../original/a.png" becomes ".../original/real/a.png" as the original link,
                // while the unchanged link becomes the middle link.
                packetExtension.setOriginal_link(jsonObject.optString("original_link").replace("original", "original/real"));
                packetExtension.setMiddle_link(jsonObject.optString("original_link"));
                packetExtension.setSmall_link(jsonObject.optString("small_link"));
                packetExtension.setWidth(((ImageMessageBody) fileMessageBody).getWidth());
                packetExtension.setHeight(((ImageMessageBody) fileMessageBody).getHeight());
                packetExtension.setFileLength(fileMessageBody.getFileLength());
                fileMessageBody.setOriginalUri(packetExtension.getOriginal_link());
                ((ImageMessageBody) fileMessageBody).setMiddleUri(packetExtension.getMiddle_link());
                ((ImageMessageBody) fileMessageBody).setSmallUri(packetExtension.getSmall_link());
            } else if (fileMessageBody instanceof VideoMessageBody) {
                packetExtension.setOriginal_link(jsonObject.optString("original_link"));
                packetExtension.setMiddle_link(jsonObject.optString("middle_link"));
                packetExtension.setDuration(((VideoMessageBody) fileMessageBody).getDuration());
                packetExtension.setFileLength(fileMessageBody.getFileLength());
                // Width is the text between the first and last "_", height the text between the
                // last "_" and the last "|". For example, "v_640_480|x" gives width 640 and height
                // 480.
                String measure = jsonObject.optString("measure");
                if (!TextUtils.isEmpty(measure)) {
                    packetExtension.setWidth(Integer.valueOf(measure.substring(measure.indexOf("_") + 1,
                            measure.lastIndexOf("_"))));
                    packetExtension.setHeight(Integer.valueOf(measure.substring(measure.lastIndexOf("_") + 1,
                            measure.lastIndexOf("|"))));
                }
                fileMessageBody.setOriginalUri(packetExtension.getOriginal_link());
                ((VideoMessageBody) fileMessageBody).setThumbnailUrl(packetExtension.getMiddle_link());
            } else if (fileMessageBody instanceof VoiceMailMessageBody) {
                packetExtension.setDuration(((VoiceMailMessageBody) fileMessageBody).getDuration());
                packetExtension.setFileLength(fileMessageBody.getFileLength());
                packetExtension.setOriginal_link(jsonObject.optString("original_link"));
                fileMessageBody.setOriginalUri(packetExtension.getOriginal_link());
            } else if (fileMessageBody instanceof LocationMessageBody) {
                packetExtension.setOriginal_link(jsonObject.optString("original_link").replace("original", "original/real"));
                packetExtension.setMiddle_link(jsonObject.optString("original_link"));
                packetExtension.setSmall_link(jsonObject.optString("small_link"));
                packetExtension.setLatitude(((LocationMessageBody) fileMessageBody).getLatitude());
                packetExtension.setLongitude(((LocationMessageBody) fileMessageBody).getLongitude());
                packetExtension.setLocationDesc(((LocationMessageBody) fileMessageBody).getAddress());
                packetExtension.setWidth(((LocationMessageBody) fileMessageBody).getWidth());
                packetExtension.setHeight(((LocationMessageBody) fileMessageBody).getHeight());
                packetExtension.setFileLength(fileMessageBody.getFileLength());
                fileMessageBody.setOriginalUri(packetExtension.getOriginal_link());
            } else if (fileMessageBody instanceof FileMessageBody) {
                packetExtension.setOriginal_link(jsonObject.optString("original_link").replace("original", "original/real"));
                packetExtension.setFileLength(fileMessageBody.getFileLength());
                fileMessageBody.setOriginalUri(packetExtension.getOriginal_link());
            }
            return packetExtension;
        }

        /**
         * Makes one POST with a 5000 ms connect timeout. It returns true only for status 200 with
         * a non-null body, which is then stored in resultJson; every exception is logged and
         * returns false. The client's connection manager is shut down in all cases.
         */
        public Boolean uploadFile(String url, ProgressOutHttpEntity progressOutHttpEntity) {
            Boolean uploadResult = false;
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(progressOutHttpEntity);
            try {
                HttpResponse httpResponse = httpClient.execute(httpPost);
                logger.w("status code:" + httpResponse.getStatusLine().getStatusCode());
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity resEntity = httpResponse.getEntity();
                    if (resEntity != null) {
                        resultJson = EntityUtils.toString(resEntity, "utf-8");
                        uploadResult = true;
                        logger.w("返回json值：" + resultJson);
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpClient != null && httpClient.getConnectionManager() != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return uploadResult;
        }
    }

}

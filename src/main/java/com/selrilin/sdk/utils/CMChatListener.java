/*
 * Callback interfaces the SDK hands results and events to. OnCMListener and OnPortListener receive
 * the outcome of the server-configuration and port HTTP tasks. CMMessageReceivedCallBack is
 * registered together with a CMContactListener through SdkUtils.addListeners. The outer class
 * holds only these nested types and keeps no state.
 */
package com.selrilin.sdk.utils;

import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;

import java.util.List;

/**
 * SDK回调接口
 */
public class CMChatListener {

    /**
     * 通用的成功/失败回调
     */
    public interface OnCMListener {
        void onSuccess();

        /**
         * GetServerConfigTask passes a message meant to be shown to the user here, not the
         * exception text, which it only logs.
         */
        void onFailed(String errorMsg);
    }

    /**
     * 端口适配结果，失败时为 -1
     */
    public interface OnPortListener {
        /**
         * GetPortTask calls this once when its request finishes, with the port it parsed and
         * saved, or -1 when the code is not 200, the body is missing or parsing fails.
         */
        void onResult(int port);
    }

    /**
     * 连接状态
     */
    public interface OnConnectionListener {
        void onReConnected();

        void onDisConnected();

        void onAccountDestroyed();

        void onAccountConflict();
    }

    /**
     * 消息发送回调
     */
    public interface CallBack {
        void onSuccess(CMMessage message);

        void onProgress(CMMessage message, int progress);

        void onError(CMMessage message, String errorMsg);
    }

    /**
     * It declares no methods of its own, so the three CallBack methods are all an implementation
     * needs.
     */
    public interface CMCallBack extends CallBack {
    }

    public interface OnContactListener {
        void onSuccess(List<CMContact> contacts);

        void onFailed(String errorMsg);
    }

    public interface OnGroupListener {
        void onSuccess(List<CMGroup> groups);

        void onFailed(String errorMsg);
    }

    /**
     * 收到的消息与群事件
     */
    public interface CMMessageReceivedCallBack {
        void onReceivedChatMessage(CMMessage msg);

        void onReceivedGroupChatMessage(CMMessage msg);

        void onReceivedAckMessage(AckMessage ackMessage);

        void onReceivedCreateGroupMessage(CMMessage msg, CMGroup cmGroup);

        void onReceivedExitGroupMessage(CMMessage msg, String groupId);

        void onReceivedMemberNickChangedMessage(CMMessage msg, String groupId, String nick);

        void onReceivedSetGroupNameMessage(CMMessage msg, String groupId, String groupName);

        void onReceivedSystemMessage(SystemMessage systemMessage);

        void onReceivedToPullMessages(CMMessage msg, int count);

        void onReceivedAddMembersMessage(CMMessage msg, String groupId, List<CMMember> members);

        void onReceivedKickMemberMessage(CMMessage msg, String groupId, CMMember member);
    }
}

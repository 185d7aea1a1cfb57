/*
 * Holds one process-wide chat setting as a public mutable static flag with a getter.
 */
package com.selrilin.sdk.manager;

/**
 * 聊天选项
 */
public class CMChatOption {

    /**
     * 为 true 时单聊消息同时请求送达回执和已读回执，默认只请求送达回执
     */
    public static boolean requireReadedAck = false;

    public static boolean isRequireReadedAck() {
        return requireReadedAck;
    }
}

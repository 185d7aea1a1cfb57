package com.selrilin.sdk.utils;

/**
 * 好友关系变化回调（在连接的监听线程上调用）
 */
public interface CMContactListener {

    /** 对方同意了我的好友请求 */
    void onContactAgreed(String username);

    /** 通讯录新增了联系人 */
    void onContactAdded(String username);

    /** 联系人被删除 */
    void onContactDeleted(String username);

    /** 联系人资料变化，例如 attriName 为 "nickName" 或 "phoneNumber" */
    void onContactInfoUpdated(String username, String attriName, String value);

    /** 收到好友请求 */
    void onContactInvited(String username, String reason);

    /** 对方拒绝了我的好友请求 */
    void onContactRefused(String username);
}

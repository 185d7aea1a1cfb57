package com.selrilin.sdk;

/**
 * SDK配置：appKey 与服务器地址
 * 服务器地址在调用时从系统属性读取：im.host、im.port、im.http
 */
public class CMChatConfig {

    /**
     * 6位数字加2位小写字母，由 CMAccountManager.init 设置
     */
    public static String appKey = null;

    public static class ServerConfig {

        /**
         * 登录成功后由 Login 取自连接绑定的JID，例如 "im.local"
         */
        public static String xmppServiceName = null;

        /**
         * "conference." + xmppServiceName
         */
        public static String xmppConferenceServiceName = null;

        public static String getIM_HOST() {
            return System.getProperty("im.host", "127.0.0.1");
        }

        public static int getImPort() {
            try {
                return Integer.parseInt(System.getProperty("im.port", "5222").trim());
            } catch (NumberFormatException e) {
                return 5222;
            }
        }

        // IM服务的HTTP地址，不带末尾的 "/"
        private static String getHttpBase() {
            String base = System.getProperty("im.http", "http://127.0.0.1:8090").trim();
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            return base;
        }

        public static String getServerConfigAddress() {
            return getHttpBase() + "/config";
        }

        public static String getPortAdapterAddress() {
            return getHttpBase() + "/port";
        }

        /**
         * @param type 0 单聊历史，1 群聊历史，-1 已读回执；其它值返回空串
         */
        public static String getHistoryServerAddress(int type) {
            switch (type) {
                case 0:
                    return getHttpBase() + "/history/chat";
                case 1:
                    return getHttpBase() + "/history/group";
                case -1:
                    return getHttpBase() + "/history/receipt";
                default:
                    return "";
            }
        }

        public static String getFileServerAddress() {
            return getHttpBase() + "/file/upload";
        }

        public static String getCommonFileServerAddress() {
            return getHttpBase() + "/file/upload/common";
        }
    }
}

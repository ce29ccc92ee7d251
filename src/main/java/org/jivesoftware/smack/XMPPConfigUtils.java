package org.jivesoftware.smack;

/**
 * 管理登陆信息的帐号，密码设置工具
 */
public class XMPPConfigUtils {
    /**
     * 设置帐号和密码
     * @param connectionConfiguration
     * @param account
     * @param password
     */
    public static void setAccount(ConnectionConfiguration connectionConfiguration,String account, String password) {
        // Passes the configuration's current resource back, so only account and password change.
        connectionConfiguration.setLoginInfo(account,password,connectionConfiguration.getResource());
    }
}

/*
 * Plain holder for one WeChat login: tokens, openid and two expiry times in epoch seconds, filled
 * and saved by WeChatLogin.
 */
package com.seltedor.simplesdk.wechat;

public class LoginCache {
    public String accessToken;
    public long expiresAt; // UNIX时间戳秒(token到期时间)
    public String refreshToken; //用于刷新accessToken
    public long refreshExpiresAt; //刷新token到期时间(这里我自己存储,不是微信返回的)
    public String openId;

    public String toString() {
        return "token=" + accessToken + ",openid=" + openId;
    }
}

package com.seltedor.simplesdk.model;

/**
 * One answer of the WeChat OAuth token API: the tokens on success, or errcode and errmsg.
 */
public class AuthTokenResult {
    /**
     * The API's errcode. It stays 0, the int default, when none is set.
     */
    public int errCode;
    public String errMsg;
    public String accessToken;
    /**
     * Seconds the access token stays valid, as the API's expires_in.
     */
    public long expiresIn;
    public String refreshToken;
    public String openId;
    public String scope;
}

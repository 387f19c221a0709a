/*
 * Stand-in for the WeChat OAuth API (a sign-in service), for runs and tests: a small HTTP server on
 * 127.0.0.1 at a free port. It issues one-time codes for an app, exchanges them at
 * /sns/oauth2/access_token for new tokens, and renews at /sns/oauth2/refresh_token.
 */
package com.seltedor.simplesdk.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers token requests with JSON over HTTP on the loopback address. Codes, refresh tokens and
 * access tokens are kept in synchronized methods shared by the test thread and the server's
 * thread. Every request is counted, failing ones included. Unlike the WeChat API, where openid
 * identifies the user who authorized, this server gives every code and refresh token the same
 * openid: one random value per server.
 */
public class WeChatApiServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String appId;
    private final String appSecret;
    private final String openId = randomToken();
    /** Unused codes, with the scope each was granted for. */
    private final Map<String, String> codes = new HashMap<>();
    /** Refresh tokens issued, with their scope. */
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public WeChatApiServer(String appId, String appSecret) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sns/oauth2/access_token", exchange -> answer(exchange, this::accessToken));
        server.createContext("/sns/oauth2/refresh_token", exchange -> answer(exchange, this::refreshToken));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String openId() {
        return openId;
    }

    /** How many API requests have arrived. */
    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether this server gave out the access token. */
    public synchronized boolean issued(String accessToken) {
        return accessTokens.contains(accessToken);
    }

    /** A one-time code for the app, as the WeChat app gets when the user authorizes it. */
    public synchronized String issueCode(String forAppId, String scope) {
        if (!appId.equals(forAppId)) {
            throw new IllegalArgumentException("unknown appid " + forAppId);
        }
        String code = randomToken();
        codes.put(code, scope);
        return code;
    }

    private synchronized JSONObject accessToken(Map<String, String> query) throws JSONException {
        if (!appId.equals(query.get("appid")) || !appSecret.equals(query.get("secret"))) {
            return error(40125, "invalid appsecret");
        }
        String scope = codes.remove(query.get("code"));
        if (scope == null) {
            return error(40029, "invalid code");
        }
        String refreshToken = randomToken();
        refreshTokens.put(refreshToken, scope);
        return tokens(refreshToken, scope);
    }

    private synchronized JSONObject refreshToken(Map<String, String> query) throws JSONException {
        String refreshToken = query.get("refresh_token");
        String scope = refreshTokens.get(refreshToken);
        if (!appId.equals(query.get("appid")) || scope == null) {
            return error(40030, "invalid refresh_token");
        }
        return tokens(refreshToken, scope);
    }

    private JSONObject tokens(String refreshToken, String scope) throws JSONException {
        String accessToken = randomToken();
        accessTokens.add(accessToken);
        return new JSONObject()
                .put("access_token", accessToken)
                .put("expires_in", 7200)
                .put("refresh_token", refreshToken)
                .put("openid", openId)
                .put("scope", scope);
    }

    private static JSONObject error(int errcode, String errmsg) throws JSONException {
        return new JSONObject().put("errcode", errcode).put("errmsg", errmsg);
    }

    private interface Endpoint {
        JSONObject handle(Map<String, String> query) throws JSONException;
    }

    private void answer(HttpExchange exchange, Endpoint endpoint) throws IOException {
        requests.incrementAndGet();
        byte[] body;
        try {
            body = endpoint.handle(parseQuery(exchange.getRequestURI().getRawQuery()))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String randomToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }
}

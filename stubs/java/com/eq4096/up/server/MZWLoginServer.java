// Stand-in for the game's server (not in this project): its MZW login check at POST /MZW/login, on loopback.
// Each account that the SDK's login message names gets one id, kept in memory.
package com.eq4096.up.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MZWLoginServer {
    private final HttpServer server;
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    /** Starts on 127.0.0.1 at port, or at a free port when port is 0. */
    public MZWLoginServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/MZW/login", this::login);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        String answer;
        try {
            answer = check(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            answer = "{\"ret\":1,\"error\":{\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** {plug-in request with op and data} -> {ret 0, data {id, account}}, or {ret 1, error {msg}}. */
    private String check(JSONObject req) throws Exception {
        if (!"mzw_login".equals(req.optString("op"))) {
            throw new IllegalArgumentException("op is not mzw_login");
        }
        String account = new JSONObject(req.getString("data")).optString("account");
        if (account.isEmpty()) {
            throw new IllegalArgumentException("the login names no account");
        }
        int id = ids.computeIfAbsent(account, a -> lastId.incrementAndGet());
        JSONObject user = new JSONObject().put("id", id).put("account", account);
        return new JSONObject().put("ret", 0).put("data", user).toString();
    }
}

/*
 * Adapts the MzwSdkController SDK to the IPlugin interface: requests arrive as JSON strings with a
 * "method" field, become SDK login, logout or pay calls, and are answered through
 * service_callback. Construction and onResume start SDK setup on the UI thread of UP.act.
 * setup_ok, mirrored as "mzw_init" in service.config, records whether the SDK init callback has
 * fired, and setup can trigger an automatic login. An SDK login is confirmed by posting to the
 * server at api_url, and the user it returns is kept in eq_user; pay needs that user and logs in
 * first when it is absent. Replies echo the request JSON with an added "ret" code, where 0 means
 * success.
 */
package com.eq4096.up.mzw;

import android.app.Activity;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.callback_interface;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.debug.debug;
import com.eq4096.up.utils.Http;
import com.muzhiwan.sdk.core.MzwSdkController;
import com.muzhiwan.sdk.core.callback.MzwInitCallback;
import com.muzhiwan.sdk.core.callback.MzwLoignCallback;
import com.muzhiwan.sdk.core.callback.MzwPayCallback;
import com.muzhiwan.sdk.service.MzwOrder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MZWPlugin implements IPlugin {
    String info;
    /**
     * 0 until the SDK init callback fires, then 1. It is reset to 0 by init and onDestroy, and
     * onResume restarts setup while it is 0.
     */
    int setup_ok = 0;
    JSONObject config = null;
    /**
     * User object from the server's login answer; null means not logged in, which makes pay run a
     * login first. It is cleared on each SDK login success before the server check, and on logout.
     */
    JSONObject eq_user = null;
    /**
     * Copies of the latest request JSON and reply target, overwritten at every exec.
     */
    public JSONObject src;
    public Object reply;
    public MZWPlugin() {
        init();
    }

    void init_sdk(Activity cur_act) throws Exception {
        // getString throws when mzw_params is missing; the catch in init's runnable keeps setup_ok
        // at 0, so the next onResume retries setup.
        String params = service.config.getString("mzw_params");
        setup_ok   = 0;
        // Publishes 0 before the SDK call, so readers of mzw_init see not ready until onResult
        // runs.
        service.config.put("mzw_init", setup_ok);
        config = new JSONObject(params);
        // 2 for landscape, 1 otherwise
        int screen  = config.optString("screen").equals("landscape") ? 2 : 1;
        MzwSdkController.getInstance().init(cur_act, screen, new MzwInitCallback() {
            @Override
            public void onResult(int ret, String msg) {
                try {
                    // Set on any result; ret and msg are not checked.
                    setup_ok = 1;
                    service.config.put("mzw_init", setup_ok);

                    // Sends the same login request that pay uses, with replies routed to UP.client
                    // through service_callback.
                    if ( config.optBoolean("auto_login",false) ) {
                        JSONObject req = new JSONObject();
                        req.put("method", "login");
                        req.put("action", "");
                        exec(req.toString(), new callback_interface() {
                            @Override
                            public void callback_fun(Object msg, int status) {
                                service_callback.callback(UP.client,(String)msg,status);
                            }
                        });
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    public void init () {
        try {
            setup_ok = 0;
            // With no activity yet nothing is scheduled; setup_ok stays 0, so a later onResume
            // calls init again.
            if ( UP.act != null ) {
                UP.act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            init_sdk(UP.act);
                        } catch (Exception e) {
                            e.printStackTrace();
                            setup_ok = 0;
                            try {
                                service.config.put("mzw_init", setup_ok);
                            } catch (Exception ee) {

                            }
                        }
                    }
                });
            }
        } catch (Exception e){

        }
    }

    @Override
    public void onResume(String src_, Object msg) {
        // Retries setup only while it has not completed, so repeated resumes do not re-init a
        // ready SDK.
        if ( setup_ok == 0 && UP.act != null ) {
            init();
        }
    }

    @Override
    public void onPause(String src_, Object msg) {
        if ( UP.act != null ) {
        }
    }

    @Override
    public void onDestroy(String src_, Object msg) {
        try {
            // Resetting here lets a later onResume run setup again after destroy.
            setup_ok = 0;
            service.config.put("mzw_init", setup_ok);
            MzwSdkController.getInstance().destory();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(String src_, Object msg) {

    }

    @Override
    public String getInfo() {
        // The info string is rebuilt on each call; if building throws, the last built string is
        // returned, or null if none was ever built.
        try {
            JSONObject ret = new JSONObject();
            ret.put("name", "MZW");
            ret.put("version", "0.0.1");
            JSONArray support = new JSONArray();
            support.put("pay");
            support.put("login");
            support.put("logout");
            support.put("getgift");
            ret.put("support",support);
            info = ret.toString();
        } catch (Exception  e){

        }
        return info;
    }

    @Override
    public void exec(final String src_, final Object reply_) {
        // Needs UP.act to be set. The whole body, SDK calls included, runs later on the UI thread,
        // so every reply arrives asynchronously.
        UP.act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject src_j = new JSONObject(src_) ;
                    src = src_j;
                    reply = reply_;
                    // A missing "method" throws and the outer catch replies -2; a method matching
                    // no branch gets no reply at all.
                    String method = src_j.getString("method");
                    debug.out("Mzw exec=" + src_);
                    if ( "login" .equals(method) ) {
                        MzwSdkController.getInstance().doLogin(new MzwLoignCallback() {
                            @Override
                            public void onResult(int code, String msg) {
                                try {
                                    debug.out("logincallback" + "----code:" + code + "--------msg:"+ msg);
                                    // Only code 1 proceeds to the server check; any other code
                                    // replies -2 without a network call.
                                    if (code == 1) {
                                        eq_user = null;
                                        // The reply starts as a copy of the original request, so
                                        // fields such as "method" and "action" echo back to the
                                        // caller.
                                        final JSONObject ret = new JSONObject(src_);
                                        ret.put("data", msg);
                                        ret.put("op", "mzw_login");
                                        ret.put("config", service.config);
                                        // Keeps the HTTP post off the UI thread that exec runs on.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // With api_url "A/" the url is "A/MZW/login"; a
                                                    // missing api_url gives just "MZW/login".
                                                    String url = service.config.optString("api_url") + "MZW/login";
                                                    debug.out("send=" + ret.toString());
                                                    String ret_s = Http.http_post(url, ret.toString());
                                                    debug.out("get=" + ret_s);
                                                    JSONObject ret_j = new JSONObject(ret_s);
                                                    int login_ret = ret_j.getInt("ret");
                                                    // Strips the request-only fields before adding
                                                    // results; "config" stays in the reply.
                                                    ret.remove("op");
                                                    ret.remove("data");
                                                    ret.put("ret", login_ret);
                                                    if (login_ret == 0 ) {
                                                        // If ret is 0 but "data" is not an object, user is
                                                        // null and getInt throws, so the catch below replies
                                                        // -2.
                                                        JSONObject user = ret_j.optJSONObject("data");
                                                        ret.put("userId", user.getInt("id"));
                                                        ret.put("data", ret_j.optJSONObject("data"));
                                                        eq_user = user;
                                                        service.config.put("eq_user", eq_user);
                                                    } else {
                                                        ret.put("error",ret_j.optJSONObject("error"));
                                                    }
                                                    ret.remove("op");
                                                    // The status is the server's own ret, so nonzero
                                                    // server codes reach the caller unchanged.
                                                    service_callback.callback(reply_, ret.toString(), login_ret);
                                                } catch (Exception ee) {
                                                    ee.printStackTrace();
                                                    // An unreachable server or an unreadable answer
                                                    // fails the login with ret -2, as the SDK does.
                                                    try {
                                                        JSONObject err = new JSONObject(src_);
                                                        err.put("ret", -2);
                                                        service_callback.callback(reply_, err.toString(), -2);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).start();
                                    } else {
                                        JSONObject ret = new JSONObject(src_);
                                        ret.put("ret", -2);
                                        service_callback.callback(reply_, ret.toString(), -2);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        JSONObject ret = new JSONObject(src_);
                                        ret.put("ret", -2);
                                        service_callback.callback(reply_, ret.toString(), -2);
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else if ("logout" .equals(method) ) {
                        // The user is cleared before the SDK logout; the reply goes to a null
                        // target and always carries ret 0.
                        eq_user = null;
                        MzwSdkController.getInstance().doLogout();
                        JSONObject ret_j = new JSONObject(src_);
                        ret_j.put("ret", 0);
                        ret_j.put("method", "logout");
                        service_callback.callback(null, ret_j.toString(), 0);
                    } else if ( "pay" .equals(method) ) {
                        if ( eq_user == null ) {
                            // log in first, then retry the payment request
                            JSONObject req = new JSONObject();
                            req.put("method", "login");
                            req.put("action", "");
                            // Once this login reply arrives with status 0, the original src_ and
                            // reply_ are run again, and that second pass finds eq_user set; any
                            // other status yields a pay_result with error "nologin".
                            exec(req.toString(), new callback_interface() {
                                @Override
                                public void callback_fun(Object msg, int status) {
                                    try {
                                        if ( status == 0 ) {
                                            exec(src_, reply_);
                                        } else {
                                            JSONObject ret = new JSONObject(src_);
                                            String method = ret.getString("method");
                                            if ("pay" .equals(method) ) {
                                                ret.put("method", "pay_result");
                                            }
                                            ret.put("ret", -2);
                                            ret.put("error", "nologin");
                                            service_callback.callback(reply_, ret.toString(), -2);
                                        }
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }
                                }
                            });
                            return;
                        }

                        // Each data field is read with getString, so a missing one throws and the
                        // outer catch answers pay_result -2.
                        JSONObject data = src_j.getJSONObject("data");
                        final String orderId = data.getString("orderId");
                        final String item_name = data.getString("item_name");
                        final String item_desc = data.getString("item_desc");
                        final String price = data.getString("price");

                        MzwOrder order = new MzwOrder();
                        // "6.50" becomes 6.5; a non-numeric price throws NumberFormatException and
                        // ends in the outer catch.
                        order.setMoney(Double.parseDouble(price));
                        order.setProductname(item_name);
                        order.setProductdesc(item_desc);
                        // The caller's orderId travels with the SDK order as its extern field.
                        order.setExtern(orderId);
                        MzwSdkController.getInstance().doPay(order, new MzwPayCallback() {
                            @Override
                            public void onResult(int code, MzwOrder order) {
                                try {
                                    debug.out("paycallback" + "----code:" + code + "--------order:"+ order);
                                    // code -1 gets no reply; codes 1 and 5 count as success
                                    if ( -1 != code) {
                                        JSONObject ret = new JSONObject(src_);
                                        ret.getString("method");
                                        ret.put("method", "pay_result");
                                        int pay_ret = -2;
                                        // For example, code 5 gives pay_ret 0, while code 2 gives
                                        // -2 with mzw_code 2.
                                        if (1 == code || 5 == code) {
                                            pay_ret = 0;
                                        }
                                        ret.put("ret", pay_ret);
                                        // The raw SDK code is kept beside ret, so the caller can
                                        // tell the failure codes apart.
                                        ret.put("mzw_code", code);
                                        service_callback.callback(reply_, ret.toString(), pay_ret);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e){
                    // Any exception in the body, whatever the method, is answered as pay_result
                    // with ret -2 and the exception text; if src_ is not valid JSON this parse
                    // fails too and no reply is sent.
                    try {
                        e.printStackTrace();
                        JSONObject ret = new JSONObject(src_);
                        ret.getString("method");
                        ret.put("method", "pay_result");
                        ret.put("ret", -2);
                        ret.put("error",e.toString());
                        service_callback.callback(reply_, ret.toString(), -2);
                    } catch (Exception ee){

                    }
                }
            }
        });
    }
    @Override
    public void onActivityResult(String src_, Object msg) {

    }
}

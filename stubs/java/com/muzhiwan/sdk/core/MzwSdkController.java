// Stand-in for the MZW game SDK (sign-in and billing; not in this project): only what MZWPlugin calls.
// Sign-in is one local guest account with a fresh session token; payment always answers unpaid.
package com.muzhiwan.sdk.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import com.muzhiwan.sdk.core.callback.MzwInitCallback;
import com.muzhiwan.sdk.core.callback.MzwLoignCallback;
import com.muzhiwan.sdk.core.callback.MzwPayCallback;
import com.muzhiwan.sdk.service.MzwOrder;

import org.json.JSONObject;

import java.util.UUID;

public class MzwSdkController {
    /** Result codes: 1 done, 0 refused or not paid. */
    public static final int OK = 1, FAILED = 0;
    static final String ACCOUNT = "guest";
    private static MzwSdkController instance;
    private boolean ready;
    private String token;

    protected MzwSdkController() {
    }

    public static synchronized MzwSdkController getInstance() {
        if (instance == null) {
            instance = new MzwSdkController();
        }
        return instance;
    }

    /** Sets the screen (2 landscape, else portrait) and answers once the main looper runs. */
    public void init(Activity act, int screen, final MzwInitCallback cb) {
        act.setRequestedOrientation(screen == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            cb.onResult(OK, "init");
        });
    }

    /** Signs in the account; refused before init and after destory. */
    public void doLogin(MzwLoignCallback cb) {
        if (!ready) {
            cb.onResult(FAILED, "sdk not initialised");
            return;
        }
        try {
            token = UUID.randomUUID().toString();
            cb.onResult(OK, new JSONObject().put("account", ACCOUNT).put("token", token).toString());
        } catch (Exception e) {
            cb.onResult(FAILED, e.toString());
        }
    }

    public void doLogout() {
        token = null;
    }

    /** No billing here: every order comes back unpaid. */
    public void doPay(MzwOrder order, MzwPayCallback cb) {
        cb.onResult(FAILED, order);
    }

    public void destory() {
        ready = false;
        token = null;
    }
}

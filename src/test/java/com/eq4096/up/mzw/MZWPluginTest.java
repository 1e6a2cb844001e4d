/*
 * Tests MZWPlugin under Robolectric against a local MZWLoginServer, covering plugin info, SDK
 * startup from mzw_params, login, logout, pay and lifecycle calls. Before each test, host() clears
 * the MzwSdkController singleton, builds an activity as UP.act, makes client the default target
 * and points a fresh service.config at the server. Each test then builds a plugin, usually through
 * start(), and sends JSON requests to exec; Target instances catch the results, and next() runs
 * the main looper until one arrives. useSdk swaps in subclassed controllers to script login or pay
 * outcomes, and stop() shuts the server after each test.
 */
package com.eq4096.up.mzw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.callback_interface;
import com.eq4096.up.core.service;
import com.eq4096.up.server.MZWLoginServer;
import com.muzhiwan.sdk.core.MzwSdkController;
import com.muzhiwan.sdk.core.callback.MzwLoignCallback;
import com.muzhiwan.sdk.core.callback.MzwPayCallback;
import com.muzhiwan.sdk.service.MzwOrder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MZWPluginTest {
    /**
     * A pay request whose price is a decimal string; one test replaces "6.00" with "six" to get an
     * unparsable price.
     */
    static final String PAY = "{\"method\":\"pay\",\"data\":{\"orderId\":\"o-1\",\"item_name\":\"Gems\","
            + "\"item_desc\":\"100 gems\",\"price\":\"6.00\"}}";

    /** Collects the results handed to it; next() idles the main looper until one comes, for 5 s at most. */
    static class Target implements callback_interface {
        /**
         * Holds {status, msg} pairs in arrival order; callback_fun adds to it from any thread, and
         * next() takes from the front.
         */
        final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();

        @Override
        public void callback_fun(Object msg, int status) {
            got.add(new Object[] {status, msg});
        }

        /**
         * Polls for 10 ms at a time and idles the main looper between polls, so results posted
         * there get delivered; after 5 s the assert fails the test. It then checks the status and
         * parses msg as a JSON string.
         */
        JSONObject next(int status) throws Exception {
            long end = System.currentTimeMillis() + 5000;
            Object[] r;
            while ((r = got.poll(10, TimeUnit.MILLISECONDS)) == null) {
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue("no result in 5 s", System.currentTimeMillis() < end);
            }
            assertEquals(status, r[0]);
            return new JSONObject((String) r[1]);
        }
    }

    MZWLoginServer server;
    Target client = new Target();
    Target reply = new Target();

    @Before
    public void host() throws Exception {
        // Clearing the singleton first keeps a controller installed by an earlier test out of this
        // one.
        useSdk(null);
        UP.act = Robolectric.buildActivity(Activity.class).setup().get();
        UP.client = client;
        server = new MZWLoginServer(0);
        // Replacing config outright drops keys such as mzw_init, mzw_params and eq_user left by a
        // previous test.
        service.config = new JSONObject().put("api_url", "http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Puts sdk in the SDK stand-in's place; null makes getInstance() create a new one. */
    static void useSdk(MzwSdkController sdk) throws Exception {
        // instance is a static field, so set() is given a null object.
        Field f = MzwSdkController.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, sdk);
    }

    /**
     * A null params leaves mzw_params unset. The looper is idled once after construction, so work
     * the plugin posts at startup has run before the caller goes on.
     */
    static MZWPlugin start(String params) throws Exception {
        if (params != null) {
            service.config.put("mzw_params", params);
        }
        MZWPlugin plugin = new MZWPlugin();
        shadowOf(Looper.getMainLooper()).idle();
        return plugin;
    }

    @Test
    public void infoNamesThePluginAndWhatItSupports() throws Exception {
        JSONObject info = new JSONObject(new MZWPlugin().getInfo());
        assertEquals("MZW", info.getString("name"));
        assertEquals("0.0.1", info.getString("version"));
        assertEquals("[\"pay\",\"login\",\"logout\",\"getgift\"]", info.getJSONArray("support").toString());
    }

    @Test
    public void sdkStartsWithTheScreenFromParams() throws Exception {
        service.config.put("mzw_params", "{\"screen\":\"landscape\"}");
        new MZWPlugin();
        // mzw_init reads 0 right after construction and 1 only after the looper runs, which is why
        // idle() sits between the two checks.
        assertEquals(0, service.config.getInt("mzw_init"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.config.getInt("mzw_init"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, UP.act.getRequestedOrientation());
    }

    @Test
    public void withoutParamsInitStaysZeroAndOnResumeRetries() throws Exception {
        MZWPlugin plugin = start(null);
        // With no mzw_params, onResume leaves mzw_init at 0. Once params appear, the next onResume
        // sets it to 1, and with no screen given the orientation is portrait.
        plugin.onResume("", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.config.getInt("mzw_init"));
        service.config.put("mzw_params", "{}");
        plugin.onResume("", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.config.getInt("mzw_init"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, UP.act.getRequestedOrientation());
    }

    @Test
    public void autoLoginAnswersTheClient() throws Exception {
        start("{\"auto_login\":true}");
        // The auto login answers UP.client without any exec call, and its userId equals data.id.
        JSONObject r = client.next(0);
        assertEquals(0, r.getInt("ret"));
        assertEquals(r.getJSONObject("data").getInt("id"), r.getInt("userId"));
    }

    @Test
    public void loginIsCheckedByTheServer() throws Exception {
        start("{}").exec("{\"method\":\"login\",\"action\":\"\"}", reply);
        JSONObject r = reply.next(0);
        assertEquals(0, r.getInt("ret"));
        assertEquals("login", r.getString("method"));
        assertEquals("guest", r.getJSONObject("data").getString("account"));
        // A successful login also stores the user under eq_user in service.config, with the same
        // id as the reply's userId.
        assertEquals(r.getInt("userId"), service.config.getJSONObject("eq_user").getInt("id"));
    }

    @Test
    public void loginRefusedBySdkOrServerFails() throws Exception {
        MZWPlugin plugin = start(null);
        plugin.exec("{\"method\":\"login\"}", reply);
        // Without mzw_params the login is answered with status and ret -2.
        assertEquals(-2, reply.next(-2).getInt("ret"));

        // This controller answers every login with code 1 and an empty JSON object, so the plugin
        // replies 1 with an error naming no account and stores no eq_user.
        useSdk(new MzwSdkController() {
            @Override
            public void doLogin(MzwLoignCallback cb) {
                cb.onResult(1, "{}");
            }
        });
        plugin.exec("{\"method\":\"login\"}", reply);
        JSONObject r = reply.next(1);
        assertEquals(1, r.getInt("ret"));
        assertEquals("the login names no account", r.getJSONObject("error").getString("msg"));
        assertFalse(service.config.has("eq_user"));

        // With the server stopped, the same login falls back to -2.
        server.stop();
        plugin.exec("{\"method\":\"login\"}", reply);
        assertEquals(-2, reply.next(-2).getInt("ret"));
    }

    @Test
    public void logoutAnswersTheDefaultTarget() throws Exception {
        MZWPlugin plugin = start("{}");
        plugin.exec("{\"method\":\"login\"}", reply);
        reply.next(0);
        plugin.exec("{\"method\":\"logout\"}", reply);
        JSONObject r = client.next(0);
        assertEquals(0, r.getInt("ret"));
        assertEquals("logout", r.getString("method"));
        assertNull(plugin.eq_user);
        // logout is answered through UP.client even though a reply target was passed, so reply
        // receives nothing.
        assertTrue(reply.got.isEmpty());
    }

    @Test
    public void payLogsInFirstAndReportsTheUnpaidOrder() throws Exception {
        start("{}").exec(PAY, reply);
        // A pay sent without an earlier login still ends in pay_result, with ret -2 and mzw_code
        // 0.
        JSONObject r = reply.next(-2);
        assertEquals("pay_result", r.getString("method"));
        assertEquals(-2, r.getInt("ret"));
        assertEquals(0, r.getInt("mzw_code"));
    }

    @Test
    public void paidOrderCarriesTheRequest() throws Exception {
        final MzwOrder[] paid = new MzwOrder[1];
        MZWPlugin plugin = start("{}");
        plugin.exec("{\"method\":\"login\"}", reply);
        reply.next(0);
        // The controller is swapped only after login, so login runs through the default SDK and
        // only pay is scripted to succeed with code 1.
        useSdk(new MzwSdkController() {
            @Override
            public void doPay(MzwOrder order, MzwPayCallback cb) {
                paid[0] = order;
                cb.onResult(1, order);
            }
        });
        plugin.exec(PAY, reply);
        JSONObject r = reply.next(0);
        assertEquals("pay_result", r.getString("method"));
        assertEquals(1, r.getInt("mzw_code"));
        // Shows the order mapping: price "6.00" becomes money 6.0, item_name becomes productname,
        // item_desc becomes productdesc and orderId becomes extern.
        assertEquals("MzwOrder{money=6.0, productname=Gems, productdesc=100 gems, extern=o-1}", paid[0].toString());
    }

    @Test
    public void payFailsWithoutLoginOrWithABadPrice() throws Exception {
        MZWPlugin plugin = start(null);
        plugin.exec(PAY, reply);
        JSONObject r = reply.next(-2);
        assertEquals("pay_result", r.getString("method"));
        // Before the SDK has started, pay fails with the error nologin.
        assertEquals("nologin", r.getString("error"));

        service.config.put("mzw_params", "{}");
        // After onResume starts the SDK, a non-numeric price fails with an error text containing
        // NumberFormatException.
        plugin.onResume("", null);
        shadowOf(Looper.getMainLooper()).idle();
        plugin.exec(PAY.replace("6.00", "six"), reply);
        r = reply.next(-2);
        assertEquals("pay_result", r.getString("method"));
        assertTrue(r.getString("error"), r.getString("error").contains("NumberFormatException"));
    }

    @Test
    public void onDestroyStopsTheSdkUntilTheNextResume() throws Exception {
        MZWPlugin plugin = start("{}");
        plugin.onDestroy("", null);
        // onDestroy resets mzw_init to 0 at once, and a login sent then gets -2.
        assertEquals(0, service.config.getInt("mzw_init"));
        plugin.exec("{\"method\":\"login\"}", reply);
        reply.next(-2);
        // The next onResume starts the SDK again, and login returns user data.
        plugin.onResume("", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.config.getInt("mzw_init"));
        plugin.exec("{\"method\":\"login\"}", reply);
        assertNotNull(reply.next(0).getJSONObject("data"));
    }
}

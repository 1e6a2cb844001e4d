// The example host: it does the UP host's part for MZWPlugin under Robolectric and runs a file of requests.
// mvn -q test -Dtest=MZWExample -Drequests=examples/requests.txt [-Dmzw_params='{"auto_login":true}']
package com.eq4096.up.mzw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.callback_interface;
import com.eq4096.up.core.service;
import com.eq4096.up.server.MZWLoginServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MZWExample {
    @Test
    public void run() throws Exception {
        // UP.act and UP.client are set before the plugin is built; results sent with a null target
        // go to UP.client, which prints them.
        UP.act = Robolectric.buildActivity(Activity.class).setup().get();
        UP.client = (callback_interface) (msg, status) -> System.out.println("client status=" + status + " " + msg);
        // The server is started first because api_url is built from its port().
        MZWLoginServer server = new MZWLoginServer(0);
        service.config.put("api_url", "http://127.0.0.1:" + server.port() + "/");
        // The property defaults to "{}", so mzw_params is set unless it is passed as an empty
        // string, which leaves the key absent.
        String params = System.getProperty("mzw_params", "{}");
        if (!params.isEmpty()) {
            service.config.put("mzw_params", params);
        }
        MZWPlugin plugin = new MZWPlugin();
        System.out.println(plugin.getInfo());
        printInit();
        // Each line is onResume, onPause, onDestroy, blank, or a request passed to exec as it
        // stands; lifecycle and blank lines fall through to printInit.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            line = line.trim();
            if (line.equals("onResume")) {
                plugin.onResume("", null);
            } else if (line.equals("onPause")) {
                plugin.onPause("", null);
            } else if (line.equals("onDestroy")) {
                plugin.onDestroy("", null);
            } else if (!line.isEmpty()) {
                System.out.println("> " + line);
                CountDownLatch replied = new CountDownLatch(1);
                plugin.exec(line, (callback_interface) (msg, status) -> {
                    System.out.println("reply status=" + status + " " + msg);
                    replied.countDown();
                });
                // Allows up to 5 s: each pass idles the main looper so posted work runs, then
                // waits 10 ms for the reply.
                long end = System.currentTimeMillis() + 5000;
                do {
                    shadowOf(Looper.getMainLooper()).idle();
                } while (!replied.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end);
                if (replied.getCount() > 0) {
                    System.out.println("no reply");
                }
                // Skips printInit, so mzw_init is printed only after lifecycle and blank lines.
                continue;
            }
            printInit();
        }
        server.stop();
    }

    /**
     * Idles the main looper first so posted startup work has run before mzw_init is read; opt
     * yields null when the key is absent.
     */
    private static void printInit() {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("mzw_init " + service.config.opt("mzw_init"));
    }
}

// Stand-in for the UP plug-in host (not in this project): only what MZWPlugin calls.
package com.eq4096.up.core;

import com.eq4096.up.debug.debug;

public class service_callback {
    /** Hands msg and status to target; a null target means UP.client. */
    public static void callback(Object target, String msg, int status) {
        if (target == null) {
            target = UP.client;
        }
        if (target instanceof callback_interface) {
            ((callback_interface) target).callback_fun(msg, status);
        } else {
            debug.out("no target for status=" + status + " " + msg);
        }
    }
}

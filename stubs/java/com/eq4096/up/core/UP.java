// Stand-in for the UP plug-in host (not in this project): only what MZWPlugin calls.
package com.eq4096.up.core;

import android.app.Activity;

public class UP {
    /** The host's current activity. */
    public static Activity act;
    /** The default target for results that nobody waits for. */
    public static Object client;
}

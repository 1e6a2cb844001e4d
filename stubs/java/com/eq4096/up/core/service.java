// Stand-in for the UP plug-in host (not in this project): only what MZWPlugin calls.
package com.eq4096.up.core;

import org.json.JSONObject;

public class service {
    /** The settings that the host shares with its plug-ins. */
    public static JSONObject config = new JSONObject();
}

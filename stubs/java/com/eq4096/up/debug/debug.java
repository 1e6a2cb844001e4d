// Stand-in for the UP plug-in host (not in this project): only what MZWPlugin calls.
package com.eq4096.up.debug;

public class debug {
    public static void out(String line) {
        System.out.println(line);
    }
}

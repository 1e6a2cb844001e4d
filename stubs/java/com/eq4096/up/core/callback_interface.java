// Stand-in for the UP plug-in host (not in this project): only what MZWPlugin calls.
package com.eq4096.up.core;

public interface callback_interface {
    void callback_fun(Object msg, int status);
}

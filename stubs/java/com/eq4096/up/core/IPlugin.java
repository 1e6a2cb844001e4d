// Stand-in for the UP plug-in host (not in this project): only what MZWPlugin calls.
package com.eq4096.up.core;

public interface IPlugin {
    void onResume(String src, Object msg);
    void onPause(String src, Object msg);
    void onDestroy(String src, Object msg);
    void onNewIntent(String src, Object msg);
    void onActivityResult(String src, Object msg);
    String getInfo();
    void exec(String src, Object reply);
}

// Stand-in for the MZW game SDK (sign-in and billing; not in this project): only what MZWPlugin calls.
package com.muzhiwan.sdk.core.callback;

public interface MzwLoignCallback {
    void onResult(int code, String msg);
}

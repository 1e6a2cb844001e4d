// Stand-in for the MZW game SDK (sign-in and billing; not in this project): only what MZWPlugin calls.
package com.muzhiwan.sdk.core.callback;

import com.muzhiwan.sdk.service.MzwOrder;

public interface MzwPayCallback {
    void onResult(int code, MzwOrder order);
}

// Stand-in for the uni-app runtime's Weex layer, the host program that loads this module: a module's base.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    /** Set by the host when it creates the module. */
    public WXSDKInstance mWXSDKInstance;

    /** The host forwards its activity's permission results here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

// Stand-in for the uni-app runtime, the host program that loads this module: a module the host destroys with its page.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniDestroyableModule {
    /** Set by the host when it creates the module. */
    public UniSDKInstance mUniSDKInstance;

    public abstract void destroy();
}

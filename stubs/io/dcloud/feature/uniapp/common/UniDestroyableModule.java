// Stand-in for the uni-app runtime's module base class (its Android SDK is served by no registry).
// The host creates the module, sets mUniSDKInstance, and calls destroy() when the page goes.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniDestroyableModule {
    public AbsSDKInstance mUniSDKInstance;

    public abstract void destroy();
}

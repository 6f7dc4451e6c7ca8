// Stand-in for the uni-app runtime's page instance (its Android SDK is served by no registry).
// It holds the page's Context and hands each global event to the listeners that the page
// registered for that event's name.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class AbsSDKInstance {
    private final Context mContext;
    private final Map<String, List<UniJSCallback>> mGlobalEventListeners = new HashMap<>();

    public AbsSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** What a page does with plus.globalEvent.addEventListener(eventName, listener). */
    public void addGlobalEventListener(String eventName, UniJSCallback listener) {
        if (!mGlobalEventListeners.containsKey(eventName)) {
            mGlobalEventListeners.put(eventName, new ArrayList<UniJSCallback>());
        }
        mGlobalEventListeners.get(eventName).add(listener);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        List<UniJSCallback> listeners = mGlobalEventListeners.get(eventName);
        if (listeners != null) {
            for (UniJSCallback listener : listeners) {
                listener.invoke(params);
            }
        }
    }
}

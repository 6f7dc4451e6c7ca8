/*
 * Exposes screenshot control to uni-app JavaScript: starting and stopping the shared
 * ScreenShotHelper's observers, and blocking or allowing screen capture by setting or clearing
 * FLAG_SECURE on the Activity behind the instance's context. Each method answers its callback with
 * a success flag, a numeric code and a message. isListen records whether this module started
 * listening, so stop and destroy remove the observers only when this module added them.
 */
package com.fendetra.screenshot;

import android.app.Application;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ActivityUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

public class ScreenshotModule extends UniDestroyableModule {

    /**
     * True only after this module's start call registered the observers; a start that finds
     * listening already active leaves it false.
     */
    private Boolean isListen = false;

    @UniJSMethod(uiThread = true)
    public void onStartListenScreenshot(UniJSCallback callback) {
        JSONObject data = new JSONObject();
        // The event target is set only when this call newly registers, so a second module's start
        // gets code 400 and does not take over the events.
        if (getScreenShotHelper().onAddListen()) {
            isListen = true;
            getScreenShotHelper().onSetScreenShotListener(mUniSDKInstance);
            data.put("success", true);
            data.put("code", 200);
            data.put("msg", "监听屏幕截图成功！");
        } else {
            data.put("success", false);
            data.put("code", 400);
            data.put("msg", "禁止重复添加截屏事件!");
        }
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = true)
    public void onStopListenScreenshot(UniJSCallback callback) {
        JSONObject data = new JSONObject();
        if (isListen) {
            isListen = false;
            data.put("success", true);
            data.put("code", 200);
            data.put("msg", "停止监听截屏成功!");
            getScreenShotHelper().onRemoveListener();
        } else {
            data.put("success", false);
            data.put("code", 400);
            data.put("msg", "未监听截屏事件!");
        }
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = true)
    public void onDisableScreenshot(UniJSCallback callback) {
        // FLAG_SECURE makes the system block screenshots and screen recording of this window until
        // onEnableScreenshot clears it.
        ActivityUtils.getActivityByContext(mUniSDKInstance.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        JSONObject data = new JSONObject();
        data.put("success", true);
        data.put("code", 200);
        data.put("msg", "已禁止屏幕截图!");
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = true)
    public void onEnableScreenshot(UniJSCallback callback) {
        ActivityUtils.getActivityByContext(mUniSDKInstance.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        JSONObject data = new JSONObject();
        data.put("success", true);
        data.put("code", 200);
        data.put("msg", "已允许屏幕截图!");
        callback.invoke(data);
    }

    private ScreenShotHelper getScreenShotHelper() {
        // Passes the application context, which get stores before the singleton is first built.
        return ScreenShotHelper.get((Application) mUniSDKInstance.getContext().getApplicationContext());
    }

    @Override
    public void destroy() {
        // Only the module that started listening removes the shared observers.
        if (isListen) {
            getScreenShotHelper().onRemoveListener();
        }
        isListen = false;
    }
}

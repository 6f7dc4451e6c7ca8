/*
 * Runs one Robolectric page as a uni-app host would. It reads the plugin class from package.json,
 * creates that module with a fresh Activity as its context, and calls its JS methods by name
 * through reflection. The order of steps matters: the media provider is registered before any
 * insert, and the onScreenshot listener is added before listening starts. Each saved image gets
 * its own main-looper time, and the module is stopped and destroyed last. Results are printed
 * rather than asserted: every callback answer, every event and the FLAG_SECURE state after each
 * toggle.
 */
package com.fendetra.screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fendetra.screenshot.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

/**
 * Plays the uni-app host for one page: loads the module that package.json names, calls its JS
 * methods by name, saves images to the media store and prints every callback and event.
 * Start it with: mvn -B -q test -Dtest=UniAppExample [-Dimages=path,path]
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppExample {
    /**
     * Used when no -Dimages property is given: one .png under Pictures/Screenshots and one .jpg
     * under DCIM/Camera, split on the comma below.
     */
    private static final String DEFAULT_IMAGES = "/storage/emulated/0/Pictures/Screenshots/Screenshot_20261216-103000.png,"
            + "/storage/emulated/0/DCIM/Camera/IMG_20261216_103100.jpg";

    @Test
    public void run() throws Exception {
        // Routes resolver calls for MediaStore.AUTHORITY to MediaStoreProvider; without it the
        // inserts below have no provider to reach.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();

        // The path is relative, so package.json is read from the JVM's working directory, which
        // for mvn is the project root.
        JSONObject descriptor = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8));
        // Only the first entry of the plugins array is used; a missing key gives null from
        // fastjson and a NullPointerException on the next lookup.
        JSONObject plugin = descriptor.getJSONObject("_dp_nativeplugin").getJSONObject("android")
                .getJSONArray("plugins").getJSONObject(0);
        // Needs an accessible no-argument constructor, and throws ClassCastException if the class
        // is not a UniDestroyableModule.
        UniDestroyableModule module = (UniDestroyableModule) Class.forName(plugin.getString("class")).newInstance();
        module.mUniSDKInstance = new AbsSDKInstance(page);
        module.mUniSDKInstance.addGlobalEventListener("onScreenshot", event -> System.out.println("onScreenshot: " + event));

        call(module, "onStartListenScreenshot");
        // Paths are not trimmed, so -Dimages=a, b yields "a" and " b".
        for (String path : System.getProperty("images", DEFAULT_IMAGES).split(",")) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            values.put(MediaStore.Images.Media.MIME_TYPE, path.endsWith(".png") ? "image/png" : "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            page.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            System.out.println("saved " + path);
            // Advancing the main looper by 600 ms runs whatever was posted with a delay up to
            // that, so each image is handled before the next is saved.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        call(module, "onDisableScreenshot");
        System.out.println("FLAG_SECURE: " + ((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        call(module, "onEnableScreenshot");
        System.out.println("FLAG_SECURE: " + ((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        call(module, "onStopListenScreenshot");
        module.destroy();
    }

    private static void call(UniDestroyableModule module, String name) throws Exception {
        Method method = module.getClass().getMethod(name, UniJSCallback.class);
        if (!method.isAnnotationPresent(UniJSMethod.class)) {
            throw new IllegalStateException(name + " is not marked @UniJSMethod");
        }
        // The cast gives the lambda a target type, which invoke's Object varargs cannot; each
        // answer prints prefixed with the method's name.
        method.invoke(module, (UniJSCallback) data -> System.out.println(name + ": " + data));
    }
}

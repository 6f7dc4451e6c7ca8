/*
 * Tests ScreenshotModule under Robolectric, each on a fresh Activity set as the module's page,
 * with MediaStoreProvider registered so images can be saved through the content resolver. Start
 * and stop are checked through the code in their first callback answer, FLAG_SECURE through the
 * activity's window flags, and detection through the onScreenshot events that the page listener
 * collects after the main looper is advanced 600 ms. The tests pin down that a second start is
 * refused while listening, that destroy ends only listening its own module started, and which
 * saved images fire an event.
 */
package com.fendetra.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.fendetra.screenshot.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.AbsSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotModuleTest {
    private Activity activity;
    private ScreenshotModule module;
    /**
     * Every onScreenshot payload in arrival order; JUnit builds a new test instance per test, so
     * the list starts empty each time.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new ScreenshotModule();
        module.mUniSDKInstance = new AbsSDKInstance(activity);
        module.mUniSDKInstance.addGlobalEventListener("onScreenshot", events::add);
    }

    @After
    public void tearDown() {
        // Ends any listening a test left running; a test that already destroyed the module gets a
        // second destroy here.
        module.destroy();
    }

    /**
     * Reads the code from the first answer, so the module must answer before returning; an empty
     * list throws IndexOutOfBoundsException.
     */
    private int start() {
        List<Object> answers = new ArrayList<>();
        module.onStartListenScreenshot(answers::add);
        return ((JSONObject) answers.get(0)).getIntValue("code");
    }

    private int stop() {
        List<Object> answers = new ArrayList<>();
        module.onStopListenScreenshot(answers::add);
        return ((JSONObject) answers.get(0)).getIntValue("code");
    }

    /**
     * Saves through the resolver, so the row reaches MediaStoreProvider, which stores it and
     * notifies its URI.
     */
    private void addImage(String path, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.MIME_TYPE, path.endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * nanoTime keeps each path distinct, so a repeated path happens only on purpose, as in the
     * repeat test.
     */
    private static String screenshotPath() {
        return "/storage/emulated/0/Pictures/Screenshots/Screenshot_" + System.nanoTime() + ".png";
    }

    /**
     * Advances the main looper clock by 600 ms and runs every task due by then.
     */
    private static void runMainLooperPast500ms() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void startAnswers200ThenRefusesASecondStart() {
        // First start answers 200; the second, with listening still on, answers 400.
        assertEquals(200, start());
        assertEquals(400, start());
    }

    @Test
    public void stopAnswers400WhenNotListeningAnd200AfterAStart() {
        assertEquals(400, stop());
        start();
        assertEquals(200, stop());
    }

    @Test
    public void forbidAndAllowScreenshotsSetAndClearFlagSecure() {
        List<Object> answers = new ArrayList<>();
        module.onDisableScreenshot(answers::add);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        module.onEnableScreenshot(answers::add);
        assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(200, ((JSONObject) answers.get(0)).getIntValue("code"));
        assertEquals(200, ((JSONObject) answers.get(1)).getIntValue("code"));
    }

    @Test
    public void destroyEndsListeningOnlyOfTheModuleThatStartedIt() {
        start();
        ScreenshotModule other = new ScreenshotModule();
        // other shares the page instance but never started, so its destroy must leave listening
        // on: start still answers 400 until module itself is destroyed.
        other.mUniSDKInstance = module.mUniSDKInstance;
        other.destroy();
        assertEquals(400, start());
        module.destroy();
        assertEquals(200, start());
    }

    @Test
    public void aSavedScreenshotFiresOnScreenshotWithItsPath() {
        start();
        String path = screenshotPath();
        addImage(path, System.currentTimeMillis());
        runMainLooperPast500ms();
        assertEquals(1, events.size());
        JSONObject event = (JSONObject) events.get(0);
        assertEquals(200, event.getIntValue("code"));
        assertEquals(path, event.getString("data"));

        // A .jpg under DCIM/Camera is expected to fire nothing, so the count stays 1.
        addImage("/storage/emulated/0/DCIM/Camera/IMG_" + System.nanoTime() + ".jpg", System.currentTimeMillis());
        runMainLooperPast500ms();
        assertEquals(1, events.size());
    }

    @Test
    public void repeatsUntakenImagesAndStoppedListenersFireNothingMore() {
        start();
        String path = screenshotPath();
        // The same path saved twice before the looper runs is expected to yield one event, not
        // two.
        addImage(path, System.currentTimeMillis());
        addImage(path, System.currentTimeMillis());
        runMainLooperPast500ms();
        assertEquals(1, events.size());

        // A date taken of 0 is expected to fire nothing.
        addImage(screenshotPath(), 0);
        runMainLooperPast500ms();
        assertEquals(1, events.size());

        // After stop, even a fresh screenshot path fires nothing.
        stop();
        addImage(screenshotPath(), System.currentTimeMillis());
        runMainLooperPast500ms();
        assertEquals(1, events.size());
    }
}

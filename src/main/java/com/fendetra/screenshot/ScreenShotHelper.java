/*
 * Detects new screenshots by watching the MediaStore image tables and passes each accepted file
 * path to a uni-app instance as an "onScreenshot" global event. A single shared instance is built
 * lazily through get() and registers two ContentObservers, one on the internal image URI and one
 * on the external one. Each change queries the newest image, filters it by timestamps and by
 * keywords in its path, and stores the path in mLastData. Reports are debounced by a Runnable
 * posted 500 ms later on the main handler, which reads mLastData and any query error and fires the
 * event on the instance given to onSetScreenShotListener.
 */
package com.fendetra.screenshot;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class ScreenShotHelper {
    private AbsSDKInstance mUniSDKInstance;
    private ContentObserver mInternalObserver;
    private ContentObserver mExternalObserver;
    /**
     * Set when the latest query throws, so shotCallBack reports an error instead of a path; each
     * new change clears it first.
     */
    private Exception mQueryException = null;
    /**
     * Static so get can store it before the Instance holder first builds the singleton, whose
     * constructor reads it.
     */
    private static Application mApplication;
    /**
     * Path of the last image accepted as a screenshot; repeat notifications for the same file are
     * filtered against it, and shotCallBack reports it as the result.
     */
    private String mLastData;
    private ContentResolver mResolver;
    private static Point sScreenRealSize;
    /**
     * Lower-case substrings that isScreenShot looks for in the lower-cased file path.
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "snap", "截屏"
    };
    /**
     * Columns for the query used up to API level Q, read by name in the older branch.
     */
    private static final String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED
    };
    /**
     * Columns for the query used above API level Q; of these, only DATA, DATE_TAKEN and DATE_ADDED
     * are read.
     */
    private final static String[] ScreenShotProjection = new String[]{
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media._ID};

    public ScreenShotHelper() {
        if (sScreenRealSize == null) {
            sScreenRealSize = getRealScreenSize();
        }
    }

    /**
     * Stores the application before reading Instance.mInstance, because the holder's static
     * initializer runs on that first read and the constructor's getRealScreenSize needs
     * mApplication.
     */
    public static ScreenShotHelper get(Application context) {
        mApplication = context;
        return Instance.mInstance;
    }

    /**
     * 开始截屏监听
     * <p>
     * 注意：请确保获取了读取媒体文件权限
     *
     * @return 是否新注册了监听，已在监听时返回 false
     */
    public boolean onAddListen() {
        // mInternalObserver also serves as the listening flag; onRemoveListener nulls it so a
        // later call can register again.
        if (mInternalObserver == null) {
            mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, MainHandler.get());
            mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MainHandler.get());
            mResolver = mApplication.getContentResolver();
            //注册内容观察者
            mResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, mInternalObserver);
            mResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, mExternalObserver);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 停止截屏监听
     */
    public void onRemoveListener() {
        // Returns without doing anything if listening never started or has already been stopped.
        if (mResolver == null || mInternalObserver == null) {
            return;
        }
        mResolver.unregisterContentObserver(mInternalObserver);
        mResolver.unregisterContentObserver(mExternalObserver);
        mInternalObserver = null;
        mExternalObserver = null;
    }

    public void onSetScreenShotListener(AbsSDKInstance uniSDKInstance) {
        mUniSDKInstance = uniSDKInstance;
    }


    /**
     * Forwards every change on one image table to handleMediaContentChange, together with the URI
     * it was registered for.
     */
    private class MediaContentObserver extends ContentObserver {

        private final Uri mContentUri;

        /**
         * onAddListen passes the main-thread Handler, so onChange runs on the main thread, as
         * shotCallBack does, and the two never touch the shared fields at once.
         */
        MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handleMediaContentChange(mContentUri);
        }
    }

    /**
     * Runs on the main thread for each change. Above Q it reads the newest png or jpeg row from
     * the external Files table, ordered by _ID descending; otherwise it reads the newest row of
     * the changed table by date_added. The single row is then screened as follows: an empty path
     * is ignored, a repeat of the last path is handled separately, an unreliable DATE_TAKEN
     * cancels any pending report, and a keyword match records the path and schedules a report.
     */
    private void handleMediaContentChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            // Cleared on every change so an earlier query error is not reported together with a
            // later success.
            mQueryException = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                String selection = "media_type=1 AND mime_type=? or mime_type=?";
                String[] selectionArgs = new String[]{"image/png", "image/jpeg"};
                String sortOrder = MediaStore.Files.FileColumns._ID + " DESC";
                Uri queryUri = MediaStore.Files.getContentUri("external");
                Bundle queryArgs = createSqlQueryBundle(selection, selectionArgs, sortOrder);
                cursor = mResolver.query(queryUri, ScreenShotProjection, queryArgs, null);
            } else {
                cursor = mResolver.query(contentUri, MEDIA_PROJECTIONS, null, null, "date_added desc limit 1");
            }
            if (cursor == null) {
                return;
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                if (!cursor.moveToFirst()) {
                    return;
                }
                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));

                if (data.length() > 0) {
                    if (TextUtils.equals(mLastData, data)) {
                        // Re-arms the report only when DATE_TAKEN is less than 10800 ms before
                        // now. For example, a repeat 3000 ms after the capture gives 3000 < 10800
                        // and starts a fresh 500 ms delay; an older repeat is ignored.
                        if (System.currentTimeMillis() - dateTaken < 10800) {
                            MainHandler.get().removeCallbacks(shotCallBack);
                            MainHandler.get().postDelayed(shotCallBack, 500);
                        }
                        return;
                    } else if (dateTaken == 0 || dateTaken == dateAdded * 1000) {
                        MainHandler.get().removeCallbacks(shotCallBack);
                        return;
                    }

                    if (isScreenShot(data)) {
                        // Removing before posting collapses a burst of changes into one report,
                        // sent 500 ms after the last change.
                        MainHandler.get().removeCallbacks(shotCallBack);
                        mLastData = data;
                        MainHandler.get().postDelayed(shotCallBack, 500);
                    }
                }

            } else if (cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);

                String data = cursor.getString(dataIndex);
                long dateTaken = cursor.getLong(dateTakenIndex);
                long dateAdded = cursor.getLong(dateAddedIndex);

                if (data.length() > 0) {
                    // Up to Q, a repeat of the last path is dropped without re-arming the report.
                    if (TextUtils.equals(mLastData, data)) {
                        return;
                    } else if (dateTaken == 0 || dateTaken == dateAdded * 1000) {
                        MainHandler.get().removeCallbacks(shotCallBack);
                        return;
                    }

                    if (isScreenShot(data)) {
                        MainHandler.get().removeCallbacks(shotCallBack);
                        mLastData = data;
                        MainHandler.get().postDelayed(shotCallBack, 500);
                    }
                }


            }
        } catch (Exception e) {
            // The error goes through the same delayed callback, but shotCallBack fires only if
            // mLastData was already set by an earlier accepted shot.
            mQueryException = e;
            MainHandler.get().postDelayed(shotCallBack, 500);
        } finally {
            // The finally block closes the cursor on every early return as well as after an
            // exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the Bundle form of query arguments used by the query overload that takes a Bundle.
     * Returns null only when all three inputs are null; otherwise it always adds a one-row limit
     * through the raw "android:query-arg-sql-limit" key.
     */
    private Bundle createSqlQueryBundle(String selection, String[] selectionArgs, String sortOrder) {
        if (selection == null && selectionArgs == null && sortOrder == null) {
            return null;
        }
        Bundle queryArgs = new Bundle();
        if (selection != null) queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        if (selectionArgs != null) queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        if (sortOrder != null) queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        queryArgs.putString("android:query-arg-sql-limit", "1 offset 0");
        return queryArgs;
    }

    /**
     * Rejects paths shorter than two characters. For example, a path ending in
     * "Screenshots/Screenshot_1.png" lower-cases to text containing "screenshot" and matches.
     */
    private boolean isScreenShot(String data) {
        if (data == null || data.length() < 2) {
            return false;
        }
        String lowerCase = data.toLowerCase();
        for (String keyword : KEYWORDS) {
            if (lowerCase.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns (0,0) when the window manager is null, on API levels below 17, or on an exception,
     * because the Point is only filled by getRealSize.
     */
    private Point getRealScreenSize() {
        Point point = new Point();
        try {
            WindowManager windowManager = (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display defaultDisplay = windowManager.getDefaultDisplay();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    defaultDisplay.getRealSize(point);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return point;
    }

    /**
     * Holder idiom: mInstance is created the first time Instance is accessed, which happens only
     * in get.
     */
    private static class Instance {
        static ScreenShotHelper mInstance = new ScreenShotHelper();
    }

    /**
     * Fires only while listening (mInternalObserver non-null) and after at least one path has been
     * accepted. While mQueryException is set, the code 500 error payload is sent in place of the
     * success payload.
     */
    private final Runnable shotCallBack = new Runnable() {
        @Override
        public void run() {
            if (mLastData != null && mInternalObserver != null) {
                JSONObject data = new JSONObject();
                if (mQueryException != null) {
                    data.put("success", false);
                    data.put("code", 500);
                    data.put("msg", "查询出错!");
                    data.put("err", mQueryException.getMessage());
                } else {
                    data.put("success", true);
                    data.put("code", 200);
                    data.put("msg", "屏幕截图成功!");
                    data.put("data", mLastData);
                }
                mUniSDKInstance.fireGlobalEventCallback("onScreenshot", data);
            }
        }
    };
}

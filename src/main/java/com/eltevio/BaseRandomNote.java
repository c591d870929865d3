/*
 * Drives home-screen note widgets whose subclasses supply only a layout id. A repeating alarm from
 * onEnabled, or a widget update broadcast, reaches onUpdate, which reads a URL from the "DATA"
 * preferences, fetches JSON on a background thread and hands the parsed NoteData to updateWidgetUI
 * on the main looper. updateWidgetUI fills in the text and hint, then starts one thread per image.
 * Each image thread posts its bitmap and a count back to the main looper, and the views are pushed
 * once, either when every image is counted or after 5000 ms. Static maps keyed by class name and
 * widget ids keep a fetch cooldown across provider instances.
 */
package com.eltevio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;

import java.util.concurrent.TimeUnit;

public abstract class BaseRandomNote extends AppWidgetProvider {
    /**
     * Sent by the alarm and by the first broadcast in onEnabled, and matched by the branch in
     * onReceive, since the base receiver ignores actions it does not know.
     */
    protected static final String UPDATE_ACTION = "com.eltevio.UPDATE_WIDGET";
    /**
     * Alarm period in milliseconds; each tick reaches onUpdate, where the six-hour cooldown
     * decides whether a fetch starts.
     */
    protected static final long REFRESH_INTERVAL = 5 * 1000; // 5秒
    protected static final String TAG = "RandomNote";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call still dispatches standard widget actions, such as the update broadcast
        // SharedStorage sends, to onUpdate.
        super.onReceive(context, intent);
        if (UPDATE_ACTION.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Ids are gathered for the concrete subclass only, so an alarm registered by
            // RandomNote4x4 refreshes only 4x4 widgets.
            ComponentName componentName = new ComponentName(context, getClass());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Both maps are static and keyed by subclass name and widget ids. Each widget size, and a
     * widget added later, keeps its own timestamps, and they reset when the process restarts.
     */
    private static final java.util.Map<String, Long> lastUpdateTimeMap = new java.util.HashMap<>();
    private static final java.util.Map<String, Long> lastNetworkRequestTimeMap = new java.util.HashMap<>();
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "【DEBUG】开始更新小部件: " + getClass().getSimpleName());
        // The key joins the class name and the whole id array: ids {3, 7} on RandomNote2x2 give
        // "com.eltevio.RandomNote2x2[3, 7]", so a different grouping of the same widgets gets a
        // separate cooldown.
        String widgetKey = getClass().getName() + java.util.Arrays.toString(appWidgetIds);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        SharedPreferences prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // SharedStorage.set writes this value, and onUpdate only reads it.
        String url = prefs.getString("appData", "");
        
        // 检查 URL 是否有效
        if (url == null || url.isEmpty()) {
            views.setTextViewText(R.id.appwidget_text, "请先登录");
            appWidgetManager.updateAppWidget(appWidgetIds, views);
            return;
        }

        // 网络请求冷却时间检查（6小时）
        long lastNetworkRequest = lastNetworkRequestTimeMap.getOrDefault(widgetKey, 0L);
        long currentTime = System.currentTimeMillis();
        // 6 × 60 × 60 × 1000 = 21,600,000 ms, which fits in int arithmetic. A key that was never
        // stamped defaults to 0, so its difference is far larger and the fetch proceeds.
        if (currentTime - lastNetworkRequest < 6 * 60 * 60 * 1000) { // 6小时的毫秒数
            Log.d(TAG, "【DEBUG】跳过更新，上次请求时间: " + 
                (currentTime - lastNetworkRequest)/1000 + "秒前");
            // A skip leaves the views untouched, so the widget keeps the note or error it last
            // showed.
            return;
        }

        // 显示加载状态
        views.setTextViewText(R.id.appwidget_text, "正在加载...");
        // The loading text is pushed before the thread starts, so it stays visible for as long as
        // the request takes.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
        
        // 更新最后一次更新时间和网络请求时间
        lastUpdateTimeMap.put(widgetKey, currentTime);
        // The time is stamped before the request starts; a failed request removes it, so the next
        // alarm fetches again.
        lastNetworkRequestTimeMap.put(widgetKey, currentTime);
        Log.d(TAG, "【DEBUG】更新时间记录: " + widgetKey);
        
        // 创建网络请求线程
        new Thread(() -> {
            try {
                Log.d(TAG, "【DEBUG】开始网络请求: " + url);
                java.net.URL requestUrl = new java.net.URL(url);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) requestUrl.openConnection();
                // Asking for the response code opens the connection. For an error status,
                // getInputStream below throws, and the catch shows the failure text.
                Log.d(TAG, "【DEBUG】HTTP响应码: " + conn.getResponseCode());
                java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(conn.getInputStream()));
                
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line breaks, so the body is joined into one line before JSON
                // parsing.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                conn.disconnect();

                // 解析 JSON 数据
                org.json.JSONObject json = new org.json.JSONObject(response.toString());
                
                // 创建 NoteData 对象
                NoteData noteData = new NoteData();
                // getString and getJSONArray throw when "text", "hint" or "imgs" is missing, which
                // also leads to the failure branch. An empty "imgs" array gives a zero-length
                // imageUrls.
                noteData.text = json.getString("text");
                noteData.hint = json.getString("hint");
                
                // 解析图片数组
                org.json.JSONArray imgs = json.getJSONArray("imgs");
                noteData.imageUrls = new String[imgs.length()];
                for (int i = 0; i < imgs.length(); i++) {
                    noteData.imageUrls[i] = imgs.getString(i);
                }

                Log.d(TAG, "【DEBUG】解析到的数据: " + response.toString());

                // 在主线程更新UI
                new Handler(Looper.getMainLooper()).post(() -> {
                    updateWidgetUI(context, appWidgetManager, appWidgetIds, noteData);
                });
                
            } catch (Exception e) {
                Log.e(TAG, "【ERROR】网络请求失败", e);
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The removal runs on the main looper, the same thread that reads and writes
                    // the map in onUpdate, so the map is never touched from the network thread.
                    lastNetworkRequestTimeMap.remove(widgetKey);
                    RemoteViews errorViews = new RemoteViews(context.getPackageName(), getLayoutId());
                    errorViews.setTextViewText(R.id.appwidget_text, "加载失败，请检查网络连接");
                    appWidgetManager.updateAppWidget(appWidgetIds, errorViews);
                });
            }
        }).start();
    }

    /**
     * Builds a fresh RemoteViews, so the loading text is replaced, and changes that one views
     * object until the single push decided by finalUpdate.
     */
    private void updateWidgetUI(Context context, AppWidgetManager appWidgetManager, 
                               int[] appWidgetIds, NoteData noteData) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        
        // 添加点击事件
        Intent launchIntent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
        views.setOnClickPendingIntent(R.id.bottom_container, pendingIntent);
        
        // 更新文本
        views.setTextViewText(R.id.appwidget_text, noteData.text);
        
        // 更新提示文本
        if (noteData.hint != null && !noteData.hint.trim().isEmpty()) {
            views.setViewVisibility(R.id.bottom_hint, View.VISIBLE);
            views.setTextViewText(R.id.bottom_hint, noteData.hint);
        } else {
            views.setViewVisibility(R.id.bottom_hint, View.GONE);
        }
        
        // 加载图片
        int[] imageViewIds = {
            R.id.image1, R.id.image2, R.id.image3, 
            R.id.image4, R.id.image5
        };
        
        // 先隐藏所有图片视图
        for (int viewId : imageViewIds) {
            // Because every view is hidden first, views for failed images, or beyond the image
            // count, stay hidden; only a successful load sets its view back to VISIBLE.
            views.setViewVisibility(viewId, View.GONE);
        }
        
        if (noteData.imageUrls != null) {
            // At most five images are shown: seven URLs give totalImages 5, and the last two are
            // never loaded. Zero URLs give 0, the loop does nothing, and only the 5000 ms timeout
            // pushes the views.
            final int totalImages = Math.min(noteData.imageUrls.length, imageViewIds.length);
            // Single-element arrays let loadImage and the Runnable change shared counts. They and
            // the views change only on the main looper, where updateWidgetUI is posted.
            final int[] loadedImagesCount = {0};
            final boolean[] hasUpdated = {false};  // 防止重复更新
            final Handler handler = new Handler(Looper.getMainLooper());
            
            // 设置5秒超时回调
            final Runnable finalUpdate = new Runnable() {
                @Override
                public void run() {
                    // The flag makes the push happen once, whether the timeout or checkAndUpdate
                    // reaches it first.
                    if (!hasUpdated[0]) {
                        hasUpdated[0] = true;
                        Log.d(TAG, "【DEBUG】执行最终更新，已加载图片数：" + loadedImagesCount[0]);
                        appWidgetManager.updateAppWidget(appWidgetIds, views);
                    }
                }
            };
            
            // 设置超时回调
            handler.postDelayed(finalUpdate, 5000);
            
            // 加载图片
            for (int i = 0; i < totalImages; i++) {
                final int index = i;
                // An empty entry counts as done at once. If every entry is empty, the last
                // checkAndUpdate call in this loop pushes the views without waiting.
                if (noteData.imageUrls[i] != null && !noteData.imageUrls[i].isEmpty()) {
                    // Each image gets its own thread, so images load in parallel and can finish in
                    // any order.
                    new Thread(() -> loadImage(context, noteData.imageUrls[index], index, views, imageViewIds,
                             loadedImagesCount, totalImages, appWidgetManager, appWidgetIds,
                             handler, finalUpdate)).start();
                } else {
                    // 如果URL为空，也算作处理完成
                    loadedImagesCount[0]++;
                    checkAndUpdate(loadedImagesCount[0], totalImages, appWidgetManager, 
                                 appWidgetIds, views, handler, finalUpdate);
                }
            }
        }
    }

    /**
     * Runs on its own thread, as Glide's blocking get refuses the main thread, and posts the views'
     * changes and the count to the main looper. It makes up to three attempts of at most 3000 ms
     * each, with 1000 ms between them: worst case 3 × 3000 + 2 × 1000 = 11,000 ms per image.
     */
    private void loadImage(Context context, String url, int index, RemoteViews views, 
                          int[] imageViewIds, int[] loadedImagesCount, int totalImages,
                          AppWidgetManager appWidgetManager, int[] appWidgetIds,
                          Handler handler, Runnable finalUpdate) {
        try {
            int retryCount = 0;
            final int MAX_RETRIES = 3;
            final int TIMEOUT_MS = 3000; // 3秒超时
            
            // A null bitmap also advances retryCount, with no pause, so it uses up an attempt
            // without the one-second wait.
            while (retryCount < MAX_RETRIES) {
                try {
                    Bitmap bitmap = Glide.with(context.getApplicationContext())
                            .asBitmap()
                            .load(url)
                            .submit()
                            .get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    
                    if (bitmap != null) {
                        handler.post(() -> {
                            views.setImageViewBitmap(imageViewIds[index], bitmap);
                            views.setViewVisibility(imageViewIds[index], View.VISIBLE);
                        });
                        Log.d(TAG, "【DEBUG】成功加载图片 " + (index + 1));
                        break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "【ERROR】加载图片失败，重试 " + (retryCount + 1) + "/" + MAX_RETRIES, e);
                    // After the last failed attempt there is no sleep, so the thread counts itself
                    // without extra delay.
                    if (retryCount == MAX_RETRIES - 1) {
                        // 最后一次重试失败
                        Log.e(TAG, "【ERROR】图片加载最终失败: " + url);
                    } else {
                        Thread.sleep(1000); // 重试前等待1秒
                    }
                }
                retryCount++;
            }
        } catch (Exception e) {
            // Also reached when Thread.sleep is interrupted, which ends the retries early.
            Log.e(TAG, "【ERROR】图片加载过程发生异常: " + url, e);
        } finally {
            // The finally block posts exactly one increment per started thread, success or
            // failure, so the count reaches totalImages once all threads end.
            handler.post(() -> {
                loadedImagesCount[0]++;
                checkAndUpdate(loadedImagesCount[0], totalImages, appWidgetManager,
                             appWidgetIds, views, handler, finalUpdate);
            });
        }
    }

    /**
     * Runs on the main looper after the count has been incremented. With totalCount 3, the calls
     * at 1 and 2 only log; the call at 3 cancels the pending timeout and pushes the views at once.
     */
    private void checkAndUpdate(int loadedCount, int totalCount, AppWidgetManager appWidgetManager,
                              int[] appWidgetIds, RemoteViews views, Handler handler, Runnable finalUpdate) {
        Log.d(TAG, "【DEBUG】已加载图片数: " + loadedCount + "/" + totalCount);
        if (loadedCount >= totalCount) {
            handler.removeCallbacks(finalUpdate);
            finalUpdate.run();
        }
    }

    /**
     * Starts the alarm with its first tick now, and also broadcasts UPDATE_ACTION directly, so the
     * first refresh does not depend on alarm delivery.
     */
    @Override
    public void onEnabled(Context context) {
        // 当第一个小部件添加时，启动定时更新
        Intent intent = new Intent(context, getClass());
        intent.setAction(UPDATE_ACTION);
        // Request code 0 and an intent naming this subclass with UPDATE_ACTION identify the alarm.
        // onDisabled builds an equal PendingIntent, so cancel finds it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 
            PendingIntent.FLAG_IMMUTABLE);
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device; a tick that falls while it sleeps is delivered
        // when it next wakes.
        alarmManager.setRepeating(
            AlarmManager.RTC,
                System.currentTimeMillis(),
            REFRESH_INTERVAL,
            pendingIntent
        );
        
        // 立即触发一次更新
        context.sendBroadcast(intent);
    }

    @Override
    public void onDisabled(Context context) {
        // 当最后一个小部件移除时，停止定时更新
        Intent intent = new Intent(context, getClass());
        intent.setAction(UPDATE_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE);
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The prefix ends in "[" because widgetKey appends Arrays.toString. Every key of this subclass
     * is cleared, e.g. both "…RandomNote4x4[5]" and "…RandomNote4x4[5, 9]", not only keys holding
     * this widget id.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId, Bundle newOptions) {
        // 当小部件大小变化时，重新计算布局
        updateAppWidget(context, appWidgetManager, appWidgetId);
        // The new layout holds no note, so the next alarm fetches it again.
        lastNetworkRequestTimeMap.keySet().removeIf(key -> key.startsWith(getClass().getName() + "["));
    }

    /**
     * Chooses the layout from the minimum size in dp: 300 × 300 gives 4x4, 300 × 180 gives 4x2,
     * and any width under 250 gives 2x2 whatever the height. The views carry click handlers and no
     * text.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // 获取当前小部件的尺寸
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // A missing key reads as 0, which falls through to the 2x2 layout.
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);  // 通常以dp为单位
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT); // 通常以dp为单位
        
        int layoutId;
        // 根据以dp为单位的宽高选择布局
        if (minWidth >= 250 && minHeight >= 250) {
            layoutId = R.layout.random_note_4x4;
        } else if (minWidth >= 250) {
            layoutId = R.layout.random_note_4x2;
        } else {
            layoutId = R.layout.random_note_2x2;
        }

        // 添加点击事件
        Intent launchIntent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
        views.setOnClickPendingIntent(R.id.bottom_container, pendingIntent);
        
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * onUpdate and updateWidgetUI inflate this layout whatever the widget's current size.
     */
    protected abstract int getLayoutId();
}

/*
 * Exposes a React Native module named "SharedStorage" whose set method stores a string under
 * "appData" in the "DATA" preferences; BaseRandomNote fetches that string as its URL. After
 * storing it, the module sends the standard widget update broadcast to each of the three provider
 * classes, with their current ids.
 */
package com.eltevio;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SharedStorage extends  ReactContextBaseJavaModule {
    ReactApplicationContext context;

    public SharedStorage(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod
    public void set(String value){
        SharedPreferences   sharedPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =   sharedPreferences.edit();
        editor.putString("appData", value);
        // commit writes synchronously, so the value is stored before the broadcasts make onUpdate
        // read it.
        editor.commit();
        
        // 更新所有小部件
        updateAllWidgets(context);
    }

    private void updateAllWidgets(Context context) {
        // 更新所有类型的小部件
        try {
            // 更新 2x2 小部件
            updateWidget(context, RandomNote2x2.class);
            // 更新 4x2 小部件
            updateWidget(context, RandomNote4x2.class);
            // 更新 4x4 小部件
            updateWidget(context, RandomNote4x4.class);
        } catch (Exception e) {
            Log.e("SharedStorage", "更新小组件失败", e);
        }
    }

    private void updateWidget(Context context, Class<?> widgetClass) {
        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        
        // 获取当前小组件的ID
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, widgetClass);
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        
        // AppWidgetProvider calls onUpdate only when this extra holds at least one id, so a class
        // with no placed widgets does nothing. onUpdate's six-hour cooldown still applies.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    @Override
    public String getName() {
        return "SharedStorage";
    }
}

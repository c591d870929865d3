package com.eltevio;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, run by the README: does the launcher's and the JavaScript's part for one widget and
 * prints what it shows. React Native's JavaScript runtime can't run on a JVM, so the module is
 * called as the bridge would call it.
 * mvn -q test -Dtest=WidgetHostExample -Dnote.url=http://127.0.0.1:8000/note.json -Dwidget=4x2
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHostExample {
    static final int[] IMAGE_IDS = {R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5};

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName widget = new ComponentName(context, "com.eltevio.RandomNote" + System.getProperty("widget", "4x2"));
        place(context, widget, 1);
        String url = System.getProperty("note.url");
        if (url != null) {
            sharedStorage(context).set(url);
        }
        View view = settle(context, 1, "请先登录");
        System.out.println("text: " + text(view, R.id.appwidget_text));
        if (view.findViewById(R.id.bottom_hint).getVisibility() == View.VISIBLE) {
            System.out.println("hint: " + text(view, R.id.bottom_hint));
        }
        for (int i = 0; i < IMAGE_IDS.length; i++) {
            if (view.findViewById(IMAGE_IDS[i]).getVisibility() == View.VISIBLE) {
                System.out.println("image" + (i + 1) + " shown");
            }
        }
    }

    /** Binds the widgets as a launcher does, then sends the provider ACTION_APPWIDGET_ENABLED. */
    static void place(Context context, ComponentName widget, int... ids) {
        for (int id : ids) {
            shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, widget);
        }
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(widget));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The module that MainApplication's React Native host hands to the JavaScript. */
    @SuppressWarnings("unchecked")
    static SharedStorage sharedStorage(Context context) throws Exception {
        ReactNativeHost host = ((ReactApplication) context).getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            if (reactPackage instanceof BaseReactPackage) {
                continue;
            }
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                if (module.getName().equals("SharedStorage")) {
                    return (SharedStorage) module;
                }
            }
        }
        throw new AssertionError("SharedStorage is not registered");
    }

    /** Runs the main looper, 20 ms of its clock a step at about real time, while the widget shows the loading text or one of waitWhile. */
    static View settle(Context context, int id, String... waitWhile) throws InterruptedException {
        View view = null;
        for (int step = 0; step < 500; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
            String text = text(view, R.id.appwidget_text);
            if (!text.equals("正在加载...") && !Arrays.asList(waitWhile).contains(text)) {
                break;
            }
            Thread.sleep(20);
        }
        return view;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

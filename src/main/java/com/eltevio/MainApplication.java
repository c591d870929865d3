/*
 * Application entry that hands React Native its host, built once per Application and returned on
 * every call; the host serves the stock package plus SharedStoragePackage, with developer support
 * turned off.
 */
package com.eltevio;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

// 应用入口：把 SharedStorage 模块注册给 React Native
public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // The shared storage module reaches JavaScript only through this list; without
            // SharedStoragePackage here the module is not registered.
            return Arrays.asList(new MainReactPackage(), new SharedStoragePackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}

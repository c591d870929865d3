/*
 * Bridge package that gives React Native exactly one native module, a SharedStorage bound to the
 * given React context, and no view managers.
 */
package com.eltevio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

// 向 JavaScript 提供 SharedStorage 模块
public class SharedStoragePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built per call; singletonList returns an immutable one-element list.
        return Collections.singletonList(new SharedStorage(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native views are exposed, so this list stays empty.
        return Collections.emptyList();
    }
}

package com.eltevio;

import com.facebook.react.ReactActivity;

// 小部件点击后打开的应用主界面
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        // JavaScript 端 AppRegistry 注册的名称
        return "RandomNote";
    }
}

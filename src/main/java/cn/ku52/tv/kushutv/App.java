/*
 * Starts the shared text-to-speech engine once, when the application process is created.
 */
package cn.ku52.tv.kushutv;

import android.app.Application;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Tts.init(this);
    }
}

/*
 * Application subclass whose start-up only runs the platform default.
 */
package com.valririx.remuda;

import android.app.Application;

public class Remuda extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}

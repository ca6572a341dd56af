/*
 * Keeps one Otto bus per process; bus(context) reaches it from any context, and its cast fails
 * unless the running Application is this class.
 */
package com.mivitra.taxidriver.client.core.app;

import android.app.Application;
import android.content.Context;

import com.squareup.otto.Bus;

/**
 * The app, holding its one event bus.
 */
public class DriverApplication extends Application {
    private final Bus bus = new Bus();

    public static Bus bus(Context context) {
        return ((DriverApplication) context.getApplicationContext()).bus;
    }
}

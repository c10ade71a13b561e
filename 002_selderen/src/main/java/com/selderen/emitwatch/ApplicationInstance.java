package com.selderen.emitwatch;

import android.app.Application;
import android.content.Context;

// This class is to ensure that we can get the main context returned by "getApplicationContext()" anywhere in this project

// Application class is used to instantiate the application on creation, and can be called from anywhere in the application during its lifecycle

public class ApplicationInstance extends Application {
    /**
     * The instance is set in onCreate, so it is null until the Application has been created.
     */
    private static ApplicationInstance instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ApplicationInstance getsInstance() {
        return instance;
    }
    /**
     * This throws NullPointerException if called before onCreate has assigned the instance.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}

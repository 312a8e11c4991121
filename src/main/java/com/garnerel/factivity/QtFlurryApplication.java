/*
 * Application class that runs the Qt application startup first, then enables FlurryAgent logging
 * at debug level and initializes FlurryAgent.
 */
package com.garnerel.factivity;

import com.flurry.android.FlurryAgent;

import org.qtproject.qt5.android.bindings.QtApplication;

public class QtFlurryApplication extends QtApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogLevel(android.util.Log.DEBUG);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

    }
}

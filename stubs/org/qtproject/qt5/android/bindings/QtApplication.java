// Stand-in for Qt for Android's runtime class, which no registry here serves: a plain Application.
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}

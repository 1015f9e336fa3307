/*
 * Stand-in for the Qt Android binding's Application class (Qt's own runtime is not part of this
 * build): a plain Application.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}

/*
 * Application class that extends the Qt Android application base and adds no behaviour of its own.
 */
package cn.com.quarolin;

import org.qtproject.qt5.android.bindings.QtApplication;

public class AppApplication extends QtApplication {

    private static final String TAG = "JIGUANG-Example";
}

// Stand-in for LitePal's LitePalApplication (org.litepal: not served); the app only uses it as the base of its Application.
package org.litepal;

import android.app.Application;

public class LitePalApplication extends Application {
}

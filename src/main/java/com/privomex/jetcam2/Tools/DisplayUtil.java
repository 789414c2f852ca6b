/*
 * Helpers that force the app's text scale through Configuration.fontScale, which multiplies sp
 * sizes; for example, 1.2 draws text 20% larger than the default.
 */
package com.privomex.jetcam2.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public class DisplayUtil {

    // 動態設定 app 字型大小
    public static Context attachBaseContext(Context context, float size) {
        Configuration configuration = context.getResources().getConfiguration();

        //設置APP的字體全局大小
        configuration.fontScale = size;

        return context.createConfigurationContext(configuration);
    }

    /**
     * Builds new resources only when the current scale differs from size; otherwise it returns the
     * given resources, so no new context is made on each call.
     */
    public static Resources getResources(Context context, Resources resources, float size) {
        Configuration configuration = resources.getConfiguration();

        //設置APP的字體全局大小
        if(configuration.fontScale != size){
            configuration.fontScale = size;

            Context context1 = context.createConfigurationContext(configuration);
            return context1.getResources();
        }

        return resources;
    }

    public static void recreate(Activity activity){
        activity.recreate();
    }
}

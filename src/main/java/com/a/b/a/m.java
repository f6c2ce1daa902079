package com.a.b.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.a.b.r;

import java.io.File;

public final class m {

    public static r newRequestQueue(Context context) {
        final File cacheDir = new File(context.getCacheDir(), "volley");
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // The user agent becomes the package name plus the version code, such as pkg/12.
            // "volley/0" stays if the lookup fails.
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default user agent
        }
        g stack;
        // API level 9 and up uses h without the user agent. Older levels wrap AndroidHttpClient
        // built with it.
        if (Build.VERSION.SDK_INT >= 9) {
            stack = new h();
        } else {
            stack = new e(AndroidHttpClient.newInstance(userAgent));
        }
        a network = new a(stack);
        r queue = new r(new d(cacheDir, (byte) 0), network, (byte) 0);
        // a() is called on the queue before it is returned.
        queue.a();
        return queue;
    }
}

// Stand-in for Facebook's deferred app links, an ad service on its maker's servers that can't be had here.
// The deferred link comes from the system property "facebook.applink"; the answer is posted to the main thread.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        String link = System.getProperty("facebook.applink");
        AppLinkData data = link == null || link.isEmpty() ? null : new AppLinkData(Uri.parse(link));
        new Handler(Looper.getMainLooper()).post(() -> handler.onDeferredAppLinkDataFetched(data));
    }
}

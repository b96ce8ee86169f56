// Stand-in for the AppMetrica SDK, an analytics and attribution service on its maker's servers that can't be had
// here. Activation only takes note; the device id is made at random once per process; the install referrer that the
// SDK reads from the app store comes from the system property "appmetrica.referrer". Answers are posted to the main
// thread, after the call has returned.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class YandexMetrica {

    private static final String DEVICE_ID = UUID.randomUUID().toString();

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i("AppMetrica", "activated with API key " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i("AppMetrica", "activity auto tracking on for " + application.getPackageName());
    }

    public static void requestAppMetricaDeviceID(AppMetricaDeviceIDListener listener) {
        post(() -> listener.onLoaded(DEVICE_ID));
    }

    public static void requestDeferredDeeplinkParameters(DeferredDeeplinkParametersListener listener) {
        String referrer = System.getProperty("appmetrica.referrer");
        post(() -> {
            if (referrer == null || referrer.isEmpty()) {
                listener.onError(DeferredDeeplinkParametersListener.Error.NO_REFERRER, null);
                return;
            }
            String deeplink = Uri.parse("?" + referrer).getQueryParameter("appmetrica_deep_link");
            if (deeplink == null) {
                listener.onError(DeferredDeeplinkParametersListener.Error.PARSE_ERROR, referrer);
                return;
            }
            Uri uri = Uri.parse(deeplink);
            Map<String, String> parameters = new HashMap<>();
            for (String name : uri.getQueryParameterNames()) {
                parameters.put(name, uri.getQueryParameter(name));
            }
            listener.onParametersLoaded(parameters);
        });
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}

// Stand-in for the AppMetrica SDK's listener (the SDK can't be had here).
package com.yandex.metrica;

public interface AppMetricaDeviceIDListener {

    enum Reason { UNKNOWN }

    void onLoaded(String deviceId);

    void onError(Reason reason);
}

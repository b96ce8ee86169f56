// Stand-in for the AppMetrica SDK's listener (the SDK can't be had here).
package com.yandex.metrica;

import java.util.Map;

public interface DeferredDeeplinkParametersListener {

    enum Error { NO_REFERRER, PARSE_ERROR }

    void onParametersLoaded(Map<String, String> parameters);

    void onError(Error error, String referrer);
}

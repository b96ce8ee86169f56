package com.daltanor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.applinks.AppLinkData;
import com.yandex.metrica.AppMetricaDeviceIDListener;
import com.yandex.metrica.DeferredDeeplinkParametersListener;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ReferrerManager {

    private static ReferrerManager instance;

    private boolean checkedFBlink = false;
    private boolean checkedAppMetricaLink = false;
    private String deviceId;
    private Context context;

    public static ReferrerManager getInstance() {
        if (instance == null) {
            instance = new ReferrerManager();
        }
        return instance;
    }

    private ReferrerManager() {
        YandexMetrica.requestAppMetricaDeviceID(new AppMetricaDeviceIDListener() {
            @Override
            public void onLoaded(@Nullable String deviceId) {
                ReferrerManager.this.deviceId = deviceId;
            }

            @Override
            public void onError(@NonNull Reason reason) {

            }
        });
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    // The callback runs once both the AppMetrica and the Facebook deferred links have been checked.
    public void loadLinkParams(Runnable callback) {
        checkedFBlink = false;
        checkedAppMetricaLink = false;

        YandexMetrica.requestDeferredDeeplinkParameters(new DeferredDeeplinkParametersListener() {
            @Override
            public void onParametersLoaded(Map<String, String> parameters) {
                setParams(parameters, false);
                checkedAppMetricaLink = true;
                if (checkedFBlink) {
                    callback.run();
                }
            }

            @Override
            public void onError(Error error, String referrer) {
                checkedAppMetricaLink = true;
                if (getParams() != null && !getParams().isEmpty()) {
                    if (checkedFBlink) {
                        callback.run();
                        return;
                    }
                    return;
                }
                if (!TextUtils.isEmpty(referrer) && error.equals(Error.PARSE_ERROR)) {
                    Map<String, String> queryStringPairs = new HashMap<>();
                    String[] queryPairs = referrer.split("&");
                    for (String pair : queryPairs) {
                        if (!pair.contains("=")) continue;
                        String[] params = pair.split("=", -1);
                        queryStringPairs.put(params[0], params[1]);
                    }
                    setParams(queryStringPairs, false);
                }
                if (checkedFBlink) {
                    callback.run();
                }
            }
        });

        AppLinkData.fetchDeferredAppLinkData(context, appLinkData -> {
            checkedFBlink = true;
            if (appLinkData == null) {
                if (checkedAppMetricaLink) {
                    callback.run();
                }
                return;
            }

            Uri uri = appLinkData.getTargetUri();
            if (uri != null && uri.toString().contains("?")) {
                Map<String, String> queryStringPairs = new HashMap<>();
                String queryString = uri.toString().split("\\?", -1)[1];
                String[] queryPairs = queryString.split("&");
                for (String pair : queryPairs) {
                    if (!pair.contains("=")) continue;
                    String[] params = pair.split("=", -1);
                    queryStringPairs.put(params[0], params[1]);
                }
                setParams(queryStringPairs, false);
                if (checkedAppMetricaLink) {
                    callback.run();
                }
            } else {
                if (checkedAppMetricaLink) {
                    callback.run();
                }
            }
        });
    }

    public Map<String, String> getParams() {
        SharedPreferences prefs = context.getSharedPreferences("Params", Context.MODE_PRIVATE);
        JSONObject allParams;
        Map<String, String> finalParams = null;
        try {
            if (prefs != null) {
                allParams = new JSONObject(prefs.getString("params", new JSONObject().toString()));
                Iterator<String> it = allParams.keys();
                finalParams = new HashMap<>();
                while (it.hasNext()) {
                    String key = it.next();
                    finalParams.put(key, allParams.getString(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalParams;
    }

    public void setParams(Map<String, String> params, boolean withClear) {
        if (params == null || params.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences("Params", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (!withClear) {
                Map<String, String> prevParams = getParams();
                if (prevParams != null && !prevParams.isEmpty()) {
                    prevParams.putAll(params);
                    params = prevParams;
                }
            }

            String json = new JSONObject(params).toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("params").commit();
            editor.putString("params", json);
            editor.commit();
            Log.d("InstallReferrer", json);
        }
    }

    public String getParamsStr() {
        StringBuilder paramsStr = new StringBuilder();
        Map<String, String> params =  getParams();
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            paramsStr.append(pair.getKey());
            paramsStr.append("=");
            paramsStr.append(pair.getValue());
            if (it.hasNext()) {
                paramsStr.append("&");
            }
        }

        if (!TextUtils.isEmpty(deviceId)) {
            if (paramsStr.length() > 0) {
                paramsStr.append("&");
            }
            paramsStr.append("user_id=");
            paramsStr.append(deviceId);
        }

        return paramsStr.toString();
    }
}

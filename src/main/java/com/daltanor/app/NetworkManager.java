/*
 * Fetches the privacy policy URL from a JSON endpoint on a fresh background thread and passes it
 * to a caller's callback, through one lazily created shared instance.
 */
package com.daltanor.app;

import org.json.JSONObject;

import java.net.URL;
import java.util.Scanner;

public class NetworkManager {

    public interface UrlCallback {
        void onUrlLoaded(String url);
    }

    private static NetworkManager instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    private NetworkManager() {
    }

    // Asks the server for the privacy policy URL off the main thread; the callback gets it, "null", or null on failure.
    public void loadPrivacyUrl(UrlCallback callback) {
        new Thread(() -> {
            String url = null;
            try {
                // The property is read on every call, so a value set before calling takes effect
                // for that fetch.
                String endpoint = System.getProperty("privacy.endpoint", "http://localhost:8080/privacy");
                // The "\\A" delimiter makes next() return the whole response body as one token.
                try (Scanner scanner = new Scanner(new URL(endpoint).openStream(), "UTF-8").useDelimiter("\\A")) {
                    url = new JSONObject(scanner.next()).getString("url");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs on the worker thread, not the main thread, and it runs even after a
            // failure.
            callback.onUrlLoaded(url);
        }).start();
    }
}

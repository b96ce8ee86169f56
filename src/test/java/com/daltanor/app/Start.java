package com.daltanor.app;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.time.Duration;

// The start. Android is the host; here Robolectric stands for it: it creates App from the manifest, and this opens
// MainActivity from the manifest's launcher intent, lets the pending work run, stands for the user (granting what is
// asked) and for the WebView's page loads, and prints what the screen shows. Run it as the README says.
@RunWith(RobolectricTestRunner.class)
public class Start {

    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = launch();
        WebView web = activity.findViewById(R.id.privacy_web_view);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        for (int i = 0; i < 60; i++) {
            idle(100);
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && activity.checkSelfPermission(request.requestedPermissions[0]) != PERMISSION_GRANTED) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PERMISSION_GRANTED});
            }
        }
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.title)).getText());
        System.out.println("Text: " + ((TextView) activity.findViewById(R.id.text)).getText());
        for (int id : new int[]{R.id.yes, R.id.no, R.id.tryAgain, R.id.progress_view, R.id.privacy_web_view}) {
            View view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + (view.getVisibility() == View.VISIBLE ? ": shows" : ": hidden"));
        }
        System.out.println("WebView URL: " + shadowOf(web).getLastLoadedUrl());
    }
}

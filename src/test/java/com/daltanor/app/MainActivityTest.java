/*
 * Robolectric tests that launch MainActivity through Start and check the quiz, the results screen,
 * the privacy policy loader, the link parameters and back navigation. Before each test, a local
 * PolicyServer answers with a null URL, and the privacy.endpoint system property points at it.
 * Tests that need a real URL replace that server through serve. The stub SDKs are driven by the
 * appmetrica.referrer and facebook.applink properties, which are cleared after each test. Waits
 * combine real sleeps, which let the fetch thread finish, with advancing the main looper, where
 * the posted answers run.
 */
package com.daltanor.app;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import policy.PolicyServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the server that privacy.endpoint currently points at; serve replaces it and stop shuts
     * it down.
     */
    private HttpServer server;

    @Before
    public void serveNoUrl() throws Exception {
        serve(null);
    }

    @After
    public void stop() {
        // The referrer and applink properties are cleared so they don't carry over into the next
        // test; privacy.endpoint needs no clearing because serve sets it again before each test.
        server.stop(0);
        System.clearProperty("appmetrica.referrer");
        System.clearProperty("facebook.applink");
    }

    /**
     * Stops any earlier server first; port 0 lets the system pick a free port, which is then
     * written into the endpoint URL.
     */
    private void serve(String url) throws Exception {
        if (server != null) {
            server.stop(0);
        }
        server = PolicyServer.start(0, url);
        System.setProperty("privacy.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/privacy");
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.privacy_web_view));
    }

    /**
     * Polls up to 100 times with 50 ms steps, about 5 s in all, and returns quietly on timeout, so
     * the assertions that follow are what fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Start.idle(50);
        }
    }

    private static String awaitPolicyUrl(MainActivity activity) throws InterruptedException {
        await(() -> web(activity).getLastLoadedUrl() != null);
        return web(activity).getLastLoadedUrl();
    }

    /**
     * Answers every question so the chosen costs add up toward the target score. Yes is chosen
     * when its cost still fits and is either positive or the only way to avoid overshooting with
     * no. For example, with 0 left, a question costing 0 for yes and 1 for no is answered yes.
     * With 1 left, the same question is answered no, which spends the remaining 1.
     */
    private static void answerForScore(MainActivity activity, int score) {
        for (Question question : Quiz.getQuestions()) {
            boolean yes = question.getYesCost() <= score && (question.getYesCost() > 0 || question.getNoCost() > score);
            score -= yes ? question.getYesCost() : question.getNoCost();
            activity.findViewById(yes ? R.id.yes : R.id.no).performClick();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startShowsTheFirstQuestionWhileTheLoaderLooksUpTheUrl() throws Exception {
        // The socket listens with a backlog of one but never accepts or answers, so the policy
        // fetch stays pending and the loader is still visible when the assertions run.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("privacy.endpoint", "http://127.0.0.1:" + silent.getLocalPort() + "/privacy");
            MainActivity activity = Start.launch();
            // This waits for real time and looper time so the first question and the loader state
            // have settled.
            Start.idle(200);

            assertTrue(activity.getApplication() instanceof App);
            assertEquals("Question 1 of 26", text(activity, R.id.title));
            assertEquals("My partner: Is very supportive of things that I do.", text(activity, R.id.text));
            assertEquals(View.VISIBLE, visibility(activity, R.id.progress_view));
            assertEquals(View.GONE, visibility(activity, R.id.tryAgain));
        }
    }

    @Test
    public void yesAndNoMoveToTheNextQuestion() {
        MainActivity activity = Start.launch();

        activity.findViewById(R.id.yes).performClick();
        assertEquals("Question 2 of 26", text(activity, R.id.title));
        assertEquals("My partner: Encourages me to try new things.", text(activity, R.id.text));
        activity.findViewById(R.id.no).performClick();
        assertEquals("Question 3 of 26", text(activity, R.id.title));
    }

    @Test
    public void resultGivesTheVerdictOfTheScoreOnWhite() {
        // Each pair is a target score and the RGB verdict colour expected for it; scores 3 and 4
        // share a colour.
        int[][] scoreColors = {{0, 0x50B971}, {2, 0xD5C244}, {3, 0xE8807D}, {4, 0xE8807D}, {5, 0xEE5A52}};
        for (int[] scoreColor : scoreColors) {
            // A fresh activity per score, so every run starts from question 1 with a score of
            // zero.
            MainActivity activity = Start.launch();
            answerForScore(activity, scoreColor[0]);

            TextView text = activity.findViewById(R.id.text);
            // getCurrentTextColor returns ARGB, so the expected RGB gets a full alpha byte added.
            assertEquals("score " + scoreColor[0], 0xFF000000 | scoreColor[1], text.getCurrentTextColor());
            assertEquals(Color.WHITE, ((ColorDrawable) text.getBackground()).getColor());
            assertEquals(View.GONE, visibility(activity, R.id.yes));
            assertEquals(View.GONE, visibility(activity, R.id.no));
            assertEquals(View.VISIBLE, visibility(activity, R.id.tryAgain));
        }
    }

    @Test
    public void tryAgainStartsOverWithScoreZero() {
        MainActivity activity = Start.launch();
        answerForScore(activity, 5);

        activity.findViewById(R.id.tryAgain).performClick();
        assertEquals("Question 1 of 26", text(activity, R.id.title));
        assertEquals(View.VISIBLE, visibility(activity, R.id.yes));
        assertEquals(View.VISIBLE, visibility(activity, R.id.no));
        assertEquals(View.GONE, visibility(activity, R.id.tryAgain));
        // Trying again also resets the text colour from the verdict colour back to white.
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.text)).getCurrentTextColor());

        // Reaching the score-0 colour after a restart shows the earlier score of 5 was not carried
        // over.
        answerForScore(activity, 0);
        assertEquals(Color.parseColor("#50B971"), ((TextView) activity.findViewById(R.id.text)).getCurrentTextColor());
    }

    @Test
    public void deeplinkAndAppLinkParamsAreKeptAndAppendedWithTheUserId() throws Exception {
        serve("https://policy.test/p");
        // The deep link is encoded so its & and = stay inside the single appmetrica_deep_link
        // value; the stub decodes it into a=1 and b=2.
        System.setProperty("appmetrica.referrer", "appmetrica_deep_link=" + Uri.encode("app://open?a=1&b=2"));
        // The trailing "d=" yields a parameter with an empty value, so four parameters are
        // expected in all.
        System.setProperty("facebook.applink", "app://fb?c=3&d=");
        grantStorage();

        String url = awaitPolicyUrl(Start.launch());

        // The parameters may come in any order, so the regex accepts each of the four pairs in any
        // position, followed by user_id last.
        assertTrue(url, url.matches("https://policy\\.test/p\\?([abc]=[123]&|d=&){4}user_id=[^&]+"));
        for (String param : new String[]{"a=1", "b=2", "c=3"}) {
            assertTrue(url, url.contains(param));
        }
        // The merged parameters are stored as JSON under "params" in the "Params" preferences;
        // four keys means nothing was lost or doubled.
        JSONObject kept = new JSONObject(RuntimeEnvironment.getApplication()
                .getSharedPreferences("Params", Context.MODE_PRIVATE).getString("params", null));
        assertEquals("3", kept.getString("c"));
        assertEquals(4, kept.length());
    }

    @Test
    public void unparsedReferrerGivesItsOwnPairsAfterTheUrlsQuery() throws Exception {
        serve("https://policy.test/p?lang=en");
        // Without appmetrica_deep_link, the stub reports a parse error that carries the raw
        // referrer. The test expects x, y and z taken from it and appended after the URL's own
        // lang=en.
        System.setProperty("appmetrica.referrer", "x=7&y=8&z=");
        // An applink with an empty query adds no parameters.
        System.setProperty("facebook.applink", "app://fb?");
        grantStorage();

        String url = awaitPolicyUrl(Start.launch());

        assertTrue(url, url.matches("https://policy\\.test/p\\?lang=en&([xy]=[78]&|z=&){3}user_id=[^&]+"));
    }

    @Test
    public void linkParamsCallbackRunsOnceAfterBothAnswerOnEveryCall() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // Drains the work queued while the application started, so only this call's two answers
        // are left in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicInteger runs = new AtomicInteger();
        for (int call = 0; call < 2; call++) {
            ReferrerManager.getInstance().loadLinkParams(runs::incrementAndGet);
            // Runs only the first posted answer; the callback must not fire until the second one
            // arrives.
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals(call, runs.get());
            // Running the second answer fires the callback exactly once; the loop repeats this to
            // show that a later call behaves the same way.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(call + 1, runs.get());
        }
    }

    @Test
    public void noUrlFromTheServerHidesTheLoaderAndKeepsTheQuiz() throws Exception {
        // The default server answers a null URL, so the loader hides and no page is loaded.
        MainActivity activity = Start.launch();

        await(() -> visibility(activity, R.id.progress_view) != View.VISIBLE);
        assertEquals(View.GONE, visibility(activity, R.id.progress_view));
        assertEquals(View.GONE, visibility(activity, R.id.privacy_web_view));
        assertNull(web(activity).getLastLoadedUrl());
        assertEquals("Question 1 of 26", text(activity, R.id.title));
    }

    @Test
    public void storagePermissionGrantedShowsThePolicyAndRefusedFinishes() throws Exception {
        serve("https://policy.test/p");
        String[] storage = {WRITE_EXTERNAL_STORAGE};

        MainActivity granting = Start.launch();
        // The storage request shows up only after the URL has arrived, and the page stays unloaded
        // until the request is answered.
        await(() -> shadowOf(granting).getLastRequestedPermission() != null);
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(granting).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(web(granting).getLastLoadedUrl());
        grantStorage();
        granting.onRequestPermissionsResult(1234, storage, new int[]{PERMISSION_GRANTED});
        assertTrue(web(granting).getLastLoadedUrl().startsWith("https://policy.test/p?"));

        MainActivity refusing = Start.launch();
        // Refusal is checked on a separate activity, which shows a toast and finishes.
        refusing.onRequestPermissionsResult(1234, storage, new int[]{PERMISSION_DENIED});
        assertEquals("We need permissions to work", ShadowToast.getTextOfLatestToast());
        assertTrue(refusing.isFinishing());
    }

    @Test
    public void policyShowsThreeSecondsAfterThePageAndFollowedLinksAreCached() throws Exception {
        serve("https://policy.test/p");
        grantStorage();
        MainActivity activity = Start.launch();
        String url = awaitPolicyUrl(activity);
        WebView view = activity.findViewById(R.id.privacy_web_view);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(view.getSettings().getJavaScriptEnabled());

        client.onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // A page that starts again 2 s after finishing resets the reveal: 4 s after the first
        // finish, the view is still hidden.
        client.onPageStarted(view, url, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, view.getVisibility());
        client.onPageFinished(view, url);
        // Only a full 3 s after the last finish do the view show and the loader hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, visibility(activity, R.id.progress_view));

        // The client handles the followed link itself by loading it in the same view and returning
        // true.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://policy.test/next"));
        assertEquals("https://policy.test/next", shadowOf(view).getLastLoadedUrl());
        // With the server stopped, a new launch still opens the last followed link, so that link
        // must have been stored.
        server.stop(0);
        assertEquals("https://policy.test/next", web(Start.launch()).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePolicyWhileItCanThenCloses() {
        MainActivity activity = Start.launch();
        // Two history entries mean the first back press can go back inside the policy, and the
        // second one finds no history and closes the activity.
        web(activity).pushEntryToHistory("https://policy.test/p");
        web(activity).pushEntryToHistory("https://policy.test/next");

        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Runs the app under Robolectric from a plain main method and drives its web bridge by hand. main
 * passes the arguments to Start through a system property and runs Start with JUnitCore. Start
 * boots the app once with startApp, then handles each call in order. post hands the call to the
 * bridge's JavaScript interface and collects the scripts it evaluates, and describe prints each
 * activity the call started. All calls share one activity and the callback counter.
 */
package com.qualebex.inmatecanteen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's start on this machine, where Robolectric is Android's host: Android creates
 * MainApplication and MainActivity, then each argument, a plugin call as the web layer posts it
 * ({"pluginId":..,"methodName":..,"options":{..}}, callbackId optional), goes to the bridge's
 * JavaScript interface. Each reply is printed, and for a call that opens a screen, which screen
 * with which extras.
 */
public class AppHost {
    private static final String CALLS = "apphost.calls";
    /**
     * Numbers only calls that bring no callbackId of their own. For example, two such calls get
     * "1" and then "2".
     */
    private static int nextCallbackId = 1;

    public static void main(String[] args) {
        // JUnitCore takes only classes, so the arguments travel as one JSON array in a JVM-wide
        // property that the test reads back from inside the sandbox.
        System.setProperty(CALLS, new org.json.JSONArray(List.of(args)).toString());
        Result result = JUnitCore.runClasses(Start.class);
        // Each failure's stack trace goes to stderr. The exit code is 0 only when the single test
        // passed.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox, which loads the app's classes as Android would. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            MainActivity activity = startApp();
            // With the property absent, the default empty array means the app is only started and
            // no call is posted.
            org.json.JSONArray calls = new org.json.JSONArray(System.getProperty(CALLS, "[]"));
            for (int i = 0; i < calls.length(); i++) {
                String message = calls.getString(i);
                System.out.println("> " + message);
                for (String reply : post(activity, message)) {
                    System.out.println("< " + reply);
                }
                Intent screen;
                // getNextStartedActivity removes each intent it returns. Draining the queue after
                // every call prints each screen under the call that opened it.
                while ((screen = shadowOf(activity).getNextStartedActivity()) != null) {
                    System.out.println("screen " + describe(screen));
                }
            }
        }
    }

    /** Starts the app as Android does: the application from the manifest, then MainActivity. */
    public static MainActivity startApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // The shadow is given a current WebView package before the activity is built.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks that starting the activity queued on the main looper, so the bridge is
        // ready before the first post.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Posts one message to the bridge as the web layer does and returns the replies it sends back,
     * each the JSON given to window.Capacitor.fromNative.
     */
    public static List<String> post(MainActivity activity, String message) throws Exception {
        JSONObject call = new JSONObject(message);
        // A caller-given callbackId is kept as it is.
        if (!call.has("callbackId")) call.put("callbackId", String.valueOf(nextCallbackId++));
        WebView webView = activity.getBridge().getWebView();
        // The shadow keeps the object the bridge registered as "androidBridge". postMessage is
        // found by reflection because only an Object comes back.
        Object handler = shadowOf(webView).getJavascriptInterface("androidBridge");
        Method postMessage = handler.getClass().getMethod("postMessage", String.class);
        postMessage.invoke(handler, call.toString());

        // The plugin method runs on the bridge's own thread; each reply is then a task of its own
        // on the main looper, run here one at a time.
        CountDownLatch done = new CountDownLatch(1);
        // The latch is counted down by a task queued on the bridge's thread behind the call, so a
        // passed await means the earlier work there is done. The wait gives up after ten seconds.
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        List<String> replies = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // A script counts as a reply only when it differs from the one seen before the task ran.
        // For example, "fromNative({...})" yields "{...}", the text between the first '(' and the
        // last ')'.
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        while (!main.isIdle()) {
            main.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != last && script != null) {
                replies.add(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            last = script;
        }
        return replies;
    }

    /** The started activity's class (or, for a permission request, its action) and extras, as one line. */
    public static String describe(Intent intent) {
        // Explicit intents show the activity's short class name. Implicit ones, such as permission
        // requests, show their action.
        StringBuilder text = new StringBuilder(intent.getComponent() != null
                ? intent.getComponent().getShortClassName() : intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The TreeSet sorts the keys, so the output is the same on every run.
            for (String key : new java.util.TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                // Arrays print element by element, for example "k=[a, b]", instead of as a type
                // and hash.
                text.append(' ').append(key).append('=')
                        .append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
            }
        }
        return text.toString();
    }
}

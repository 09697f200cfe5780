/*
 * Base class for the Robolectric tests that start MainActivity from a main or view intent and then
 * drive its WebView through Robolectric shadows. launch fills the controller, activity and webView
 * fields that every other helper reads, so a subclass calls it before navigate, call, client,
 * loaded or evaluated. navigate hands the WebView client a built request, and call posts a bridge
 * message. settle runs the looper work both of these queue, and only then can a result be read.
 * started takes the next activity that the app launched.
 */
package de.lanrito.huelle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.MessageHandler;

import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity launched as Android launches it, with test stand-ins for the device's WebView parts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.ServiceWorkers.class, AppTest.LoadedWebView.class})
public abstract class AppTest {

    // The page that launch(null) ends on; subclasses compare loaded() and expected targets with
    // it.
    static final String START = "https://app-server.example/app/docs/";

    /** A device's service worker controller; Robolectric's throws. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns no settings and ignores the client, so a caller gets a controller object
            // instead of an exception, but nothing it sets takes effect.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** A device's WebView reports a finished page with progress 100; Robolectric's reports 0. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() { return 100; }
    }

    // Set by launch and left null before it; each launch replaces all three, so a second launch in
    // one test points the helpers at the new activity.
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    // JUnit runs this before the @Before methods of subclasses, so a WebView package is reported
    // as installed before any test launches.
    @Before
    public void webViewPackage() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(p);
    }

    MainActivity launch(String link) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        // With a link, the intent looks like an opened link (ACTION_VIEW with data); otherwise it
        // looks like a start from the launcher.
        if (link != null) i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() drives the activity through create, start and resume, as the system would.
        controller = Robolectric.buildActivity(MainActivity.class, i).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // Work queued during startup, such as the first load, has run before the test asserts
        // anything.
        settle();
        return activity;
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    String evaluated() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** What the WebView's client answers for a new address: true when it is not loaded. */
    boolean navigate(String url, boolean mainFrame) {
        // Answers the question asked at the top: true means the shell handled the address itself,
        // false means the WebView loads it.
        return client().shouldOverrideUrlLoading(webView, request(url, mainFrame));
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A plain GET with a user gesture and no redirect; only the address and the frame vary
        // between tests.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** A plugin call as the page's Capacitor bridge sends it; the answer is the script sent back. */
    String call(String plugin, String method, String options) {
        // The page's Capacitor bridge reaches native code through the JavaScript interface
        // registered under this name.
        MessageHandler h = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is inserted as raw text, so callers must pass valid JSON such as "{}"; the fixed
        // callbackId is the same in every call.
        h.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        // The bridge answers by evaluating a script, so the last evaluated script holds the
        // result; tests search it for "success".
        return evaluated();
    }

    /** Runs what the plugins' thread and the main thread have pending. */
    static void settle() {
        // Two passes, because a plugin method can post to the main thread while the first pass
        // runs (setSideColors uses runOnUiThread), and that work only runs in the second pass.
        for (int n = 0; n < 2; n++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }

    static Intent started() {
        // Removes the returned intent from Robolectric's queue and gives null when nothing was
        // started, so each launch can be checked once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

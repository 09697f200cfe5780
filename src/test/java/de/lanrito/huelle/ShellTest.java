/*
 * Tests the parts of the shell activity around the WebView. These are: the plugins and WebView
 * setup at launch, the Huelle answer through the bridge, downloads, page dialogs, the offline
 * page, the side colours set through NativeChrome, and cookie flushing on pause and stop. Each
 * test launches MainActivity through AppTest. It then takes clients and listeners from the
 * WebView's shadow, or goes through the bridge with call. The CountingCookies shadow applies only
 * to the test that names it in its own @Config.
 */
package de.lanrito.huelle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RoboCookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class ShellTest extends AppTest {

    @Test
    public void startsWithPluginsPageClientsAndChannel() {
        launch(null);
        for (String p : new String[] {"NativeAuth", "NativeFiles", "NativeChrome", "Huelle", "ApkUpdate"}) {
            // Each name must resolve on the bridge after launch, so all five plugins are
            // registered.
            assertNotNull(p, activity.getBridge().getPlugin(p));
        }
        assertEquals(START, loaded());
        assertEquals(1, webView.getSettings().getMinimumFontSize());
        // The WebView client is a class declared inside MainActivity.
        assertEquals(MainActivity.class, client().getClass().getEnclosingClass());
        assertTrue(shadowOf(webView).getWebChromeClient().getClass().getName().contains("Dialoge"));
        assertNotNull(shadowOf(webView).getDownloadListener());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Launch creates the "nachrichten" channel under the name Nachrichten.
        assertEquals("Nachrichten", nm.getNotificationChannel("nachrichten").getName());
        nm.createNotificationChannel(new NotificationChannel("nachrichten", "Eigene", NotificationManager.IMPORTANCE_LOW));
        launch(null);
        // After the channel is renamed, a second launch leaves the existing channel's name as it
        // is.
        assertEquals("Eigene", nm.getNotificationChannel("nachrichten").getName());
    }

    @Test
    public void faehigkeitenAnswersThroughTheBridge() {
        launch(null);
        String answer = call("Huelle", "faehigkeiten", "{}");
        // The bridge answer lists app, version, platform and which features are on: push off and
        // updates on.
        assertTrue(answer, answer.contains("\"app\":\"docs\"") && answer.contains("\"version\":\"1.0.1\"")
                && answer.contains("\"platform\":\"android\"") && answer.contains("\"push\":false")
                && answer.contains("\"updates\":true"));
    }

    @Test
    public void downloadsGoToTheDownloadManagerWithOwnCookiesOnly() {
        launch(null);
        // Cookies for the own origin and another one, to show which of them a download request
        // carries.
        CookieManager.getInstance().setCookie("https://app-server.example", "sid=1");
        CookieManager.getInstance().setCookie("https://andere.example", "sid=2");
        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        shadowOf(webView).getDownloadListener().onDownloadStart(
                "https://app-server.example/datei/bericht.pdf", "UA", null, "application/pdf", 10);
        // A download from the own server gets the own cookie as a header, and a toast names the
        // file.
        assertTrue(shadowOf(dm.getRequest(0)).getRequestHeaders().toString().contains("Cookie sid=1"));
        assertEquals("Download läuft: bericht.pdf", ShadowToast.getTextOfLatestToast());
        shadowOf(webView).getDownloadListener().onDownloadStart(
                "https://andere.example/x.pdf", "UA", null, "application/pdf", 10);
        // A download from another host gets no Cookie header.
        assertFalse(shadowOf(dm.getRequest(1)).getRequestHeaders().toString().contains("Cookie"));
        // blob, data and plain http addresses are ignored, so the request count stays at 2.
        for (String ignored : new String[] {"blob:https://app-server.example/1", "data:text/plain,x", "http://andere.example/y"}) {
            shadowOf(webView).getDownloadListener().onDownloadStart(ignored, "UA", null, "text/plain", 1);
        }
        assertEquals(2, dm.getRequestCount());
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(webView).getDownloadListener().onDownloadStart(START + "y.txt", "UA", null, "text/plain", 1);
        assertEquals("Download fehlgeschlagen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDialogsAreAlwaysAnswered() {
        launch(null);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        boolean[] confirmed = new boolean[1];
        // OK on an alert confirms the JsResult.
        chrome.onJsAlert(webView, START, "Hallo", new JsResult(r -> confirmed[0] = r.getResult()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
        JsResult confirm = new JsResult(r -> {});
        chrome.onJsConfirm(webView, START, "Sicher?", confirm);
        // The negative button on a confirm cancels the JsResult.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
        String[] text = new String[1];
        // The prompt field starts with the default "Ada", and OK returns it unchanged.
        chrome.onJsPrompt(webView, START, "Name?", "Ada",
                new JsPromptResult(r -> text[0] = ((JsPromptResult) r).getStringResult()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ada", text[0]);
    }

    private void click(int button) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The newest dialog is the one just opened; each dialog carries the app's name as its
        // title.
        AlertDialog d = (AlertDialog) shown.get(shown.size() - 1);
        assertEquals("Docs", shadowOf(d).getTitle().toString());
        d.getButton(button).performClick();
        // Runs what the click posted, so the JsResult is set before the assertion.
        settle();
    }

    @Test
    public void offlinePageGetsTargetNameAndSign() {
        launch(null);
        // A main-frame load error switches to the local offline page.
        client().onReceivedError(webView, request(START, true), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
        assertEquals("https://localhost/offline.html", loaded());
        client().onPageFinished(webView, loaded());
        // After the offline page finishes, it is told the address to go back to (JSON with escaped
        // slashes), the app's name and an svg sign.
        String js = evaluated();
        assertTrue(js, js.startsWith("window.euOffline&&window.euOffline({")
                && js.contains("\"ziel\":\"https:\\/\\/app-server.example\\/app\\/docs\\/\"")
                && js.contains("\"name\":\"Docs\"") && js.contains("<svg"));
    }

    @Test
    public void sideColoursFollowThePageInsetsAndARotation() {
        launch(null);
        // With both colours set, the call succeeds; Color.parseColor adds full alpha, so #445566
        // becomes 0xff445566 on the background.
        assertTrue(call("NativeChrome", "setSideColors", "{\"left\":\"#112233\",\"right\":\"#445566\"}")
                .contains("\"success\":true"));
        assertEquals(0xff445566, background());
        // A colour that can't be parsed is rejected, and the earlier colours stay in place.
        assertTrue(call("NativeChrome", "setSideColors", "{\"right\":\"blau?\"}").contains("\"success\":false"));
        View decor = activity.getWindow().getDecorView();
        // The background is cleared first, so only a repaint triggered by the insets can bring the
        // colour back.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(0xff445566, background());
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Configuration c = new Configuration(activity.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A rotation also repaints with the kept colours.
        controller.configurationChange(c);
        settle();
        assertEquals(0xff445566, background());
        // A new page starts from no colours.
        client().onPageStarted(webView, START + "neu", null);
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        c.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(c);
        settle();
        assertEquals(0, background());
    }

    private int background() {
        // The decor view's background is expected to be a ColorDrawable whose colour is the
        // painted side colour.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    /** Counts flushes, where Robolectric's cookie manager does nothing. */
    @Implements(CookieManager.class)
    public static class CountingCookies {
        static int flushes;
        /**
         * Every flush on the shared manager adds one to the counter.
         */
        static final CookieManager MANAGER = new RoboCookieManager() {
            @Override public void flush() { flushes++; }
        };

        @Implementation
        protected static CookieManager getInstance() { return MANAGER; }
    }

    @Test
    @Config(shadows = CountingCookies.class)
    public void cookiesAreFlushedOnPauseAndStop() {
        launch(null);
        // Reset after launch, so only flushes from the lifecycle steps below are counted: one on
        // pause and one more on stop.
        CountingCookies.flushes = 0;
        controller.pause();
        assertEquals(1, CountingCookies.flushes);
        controller.stop();
        assertEquals(2, CountingCookies.flushes);
    }
}

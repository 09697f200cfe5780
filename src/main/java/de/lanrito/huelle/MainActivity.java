/*
 * Hosts the Capacitor web view of the shell. It registers the native plugins before the bridge
 * starts, then wraps the bridge's web view client: each new page is reported to the file and
 * chrome plugins, sign-in starts are handed to NativeAuthPlugin, and subframes load only embedded
 * schemes. It also installs native alert, confirm and prompt dialogs, hands downloads to
 * DownloadManager and swaps the bridge error page for an offline page. Side colors are painted
 * according to a left display cutout, incoming VIEW links are routed through ShellRules into the
 * web view, and cookies are flushed on pause and stop.
 */
package de.lanrito.huelle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugins are registered before super.onCreate because the bridge that creates their
        // instances is built there. The getPlugin and attach calls further down need that bridge
        // to exist.
        registerPlugin(NativeAuthPlugin.class);
        registerPlugin(NativeFilesPlugin.class);
        registerPlugin(NativeChromePlugin.class);
        registerPlugin(HuellePlugin.class);
        registerPlugin(ApkUpdatePlugin.class);
        // Das Gespraech-Plugin gibt es nur in der Meet-Hülle.
        if ("meet".equals("docs")) {
            registerPlugin(GespraechPlugin.class);
        }
        super.onCreate(savedInstanceState);

        ((NativeAuthPlugin) bridge.getPlugin("NativeAuth").getInstance()).attach();

        ((NativeChromePlugin) bridge.getPlugin("NativeChrome").getInstance()).attach();

        // The subclass calls super in each override, so Capacitor's own page handling and its
        // override decisions keep working.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Die Plugins über jede neue Navigation informieren.
                PluginHandle files = MainActivity.this.bridge.getPlugin("NativeFiles");
                // getPlugin gives null when no plugin of that name is registered, so each
                // notification is guarded.
                if (files != null) {
                    ((NativeFilesPlugin) files.getInstance()).navigationStarted();
                }
                PluginHandle chrome = MainActivity.this.bridge.getPlugin("NativeChrome");
                if (chrome != null) {
                    ((NativeChromePlugin) chrome.getInstance()).navigationStarted();
                }
                // The plugins are told before super runs, so their per-page state is reset before
                // the bridge's own page-start handling and its listeners see the new page.
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // getErrorUrl is the page Capacitor loads when a load fails; only that page is
                // replaced, and only after super has finished.
                if (url != null && url.equals(MainActivity.this.bridge.getErrorUrl())) {
                    // Statt der Fehlerseite die eigene Offline-Seite zeigen.
                    offlineSeite(view);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest request) {
                final String url = request.getUrl().toString();
                // Ein Anmeldestart geht nur aus der eigenen Seite im Hauptrahmen an die
                // native Anmeldung; sonst wird er verworfen.
                if (AppAuthRules.plainStart(url, "https://app-server.example", "docs")) {
                    if (request.isForMainFrame() && AppAuthRules.origin(view.getUrl(), "https://app-server.example")) {
                        PluginHandle auth = MainActivity.this.bridge.getPlugin("NativeAuth");
                        if (auth != null) {
                            // startPlain returns false when it does not treat the URL as a start;
                            // the WebView then loads it normally.
                            return ((NativeAuthPlugin) auth.getInstance()).startPlain(request.getUrl());
                        }
                    }
                    return true;
                }
                // Unterrahmen laden nur eingebettete Schemata.
                if (!request.isForMainFrame()) {
                    // Returning true cancels the load. Subframes whose scheme embeddedScheme
                    // accepts load directly and never pass through super.
                    return !AppAuthRules.embeddedScheme(request.getUrl().getScheme());
                }
                // Main-frame navigations go to the bridge, which asks the registered plugins, such
                // as HuellePlugin.shouldOverrideLoad, to decide.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // Kleinste Schriftgröße auf 1px.
        WebView wv = bridge.getWebView();
        // A minimum of 1 keeps the WebView from enlarging small text that the page sets itself.
        wv.getSettings().setMinimumFontSize(1);
        wv.getSettings().setMinimumLogicalFontSize(1);

        // Eigene Dialoge für alert, confirm und prompt.
        wv.setWebChromeClient(new Dialoge(bridge));

        // Downloads an den DownloadManager übergeben.
        wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            herunterladen(url, userAgent, contentDisposition, mimetype);
        });

        // The channel is created before the launch intent is handled, because that intent may
        // already open a page that posts notifications.
        kanalAnlegen();
        oeffnen(getIntent());
    }

    /** Zeigt die Offline-Seite mit Ziel, App-Namen und Zeichen. */
    private void offlineSeite(WebView view) {
        // The splash screen is hidden first; otherwise it would keep covering the offline page.
        startbildWeg();
        // Fehlt das Zeichen, bleibt es leer.
        String zeichen = "";
        // The whole SVG is read into memory in 8 KB chunks. Any failure leaves the empty string.
        try (InputStream in = getAssets().open("zeichen.svg")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] d = new byte[8192]; int n;
            while ((n = in.read(d)) != -1) b.write(d, 0, n);
            zeichen = b.toString("UTF-8");
        } catch (Exception ignored) {}
        try {
            // JSONObject.toString yields a quoted and escaped object literal, so the name and the
            // SVG text can sit inside the script call without breaking it.
            String json = new JSONObject().put("ziel", "https://app-server.example/app/docs/")
                    .put("name", getString(R.string.app_name))
                    .put("zeichen", zeichen).toString();
            // The && guard turns the call into a no-op when the loaded page defines no euOffline
            // function.
            view.evaluateJavascript("window.euOffline&&window.euOffline(" + json + ")", null);
        } catch (Exception ignored) {}
    }

    /** Blendet den Startbildschirm über das SplashScreen-Plugin aus. */
    private void startbildWeg() {
        try {
            // msgHandler ist privat, daher per Reflexion.
            java.lang.reflect.Field f = Bridge.class.getDeclaredField("msgHandler");
            f.setAccessible(true);
            // CALLBACK_ID_DANGLING marks a call that has no JavaScript caller waiting for its
            // result.
            PluginCall fake = new PluginCall(
                    (MessageHandler) f.get(bridge),
                    "SplashScreen", PluginCall.CALLBACK_ID_DANGLING, "hide", new JSObject());
            bridge.callPluginMethod("SplashScreen", "hide", fake);
        } catch (Exception ignored) {}
    }

    /**
     * Both colors stay null until setSideColors runs; paintSides leaves the background unchanged
     * when the chosen color is null.
     */
    private Integer leftColor, rightColor;

    /** Setzt die Farben der Seitenränder. */
    void setSideColors(Integer left, Integer right) {
        this.leftColor = left;
        this.rightColor = right;
        paintSides();
    }

    /** Malt den Fensterhintergrund: mit Ausschnitt links die linke Farbe, sonst die rechte. */
    void paintSides() {
        Integer color;
        // DisplayCutout exists only from Android P; older devices always get the right color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets is null while the decor view is not attached, which counts as no
            // cutout.
            WindowInsets win = getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = win != null ? win.getDisplayCutout() : null;
            // Example: a cutout whose safe left inset is 80 px picks leftColor; a cutout on the
            // right has a left inset of 0 and picks rightColor.
            color = cutout != null && cutout.getSafeInsetLeft() > 0 ? leftColor : rightColor;
        } else {
            color = rightColor;
        }
        if (color == null) return;
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    /** Nach einer Drehung die Ränder neu malen. */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posting defers the repaint until the new layout has its insets; reading them right away
        // could still give the old orientation.
        getWindow().getDecorView().post(this::paintSides);
    }

    /**
     * Übergibt einen Download an den DownloadManager. blob:- und data:-Adressen
     * werden hier nicht behandelt.
     */
    private void herunterladen(String url, String userAgent, String contentDisposition,
                               String mimeType) {
        // blob: and data: downloads are dropped without any message.
        if (url.startsWith("blob:") || url.startsWith("data:")) return;
        // http nur, wenn der eigene Server selbst über http läuft.
        if (!(url.startsWith("https://") || ("https://app-server.example".startsWith("http://") && url.startsWith("http://")))) return;
        try {
            final String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // Cookies nur an den eigenen Server mitgeben.
            if (AppAuthRules.origin(url, "https://app-server.example")) {
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) req.addRequestHeader("Cookie", cookie);
            }
            req.addRequestHeader("User-Agent", userAgent);
            req.setMimeType(mimeType);
            req.setTitle(name);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From Q the file goes to the public Downloads folder; older versions use the app's
            // own external Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            } else {
                req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
            }
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, getString(R.string.download_laeuft, name), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.download_fehler, Toast.LENGTH_SHORT).show();
        }
    }

    /** Cookies dauerhaft speichern. */
    @Override
    public void onPause() {
        // Flushing writes the cookies to disk, so a session survives if the process is killed
        // while in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /** Cookies dauerhaft speichern. */
    @Override
    public void onStop() {
        CookieManager.getInstance().flush();
        super.onStop();
    }

    /** Legt den Benachrichtigungskanal „nachrichten“ an, falls er fehlt. */
    private void kanalAnlegen() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // An existing channel is left alone, so changes the user made to it are kept.
        if (nm == null || nm.getNotificationChannel("nachrichten") != null) return;
        NotificationChannel c = new NotificationChannel("nachrichten",
                getString(R.string.kanal_nachrichten), NotificationManager.IMPORTANCE_HIGH);
        c.setDescription(getString(R.string.kanal_nachrichten_text));
        c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(c);
    }

    /**
     * Only the three dialog callbacks are replaced; everything else stays with
     * BridgeWebChromeClient.
     */
    private static final class Dialoge extends BridgeWebChromeClient {
        Dialoge(Bridge bridge) { super(bridge); }

        // Ohne laufende Activity wird kein Dialog gezeigt.
        private static boolean gone(WebView v) {
            // A dialog needs a live Activity; returning true in that case tells the WebView the
            // call was handled, so no default dialog appears.
            return !(v.getContext() instanceof Activity) || ((Activity) v.getContext()).isFinishing();
        }

        @Override
        public boolean onJsAlert(WebView v, String url, String msg, JsResult res) {
            if (gone(v)) return true;
            // Each button and the cancel listener settle the JsResult, which lets the waiting page
            // script continue.
            new AlertDialog.Builder(v.getContext())
                .setTitle(R.string.app_name)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> res.confirm())
                .setOnCancelListener(d -> res.cancel())
                .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView v, String url, String msg, JsResult res) {
            if (gone(v)) return true;
            new AlertDialog.Builder(v.getContext())
                .setTitle(R.string.app_name)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> res.confirm())
                .setNegativeButton(android.R.string.cancel, (d, w) -> res.cancel())
                .setOnCancelListener(d -> res.cancel())
                .show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView v, String url, String msg, String vorgabe, JsPromptResult res) {
            if (gone(v)) return true;
            EditText feld = new EditText(v.getContext());
            feld.setText(vorgabe == null ? "" : vorgabe);
            feld.setSingleLine(true);
            // Converts 20 dp to pixels. Example: a density of 2.0 gives 40 px of side padding.
            int pad = (int) (20 * v.getResources().getDisplayMetrics().density);
            FrameLayout rand = new FrameLayout(v.getContext());
            rand.setPadding(pad, 0, pad, 0);
            rand.addView(feld);
            new AlertDialog.Builder(v.getContext())
                .setTitle(R.string.app_name)
                .setMessage(msg)
                .setView(rand)
                .setPositiveButton(android.R.string.ok, (d, w) -> res.confirm(feld.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> res.cancel())
                .setOnCancelListener(d -> res.cancel())
                .show();
            return true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With an activity that is already running, new links arrive here instead of in onCreate.
        oeffnen(intent);
    }

    /** Öffnet einen eingehenden Link in der Hülle, wenn die Regeln eine Adresse dafür kennen. */
    private void oeffnen(Intent intent) {
        if (intent == null) return;
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri uri = intent.getData();
        if (uri == null) return;
        // Die Rückkehr aus der Anmeldung behandelt NativeAuthPlugin.
        if ("auth".equals(uri.getHost())) return;
        // route gives null for links the rules do not map; those are ignored.
        String route = ShellRules.route(HuellePlugin.config(this), uri.toString());
        if (route != null) {
            // Clearing the data keeps a later onCreate that reads the same activity intent from
            // routing the link a second time.
            intent.setData(null);
            // The load is posted so it runs after the current onCreate or onNewIntent work has
            // finished.
            bridge.getWebView().post(() -> bridge.getWebView().loadUrl(route));
        }
    }
}

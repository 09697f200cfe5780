/*
 * Links the own server's web sign-in to a native PKCE flow. On load it checks WebView support,
 * reads two asset scripts and registers a message listener and a document-start script, both
 * limited to the server origin. Page messages flush cookies or begin a flow whose verifier and
 * state are kept in AppAuthStore. The suite sign-in opens outside the web view, and its return
 * arrives as a custom-scheme "auth" link at launch or through handleOnNewIntent. It is held in
 * incoming until the listener from attach reports a loaded own-server page, then redeemed with the
 * stored verifier.
 */
package de.lanrito.huelle;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeAuth")
public class NativeAuthPlugin extends Plugin {

    private String bridgeScript, redemptionScript;
    private boolean supported, documentReady;
    private AppAuthStore store;
    private Uri incoming;

    /**
     * Example: a resource value "x" gives "x" for an https server and "x-test" for an http server.
     */
    private String scheme() {
        return getContext().getString(R.string.custom_url_scheme)
            + ("https://app-server.example".startsWith("http://") ? "-test" : "");
    }

    private void problem() {
        Toast.makeText(getContext(),
                "Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Errors propagate to load, which then disables native sign-in altogether.
     */
    private String asset(String name) throws Exception {
        try (InputStream in = getContext().getAssets().open("native-auth/" + name)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] d = new byte[4096]; int n;
            while ((n = in.read(d)) != -1) b.write(d, 0, n);
            return b.toString("UTF-8");
        }
    }

    @Override
    public void load() {
        store = new AppAuthStore(getContext());
        // Both features are required; without them no script is injected, deliver does nothing and
        // startPlain only shows the problem toast.
        supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (!supported) return;
        try {
            bridgeScript = asset("bridge.js");
            redemptionScript = asset("redeem.js");
            JSONObject settings = new JSONObject()
                .put("origin", "https://app-server.example").put("client", "app:docs")
                .put("scheme", scheme())
                .put("suite", AppAuthRules.suite("docs"));
            // Nachrichten der eigenen Seite im Hauptrahmen: flush, begin oder suite.
            WebViewCompat.addWebMessageListener(
                    bridge.getWebView(), "euNativeAuth",
                    Collections.singleton("https://app-server.example"),
                    (view, msg, source, mainFrame, reply) -> {
                        // Three checks: main frame, the sender's origin, and the web view's
                        // current URL must all be the own server.
                        if (!mainFrame
                                || !AppAuthRules.origin(source.toString(), "https://app-server.example")
                                || !AppAuthRules.origin(view.getUrl(), "https://app-server.example")) return;
                        JSONObject out = new JSONObject();
                        try {
                            JSONObject in = new JSONObject(msg.getData());
                            String id = in.getString("id");
                            // Only ids of 1 to 12 digits get a reply; the id is echoed so the page
                            // can match replies to requests.
                            if (!id.matches("[0-9]{1,12}")) return;
                            out.put("id", id);
                            String action = in.getString("action");
                            if (action.equals("flush")) {
                                CookieManager.getInstance().flush();
                                reply.postMessage(out.put("value", true).toString());
                                return;
                            }
                            // "suite" is accepted only when AppAuthRules.suite is true for this
                            // app; any other action throws and gets an error reply.
                            if (!action.equals("begin")
                                    && !(action.equals("suite") && AppAuthRules.suite("docs")))
                                throw new Exception("action");
                            // A fresh verifier and state are stored before either branch, so the
                            // later return can be checked against them.
                            JSONObject s = begin();
                            if (action.equals("suite")) {
                                openSuite(s, in.optString("weiter", null));
                                out.put("value", true);
                            } else
                                out.put("value", new JSONObject()
                                    .put("state", s.getString("state"))
                                    .put("challenge", AppAuthRules.challenge(s.getString("verifier"))));
                        } catch (Exception error) {
                            // The error reply carries the id only if the id was read before the
                            // failure.
                            try { out.put("error", "Anmeldung nicht verfügbar"); } catch (Exception ignored) {}
                        }
                        reply.postMessage(out.toString());
                    });
            // The script text is invoked with the settings object at each document start on the
            // server origin.
            WebViewCompat.addDocumentStartJavaScript(
                    bridge.getWebView(), bridgeScript + "(" + settings + ");",
                    Collections.singleton("https://app-server.example"));
            // A cold start through an auth link is kept for the first loaded own-server page.
            Uri launch = getActivity().getIntent().getData();
            if (launch != null && scheme().equals(launch.getScheme()) && "auth".equals(launch.getHost()))
                incoming = launch;
        } catch (Exception error) {
            // Any setup failure disables native sign-in and tells the user.
            supported = false;
            problem();
        }
    }

    void attach() {
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                // Reset at every page start, so a pending return waits for the next finished load.
                documentReady = false;
            }

            @Override public void onPageLoaded(WebView view) {
                // Zugestellt wird nur auf einer geladenen Seite des eigenen Servers.
                documentReady = AppAuthRules.origin(view.getUrl(), "https://app-server.example");
                deliver();
            }
        });
    }

    // Verifier und state für PKCE erzeugen und ablegen.
    private JSONObject begin() throws Exception {
        // A 32-unit verifier and a 24-unit state come from AppAuthRules.random; "at" records the
        // creation time.
        JSONObject s = new JSONObject()
            .put("verifier", AppAuthRules.random(32))
            .put("state", AppAuthRules.random(24))
            .put("origin", "https://app-server.example")
            .put("at", System.currentTimeMillis());
        store.save(s);
        return s;
    }

    // Öffnet die Anmeldung der Suite; schlägt das fehl, wird der abgelegte Vorgang verworfen.
    private void openSuite(JSONObject s, String weiter) throws Exception {
        // The start URL carries only the challenge derived from the verifier, never the verifier
        // itself.
        String start = AppAuthRules.start("https://app-server.example",
                "docs", scheme(),
                AppAuthRules.challenge(s.getString("verifier")),
                s.getString("state"), weiter);
        // When no activity can open the URL, the stored flow is cleared and the error is rethrown
        // so the caller reports it.
        try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(start))); }
        catch (Exception error) { store.clear(); throw error; }
    }

    // Ein Anmeldestart aus der Seite; true, wenn er hier behandelt wurde.
    boolean startPlain(Uri start) {
        // Returning false lets the WebView load the URL itself.
        if (!AppAuthRules.plainStart(start.toString(), "https://app-server.example", "docs")) return false;
        // Returns true even without support, so the start URL is never loaded in the web view.
        if (!supported) { problem(); return true; }
        try { openSuite(begin(), start.getQueryParameter("weiter")); }
        catch (Exception ignored) { problem(); }
        return true;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null && scheme().equals(uri.getScheme()) && "auth".equals(uri.getHost())) {
            incoming = uri;
            deliver();
        }
    }

    // Übergibt die Rückkehr aus der Anmeldung zum Einlösen an die eigene Seite.
    private void deliver() {
        // Delivery needs both the return link and a ready page; whichever comes last triggers it.
        if (incoming == null || !supported || !documentReady) return;
        if (!AppAuthRules.origin(bridge.getWebView().getUrl(), "https://app-server.example")) return;
        // incoming is cleared before parsing, so a bad return is reported once and not retried.
        Uri uri = incoming; incoming = null;
        try {
            Map<String, String> result = AppAuthRules.parseReturn(uri.toString(), scheme());
            if (result == null) throw new Exception("return");
            // take fetches the stored flow by state; it must match both the returned state and the
            // own origin.
            JSONObject stored = store.take(result.get("state"), "https://app-server.example");
            if (result == null || stored == null
                    || !result.get("state").equals(stored.getString("state"))
                    || !"https://app-server.example".equals(stored.getString("origin"))) throw new Exception("return");
            JSONObject redemption = new JSONObject()
                .put("origin", "https://app-server.example").put("client", "app:docs")
                .put("code", result.get("code")).put("state", result.get("state"))
                .put("verifier", stored.getString("verifier"))
                .put("endpoint", AppAuthRules.base("docs") + "/app/einloesen")
                .put("start", "/app/docs/");
            // The redeem script runs with code, state and verifier and posts them to the einloesen
            // endpoint of the base returned by AppAuthRules.base.
            bridge.getWebView().evaluateJavascript(redemptionScript + "(" + redemption + ");", null);
        } catch (Exception error) { problem(); }
    }
}

/*
 * Tests the native sign-in of the docs shell: the bridge script and message listener that the
 * activity gives the WebView, the switch from the page's plain sign-in start to a PKCE sign-in
 * opened outside, the redemption of a return link, and the pure AppAuthRules and AppAuthStore
 * rules. Features decides whether the WebView reports the needed features. Compat records each
 * added listener and document-start script, so message can post to the listener and argument can
 * read the settings passed to an asset. device resets both before each test because their state is
 * static.
 */
package de.lanrito.huelle;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = {NativeAuthTest.Features.class, NativeAuthTest.Compat.class})
public class NativeAuthTest extends AppTest {

    static final String SERVER = "https://app-server.example";
    // The page's own start: /app/anmelden for client app:docs with a percent-encoded weiter of
    // /app/docs/x and no code_challenge, which is exactly what AppAuthRules.plainStart accepts for
    // app docs.
    static final String PLAIN = SERVER + "/app/anmelden?client=app%3Adocs&weiter=%2Fapp%2Fdocs%2Fx";
    // The toast text expected whenever a sign-in can't be started or taken over.
    static final String PROBLEM = "Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.";

    /** A device WebView with both features, or (supported false) with neither. */
    @Implements(WebViewFeature.class)
    public static class Features {
        /**
         * Static because the shadow method is static; device sets it back to true before each
         * test.
         */
        static boolean supported;

        @Implementation
        protected static boolean isFeatureSupported(String feature) { return supported; }
    }

    /** A device WebView's listeners and document-start scripts, as they are added. */
    @Implements(WebViewCompat.class)
    public static class Compat {
        /**
         * Keyed by name, so message finds the listener under "euNativeAuth"; a later listener with
         * the same name replaces the earlier one.
         */
        static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected static void addWebMessageListener(WebView v, String name, Set<String> rules,
                                                    WebViewCompat.WebMessageListener listener) {
            listeners.put(name, listener);
        }

        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView v, String script, Set<String> rules) {
            scripts.add(script);
            return null;
        }
    }

    @Before
    public void device() {
        Features.supported = true;
        Compat.listeners.clear();
        Compat.scripts.clear();
    }

    private String message(String json) {
        // An array lets the anonymous reply proxy hand the answer out; it stays null when the
        // listener posts no reply.
        String[] reply = new String[1];
        // The message arrives from the server's origin in the main frame, which is the case the
        // listener is meant to answer.
        Compat.listeners.get("euNativeAuth").onPostMessage(webView, new WebMessageCompat(json), Uri.parse(SERVER), true,
                new JavaScriptReplyProxy() {
                    @Override public void postMessage(String m) { reply[0] = m; }
                    @Override public void postMessage(byte[] m) {}
                });
        return reply[0];
    }

    private static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The settings that a call of the asset's function expression passes. */
    private static JSONObject argument(String js, String asset) throws Exception {
        // The script must be exactly the asset's text, then "(", then one JSON object, then ");".
        // Cutting the prefix and the last two characters leaves only that object.
        String f = asset(asset) + "(";
        assertTrue(js, js.startsWith(f) && js.endsWith(");"));
        return new JSONObject(js.substring(f.length(), js.length() - 2));
    }

    private static AppAuthStore store() {
        // A new store over the same preferences, so it sees what the activity saved; take also
        // removes the entry it reads.
        return new AppAuthStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pageMessagesAndTheBridgeScript() throws Exception {
        launch(null);
        // Of all document-start scripts, the one that uses the euNativeAuth channel is the sign-in
        // bridge.
        String script = Compat.scripts.stream().filter(x -> x.contains("euNativeAuth")).findFirst().get();
        // JSONObject escapes "/" as "\/", so the escapes are removed before the comparison.
        assertEquals("{\"origin\":\"" + SERVER + "\",\"client\":\"app:docs\",\"scheme\":\"eudocs\",\"suite\":true}",
                argument(script, "native-auth/bridge.js").toString().replace("\\/", "/"));
        // begin answers with a fresh state and challenge and stores the verifier; the reply
        // carries the same id as the request.
        JSONObject begun = new JSONObject(message("{\"id\":\"1\",\"action\":\"begin\"}"));
        assertEquals("1", begun.getString("id"));
        String state = begun.getJSONObject("value").getString("state");
        // take only succeeds for a matching state and origin younger than ten minutes, so this
        // also proves that begin saved them.
        JSONObject stored = store().take(state, SERVER);
        // The challenge the page got must be S256 of the stored verifier, which
        // AppAuthRules.challenge computes.
        assertEquals(AppAuthRules.challenge(stored.getString("verifier")),
                begun.getJSONObject("value").getString("challenge"));
        assertEquals("{\"id\":\"2\",\"value\":true}", message("{\"id\":\"2\",\"action\":\"suite\",\"weiter\":\"/app/docs/x\"}"));
        assertTrue(started().getDataString().startsWith(SERVER + "/app/anmelden?client=app%3Adocs&redirect_uri=eudocs%3A%2F%2Fauth"));
        assertEquals("{\"id\":\"3\",\"value\":true}", message("{\"id\":\"3\",\"action\":\"flush\"}"));
        // A request whose id is "x3" gets no reply at all, so message returns null.
        assertNull(message("{\"id\":\"x3\",\"action\":\"flush\"}"));
        // An unknown action is answered with an error field instead of a value.
        assertTrue(new JSONObject(message("{\"id\":\"4\",\"action\":\"weg\"}")).has("error"));
    }

    @Test
    public void plainStartOpensTheSuiteSignInFromTheOwnMainFrameOnly() {
        launch(null);
        // In a subframe the plain start is still kept from loading, but no sign-in is opened.
        assertTrue(navigate(PLAIN, false));
        assertNull(started());
        assertTrue(navigate(PLAIN, true));
        // In the main frame the suite's PKCE sign-in opens. It keeps the page's weiter and stores
        // a pending sign-in whose state matches the one in the opened address.
        Uri opened = started().getData();
        assertEquals("/app/docs/x", opened.getQueryParameter("weiter"));
        assertEquals("S256", opened.getQueryParameter("code_challenge_method"));
        assertNotNull(opened.getQueryParameter("code_challenge"));
        assertNotNull(store().take(opened.getQueryParameter("state"), SERVER));
        // The WebView stays on the start page; the plain start is never loaded.
        assertEquals(START, loaded());
        // Once the current page is on another origin, the same navigation is still swallowed but
        // opens nothing.
        webView.loadUrl("https://andere.example/");
        assertTrue(navigate(PLAIN, true));
        assertNull(started());
    }

    @Test
    public void plainStartWithoutSupportShowsTheProblem() {
        // Without the WebView features the plain start is swallowed; only the problem toast
        // appears.
        Features.supported = false;
        launch(null);
        assertTrue(navigate(PLAIN, true));
        assertNull(started());
        assertEquals(PROBLEM, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returnAtLaunchIsRedeemedOnceOnALoadedOwnPage() throws Exception {
        // The pending sign-in that begin would store, stamped now, so it is within the ten
        // minutes.
        store().save(new JSONObject().put("verifier", "v1").put("state", "s1").put("origin", SERVER)
                .put("at", System.currentTimeMillis()));
        launch("eudocs://auth?code=c1&state=s1");
        assertEquals(START, loaded());
        // Nothing is evaluated at launch: redemption waits until an own page has finished loading.
        assertNull(evaluated());
        client().onPageFinished(webView, START);
        // redeem.js gets the code and state from the return link, the stored verifier, the
        // redemption endpoint and the start path.
        assertEquals("{\"origin\":\"" + SERVER + "\",\"client\":\"app:docs\",\"code\":\"c1\",\"state\":\"s1\","
                + "\"verifier\":\"v1\",\"endpoint\":\"/docs/app/einloesen\",\"start\":\"/app/docs/\"}",
                argument(evaluated(), "native-auth/redeem.js").toString().replace("\\/", "/"));
        // A marker script evaluated after the redemption; if a second page finish redeemed again,
        // the marker would no longer be the last script.
        webView.evaluateJavascript("danach", null);
        client().onPageFinished(webView, START);
        assertEquals("danach", evaluated());
    }

    @Test
    public void returnWithAWrongStateShowsTheProblem() throws Exception {
        launch(null);
        // begin stores a pending sign-in whose state differs from "falsch", so take rejects the
        // return and the toast shows.
        message("{\"id\":\"1\",\"action\":\"begin\"}");
        client().onPageFinished(webView, START);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("eudocs://auth?code=c&state=falsch")));
        assertEquals(PROBLEM, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rules() throws Exception {
        // RFC 7636, appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                AppAuthRules.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        assertTrue(AppAuthRules.plainStart(PLAIN, SERVER, "docs"));
        // Any code_challenge makes the address a PKCE start rather than the page's plain one.
        assertFalse(AppAuthRules.plainStart(PLAIN + "&code_challenge=x", SERVER, "docs"));
        assertFalse(AppAuthRules.plainStart(PLAIN, SERVER, "meet"));
        assertFalse(AppAuthRules.plainStart(PLAIN.replace("anmelden", "abmelden"), SERVER, "docs"));
        // Port 8443 differs from the server's absent port, which java.net.URI reports as -1, so
        // the origins don't match.
        assertFalse(AppAuthRules.plainStart(PLAIN.replace(SERVER, SERVER + ":8443"), SERVER, "docs"));
        assertEquals("c", AppAuthRules.parseReturn("eudocs://auth?code=c&state=s", "eudocs").get("code"));
        // Missing state, empty state, another app's scheme and a host other than auth are each
        // rejected.
        for (String bad : new String[] {"eudocs://auth?code=c", "eudocs://auth?code=c&state=", "eumeet://auth?code=c&state=s",
                "eudocs://andere?code=c&state=s"}) {
            assertNull(bad, AppAuthRules.parseReturn(bad, "eudocs"));
        }
        assertFalse(AppAuthRules.embeddedScheme(null));
        JSONObject s = new JSONObject().put("verifier", "v").put("state", "s").put("origin", SERVER);
        // Eleven minutes old is past the ten-minute limit.
        store().save(s.put("at", System.currentTimeMillis() - 11 * 60 * 1000L));
        assertNull(store().take("s", SERVER));
        store().save(s.put("at", System.currentTimeMillis()));
        // A wrong origin fails too; take has already removed the entry, so it is saved again
        // before the next check.
        assertNull(store().take("s", "https://andere.example"));
        // s was changed in place on the line above, so it still carries the fresh time.
        store().save(s);
        assertNotNull(store().take("s", SERVER));
        // The successful take removed the entry, so a second take finds nothing.
        assertNull(store().take("s", SERVER));
    }
}

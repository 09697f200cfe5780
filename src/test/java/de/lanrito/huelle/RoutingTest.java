/*
 * Tests where the docs shell sends addresses. Part of it goes through the WebView client, for
 * main-frame and subframe navigations and for incoming links. The rest calls ShellRules.decide and
 * route directly with a fixed Config. RULES gives one suite app for each kind of handover, so
 * rulesDecideInOrder can reach each branch of decide in the order in which decide checks them.
 */
package de.lanrito.huelle;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;

public class RoutingTest extends AppTest {

    @Test
    public void newAddressesInTheMainFrameAreRouted() {
        launch(null);
        // false means the WebView loads these itself: an address under the start path and the
        // local offline page.
        assertFalse(navigate(START + "dokument/1", true));
        assertFalse(navigate("https://localhost/offline.html", true));
        // http on the own host is rewritten to https and loaded by the shell, so the call returns
        // true and loaded() shows the https address.
        assertTrue(navigate("http://app-server.example/app/docs/2", true));
        assertEquals(START + "2", loaded());
        // Another host goes to an outside app through ACTION_VIEW with the same address.
        assertTrue(navigate("https://andere.example/x", true));
        Intent out = started();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://andere.example/x", out.getDataString());
        // The shell's own scheme from the page is sent back to this package; decide gives SELF for
        // it.
        assertTrue(navigate("eudocs://auth?code=c&state=s", true));
        assertEquals(activity.getPackageName(), started().getPackage());
        // No Meet app is installed: its fallback opens outside.
        assertTrue(navigate("https://app-server.example/app/meet/raum", true));
        assertEquals("https://app-server.example/app/meet/raum", started().getDataString());
        // The javascript scheme is blocked: the load is cancelled and nothing is started.
        assertTrue(navigate("javascript:alert(1)", true));
        assertNull(started());
    }

    @Test
    public void subframesLoadOnlyEmbeddedSchemes() {
        launch(null);
        // In subframes only the embedded schemes load; intent: is cancelled, https of any host
        // loads, and neither starts an app.
        assertTrue(navigate("intent://x#Intent;end", false));
        assertFalse(navigate("https://andere.example/rahmen", false));
        assertNull(started());
    }

    @Test
    public void incomingLinksLoadInTheWebView() {
        // decide turns the own-scheme link into its https form, which is under the start path and
        // therefore IN_APP, so it loads.
        launch("eudocs://app-server.example/app/docs/x");
        assertEquals(START + "x", loaded());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(START + "y")));
        settle();
        assertEquals(START + "y", loaded());
        // A link to another host routes to null, so the WebView keeps the previous page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://andere.example/z")));
        settle();
        assertEquals(START + "y", loaded());
    }

    private static final String SERVER = "https://app-server.example";
    /**
     * The docs app on the server, with cdn.example passed through and /app/hilfe/ sent outside.
     * meet hands over by scheme on the same server, mail by link on its own origin for every path,
     * and chat with a handover value that isn't recognised.
     */
    private static final ShellRules.Config RULES = new ShellRules.Config("docs", SERVER,
            Arrays.asList("cdn.example"), "/app/docs/", Arrays.asList("eudocs"), Arrays.asList("/app/hilfe/"),
            Arrays.asList(
                new ShellRules.SuiteApp("meet", "eumeet", Arrays.asList(SERVER), "/app/meet/", false, "scheme"),
                new ShellRules.SuiteApp("mail", "eumail", Arrays.asList("https://mail.example"), "/app/mail/", true, "link"),
                new ShellRules.SuiteApp("chat", "euchat", Arrays.asList("https://chat.example"), "/app/chat/", false, "keine")));

    private static void assertDecision(String url, boolean fromPage, ShellRules.Kind kind, String to, String fallback) {
        ShellRules.Decision d = ShellRules.decide(RULES, url, fromPage);
        assertEquals(url, kind, d.kind);
        assertEquals(url, to, d.url);
        assertEquals(url, fallback, d.fallback);
    }

    @Test
    public void rulesDecideInOrder() {
        ShellRules.Kind blocked = ShellRules.Kind.BLOCKED;
        // Without a scheme the address can't be judged and is blocked.
        assertDecision("/app/docs/", true, blocked, "/app/docs/", null);
        // The space makes new URI throw, which is also BLOCKED.
        assertDecision("https://a b/", true, blocked, "https://a b/", null);
        // The own scheme from a link is checked again as https; another host gives BROWSER, not
        // IN_APP, so the link is blocked.
        assertDecision("eudocs://andere.example/x", false, blocked, "eudocs://andere.example/x", null);
        // Another suite scheme keeps the address and gets an https fallback: "eumeet" is 6
        // characters, and the text after index 7 is prefixed with "https:".
        assertDecision("eumeet://app-server.example/app/meet/r", true, ShellRules.Kind.SUITE_APP,
                "eumeet://app-server.example/app/meet/r", SERVER + "/app/meet/r");
        assertDecision("mailto:a@b.example", true, ShellRules.Kind.SYSTEM, "mailto:a@b.example", null);
        // A passed host is decided before the own server, so the file loads unchanged.
        assertDecision("https://cdn.example/a.js", true, ShellRules.Kind.PASS, "https://cdn.example/a.js", null);
        // The outside prefixes are checked before the start path.
        assertDecision(SERVER + "/app/hilfe/1", true, ShellRules.Kind.BROWSER, SERVER + "/app/hilfe/1", null);
        // /app/docs equals the start path without its trailing slash, so it stays in the app.
        assertDecision(SERVER + "/app/docs", true, ShellRules.Kind.IN_APP, SERVER + "/app/docs", null);
        // An own path under no suite base is a shared server page and stays in the app.
        assertDecision(SERVER + "/app/anmelden", true, ShellRules.Kind.IN_APP, SERVER + "/app/anmelden", null);
        // http on the own host becomes https; /app/meet/ then hands over by scheme, so "eumeet"
        // replaces everything before the first ':' and the https address becomes the fallback.
        assertDecision("http://app-server.example/app/meet/r", true, ShellRules.Kind.SUITE_APP,
                "eumeet://app-server.example/app/meet/r", SERVER + "/app/meet/r");
        // mail is root, so any path on its origin matches, and a link handover gives the same
        // https address as both target and fallback.
        assertDecision("https://mail.example/x", true, ShellRules.Kind.SUITE_APP, "https://mail.example/x", "https://mail.example/x");
        // An unrecognised handover falls back to BROWSER even on the app's own base.
        assertDecision("https://chat.example/app/chat/1", true, ShellRules.Kind.BROWSER, "https://chat.example/app/chat/1", null);
        // chat isn't root and this path is outside its base, so no suite app matches and the
        // address goes to the browser.
        assertDecision("https://chat.example/x", true, ShellRules.Kind.BROWSER, "https://chat.example/x", null);
        assertEquals(SERVER + "/app/docs/a", ShellRules.route(RULES, "http://app-server.example/app/docs/a"));
        // route returns an address only for IN_APP; a suite handover gives null.
        assertNull(ShellRules.route(RULES, "https://mail.example/x"));
    }
}

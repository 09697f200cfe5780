package de.lanrito.huelle;

import android.net.Uri;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** Die Regeln der nativen Anmeldung: Herkunft, PKCE, Start- und Rückkehradressen. */
final class AppAuthRules {

    private static final SecureRandom RANDOM = new SecureRandom();

    private AppAuthRules() {}

    /** true, wenn url genau diese Herkunft hat: Schema, Host und Port. */
    static boolean origin(String url, String origin) {
        if (url == null) return false;
        try {
            URI u = new URI(url), o = new URI(origin);
            return u.getScheme() != null && u.getScheme().equalsIgnoreCase(o.getScheme())
                    && u.getHost() != null && u.getHost().equalsIgnoreCase(o.getHost())
                    && u.getPort() == o.getPort();
        } catch (Exception e) {
            return false;
        }
    }

    /** Die Schemata, die ein Unterrahmen laden darf. */
    static boolean embeddedScheme(String scheme) {
        return scheme != null && Arrays.asList("http", "https", "about", "data", "blob").contains(scheme);
    }

    /** n Zufallsbytes, base64url ohne Auffüllung. */
    static String random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return base64url(b);
    }

    /** PKCE S256: base64url(SHA-256(verifier)) ohne Auffüllung. */
    static String challenge(String verifier) throws NoSuchAlgorithmException {
        return base64url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private static String base64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Der eigene Anmeldestart der Seite: /app/anmelden auf dem Server, für diese App, ohne PKCE. */
    static boolean plainStart(String url, String server, String app) {
        if (!origin(url, server)) return false;
        Uri u = Uri.parse(url);
        return "/app/anmelden".equals(u.getPath())
                && ("app:" + app).equals(u.getQueryParameter("client"))
                && u.getQueryParameter("code_challenge") == null;
    }

    /** Die Anmeldeadresse der Suite mit PKCE. */
    static String start(String server, String app, String scheme, String challenge, String state, String weiter) {
        return server + "/app/anmelden?client=" + Uri.encode("app:" + app)
                + "&redirect_uri=" + Uri.encode(scheme + "://auth")
                + "&code_challenge=" + Uri.encode(challenge)
                + "&code_challenge_method=S256"
                + "&state=" + Uri.encode(state)
                + (weiter != null ? "&weiter=" + Uri.encode(weiter) : "");
    }

    /** code und state aus {@code <scheme>://auth?code=…&state=…}, sonst null. */
    static Map<String, String> parseReturn(String uri, String scheme) {
        Uri u = Uri.parse(uri);
        if (!scheme.equals(u.getScheme()) || !"auth".equals(u.getHost())) return null;
        String code = u.getQueryParameter("code"), state = u.getQueryParameter("state");
        if (code == null || code.isEmpty() || state == null || state.isEmpty()) return null;
        Map<String, String> m = new HashMap<>();
        m.put("code", code);
        m.put("state", state);
        return m;
    }

    /** Ob die App über die Suite anmeldet. */
    static boolean suite(String app) {
        return "docs".equals(app) || "meet".equals(app);
    }

    /** Der eigene Teil der App auf dem Server. */
    static String base(String app) {
        return "/" + app;
    }
}

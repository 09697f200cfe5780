package de.lanrito.huelle;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Die Regeln der Hülle: wohin eine neue Adresse geht und welche eingehenden Links sie lädt. */
final class ShellRules {

    enum Kind { SELF, IN_APP, PASS, BROWSER, SYSTEM, SUITE_APP, BLOCKED }

    /** Was mit einer Adresse geschieht; fallback nur bei SUITE_APP. */
    static final class Decision {
        final Kind kind;
        final String url, fallback;

        Decision(Kind kind, String url, String fallback) {
            this.kind = kind;
            this.url = url;
            this.fallback = fallback;
        }
    }

    /** Eine andere App der Suite; handover ist "scheme" oder "link", alles andere übergibt nichts. */
    static final class SuiteApp {
        final String id, scheme, base, handover;
        final List<String> origins;
        final boolean root;

        SuiteApp(String id, String scheme, List<String> origins, String base, boolean root, String handover) {
            this.id = id;
            this.scheme = scheme;
            this.origins = origins;
            this.base = base;
            this.root = root;
            this.handover = handover;
        }
    }

    /** Die Regeln einer App. */
    static final class Config {
        final String app, server, start;
        final List<String> hosts, schemes, outside;
        final List<SuiteApp> apps;

        Config(String app, String server, List<String> hosts, String start, List<String> schemes,
               List<String> outside, List<SuiteApp> apps) {
            this.app = app;
            this.server = server;
            this.hosts = hosts;
            this.start = start;
            this.schemes = schemes;
            this.outside = outside;
            this.apps = apps;
        }
    }

    private static final List<String> SYSTEM_SCHEMES = Arrays.asList("mailto", "tel", "sms", "geo");

    private ShellRules() {}

    /** Entscheidet über eine Adresse; fromPage ist false für eingehende Links. */
    static Decision decide(Config c, String url, boolean fromPage) {
        URI u;
        try { u = new URI(url); } catch (Exception e) { return blocked(url); }
        if (u.getScheme() == null) return blocked(url);
        String scheme = u.getScheme().toLowerCase(Locale.ROOT);
        // Dieselbe Adresse mit https, z. B. für "eudocs://app-server.example/app/docs/x" "https://app-server.example/app/docs/x".
        String https = "https:" + url.substring(scheme.length() + 1);
        if (c.schemes.contains(scheme)) {
            if (fromPage) return new Decision(Kind.SELF, url, null);
            Decision d = decide(c, https, false);
            return d.kind == Kind.IN_APP ? d : blocked(url);
        }
        for (SuiteApp a : c.apps) {
            if (a.scheme.equals(scheme)) return new Decision(Kind.SUITE_APP, url, https);
        }
        if (SYSTEM_SCHEMES.contains(scheme)) return new Decision(Kind.SYSTEM, url, null);
        if (!scheme.equals("http") && !scheme.equals("https")) return blocked(url);

        String host = u.getHost() == null ? null : u.getHost().toLowerCase(Locale.ROOT);
        if (c.hosts.contains(host)) return new Decision(Kind.PASS, url, null);
        String path = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath();
        // Der eigene Server; eine http-Adresse seines Hosts wird zu https.
        String own = AppAuthRules.origin(url, c.server) ? url
                : scheme.equals("http") && AppAuthRules.origin(https, c.server) ? https : null;
        if (own != null) {
            for (String p : c.outside) if (path.startsWith(p)) return new Decision(Kind.BROWSER, own, null);
            if (path.startsWith(c.start) || path.equals(c.start.replaceAll("/$", ""))) {
                return new Decision(Kind.IN_APP, own, null);
            }
            for (SuiteApp a : c.apps) if (path.startsWith(a.base)) return handover(a, own);
            // Die gemeinsamen Seiten des Servers, etwa die Anmeldung, bleiben in der App.
            return new Decision(Kind.IN_APP, own, null);
        }
        for (SuiteApp a : c.apps) {
            for (String o : a.origins) {
                if (AppAuthRules.origin(url, o) && (a.root || path.startsWith(a.base))) return handover(a, url);
            }
        }
        return new Decision(Kind.BROWSER, url, null);
    }

    /** Die Adresse, die ein eingehender Link in der Hülle lädt, oder null. */
    static String route(Config c, String url) {
        Decision d = decide(c, url, false);
        return d.kind == Kind.IN_APP ? d.url : null;
    }

    private static Decision handover(SuiteApp a, String https) {
        switch (a.handover) {
            case "scheme":
                return new Decision(Kind.SUITE_APP, a.scheme + https.substring(https.indexOf(':')), https);
            case "link":
                return new Decision(Kind.SUITE_APP, https, https);
            default:
                return new Decision(Kind.BROWSER, https, null);
        }
    }

    private static Decision blocked(String url) {
        return new Decision(Kind.BLOCKED, url, null);
    }
}

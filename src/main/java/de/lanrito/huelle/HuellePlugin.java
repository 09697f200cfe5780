package de.lanrito.huelle;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin der Huelle: entscheidet über neue Adressen und meldet die Fähigkeiten der App.
 */
@CapacitorPlugin(name = "Huelle")
public class HuellePlugin extends Plugin {

    /**
     * Cached for the whole process once built, even when suite-apps.json could not be read, so a
     * failed read is not retried until the process restarts.
     */
    private static ShellRules.Config config;

    /** Die Regeln dieser App, einmal gelesen; die anderen Apps der Suite kommen aus suite-apps.json. */
    static synchronized ShellRules.Config config(Context c) {
        if (config != null) return config;
        // If reading stops at a broken entry, the apps added before it stay in the list.
        List<ShellRules.SuiteApp> apps = new ArrayList<>();
        try (InputStream in = c.getAssets().open("suite-apps.json")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] d = new byte[4096]; int n;
            while ((n = in.read(d)) != -1) b.write(d, 0, n);
            JSONArray arr = new JSONObject(b.toString("UTF-8")).getJSONArray("apps");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject a = arr.getJSONObject(i);
                List<String> origins = new ArrayList<>();
                JSONArray o = a.getJSONArray("origins");
                for (int j = 0; j < o.length(); j++) origins.add(o.getString(j));
                // Only "root" is optional and defaults to false. A missing id, scheme, base or
                // handover throws and ends the loop.
                apps.add(new ShellRules.SuiteApp(a.getString("id"), a.getString("scheme"), origins,
                        a.getString("base"), a.optBoolean("root", false), a.getString("handover")));
            }
        } catch (Exception e) {
            // Ohne lesbare Liste gibt es keine anderen Apps.
        }
        config = new ShellRules.Config(
            "docs",
            "https://app-server.example",
            split(""),
            "/app/docs/",
            split("eudocs"),
            split(""),
            apps);
        return config;
    }

    /** Zerlegt eine durch '|' getrennte Liste, leere Teile fallen weg. */
    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        // An empty input gives an empty list, because the single empty part is dropped. For
        // example, "a||b" gives [a, b].
        for (String part : s.split("\\|")) if (!part.isEmpty()) out.add(part);
        return out;
    }

    /** Entscheidet über jede neue Adresse nach den Regeln aus ShellRules. */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // Returning null lets Capacitor load the address normally. Returning true stops the
        // WebView from loading it.
        String u = url.toString();
        String scheme = url.getScheme();
        // Lokale Inhalte lädt Capacitor selbst.
        if ("https".equals(scheme) && "localhost".equals(url.getHost())) return null;
        ShellRules.Decision d = ShellRules.decide(config(getContext()), u, true);
        switch (d.kind) {
            case SELF:
                // An diese App selbst übergeben.
                Intent self = new Intent(Intent.ACTION_VIEW, url);
                // Limited to this package, and SINGLE_TOP sends the link to the running activity
                // through onNewIntent. The result is true even when no activity took it.
                self.setPackage(getContext().getPackageName());
                self.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try { getContext().startActivity(self); } catch (ActivityNotFoundException ignored) {}
                return true;
            case IN_APP:
                // Bleibt in der App; eine umgeschriebene Adresse wird selbst geladen.
                if (d.url.equals(u)) return null;
                bridge.getWebView().loadUrl(d.url);
                return true;
            case PASS:
                return null;
            case BROWSER:
            case SYSTEM:
                openOutside(d.url);
                return true;
            case SUITE_APP:
                // Eine andere App der Suite soll übernehmen; sonst die Ersatzadresse draussen öffnen.
                if (!openOtherApp(d.url)) openOutside(d.fallback);
                return true;
            // Any other kind is blocked.
            default:
                return true;
        }
    }

    /** Öffnet die Adresse in einer anderen App; false, wenn keine sie übernehmen kann. */
    private boolean openOtherApp(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (url.startsWith("https://")) {
            // App-Links nur ab Android 11, und nie im Browser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                return false;
            // With REQUIRE_NON_BROWSER, startActivity throws when only a browser could open the
            // link. That makes this method return false, and the fallback is used.
            i.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
        } else {
            // Eigenes Schema: nur öffnen, wenn eine andere App es annimmt.
            boolean someone = false;
            // Our own package is skipped so a custom scheme this shell also handles does not count
            // as another app.
            for (ResolveInfo r : getContext().getPackageManager()
                    .queryIntentActivities(i, 0)) {
                if (!getContext().getPackageName().equals(r.activityInfo.packageName)) {
                    someone = true; break;
                }
            }
            if (!someone) return false;
        }
        try { getContext().startActivity(i); return true; }
        catch (ActivityNotFoundException e) { return false; }
    }

    /** Oeffnet eine Adresse draussen, in ihrer App oder im Browser. */
    private void openOutside(String url) {
        // If no app can open the address, it is dropped silently.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (ActivityNotFoundException ignored) {}
    }

    /** Die Aussage über diese Hülle. */
    @PluginMethod
    public void faehigkeiten(PluginCall call) {
        JSObject r = new JSObject();
        r.put("app", "docs");
        r.put("version", "1.0.1");
        r.put("platform", "android");
        r.put("push", false);
        r.put("updates", true);
        call.resolve(r);
    }
}

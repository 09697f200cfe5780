package de.lanrito.huelle;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Die eine offene Anmeldung, in den SharedPreferences der App. */
final class AppAuthStore {

    /** Zehn Minuten. */
    private static final long GUELTIG_MS = 10 * 60 * 1000L;

    private final SharedPreferences prefs;

    AppAuthStore(Context c) {
        prefs = c.getSharedPreferences("native-auth", Context.MODE_PRIVATE);
    }

    void save(JSONObject s) {
        prefs.edit().putString("offen", s.toString()).apply();
    }

    /** Entfernt die offene Anmeldung; zurück kommt sie nur, wenn state und origin passen und sie jung genug ist. */
    JSONObject take(String state, String origin) {
        String raw = prefs.getString("offen", null);
        clear();
        if (raw == null) return null;
        try {
            JSONObject s = new JSONObject(raw);
            boolean gilt = s.getString("state").equals(state) && s.getString("origin").equals(origin)
                    && System.currentTimeMillis() - s.getLong("at") < GUELTIG_MS;
            return gilt ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    void clear() {
        prefs.edit().remove("offen").apply();
    }
}

package de.lanrito.huelle;

import android.graphics.Color;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Die Farben der Fensterränder, von der Seite gesetzt. */
@CapacitorPlugin(name = "NativeChrome")
public class NativeChromePlugin extends Plugin {

    /** Setzt die Farben "left" und "right" (CSS-Hex wie #1a2b3c; fehlt eine, gilt null). */
    @PluginMethod
    public void setSideColors(PluginCall call) {
        final Integer l, r;
        try {
            l = color(call.getString("left"));
            r = color(call.getString("right"));
        } catch (IllegalArgumentException e) {
            call.reject("Farbe ungültig");
            return;
        }
        getActivity().runOnUiThread(() -> {
            ((MainActivity) getActivity()).setSideColors(l, r);
            call.resolve();
        });
    }

    private static Integer color(String css) {
        return css == null ? null : Color.parseColor(css);
    }

    /** Eine neue Seite beginnt ohne Farben. */
    void navigationStarted() {
        ((MainActivity) getActivity()).setSideColors(null, null);
    }

    /** Malt die Ränder neu, wenn sich die Insets des Fensters ändern, etwa sobald ein Ausschnitt bekannt ist. */
    void attach() {
        getActivity().getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            ((MainActivity) getActivity()).paintSides();
            return v.onApplyWindowInsets(insets);
        });
    }
}

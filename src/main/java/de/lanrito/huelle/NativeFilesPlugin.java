package de.lanrito.huelle;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Das Datei-Plugin der Hülle; die Hülle ruft nur navigationStarted. */
@CapacitorPlugin(name = "NativeFiles")
public class NativeFilesPlugin extends Plugin {

    /** Eine neue Navigation hat begonnen; dieses Plugin hält nichts, das dann verfällt. */
    void navigationStarted() {}
}

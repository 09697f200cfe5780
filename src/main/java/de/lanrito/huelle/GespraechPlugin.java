package de.lanrito.huelle;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Das Gespräch-Plugin; registriert wird es nur in der Meet-Hülle. */
@CapacitorPlugin(name = "Gespraech")
public class GespraechPlugin extends Plugin {}

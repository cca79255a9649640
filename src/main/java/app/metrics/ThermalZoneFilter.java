/*
 * Accepts names with the thermal_zone prefix, so thermal_zone0 passes and cooling_device0 does
 * not.
 */
package app.metrics;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the thermal_zone* entries of /sys/class/thermal. */
public final class ThermalZoneFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith("thermal_zone");
    }
}

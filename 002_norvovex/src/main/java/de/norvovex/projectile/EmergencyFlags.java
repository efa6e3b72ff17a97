/*
 * Holds three static switches read from system properties, defaulting to false, false and true.
 * Loading the class runs the static block, which builds one instance; its constructor registers
 * with the reload-hook base and calls reload() at once, and any later reload() re-reads all three
 * properties.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.impl.AbstractReloadHook;
import com.cyteto.v20.document.Value;

public class EmergencyFlags
    extends
        AbstractReloadHook {

    public static boolean deactivatePeriodicProjectDataLoader = false;

    public static boolean activateGui4ProjectPlanningTimingBackup = false;

    public static boolean saveOnlyChangedJobPlannings = true;
    
    static {
        // This block follows the field initializers, so the defaults are set first and then
        // overwritten by reload(); if the block came earlier, the initializers would overwrite the
        // loaded values.
        new EmergencyFlags();
    }

    /**
     * A property that is not set falls back to the string default given here, which
     * Value.toBoolean then converts.
     */
    public void reload() {
        deactivatePeriodicProjectDataLoader = Value.toBoolean( System.getProperty( "projectile.project.deactivatePeriodicProjectDataLoader",
                                                        "false" ) );
        activateGui4ProjectPlanningTimingBackup = Value.toBoolean( System.getProperty( "projectile.projectplanning.activateTimingBackup",
                                                                    "false" ) );
        saveOnlyChangedJobPlannings = Value.toBoolean( System.getProperty( "projectile.projectplanning.saveOnlyChangedJobPlannings",
                                                                    "true" ) );
    }

    public EmergencyFlags() {
        super( EmergencyFlags.class.getName(), true );
        reload();
    }
}

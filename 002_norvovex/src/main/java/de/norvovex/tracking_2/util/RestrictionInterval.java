/*
 * Starts its workflow with the argument RestrictPeriod set to RestrictionInterval.
 */
package de.norvovex.tracking_2.util;

import java.util.Map;

public class RestrictionInterval extends WorkflowStarter {
    protected void setArgs(Map args) {        
        args.put("RestrictPeriod", "RestrictionInterval");
    }
}

/*
 * Workflow manager for the mini setup; it passes null for all four base-constructor arguments.
 */
package de.norvovex.projectile.mini;

import de.norvovex.projectWorkflow.ProjectWorkflowManager;

public class MiniProjectWorkflowManager extends ProjectWorkflowManager {

    public MiniProjectWorkflowManager() {
        super( null, null, null, null );
    }

}

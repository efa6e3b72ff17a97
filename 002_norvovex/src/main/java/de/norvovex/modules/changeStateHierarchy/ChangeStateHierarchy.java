package de.norvovex.modules.changeStateHierarchy;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.document.Document;

import de.norvovex.projectile.Projectile;

/**
 * Change Project State Hierarchy
 */
public class ChangeStateHierarchy extends SimpleModule {

    /**
     * The four constants name the hierarchy modes; only "None" blocks a state change, and
     * changeProjectState compares against that literal rather than NONE.
     */
    public final static String NONE = "None";
    public final static String SUBPROJECTS = "SubProjects";
    public final static String PARENTPROJECTS = "ParentProjects";
    public final static String BOTH = "Both";

    public final static String MODULE_NAME = "ChangeStateHierarchy";

    public ChangeStateHierarchy(Application application, DocumentBasedChangeStateHierarchyConfig config) {
        super(application, config);
    }

    /**
     * Check whether hierarchy is allowed for the provided document
     *
     * @param project the document of the project
     * @return true if the project state can be changed
     */
    public static boolean changeProjectState(Document project) {
        // A null hierarchy means the document has no such field, which counts as allowed, so only
        // an explicit "None" returns false.
        String hierarchy = getChangeStateHierarchy(project);
        return hierarchy == null || !hierarchy.equals("None");
    }

    /**
     * Get the hierarchy for the provided document
     *
     * @param project the document of the project
     * @return the ChangeStateHierarchy, the settings' default if the field is empty,
     *         or null if the document has no such field
     */
    public static String getChangeStateHierarchy(Document project) {
        String hierarchy = null;
        if (project.hasValue("ChangeStateHierarchy")) {
            hierarchy = project.stringValue("ChangeStateHierarchy");
            // An empty field falls back to the global Projectile settings, so a project without
            // its own choice follows the system-wide default.
            if (hierarchy == null || hierarchy.isEmpty()) {
                Application application = project.getApplication();
                Projectile projectile = application.getComponentOfType(Projectile.class);
                hierarchy = projectile.getSettings().getChangeStateHierarchy();
            }
        }
        return hierarchy;
    }
}

package de.norvovex.pmkernel.simple;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.model.ProjectPlanningModel;

import java.awt.Color;

/**
 * A planning held in memory only: it is never stored, so saving, removing and reloading change
 * nothing and it has no link. Used for ranges to lay over stored plannings and for plannings
 * handed on to Job.setPlannedTime.
 */
public class ProjectPlanningSimple extends ProjectPlanningModel {

    private static final long serialVersionUID = 1L;

    /**
     * The job is only ever set, never loaded.
     */
    protected void loadJob() {
    }

    /**
     * Plannings created from this one are also held in memory only.
     */
    protected ProjectPlanning createProjectPlanning() {
        return new ProjectPlanningSimple();
    }

    /**
     * No link and no lookup: callers that follow links or find by name get null and must allow for
     * it.
     */
    public DocumentLink createLink() {
        return null;
    }

    public Entity find( String name ) {
        return null;
    }

    public void save() {
    }

    public void remove() {
    }

    public void reload() {
    }

    public LocalizedString getStateValue() {
        return null;
    }

    public Color getStateColor() {
        return null;
    }

}

package de.norvovex.pmkernel;

/**
 * Portfolios collect other projects. Not much more than a list of projects.
 */
public interface Portfolio extends Entity {
    public EntityList getProjects();
    /**
     * A portfolio is not much more than this list of projects.
     */
    public void setProjects(EntityList projects);
}

package de.norvovex.projectPlanning;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectPlanning.column.PlanningColumns;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The planning view of a top project: it holds the project (stored, or the result of a planning
 * calculation), the entities changed in it, and saves them on save.
 */
public class MainView extends View {

	private Project topProject;

	private PlanningColumns planningColumns;

	/**
	 * A set, so marking the same entity object twice still saves it only once.
	 */
	private Set<Entity> changedEntities = new HashSet<Entity>();

	private boolean wasCalculated = false;

	public MainView( Application application, DocumentLink projectLink, PlanningColumns planningColumns )
		throws BsmException {

		super( application );
		this.planningColumns = planningColumns;
		// Loaded once here; setTopProject later swaps the reference without touching the stored
		// document.
		this.topProject = new ProjectDocument( application.load( projectLink ) );
	}

	public Project getTopProject() {
		return topProject;
	}

	/**
	 * Takes over a project, e.g. the result of a planning calculation.
	 */
	public void setTopProject( Project topProject ) {
		// Only the reference changes; changed entities and the calculated flag stay as they were,
		// so callers set them.
		this.topProject = topProject;
	}

	/**
	 * The project with its processes, jobs and milestones as one list.
	 */
	public List<Entity> getFlatList() {
		// A new configuration per call, so each call flattens the current top project afresh.
		FlatListConfiguration config = new FlatListConfiguration();
		config.addProjects();
		config.addMilestones();
		config.addProcesses();
		config.addJobs();
		return topProject.flatten( config );
	}

	/**
	 * The entities to be saved; callers may add to it.
	 */
	public Set<Entity> getChangedEntities() {
		// The live set, not a copy: entities callers add here are saved by save().
		return changedEntities;
	}

	public void setChanged( Entity entity ) {
		changedEntities.add( entity );
	}

	/**
	 * Marks whether the shown project comes from a planning calculation and is not saved yet.
	 */
	public void setWasCalculated( boolean wasCalculated ) {
		this.wasCalculated = wasCalculated;
	}

	/**
	 * Saves every changed entity; afterwards nothing is marked changed.
	 */
	public void save() throws BsmException {
		// If a save throws, the loop stops before clearing, so every entity stays marked, even
		// those already saved.
		for ( Entity entity : changedEntities ) {
			entity.save();
		}
		changedEntities.clear();
		// After a complete save, the shown project no longer counts as calculated.
		wasCalculated = false;
	}

}

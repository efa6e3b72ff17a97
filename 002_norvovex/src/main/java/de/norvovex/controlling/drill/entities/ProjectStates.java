/*
 * Holds the project states for the PROJECT_STATE dimension in a HashSet, so projects that share a
 * state contribute one entry. States come from reading each given project, from all projects, or
 * from string values. getValues turns them back into Values for the drill framework.
 */
package de.norvovex.controlling.drill.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.DrillInstance;
import com.cyteto.v20.controlling.drill.DrillInstances;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Value;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class ProjectStates implements DrillInstances {

	/**
	 * The HashSet relies on ProjectState's equals and hashCode, so equal states collapse into one
	 * entry.
	 */
	private Collection states = new HashSet();

	public ProjectStates( Projects projects ) throws DataNotFoundException {
		Iterator i = projects.getInstances().iterator();
		while ( i.hasNext() ) {
			Project project = (Project)i.next();
			states.add( project.getProjectState() );
		}
	}

	/**
	 * Each element must be a Value, and its string form becomes the state.
	 */
	public ProjectStates( Collection values ) {
		Iterator i = values.iterator();
		while ( i.hasNext() ) {
			add( new ProjectState( ((Value)i.next()).stringValue() ) );
		}
	}

	public ProjectStates( Application application ) throws DataNotFoundException {
		this( new Projects( application ) );
	}

	public Collection getInstances() {
		return states;
	}

	/**
	 * Adds straight into the same set, so duplicates passed here collapse as well.
	 */
	public void add( DrillInstance drillInstance ) {
		states.add( drillInstance );
	}

	public DrillDimension getDimension() {
		return ProjectileDrillDimension.PROJECT_STATE;
	}

	/**
	 * Builds a new list on every call, in the set's iteration order, which HashSet leaves
	 * undefined.
	 */
	public Collection getValues() {
		Collection values = new ArrayList();
		Iterator i = states.iterator();
		while ( i.hasNext() ) {
			ProjectState state = (ProjectState)i.next();
			values.add( state.getValue() );
		}
		return values;
	}
}

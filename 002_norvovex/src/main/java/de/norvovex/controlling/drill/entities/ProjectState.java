/*
 * A drill instance on the PROJECT_STATE dimension that carries a project's state as plain text,
 * which serves as its string form, value, hash and sort key.
 */
package de.norvovex.controlling.drill.entities;

import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.DrillInstance;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

public class ProjectState implements DrillInstance {
	
	private String state;

	public ProjectState( String state ) {
		this.state = state;
	}
	
	public String getState() {
		return state;
	}
	
	public String toString() {
		return state;
	}
	
	/**
	 * Casts the argument straight to ProjectState and compares the two state strings through
	 * StringUtils.equal with the flags shown.
	 */
	public boolean equals( Object obj ) {
		ProjectState otherState = (ProjectState) obj;
		return StringUtils.equal( state, otherState.getState(), true, true, false );
	}
	
	public int hashCode() {
		return state.hashCode();
	}

	public DrillDimension getDimension() {
		return ProjectileDrillDimension.PROJECT_STATE;
	}

	public Value getValue() {
		return new Value( state );
	}
	/**
	 * Orders states by their text with String.compareTo, so "A" sorts before "B".
	 */
	public int compareTo(Object o) {
		return this.toString().compareTo(((ProjectState) o).toString());
	}
}

/*
 * Lists the stages of a project creation run. isAtLeast compares declaration positions, so
 * reordering these constants changes every isAtLeast result.
 */
package de.norvovex.modules.projectBaseline;

public enum CreateProjectState {

	LoadingBaseline,
	LoadingRelatedProject,
	CheckIfCreationIsAllowed,
	RenameExistingProject,
	CreateProject,
	CreateProjectTimings,
	SetRenamedProjectToArchived,
	Finished;
	
	public boolean isAtLeast(CreateProjectState state) {
		return ordinal()>=state.ordinal();
	}
}
